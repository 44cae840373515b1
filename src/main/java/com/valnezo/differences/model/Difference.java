/*
 * Holds the state of one difference in a level: its status flags, its bitmap, its position and
 * size in image pixels, and two touch boxes. Apart from calculateBoxes, the members are plain
 * accessors. calculateBoxes derives boxA for the upper picture and boxB for the lower one from
 * origin and size. The renderer reads these boxes to place circles and highlights.
 */
package com.valnezo.differences.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

public class Difference {
	private boolean hinted;
	private boolean found;
	private Bitmap image;
	private PointF origin;
	private PointF center;
	private SizeF size;
	/**
	 * When false, GameRenderer draws the image on the lower picture (offset by its shift) instead
	 * of the upper one.
	 */
	private boolean positive;
	private boolean failed;
	/**
	 * Screen-space boxes filled by calculateBoxes; they are null until it runs.
	 */
	private RectF boxA;
	private RectF boxB;

	public boolean isHinted() {
		return hinted;
	}

	public void setHinted(boolean hinted) {
		this.hinted = hinted;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public PointF getOrigin() {
		return origin;
	}

	public void setOrigin(PointF origin) {
		this.origin = origin;
	}

	public PointF getCenter() {
		return center;
	}

	public void setCenter(PointF center) {
		this.center = center;
	}

	public SizeF getSize() {
		return size;
	}

	public void setSize(SizeF size) {
		this.size = size;
	}

	public boolean isPositive() {
		return positive;
	}

	public void setPositive(boolean positive) {
		this.positive = positive;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public RectF getBoxA() {
		return boxA;
	}

	public void setBoxA(RectF boxA) {
		this.boxA = boxA;
	}

	public RectF getBoxB() {
		return boxB;
	}

	public void setBoxB(RectF boxB) {
		this.boxB = boxB;
	}

	/**
	 * Origin and size are divided by imageScale, grown to at least finger units each way around
	 * the same centre, then scaled by screenScale to give boxA; boxB is boxA moved down by
	 * pictureShift.
	 */
	public void calculateBoxes(float screenScale, float imageScale) {

		// FIXME МАГИЯ!
        float finger = 48;

		// size and origin must both be set before this call.
		float size_x = size.width;
		float size_y = size.height;
		float origin_x = origin.x;
		float origin_y = origin.y;
		origin_x /= imageScale;
		origin_y /= imageScale;
		size_x /= imageScale;
		size_y /= imageScale;
		// Boxes smaller than finger are widened evenly on both sides, so the centre stays put. For
		// example, a scaled width of 20 gives add_diff 14: the origin moves left by 14 and the
		// width becomes 48.
		if (size_x < finger) {
			float add_diff = (finger - size_x) / 2;
			origin_x -= add_diff;
			size_x += 2 * add_diff;
		}
		if (size_y < finger) {
			float add_diff = (finger - size_y) / 2;
			origin_y -= add_diff;
			size_y += 2 * add_diff;
		}
		// The padding is applied in scaled units before screenScale, so the minimum on screen is
		// 48 * screenScale.
		RectF boxA = new RectF(origin_x * screenScale, origin_y * screenScale,
                (origin_x + size_x) * screenScale, (origin_y + size_y) * screenScale);
		// With screenScale 2 the shift is 215 * 2 + 2 = 432.
		float pictureShift = 215*screenScale+2; // FIXME: move to resources
        RectF boxB = new RectF(boxA.left, boxA.top + pictureShift, boxA.right,
                boxA.bottom + pictureShift);
		setBoxA(boxA);
		setBoxB(boxB);
	}

}
