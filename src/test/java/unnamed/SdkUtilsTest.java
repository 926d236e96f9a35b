/*
 * Robolectric tests checking that SdkUtils.renderText draws a label into a 256-by-256 pixel
 * buffer, reports the drawn size, and returns zero when no font is given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evvivo.architect.StyleOptionsFont;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest {

	@Test
	public void labelTextIsRenderedIntoTheEngineBufferAndFits256Pixels() {
		// Four bytes per pixel, so 262144 bytes, matching the ARGB_8888 bitmap below.
		final ByteBuffer buffer = ByteBuffer.allocate(256 * 256 * 4);
		// RGBA: opaque red text on an opaque blue background
		final int packed = SdkUtils.renderText("A label that is far too long to fit 256 pixels at sixty",
				new StyleOptionsFont(1, 0xFF0000FF, 0x0000FFFF), buffer);

		// Width sits in the low 16 bits and height above them; for example 0x00200100 gives width
		// 256 and height 32.
		final int width = packed & 0xFFFF;
		final int height = packed >> 16;
		assertTrue("width " + width, width > 0 && width <= 256);
		assertTrue("height " + height, height > 0 && height < 256);

		// Rewinding resets the position to zero so the copy starts at the first pixel.
		buffer.rewind();
		final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		// Height stays below 256, so the bottom-right corner must hold background.
		assertEquals(Color.BLUE, bitmap.getPixel(255, 255));
		boolean red = false;
		// Only the reported text area is scanned, and the scan stops at the first red pixel.
		for (int x = 0; x < width && !red; x++) {
			for (int y = 0; y < height && !red; y++) {
				red = bitmap.getPixel(x, y) == Color.RED;
			}
		}
		assertTrue("text drawn in the font's colour", red);
	}

	@Test
	public void noFontGivesZero() {
		// No font means a packed size of zero, so both width and height are zero.
		assertEquals(0, SdkUtils.renderText("text", null, ByteBuffer.allocate(256 * 256 * 4)));
	}
}
