/*
 * Renders label text with createTextBitmapAsByteArray into a 256 by 256 RGBA buffer. It checks the
 * returned size, the pixels, and the effect of the font styles.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLabelTest {

	private final ArchitectWebView webView = (ArchitectWebView) new ArchitectView(Robolectric.buildActivity(Activity.class).setup().get()).getChildAt(1);

	@Test
	public void shortLabelTextIsDrawnAtTheCappedSizeOverItsBackground() {
		final ByteBuffer buffer = ByteBuffer.allocate(256 * 256 * 4);

		// RGBA: opaque white text on an opaque green background
		final int packed = webView.createTextBitmapAsByteArray("Hi", new StyleOptionsFont(0, 0xFFFFFFFF, 0x00FF00FF), buffer);

		final Paint sixty = new Paint();
		sixty.setTextSize(60);
		// The expected height is the rounded-up ascent plus the rounded-up descent of a 60-pixel
		// paint. The result packs the height into the upper 16 bits and the width into the lower
		// 16.
		final int height = (int) Math.ceil(-sixty.ascent()) + (int) Math.ceil(sixty.descent());
		assertEquals((height << 16) + (int) sixty.measureText("Hi"), packed);

		buffer.rewind();
		final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		// A pixel far from the text keeps the background; it is read back as ARGB through
		// copyPixelsFromBuffer.
		assertEquals(Color.GREEN, bitmap.getPixel(200, 200));
		int white = 0;
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < height; y++) {
				white += bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
			}
		}
		assertTrue(white > 20);
	}

	@Test
	public void boldAndItalicStylesChangeTheDrawnText() {
		final byte[][] drawn = new byte[3][];
		// Style 0 is the plain reference; styles 1 and 2, bold and italic, must each draw
		// different bytes.
		for (int style = 0; style < 3; style++) {
			final ByteBuffer buffer = ByteBuffer.allocate(256 * 256 * 4);
			webView.createTextBitmapAsByteArray("Label", new StyleOptionsFont(style, 0x000000FF, 0xFFFFFFFF), buffer);
			drawn[style] = buffer.array();
		}
		assertFalse("bold", Arrays.equals(drawn[0], drawn[1]));
		assertFalse("italic", Arrays.equals(drawn[0], drawn[2]));
	}
}
