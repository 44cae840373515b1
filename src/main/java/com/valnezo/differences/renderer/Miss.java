/*
 * Pairs a Date with a PointF in final fields, storing and returning both references as given.
 */
package com.valnezo.differences.renderer;

import android.graphics.PointF;

import java.util.Date;

public class Miss {
	final private Date date;
	final private PointF point;
	
	public Miss(Date date, PointF point) {
		this.date = date;
		this.point = point;
	}
	
	public Date getDate() {
		return date;
	}
	
	public PointF getPoint() {
		return point;
	}
}
