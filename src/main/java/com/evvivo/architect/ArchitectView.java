package com.evvivo.architect;

import android.app.Activity;
import android.hardware.Camera;
import android.location.Location;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The SDK's public view: an ARchitect world in a web view, drawn over the render view and the
 * camera preview. The owning Activity forwards its lifecycle through {@link #onResume()},
 * {@link #onPause()}, {@link #onDestroy()} and {@link #onLowMemory()}.
 */
public class ArchitectView extends FrameLayout {

	/**
	 * True once the native engine library "architect" has been loaded.
	 */
	static boolean libraryLoaded = false;

	static {
		// Runs on first use of the class; if the library cannot be loaded, UnsatisfiedLinkError is
		// thrown here and libraryLoaded stays false.
		System.loadLibrary("architect");
		libraryLoaded = true;
	}

	private final ArchitectWebView webView;

	private final ServiceManager serviceManager;

	/**
	 * Creates the camera preview, the render view, the web view and the container of HTML drawables,
	 * joins them through a {@link ServiceManager} and starts the splash animation on top.
	 *
	 * @param activity the Activity that shows this view and forwards its lifecycle to it
	 */
	public ArchitectView(final Activity activity) {
		super(activity);
		final CameraPreviewAR camera = new CameraPreviewAR(activity);
		final Gameplay3dView renderView = new Gameplay3dView(activity);
		// the camera's parameters give the preview size and the render view's field of view
		final Camera device = Camera.open();
		final Camera.Parameters parameters = device.getParameters();
		device.release();
		camera.setCameraParams(parameters);
		renderView.setCameraParameters(parameters);
		// The web view's constructor requires the Activity as its context. Its HTML container and
		// service manager stay null until the two setters below run.
		this.webView = new ArchitectWebView(activity, this);
		final FrameLayout htmlContainer = new FrameLayout(activity);
		this.webView.setHtmlContainerView(htmlContainer);
		this.serviceManager = new ServiceManager(activity, camera, renderView);
		this.webView.setServiceManager(this.serviceManager);

		// the render view is laid out over the camera's preview, inside the camera host
		camera.addViewToLayout(renderView);
		// Children added later draw on top: the camera with its render view at the bottom, then
		// the world's web view, the HTML drawables, and the splash topmost.
		this.addView(camera.getView());
		this.addView(this.webView);
		this.addView(htmlContainer);

		final FrameLayout splash = new FrameLayout(activity);
		this.addView(splash);
		SplashAnimationHandler.startLayoutAnimation(activity, splash, true, true);
	}

	/**
	 * The files name no blacklisted device.
	 */
	static boolean isBlacklistedDevice() {
		return false;
	}

	public void onResume() {
		this.webView.onResumeArchitect();
		this.serviceManager.resumeServices();
	}

	public void onPause() {
		this.webView.onPauseArchitect();
		this.serviceManager.pauseServices();
	}

	public void onDestroy() {
		this.webView.onDestroy();
		this.serviceManager.destroyServices();
	}

	public void onLowMemory() {
		this.webView.onLowMemory();
	}

	/**
	 * Loads a world: an http(s) URL from the web, anything else as a path in the app's assets.
	 *
	 * @param world the URL or asset path of the world's HTML file
	 * @throws IOException if the world could not be fetched from the web
	 */
	public void load(final String world) throws IOException {
		// A null world goes to the asset branch, which returns without loading anything.
		if (world != null && (world.startsWith("http://") || world.startsWith("https://"))) {
			this.webView.loadArchitectFileFromWeb(world);
		} else {
			this.webView.loadArchitectFileFromAssets(world);
		}
	}

	/**
	 * Loads a world from its HTML.
	 */
	public void loadFromHtml(final String html) {
		this.webView.loadArchitectFileFromString(html);
	}

	/**
	 * Calls JavaScript in the world; calls made before the world has finished loading are held
	 * and made once it has.
	 */
	public void callJavascript(final String js) {
		if (this.webView.isLoadingFinished()) {
			this.webView.callJavaScript(js);
		} else {
			this.webView.cacheJSCall(js);
		}
	}

	/**
	 * Registers a listener for the world's architectsdk:// URLs.
	 */
	public void registerUrlListener(final ArchitectUrlListener listener) {
		this.webView.registerUrlHandler(listener);
	}

	public void registerSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		this.serviceManager.addAccuracyListener(listener);
	}

	public void unregisterSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		this.serviceManager.removeAccuracyListener(listener);
	}

	/**
	 * Sets the user's location, with or without altitude.
	 */
	public void setLocation(final Location location) {
		final SensorService sensors = this.serviceManager.getSensorService();
		// location must not be null.
		if (location.hasAltitude()) {
			sensors.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getProvider(), location.getAccuracy(), location.getTime());
		} else {
			sensors.setLocationAltitudeUnknown(location.getLatitude(), location.getLongitude(), location.getProvider(), location.getAccuracy(), location.getTime());
		}
	}

	/**
	 * Deletes cached files that were last modified more than the given number of days ago.
	 */
	public void clearCache(final int days) {
		ArchitectWebView.clearCache(this.getContext(), days);
	}
}
