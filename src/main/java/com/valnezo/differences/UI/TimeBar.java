/*
 * Draws a horizontal bar that shows elapsed level time and the share of differences found,
 * overlaid on each other, with a black remainder and a tick mark at each boundary between
 * difference slots. setDiffCount and setLevelTime configure the bar, and setDiffFound records
 * progress. draw is then called each frame. A change in the found count is animated over
 * foundTransitionTime milliseconds, with draw interpolating between the old and the new count.
 * diffCount must be non-zero before draw, because draw divides by it in integer arithmetic.
 */
package com.valnezo.differences.UI;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import java.util.Date;

public class TimeBar {


	private Paint basePaint;
	private Paint timePaint = new Paint();
	private Paint foundPaint;
	private long levelTime;
	private int diffCount;
	private int diffFound = 0;
	private int oldDiffFound = 0;
	private Paint dotPaint;
	/**
	 * Length of the animation from the old found width to the new one, in milliseconds.
	 */
	static int foundTransitionTime = 250; // ms

	public void setDiffCount(int diffCount) {
		this.diffCount = diffCount;
	}

	public void setLevelTime(long levelTime) {
		this.levelTime = levelTime;
	}

	private Date changeDate;

	/**
	 * @param diffFound the diffFound to set
	 */
	public void setDiffFound(int diffFound) {

		// The timer starts only when no transition is running, so oldDiffFound keeps the start of
		// the current animation. A second change during a transition retargets it without
		// restarting the clock.
		if (diffFound != this.diffFound) {
			if (changeDate == null) {
				changeDate = new Date();
				oldDiffFound = this.diffFound;
			}

			this.diffFound = diffFound;
		}
	}

	private Paint dotBurnPaint;

	public TimeBar() {
		super();
		timePaint.setARGB(255, 128, 255, 0);
		foundPaint = new Paint();
		foundPaint.setARGB(255, 255, 128, 0);
		basePaint = new Paint();
		basePaint.setARGB(255, 0, 0, 0);
		dotPaint = new Paint();
		dotPaint.setARGB(200, 0, 0, 0);
		dotBurnPaint = new Paint();
	}

	/**
	 * Expands the rectangle by half of w and half of h on each side; grow(r, 0, 2) adds one pixel
	 * above and one below.
	 */
	public Rect grow(Rect src, int w, int h) {
		return new Rect(src.left - w / 2, src.top - h / 2, src.right + w / 2,
				src.bottom + h / 2);
	}

	/**
	 * Draws a half-transparent copy one pixel taller above and below, then the opaque bar. This
	 * changes the alpha of the passed paint and leaves it at 255.
	 */
	private void drawDoubleRect(Canvas canvas, Rect r, Paint p) {
		p.setAlpha(128);
		canvas.drawRect(grow(r, 0, 2), p);
		p.setAlpha(255);
		canvas.drawRect(r, p);
	}

	public void draw(Canvas canvas, Rect rect, long time) {
		boolean foundOnTop = false;

		// The integer division happens before the +1: a width of 300 with 4 differences gives 75 +
		// 1 = 76.
		float diffWidth = rect.width() / diffCount + 1;
		// A zero level time is replaced before it is used as a divisor below.
		if (levelTime == 0) {
			levelTime = 100;
		}

		int foundWidth;

		// While a transition runs, k is the fraction of foundTransitionTime that has passed. Once
		// it passes 1, k is clamped and the timer cleared, so the last frame lands on the target.
		if (changeDate != null) {
			Date now = new Date();
			float k = (float) (now.getTime() - changeDate.getTime())
					/ foundTransitionTime;
			if (k > 1) {
				changeDate = null;
				k = 1;
			}
			// For example, at 125 ms k = 0.5; going from 1 to 2 found out of 4 on a 300 px bar
			// gives (1 + 0.5) / 4 * 300 = 112 px.
			foundWidth = (int) ((oldDiffFound + ((float) diffFound - oldDiffFound) * k) / diffCount * rect
					.width());
		} else {
			// Without a transition, the width is found slots times the slot width, e.g. 2 * 76 =
			// 152.
			foundWidth = (int) (diffFound * diffWidth);
		}

		// time is divided by 1000 and then by levelTime, giving the fraction of the bar; the
		// result is clamped to the full width.
		int timeWidth = (int) (time / 1000f / levelTime * rect.width());
		if (timeWidth > rect.width()) {
			timeWidth = rect.width();
		}

		if (foundWidth < timeWidth) {
			foundOnTop = true;
		}

		// The shorter of the two bars is drawn from 0 in its own colour, and the longer bar's
		// colour fills only the span beyond it. Both stay visible.
		int first = Math.min(foundWidth, timeWidth);
		Rect firstRect = new Rect(0, rect.top, first, rect.bottom);
		if (firstRect.width() != 0) {
			drawDoubleRect(canvas, firstRect, foundOnTop ? foundPaint
					: timePaint);
		}
		int second = Math.max(foundWidth, timeWidth);
		Rect secondRect = new Rect(first, rect.top, second, rect.bottom);
		if (secondRect.width() != 0) {
			drawDoubleRect(canvas, secondRect, foundOnTop ? timePaint
					: foundPaint);
		}
		Rect lastRect = new Rect(second, rect.top, rect.right, rect.bottom);
		if (lastRect.width() != 0) {
			canvas.drawRect(lastRect, basePaint);
		}

		// Ticks sit at i * diffWidth for i = 1 .. diffCount-1, are 2 px wide and stick out 1 px
		// above and below the bar.
		for (int i = 1; i < diffCount; i++) {
			Rect dot = new Rect((int) (i * diffWidth) - 1, rect.top - 1,
					(int) (i * diffWidth) + 1, rect.bottom + 1);
			canvas.drawRect(dot, dotPaint);

			int c1 = Color.argb(0, 0, 0, 0);
			int c2 = Color.argb(100, 0, 0, 0);

			// Right of each tick, a 14 px strip fades from alpha 100 to transparent.
			Rect b = new Rect((int) (i * diffWidth) + 1, rect.top,
					(int) (i * diffWidth) + 15, rect.bottom);

			LinearGradient g = new LinearGradient(b.left, 0, b.right, 0, c2,
					c1, Shader.TileMode.CLAMP);
			dotBurnPaint.setShader(g);
			canvas.drawRect(b, dotBurnPaint);

		}

	}

}
