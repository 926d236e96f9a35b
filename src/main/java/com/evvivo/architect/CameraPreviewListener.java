/*
 * Callbacks a camera preview uses to report the camera opened, released, or aborted.
 */
package com.evvivo.architect;

import android.hardware.Camera;

public interface CameraPreviewListener {

	public void onCameraOpen(final Camera camera);

	public void onCameraReleased();
	
	public void onCameraOpenAbort();

}
