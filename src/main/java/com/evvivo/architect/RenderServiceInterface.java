package com.evvivo.architect;

import com.evvivo.tools.services.PlatformService;

import unnamed.VideoLifecycle;

/*package*/ interface RenderServiceInterface extends PlatformService {

	/**
	 * Sets the distance of the back clipping plane.
	 *
	 * @param cullingDistance far plane distance
	 */
	void setCullingDistance(float cullingDistance);

	/**
	 * Get the current far clipping plane distance.
	 *
	 * @return current far plane distance
	 */
	float getCullingDistance();

	void orientationChanged(int internalDeviceOrientation);

	void setRenderListener(VideoLifecycle player);

	// forces surface recreation
	void invalidateSurface();

	/**
	 * Takes int sizes with the same _pt suffix as the HTML renderer callbacks in
	 * IArchitectCallbackListener.
	 */
	void surfaceChangedNative(int width_pt, int height_pt);
}
