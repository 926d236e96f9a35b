/*
 * Checks how the web view loads trackers for the engine. A tracker from an app asset and one
 * served over HTTP by MediaSupport are each copied into the SDK cache directory, and the engine is
 * handed that file's path. A string that is not a URL and a download that gets a 404 are reported
 * as errors, but only once the view has resumed. Each test marks the engine log first and reads
 * only the calls logged after that mark.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaTrackerTest {

	/**
	 * Served at /target.wtc and compared byte for byte with the file that ends up in the cache.
	 */
	private static final byte[] TRACKER = "served tracker bytes".getBytes();

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;
	private MediaSupport server;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
		// Only /target.wtc is served, so any other path on this server answers 404.
		server = new MediaSupport(Collections.singletonMap("/target.wtc", TRACKER));
	}

	@After
	public void tearDown() {
		// Frees the server's port after each test.
		server.stop();
	}

	private File cached(final String call) {
		// Takes everything after the first ", " up to the last character:
		// "TrackerInterface.finishedLoading(2, /cache/t.wtc)" gives "/cache/t.wtc". The assert
		// then requires that file to sit directly in the SDK cache directory.
		final File file = new File(call.substring(call.indexOf(", ") + 2, call.length() - 1));
		assertEquals(SdkUtils.getSdkCacheDir(activity), file.getParentFile());
		return file;
	}

	@Test
	public void trackersFromAnAssetAndFromHttpAreCachedAndHandedToTheEngine() throws Exception {
		// Resumed first, since the second test shows that results are held back until the view
		// resumes.
		view.onResume();
		final int mark = EngineLog.mark();
		webView.trackerLoadCallback(1, "file:///android_asset/media/tracker.wtc");
		webView.trackerLoadCallback(2, server.url("/target.wtc"));
		final File asset = cached(EngineLog.await(mark, "TrackerInterface.finishedLoading(1, "));
		// The asset's cached copy must keep the asset's text, trailing newline included.
		assertEquals("placeholder tracker bytes\n", new String(Files.readAllBytes(asset.toPath())));
		final File served = cached(EngineLog.await(mark, "TrackerInterface.finishedLoading(2, "));
		assertArrayEquals(TRACKER, Files.readAllBytes(served.toPath()));
	}

	@Test
	public void badUrlsAndFailedDownloadsAreReportedOnceResumed() throws Exception {
		final int mark = EngineLog.mark();
		webView.trackerLoadCallback(3, "no url");
		webView.trackerLoadCallback(4, server.url("/missing.wtc"));
		// Gives a report that was not held back time to arrive, so the empty list below means
		// nothing was sent before resuming.
		Thread.sleep(200);
		assertEquals(0, EngineLog.since(mark, "TrackerInterface.").size());
		// Resuming releases both held error reports.
		view.onResume();
		// A bad URL and a 404 both end in the same error text.
		EngineLog.await(mark, "TrackerInterface.errorLoading(3, error while unzipping files from web resource)");
		EngineLog.await(mark, "TrackerInterface.errorLoading(4, error while unzipping files from web resource)");
	}
}
