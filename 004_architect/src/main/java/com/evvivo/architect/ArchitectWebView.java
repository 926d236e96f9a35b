package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvivo.tools.views.RotationLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import unnamed.ArchitectInterfaceCallbacks;
import unnamed.ArchitectUtil;
import unnamed.ArchitectWebChromeClient;
import unnamed.ImageLoadedListener;
import unnamed.NetworkUtil;
import unnamed.RotationHandler;
import unnamed.SoundManager;

/**
 * <h1>ArchitectWebView</h1>
 * <p/>
 * This class allows traditional WebView functionality.<br>
 * It is customized for the architect SDK.
 *
 */
public class ArchitectWebView extends WebView implements ArchitectCallbackListener, ArchitectInterfaceCallbacks {

    public static final String TAG = "ArchitectWebView";

    /**
     * Javascript basic logging tag
     */
    private final static String ON_JS_ALERT_TAG = "ARCHITECT.ONJSALERT";

    /**
     * Javascript advanced logging tag
     */
    public final static String TAG_LOG = "ARCHITECT.LOG";


    /**
     * Base URL for documents read from assets, so their relative references resolve inside the
     * assets folder.
     */
    static final String ASSET_BASE_URL = "file:///android_asset/";
    static final String MIME_TYPE_HTML = "text/html";
    static final String ENCODING_UTF8 = "utf-8";

    /**
     * Set only in initialize(); the JavaScript interfaces, the sound manager and every
     * runOnUiThread call depend on it.
     */
    private Activity activity;

    /**
     * Web View Client
     */
    private ArchitectWebViewClient webViewClient;

    /**
     * Platform interface
     */
    private ArchitectPlatformInterface platformInterface;

    /**
     * Interface for managing GeoObjects
     */
    private GeoObjectInterface geoObjectInterface;

    /**
     * Interface for location updates
     */
    private GeoLocationInterface geoLocationInterface;

    /**
     * Interface for managing Circle objects
     */
    private CircleInterface circleInterface;

    /**
     * Interface for managing drawable objects
     */
    private DrawableInterface drawableInterface;

    /**
     * Interface for managing 2d drawables
     */
    private Drawable2DInterface drawable2DInterface;
    /**
     * Stays null until setImageLoadedListener() is called and is passed to ArchitectUtil.loadImage
     * as it is.
     */
    private ImageLoadedListener imageLoadedListener;

    /**
     * ImageResource Interface
     */
    private ImageResourceInterface imageResourceInterface;

    /**
     * ImageDrawable Interface
     */
    private ImageDrawableInterface imageDrawableInterface;

    /**
     * Context interface for global handling
     */
    private ContextInterface contextInterface;

    /**
     * Interface for debugging
     */
    private DebugInterface debugInterface;

    /**
     * Interface to animate properties
     */
    private PropertyAnimationInterface propertyAnimationInterface;

    /**
     * Interface for action range/trigger
     */
    private ActionRangeInterface actionRangeInterface;

    /**
     * Interface for action area/trigger
     */
    private ActionAreaInterface actionAreaInterface;

    /**
     * Interface for label access
     */
    private LabelInterface labelInterface;

    /**
     * Interface for sound
     */
    private SoundInterface soundInterface;

    /**
     * Manages Sound objects
     */
    private SoundManager soundManager;

    /**
     * JavaScript calls cached until they are executed
     */
    private List<String> jsCallCache;

    /**
     * Holds the RotationLayout
     */
    private RotationLayout rotationLayout;

    private RotationHandler rotationHandler;

    /**
     * Indicates whether the memory is low or not.
     */
    private boolean lowMemory = false;


    /**
     *
     * Constructs a new ArchitectWebView instance and binds it to the <code>context</code>.
     *
     * @param context the context this ArchitectWebView will bind to
     * @throws IllegalStateException if the <code>context</code> is not an Activity.
     */
    public ArchitectWebView(Context context) {
        // All three constructors end in initialize(), which throws IllegalStateException when the
        // context is not an Activity.
        super(context);
        this.initialize();
    }

