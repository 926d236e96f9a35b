/*
 * Declares the calls a gameplay engine accepts: surface and lifecycle events, per-frame drawing,
 * touch and key input, and view settings such as field of view, clipping and culling distances.
 */
package com.evvivo.architect;

interface GameplayInterface {
	public void setCullingDistance(float distance);
	public float getCullingDistance();
	/**
	 * Passes one touch point as x and y plus a pressed flag.
	 */
	public void SetTouch(float x, float y, boolean down);
	public void KeyPressed(int keycode);
	public void onDrawFrame();
	public void setResourcePath(String resourcePath);
	public void orientationChanged(int newRotation);
	public void onSurfaceChanged(int width, int height);
	public void onSurfaceCreated();

	public void onResume();
	public void onPause();
	public void onDestroy();

	public void setFieldOfView(float angleOfViewVertical);
	
	public void setFarClippingPlane(float distance);
	
	public void setDistanceBasedScalingParameters(float scalingInterval,
			float scalingTarget, float scalingFactor);
}
