package com.evvivo.tools.listener;

/**
 * Receives the orientation changes that {@link OrientationManager} dispatches.
 */
public interface OrientationListener {

	/**
	 * Both angle callbacks pass Surface.ROTATION_ constants, not degrees.
	 */
	void onRelativeDeviceOrientationChanged(int angle);

	/**
	 * Called on every worker pass, and the accuracy argument holds an angle in radians.
	 */
	void onDeviceAlignmentChanged(float[] rotationMatrix, float accuracy);

	void onCompassAccuracyChanged(int accuracy);

	void onAbsoluteDeviceOrientationChanged(int angle);
}