    /**
     *
     * Constructs a new ArchitectWebView instance and binds it to the <code>context</code>.
     *
     * @param context the context this ArchitectWebView will bind to
     * @param attributeSet a set of attributes as used by Android views
     * @param defaultStyle style resources not published as attributes (see
     *            Android View)
     * @throws IllegalStateException if the <code>context</code> is not an Activity.
     */
    public ArchitectWebView(Context context, final AttributeSet attributeSet, final int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.initialize();
    }

    /**
     *
     * Constructs a new ArchitectWebView instance and binds it to the <code>context</code>.
     *
     * @param context the context this ArchitectWebView will bind to
     * @param attributeSet a set of attributes as used by Android views
     * @throws IllegalStateException if the <code>context</code> is not an Activity.
     */
    public ArchitectWebView(Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initialize();
    }

    /**
     * Native method to initialize the native part of the ArchitectView
     */
    public native void init(Object webView);

    /**
     * JavaScript is turned off before the sound manager is released. The interfaces stay
     * registered.
     */
    public void onDestroy() {
        // Stop all sound streams.
        getSettings().setJavaScriptEnabled(false);

        soundManager.release();
    }

    /**
     * Pauses the sounds, hides the view and removes the JavaScript interfaces.
     */
    public void onPauseArchitect() {
        // Pause all sound streams.
        soundManager.pause();

        // INVISIBLE rather than GONE, so the view keeps its layout size while paused.
        setVisibility(View.INVISIBLE);

        // Runs after the sounds are paused and the view is hidden.
        this.removeJSInterfaces();
    }

    /**
     * Resumes the sounds, shows the view and adds the JavaScript interfaces again.
     */
    public void onResumeArchitect() {
        // Resume all sound streams.
        soundManager.resume();

        setVisibility(View.VISIBLE);

        // Also turns JavaScript back on, because addJSInterfaces() enables it before binding.
        this.addJSInterfaces();
    }

    /**
     * Each string is the global name the page script uses. It must match the names in
     * removeJSInterfaces(). Every field must already be assigned. Objects added here only appear
     * to the page after its next load.
     */
    private void addJSInterfaces() {
        this.getSettings().setJavaScriptEnabled(true);

        this.addJavascriptInterface(geoObjectInterface, "geoObjectInterface");
        // This global is named "__platform", not after its field.
        this.addJavascriptInterface(platformInterface, "__platform");
        this.addJavascriptInterface(geoLocationInterface, "geoLocationInterface");
        this.addJavascriptInterface(circleInterface, "circleInterface");
        this.addJavascriptInterface(drawableInterface, "drawableInterface");
        this.addJavascriptInterface(drawable2DInterface, "drawable2DInterface");
        this.addJavascriptInterface(imageResourceInterface, "imageResourceInterface");
        this.addJavascriptInterface(imageDrawableInterface, "imageDrawableInterface");
        this.addJavascriptInterface(contextInterface, "contextInterface");
        this.addJavascriptInterface(debugInterface, "debugInterface");
        this.addJavascriptInterface(propertyAnimationInterface, "propertyAnimationInterface");
        this.addJavascriptInterface(actionRangeInterface, "actionRangeInterface");
        this.addJavascriptInterface(actionAreaInterface, "actionAreaInterface");
        this.addJavascriptInterface(labelInterface, "labelInterface");
        this.addJavascriptInterface(soundInterface, "soundInterface");
    }

