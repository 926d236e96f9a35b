/*
 * Hosts an augmented-reality world, written as HTML and JavaScript, inside an Android WebView and
 * bridges it to a native engine. initWebView sets up the native peer, the WebView settings and
 * clients, and the Java objects exposed to JavaScript. Pause and resume remove and re-add those
 * objects, switch the native peer's active flag when online, and pause or resume sounds. Worlds
 * load from assets, from a string or from a URL after Jsoup parses and prepares the markup. Native
 * callbacks such as clicks, field-of-vision changes, locations and image loads go back to the page
 * as javascript: URLs that name objects by id, while sound, tracker, HTML renderer and service
 * work goes to helper objects.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evvivo.tools.views.RotationLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import unnamed.ArchitectCallbacks;
import unnamed.ArchitectUtils;
import unnamed.ConnectivityChecker;
import unnamed.HtmlRenderer;
import unnamed.ImageLoadedListener;
import unnamed.IndexedSource;
import unnamed.JsAlertChromeClient;
import unnamed.SoundEventListener;
import unnamed.SoundManagerImpl;
import unnamed.SoundService;

class ArchitectWebView extends WebView implements ArchitectCallbacks, SoundEventListener {
	private static final String onJsAlertTag = "ARCHITECT.ONJSALERT";
	/**
	 * Tag for log output.
	 */
	public static final String TAG_LOG = "ARCHITECT.LOG";
	
	/**
	 * a TAG for this very class
	 */
	public static final String TAG = "ArchitectWebView";
	
	/**
	 * Base URL for asset worlds, so relative src and href paths in the prepared document resolve
	 * against the app's assets folder.
	 */
	static final String assetBaseUrl = "file:///android_asset/";
	static final String mimeTypeHtml = "text/html";
	static final String encodingUtf8 = "utf-8";

	/**
	 * Taken from getContext() in initWebView; used for posting to the UI thread, constructing the
	 * interface objects and the finishing checks.
	 */
	private Activity activity;
	/**
	 * Set by onLowMemory and only reset by initWebView. While it is true, loadImage and
	 * onLocationChanged do nothing, and soundLoadUrlCallback reports an error instead of loading.
	 */
	private boolean lowMemory = false;

	/**
	 * Native peer setup; initWebView calls it with this view before any other setup step.
	 */
	public native void init(Object webView);

	private native void setActive(final boolean active);
	
	private HtmlRenderer htmlRendererContainer;

	private ImageLoadedListener imageLoadedListener;

	/**
	 * JavaScript snippets queued by cacheJSCall, kept in insertion order until callCachedJS
	 * replays them or clearJSCache drops them.
	 */
	private List<String> jsCallCache;

	private ArchitectWebViewClient webViewClient;
	
	private ArchitectPlatformInterface architectPlatformInterface;

	private TrackerInterface trackerInterface;

	private HtmlDrawableInterface htmlDrawableInterface;

	/**
	 * Injected through setServiceManager; startService and stopService dereference it, so it must
	 * be set before either is called.
	 */
	private ServiceManager serviceManager;

	public ArchitectWebView(final Context ctx, final AttributeSet attrs, final int defStyle) {
		super(ctx, attrs, defStyle);
		initWebView();
	}

	public ArchitectWebView(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
		initWebView();
	}

	public ArchitectWebView(Context ctx) {
		super(ctx);
		initWebView();
	}

	/**
	 * Stops every sound before the WebView is destroyed; soundManager is created in initWebView,
	 * so this relies on construction having completed.
	 */
	public void onDestroy() {
		soundManager.stopAll();
		super.destroy();
	}

	/**
     * Unblocks the event hub of the WebView by resetting its mBlockMessages flag.
     * <p>
     * It is implemented via reflection on internal WebView classes.
     */
	private void unblockEventHub() {
		// Walks WebView.mProvider to WebViewClassic.mWebViewCore to WebViewCore.mEventHub and
		// clears EventHub.mBlockMessages. On platforms whose WebView lacks these internal classes
		// or fields, Class.forName or getDeclaredField throws, the exception is printed and
		// nothing is changed.
		Class webViewClassicClass;
		Class webViewCoreClass;
		Class eventHubClass;
		Field mProviderField;
		Field eventHubField;
		Field mBlockMessagesField;
		Field mWebViewCoreField;

		try {
			// internal WebView classes
			webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			eventHubClass = Class.forName("android.webkit.WebViewCore$EventHub");

			//set fields accessible for reflection
			mProviderField = WebView.class.getDeclaredField("mProvider");
			eventHubField = webViewCoreClass.getDeclaredField("mEventHub");
			mBlockMessagesField = eventHubClass.getDeclaredField("mBlockMessages");

			mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
			// All four fields are private to their classes, so get or set would throw
			// IllegalAccessException without setAccessible.
			mWebViewCoreField.setAccessible(true);
			mProviderField.setAccessible(true);
			eventHubField.setAccessible(true);
			mBlockMessagesField.setAccessible(true);

			//get the event hub of this WebView
			Object realProvider = mProviderField.get(this);
			Object webViewClassic = webViewClassicClass.cast(realProvider);
			Object webViewCore = mWebViewCoreField.get(webViewClassic);
			Object eventHub = eventHubField.get(webViewCoreClass.cast(webViewCore));

			//release message blocking
			mBlockMessagesField.set(eventHub, false);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same provider, core and event hub chain as unblockEventHub, but discards rather
	 * than releases. The blocked-message list is swapped for a new empty LinkedList, blocking is
	 * switched off and the hub's Handler is purged. The final catch of Exception also catches cast
	 * failures and prints them.
	 */
	private void clearEventQueue() {
		Class webViewClassicClass;
		Class webViewCoreClass;
		Class webViewProviderClass;
		Class browserFrameClass;
		Class webSettingsClassicClass;
		Class eventHubClass;

		Field mProviderField;
		Field mWebViewCoreField;
		Field mEventHubField;
		Field mSettingsField;
		Field mHandlerField;
		Field mMessagesField;
		Field mBlockMessagesField;
		Field mBrowserFrameField;

		try {
			// internal WebView classes
			webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
			webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			webViewProviderClass = Class.forName("android.webkit.WebViewProvider");
			eventHubClass = Class.forName("android.webkit.WebViewCore$EventHub");
			webSettingsClassicClass = Class.forName("android.webkit.WebSettingsClassic");
			browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			//set fields accessible for reflection
			mProviderField = WebView.class.getDeclaredField("mProvider");
			mWebViewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
			mEventHubField = webViewCoreClass.getDeclaredField("mEventHub");
			mSettingsField = webViewCoreClass.getDeclaredField("mSettings");
			mHandlerField = eventHubClass.getDeclaredField("mHandler");
			mMessagesField = eventHubClass.getDeclaredField("mMessages");
			mBlockMessagesField = eventHubClass.getDeclaredField("mBlockMessages");
			mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");

			mProviderField.setAccessible(true);
			Object mProvider = mProviderField.get(this);

			mEventHubField.setAccessible(true);
			mSettingsField.setAccessible(true);
			mHandlerField.setAccessible(true);
			mMessagesField.setAccessible(true);
			mBlockMessagesField.setAccessible(true);
			mBrowserFrameField.setAccessible(true);
			mWebViewCoreField.setAccessible(true);
			Object mWebViewCore = mWebViewCoreField.get(webViewClassicClass.cast(mProvider));

			Object browserFrame = mBrowserFrameField.get(webViewCoreClass.cast(mWebViewCore));

			// reflect fields from the EventHub
			Object eventHub = mEventHubField.get(webViewCoreClass.cast(mWebViewCore));
			
			//clear the queue after dropping all the blocked messages
			mMessagesField.set(eventHub, new LinkedList());
			// Unblocking comes after the list swap, so when messages flow again the queue is
			// already empty.
			mBlockMessagesField.set(eventHub, false);
	
			Handler eventHubHandler = (Handler) mHandlerField.get(eventHub);
			// Now remove the pending messages of this handler
			synchronized (eventHubHandler) {
				// A null token makes removeCallbacksAndMessages drop every pending Runnable and
				// Message of this Handler, not only those tagged with a given token.
				eventHubHandler.removeCallbacksAndMessages(null);
				Log.e(TAG, "Removing messages from queue");
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Handles the onPause lifecycle event of the underlying Activity: removes the JavaScript interfaces and pauses
	 * all sounds.
	 */
	public void onPauseArchitect() {
		Log.e(TAG, "on pause webview Architect");
		// the native peer is set inactive while paused, and active again on resume, when online
		if (ConnectivityChecker.isOnline())
			setActive(false);
		
		// This also turns JavaScript off, so page scripts cannot call into Java while paused;
		// onResumeArchitect turns it back on through registerJsInterfaces.
		removeJSInterfaces();
		
		soundManager.pauseAll();
	}
	
	public void onResumeArchitect() {
		// Mirrors onPauseArchitect: the native flag is only set when online, the interfaces are
		// re-added with JavaScript enabled again, and paused sounds resume.
		if (ConnectivityChecker.isOnline())
			setActive(true);
		registerJsInterfaces();
		soundManager.resumeAll();
	}

	/**
	 * Each object is exposed under the name its getInterfaceName() returns. Every field used here
	 * is created in initWebView, so this must only run after that setup has reached its end.
	 */
	private void registerJsInterfaces() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(geoObjectInterface, geoObjectInterface.getInterfaceName());
		addJavascriptInterface(architectPlatformInterface, architectPlatformInterface.getInterfaceName());
		addJavascriptInterface(geoLocationInterface, geoLocationInterface.getInterfaceName());
		addJavascriptInterface(circleInterface, circleInterface.getInterfaceName());
		addJavascriptInterface(drawableInterface, drawableInterface.getInterfaceName());
		addJavascriptInterface(drawable2DInterface, drawable2DInterface.getInterfaceName());
		addJavascriptInterface(imageResourceInterface, imageResourceInterface.getInterfaceName());
		addJavascriptInterface(imageDrawableInterface, imageDrawableInterface.getInterfaceName());
		addJavascriptInterface(contextInterface, contextInterface.getInterfaceName());
		addJavascriptInterface(debugInterface, debugInterface.getInterfaceName());
		addJavascriptInterface(propertyAnimationInterface, propertyAnimationInterface.getInterfaceName());
		addJavascriptInterface(actionRangeInterface, actionRangeInterface.getInterfaceName());
		addJavascriptInterface(actionAreaInterface, actionAreaInterface.getInterfaceName());
		addJavascriptInterface(labelInterface, labelInterface.getInterfaceName());
		addJavascriptInterface(soundInterface, soundInterface.getInterfaceName());
		addJavascriptInterface(arObjectInterface, arObjectInterface.getInterfaceName());
		addJavascriptInterface(trackerInterface, trackerInterface.getInterfaceName());
		addJavascriptInterface(trackable2DObjectInterface, trackable2DObjectInterface.getInterfaceName());
		addJavascriptInterface(htmlDrawableInterface, htmlDrawableInterface.getInterfaceName());
		addJavascriptInterface(relativeLocationInterface, relativeLocationInterface.getInterfaceName());
		addJavascriptInterface(locationInterface, locationInterface.getInterfaceName());
		addJavascriptInterface(radarInterface, radarInterface.getInterfaceName());
		addJavascriptInterface(animationInterface, animationInterface.getInterfaceName());
		addJavascriptInterface(animatedImageDrawableInterface, animatedImageDrawableInterface.getInterfaceName());
		addJavascriptInterface(animationGroupInterface, animationGroupInterface.getInterfaceName());
	}
	
    /**
     * Removes injected objects from javascript in webview.
     */
    public void removeJSInterfaces() {

        // removeJavascriptInterface exists only from Honeycomb on, hence the version split. The
        // literal names in both branches must stay in step with the names the objects return from
        // getInterfaceName(), or a registered object stays reachable from scripts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            removeJavascriptInterface("geoObjectInterface");
            removeJavascriptInterface("__platform");

            removeJavascriptInterface("geoLocationInterface");
            removeJavascriptInterface("circleInterface");

            removeJavascriptInterface("drawable2DInterface");
            removeJavascriptInterface("drawableInterface");
            removeJavascriptInterface("imageResourceInterface");
            removeJavascriptInterface("imageDrawableInterface");

            removeJavascriptInterface("contextInterface");
            removeJavascriptInterface("debugInterface");
            removeJavascriptInterface("propertyAnimationInterface");
            removeJavascriptInterface("actionRangeInterface");
            removeJavascriptInterface("actionAreaInterface");

            removeJavascriptInterface("labelInterface");
            removeJavascriptInterface("soundInterface");
            removeJavascriptInterface("animationInterface");
            
            removeJavascriptInterface("arObjectInterface");
            removeJavascriptInterface("trackerInterface");
            removeJavascriptInterface("trackable2DObjectInterface");
            removeJavascriptInterface("htmlDrawableInterface");
            
            removeJavascriptInterface("relativeLocationInterface");
            removeJavascriptInterface("locationInterface");
            removeJavascriptInterface("radarInterface");
            removeJavascriptInterface("animationInterface");
            removeJavascriptInterface("animatedImageDrawableInterface");
            removeJavascriptInterface("animationGroupInterface");
            
            // Here JavaScript is disabled after the removals; in the older branch it is disabled
            // before the placeholders are added.
            getSettings().setJavaScriptEnabled(false);
        } else {
        	// removeJavascriptInterface is not available here: after disabling JS, the injected interfaces are
        	// replaced with empty objects to disable their functionality.
            getSettings().setJavaScriptEnabled(false);
            
            addJavascriptInterface(new Object(), "geoObjectInterface");
            addJavascriptInterface(new Object(), "__platform");

            addJavascriptInterface(new Object(), "geoLocationInterface");
            addJavascriptInterface(new Object(), "circleInterface");

            addJavascriptInterface(new Object(), "drawable2DInterface");
            addJavascriptInterface(new Object(), "drawableInterface");
            addJavascriptInterface(new Object(), "imageResourceInterface");
            addJavascriptInterface(new Object(), "imageDrawableInterface");

            addJavascriptInterface(new Object(), "contextInterface");
            addJavascriptInterface(new Object(), "debugInterface");
            addJavascriptInterface(new Object(), "propertyAnimationInterface");
            addJavascriptInterface(new Object(), "actionRangeInterface");
            addJavascriptInterface(new Object(), "actionAreaInterface");

            addJavascriptInterface(new Object(), "labelInterface");
            addJavascriptInterface(new Object(), "soundInterface");
            addJavascriptInterface(new Object(), "animationInterface");

            addJavascriptInterface(new Object(), "arObjectInterface");
            addJavascriptInterface(new Object(), "trackerInterface");
            addJavascriptInterface(new Object(), "trackable2DObjectInterface");
            addJavascriptInterface(new Object(), "htmlDrawableInterface");
            
            addJavascriptInterface(new Object(), "relativeLocationInterface");
            addJavascriptInterface(new Object(), "locationInterface");
            addJavascriptInterface(new Object(), "radarInterface");
            addJavascriptInterface(new Object(), "animationInterface");
            addJavascriptInterface(new Object(), "animatedImageDrawableInterface");
            addJavascriptInterface(new Object(), "animationGroupInterface");
            
        }
    }

	/**
	 * Order matters: the native init(this) runs first and the peer starts inactive, and a
	 * non-Activity owner throws IllegalStateException before activity is used. Every interface
	 * object and soundManager must exist before the final registerJsInterfaces call, which adds
	 * them all.
	 */
	private void initWebView() {

		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		jsCallCache = new ArrayList<String>();

		init(this);

		setActive(false);
		lowMemory = false;

		if (getContext() instanceof Activity) {
			activity = (Activity) getContext();
		} else {
			throw new IllegalStateException("Owner ( getContext() ) of ArchitectWebView must be an Activity");
		}

		setWebChromeClient(new JsAlertChromeClient(this));
		WebSettings targetWebSettings = getSettings();

		targetWebSettings.setSavePassword(true);

		// Allow auto-save of form-data
		targetWebSettings.setSaveFormData(true);

		// The client receives loadedCallback, and is later asked for loading state, the last
		// loaded URL and URL handlers by the methods below.
		webViewClient = new ArchitectWebViewClient(loadedCallback);

		setWebViewClient(webViewClient);

        targetWebSettings.setJavaScriptEnabled(true);
        targetWebSettings.setSupportZoom(true);
        targetWebSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch from the network instead of its HTTP cache, so a
        // changed world is seen on the next load.
        targetWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // further WebView initialization for...
        
        // ... correct transparent behavior
        setBackgroundColor(Color.argb(0x00, 0xFF, 0xFF, 0xFF));

        // initializing JavaScript plugins
        architectPlatformInterface = new ArchitectPlatformInterface(activity, this);
        
        geoObjectInterface = new GeoObjectInterface(activity);
        geoLocationInterface = new GeoLocationInterface(activity);
        circleInterface = new CircleInterface(activity);
        drawableInterface = new DrawableInterface(activity);
        drawable2DInterface = new Drawable2DInterface(activity);
        imageResourceInterface = new ImageResourceInterface(activity);
        imageDrawableInterface = new ImageDrawableInterface(activity);
        contextInterface = new ContextInterface(activity);
        debugInterface = new DebugInterface(activity);
        propertyAnimationInterface = new PropertyAnimationInterface(activity);
        actionRangeInterface = new ActionRangeInterface(activity);
        actionAreaInterface= new ActionAreaInterface(activity);
        labelInterface = new LabelInterface(activity);
        soundInterface = new SoundInterface(activity);
        // The sound manager gets this view, which implements SoundEventListener; onDestroy and the
        // pause and resume methods use this instance.
        soundManager = new SoundManagerImpl(activity, this);
        arObjectInterface = new ARObjectInterface(activity);
        trackerInterface = new TrackerInterface(activity);
        trackable2DObjectInterface = new Trackable2DObjectInterface(activity);
        relativeLocationInterface = new RelativeLocationInterface(activity);
        locationInterface = new LocationInterface(activity);
        radarInterface = new RadarInterface(activity);
        htmlDrawableInterface = new HtmlDrawableInterface(activity);
        animationInterface = new AnimationInterface(activity);
        animatedImageDrawableInterface = new AnimatedImageDrawableInterface( activity );
        animationGroupInterface = new AnimationGroupInterface( activity );
        
		registerJsInterfaces();
	}

	/**
	 * Once set, the flag stays set for the rest of this view's life, because only initWebView, run
	 * from the constructors, resets it.
	 */
	public void onLowMemory() {
		lowMemory = true;
	}

	/**
	 * A null filename is ignored. Otherwise the asset is read, parsed with Jsoup and prepared, the
	 * previous world's objects are destroyed, and the client is told a new page begins. The
	 * serialized document is then loaded with the asset base URL.
	 */
	public void loadArchitectFileFromAssets(final String filename) {

		if (filename != null) {

			String fileContent = ArchitectUtils.loadAssetFile(filename, getContext());

			Document doc = Jsoup.parse(fileContent);

			ArchitectUtils.prepareDocument(doc, getContext());

			// destroy the objects of a previously loaded world
			contextInterface.destroyAll();

			webViewClient.setInitNewPage();

			// load the file
			loadDataWithBaseURL(assetBaseUrl, doc.html(), mimeTypeHtml, encodingUtf8, null);

		}
	}

	/**
	 * Online, the old objects are destroyed and the URL is loaded directly with the version
	 * header. Offline, the page is fetched through Jsoup on a one-thread executor and the caller
	 * blocks on result.get() until the fetch and listener finish. A failed fetch surfaces as
	 * IOException with the cause's message, and an interrupt is only printed.
	 */
	public void loadArchitectFileFromWeb(final String urlString) throws IOException {

		if (urlString != null) {
			// keep to online and offline logic separate (don't try to mix both in one)

			if (ConnectivityChecker.isOnline()) {
				// online
				// destroy the objects of a previously loaded world
				contextInterface.destroyAll();

				webViewClient.setInitNewPage();

				loadUrl(urlString, defaultRequestHeaders());
			} else {
				// offline

				webViewClient.setInitNewPage();

				AsyncArchitectLoader task = new AsyncArchitectLoader(urlString, null, new ResultListener<Document>() {
					@Override
					public void onResultSuccess(final Document result, final Map<String, String> cookies) {
						// If preparation fails, the old world's objects are kept and the plain URL
						// is loaded into the WebView instead of the prepared document.
						if (ArchitectUtils.prepareDocument(result, getContext())) {
							// destroy the objects of a previously loaded world
							contextInterface.destroyAll();

							// post the complete loadDataWithBaseURL() back to the UI thread
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The document's baseUri keeps relative links pointing at the
									// fetched site rather than at assets.
									loadDataWithBaseURL(result.baseUri(), result.html(), mimeTypeHtml, encodingUtf8, null);
								}
							});
						} else {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(urlString);
								}
							});
						}
					}
				});

				// A fresh single-thread executor per call, shut down in finally so its thread ends
				// whether the fetch succeeds or fails.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				try {
					Future<Void> result = executor.submit(task);
					result.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					throw new IOException(e.getMessage());
				} finally {
					executor.shutdown();
				}
			}

		}

	}

	/**
	 * Used for online loads; the offline Jsoup fetch sets the same header itself. The value comes
	 * from the native getArchitectVersion.
	 */
	private static Map<String, String> defaultRequestHeaders() {
        HashMap<String, String> defaultHeaders = new HashMap<String, String>();
        defaultHeaders.put("architect-version", getArchitectVersion());

        return defaultHeaders;
    }

	/**
	 * Can be called normally before destroying the webView to remove all objects on it
	 */
	public void destroyObjects() {
		contextInterface.destroyAll();
	}

	/**
	 * Debug-Method for requested HTTPHeaders.
	 * 
	 * @return The headers as String
	 */
	private String formatHeaders(final Map<String, String> headers) {
		// Example: a map holding a=1 and b=2 gives [a=1;b=2], in the map's iteration order. The
		// counter i keeps a semicolon from following the last entry, and an empty map gives [].
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int i = 0;
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			i++;
			if (i != headers.size()) {
				sb.append(";");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public void loadArchitectFileFromString(final String htmlContent) {
		Document doc = Jsoup.parse(htmlContent);

		ArchitectUtils.prepareDocument(doc, getContext());

		// A null base URL means relative resource paths in the string are tied neither to assets
		// nor to a site.
		loadDataWithBaseURL(null, doc.html(), mimeTypeHtml, encodingUtf8, null);
	}
	
	@Override
	public void log(final int level, final String message) {
		// The level argument is not used; every message logs at info level, and String.valueOf
		// writes null as the text null.
		Log.i(TAG, String.valueOf(message));

	}

	
	/**
	 * Logs the message of a JavaScript alert.
	 */
	@Override
	public void onJsAlert(final String pMessage) {
		Log.i(TAG, "JS Alert: " + String.valueOf(pMessage));
	}

	interface LoadedCallbackListener {
		public void pageLoaded(String url);
	}

	private final CountDownLatch loadLatch = null;

	/**
	 * Handed to ArchitectWebViewClient in initWebView; its pageLoaded body is empty, so page-load
	 * notifications have no effect here.
	 */
	private final LoadedCallbackListener loadedCallback = new LoadedCallbackListener() {
		@Override
		public void pageLoaded(String url) {
		}
	};

	public boolean isLoadingFinished() {
		// webViewClient is assigned in initWebView, so after successful construction it is set.
		return webViewClient.isLoadingFinished();
	}

	@Override
	public void callJavaScript(final String javaScriptMethodCall) {
		// Posting to the UI thread lets any thread call this. Example: foo(1) becomes
		// loadUrl("javascript:foo(1)"). The finishing check runs when the Runnable executes, not
		// when it is posted, so calls queued just before the activity finishes are dropped.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the activity may already be finishing
				if (activity != null && !activity.isFinishing()) {
					Log.d(TAG, "JS to load: " + String.valueOf(javaScriptMethodCall));

					loadUrl("javascript:" + javaScriptMethodCall);
				}
			}
		});

	}

	/**
	 * Adds a JS call to a local cache, that may be played back on demand.
	 * 
	 * @param jsToCache
	 *            The JavaScript with full semantic to cache. Don't preceed this string with "javascript:" just as it
	 *            would be executed directly in the WebView.
	 */
	public void cacheJSCall(final String jsToCache) {
		jsCallCache.add(jsToCache);
	}

	/**
	 * Calls the locally cached JS calls, that were previously cached via cacheJSCall(String), and clears the cache.
	 */
	public void callCachedJS() {
		// Calls are posted in cache order; clearing right after is fine because each posted
		// Runnable already holds its own string.
		for (String js : jsCallCache) {
			callJavaScript(js);
		}
		jsCallCache.clear();
	}

	/**
	 * Clears the previously cached JavaScript calls.
	 * <p>
	 * Use this if you don't want to transfer the last cached JS calls but start with a clean situation.
	 */
	public void clearJSCache() {
		jsCallCache.clear();
	}

	@Override
	public native void onSoundFinishedPlaying(String soundUrl, int soundId);

	@Override
	public native void onSoundFinishedLoading(String soundUrl);

	@Override
	public native void onSoundError(String soundUrl, int soundId, String error);

	@Override
	public void onSoundStartsPlaying(String soundUrl, int soundId, int endCallbackValue) {
	}

	/*
	 * ArchitectCallbacks
	 */

	@Override
	public void loadImage(final long objectId, final String imagePath) {
		// Under low memory the request is dropped here with no reply to the page.
		if (!lowMemory) {
			ArchitectUtils.loadImage(objectId, imagePath, imageResourceInterface, imageLoadedListener, activity, this);
		}

	}

	/**
	 * Creates the pixels of a circle bitmap.
	 * 
	 * @param styleOptionsCircle
	 *            The style options of the circle.
	 * @return The pixels of the bitmap.
	 */
	@Override
	public int[] createCircleBitmapAsByteArray(final StyleOptionsCircle styleOptionsCircle) {
		return ArchitectUtils.createCircleBitmap(styleOptionsCircle);
	}

	/**
	 * Creates the bitmap data of a text.
	 * 
	 * @param text
	 *            The text to draw.
	 * @param styleOptionsFont
	 *            The font style options of the text.
	 * @return The bitmap data together with its size.
	 */
	@Override
	public BitmapDataWithSize createTextBitmapAsByteArray(final String text, final StyleOptionsFont styleOptionsFont) {
		return ArchitectUtils.createTextBitmap(text, styleOptionsFont);
	}

	/**
	 * Tells the endian of the actual platform the client is running on.
	 * 
	 * @return <i>true</i> for Little Endian platforms, otherwise false.
	 */
	@Override
	public boolean getEndian() {
		return ArchitectUtils.isLittleEndian();
	}

	/**
	 * Notifies the JS-Layer that it exited its field of vision.
	 * 
	 * @param id
	 *            The identifier for tying the event.
	 */
	@Override
	public void onExitFieldOfVision(final long id) {
		// Example: id 42 produces javascript:getObject(42).triggers.onExitFieldOfVision(). These
		// callbacks call loadUrl directly rather than through callJavaScript, so they must run on
		// the UI thread.
		loadUrl("javascript:getObject(" + id + ").triggers.onExitFieldOfVision()");
	}

	@Override
	public void onEnterFieldOfVision(final long id) {
		loadUrl("javascript:getObject(" + id + ").triggers.onEnterFieldOfVision()");
	}

	@Override
	public void onFinishedLoadingImage(final long id) {
		loadUrl("javascript:getObject(" + id + ").onLoaded()");
	}

	@Override
	public boolean onDrawableClick(final long id) {
		loadUrl("javascript:getObject(" + id + ").triggers.onClick()");
		// Always returns false after forwarding the click to the object's trigger.
		return false;
	}

	@Override
	public void onClick(final long id) {
		loadUrl("javascript:getObject(" + id + ").onClick()");
	}

	/**
	 * Notification about a location change. Triggers onLocationChanged of the object with the given id.
	 */
	@Override
	public void onLocationChanged(final long geoObjectId, final double latitude, final double longitude, final Double altitude) {
		// Under low memory the update is dropped. A null altitude selects the two-argument call;
		// example: id 5, latitude 48.2, longitude 16.3 and no altitude give
		// javascript:getObject(5).onLocationChanged(48.2,16.3).
		if (!lowMemory) {
			if (null != altitude) {
				loadUrl("javascript:getObject(" + geoObjectId + ").onLocationChanged(" + latitude + "," + longitude + ","
						+ altitude + ")");
			} else {
				loadUrl("javascript:getObject(" + geoObjectId + ").onLocationChanged(" + latitude + "," + longitude
						+ ")");
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// The WebView handles the event first; the rotation layout only receives it and cannot
		// change the returned result.
		boolean result = super.onTouchEvent(event);

		if (rotationLayout != null) {
			rotationLayout.handleTouchEvent(event);
		}

		return result;
	}

	public RotationLayout getRotationLayout() {
		return rotationLayout;
	}

	public void setRotationLayout(final RotationLayout rotationLayout) {
		this.rotationLayout = rotationLayout;
	}

	private GeoObjectInterface geoObjectInterface;

	private GeoLocationInterface geoLocationInterface;

	private CircleInterface circleInterface;
	private DrawableInterface drawableInterface;
	private Drawable2DInterface drawable2DInterface;
	private IndexedSource rotationHandler;
	private ImageResourceInterface imageResourceInterface;

	private ImageDrawableInterface imageDrawableInterface;

	private ContextInterface contextInterface;
	private DebugInterface debugInterface;
	private PropertyAnimationInterface propertyAnimationInterface;
	private ActionRangeInterface actionRangeInterface;
	private ActionAreaInterface actionAreaInterface;
	
	private LabelInterface labelInterface;
	private SoundInterface soundInterface;

	private AnimationInterface animationInterface;

	private ARObjectInterface arObjectInterface;

	private Trackable2DObjectInterface trackable2DObjectInterface;

	private RelativeLocationInterface relativeLocationInterface;

	private LocationInterface locationInterface;

	private RadarInterface radarInterface;

	private AnimatedImageDrawableInterface animatedImageDrawableInterface;

	private AnimationGroupInterface animationGroupInterface;
	private RotationLayout rotationLayout;

	@Override
	public void startVideoPlayerCallback(final String url) {
		ArchitectUtils.startVideoPlayer(activity, url);
	}


	private SoundService soundManager;


	@Override
	public int soundInstantPlayCallback(String url) {
		// Instant play has no separate path; it plays exactly as soundPlayCallback does, and the
		// looped variant below does the same.
		return soundPlayCallback(url);
	}

	@Override
	public int soundInstantPlayLoopCallback(String url, int loop) {
		return soundPlayLoopCallback(url, loop);
	}

	/**
	 * Loads a sound and registers it for playing in future.
	 * 
	 * @param url
	 *            The URL where to load the sound from.
	 */
	@Override
	public void soundLoadUrlCallback(final String url) {

		// Both a loading failure and low memory are reported through the native onSoundError with
		// id -1, since no sound id exists yet.
		if (!lowMemory) {
			try {

				soundManager.loadSound(url);

			} catch (Exception e) {
				onSoundError(url, -1, "CACHING ERROR " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			onSoundError(url, -1, "LOW MEMORY ERROR ");
		}

	}

	@Override
	public int soundPlayCallback(String url) {
		return soundManager.playSound(url);
	}

	@Override
	public void soundStopCallback(int soundID) {
		soundManager.stopSound(soundID);

	}

	@Override
	public void soundResumeCallback(int soundID) {
		soundManager.resumeSound(soundID);

	}

	@Override
	public void soundPauseCallback(int soundID) {
		soundManager.pauseSound(soundID);

	}

	@Override
	public int soundPlayLoopCallback(String url, int loop) {
		return soundManager.playSoundLooped(url, loop);
	}

	/**
	 * Unloads the sound with the given identifier.
	 * 
	 * @param url
	 *            The identifier of the sound.
	 */
	@Override
	public void soundDestroyCallback(String url) {

		soundManager.unloadSound(url);

	}

	/**
	 * Downloads and then unzips a tracker on its own thread and reports to the tracker interface:
	 * an unzip failure gives errorLoading, success gives finishedLoading with the unpacked path. A
	 * null download result ends the thread with no call from here.
	 */
	static class AsyncFileLoader extends Thread {

		private final long trackerId;
		private final String url;
		private final TrackerInterface tracker;
		private final Activity activity;

		public AsyncFileLoader(long trackerId, String urlString, TrackerInterface tracker, Activity activity) {
			this.trackerId = trackerId;
			this.url = urlString;
			this.tracker = tracker;
			this.activity = activity;

		}

		@Override
		public void run() {

			String fileName = ArchitectUtils.downloadTracker(trackerId, url, tracker, activity);

			if (fileName == null) {

				return;
			}

			Log.i(TAG, "Successfully downloaded file: " + String.valueOf(fileName));

			String unpackedPath = ArchitectUtils.unzipTracker(fileName, activity);

			if (unpackedPath == null) {

				tracker.errorLoading(trackerId, "error while unzipping files from web resource");
			} else {

				tracker.finishedLoading(trackerId, unpackedPath);
			}
		}
	}

	/**
	 * Loads a tracker in a separate thread.
	 */
	@Override
	public void trackerLoadCallback(long trackerID, String trackerURL) {

		Log.i(TAG, "start loading tracker with url:" + String.valueOf(trackerURL));
		// A new thread is started for each tracker; nothing joins it, so several loads may run at
		// once.
		new AsyncFileLoader(trackerID, trackerURL, trackerInterface, activity).start();
	}

	@Override
	public void nativeWorldCrashed(String error) throws InvocationTargetException {
		// Looks up a static logNativeCrash(String) by name at runtime. If the class or method is
		// absent, the lookup exception is printed and the crash is only logged. An exception
		// thrown inside logNativeCrash reaches the caller as InvocationTargetException.
		Log.e(TAG, "native crash detected");
		try {
			Class<?> clazz = Class.forName("com.mobilizy.evvivo.util.EvvivoUtil");
			Method method = clazz.getMethod("logNativeCrash", new Class<?>[] { String.class });
			method.invoke(null, new Object[] { error });

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean startService(String name) {
		return serviceManager.startService(name);
	}

	@Override
	public void stopService(String name) {
	  serviceManager.stopService(name);
	}

	/*
	 * Java method to normalize the touch event of the center offset on the perspective view frustum.
	 */
	private float[] normalizeTouch(float x, float y){
		// Only one axis is adjusted: x when the native preferred width exceeds the view width,
		// otherwise y when the preferred height exceeds the view height. The value is recentred on
		// 0.5, scaled by view size over preferred size and mapped back. Example: x 0.75, view
		// width 1000, preferred 1200: (0.75-0.5)*2=0.5, times 1000 is 500, divided by 1200 is
		// about 0.4167, plus 1 is about 1.4167, halved is about 0.708.
		float newx = x;
		float newy = y;
		int cHeight = PVRShell.GetIntNative(PVRShell.prefHeight);
		int cWidth = PVRShell.GetIntNative(PVRShell.prefWidth);

		if (cWidth > getWidth()){
			double offsetx = (x - 0.5)*2;
			offsetx = offsetx * getWidth();
			offsetx = offsetx / cWidth;
			offsetx = offsetx + 1;
			newx = (float)offsetx / 2;
		} else if (cHeight > getHeight()){
			double offsety = (y - 0.5)*2;
			offsety = offsety * getHeight();
			offsety = offsety / cHeight;
			offsety = offsety + 1;
			newy = (float)offsety / 2;
		}
			

		return new float[] { newx, newy };
	}


	       
	/*
	 * Passes a click on the AR view to the native renderer.
	 */
	public void onARViewClick(float x, float y) {

		// The corrected position is set as a pressed touch first, then the ACTION1 key press is
		// sent, so the native side reads the click at the new coordinates.
		float coords[] = normalizeTouch(x, y);
		x = coords[0];
		y = coords[1];
		
		PVRShell.SetTouch(x, y, true);
		PVRShell.KeyPressed(PVRShell.KeyNameACTION1);
	}
	
	@Deprecated
	public DrawableInterface getDrawableInterface() {
		return drawableInterface;
	}

	@Deprecated
	public GeoObjectInterface getGeoObjectInterface() {
		return geoObjectInterface;
	}

	@Deprecated
	public GeoLocationInterface getGeoLocationInterface() {
		return geoLocationInterface;
	}

	@Deprecated
	public CircleInterface getCircleInterface() {
		return circleInterface;
	}

	@Deprecated
	public Drawable2DInterface getDrawable2DInterface() {
		return drawable2DInterface;
	}
	
	@Deprecated
	public void setImageLoadedListener(final ImageLoadedListener mImageLoadedListener) {
		imageLoadedListener = mImageLoadedListener;
	}

	@Deprecated
	public ImageDrawableInterface getImageDrawableInterface() {
		return imageDrawableInterface;
	}

	@Deprecated
	public ImageResourceInterface getImageInterface() {
		return imageResourceInterface;
	}

	@Deprecated
	public PropertyAnimationInterface getPropertyAnimationInterface() {
		return propertyAnimationInterface;
	}

	@Deprecated
	public ActionRangeInterface getActionRangeInterface() {
		return actionRangeInterface;
	}

	@Deprecated
	public ActionAreaInterface getActionAreaInterface() {
		return actionAreaInterface;
	}

	@Deprecated
	public ContextInterface getContextInterface() {
		return contextInterface;
	}

	@Deprecated
	public DebugInterface getDebugInterface() {
		return debugInterface;
	}
	
	public void setRotationHandler(final IndexedSource rotationHandler) {
		this.rotationHandler = rotationHandler;
	}

	@Deprecated
	public SoundInterface getSoundInterface() {
		return soundInterface;
	}
	
	@Deprecated
	public AnimationInterface getAnimatinoInterface() {
		return animationInterface;
	}
	
	@Deprecated
	public LabelInterface getLabelInterface() {
		return labelInterface;
	}
	
	public void registerUrlHandler(final ArchitectUrlListener handler) {
		// A handler given before the client exists is dropped; after construction the client is
		// set, so registration goes through.
		if (null != webViewClient) {
			webViewClient.registerUrlHandler(handler);
		}
	}

	@Override
	public void createHtmlRendererWithUri(final long drawableId, final String uri, final int width,
			final boolean keepAlive, final String backgroundColor) {
		// htmlRendererContainer is only created by setHtmlContainerView, which must be called
		// before any of these renderer callbacks.
		htmlRendererContainer.createUriRenderer(drawableId, uri, width, keepAlive, backgroundColor);

	}

	@Override
	public void createHtmlRendererWithHtml(final long drawableId, final String html, final int width,
			final boolean keepAlive, final String backgroundColor) {
		// The last URL loaded in this view becomes the base, so relative links in the HTML snippet
		// resolve against the current world.
		String baseURL = webViewClient.getLastLoadedUrl();
		htmlRendererContainer.createHtmlRenderer(drawableId, html, width, keepAlive, backgroundColor, baseURL);

	}

	@Override
	public void updateHtmlRenderer(final long drawableId) {
		htmlRendererContainer.updateRenderer(drawableId);

	}

	@Override
	public void destroyHtmlRenderer(final long drawableId) {
		htmlRendererContainer.destroyRenderer(drawableId);
	}

	@Override
	public void evaluateJsOnHtmlRenderer(final long drawableId, final String js) {
		htmlRendererContainer.evaluateJs(drawableId, js);
	}

	@Override
	public void callHtmlRendererSetBackgroundColor(final long rendererId, final String color) {
		htmlRendererContainer.setBackgroundColor(rendererId, color);

	}

	public native static String getArchitectVersion();

	@Override
	public String getNativeLibraryPath() {
		// Built by appending a fixed relative library path to the app's data directory.
		return activity.getApplicationInfo().dataDir + "/lib/libExtensionVuforia.so";
	}

	public void setHtmlContainerView(final FrameLayout htmlContainerView) {
		// Uses htmlDrawableInterface, which initWebView created during construction; calling this
		// again replaces the previous renderer container.
		htmlRendererContainer = new HtmlRenderer(this.activity, htmlContainerView, htmlDrawableInterface);
	}
	
	public void setServiceManager(final ServiceManager serviceManager) {
	  this.serviceManager = serviceManager;
	}
	
	/**
	 * Depth-first: a subdirectory is pruned before its own age is checked, and File.delete only
	 * removes a directory once it is empty. The returned count includes deleted directories.
	 */
	private static int pruneOldFiles(File cacheDir, int keepDays) {
		int deletedFiles = 0;
		if (cacheDir != null && cacheDir.isDirectory()) {
			try {
				for (File file : cacheDir.listFiles()) {
					if (file.isDirectory()) {
						deletedFiles += pruneOldFiles(file, keepDays);
					}
					// 24L forces long arithmetic so a large keepDays cannot overflow int. Example:
					// keepDays 7 gives 7*24*60*60*1000 = 604,800,000 ms, so anything last modified
					// more than a week ago is deleted; keepDays 0 deletes everything modified
					// before now.
					if (file.lastModified() < (new Date().getTime() - keepDays * 24L * 60 * 60 * 1000)) {
						if (file.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				// A failure stops the loop for this directory but keeps the count so far. Failures
				// inside a subdirectory are caught by that recursive call and do not stop the
				// parent's loop.
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return deletedFiles;
	}
	
	/**
	 * Deletes old files from cache directory
	 * @param context context in which pruning is performed
	 * @param keepDays files which have been modified within the past keepDays days will be kept in cache
	 */
	public static void clearCache(Context context, int keepDays) {
		Log.d(TAG, String.format("Starting cache prune, deleting files older than %d days", keepDays));
		int deletedFiles = pruneOldFiles(context.getCacheDir(), keepDays);
		Log.d(TAG, String.format("Cache pruning completed, %d files deleted", deletedFiles));
	}
	
	
	@Override
	public boolean isActivityFinishing() {
		// A missing activity counts as finishing, so callers treat the view as going away.
		if (null == activity || activity.isFinishing()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the page with Jsoup, sending the version header with a 10000 ms timeout, parses it,
	 * and hands the document and the response cookies to the listener on the calling executor
	 * thread. Network and parse failures propagate as IOException, which Future.get wraps in
	 * ExecutionException.
	 */
	static final class AsyncArchitectLoader implements Callable<Void> {

		private final String url;

		private final ResultListener<Document> listener;

		private AsyncArchitectLoader(String url, String charsetName,
				ResultListener<Document> listener) {
			this.url = url;
			this.listener = listener;
		}

		@Override
		public Void call() throws IOException {

			Connection.Response response = Jsoup.connect(url)
					.header("architect-version", getArchitectVersion())
					.timeout(10000).execute();

			Document doc = response.parse();

			listener.onResultSuccess(doc, response.cookies());

			return null;
		}
	}
	
	/**
	 * Callback that delivers a parsed result together with the cookies of the response that
	 * produced it.
	 */
	public interface ResultListener<T> {

		void onResultSuccess(T result, Map<String, String> cookies);

	}

}
