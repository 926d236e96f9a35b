/*
 * Checks image loading: AsyncImageToViewLoader fills an ImageView from a local MediaSupport server
 * and serves a second request from its cache, ImageUtil.loadBitmapFromURL returns null once a
 * server that never answers runs past its timeout, and ArchitectWebView reports a cached image
 * that is not ARGB_8888 through errorLoadingImage.
 */
package com.evvivo.tools.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.ArchitectWebView;
import com.evvivo.architect.EngineLog;
import com.evvivo.architect.MediaSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaImageLoaderTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own resumed activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void asyncImageToViewLoaderShowsTheImageAndServesItAgainFromTheCache() throws Exception {
		// Serves a 30×20 PNG at /pic.png and counts requests per path.
		final MediaSupport server = new MediaSupport(Collections.singletonMap("/pic.png", MediaSupport.png(30, 20)));
		try {
			final URL url = new URL(server.url("/pic.png"));
			final ImageView first = new ImageView(activity);
			AsyncImageToViewLoader.loadImage(first, activity, url);
			// Polls up to 250 times 20 ms, about 5 s, running the main looper so the loader's
			// result can be posted to the view.
			for (int i = 0; i < 250 && first.getDrawable() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			final Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
			assertEquals(30, shown.getWidth());
			assertEquals(20, shown.getHeight());

			final ImageView second = new ImageView(activity);
			AsyncImageToViewLoader.loadImage(second, activity, url);
			// One looper pass is enough because the bitmap comes from the cache; the server saw
			// only one request.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());
			assertEquals(1, server.hits("/pic.png"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aServerThatStallsFailsTheLoadAfterTheTimeout() throws Exception {
		// the connection is taken but never answered
		try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final URL url = new URL("http://127.0.0.1:" + stalling.getLocalPort() + "/pic.png");
			// Starts as an empty array, not null, so the null assert shows the load finished and
			// returned null.
			final byte[][] loaded = { new byte[0] };
			final Thread load = new Thread(() -> loaded[0] = ImageUtil.loadBitmapFromURL(activity, url));
			// Daemon, so a hung load cannot keep the JVM alive; the 15 s join bounds the test.
			load.setDaemon(true);
			load.start();
			load.join(15000);
			assertFalse(load.isAlive());
			assertNull(loaded[0]);
		}
	}

	@Test
	public void anImageInAnotherFormatReachesErrorLoadingImage() throws Exception {
		final ArchitectWebView webView = (ArchitectWebView) new ArchitectView(activity).getChildAt(1);
		final URL url = new URL("file:///no-such-folder/rgb565.png");
		// Plants an RGB_565 bitmap in the image cache under the key loadImage looks up, so the
		// missing file is never read.
		ImageUtil.imageCacher.addImage(new ImageIdentifier(ImageLoadingStrategy.instance(activity, ImageLoadingStrategy.TYPE_ARGB_ARCHITECT), url),
				Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
		final int mark = EngineLog.mark();
		webView.loadImage(9, url.toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("ImageResourceInterface.errorLoadingImage(9, Error, image is not in ARGB_8888 format)"),
				EngineLog.since(mark, "ImageResourceInterface."));
	}
}
