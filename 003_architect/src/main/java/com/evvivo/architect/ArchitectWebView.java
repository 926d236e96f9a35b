/*
 * Hosts a JavaScript-driven world in a WebView. It loads HTML from assets, a URL or a string,
 * passes the parsed Jsoup document through ArchitectHelper.replaceArchitectTag, and exposes Java
 * delegate objects to the page's JavaScript under the names their getJSName returns. Native code
 * reaches this view through the native methods and the callback interfaces; the view forwards
 * events to the page as javascript: URLs addressed by getObject(id) and routes sound, image,
 * tracker and HTML-drawable requests to their managers and helpers. Construction requires an
 * Activity context and binds the delegates, while onPauseArchitect and onResumeArchitect unbind
 * and rebind them and pause and resume sound around the native active flag. A lowMemory flag, set
 * by onLowMemory, suppresses image loads, sound caching and location events, and static helpers
 * prune the app cache directory by file age.
 */
package com.evvivo.architect;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evvivo.tools.ImageLoadedListener;
import com.evvivo.tools.compatibility.CapsuleAPI;
import com.evvivo.tools.views.IRotationLayoutInterface;
import com.evvivo.tools.views.RotationLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

class ArchitectWebView extends WebView implements IArchitectCallbackListener, ISoundActionListener {

	public static final String TAG = "ArchitectWebView";

	/**
	 * Base of asset URLs; loadArchitectFileFromAssets appends the asset's own directory to it so
	 * relative references in the page resolve inside the assets folder.
	 */
	static final String ASSETS_FOLDER_PATH = "file:///android_asset/";
	static final String MIME_TYPE_HTML = "text/html";
	static final String ENCODING_UTF8 = "utf-8";

	public static final String TAG_LOG = "ARCHITECT.LOG";
	private static final String TAG_onJsAlert = "ARCHITECT.ONJSALERT";

	/** web view client, also tracks if the ARCHITECT-world has finished loading **/
	private ArchitectWebViewClient webViewClient;

	/** saves if system has low memory warning **/
	private boolean lowMemory = false;

	/**
	 * JavaScript snippets queued by cacheJSCall and replayed in insertion order by callCachedJS;
	 * setUp creates the list before anything can append to it.
	 */
	private List<String> jsCallCache;

	/** JS-delegators */
	private GeoObjectInterface geoObjectInterface;
	/**
	 * The only delegate built with a reference back to this view as well as the activity; every
	 * other delegate gets just the activity.
	 */
	private ArchitectPlatformInterface platformInterface;
	private GeoLocationInterface geoLocationInterface;
	private CircleInterface circleInterface;
	private DrawableInterface drawableInterface;
	private Drawable2DInterface drawable2DInterface;
	private ImageDrawableInterface imageDrawableInterface;
	private PropertyAnimationInterface propertyAnimationInterface;
	private ActionRangeInterface actionRangeInterface;
	private ActionAreaInterface actionAreaInterface;
	private ContextInterface contextInterface;
	private DebugInterface debugInterface;
	private LabelInterface labelInterface;
	private ARObjectInterface arObjectInterface;
	private ImageResourceInterface imageInterface;
	private TrackerInterface trackerInterface;
	private Trackable2DObjectInterface trackable2dObjectInterface;
	private HtmlDrawableInterface htmlDrawableInterface;
	private RelativeLocationInterface relativeLocationInterface;
	private LocationInterface locationInterface;
	private RadarInterface radarInterface;
	private AnimationInterface animationInterface;
	private AnimatedImageDrawableInterface animatedImageDrawableInterface;
	private AnimationGroupInterface animationGroupInterface;
	private BenchmarkInterface benchmarkInterface;

	/** sound **/
	private SoundInterface soundInterface;
	/**
	 * Created in setUp together with the sound delegate; onDestroy, onPauseArchitect,
	 * onResumeArchitect and every sound callback dereference it.
	 */
	private ISoundManager soundManager;

	/** IRotationLayout **/
	private RotationLayout rotationLayout;
	private IRotationLayoutInterface rotationInterface;

	/** required to redirect cROW calls to owner activity */
	private Activity activity;

	/**
	 * Null until setHtmlContainerView runs; every HTML renderer method dereferences it, so the
	 * container must be set before the page creates HTML drawables.
	 */
	private HtmlRenderManager htmlDrawableManager;

	/**
	 * Passed through to ArchitectHelper.loadImage; it stays null unless setImageLoadedListener is
	 * called.
	 */
	private ImageLoadedListener imageLoadedListener;

	/**
	 * Null until setServiceManager is called; startService and stopService need it set first.
	 */
	private ServiceManager serviceManager;

	private final CountDownLatch latch = null;

	/**
	 * Every constructor defers to setUp, which throws IllegalStateException unless the context is
	 * an Activity.
	 */
	public ArchitectWebView( final Context context ) {
		super( context );
		this.setUp();
	}

	/**
	 * Sound resources are released before the WebView itself is destroyed; after this the view
	 * cannot be used again.
	 */
	public void onDestroy() {
		this.soundManager.destroyAll();
		super.destroy();
	}

	public ArchitectWebView( final Context context, final AttributeSet attrs,
			final int defStyle ) {
		super( context, attrs, defStyle );
		this.setUp();
	}

	public ArchitectWebView( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
		this.setUp();
	}
	
