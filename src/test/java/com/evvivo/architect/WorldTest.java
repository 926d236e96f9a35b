/*
 * Drives an ArchitectView inside a Robolectric activity and checks how worlds are loaded and how
 * the view, its ArchitectWebView and the engine talk to each other. setUp builds a new activity,
 * view and web view for every test. It takes the web view as the view's child at index 1 and keeps
 * the WebViewClient the view installed on it, so each test can play the WebView's part by calling
 * that client directly. Engine calls are checked through EngineLog: a test takes a mark before
 * acting, then awaits or lists the calls logged after that mark.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.FileUtils;
import unnamed.SdkUtils;

/**
 * The world's jobs, started from ArchitectView; the engine's part is played by calling the
 * IArchitectCallbackListener methods on its ArchitectWebView, the WebView's by calling its clients.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

	/**
	 * Loaded pages must contain this text and no script with a src attribute, which is how the
	 * tests tell that architect.js was inlined.
	 */
	private static final String ARCHITECT_JS = "architect.js: the page side of a world";

	/**
	 * Names under which the view registers its JavaScript bridges; each must hold an
	 * ArchitectInterface while the activity runs and be gone once it finishes.
	 */
	private static final String[] BRIDGES = { "imageResourceInterface", "trackerInterface", "htmlDrawableInterface",
			"PlatformBridge", "benchmarkInterface", "debugInterface" };

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the view is attached to
		// a live, resumed activity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		activity.setContentView(view);
		// The cast throws if the child at index 1 is not the ArchitectWebView, so the view's child
		// order is part of what setUp relies on.
		webView = (ArchitectWebView) view.getChildAt(1);
		// The client the view installed; tests call its callbacks in place of the WebView's own
		// navigation events.
		client = shadowOf(webView).getWebViewClient();
	}

	/**
	 * Page JavaScript calls arrive as javascript: URLs, so this is also how they are observed; it
	 * is null while nothing has been loaded by URL.
	 */
	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The value of a private field, for the tests that hold a lock of the SDK's own. */
	static Object field(final Object owner, final String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void worldFromAssetsIsLoadedFromItsFolderWithArchitectJsInlinedAndAFreshCacheFolder() throws Exception {
		// The world's cache folder sits under the SDK cache dir, named by the MD5 hash of the
		// world path; a stale file is planted in it to show that loading empties it.
		final File cache = new File(SdkUtils.getSdkCacheDir(activity), FileUtils.md5Hash("world/index.html"));
		// mkdirs returns false for a folder that already exists, so this also asserts the folder
		// was new.
		assertTrue(new File(cache, "stale").getParentFile().mkdirs() && new File(cache, "stale").createNewFile());
		final int mark = EngineLog.mark();

		view.load("world/index.html");

		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		// The base URL is the world's asset folder, so relative references in the page resolve
		// against it.
		assertEquals("file:///android_asset/world/", page.baseUrl);
		assertTrue(page.data.contains(ARCHITECT_JS));
		assertTrue(Jsoup.parse(page.data).select("script[src]").isEmpty());
		// The planted file is gone: loading a world leaves its cache folder empty.
		assertEquals(0, cache.list().length);
		EngineLog.await(mark, "PlatformBridge.callAsyncImpl({\"is\":\"AR.i.contextInterface.destroyAll\"})");

		// the model loader downloads into the world's cache folder
		view.onResume();
		// Plays the engine's model request with id 1 after a resume; the answer it logs must name
		// a path inside this world's cache folder.
		webView.modelLoad(1, "file:///android_asset/world/index.html");
		EngineLog.await(mark, "ArchitectWebView.modelLoaded(1, " + cache.getAbsolutePath() + "/");

		// the next world's folder replaces it
		view.load("world/next.html");
		// Loading another world deletes the previous world's folder and creates the new one's.
		assertFalse(cache.exists());
		assertTrue(new File(SdkUtils.getSdkCacheDir(activity), FileUtils.md5Hash("world/next.html")).isDirectory());
	}

	@Test
	public void worldFromUrlAndLinksFollowedInItAreLoadedWithTheEngineVersion() throws Exception {
		// Synchronized because the server's handler thread adds while the test thread reads.
		final List<String> versions = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the architect-version header of every request, null where it is absent.
			versions.add(exchange.getRequestHeaders().getFirst("architect-version"));
			// Every path answers with one relative link, so the followed link resolves to
			// next.html beside world.html.
			final byte[] body = "<a href=\"next.html\">next</a>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final String world = "http://127.0.0.1:" + server.getAddress().getPort() + "/world.html";
			view.load(world);
			// A remote world is loaded by URL rather than inlined.
			assertEquals(world, lastUrl());

			// in the WebView's place: fetch the page with the headers it was given, follow its link
			final Document page = Jsoup.connect(world).headers(shadowOf(webView).getLastAdditionalHttpHeaders()).get();
			// Exactly one request was made, and it carried the header value the view passed along
			// with the URL.
			assertEquals(Collections.singletonList("stand-in"), versions);
			final String link = page.select("a").attr("abs:href");
			// The client takes over the navigation (true) and loads the link itself, so the
			// version header goes with it again.
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			assertEquals(link, lastUrl());
			assertEquals("stand-in", shadowOf(webView).getLastAdditionalHttpHeaders().get("architect-version"));
		} finally {
			// stop(0) closes at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void worldFromHtmlIsLoadedWithArchitectJsInlined() {
		view.loadFromHtml("<html><head><script src=\"architect://architect.js\"></script></head><body>hi</body></html>");

		final ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		// HTML given as a string is loaded with no base URL.
		assertNull(page.baseUrl);
		assertTrue(page.data.contains(ARCHITECT_JS));
		assertTrue(Jsoup.parse(page.data).select("script[src]").isEmpty());
	}

	@Test
	public void appJavaScriptIsHeldUntilThePageHasFinishedAndWhileTheViewScrolls() throws Exception {
		view.load("world/index.html");
		// The page has not even started, so this call is held rather than sent.
		view.callJavascript("early()");
		assertNotEquals("javascript:setTimeout(function(){early()},0)", lastUrl());
		client.onPageStarted(webView, "file:///android_asset/world/", null);
		// the world's own message while it loads is no navigation
		assertTrue(client.shouldOverrideUrlLoading(webView, "architectsdk://ready"));
		// Finishing the page releases the held call, wrapped in setTimeout with a 0 ms delay.
		client.onPageFinished(webView, "file:///android_asset/world/");
		assertEquals("javascript:setTimeout(function(){early()},0)", lastUrl());

		// Once the page has finished, calls go out at once.
		view.callJavascript("now()");
		assertEquals("javascript:setTimeout(function(){now()},0)", lastUrl());

		// Scrolling holds calls again; running the main looper alone does not release them.
		webView.scrollTo(0, 10);
		view.callJavascript("later()");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:setTimeout(function(){now()},0)", lastUrl());
		// After 200 ms of looper time the held call is released; the loop then polls up to 100
		// times, sleeping 20 ms and running the looper each time, giving about 2 s of real time
		// for it to arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		for (int i = 0; i < 100 && !lastUrl().contains("later()"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("javascript:setTimeout(function(){later()},0)", lastUrl());
	}

	@Test
	public void heldCallsAreDroppedWhenANavigationStartsBeforeThePageHasFinished() throws Exception {
		view.load("world/index.html");
		client.onPageStarted(webView, "file:///android_asset/world/", null);
		// The page has started but not finished, so this call is held.
		view.callJavascript("dropped()");

		// A file: URL is left to the WebView (false), which starts a new navigation.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/world/other.html"));
		client.onPageFinished(webView, "file:///android_asset/world/");
		// The old page's finish no longer counts once another navigation has been seen.
		assertFalse(webView.isLoadingFinished());
		client.onPageStarted(webView, "file:///android_asset/world/other.html", null);
		client.onPageFinished(webView, "file:///android_asset/world/other.html");

		// Only the new page's finish marks loading as done, and the held call is dropped instead
		// of sent.
		assertTrue(webView.isLoadingFinished());
		assertNotEquals("javascript:setTimeout(function(){dropped()},0)", lastUrl());
	}

	@Test
	public void architectSdkUrlsReachEveryUrlListenerOnceAndAreNotLoaded() {
		final List<String> first = new ArrayList<String>();
		final List<String> second = new ArrayList<String>();
		final ArchitectUrlListener firstListener = first::add;
		view.registerUrlListener(firstListener);
		// Registering the same listener twice keeps one entry, so it hears each URL once.
		view.registerUrlListener(firstListener);
		view.registerUrlListener(second::add);

		assertTrue(client.shouldOverrideUrlLoading(webView, "architectsdk://test?value=1"));
		assertEquals(Collections.singletonList("architectsdk://test?value=1"), first);
		assertEquals(first, second);
		assertNull(lastUrl());

		// other schemes are left to the WebView
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/world/other.html"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "mailto:someone@127.0.0.1"));
		assertEquals(1, first.size());
	}

	@Test
	public void alertsAreLeftToTheWebViewAndLogsReachTheLog() {
		final boolean[] confirmed = { false };
		// The receiver records a confirm or cancel of the result; neither may happen.
		final JsResult result = new JsResult(r -> confirmed[0] = true);

		// false leaves the alert to the WebView's default handling.
		assertFalse(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/world/", "hello", result));
		assertFalse(confirmed[0]);

		// Level 1 from the engine is written at Log.INFO under ArchitectWebView.TAG.
		webView.log(1, "from the world");
		final ShadowLog.LogItem item = ShadowLog.getLogsForTag(ArchitectWebView.TAG).get(0);
		assertEquals(Log.INFO, item.type);
		assertEquals("from the world", item.msg);
	}

	@Test
	public void objectTriggersFromTheEngineBecomeCallsInThePage() {
		// Each trigger becomes a javascript: URL on the object with that id.
		webView.onEnterFieldOfVision(4);
		assertEquals("javascript:getObject(4).triggers.onEnterFieldOfVision()", lastUrl());
		webView.onExitFieldOfVision(4);
		assertEquals("javascript:getObject(4).triggers.onExitFieldOfVision()", lastUrl());
		webView.onFinishedLoadingImage(4);
		assertEquals("javascript:getObject(4).onLoaded()", lastUrl());
		// onDrawableClick returns false even though it calls the page's click trigger.
		assertFalse(webView.onDrawableClick(4));
		assertEquals("javascript:getObject(4).triggers.onClick()", lastUrl());
		webView.onClick(4L);
		assertEquals("javascript:getObject(4).onClick()", lastUrl());
		webView.onLocationChanged(4, 47.5, 15.25, 300.0);
		assertEquals("javascript:getObject(4).onLocationChanged(47.5,15.25,300.0)", lastUrl());
		// A null altitude drops the third argument instead of passing null to the page.
		webView.onLocationChanged(4, 47.5, 15.25, null);
		assertEquals("javascript:getObject(4).onLocationChanged(47.5,15.25)", lastUrl());
	}

	@Test
	public void bridgesAreRegisteredByNameAndRemovedWhenTheActivityFinishes() {
		for (final String name : BRIDGES) {
			assertTrue(name, shadowOf(webView).getJavascriptInterface(name) instanceof ArchitectInterface);
		}
		assertTrue(shadowOf(webView).getJavascriptInterface("benchmarkInterface") instanceof BenchmarkInterface);
		assertTrue(shadowOf(webView).getJavascriptInterface("debugInterface") instanceof DebugInterface);

		// A pause while the activity keeps running leaves the bridges in place.
		view.onResume();
		view.onPause();
		assertTrue(shadowOf(webView).getJavascriptInterface("PlatformBridge") instanceof PlatformBridge);

		view.onResume();
		// Once the activity is finishing, pause removes every bridge and turns JavaScript off.
		activity.finish();
		view.onPause();
		for (final String name : BRIDGES) {
			assertNull(name, shadowOf(webView).getJavascriptInterface(name));
		}
		assertFalse(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void platformBridgeBatchesQueuedMessagesAndStopsOnDestroy() throws Exception {
		final PlatformBridge bridge = (PlatformBridge) shadowOf(webView).getJavascriptInterface("PlatformBridge");
		assertSame(activity, bridge.getContext());
		// The bridge's private worker thread and its message queue, whose monitor the test takes
		// below.
		final Thread worker = (Thread) field(bridge, "worker");
		final Object queue = field(worker, "pendingMessages");
		int mark = EngineLog.mark();

		// the worker cannot wake while the queue is held: all three are sent as one array
		synchronized (queue) {
			bridge.callAsync("{\"a\":1}");
			// An array message is spliced in element by element, so {a}, [{b},{c}], {d} become one
			// four-element array.
			bridge.callAsync("[{\"b\":2},{\"c\":3}]");
			bridge.callAsync("{\"d\":4}");
		}
		EngineLog.await(mark, "PlatformBridge.callAsyncImpl([{\"a\":1},{\"b\":2},{\"c\":3},{\"d\":4}])");

		// a message on its own is passed unchanged
		mark = EngineLog.mark();
		bridge.callAsync("[1,2]");
		EngineLog.await(mark, "PlatformBridge.callAsyncImpl([1,2])");

		// a sync call waits for the async calls made before it, even while the worker sleeps
		mark = EngineLog.mark();
		// Runs on its own thread because callSync blocks until the async call made before it has
		// been sent.
		final Thread sync = new Thread(() -> bridge.callSync("{\"s\":1}"));
		synchronized (queue) {
			bridge.callAsync("{\"e\":5}");
			sync.start();
			// The queue is still held, so within these 200 ms neither call can go out yet.
			sync.join(200);
		}
		sync.join();
		// The log shows the pending async message first, then the sync one.
		assertEquals(Arrays.asList("PlatformBridge.callAsyncImpl({\"e\":5})", "PlatformBridge.callSyncImpl({\"s\":1})"),
				EngineLog.since(mark));

		// onDestroy ends the worker thread; the join bounds the wait at 2 s.
		view.onDestroy();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void openInBrowserStartsAViewIntentAndRejectsMissingUrls() {
		webView.openInBrowser("127.0.0.1/world", false);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/world", intent.getDataString());

		webView.openInBrowser("https://127.0.0.1/world", true);
		assertEquals("https://127.0.0.1/world", shadowOf(activity).getNextStartedActivity().getDataString());

		// null and "a.b" are both rejected with a toast, and no activity is started.
		for (final String invalid : Arrays.asList(null, "a.b")) {
			webView.openInBrowser(invalid, false);
			assertEquals("invalid URL provided", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void clearCacheDeletesOnlyFilesOlderThanTheGivenDays() throws Exception {
		final File root = SdkUtils.getSdkCacheDir(activity);
		// One file in a subfolder, to be backdated, and a fresh one at the root.
		final File old = new File(root, "old/model.wt3");
		final File fresh = new File(root, "fresh.png");
		assertTrue(old.getParentFile().mkdirs() && old.createNewFile() && fresh.createNewFile());
		// Three days in milliseconds, 3 × 24 × 60 × 60 × 1000 = 259,200,000, computed as long.
		assertTrue(old.setLastModified(new Date().getTime() - 3L * 24 * 60 * 60 * 1000));

		// With a 2-day limit the 3-day-old file is deleted and the new one kept.
		view.clearCache(2);

		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void afterLowMemoryImagesSoundsAndLocationsAreNotProcessed() throws Exception {
		view.onLowMemory();
		final String last = lastUrl();
		final int mark = EngineLog.mark();

		webView.loadImage(5, "not a url");
		// After low memory a sound request is answered with onSoundError code -1 instead of being
		// loaded.
		webView.soundLoadUrlCallback("file:///android_asset/world/sound.mp3");
		webView.onLocationChanged(5, 47.5, 15.25, null);

		final List<String> calls = EngineLog.since(mark);
		assertTrue(calls.toString(), calls.contains("ArchitectWebView.onSoundError(-1, file:///android_asset/world/sound.mp3)"));
		// The bad image URL is not even reported as an image error.
		assertFalse(calls.toString(), calls.toString().contains("errorLoadingImage(5,"));
		// assertSame: the last URL is the very same object, so no location call reached the page.
		assertSame(last, lastUrl());
	}

	@Test
	public void clicksOnTheArViewReachTheEngine() throws Exception {
		// a 640x480 preview in a 1280x720 view: the render view is 1280x960, a quarter higher
		view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1280, 720);
		// the test host's web view takes no layout; on a device it fills the view
		webView.setRight(1280);
		webView.setBottom(720);
		final int mark = EngineLog.mark();
		// 0.75 of the 720-px height is 540 px; the 960-px render view overhangs the top by 120 px,
		// so (540 + 120) / 960 = 0.6875, while x stays 0.25 because the widths match.
		webView.callOnPlatformClick(0.25f, 0.75f);
		assertTrue(EngineLog.since(mark).toString(), EngineLog.since(mark).contains("ArchitectWebView.onClick(0.25, 0.6875, 1)"));
	}
}
