/*
 * Holds a circle's fill color, outline color and outline width; it converts colors from RGBA to
 * ARGB and reads their alpha back.
 */
package com.evvivo.architect;

class StyleOptionsCircle {
	private int color = 0;
	private int outlineColor = 0;
	private int outlineSize = 0;

	public StyleOptionsCircle() {
	}

	public StyleOptionsCircle(final int color, final int outlineColor, final int outlineSize) {
		// RGBA -> ARGB
		this.color = ((color >>> 8) | (color << 24));
		this.outlineColor = ((outlineColor >>> 8) | (outlineColor << 24));
		this.outlineSize = outlineSize;
	}

	public int getColor() {
		return this.color;
	}

	public int getOutlineColor() {
		return this.outlineColor;
	}

	public int getOutlineSize() {
		return this.outlineSize;
	}

	public int getColorAlpha() {
		return getAlpha(this.color);
	}

	public int getOutlineAlpha() {
		return getAlpha(this.outlineColor);
	}

	/**
	 * Example: 0x44112233 gives 0x44; the mask keeps the result between 0 and 255 despite the sign
	 * extension of the shift.
	 */
	private static int getAlpha(final int color) {
		return (color >> 24) & 0xFF;
	}
}