	/**
	 * Reaches into hidden WebView internals by reflection to clear the event hub's blocking flag
	 * so queued messages are processed again.
	 */
	private void unBlockMessageQueue(){
		try{
			// Each lookup throws if a hidden platform class or field is absent; the catch blocks
			// then print the trace and the method returns, and because the flag is written last,
			// nothing has changed in that case.
			Class webViewClassic = Class.forName("android.webkit.WebViewClassic");
			Class webViewCore = Class.forName("android.webkit.WebViewCore");
			Class eventHub = Class.forName("android.webkit.WebViewCore$EventHub");
			
			
			java.lang.reflect.Field mProviderFromWebView = WebView.class.getDeclaredField("mProvider");
			java.lang.reflect.Field mEventHubFromWebViewCore = webViewCore.getDeclaredField("mEventHub");
			java.lang.reflect.Field mBlockMessagesFromEventHub = eventHub.getDeclaredField("mBlockMessages");
			java.lang.reflect.Field mWebViewCoreFromWebViewClassic = webViewClassic.getDeclaredField("mWebViewCore");
			
			mWebViewCoreFromWebViewClassic.setAccessible(true);
			mProviderFromWebView.setAccessible(true);
			mEventHubFromWebViewCore.setAccessible(true);
			mBlockMessagesFromEventHub.setAccessible(true);
			
			
			// Walks WebView.mProvider to the WebViewClassic, then its mWebViewCore, then that
			// core's mEventHub, and finally sets the hub's mBlockMessages to false.
			Object webViewClassicFromWebViewProvider = webViewClassic.cast(mProviderFromWebView.get(this));
			Object webViewCoreFromWebViewClassic = mWebViewCoreFromWebViewClassic.get(webViewClassicFromWebViewProvider);
			Object eventHubFromWebViewCore = mEventHubFromWebViewCore.get(webViewCore.cast(webViewCoreFromWebViewClassic));
			mBlockMessagesFromEventHub.set(eventHubFromWebViewCore, false);
			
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
	 * Follows the same reflection path as unBlockMessageQueue, but also throws away everything the
	 * event hub has queued.
	 */
	@SuppressWarnings("unchecked")
	private void removeQueueMessages(){
		try{
			Class webViewClassic = Class.forName("android.webkit.WebViewClassic");
			Class webViewCore = Class.forName("android.webkit.WebViewCore");
			// These lookups only check that the classes exist; a missing one aborts with
			// ClassNotFoundException before any field is read or written.
			Class.forName("android.webkit.WebViewProvider");
			Class eventHub = Class.forName("android.webkit.WebViewCore$EventHub");
			Class.forName("android.webkit.WebSettingsClassic");
			Class.forName("android.webkit.BrowserFrame");
			
			java.lang.reflect.Field mProviderFromWebView = WebView.class.getDeclaredField("mProvider");
			java.lang.reflect.Field mWebViewCoreFromWebViewClassic = webViewClassic.getDeclaredField("mWebViewCore");
			java.lang.reflect.Field mEventHubFromWebViewCore = webViewCore.getDeclaredField("mEventHub");
			java.lang.reflect.Field mSettingsFromWebViewCore = webViewCore.getDeclaredField("mSettings");
			java.lang.reflect.Field mHandlerFromEventHub = eventHub.getDeclaredField("mHandler");
			java.lang.reflect.Field mMessagesFromEventHub = eventHub.getDeclaredField("mMessages");
			java.lang.reflect.Field mBlockMessagesFromEventHub = eventHub.getDeclaredField("mBlockMessages");
			java.lang.reflect.Field mBrowserFrameFromWebViewCore = webViewCore.getDeclaredField("mBrowserFrame");
			
			mProviderFromWebView.setAccessible(true);
			Object providerFromWebView = mProviderFromWebView.get(this);
			
			mEventHubFromWebViewCore.setAccessible(true);
			mSettingsFromWebViewCore.setAccessible(true);
			mHandlerFromEventHub.setAccessible(true);
			mMessagesFromEventHub.setAccessible(true);
			mBlockMessagesFromEventHub.setAccessible(true);
			mBrowserFrameFromWebViewCore.setAccessible(true);
			mWebViewCoreFromWebViewClassic.setAccessible(true);
			
			Object webViewCoreFromWebViewClassic = mWebViewCoreFromWebViewClassic.get(webViewClassic.cast(providerFromWebView));
			
			// The value read from mBrowserFrame is discarded; the read only makes the method fail
			// early if that field cannot be accessed.
			mBrowserFrameFromWebViewCore.get(webViewCore.cast(webViewCoreFromWebViewClassic));
			
			Object eventHubFromWebViewCore = mEventHubFromWebViewCore.get(webViewCore.cast(webViewCoreFromWebViewClassic));
			// Replaces the hub's pending message list with an empty one and clears the blocking
			// flag, so work queued earlier is dropped rather than delivered.
			mMessagesFromEventHub.set(eventHubFromWebViewCore, new LinkedList<Message>());
			mBlockMessagesFromEventHub.set(eventHubFromWebViewCore, false);
			Handler mHandler = (Handler)mHandlerFromEventHub.get(eventHubFromWebViewCore);
			synchronized(mHandler){ 
				mHandler.removeCallbacksAndMessages(null); //removes all messages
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
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The native side is marked inactive only on API 11 or higher; on older versions only the
	 * JavaScript bindings and the sounds are affected.
	 */
	public void onPauseArchitect() {
		
		if (CapsuleAPI.isAPI11OrHigher()) {
			
			setActive(false);
		}
		
		this.removeJSInterfaces();
		this.soundManager.pauseAll();
	}

	/**
	 * Reverses onPauseArchitect by rebinding the same delegate objects created in setUp, so any
	 * state those delegates hold carries over a pause.
	 */
	public void onResumeArchitect() {
		if (CapsuleAPI.isAPI11OrHigher()) {
			setActive(true);
		}
		this.addJSInterfaces();
		this.soundManager.resumeAll();
	}

	/**
	 * Enables JavaScript and binds each delegate under the name its getJSName returns; every
	 * delegate field must already be assigned, because getJSName is called on each one.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void addJSInterfaces() {
		getSettings().setJavaScriptEnabled( true );
		this.addJavascriptInterface(this.geoObjectInterface, this.geoObjectInterface.getJSName());
		this.addJavascriptInterface(this.platformInterface, this.platformInterface.getJSName());
		this.addJavascriptInterface(this.geoLocationInterface, this.geoLocationInterface.getJSName()); 
		this.addJavascriptInterface(this.circleInterface, this.circleInterface.getJSName());
		this.addJavascriptInterface(this.drawableInterface, this.drawableInterface.getJSName());
		this.addJavascriptInterface(this.drawable2DInterface, this.drawable2DInterface.getJSName());
		this.addJavascriptInterface(this.imageInterface, this.imageInterface.getJSName());
		this.addJavascriptInterface(this.imageDrawableInterface, this.imageDrawableInterface.getJSName());
		this.addJavascriptInterface( this.benchmarkInterface, this.benchmarkInterface.getJSName() );
		this.addJavascriptInterface(this.contextInterface, this.contextInterface.getJSName());
		this.addJavascriptInterface(this.debugInterface, this.debugInterface.getJSName());
		this.addJavascriptInterface(this.propertyAnimationInterface, this.propertyAnimationInterface.getJSName());
		this.addJavascriptInterface(this.actionRangeInterface, this.actionRangeInterface.getJSName());
		this.addJavascriptInterface(this.actionAreaInterface, this.actionAreaInterface.getJSName());
		this.addJavascriptInterface(this.labelInterface, this.labelInterface.getJSName());
		this.addJavascriptInterface(this.soundInterface, this.soundInterface.getJSName());
		this.addJavascriptInterface(this.arObjectInterface, this.arObjectInterface.getJSName());
		this.addJavascriptInterface(this.trackerInterface, this.trackerInterface.getJSName());
		this.addJavascriptInterface(this.trackable2dObjectInterface, this.trackable2dObjectInterface.getJSName());
		this.addJavascriptInterface(this.htmlDrawableInterface, this.htmlDrawableInterface.getJSName());
		this.addJavascriptInterface(this.relativeLocationInterface, this.relativeLocationInterface.getJSName());
		this.addJavascriptInterface(this.locationInterface, this.locationInterface.getJSName());
		this.addJavascriptInterface(this.radarInterface, this.radarInterface.getJSName());
		this.addJavascriptInterface(this.animationInterface, this.animationInterface.getJSName());		
		this.addJavascriptInterface(this.animatedImageDrawableInterface, this.animatedImageDrawableInterface.getJSName());
		this.addJavascriptInterface(this.animationGroupInterface, this.animationGroupInterface.getJSName());
	}

	/**
	 * On Honeycomb and later, each name is unbound and JavaScript is then disabled. Each literal
	 * here has to equal the getJSName value used in addJSInterfaces for that binding to be
	 * removed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void removeJSInterfaces() {

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {

			this.removeJavascriptInterface( "geoObjectInterface" );
			this.removeJavascriptInterface( "__platform" );
			this.removeJavascriptInterface( "geoLocationInterface" );
			this.removeJavascriptInterface( "circleInterface" );
			this.removeJavascriptInterface( "drawable2DInterface" );
			this.removeJavascriptInterface( "drawableInterface" );
			this.removeJavascriptInterface( "imageResourceInterface" );
			this.removeJavascriptInterface( "imageDrawableInterface" );
			this.removeJavascriptInterface( "contextInterface" );
			this.removeJavascriptInterface( "debugInterface" );
			this.removeJavascriptInterface( "propertyAnimationInterface" );
			this.removeJavascriptInterface( "actionRangeInterface" );
			this.removeJavascriptInterface( "actionAreaInterface" );
			this.removeJavascriptInterface( "labelInterface" );
			this.removeJavascriptInterface( "soundInterface" );
			this.removeJavascriptInterface( "animationInterface" );
			this.removeJavascriptInterface( "arObjectInterface" );
			this.removeJavascriptInterface( "trackerInterface" );
			this.removeJavascriptInterface( "trackable2DObjectInterface" );
			this.removeJavascriptInterface( "htmlDrawableInterface" );
			this.removeJavascriptInterface( "relativeLocationInterface" );
			this.removeJavascriptInterface( "locationInterface" );
			this.removeJavascriptInterface( "radarInterface" );
			this.removeJavascriptInterface( "animationInterface" );
			this.removeJavascriptInterface( "animatedImageDrawableInterface" );
			this.removeJavascriptInterface( "animationGroupInterface" );
			this.removeJavascriptInterface( "benchmarkInterface" );
			getSettings().setJavaScriptEnabled( false );
		} else {
			// Older versions have no removeJavascriptInterface, so JavaScript is disabled first
			// and each name is rebound to a new plain Object, which takes the delegate's place
			// behind that name.
			getSettings().setJavaScriptEnabled( false );

			this.addJavascriptInterface( new Object(), "geoObjectInterface" );
			this.addJavascriptInterface( new Object(), "__platform" );
			this.addJavascriptInterface( new Object(), "geoLocationInterface" );
			this.addJavascriptInterface( new Object(), "circleInterface" );
			this.addJavascriptInterface( new Object(), "drawable2DInterface" );
			this.addJavascriptInterface( new Object(), "drawableInterface" );
			this.addJavascriptInterface( new Object(), "imageResourceInterface" );
			this.addJavascriptInterface( new Object(), "imageDrawableInterface" );
			this.addJavascriptInterface( new Object(), "contextInterface" );
			this.addJavascriptInterface( new Object(), "debugInterface" );
			this.addJavascriptInterface( new Object(), "propertyAnimationInterface" );
			this.addJavascriptInterface( new Object(), "actionRangeInterface" );
			this.addJavascriptInterface( new Object(), "actionAreaInterface" );
			this.addJavascriptInterface( new Object(), "labelInterface" );
			this.addJavascriptInterface( new Object(), "soundInterface" );
			this.addJavascriptInterface( new Object(), "animationInterface" );
			this.addJavascriptInterface( new Object(), "arObjectInterface" );
			this.addJavascriptInterface( new Object(), "trackerInterface" );
			this.addJavascriptInterface( new Object(), "trackable2DObjectInterface" );
			this.addJavascriptInterface( new Object(), "htmlDrawableInterface" );
			this.addJavascriptInterface( new Object(), "relativeLocationInterface" );
			this.addJavascriptInterface( new Object(), "locationInterface" );
			this.addJavascriptInterface( new Object(), "radarInterface" );
			this.addJavascriptInterface( new Object(), "animationInterface" );
			this.addJavascriptInterface( new Object(), "animatedImageDrawableInterface" );
			this.addJavascriptInterface( new Object(), "animationGroupInterface" );
			this.addJavascriptInterface( new Object(), "benchmarkInterface" );
		}
	}

	/**
	 * Order matters: native init receives this view before the activity check, then clients and
	 * settings are applied, and every delegate is constructed before addJSInterfaces reads their
	 * names.
	 */
	private void setUp() {
		setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );

		this.jsCallCache =  new ArrayList<String>();
		this.init( this );
		// The native world starts inactive; onResumeArchitect activates it on API 11 or higher.
		this.setActive( false );

		this.lowMemory = false;
		if ( this.getContext() instanceof Activity ) {
			this.activity = (Activity)this.getContext();
		} else {
			// Any non-Activity context is rejected, because the delegates, the UI-thread posting
			// in callJavaScript and the sound, image and tracker paths all take the activity.
			throw new IllegalStateException( "Owner ( getContext() ) of ArchitectWebView must be an Activity" );
		}
		this.setWebChromeClient( new ArchitectWebClient( this ) );

		final WebSettings websettings = this.getSettings();
		websettings.setSavePassword( true );
		websettings.setSaveFormData( true );

		// Page-load notifications reach this listener and are ignored; load completion is still
		// read through isLoadingFinished on the client.
		LoadedCallbackListener listener = new LoadedCallbackListener() {

			@Override
			public void pageLoaded(String url) {
			}
		};
		this.webViewClient = new ArchitectWebViewClient(listener);
		this.setWebViewClient(webViewClient);

		//////////////////////////////////////////
		// Enable Zoom in HTML standard elements
		//////////////////////////////////////////
		websettings.setJavaScriptEnabled( true );
		websettings.setSupportZoom( true );

		// enables the javascript 'window.localStorage' store natively in the browser
		websettings.setDomStorageEnabled( true );

		// caching disabled
		websettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
		// The alpha byte is zero, so the WebView background is fully transparent and whatever lies
		// beneath the view shows through.
		setBackgroundColor( 0x00FFFFFF );

		///////////////////////////
		//create JS interfaces
		///////////////////////////
		this.platformInterface = new ArchitectPlatformInterface( this.activity, this );

		this.geoObjectInterface = new GeoObjectInterface( this.activity );
		//interfaces
		this.geoLocationInterface = new GeoLocationInterface( this.activity );
		this.circleInterface = new CircleInterface( this.activity );
		this.drawableInterface = new DrawableInterface( this.activity );
		this.drawable2DInterface = new Drawable2DInterface( this.activity );
		this.imageInterface = new ImageResourceInterface( this.activity );
		this.imageDrawableInterface = new ImageDrawableInterface( this.activity );
		this.contextInterface = new ContextInterface( this.activity );
		this.debugInterface = new DebugInterface( this.activity );
		this.propertyAnimationInterface = new PropertyAnimationInterface( this.activity );
		this.actionRangeInterface = new ActionRangeInterface( this.activity );
		this.actionAreaInterface = new ActionAreaInterface( this.activity );
		this.labelInterface = new LabelInterface( this.activity );
		this.soundInterface = new SoundInterface( this.activity );
		// The sound manager gets this view, which implements ISoundActionListener, alongside the
		// activity.
		this.soundManager = new SoundManager( this.activity, this );
		this.arObjectInterface = new ARObjectInterface( this.activity );
		this.trackerInterface = new TrackerInterface( this.activity );
		this.trackable2dObjectInterface = new Trackable2DObjectInterface( this.activity );
		this.relativeLocationInterface = new RelativeLocationInterface(this.activity);
		this.locationInterface = new LocationInterface(this.activity);
		this.radarInterface = new RadarInterface(this.activity);
		this.htmlDrawableInterface = new HtmlDrawableInterface(this.activity);
		this.animationInterface = new AnimationInterface(this.activity);
		this.animatedImageDrawableInterface = new AnimatedImageDrawableInterface(this.activity);
		this.animationGroupInterface = new AnimationGroupInterface(this.activity);
		this.benchmarkInterface = new BenchmarkInterface(this.activity);

		//make interfaces known to given JS-context
		this.addJSInterfaces();

	}

	/**
	 * Once set, the flag stays set: image loads, sound caching and location events are skipped
	 * from then on, and only setUp writes false to it.
	 */
	public void onLowMemory() {
		this.lowMemory = true;
	}

	/**
	 *
	 * Loads a local html file from assets folder into the container
	 * respects ASCII and UTF-8 files
	 *
	 * @param file - the file to load, located in assets folder
	 *
	 */
	public void loadArchitectFileFromAssets( final String file ) {
		// A null file is ignored without any error.
		if ( file != null ) {
			Document dom = Jsoup.parse( ArchitectHelper.asset2String(file, this.getContext()) );
			ArchitectHelper.replaceArchitectTag(dom, this.getContext());
			// Objects of the previous world are destroyed and the client is told a new page is
			// starting before the new HTML is handed to the WebView.
			contextInterface.destroyAll();

			this.webViewClient.setInitNewPage();
			// calculate the base-dir to load local references/resources from
			String baseURL = ArchitectWebView.ASSETS_FOLDER_PATH;
			// find last path separator
			int baseURLlastslash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
			if (baseURLlastslash > 0){
				baseURL += file.substring(0, baseURLlastslash + 1);
			}
			// load local critical resource from assets folder
			this.loadDataWithBaseURL(baseURL, dom.html(), ArchitectWebView.MIME_TYPE_HTML, ArchitectWebView.ENCODING_UTF8, null);
		}
	}

	/**
	 *
	 * Loads a remote html file from the web into the container
	 * respects ASCII and UTF-8 files
	 *
	 * @param url - the url of the file to load
	 *
	 */
	public void loadArchitectFileFromWeb(String url) throws IOException {

		// A null URL returns without loading anything or touching existing objects.
		if ( url == null ) {
			return;
		}

		if ( url != null ) {
			// On API 11 or higher the WebView fetches the URL itself and sends the
			// architect-version header from getExtraHeaders.
			if ( CapsuleAPI.isAPI11OrHigher() ) {
				this.contextInterface.destroyAll();

				this.webViewClient.setInitNewPage();
				this.loadUrl(url, getExtraHeaders());
			} else {
				//while executing the below code, we need to indicate the page is just being loaded
				this.webViewClient.setInitNewPage();
				
				// Below API 11 the page is fetched and parsed with Jsoup first. The listener runs
				// on the executor thread, which is why each WebView call inside it is posted to
				// the UI thread.
				final AsyncArchitectLoader loader = new AsyncArchitectLoader(url, null, new ResultListener<Document>() {

					@Override
					public void onResultSuccess(final Document doc, final Map<String, String> cookies) {

						// When replaceArchitectTag reports a change, old objects are destroyed and
						// the rewritten HTML is loaded with the document's base URI; otherwise the
						// original URL is loaded directly, without the extra header.
						if(ArchitectHelper.replaceArchitectTag(doc, getContext())){
							ArchitectWebView.this.contextInterface.destroyAll();

							((Activity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									ArchitectWebView.this.loadDataWithBaseURL(doc.baseUri(), doc.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
								}
							});
						} else{
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									ArchitectWebView.this.loadUrl(url);
								}
							});
						}
					}
				});
				//load the content into jsoup in a seperated thread, afterwards insert into webview
				final ExecutorService service = Executors.newSingleThreadExecutor();
				// get() blocks the caller until the fetch completes or Jsoup's 10000 ms timeout
				// fails it. When the caller is the UI thread, the posted load runnables can only
				// run after this method returns.
				try {
					service.submit(loader).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					// A failed fetch surfaces as an IOException that carries only the cause's
					// message; an interrupt is printed and the method returns normally.
					throw new IOException(e.getMessage());
				} finally {
					// A fresh executor is created for each call and shut down on every outcome, so
					// its single thread does not outlive the load.
					service.shutdown();
				}
			}
		}
	}

	/**
	 * Builds a new map on each call holding one header, whose value comes from the native
	 * getArchitectVersion.
	 */
	private static Map<String, String> getExtraHeaders() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("architect-version", getArchitectVersion());
		return extraHeaders;
	}

