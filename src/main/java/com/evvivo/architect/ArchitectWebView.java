package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvivo.tools.image.ImageLoadedListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.evvivo.tools.compatibility.CapsuleAPI;
import unnamed.FileUtils;
import unnamed.JsAlertChromeClient;
import unnamed.SdkUtils;
import unnamed.SoundListener;

/**
 * WebView containing processed HTML & JS ARchitect web content.
 * <p>
 * Note: Solely supposed to be used by {@link ArchitectView}.
 */
public class ArchitectWebView extends WebView implements IArchitectCallbackListener, SoundListener, ISoundActionListener {

	/**
	 * Callable for a background HTTP request.
	 */
	static final class AsyncArchitectLoader implements Callable<Void> {
		/**
		 * Url that is to be requested asynchronously.
		 */
		private final String url;

		/**
		 * Listener to be called upon success.
		 */
		private final ResultListener<Document> listener;

		/**
		 * Creates a new AsyncArchitectLoader for loading the Document of a given URL.
		 *
		 * @param url      the absolute URL to reads its contents
		 * @param listener a valid ResultListener instance to receive the result of the HTTP request
		 */
		private AsyncArchitectLoader(final String url, final String ignored, final ResultListener<Document> listener) {
			// The second argument is not stored.
			this.url = url;
			this.listener = listener;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.concurrent.Callable#call()
		 */
		@Override
		public final Void call() throws IOException {
			// Blocks the calling thread for up to 10 seconds on the connection; any failure
			// propagates out of call, and the listener only hears of success.
			final Document doc = Jsoup.connect(url).header("architect-version", getArchitectVersion()).timeout(10000).get();
			listener.onResultSuccess(doc);
			return null;
		}
	}

	/**
	 * Result listener that notifies its consumers of success results only. If failures occur while
	 * executing {@link AsyncArchitectLoader}, they are thrown.
	 *
	 * @param <T> the type of the result object to be provided by the loader.
	 */
	public static interface ResultListener<T> {

		/**
		 * Called, when the loading process was successful with a given result object.
		 *
		 * @param result a result object of type &lt;T&gt;
		 */
		void onResultSuccess(T result);
	}

	public static interface AsyncFileLoaderListener {

		public void onFinishedLoading(long id, String url, String path);

		public void onErrorLoading(long id, String url, String error);
	}

	static class AsyncFileLoader extends Thread {

		private final long id;
		private final String url;
		private final AsyncFileLoaderListener listener;
		private final Activity activity;

		public AsyncFileLoader(long id, String url, AsyncFileLoaderListener listener, Activity activity) {
			this.id = id;
			this.url = url;
			this.listener = listener;
			this.activity = activity;
		}

		@Override
		public void run() {
			// Every null result is reported with the same unzip message, whatever made the
			// download fail.
			String downloadedPath = SdkUtils.download(id, url, listener, activity);
			if ( downloadedPath != null ) {
				listener.onFinishedLoading(id, url, downloadedPath);
			} else {
				listener.onErrorLoading(id, url, "error while unzipping files from web resource");
			}
		}
	}

	/**
	 * Callback listener to be called upon load completion of new pages.
	 */
	interface LoadedCallbackListener {

		/**
		 * Called when a new page has been successfully loaded.
		 *
		 * @param url the url of the previously loaded page
		 */
		void pageLoaded(String url);
	}

	/**
	 * TAG for logging.
	 */
	public static final String TAG = "ArchitectWebView";

	/**
	 * TAG for popUps and alerts
	 */
	private static final String JS_ALERT_TAG = "ARCHITECT.ONJSALERT";

	public static final String TAG_LOG = "ARCHITECT.LOG";

	/**
	 * native init function to initialize the ARchitect JS SDK with a pointer to this instance.
	 *
	 * @param instance
	 */
	public native void init(final Object instance);

	/**
	 * native function to notify the ARchitect JS SDK whether webview is or is not active.
	 *
	 * @param activated
	 */
	private native void setActive(boolean activated);

	/**
	 * Forwards a click position to the native SDK.
	 *
	 * @param x              mostly motion x position
	 * @param y              mostly motion y position
	 * @param isPositionBased true if it is a position based event, false it is not
	 */
	private native void onClick(final float x, final float y, final boolean isPositionBased);

	/**
	 * Required number of milliseconds to wait before executing javascript.
	 */
	private static final long SCROLL_WAIT_MS = 100;

	/**
	 * Default asset base URL to point to the root of the `file:///android_asset/` partition.
	 */
	static final String ASSET_BASE_URL = "file:///android_asset/";

	/**
	 * The mime type of the html page loaded.
	 */
	static final String MIME_TYPE_HTML = "text/html";

	/**
	 * The encoding of the html page loaded.
	 */
	static final String ENCODING_UTF8 = "utf-8";

	/**
	 * True while the owner is resumed; runnables are queued for later execution otherwise.
	 */
	private boolean resumed = false;

	/**
	 * Indicates, if low memory mode is active, in which images, sounds and location updates are not processed.
	 */
	private boolean lowMemory = false;

