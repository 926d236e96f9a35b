/*
 * Declares the callbacks that one implementing object must provide, grouped under comment headers:
 * alert, bitmap and image loading, JavaScript, tracker and target-object events, location, sound
 * and video, HTML renderer control, diagnostics, platform services and activity state. Some of
 * them return data to the caller, such as int arrays for circle bitmaps, a byte-order flag, int
 * results from the play methods and a boolean click result.
 */
package unnamed;

import com.evvivo.architect.BitmapDataWithSize;
import com.evvivo.architect.StyleOptionsCircle;
import com.evvivo.architect.StyleOptionsFont;

import java.lang.reflect.InvocationTargetException;

public interface ArchitectCallbacks {

	// Android-internal callbacks

	void onJsAlert(String message);


	// Data loading callbacks

	int[] createCircleBitmapAsByteArray(StyleOptionsCircle options);

	/**
	 * Returns a BitmapDataWithSize instead of the bare int array that the circle bitmap method
	 * returns.
	 */
	BitmapDataWithSize createTextBitmapAsByteArray(String text, StyleOptionsFont options);

	boolean getEndian();

	void loadImage(long imageId, String url);


	// Javascript callbacks

	void callJavaScript(String js);


	// Tracker and TargetObject callbacks

	void trackerLoadCallback(long trackerId, String trackerUrl);

	void onClick(long targetObjectId);

	/**
	 * This is the only tracker or target-object callback that returns a value to its caller.
	 */
	boolean onDrawableClick(long drawableIdentifier);

	void onFinishedLoadingImage(long drawableIdentifier);

	void onEnterFieldOfVision(long targetObjectId);

	void onExitFieldOfVision(long targetObjectId);


	// Location Update callbacks

	void onLocationChanged(long locationObjectId, double latitude, double longitude, Double altitude);


	// Sound callbacks

	void soundPauseCallback(int soundId);

	void soundResumeCallback(int soundId);

	void soundDestroyCallback(String path);

	void soundLoadUrlCallback(String path);

	/**
	 * The play methods return an int, while pause, resume and stop take an int soundId; destroy,
	 * load and the play variants take the path string instead.
	 */
	int soundPlayCallback(String path);

	int soundPlayLoopCallback(String path, int loops);

	void startVideoPlayerCallback(String url);

	void soundStopCallback(int soundId);

	int soundInstantPlayCallback(String path);

	int soundInstantPlayLoopCallback(String path, int loops);


	// Html renderer callbacks

	void createHtmlRendererWithUri(long drawableId, String uri, int width, boolean keepAlive, String backgroundColor);

	void createHtmlRendererWithHtml(long drawableId, String html, int width, boolean keepAlive, String backgroundColor);

	void evaluateJsOnHtmlRenderer(long drawableId, String js);

	void updateHtmlRenderer(long drawableId);

	void destroyHtmlRenderer(long drawableId);

	void callHtmlRendererSetBackgroundColor(long drawableId, String rgba);


	// Diagnostics callbacks

	void log(int techLevel, String msg);

	/**
	 * Declares the checked InvocationTargetException, so callers must catch or declare it.
	 */
	void nativeWorldCrashed(String stack) throws InvocationTargetException;


	// Platform service callbacks

	boolean startService(String serviceName);

	void stopService(String serviceName);


	// Others

	String getNativeLibraryPath();

	boolean isActivityFinishing();

}
