/*
 * Checks how ArchitectWebView.loadImage fetches an image over http, from the assets or from a file
 * URL, scales it, and hands it to the engine's image interface. It also checks what is reported
 * for a bad URL, a failed fetch and a finishing Activity. A local MediaSupport server serves one
 * 1000 by 500 PNG.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MediaImageTest {

	private Activity activity;
	private ArchitectWebView webView;
	private ImageResourceInterface images;
	private MediaSupport server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		webView = (ArchitectWebView) new ArchitectView(activity).getChildAt(1);
		// The JavaScript interface registered under this name collects the bitmaps handed to the
		// engine; load reads the newest.
		images = (ImageResourceInterface) shadowOf(webView).getJavascriptInterface("imageResourceInterface");
		server = new MediaSupport(Collections.singletonMap("/wide.png", MediaSupport.png(1000, 500)));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The load finishes later, so this waits for finishedLoadingImage with the id before reading
	 * the bitmap.
	 */
	private Bitmap load(final long id, final String url) throws Exception {
		final int mark = EngineLog.mark();
		webView.loadImage(id, url);
		EngineLog.await(mark, "ImageResourceInterface.finishedLoadingImage(" + id + ")");
		return images.bitmaps.lastElement();
	}

	private String pngFile(final int width, final int height) throws Exception {
		final File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), MediaSupport.png(width, height));
		return file.toURI().toURL().toString();
	}

	@Test
	public void httpImageIsScaledToTheMaximumAndHandedToTheEngine() throws Exception {
		final Bitmap bitmap = load(1, server.url("/wide.png"));
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
		// 1000 by 500 is above the 512 maximum at default density, so both sides are halved to
		// keep the 2:1 ratio: 512 by 256.
		assertEquals(512, bitmap.getWidth());
		assertEquals(256, bitmap.getHeight());
	}

	@Test
	public void assetAndFileImagesBelowTheMaximumKeepTheirSize() throws Exception {
		final Bitmap asset = load(2, "file:///android_asset/media/image.png");
		assertEquals(40, asset.getWidth());
		assertEquals(30, asset.getHeight());
		final Bitmap file = load(3, pngFile(20, 10));
		assertEquals(20, file.getWidth());
		assertEquals(10, file.getHeight());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void aboveMediumDensityTheMaximumIs1024() throws Exception {
		final Bitmap bitmap = load(4, pngFile(600, 1200));
		// At hdpi the longest side may be 1024, so 600 by 1200 scales by 1024/1200 to 512 by 1024.
		assertEquals(512, bitmap.getWidth());
		assertEquals(1024, bitmap.getHeight());
	}

	@Test
	public void malformedUrlsAndFailedLoadsReachTheEngineOnceWithTheirMessage() throws Exception {
		final int mark = EngineLog.mark();
		webView.loadImage(5, "no url");
		webView.loadImage(6, server.url("/missing.png"));
		// A missing file gives a generic message, while an unparsable URL reports Malformed URL.
		// Each id is reported once, so there are exactly two calls.
		EngineLog.await(mark, "ImageResourceInterface.errorLoadingImage(6, Error, image could not be loaded)");
		final List<String> calls = EngineLog.since(mark, "ImageResourceInterface.");
		assertEquals(calls.toString(), 2, calls.size());
		assertTrue(calls.toString(), calls.contains("ImageResourceInterface.errorLoadingImage(5, Malformed URL)"));
	}

	@Test
	public void nothingIsReportedOnceTheActivityIsFinishing() throws Exception {
		activity.finish();
		final int mark = EngineLog.mark();
		webView.loadImage(7, pngFile(8, 8));
		// With the Activity finishing, nothing is logged even after the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), EngineLog.since(mark, "ImageResourceInterface."));
	}
}
