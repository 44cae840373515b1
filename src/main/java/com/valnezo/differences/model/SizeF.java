package com.valnezo.differences.model;

/**
 * Width and height in pixels, as floats.
 */
public class SizeF {
	public float width;
	public float height;

	public SizeF(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