	/**
	 * WebViewClient for this WebView.
	 */
	private ArchitectWebViewClient webClient;

	/**
	 * Listener passed to the WebViewClient, notified when a page has been loaded.
	 */
	private final LoadedCallbackListener pageLoadedListener = new LoadedCallbackListener() {
		@Override
		public void pageLoaded(final String url) {
		}
	};

	/**
	 * Registered {@link ImageResourceInterface} implementation for communication between webview and sdk.
	 */
	private ImageResourceInterface imageResourceBridge;

	/**
	 * Registered {@link PlatformBridge} implementation for communication between webview and sdk.
	 */
	private PlatformBridge platformBridge;

	/**
	 * Registered {@link ImageLoadedListener} for callbacks for requested images. Maybe null, if no such functionality is required/needed.
	 */
	private ImageLoadedListener imageListener;

	/**
	 * Registered {@link HtmlDrawableInterface} implementation for communication between webview and sdk.
	 */
	private HtmlDrawableInterface htmlDrawableBridge;

	/**
	 * Registered {@link TrackerInterface} implementation for communication between webview and sdk.
	 */
	private TrackerInterface trackerInterface;

	/**
	 * Registered {@link ISoundManager} implementation for communication between webview and sdk.
	 */
	private ISoundManager soundManager;

	/**
	 * Loader for 3D models.
	 */
	private IModelManager modelLoader;

	/**
	 * The activity running the webview.
	 */
	private Activity activity;

	/**
	 * Cache for JavaScript calls.
	 */
	private List<String> cachedJsCalls = new ArrayList<String>();

	/**
	 * {@link HtmlRenderManager} for the display of HTML overlay views.
	 */
	private HtmlRenderManager htmlRenderManager;

	/**
	 * Null until ArchitectView calls setServiceManager after constructing this view.
	 */
	private ServiceManager serviceManager;

	/**
	 * The cache directory of the currently loaded ARchitect file. This is set every time an
	 * ARchitect file is loaded from the assets or from the web.
	 */
	private File cacheDirectory;

	/**
	 * List of pending runnables to be run when activity is resumed again
	 */
	private final List<Runnable> pendingRunnables = new ArrayList<Runnable>();

	/**
	 * owner of this instance
	 */
	private final ArchitectView architectView;

	/**
	 * Creates a new WebView.
	 *
	 * @param context            the context to create the view in.
	 * @param architectView reference to the architect view
	 */
	public ArchitectWebView(final Context context, final ArchitectView architectView) {
		super(context);
		this.architectView = architectView;
		this.initWebView();
	}

	/**
	 * Wouldn't make sense, if created in an XML Layout file instead of in-code
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ArchitectWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// The superclass constructor has already run when this throws, so inflating from XML
		// always fails.
		throw new InvalidParameterException("View can solely be added in-code");
	}

	/**
	 * Wouldn't make sense, if created in an XML Layout file instead of in-code
	 *
	 * @param context
	 * @param attrs
	 */
	public ArchitectWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		throw new InvalidParameterException("View can solely be added in-code");
	}

	/**
	 * Should be called by the receiving activity's (owner) onDestroy() method.
	 */
	public void onDestroy() {
		// Queued runnables are dropped first, so no tracker or model result runs against the
		// managers destroyed below; the WebView itself is destroyed last.
		synchronized (this.pendingRunnables) {
			this.pendingRunnables.clear();
		}
		this.soundManager.destroy();
		this.modelLoader.destroy();
		this.platformBridge.destroy();
		super.destroy();
	}

	/**
	 * Should be called by the receiving activity's (owner) onPause() method.
	 */
	public void onPauseArchitect() {
		// Cleared first, so results that arrive while paused are queued by runWhenActive instead
		// of run.
		this.resumed = false;

		if (CapsuleAPI.isAPI11OrHigher()) {
			this.setActive(false);
		}

		this.platformBridge.pause();

		// pauseTimers pauses JavaScript timers for every WebView in the process, and resumeTimers
		// in onResumeArchitect undoes it; a finishing activity instead loses its bridges and
		// JavaScript.
		if (this.isActivityFinishing()) {
			this.removeJSInterfaces();
		} else {
			this.pauseTimers();
		}

		modelLoader.pause();
		soundManager.pause();
	}

	/**
	 * Should be called by the receiving activity's (owner) onResume() method.
	 */
	public void onResumeArchitect() {
		if (CapsuleAPI.isAPI11OrHigher()) {
			this.setActive(true);
		}
		this.resumeTimers();
		this.platformBridge.resume();
		this.modelLoader.resume();
		this.soundManager.resume();



		// resume webview
		this.resumed = true;

		// Queued runnables run on this thread only after resumed is set and every manager has been
		// resumed.
		this.runPendingRunnables();
	}

	/**
	 * Runs in the order queued, then empties the list, while holding the list's lock.
	 */
	private void runPendingRunnables() {
		synchronized (this.pendingRunnables) {
			for (final Runnable runnable : pendingRunnables) {
				runnable.run();
			}
			this.pendingRunnables.clear();
		}
	}

