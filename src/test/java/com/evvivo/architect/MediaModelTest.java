/*
 * Checks that models asked for by id are downloaded from a local server into the current world's
 * cache folder. They are delivered to the engine only while the view is resumed, and reported only
 * for ids asked for in the current world. The server counts hits, so a repeated download shows.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.FileUtils;
import unnamed.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaModelTest {

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;
	private MediaSupport server;
	private String model;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/house.wt3", "model bytes".getBytes());
		files.put("/world.html", "<html></html>".getBytes());
		server = new MediaSupport(files);
		model = server.url("/house.wt3");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void modelIsDownloadedOnceIntoTheWorldsCacheAndDeliveredWhenResumed() throws Exception {
		view.load("world/index.html");
		view.onResume();
		int mark = EngineLog.mark();
		webView.modelLoad(1, model);
		final String call = EngineLog.await(mark, "ArchitectWebView.modelLoaded(1, ");
		// The log line reads modelLoaded(id, path), so the path is cut out between the first ", "
		// and the closing parenthesis.
		final String path = call.substring(call.indexOf(", ") + 2, call.length() - 1);
		// The world's cache folder sits under the SDK cache folder and is named by the MD5 hash of
		// the world name that was passed to load.
		final File worldCache = new File(SdkUtils.getSdkCacheDir(activity), FileUtils.md5Hash("world/index.html"));
		assertEquals(worldCache, new File(path).getParentFile());

		view.onPause();
		mark = EngineLog.mark();
		webView.modelLoad(2, model);
		// The prefix matches both modelLoaded and errorLoadingModel, so nothing is reported while
		// paused.
		assertEquals("queued while paused", 0, EngineLog.since(mark, "ArchitectWebView.model").size());
		view.onResume();
		assertTrue(EngineLog.since(mark).contains("ArchitectWebView.modelLoaded(2, " + path + ")"));
		// One hit shows that the second request was served from the cached file.
		assertEquals(1, server.hits("/house.wt3"));
	}

	@Test
	public void inANewWorldAModelIsReportedOnlyForTheIdsAskingThere() throws Exception {
		final String missing = server.url("/missing.wt3");
		view.load("world/index.html");
		view.onResume();
		int mark = EngineLog.mark();
		webView.modelLoad(1, model);
		webView.modelLoad(2, missing);
		EngineLog.await(mark, "ArchitectWebView.modelLoaded(1, ");
		EngineLog.await(mark, "ArchitectWebView.errorLoadingModel(2)");

		view.load(server.url("/world.html"));
		mark = EngineLog.mark();
		webView.modelLoad(3, model);
		webView.modelLoad(4, missing);
		EngineLog.await(mark, "ArchitectWebView.modelLoaded(3, ");
		EngineLog.await(mark, "ArchitectWebView.errorLoadingModel(4)");
		final List<String> calls = EngineLog.since(mark, "ArchitectWebView.");
		// Results for ids 1 and 2, asked for in the first world, must not come again after the
		// switch.
		assertFalse(calls.toString(), calls.toString().contains("(1, ") || calls.toString().contains("(2)"));
		// The new world has its own cache folder, so the same model is fetched a second time.
		assertEquals(2, server.hits("/house.wt3"));
	}
}
