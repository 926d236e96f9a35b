/*
 * Groups camera setup helpers behind a shared instance: reading a camera's mounting angle, turning
 * on continuous video focus when the camera offers it, rotating the preview to match the screen,
 * and reading a media player's audio session id. The methods keep no state, so they can be called
 * in any order.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.Surface;

import com.evvivo.tools.compatibility.CapsuleAPI;

public class CameraConfigHelper {

	private static CameraConfigHelper instance = null;

	public static final CameraConfigHelper getInstance() {
		if (CameraConfigHelper.instance == null) {
			CameraConfigHelper.instance = new CameraConfigHelper();
		}
		return CameraConfigHelper.instance;
	}

	/**
	 * Tells orientation of the camera
	 * 
	 * @param cameraIndex
	 *            the index of the camera
	 * @param cameraObject
	 *            not used
	 * @return The orientation of the given camera
	 */
	public int getCameraOrientation(int cameraIndex, Camera cameraObject) {
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraIndex, info);
		return info.orientation;
	}

	public void enableContinuousVideoFocus(final Camera.Parameters params) {
		// The mode is written only into this parameters object, and the camera uses it only once
		// the parameters are passed to Camera.setParameters.
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
	}

	public void setPreviewOrientation(Activity activity, int cameraId, Camera camera) {
		final int cameraOrientation = CapsuleAPI.getCameraDisplayOrientation(cameraId, camera);

		final int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// A rotation value other than the four constants leaves the angle at 0.
		int rotationAngle = 0;

		switch (deviceRotation) {
		case Surface.ROTATION_0:
			rotationAngle = 0;
			break;
		case Surface.ROTATION_90:
			rotationAngle = 90;
			break;
		case Surface.ROTATION_180:
			rotationAngle = 180;
			break;
		case Surface.ROTATION_270:
			rotationAngle = 270;
			break;
		}
		// Adding 360 keeps the dividend non-negative, because Java's % keeps the sign; e.g.
		// orientation 90 at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
		final int rotation = ((cameraOrientation - rotationAngle) + 360) % 360;
		camera.setDisplayOrientation(rotation);
	}

	public int getAudioSessionId(final MediaPlayer mp) {
		return mp.getAudioSessionId();
	}

}
