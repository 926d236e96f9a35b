/*
 * Declares the callbacks a listener must implement, grouped by concern. They cover JavaScript
 * alerts and calls, loading of images, models, trackers and text bitmaps, drawable visibility and
 * click events, and sound playback addressed by URL or by an int cookie. The rest cover location
 * updates, services started by a string key, HTML renderers addressed by a long cookie, and
 * device, memory and activity-state queries. The interface holds no state, so each behavior comes
 * from the implementation.
 */
package com.evvivo.architect;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

public interface IArchitectCallbackListener {

	boolean onJsAlert(String message);

	void loadImage(long id, String src);

	/**
	 * The text bitmap goes into the caller-supplied ByteBuffer, with an int returned alongside.
	 */
	int createTextBitmapAsByteArray(String text, StyleOptionsFont font, ByteBuffer byteBuffer);

	boolean getEndian();

	void log(int severity, String message);

	void callJavaScript(String script);

	void onExitFieldOfVision(long drawableReference);

	void onEnterFieldOfVision(long drawableReference);

	void onFinishedLoadingImage(long drawableReference);

	boolean onDrawableClick(long drawableReference);

	void onClick(long drawableReference);

	void startVideoPlayerCallback(String url);

	void openInBrowser(String url, boolean preventLeaving);

	/**
	 * Play methods return an int, while stop, resume and pause take an int cookie; load and
	 * destroy are keyed by URL instead.
	 */
	int soundInstantPlayCallback(String url);

	int soundInstantPlayLoopCallback(String url, int numberOfLoops);

	void soundLoadUrlCallback(String url);

	int soundPlayCallback(String url);

	int soundPlayLoopCallback(String url, int numberOfLoops);

	void soundDestroyCallback(String url);

	void soundStopCallback(int cookie);

	void soundResumeCallback(int cookie);

	void soundPauseCallback(int cookie);

	void onLocationChanged(long reference, double lat, double lon, Double alt);

	void trackerLoadCallback(long id, String path);

	/**
	 * InvocationTargetException is checked, so every caller must catch or declare it.
	 */
	void nativeWorldCrashed(String message) throws InvocationTargetException;

	boolean initService(String key, Object params);

	boolean startService(String key);

	void stopService(String key);

	void createHtmlRendererWithUri(long cookie, String uri, int width, int height, String backgroundColor);

	void createHtmlRendererWithHtml(long cookie, String html, int width, int height, String backgroundColor);

	void evaluateJsOnHtmlRenderer(long cookie, String js);

	void destroyHtmlRenderer(long cookie);

	void callHtmlRendererSetBackgroundColor(long cookie, String clearCss);

	void setHtmlRendererHidden(long cookie);

	void setHtmlRendererViewportSize(long cookie, int width, int height);

	void updateHtmlRendererTransformation(long cookie, float[] matrix);

	boolean isActivityFinishing();

	long getUsedMainMemory();

	void callOnPlatformClick(float x, float y);

	void modelLoad(long reference, String path);

	String getDeviceName();

}