	/**
	 * removeJSInterfaces removes by fixed names, so each getJSName and JS_NAME used here must stay
	 * equal to one of those names.
	 */
	private void registerJsInterfaces() {
		this.getSettings().setJavaScriptEnabled(true);

		this.addJavascriptInterface(this.imageResourceBridge, this.imageResourceBridge.getJSName());
		this.addJavascriptInterface(this.trackerInterface, this.trackerInterface.getJSName());
		this.addJavascriptInterface(this.htmlDrawableBridge, this.htmlDrawableBridge.getJSName());
		this.addJavascriptInterface(this.platformBridge, this.platformBridge.getJSName());
		this.addJavascriptInterface(new BenchmarkInterface(this.activity), BenchmarkInterface.JS_NAME);
		this.addJavascriptInterface(new DebugInterface(this.activity), DebugInterface.JS_NAME);
	}

	private void allowUniversalAccessFromFileUrls(final WebSettings settings) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				// Looked up by reflection so there is no compile-time reference to the method; it
				// is only tried on API 16 and higher.
				Method m = settings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
				if (m != null) {
					m.invoke(this.getSettings(), true);
				}
			}
		} catch (Exception e) {
			Log.e("Evvivo SDK", "setAllowUniversalAccessFromFileURLs - exception: " + e.getMessage());
		}
	}

	/**
	 * Removes all javascript interfaces in current {@link ArchitectWebView}.
	 */
	public void removeJSInterfaces() {
		// Before API 11 there is no removeJavascriptInterface, so JavaScript is turned off and
		// each name is bound to a plain Object in place of its bridge.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // workaround for API &lt; 11
			this.getSettings().setJavaScriptEnabled(false);
			this.addJavascriptInterface(new Object(), "imageResourceInterface");
			this.addJavascriptInterface(new Object(), "benchmarkInterface");
			this.addJavascriptInterface(new Object(), "debugInterface");
			this.addJavascriptInterface(new Object(), "trackerInterface");
			this.addJavascriptInterface(new Object(), "htmlDrawableInterface");
			this.addJavascriptInterface(new Object(), "PlatformBridge");
		} else {
			this.removeJavascriptInterface("imageResourceInterface");
			this.removeJavascriptInterface("benchmarkInterface");
			this.removeJavascriptInterface("debugInterface");
			this.removeJavascriptInterface("trackerInterface");
			this.removeJavascriptInterface("htmlDrawableInterface");
			this.removeJavascriptInterface("PlatformBridge");

			this.getSettings().setJavaScriptEnabled(false);
		}
	}

	/**
	 * Initialize this WebView.
	 */
	private void initWebView() {
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		cachedJsCalls = new ArrayList<String>();

		// init hands this instance to the native side; it comes before setActive, the first other
		// native call here.
		this.init(this);

		this.setActive(false);
		this.lowMemory = false;

		// The bridges, image loading and runOnUiThread all use this Activity, so construction
		// fails without one.
		if ( this.getContext() instanceof Activity ) {
			this.activity = (Activity) this.getContext();
		} else {
			throw new IllegalStateException("Owner ( getContext() ) of ArchitectWebView must be an Activity");
		}
		this.platformBridge = new PlatformBridge(this.activity);
		this.setWebChromeClient(new JsAlertChromeClient(this));

		final WebSettings settings = this.getSettings();
		this.allowUniversalAccessFromFileUrls(settings); // file:///url can access other file:///url locations.
		settings.setSavePassword(true);
		settings.setSaveFormData(true);

		this.webClient = new ArchitectWebViewClient(pageLoadedListener);
		this.setWebViewClient(this.webClient);

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setDomStorageEnabled(true);
		// Every page and resource is fetched again on each load instead of from the WebView cache.
		this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 0x00FFFFFF has an alpha of 0, so the page background is transparent and the camera and
		// render views below show through.
		this.setBackgroundColor(Integer.valueOf("00FFFFFF", 16));
		this.imageResourceBridge = new ImageResourceInterface(this.activity);
		this.soundManager = new SoundManager(activity, this);
		this.modelLoader = new ModelManager(this.activity);
		this.trackerInterface = new TrackerInterface(this.activity);
		this.htmlDrawableBridge = new HtmlDrawableInterface(this.activity);

		// Comes last because every bridge registered there must already exist.
		this.registerJsInterfaces();
	}

	/**
	 * Switches to low memory mode, in which images, sounds and location updates are no longer processed.
	 */
	public void onLowMemory() {
		// Only initWebView clears this flag, so the mode lasts for the life of this view.
		this.lowMemory = true;
	}

	/**
	 * loads an ARchitect file from the assets directory.
	 *
	 * @param relativePathToFile relative path of asset file
	 */
	public void loadArchitectFileFromAssets(final String relativePathToFile) {
		if (relativePathToFile == null) {
			return;
		}

		// Each load starts from an empty cache directory for this path.
		this.prepareCacheDirectory(relativePathToFile);

		// Parse the Architect html file
		final Document parsed = Jsoup.parse(SdkUtils.readAssetText(relativePathToFile, this.getContext()));

		// inject schema script
		SdkUtils.injectArchitectScript(parsed, this.getContext());

		// destroy all objects from last loaded html
		this.destroyObjects();

		//enable initialization of new page ( pageFinished could be called during initialization)
		this.webClient.setInitNewPage();

		int lastIndexOfSlash = Math.max( relativePathToFile.lastIndexOf('/'), relativePathToFile.lastIndexOf('\\') );
		String baseUrl;
		if ( lastIndexOfSlash > 0 ) {
			// fix relative links
			baseUrl = ASSET_BASE_URL + relativePathToFile.substring(0, lastIndexOfSlash + 1 );
		} else {
			baseUrl = ASSET_BASE_URL;
		}
		// load document
		this.loadDataWithBaseURL(baseUrl , parsed.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
	}

	/**
	 * load an ARchitect file from the web endpoint, using jsoup.
	 * Important:
	 * This method may block until the document has been fetched.
	 *
	 * @param urlToHtml url to html architect file on the web.
	 * @throws IOException if an i/o exception occurred
	 */
	public void loadArchitectFileFromWeb(final String urlToHtml) throws IOException {
		// A null URL leaves the current page and cache directory untouched.
		if ( urlToHtml == null ) {
			return;
		}

		this.prepareCacheDirectory(urlToHtml);

		// From API 11 the WebView fetches the page itself with the version header; below that
		// jsoup fetches it so the architect script can be injected before loading.
		if (CapsuleAPI.isAPI11OrHigher()) {
			destroyObjects();

			this.webClient.setInitNewPage();

			// The header goes only with this top-level request, not with the page's subresources.
			this.loadUrl(urlToHtml, buildDefaultHeaders());
		}
		else {
			this.webClient.setInitNewPage();

			//task has to be executed on background thread
			//finished callback called to UI Thread
			final AsyncArchitectLoader task = new AsyncArchitectLoader(urlToHtml, null, new ResultListener<Document>() {
					@Override
					public void onResultSuccess(final Document doc) {
						// When no architect tag was replaced, the old objects stay and the URL is
						// loaded directly, without the version header.
						if ( SdkUtils.injectArchitectScript(doc, getContext())) {
							destroyObjects();

							//execute loadDocument on UI Thread
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadDataWithBaseURL(doc.baseUri(), doc.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
								}
							});
						}
						else {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(urlToHtml);
								}
							});
						}
					}
				});

			final ExecutorService executor = Executors.newSingleThreadExecutor();

			try {
				// get() blocks the calling thread until the page has been fetched and handed to
				// the listener; the loading itself is posted back to the UI thread.
				executor.submit(task).get();
			}
			catch (InterruptedException ie) {
				Log.e("EvvivoSDK", "AR experience could not be loaded, " + ie.getMessage());
			}
			catch (ExecutionException ee) {
				// Only the message of the cause is kept; its stack trace is not passed on.
				throw new IOException(ee.getMessage());
			}
			finally {
				// A new executor per call, shut down whether the fetch worked or not.
				executor.shutdown();
			}
		}
	}

	private void prepareCacheDirectory(String urlToHtml) {
		if (urlToHtml == null || this.getContext() == null) {
			return;
		}

		// The folder name depends only on the URL, so loading the same world again reuses the
		// name, and the folder is emptied each time.
		String cacheLocationPath = String.valueOf(FileUtils.md5Hash(urlToHtml));
		File cacheFile = new File(SdkUtils.getSdkCacheDir(getContext()), cacheLocationPath);

		// The previous world's folder is deleted first and the model loader told of it before it
		// is told the new one.
		if (this.cacheDirectory != null && this.cacheDirectory.exists()) {
			FileUtils.deleteRecursively(this.cacheDirectory);
			this.modelLoader.updatedCacheDirectory(this.cacheDirectory);
		}

		this.cacheDirectory = cacheFile;

		if ( this.cacheDirectory.exists() ) {
			FileUtils.deleteRecursively(this.cacheDirectory);
		}

		this.cacheDirectory.mkdir();
		this.modelLoader.updatedCacheDirectory(this.cacheDirectory);
	}

	private static Map<String,String> buildDefaultHeaders() {
		Map<String,String> headers = new HashMap<String, String>();
		headers.put("architect-version", getArchitectVersion());
		return headers;
	}

	/**
	 * Call in OnPause method, to remove all created objects from webView
	 */
	public void destroyObjects() {
		// Removes the objects the previous world created on the JavaScript side before a new page
		// loads.
		this.platformBridge.callAsync("{\"is\":\"AR.i.contextInterface.destroyAll\"}");
	}

	/**
	 * Formats a header map to a String of the form [key=value;key=value].
	 */
	private String formatHeaders(final Map<String,String> headers) {
		// e.g. {a=1, b=2} gives "[a=1;b=2]" in the map's iteration order; an empty map gives "[]".
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		int headerCount = 0;
		for (final Map.Entry<String, String> pair : headers.entrySet()) {
			sb.append(pair.getKey());
			sb.append("=");
			sb.append(pair.getValue());
			headerCount++;
			if ( headerCount != headers.size() ) {
				sb.append(";");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * loads an ARchitect file from a passed in, ready to use html String, using jsoup.
	 *
	 * @param htmlString html String to be loaded
	 */
	public void loadArchitectFileFromString(final String htmlString) {
		final Document parsed = Jsoup.parse(htmlString);

		SdkUtils.injectArchitectScript(parsed, this.getContext());

		// With a null base URL, relative links in the HTML do not resolve against the assets.
		this.loadDataWithBaseURL(null, parsed.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
	}

	@Override
	public void log(final int level, final String message) {
		// The level is not used; every message is logged at info level.
		Log.i(TAG, String.valueOf(message));
	}

	@Override
	public boolean onJsAlert(final String message) {
		return false;
	}

	/**
	 * Return true if webview is in a state where functions
	 * inside HTML can be already called, false else.
	 */
	public boolean isLoadingFinished() {
		return this.webClient.isLoadingFinished();
	}

	/**
	 * Calls a JavaScript method asynchronously on the UI thread, once scrolling has finished.
	 *
	 * @param script the call to perform in JS.
	 */
	@Override
	public void callJavaScript(final String script) {
		// While scrolling, a background thread polls every 100 ms and then calls again, which may
		// wait once more if scrolling has resumed.
		if (this.isScrolling()) {
			final Runnable runCodeWhenScrollIsFinished = new Runnable() {
				@Override
				public void run() {

					while(isScrolling()) {
						Log.i("ArchitectView", "callJavaScript: waiting until webview scrolling finished before executing command");
						try {
							Thread.sleep(SCROLL_WAIT_MS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					callJavaScript(script);
				}
			};

			new Thread(runCodeWhenScrollIsFinished).start();
			return;
		}

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calls are dropped once the activity is finishing.
				if ( activity != null && !activity.isFinishing()) {
					// setTimeout with 0 runs the script after the current JavaScript task instead
					// of inside the navigation.
					final String scriptCall = "javascript:setTimeout(function(){" + script + "},0)";
					loadUrl(scriptCall);
				}
			}
		});
	}


	private boolean isScrolling() {
		final long currentTimeInMillis = System.currentTimeMillis();
		final long timeSinceLastScroll = currentTimeInMillis - this.lastScrollTime;
		// lastScrollTime starts at -1, so before any scroll this is false. A scroll at time t
		// counts until t + 100 ms inclusive.
		return timeSinceLastScroll <= SCROLL_WAIT_MS;
	}

	private long lastScrollTime = -1;

	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		this.lastScrollTime = System.currentTimeMillis();
	}

	/**
	 * Caches a JS call on synchronous call, if no callbacks from js have arrived yet.
	 *
	 * @param jsCall the jsCall to cache.
	 */
	public void cacheJSCall(final String jsCall) {
		synchronized (this.cachedJsCalls) {
			this.cachedJsCalls.add(jsCall);
		}
	}

	/**
	 * Calling all cached calls
	 */
	public void callCachedJS() {
		synchronized (this.cachedJsCalls) {
			// callJavaScript only posts to the UI thread or starts a thread, so nothing blocks
			// while the lock is held.
			for (final String jsCall : this.cachedJsCalls) {
				callJavaScript(jsCall);
			}
			this.cachedJsCalls.clear();
		}
	}

	/**
	 * Clears the JS cache.
	 */
	public void clearJSCache() {
		synchronized (this.cachedJsCalls) {
			this.cachedJsCalls.clear();
		}
	}

	////////////////////////// CALLBACKS /////////////////////////

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#loadImage(long, java.lang.String)
	 */
	@Override
	public void loadImage(final long id, final String url) {
		// In low memory mode image requests are dropped without an error to the world, unlike
		// sound loads, which report one.
		if ( !this.lowMemory ) {
			SdkUtils.loadImage(id, url, this.imageResourceBridge, this.imageListener, this.activity, this);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#createTextBitmapAsByteArray(java.lang.String, com.evvivo.architect.StyleOptionsFont, java.nio.ByteBuffer)
	 */
	@Override
	public int createTextBitmapAsByteArray(final String text, final StyleOptionsFont style, final ByteBuffer buffer) {
		return SdkUtils.renderText(text, style, buffer);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#getEndian()
	 */
	@Override
	public boolean getEndian() {
		return SdkUtils.isBigEndian();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onExitFieldOfVision(long)
	 */
	@Override
	public void onExitFieldOfVision(final long drawableID) {
		this.loadUrl("javascript:getObject(" + drawableID + ").triggers.onExitFieldOfVision()");
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onEnterFieldOfVision(long)
	 */
	@Override
	public void onEnterFieldOfVision(final long drawableID) {
		this.loadUrl("javascript:getObject(" + drawableID + ").triggers.onEnterFieldOfVision()");
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onFinishedLoadingImage(long)
	 */
	@Override
	public void onFinishedLoadingImage(final long drawableID) {
		this.loadUrl("javascript:getObject(" + drawableID + ").onLoaded()");
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onDrawableClick(long)
	 */
	@Override
	public boolean onDrawableClick(final long drawableID) {
		final String script = "javascript:getObject(" + drawableID + ").triggers.onClick()";
		this.loadUrl(script);
		// Always returns false after triggering the JavaScript click.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onClick(long)
	 */
	@Override
	public void onClick(final long drawableID) {
		this.loadUrl("javascript:getObject(" + drawableID + ").onClick()");
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onLocationChanged(long, double, double, java.lang.Double)
	 */
	@Override
	public void onLocationChanged(final long drawableID, final double latitude, final double longitude, final Double altitude) {
		if ( this.lowMemory ) {
			return;
		}
		final String script;
		if (altitude != null) {
			// Doubles are written with Double.toString, e.g. 47.5 as "47.5" and 0.00001 as
			// "1.0E-5", both valid JavaScript numbers.
			script = "javascript:getObject(" + drawableID + ").onLocationChanged(" + latitude + "," + longitude + "," + altitude + ")";
		} else {
			script = "javascript:getObject(" + drawableID + ").onLocationChanged(" + latitude + "," + longitude  + ")";
		}
		this.loadUrl(script);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {

		if (e != null && e.getAction() == MotionEvent.ACTION_DOWN) {
			// Scrolls one pixel down and back on each touch down, leaving the position as it was;
			// when this moves the view, onScrollChanged stamps lastScrollTime and JavaScript calls
			// wait 100 ms.
			final int oldY = getScrollY();
			scrollTo(getScrollX(), getScrollY() + 1);
			scrollTo(getScrollX(), oldY);
		}

		return super.onTouchEvent(e);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#startVideoPlayerCallback(java.lang.String)
	 */
	@Override
	public void startVideoPlayerCallback(final String url) {
		SdkUtils.playVideo(this.activity, url);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundInstantPlayCallback(java.lang.String)
	 */
	@Override
	public int soundInstantPlayCallback(final String filePath) {
		return this.soundPlayCallback(filePath);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundInstantPlayLoopCallback(java.lang.String, int)
	 */
	@Override
	public int soundInstantPlayLoopCallback(final String filePath, final int repeatCount) {
		return this.soundPlayLoopCallback(filePath, repeatCount);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#getUsedMainMemory()
	 */
	@Override
	public long getUsedMainMemory() {
		// Native heap only; the Java heap is not counted.
		return Debug.getNativeHeapAllocatedSize();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundLoadUrlCallback(java.lang.String)
	 */
	@Override
	public void soundLoadUrlCallback(final String path) {
		if ( !this.lowMemory ) {
			try {
				this.soundManager.cacheSound(path);
			}
			catch (Exception e) {
				// Caching failures and low memory are both reported with error code -1.
				this.onSoundError(path, -1, "CACHING ERROR " + e.getMessage());
				Log.e("EvvivoSDK", "SoundCachingError occurred, " + e.getMessage());
			}
		} else {
			this.onSoundError(path, -1, "LOW MEMORY ERROR ");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundPlayCallback(java.lang.String)
	 */
	@Override
	public int soundPlayCallback(final String path) {
		return this.soundManager.playAudio(path);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundStopCallback(int)
	 */
	@Override
	public void soundStopCallback(final int soundId) {
		this.soundManager.stopAudio(soundId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundResumeCallback(int)
	 */
	@Override
	public void soundResumeCallback(final int soundId) {
		this.soundManager.resumeAudio(soundId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundPauseCallback(int)
	 */
	@Override
	public void soundPauseCallback(final int soundId) {
		this.soundManager.pauseAudio(soundId);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundPlayLoopCallback(java.lang.String, int)
	 */
	@Override
	public int soundPlayLoopCallback(final String path, final int loopCount) {
		return this.soundManager.playAudioLoop(path, loopCount);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#soundDestroyCallback(java.lang.String)
	 */
	@Override
	public void soundDestroyCallback(final String path) {
		this.soundManager.destroyAudio(path);
	}

	/**
	 * Run the passed in runnable as soon as the activity is resumed ( may be immediately).
	 *
	 * @param runnable       runnable to be run
	 * @param nameForLogging name for logging
	 */
	private synchronized void runWhenActive(final Runnable runnable, String nameForLogging) {
		// Synchronized on this; when resumed the caller's thread runs the runnable, otherwise it
		// waits in pendingRunnables until onResumeArchitect or is dropped by onDestroy.
		if (this.resumed) {
			runnable.run();
		} else {
			this.pendingRunnables.add(runnable);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#trackerLoadCallback(long, java.lang.String)
	 */
	@Override
	public void trackerLoadCallback(final long trackerId, final String trackerUrl) {
		AsyncFileLoaderListener listener = new AsyncFileLoaderListener() {

			@Override
			public void onFinishedLoading(final long id, final String url, final String path) {
				runWhenActive(new Runnable() {
					@Override
					public void run() {
						trackerInterface.finishedLoading(id, path);
					}
				}, "finished tracker " + url);
			}

			@Override
			public void onErrorLoading(final long id, final String url, final String error) {
				runWhenActive(new Runnable() {
					@Override
					public void run() {
						trackerInterface.errorLoading(id, error);
					}
				}, "ERROR tracker " + url);
			}
		};

		// One thread per tracker; its result reaches trackerInterface only while the view is
		// resumed.
		new AsyncFileLoader(trackerId, trackerUrl, listener, activity).start();
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#nativeWorldCrashed(java.lang.String)
	 */
	@Override
	public void nativeWorldCrashed(final String message) throws InvocationTargetException {
		Log.e(TAG, "native crash detected");
		try {
			// Optional hook called by reflection; a missing class or method is ignored, while an
			// exception thrown inside it comes out as InvocationTargetException.
			Class.forName("com.mobilizy.evvivo.util.EvvivoUtil").getMethod("logNativeCrash", String.class).invoke(null, message);
		} catch (ClassNotFoundException e) {
			// NO-OP if class not included
		} catch (SecurityException e) {
			// NO-OP
		} catch (NoSuchMethodException e) {
			// NO-OP
		} catch (IllegalArgumentException e) {
			// NO-OP
		} catch (IllegalAccessException e) {
			// NO-OP
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#initService(java.lang.String, java.lang.Object)
	 */
	@Override
	public boolean initService(final String serviceName, Object feature) {
		return this.serviceManager.initService(serviceName, feature);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#startService(java.lang.String)
	 */
	@Override
	public boolean startService(final String serviceName) {
		return this.serviceManager.startService(serviceName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#stopService(java.lang.String)
	 */
	@Override
	public void stopService(final String serviceName) {
		this.serviceManager.stopService(serviceName);
	}

	/**
	 * Adjusts the given relative screen coordinates for a scaled content size.
	 *
	 * @param x relative x position
	 * @param y relative y position
	 * @return the adjusted x and y position.
	 */
	private float[] toNormalizedCoordinates(final float x, final float y) {
		// the content is the render view, laid out in the preview's aspect ratio
		final View content = (View) this.serviceManager.getSecondaryService();
		final int contentHeight = content.getHeight();
		final int contentWidth = content.getWidth();

		float xPosRes = x;
		float yPosRes = y;

		// e.g. view width 1000 and content 1250 give scale 0.8, mapping x from 0..1 onto 0.1..0.9,
		// the centered part of the wider content. Only one axis is adjusted, width first.
		if ( contentWidth > this.getWidth() ) {
			// horizontal scaling: content is wider than the view.
			final double scaleHori = ((double) this.getWidth()) / contentWidth;
			xPosRes = (float) ((xPosRes - 0.5d) * 2.0d * scaleHori + 1) / 2.0f;
		}

		else if ( contentHeight > this.getHeight() ) {
			// vertical scaling: content is higher than the view.
			double scaleVert = (double) this.getHeight() / contentHeight;
			yPosRes = (float) ((yPosRes - 0.5d) * 2.0d * scaleVert + 1) / 2.0f;
		}

		return new float[] {xPosRes, yPosRes};
	}

	public void onARViewClick(final float xPos, final float yPos) {
		float coordinates[] = toNormalizedCoordinates(xPos, yPos);
		this.onClick(coordinates[0], coordinates[1], true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onSoundError(java.lang.String, int, java.lang.String)
	 */
	@Override
	public native void onSoundError(String id, int error, String text);

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onSoundFinishedLoading(java.lang.String)
	 */
	@Override
	public native void onSoundFinishedLoading(String id);

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onSoundFinishedPlaying(java.lang.String, int, int)
	 */
	@Override
	public void onSoundFinishedPlaying(final String id, final int soundId, final int playerId) {
		// The player id is not passed on.
		this.onSoundFinishedPlaying(id, soundId);
	}

	public native void onSoundFinishedPlaying(final String id, final int soundId);

	/**
	 * Native method that returns the version, this ARchitect file was build against.
	 *
	 * @return version String
	 */
	public native static String getArchitectVersion();

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#onSoundStartsPlaying(java.lang.String, int, int)
	 */
	@Override
	public void onSoundStartsPlaying(final String id, final int soundId, final int remainingPlays) {
		// nothing to be done
	}

	public void registerUrlHandler(final ArchitectUrlListener handler) {
		if ( this.webClient != null ) {
			this.webClient.registerUrlHandler(handler);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#createHtmlRendererWithUri(long, java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void createHtmlRendererWithUri(final long drawableID, final String htmlUri, final int width, final int height,
			final String backgroundColor) {
		// htmlRenderManager stays null until setHtmlContainerView, which ArchitectView calls in
		// its constructor.
		this.htmlRenderManager.createWebViewWithUrl(drawableID, htmlUri, width, height, backgroundColor);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#createHtmlRendererWithHtml(long, java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void createHtmlRendererWithHtml(final long drawableID, final String htmlContent, final int width,
			final int height, final String backgroundColor) {
		this.htmlRenderManager.createWebViewWithHtml(drawableID, htmlContent, width, height, backgroundColor, webClient.getLastLoadedUrl());
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#destroyHtmlRenderer(long)
	 */
	@Override
	public void destroyHtmlRenderer(final long drawableID) {
		this.htmlRenderManager.removeWebView(drawableID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#evaluateJsOnHtmlRenderer(long, java.lang.String)
	 */
	@Override
	public void evaluateJsOnHtmlRenderer(final long drawableID, final String js) {
		this.htmlRenderManager.evaluateJavascript(drawableID, js);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#callHtmlRendererSetBackgroundColor(long, java.lang.String)
	 */
	@Override
	public void callHtmlRendererSetBackgroundColor(final long drawableID, final String backgroundColor) {
		this.htmlRenderManager.setBackgroundColor(drawableID, backgroundColor);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#setHtmlRendererHidden(long)
	 */
	@Override
	public void setHtmlRendererHidden(final long drawableID) {
		this.htmlRenderManager.setHidden(drawableID);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#setHtmlRendererViewportSize(long, int, int)
	 */
	@Override
	public void setHtmlRendererViewportSize(final long drawableID, final int width, final int height) {
		this.htmlRenderManager.setViewportSize(drawableID, width, height);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#updateHtmlRendererTransformation(long, float[])
	 */
	@Override
	public void updateHtmlRendererTransformation(final long drawableID, final float[] transformation) {
		this.htmlRenderManager.updateTransformation(drawableID, transformation);
	}

	public void setHtmlContainerView(final FrameLayout htmlOverlayContainer) {
		this.htmlRenderManager = new HtmlRenderManager(this.activity, htmlOverlayContainer, this.htmlDrawableBridge);
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	/**
	 * Recursively deletes cached files older than the given number of days.
	 *
	 * @param dir     the directory to clean
	 * @param numDays number of days to keep files
	 * @return the number of deleted files
	 */
	private static int pruneCacheFiles(final File dir, final int numDays) {
		int deleteCount = 0;
		if (dir != null && dir.isDirectory()) {
			try {
				for (final File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deleteCount += pruneCacheFiles(child, numDays);
					}

					// 24L makes the product a long, e.g. 30 days give 2,592,000,000 ms, more than
					// an int holds. Subdirectories are pruned before their own age check, so a
					// folder emptied here can be deleted in the same pass.
					if (child.lastModified() < new Date().getTime() - numDays * 24L * 60L * 60L * 1000L) {
						if (child.delete()) {
							deleteCount++;
						}
					}
				}

			} catch (final Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return deleteCount;
	}

	/**
	 * Clears out cached files below the cache directory root that were last modified more than the given number of days ago.
	 *
	 * @param context  the context
	 * @param numDays  the number of days. files beyond this retention period will be cleared
	 */
	protected static void clearCache(final Context context, final int numDays) {
		Log.d(TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
		final int numDeletedFiles = pruneCacheFiles(getCacheDirectoryRoot(context), numDays);
		Log.d(TAG, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
	}

	/**
	 * Gets the Evvivo cached file root
	 */
	public static final File getCacheDirectoryRoot(final Context context) {
		return SdkUtils.getSdkCacheDir(context);
	}

	/* (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#isActivityFinishing()
	 */
	@Override
	public boolean isActivityFinishing() {
		// A missing activity counts as finishing.
		return this.activity == null || this.activity.isFinishing();
	}

	/* (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#callOnPlatformClick(float, float)
	 */
	@Override
	public void callOnPlatformClick(float x, float y) {
		this.onARViewClick(x, y);
	}

	/* (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#modelLoad(long, java.lang.String)
	 */
	@Override
	public void modelLoad(final long id, final String url) {
		modelLoader.load(id, url, new IModelManager.IModelLoadedListener() {

			@Override
			public void onLoaded(final String absolutePath) {
				runWhenActive(new Runnable() {
					@Override
					public void run() {
						modelLoaded(id, absolutePath);
					}
				}, "model loaded " + absolutePath);
			}

			@Override
			public void onError() {
				runWhenActive(new Runnable() {
					@Override
					public void run() {
						errorLoadingModel(id);
					}
				}, "model ERROR " + id);
			}
		});
	}

	public native void modelLoaded(long id, String model);

	public native void errorLoadingModel(long id);

	/* (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#openInBrowser(java.lang.String, boolean)
	 */
	@Override
	public void openInBrowser(String url, final boolean redirect) {
		// Null or strings under 4 characters get a toast and open nothing.
		if ( url == null || url.length() < 4 ) {
			Toast.makeText(this.getContext(), "invalid URL provided", Toast.LENGTH_LONG).show();
			return;
		}

		try {
			new URL(url);
		}
		catch (Exception e) {
			// Allow conversion without a HTTP scheme
			url = "http://" + url;
		}
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// The context is the Activity that initWebView required, so no new-task flag is needed to
		// start the browser.
		this.getContext().startActivity(intent);
	}

	/* (non-Javadoc)
	 * @see com.evvivo.architect.IArchitectCallbackListener#getDeviceName()
	 */
	@Override
	public String getDeviceName() {
		return Build.MODEL;
	}
}