	/**
	 * Runs the same destruction of page-created objects that the asset and web loaders perform
	 * before a new page.
	 */
	public void destroyObjects(){
		this.contextInterface.destroyAll();
	}

	@SuppressWarnings("unused")
	private String createCookieStringForMap(Map<String, String> cookies) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		int count = 0;
		for ( Map.Entry<String, String> e : cookies.entrySet() ) {
			builder.append(e.getKey() + "=" + e.getValue());
			// The pre-incremented count equals the size only after the last entry, so no separator
			// follows it.
			if (++count != cookies.size()) {
				builder.append(";");
			}
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 *
	 * Loads a local html string into the container
	 * @param content - the html-data to load
	 *
	 */
	public void loadArchitectFileFromString( final String content ) {
		// Unlike the asset and web loaders, this neither destroys existing objects nor marks a new
		// page on the client, and it passes no base URL.
		final Document dom = Jsoup.parse(content);
		ArchitectHelper.replaceArchitectTag(dom, this.getContext());
		this.loadDataWithBaseURL( null, dom.html(), MIME_TYPE_HTML, ENCODING_UTF8, null );
	}

	/**
	 * The line number is ignored; the message is logged at info level, and a null message is
	 * printed as "null".
	 */
	public void log( final int lineNumber, final String message ) {
		Log.i( TAG, String.valueOf( message ) );
	}

	/**
	 * Logs the alert text and returns false.
	 */
	public boolean onJsAlert( final String message ) {
		Log.i( TAG, "JS Alert: " + String.valueOf( message ) );
		return false;
	}

	public boolean isLoadingFinished() {
		return this.webViewClient.isLoadingFinished();
	}

	/** loads JS in the same activity as the (with WebView) loaded html resources */
	public void callJavaScript( final String js ) {
		// Posting to the UI thread lets callers use any thread. The activity check runs when the
		// runnable executes, so scripts still queued when the activity starts finishing are
		// dropped.
		Runnable runnable = new Runnable() {
			public void run() {
				if (activity != null && !activity.isFinishing()) {
					Log.d(TAG, "JS to load: " + js);
					loadUrl( "javascript:" + js );
				}
			}
		};
		this.activity.runOnUiThread( runnable );
	}

	/**
	 * A queued snippet does not run until callCachedJS is called.
	 */
	public void cacheJSCall( final String js ) {
		this.jsCallCache.add( js );
	}

	/**
	 * Replays the snippets in insertion order and then empties the cache; each one is only posted
	 * through callJavaScript, so it may execute after this method returns.
	 */
	public void callCachedJS() {
		for ( String js : this.jsCallCache ) {
			this.callJavaScript( js );
		}
		this.jsCallCache.clear();
	}

	public void clearJSCache() {
		this.jsCallCache.clear();
	}

	/**
	 * Skipped entirely once onLowMemory has been called.
	 */
	public void loadImage( long id, String url ) {
		if ( !this.lowMemory ) {
			ArchitectHelper.loadImage( id, url, this.imageInterface, this.imageLoadedListener,
					this.activity, this );
		}
	}

	public int[] createCircleBitmapAsByteArray( final StyleOptionsCircle styleOptions ) {
		return ArchitectHelper.createCircleBitmapAsByteArray( styleOptions );
	}

	public BitmapDataWithSize createTextBitmapAsByteArray( final String text,
			final StyleOptionsFont styleOptions ) {
		return ArchitectHelper.createTextBitmapAsByteArray( text, styleOptions );
	}

	public boolean getEndian() {
		return ArchitectHelper.getEndian();
	}

	/**
	 * Field-of-vision, image and click events are sent as javascript: URLs addressed by numeric
	 * id; id 42 yields "javascript:getObject(42).triggers.onExitFieldOfVision()". Unlike
	 * callJavaScript, loadUrl runs directly on the calling thread and without any activity check.
	 */
	public void onExitFieldOfVision( long id ) {
		this.loadUrl( "javascript:getObject(" + id + ").triggers.onExitFieldOfVision()" );
	}

	@Override
	public void onEnterFieldOfVision( long id ) {
		this.loadUrl( "javascript:getObject(" + id + ").triggers.onEnterFieldOfVision()" );
	}

	public void onFinishedLoadingImage( long id ) {
		this.loadUrl( "javascript:getObject(" + id + ").onLoaded()" );
	}

	/**
	 * returns allowance to send click-trigger to cROW for this click event
	 */
	public boolean onDrawableClick( final long id ) {
		// Fires the page's click trigger and then returns false in every case.
		this.loadUrl( "javascript:getObject(" + id + ").triggers.onClick()" );
		return false;
	}

	/**
	 * Calls the object's own onClick, not triggers.onClick as onDrawableClick does.
	 */
	public void onClick(final long id) {
		this.loadUrl( "javascript:getObject(" + id + ").onClick()" );
	}

	public void onLocationChanged( final long id, final double latitude, final double longitude, final Double accuracy ) {

		//verify allowance to send onLocation-event to cROW
		if ( !this.lowMemory ) {
			// For id 7 at 48.2, 16.3 with accuracy 12.5 the script is
			// getObject(7).onLocationChanged(48.2,16.3,12.5); a null accuracy drops the third
			// argument.
			if( accuracy != null ) {
				this.loadUrl( "javascript:getObject(" + id + ").onLocationChanged(" + latitude + "," + longitude + ","+accuracy+")" );
			} else {
				this.loadUrl( "javascript:getObject(" + id + ").onLocationChanged(" + latitude + "," + longitude + ")" );
			}
		}

	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//rotate event according to rotationLayoutView
		boolean result = super.onTouchEvent(event);
		// The rotation is applied after super has handled the event, so the WebView always sees
		// the event as received, and the result returned is the WebView's own.
		if(rotationLayout!=null){
			rotationLayout.rotateMotionEventBack(event);

		}
		return result;
	}

	public RotationLayout getRotationLayout() {
		return rotationLayout;
	}

	public void setRotationLayout(RotationLayout rotationLayout) {
		this.rotationLayout = rotationLayout;
	}

	public void startVideoPlayerCallback( String url ) {
		ArchitectHelper.startVideoPlayerCallback( this.activity, url );
	}

	/**
	 * The instant variants are plain aliases for soundPlayCallback and soundPlayLoopCallback.
	 */
	public int soundInstantPlayCallback( String url ) {
		return this.soundPlayCallback( url );
	}

	public int soundInstantPlayLoopCallback( String url, int loopCount ) {
		return this.soundPlayLoopCallback( url, loopCount );
	}

	/**
	 * Reports the bytes currently allocated on the native heap, not Java heap usage.
	 */
	public long getUsedMainMemory() {
		return  Debug.getNativeHeapAllocatedSize();
	}

	public void soundLoadUrlCallback( String url ) {
		// Under low memory, caching is refused and reported through the native onSoundError with
		// sound id -1; a caching exception is reported the same way, with its message appended.
		if ( !this.lowMemory ) {
			try {
				this.soundManager.cacheSound( url );
			} catch ( Exception e ) {
				this.onSoundError( url, -1, "CACHING ERROR " + e.getMessage() );
				e.printStackTrace();
			}
		} else {
			this.onSoundError( url, -1, "LOW MEMORY ERROR " );
		}
	}

	public int soundPlayCallback( String url ) {
		return this.soundManager.playAudio( url );
	}

	public void soundStopCallback( final int soundId ) {
		this.soundManager.stopAudio( soundId );
	}

	public void soundResumeCallback( final int soundId ) {
		this.soundManager.resumeAudio( soundId );
	}

	public void soundPauseCallback( final int soundId ) {
		this.soundManager.pauseAudio( soundId );
	}

	public int soundPlayLoopCallback( String url, int loop ) {
		return this.soundManager.playAudioLoop( url, loop );
	}

	public void soundDestroyCallback( String url ) {
		this.soundManager.destroyAudio( url );
	}

	/**
	 * Start notifications are accepted and ignored.
	 */
	public void onSoundStartsPlaying( String url, int id, int loopcount ) {
	}

	////////////////////////////////////
	// TRACKER MANAGEMENT
	////////////////////////////////////

	public void trackerLoadCallback( final long id, final String url ) {
		Log.i(TAG, "start loading tracker with url:" + url);
		// Each call starts a new thread for the download and unzip, so several trackers can load
		// at the same time.
		new AsyncFileLoader(id, url, this.trackerInterface, this.activity).start();
	}

	/** 
	 * NATIVE METHODS
	 */
	public native void init( Object webView );
	private native void setActive( boolean active );
	public native void onSoundError( String url, int soundId, String error );
	public native void onSoundFinishedLoading( String url );
	public native void onSoundFinishedPlaying( String url, int id );
	/**
	 * Static, so both getExtraHeaders and the static Jsoup loader can use it for the
	 * architect-version header.
	 */
	public native static String getArchitectVersion();

	@SuppressWarnings( { "unused", "boxing" } )
	public void nativeWorldCrashed(final String stringBuffer) throws InvocationTargetException {
		Log.e( TAG, "native crash detected" );
		try {
			// The crash report goes to a static logNativeCrash(String) that is looked up by class
			// name. If the class or method is absent, the trace is printed and nothing else
			// happens; an exception thrown inside the logger propagates as
			// InvocationTargetException.
			final Class<?> loaderClass = Class.forName("com.mobilizy.evvivo.util.EvvivoUtil");
			final java.lang.reflect.Method logNativeCrashMethod = loaderClass.getMethod("logNativeCrash", String.class);

			logNativeCrashMethod.invoke(null, stringBuffer);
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

	public boolean startService( String serviceName ) {
		return this.serviceManager.startService( serviceName );
	}

	public void stopService( String serviceName ) {
		this.serviceManager.stopService( serviceName );
	}

	///////////////////////

	/**
	 * Scales the touch position if the native render surface is larger than this view.
	 */
	private float[] getPVRCoordsAccordingDensityAndOrientation(float touchX, float touchY) {
		// Coordinates are treated as fractions with 0.5 at the centre, and only one axis is
		// scaled, with width taking precedence. For a 720-wide view and a 1080-wide render
		// surface, x 1.0 becomes ((0.5*2)*720/1080+1)/2 = 0.833.
		int pvrHeight = PVRShell.GetIntNative(PVRShell.prefHeight);
		int pvrWidth = PVRShell.GetIntNative(PVRShell.prefWidth);
		if(pvrWidth > getWidth()){
			//piece wise scale of touch x
			touchX = (float)((((touchX -0.5)*2)*getWidth()/pvrWidth+1)/2);
		}else if(pvrHeight > getHeight()){
			//piece wise scale of touch y
			touchY = (float)((((touchY -0.5)*2)*getHeight()/pvrHeight+1)/2);
		}

		return new float[]{touchX, touchY};
	}

	public void onARViewClick(final float newTouchX, final float newTouchY) {
		// The scaled coordinates are set as the render shell's touch point, and the ACTION1 key
		// press then delivers it as a click.
		float[] touchCoordinates = getPVRCoordsAccordingDensityAndOrientation(newTouchX, newTouchY);
		PVRShell.SetTouch(touchCoordinates[0], touchCoordinates[1], true);
		PVRShell.KeyPressed(PVRShell.KeyNameACTION1);
	}

	////////////////////////////////////
	// GETTER AND SETTER
	////////////////////////////////////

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
	public void setImageLoadedListener( ImageLoadedListener imageLoadedListener ) {
		this.imageLoadedListener = imageLoadedListener;
	}

	@Deprecated
	public ImageDrawableInterface getImageDrawableInterface() {
		return imageDrawableInterface;
	}

	@Deprecated
	public ImageResourceInterface getImageInterface() {
		return imageInterface;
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
	public void setRotationHandler( IRotationLayoutInterface rotationInterface ) {
		this.rotationInterface = rotationInterface;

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

	public void registerUrlHandler(final ArchitectUrlListener urlListener){
		// Only forwarded when a client exists; setUp always creates one.
		if(this.webViewClient!=null){
			this.webViewClient.registerUrlHandler(urlListener);
		}
	}

	/*
	 * HTML DRAWABLE
	 */
	public void createHtmlRendererWithUri( final long id, final String uri, final int width, final boolean flag,
			final String alignment) {
		// Each HTML renderer call delegates to the manager created in setHtmlContainerView.
		this.htmlDrawableManager.createRendererWithUri(id, uri, width, flag, alignment);
	}

	public void createHtmlRendererWithHtml( final long id, final String html, final int width, final boolean flag,
			final String alignment ) {
		// The URL last loaded by the web view client is passed on together with the HTML.
		this.htmlDrawableManager.createRendererWithHtml(id, html, width, flag, alignment,
				webViewClient.getLastLoadedUrl());
	}

	public void updateHtmlRenderer( final long id ) {
		this.htmlDrawableManager.updateRenderer(id);
	}

	public void destroyHtmlRenderer( final long id ) {
		this.htmlDrawableManager.destroyRenderer(id);
	}

	public void evaluateJsOnHtmlRenderer( final long id, final String js) {
		this.htmlDrawableManager.evaluateJsOnHtmlRenderer(id, js);
	}

	public void callHtmlRendererSetBackgroundColor( final long id, final String backgroundColor ) {
		this.htmlDrawableManager.setHtmlRendererBackgroundColor(id, backgroundColor);
	}

	public String getNativeLibraryPath() {
		// Joins the app's data directory with a fixed relative path to a native library file; it
		// does not check that the file exists.
		return activity.getApplicationInfo().dataDir + "/lib/libExtensionVuforia.so";
	}

	public void setHtmlContainerView(final FrameLayout htmlDrawableViewContainer) {
		// Each call replaces the manager, so renderers created through an earlier manager can no
		// longer be reached from this view.
		this.htmlDrawableManager = new HtmlRenderManager(activity, htmlDrawableViewContainer, this.htmlDrawableInterface);
	}

	public void setServiceManager( final ServiceManager serviceManager ) {
		this.serviceManager = serviceManager;
	}

	interface LoadedCallbackListener {
		void pageLoaded( String url );
	}

	public interface ResultListener<T> {
		/**
		 * Called when a URL has been loaded and data has been received successfully.
		 *
		 * @param result
		 *            The loaded result.
		 * @param cookies
		 *            The cookies of the response.
		 */
		public void onResultSuccess( final T result, final Map<String, String> cookies );
	}

	/**
	 * Fetches and parses a page on the executor thread and hands the Document and the response
	 * cookies to the listener on that same thread.
	 */
	private static final class AsyncArchitectLoader implements Callable<Void> {

		private final String urlString;

		private final ResultListener<Document> listener;

		private AsyncArchitectLoader(final String url, final String charset, final ResultListener<Document> listener) {
			this.urlString = url;
			this.listener = listener;
		}

		@Override
		public Void call() throws IOException {
			// The request carries the architect-version header and times out after 10000 ms. Any
			// IOException propagates, so the listener is not called and the caller of get()
			// receives it wrapped in ExecutionException.
			final org.jsoup.Connection.Response response = Jsoup.connect(urlString).header("architect-version", getArchitectVersion())
					.timeout(10000).execute();
			final Document result = response.parse();
			this.listener.onResultSuccess(result, response.cookies());
			return null;
		}
	}

	/**
	 * Background thread that downloads a tracker file and unpacks it; the tracker learns the
	 * outcome on this thread, not on the UI thread.
	 */
	private static class AsyncFileLoader extends Thread {

		private final long id;

		private final TrackerInterface tracker;

		private final Activity activity;

		private final String url;

		public AsyncFileLoader(long id, String url, TrackerInterface tracker, Activity activity) {
			this.id = id;
			this.url = url;
			this.tracker = tracker;
			this.activity = activity;
		}

		@Override
		public void run() {
			final String filePath = ArchitectHelper.loadFileFromURL(id, this.url, this.tracker, this.activity);
			// With a null path this thread calls neither finishedLoading nor errorLoading.
			if(filePath == null){
				return;
			}
			Log.i(TAG, "Successfully downloaded file: " + filePath);
			// The unpacked path is reported on success; a null result turns into errorLoading with
			// a fixed message.
			final String path = ArchitectHelper.unzip(filePath, this.activity);
			if(path!=null){
				this.tracker.finishedLoading(id, path);
			}else{
				this.tracker.errorLoading(id, "error while unzipping files from web resource"); 
			}
		}
	}

	/**
	 * deletes all files in the given directory that are older than the given age
	 * 
	 * @param dir
	 * 
	 * @param ageInDays
	 * 
	 * @return number of deleted files
	 */
	private static int clearCacheFolder(final File dir, final int ageInDays) {

		int deletedFiles = 0;
		// A null or non-directory argument returns 0.
		if (dir!= null && dir.isDirectory()) {
			try {
				// listFiles can return null on an I/O error; the resulting exception is caught
				// below and logged, and the count reached so far is returned.
				for (final File child:dir.listFiles()) {

					//first delete subdirectories recursively
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, ageInDays);
					}

					//then delete the files and subdirectories in this dir
					//only empty directories can be deleted, so subdirs have been done first
					if (child.lastModified() < new Date().getTime() - ageInDays * DateUtils.DAY_IN_MILLIS) {
						// File.delete removes only empty directories, so a directory that still
						// holds newer files stays, and deleted directories count toward the total
						// just as files do. With ageInDays 7 the cutoff is now minus 604800000 ms,
						// computed as a long; with 0, anything modified before the current moment
						// is deleted.
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			}
			catch(final Exception e) {
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		return deletedFiles;
	}

	public static void clearCache(final Context context, final int ageInDays) {
		Log.d(TAG, String.format("Starting cache prune, deleting files older than %d days", ageInDays));
		// Prunes the app's cache directory and logs how many files and directories were removed.
		final int deletedFiles = clearCacheFolder(context.getCacheDir(), ageInDays);
		Log.d(TAG, String.format("Cache pruning completed, %d files deleted", deletedFiles));
	}

	@Override
	public boolean isActivityFinishing() {
		// A missing activity counts as finishing, so callers treat it the same as an activity that
		// is closing.
		return this.activity == null || activity.isFinishing();
	}

	BenchmarkInterface getBenchmarkInterface() {
		return benchmarkInterface;
	}
}
