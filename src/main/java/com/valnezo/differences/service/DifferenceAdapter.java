/*
 * Rescales a level's base image and difference overlays by one factor. transform draws every
 * difference image onto the base at its original origin and scales that composite into a new
 * bitmap. It cuts each new difference image from the scaled composite with a one-pixel border. It
 * then paints the scaled plain base over the same bitmap and installs it as the level's base,
 * recycling the old base, the old difference images and the temporary composite.
 */
package com.valnezo.differences.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valnezo.differences.model.Difference;
import com.valnezo.differences.model.Level;

import java.util.ArrayList;

public class DifferenceAdapter {

	/**
	 * Scales origin and size separately and truncates each. A 10-pixel-wide difference at x 15
	 * with zoom 0.75 gives left 11 and right 18.
	 */
	protected static Rect diffRect(Difference d, float zoom) {
		Rect ddstRect = new Rect();
		ddstRect.left = (int) (d.getOrigin().x * zoom);
		ddstRect.top = (int) (d.getOrigin().y * zoom);
		int w = (int) (d.getSize().width * zoom);
		int h = (int) (d.getSize().height * zoom);
		ddstRect.right = ddstRect.left + w;
		ddstRect.bottom = ddstRect.top + h;
		return ddstRect;
	}

	protected static void transform(Level src, float factor) {
		int baseWidth = src.getBaseImage().getWidth();
		int baseHeight = src.getBaseImage().getHeight();
		RectF dstRect = new RectF(0, 0, baseWidth, baseHeight);
		Bitmap temp = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temp);
		Paint paint = new Paint();		
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawBitmap(src.getBaseImage(), null, dstRect, paint);

		ArrayList<Difference> retDiffs = new ArrayList<Difference>();
		// transform differences
		for (Difference d : src.getDifferences()) {
			Rect ddstRect = diffRect(d, 1);
			canvas.drawBitmap(d.getImage(), null, ddstRect, paint);
			d.getImage().recycle();
		}
		// create base image
		
		int width = (int) (baseWidth * factor);
		int height = (int) (baseHeight * factor);
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(out);
		Rect dst = new Rect();
		dst.right = width;
		dst.bottom = height;
		canvas2.drawBitmap(temp, null, dst, paint);
		// create new diff maps
		for (Difference d : src.getDifferences()) {
			Rect dr = diffRect(d, factor);
			// Widens the crop by one pixel on each side and clamps it to the bitmap edges, so
			// createBitmap stays in bounds.
			int dX = Math.max(dr.left - 1, 0);
			int dY = Math.max(dr.top - 1, 0);
			int dW = dr.width() + 2;
			int dH = dr.height() + 2;
			dW = Math.min(dW, width - dX);
			dH = Math.min(dH, height - dY);
			Bitmap diffMap = Bitmap.createBitmap(out, dX, dY, dW, dH);
			Difference nd = new Difference();
			nd.setOrigin(new PointF(dX, dY));
			nd.setImage(diffMap);
			nd.setBoxA(d.getBoxA());
			nd.setBoxB(d.getBoxB());
			nd.setSize(d.getSize());
			retDiffs.add(nd);
		}
		// Drawn only after every diff map is cut, so the crops keep the changed pixels while the
		// final base shows the unchanged image.
		canvas2.drawBitmap(src.getBaseImage(), null, dst, paint);
		src.getBaseImage().recycle();
		src.setBaseImage(out);
		src.setDifferences(retDiffs);
		temp.recycle();
	}
}