    /**
     * Removes all JavaScript interfaces from the view.
     */
    public void removeJSInterfaces() {
        // removeJavascriptInterface exists only from API level 11 (HONEYCOMB).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.removeJavascriptInterface("geoObjectInterface");
            this.removeJavascriptInterface("__platform");
            this.removeJavascriptInterface("geoLocationInterface");
            this.removeJavascriptInterface("circleInterface");
            this.removeJavascriptInterface("drawableInterface");
            this.removeJavascriptInterface("drawable2DInterface");
            this.removeJavascriptInterface("imageResourceInterface");
            this.removeJavascriptInterface("imageDrawableInterface");
            this.removeJavascriptInterface("contextInterface");
            this.removeJavascriptInterface("debugInterface");
            this.removeJavascriptInterface("propertyAnimationInterface");
            this.removeJavascriptInterface("actionRangeInterface");
            this.removeJavascriptInterface("actionAreaInterface");
            this.removeJavascriptInterface("labelInterface");
            this.removeJavascriptInterface("soundInterface");
        } else {
            // older versions cannot remove interfaces, so they are replaced by empty objects
            this.getSettings().setJavaScriptEnabled(false);
            // A bare Object bound under the same name leaves the global defined but with no
            // callable methods.
            this.addJavascriptInterface(new Object(), "geoObjectInterface");
            this.addJavascriptInterface(new Object(), "__platform");
            this.addJavascriptInterface(new Object(), "geoLocationInterface");
            this.addJavascriptInterface(new Object(), "circleInterface");
            this.addJavascriptInterface(new Object(), "drawableInterface");
            this.addJavascriptInterface(new Object(), "drawable2DInterface");
            this.addJavascriptInterface(new Object(), "imageResourceInterface");
            this.addJavascriptInterface(new Object(), "imageDrawableInterface");
            this.addJavascriptInterface(new Object(), "contextInterface");
            this.addJavascriptInterface(new Object(), "debugInterface");
            this.addJavascriptInterface(new Object(), "propertyAnimationInterface");
            this.addJavascriptInterface(new Object(), "actionRangeInterface");
            this.addJavascriptInterface(new Object(), "actionAreaInterface");
            this.addJavascriptInterface(new Object(), "labelInterface");
            this.addJavascriptInterface(new Object(), "soundInterface");
        }
    }

    /**
     * Initialize method called from all constructors
     */
    private void initialize() {
        // Order matters: the JS cache is created before anything can queue calls, the Activity is
        // checked before any interface is built from it, and addJSInterfaces() runs last because
        // it reads every interface field.
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.jsCallCache = new ArrayList<>();

        // The native side gets this view before the Activity check, so it is initialized even when
        // the constructor then throws.
        this.init(this);
        this.lowMemory = false;

        final Context androidContext = this.getContext();
        if (androidContext instanceof Activity) {
            this.activity = (Activity) androidContext;
            this.setWebChromeClient(new ArchitectWebChromeClient(this));
            WebSettings webSettings = this.getSettings();
            webSettings.setSavePassword(true);
            webSettings.setSaveFormData(true);
            // Kept in a field because setInitNewPage(), isLoadingFinished() and
            // registerUrlHandler() go through it.
            this.webViewClient = new ArchitectWebViewClient();
            this.setWebViewClient(this.webViewClient);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setDomStorageEnabled(true);
            // 0x00FFFFFF = 16777215 has an alpha byte of 00, so the background is fully
            // transparent. A value with a non-zero alpha, such as "FFFFFFFF", exceeds
            // Integer.MAX_VALUE and makes Integer.valueOf throw NumberFormatException.
            this.setBackgroundColor(Integer.valueOf("00FFFFFF", 16).intValue());
        } else {
            throw new IllegalStateException("Owner ( getContext() ) of ArchitectWebView must be an Activity");
        }

        // The platform interface also gets this view as its callback target.
        this.platformInterface = new ArchitectPlatformInterface(this.activity, this);

        this.geoObjectInterface = new GeoObjectInterface(this.activity);
        this.geoLocationInterface = new GeoLocationInterface(this.activity);
        this.circleInterface = new CircleInterface(this.activity);
        this.drawableInterface = new DrawableInterface(this.activity);
        this.drawable2DInterface = new Drawable2DInterface(this.activity);
        this.imageResourceInterface = new ImageResourceInterface(this.activity);
        this.imageDrawableInterface = new ImageDrawableInterface(this.activity);
        this.contextInterface = new ContextInterface(this.activity);
        this.debugInterface = new DebugInterface(this.activity);
        this.propertyAnimationInterface = new PropertyAnimationInterface(this.activity);
        this.actionRangeInterface = new ActionRangeInterface(this.activity);
        this.actionAreaInterface = new ActionAreaInterface(this.activity);
        this.labelInterface = new LabelInterface(this.activity);
        this.soundInterface = new SoundInterface(this.activity);
        this.soundManager = new SoundManager(this.activity, this);

        // Must stay last; every interface above has to exist before it is bound.
        addJSInterfaces();
    }

    /**
     * Get an event whether the low memory mode occured.
     */
    public void onLowMemory() {
        // Nothing outside initialize() resets this. Once set, image loads, object location updates
        // and sound caching are skipped for the rest of this view's life.
        this.lowMemory = true;
    }

    /**
     * Load an architect file from assets.
     *
     * @param architectFile
     *        name of the desired architect file in the assets.
     */
    public void loadArchitectFileFromAssets(final String architectFile) {
        // A null file name is ignored without any signal to the caller.
        if (null == architectFile) {
            return;
        }

        final String architectResource = ArchitectUtil.readArchitectFile(architectFile, this.getContext());
        final Document document = Jsoup.parse(architectResource);
        ArchitectUtil.processDocument(document, this.getContext());

        // Native objects of the previous page are destroyed only after the new document has been
        // read and processed. A read or parse failure therefore leaves the old scene intact.
        this.contextInterface.destroyAll();

        // Clears the started flag, so isLoadingFinished() stays false until this new page has
        // started and finished.
        this.webViewClient.setInitNewPage();
        this.loadDataWithBaseURL(ASSET_BASE_URL, document.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
    }

    /**
     * Load an architect file from a remote source.
     *
     * @param architectFile
     *        URL of the desired architect file.
     */
    public void loadArchitectFileFromWeb(final String architectFile) throws IOException {
        // A null URL is ignored. The two branches differ: with a network, the WebView loads the
        // URL itself with the version header. Otherwise jsoup downloads it on a worker thread and
        // the caller blocks until that finishes.
        if (null == architectFile) {
            return;
        }

        if (NetworkUtil.isNetworkAvailable()) {
            this.contextInterface.destroyAll();

            // Reset after the old objects are destroyed and before the load starts, so no earlier
            // finish counts for this page.
            this.webViewClient.setInitNewPage();

            this.loadUrl(architectFile, ArchitectWebView.createHeaders());
        } else {
            // download the document with jsoup and load it from its html
            this.webViewClient.setInitNewPage();

            // The listener runs on the executor thread, not on the caller's thread.
            final AsyncArchitectLoader loader = new AsyncArchitectLoader(architectFile, null,
                                                                         new ResultListener<Document>() {
                                                                             @Override
                                                                             public void onResultSuccess(
                                                                                     final Document aArchitectDocument,
                                                                                     Map<String, String> aCookies) {
                                                                                 // Only a document that processDocument() accepts
                                                                                 // replaces the current objects. Otherwise the URL is
                                                                                 // loaded plainly, without the version header, and
                                                                                 // existing objects are kept.
                                                                                 if (ArchitectUtil.processDocument(
                                                                                         aArchitectDocument,
                                                                                         ArchitectWebView.this
                                                                                                 .getContext())) {
                                                                                     ArchitectWebView.this
                                                                                             .contextInterface
                                                                                             .destroyAll();
                                                                                     // WebView calls must run on the UI thread. If the
                                                                                     // caller is itself the UI thread, this runs only
                                                                                     // after the method returns, because that thread is
                                                                                     // blocked in get().
                                                                                     ArchitectWebView.this.activity.runOnUiThread(new Runnable() {
                                                                                         @Override
                                                                                         public void run() {
                                                                                             // The document's base URI is used as the base URL,
                                                                                             // so its relative references resolve against the
                                                                                             // remote location.
                                                                                             ArchitectWebView.this
                                                                                                     .loadDataWithBaseURL(
                                                                                                             aArchitectDocument
                                                                                                                     .baseUri(),
                                                                                                             aArchitectDocument
                                                                                                                     .html(),
                                                                                                             ArchitectWebView.MIME_TYPE_HTML,
                                                                                                             ArchitectWebView.ENCODING_UTF8,
                                                                                                             null);
                                                                                         }
                                                                                     });
                                                                                 } else {
                                                                                     ArchitectWebView.this.activity.runOnUiThread(new Runnable() {
                                                                                         @Override
                                                                                         public void run() {
                                                                                             ArchitectWebView.this
                                                                                                     .loadUrl(architectFile);
                                                                                         }
                                                                                     });
                                                                                 }
                                                                             }
                                                                         }

            );

            // A fresh single-thread executor per call, shut down in finally. get() blocks the
            // caller for up to the 10 s jsoup timeout plus parsing.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                executor.submit(loader).get();
            } catch (final InterruptedException e) {
                // An interrupt ends the wait without an exception to the caller. shutdown() does
                // not stop the running download, which may still finish and load.
                e.printStackTrace();
            } catch (final ExecutionException e) {
                // Any download or listener failure reaches the caller as an IOException carrying
                // only the cause's message.
                throw new IOException(e.getMessage());
            } finally {
                executor.shutdown();
            }
        }
    }

    /**
     * Create headers for loading request
     *
     * @return headers for loading request
     */
    private static Map<String, String> createHeaders() {
        // The single header carries the native SDK version; AsyncArchitectLoader sends the same
        // header name.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("architect-version", ArchitectWebView.getArchitectVersion());
        return headers;
    }

    /**
     * Formats the map as "[key=value;key=value]".
     */
    private String formatMap(final Map<String, String> map) {
        // Example: {a=1, b=2} gives "[a=1;b=2]" and an empty map gives "[]". Entry order follows
        // the map's iteration order. The counter keeps a separator from following the last entry.
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            i++;
            if (i != map.size()) {
                builder.append(";");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * Load architect document from a html string
     *
     * @param architectResource
     *        resource used for loading architect document
     */
    public void loadArchitectFileFromString(final String architectResource) {
        // Unlike the asset loader, this neither destroys existing objects nor resets the
        // page-started flag. With a null base URL, relative references get no asset base.
        final Document document = Jsoup.parse(architectResource);
        ArchitectUtil.processDocument(document, this.getContext());
        this.loadDataWithBaseURL(null, document.html(), MIME_TYPE_HTML, ENCODING_UTF8, null);
    }

    /**
     * Updates the current device alignment.
     *
     * @param matrix
     *        the matrix to be used for the orientation of the device.
     */
    public native void setOrientationMatrix(final float[] matrix);

    /**
     * Called when the alignment of the mobile device changed.
     */
    public void onDeviceAlignmentChanged(final float[] rotationMatrix) {
        this.setOrientationMatrix(rotationMatrix);
    }

    /**
     * Sets the new location
     *
     * @param latitude latitude of the location
     * @param longitude longitude of the location
     * @param altitude altitude of the location
     * @param provider location provider
     * @param accuracy accuracy of the location
     * @param timeStamp timestamp of the location
     */
    public native void setLocation(float latitude, float longitude, float altitude, String provider, float accuracy, long timeStamp);

    /**
     * Updates the current location of the device represented by <i>latitude</i> and <i>longitude</i>.
     *
     * @param latitude
     *        the latitude of the location
     * @param longitude
     *        the longitude of the location
     * @param provider
     *        the provider which was used to get the location data
     * @param accuracy
     *        the accuracy of the location
     * @param timeStamp
     *        the timeStamp of the location
     */
    public native void setLocationAltitudeUnknown(float latitude, float longitude, String provider, float accuracy, long timeStamp);

    /**
     * Updates the accelerometer values
     *
     * @param x x value
     * @param y y value
     * @param z z value
     */
    public native void setAccelerometerValues(float x, float y, float z);

    /**
     * Updates the magnetometer values
     *
     * @param x x value
     * @param y y value
     * @param z z value
     */
    public native void setMagnetometerValues(float x, float y, float z);

    /**
     * Gets the queried version of the native SDK
     */
    public static native String getArchitectVersion();

    /**
     * Starts the video player for the given url
     */
    @Override
    public void startVideoPlayerCallback(final String url) {
        ArchitectUtil.startVideoPlayer(this.activity, url);
    }

    @Override
    public void log(final int severity, final String message) {
        // The severity is ignored, and a null message is logged as "null".
        Log.i("ArchitectWebView", String.valueOf(message));
    }

    @Override
    public void onJsAlert(final String alert) {
        Log.i("ArchitectWebView", "JS Alert: " + String.valueOf(alert));
    }

    /**
     * If true the load() was actually called and finished at least once.
     */
    public boolean isLoadingFinished() {
        // False from setInitNewPage() until the new page has both started and finished.
        return this.webViewClient.isLoadingFinished();
    }

    /**
     * Calls the given JavaScript code within the WebViews JavaScript context.
     */
    @Override
    public void callJavaScript(final String javascript) {
        // Always goes through the UI thread. Posted from other threads and run at once when
        // already on it. The "javascript:" URL runs in the current page without navigating.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("ArchitectWebView", "JS to load: " + javascript);
                ArchitectWebView.this.loadUrl("javascript:" + javascript);
            }
        });
    }

    /**
     * Caches a JavaScript call to be executed later by {@link #callCachedJS()}.
     */
    public void cacheJSCall(final String javascript) {
        // Calls keep insertion order, and duplicates are kept.
        this.jsCallCache.add(javascript);
    }

    /**
     * Executes all cached JavaScript calls and empties the cache.
     */
    public void callCachedJS() {
        // callJavaScript() only posts each call, so clearing afterwards does not drop work already
        // handed to the UI thread.
        for (String javascript : this.jsCallCache) {
            this.callJavaScript(javascript);
        }
        this.jsCallCache.clear();
    }

    /**
     * Drops all cached JavaScript calls.
     */
    public void clearJSCache() {
        // The client calls this when a navigation replaces a page still loading, so queued calls
        // never reach the new page.
        this.jsCallCache.clear();
    }

    @Override
    public void loadImage(final long currentObjectID, final String loadURL) {
        // don't load new images, if the os gave the low memory warning.
        if ( ! this.lowMemory ) {
            // The listener may be null if setImageLoadedListener() was never called.
            ArchitectUtil.loadImage(currentObjectID, loadURL, this.imageResourceInterface, this.imageLoadedListener,
                                    this.activity, this);
        }
    }

    @Override
    public int[] createCircleBitmapAsByteArray(final StyleOptionsCircle styleOptions) {
        return ArchitectUtil.createCircleBitmap(styleOptions);
    }

    @Override
    public BitmapDataWithSize createTextBitmapAsByteArray(final String value, final StyleOptionsFont font) {
        return ArchitectUtil.createTextBitmap(value, font);
    }

    @Override
    public boolean getEndian() {
        // True means big-endian byte order.
        return ArchitectUtil.isBigEndian();
    }

    @Override
    public void onExitFieldOfVision(long objectId)
    {
        // Unlike callJavaScript(), these callbacks call loadUrl directly on the calling thread.
        this.loadUrl("javascript:getObject(" + objectId + ").triggers.onExitFieldOfVision()");
    }

    @Override
    public void onEnterFieldOfVision(long objectId)
    {
        this.loadUrl("javascript:getObject(" + objectId + ").triggers.onEnterFieldOfVision()");
    }


    @Override
    public void onFinishedLoadingImage(long objectId) {
        loadUrl("javascript:getObject(" + objectId + ").onLoaded()");
    }

    @Override
    public boolean onDrawableClick(long objectID) {
        this.loadUrl("javascript:getObject(" + objectID + ").triggers.onClick()");
        // Always reports the click as not consumed.
        return false;
    }

   @Override
   public void onClick(long objectID) {
       this.loadUrl("javascript:getObject(" + objectID + ").onClick()");
   }

    /**
     * Gets called, when a location of an object is changed. This is used for Drawable geo placement as they only need a
     * location to be drawn. Like this the geo placement is forwarded to the javascript code and executed when the
     * javascript location was changed.
     *
     * @param objectId  id of the object that is updated.
     * @param latitude  latitude of the new location.
     * @param longitude longitude of the new location.
     * @param altitude  altitude (optional < null can be set ).
     */
    @Override
    public void onLocationChanged(final long objectId, final double latitude, final double longitude,
                                  final Double altitude) {
        // Under low memory the update is dropped silently. Example: id 7, 48.2, 16.37, altitude
        // 180.0 gives "javascript:getObject(7).onLocationChanged(48.2,16.37,180.0)". Java may
        // print tiny or huge doubles as "1.0E-5", which JavaScript also parses.
        if (!this.lowMemory) {
            if (altitude != null) {
                this.loadUrl(
                        "javascript:getObject(" + objectId + ").onLocationChanged(" + latitude + "," + longitude + ","
                        + altitude + ")"
                );
            } else {
                this.loadUrl(
                        "javascript:getObject(" + objectId + ").onLocationChanged(" + latitude + "," + longitude
                        + ")"
                );
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The WebView handles the event first and its result is returned. The rotation layout only
        // observes the event and cannot consume it.
        final boolean returnValue = super.onTouchEvent(motionEvent);

        // inform the rotation layout about the event
        if (this.rotationLayout != null) {
            this.rotationLayout.handleTouchEvent(motionEvent);
        }

        return returnValue;
    }

    /**
     * Null until setRotationLayout() is called; touch events are then not forwarded.
     */
    public RotationLayout getRotationLayout() {
        return rotationLayout;
    }

    public void setRotationLayout(RotationLayout rotationLayout) {
        this.rotationLayout = rotationLayout;
    }

    /**
     * Sound callbacks
     */

    @Override
    public void soundLoadUrlCallback(String url) {
        // don't load new sounds, if the os gave the low memory warning.
        if ( ! this.lowMemory ) {
            try {
                // Caching failures are reported to the native side with error code -1 and a
                // "CACHING ERROR" prefix instead of being thrown.
                this.soundManager.cacheUrl(url);
            } catch (Exception ex) {
                this.onSoundError(url, -1, "CACHING ERROR " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            // Under low memory no sound is cached and the native side gets error code -1.
            this.onSoundError(url, -1, "LOW MEMORY ERROR ");
        }
    }

    @Override
    public int soundPlayCallback(String url) {
        // Returns the stream id from the sound manager; soundStopCallback() takes that id.
        return this.soundManager.play(url);
    }

    @Override
    public void soundStopCallback(int streamId) {
        this.soundManager.stop(streamId);
    }

    @Override
    public int soundPlayLoopCallback(String url, int repeats) {
        return this.soundManager.playLoop(url, repeats);
    }

    @Override
    public void soundDestroyCallback(String url) {
        this.soundManager.destroy(url);
    }

    @Override
    public int soundInstantPlayCallback(String uri) {
        // The instant variants behave exactly like the plain play calls.
        return this.soundPlayCallback(uri);
    }

    @Override
    public int soundInstantPlayLoopCallback(String uri, int repeats) {
        return this.soundPlayLoopCallback(uri, repeats);
    }


    /**
     * Sound events handled by the native part
     */

    @Override
    public native void onSoundFinishedLoading(final String url);

    @Override
    public native void onSoundError(final String url, final int error, final String message);

    @Override
    public native void onSoundFinishedPlaying(final String url, final int streamId);

    @Override
    public void onSoundStartsPlaying(final String url, final int streamId, final int loops) {
    }

    /**
     * Converts fractional coordinates relative to the view into screen pixels and returns them in the given array.
     *
     * @param x
     *        position on the x axis, between 0.0 and 1.0.
     * @param y
     *        position on the y axis, between 0.0 and 1.0.
     */
    private int[] toScreenCoordinates(final float x, final float y) {
        // Example: width 1080 and x = 0.5 give 540. The cast truncates toward zero. Before layout
        // the size is 0, so every point maps to 0. Inputs outside 0..1 give pixels outside the
        // view.
        return new int[] {(int) (x * this.getWidth()), (int) (y * this.getHeight())};
    }

    /**
     * To be called by the controller, when an architect-view was clicked.
     *
     * @param xPos
     *        position on the x axis, between 0.0 and 1.0.
     * @param yPos
     *        position on the y axis, between 0.0 and 1.0.
     */
    public void onARViewClick(final float xPos, final float yPos) {
        // Fractions are converted with the current view size at the time of the click.
        final int[] coords = this.toScreenCoordinates(xPos, yPos);
        PVRShell.SetTouch(coords[0], coords[1], true);
        PVRShell.KeyPressed(PVRShell.KeyNameACTION1);
    }

    /**
     * Gets the {@link DrawableInterface}
     *
     * @return will return the associated {@link DrawableInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     *
     */
    @Deprecated
    public DrawableInterface getDrawableInterface() {
        // initialize() assigns every interface before a constructor returns, so these getters
        // return the instances bound to the page.
        return drawableInterface;
    }

    /**
     * Gets the {@link GeoObjectInterface}
     *
     * @return will return the associated {@link GeoObjectInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public GeoObjectInterface getGeoObjectInterface() {
        return geoObjectInterface;
    }

    /**
     * Gets the {@link GeoLocationInterface}
     *
     * @return will return the associated {@link GeoLocationInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public GeoLocationInterface getGeoLocationInterface() {
        return geoLocationInterface;
    }

    /**
     * Gets the {@link CircleInterface}
     *
     * @return will return the associated {@link CircleInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public CircleInterface getCircleInterface() {
        return circleInterface;
    }

    /**
     * Gets the {@link Drawable2DInterface}
     *
     * @return will return the associated {@link Drawable2DInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public Drawable2DInterface getDrawable2DInterface() {
        return drawable2DInterface;
    }

    @Deprecated
    public void setImageLoadedListener(final ImageLoadedListener listener) {
        // Used by later loadImage() calls only; images already requested keep the old listener.
        this.imageLoadedListener = listener;
    }

    /**
     * Gets the {@link ImageDrawableInterface}
     *
     * @return will return the associated {@link ImageDrawableInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public ImageDrawableInterface getImageDrawableInterface() {
        return imageDrawableInterface;
    }

    /**
     * Gets the {@link ImageResourceInterface}
     *
     * @return will return the associated {@link ImageResourceInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public ImageResourceInterface getImageInterface() {
        return imageResourceInterface;
    }

    /**
     * Gets the {@link PropertyAnimationInterface}
     *
     * @return will return the associated {@link PropertyAnimationInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public PropertyAnimationInterface getPropertyAnimationInterface() {
        return propertyAnimationInterface;
    }

    /**
     * Gets the {@link ActionRangeInterface}
     *
     * @return will return the associated {@link ActionRangeInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public ActionRangeInterface getActionRangeInterface() {
        return actionRangeInterface;
    }

    /**
     * Gets the {@link ActionAreaInterface}
     *
     * @return will return the associated {@link ActionAreaInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public ActionAreaInterface getActionAreaInterface() {
        return actionAreaInterface;
    }

    /**
     * Gets the {@link ContextInterface}
     *
     * @return will return the associated {@link ContextInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public ContextInterface getContextInterface() {
        return contextInterface;
    }

    /**
     * Gets the {@link DebugInterface}
     *
     * @return will return the associated {@link DebugInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public DebugInterface getDebugInterface() {
        return debugInterface;
    }

    /**
     * Sets the {@link RotationHandler}.
     */
    public void setRotationHandler(RotationHandler rotationHandler) {
        this.rotationHandler = rotationHandler;
    }


    /**
     * Gets the {@link SoundInterface}
     *
     * @return will return the associated {@link SoundInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public SoundInterface getSoundInterface() {
        return this.soundInterface;
    }

    /**
     * Gets the {@link LabelInterface}
     *
     * @return will return the associated {@link LabelInterface}
     * <pre>
     *  null if not initialized
     * </pre>
     */
    @Deprecated
    public LabelInterface getLabelInterface() {
        return this.labelInterface;
    }


    public void registerUrlHandler(ArchitectUrlListener urlListener) {
        if (this.webViewClient != null) {
            this.webViewClient.registerUrlHandler(urlListener);
        }
    }


    /**
     * Runs on the executor thread. On success it hands the parsed document and response cookies to
     * the listener on that thread. Any failure propagates out of call() and the listener is not
     * called.
     */
    static final class AsyncArchitectLoader implements Callable<Void> {

        private final String url;
        private ResultListener<Document> listener;
        private String extraValue;

        private AsyncArchitectLoader(final String aArchitectFile, String extraValue,
                                     final ResultListener<Document> aListener) {
            this.url = aArchitectFile;
            this.listener = aListener;
            this.extraValue = extraValue;
        }

        @Override
        public Void call() throws IOException {
            Connection.Response response;
            // jsoup applies the 10000 ms (10 s) timeout to the connect and read, and by default
            // throws for non-2xx responses.
            response = Jsoup.connect(this.url)
                    .header("architect-version", ArchitectWebView.getArchitectVersion())
                    .timeout(10000).execute();
            final Document doc = response.parse();
            this.listener.onResultSuccess(doc, response.cookies());
            return null;
        }
    }

    /**
     * There is only a success callback; failures reach the submitter through the future.
     */
    public interface ResultListener<T> {
        public void onResultSuccess(final T result, final Map<String, String> cookies);
    }

}
