/*
 * Shows the camera preview on a surface view and keeps preview size and the platform camera's
 * matrix in step with the display. start() shows the view and opens the camera on the UI thread.
 * It then passes the display rotation to setDisplayRotation, which restarts the preview and
 * updates the matrix. startPreview() does nothing until a camera and a previewSize exist, and
 * onMeasure supplies the size. stop() hides the view and releases the camera.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evvivo.tools.compatibility.CameraCompatibility;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

class CameraPreviewSurface extends CameraPreviewBase {

	private int rotation = 0;

	public CameraPreviewSurface(ArchitectView architectView, Context context) {
		super(architectView, context);
		initSurfaceView(context);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();

		// The longer measured side is passed first, so a 1080x1920 portrait view asks for the best
		// size near 1920x1080.
		if (supportedPreviewSizes != null && platformCamera != null) {

			if (width > height) {
				previewSize = findBestPreviewSize(supportedPreviewSizes,
						width, height);
			} else {
				previewSize = findBestPreviewSize(supportedPreviewSizes,
						height, width);
			}

			platformCamera.UpdatePreviewSize(previewSize.width,
					previewSize.height);

			// Matches isCoreRendering() returning false, and mirroring is enabled only for the
			// front camera.
			platformCamera.SetCoreRendering(false);

			boolean cameraLandscape = DeviceInfo.isCameraLandscape(getContext());

			platformCamera.SetCameraLandscape(cameraLandscape);
			platformCamera.SetCameraMirrored(
					architectView.getCurrentCamera()
							== StartupConfiguration.CameraPosition.FRONT);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void setDisplayRotation(int rotation) {
		this.rotation = rotation;
		// The preview restarts first so the camera orientation follows the new rotation; the
		// matrix gets a different angle, e.g. ROTATION_0 gives 90 and ROTATION_180 gives -90, with
		// scale 1 in every case.
		startPreview();

		int degrees;
		int scale;

		switch (this.rotation) {
		case Surface.ROTATION_0:
			degrees = 90;
			scale = 1;
			break;
		case Surface.ROTATION_90:
			degrees = 0;
			scale = 1;
			break;
		case Surface.ROTATION_180:
			degrees = -90;
			scale = 1;
			break;
		case Surface.ROTATION_270:
			degrees = 180;
			scale = 1;
			break;
		default:
			degrees = 0;
			scale = 1;
		}

		if (platformCamera != null) {
			platformCamera.updateMatrixValues(degrees, scale);
		}
	}

	@Override
	public void startPreview() {
		if (camera != null && getContext() != null && previewSize != null) {

			// A running preview is stopped and its callback detached before its parameters are
			// changed.
			if (previewStarted) {
				camera.stopPreview();
				camera.setPreviewCallbackWithBuffer(null);
			}

			Camera.Parameters params = configureParameters();
			// Assumes the context is an Activity.
			CameraCompatibility.setCameraDisplayOrientation((Activity) getContext(),
					cameraId,
					camera);

			supportedPreviewSizes = params.getSupportedPreviewSizes();
			previewSize = findBestPreviewSize(supportedPreviewSizes,
					getIdealWidth(), getIdealHeight());
			params.setPreviewSize(previewSize.width, previewSize.height);

			CameraCompatibility.configureParameters(params);
			// One buffer for a 12-bit-per-pixel YUV frame: 640x480 needs 640*480*3/2 = 460800
			// bytes.
			camera.addCallbackBuffer(new byte[previewSize.width
					* previewSize.height * 3 / 2]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setParameters(params);

			// A failure here is only printed; the preview is still started and flagged.
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			previewStarted = true;
		}
	}

	/**
	 * Reads the display rotation itself, not the field, and sets the "orientation" and "rotation"
	 * keys; any other rotation value sets neither. The caller applies the result with
	 * setParameters.
	 */
	public Camera.Parameters configureParameters() {
		WindowManager mgr = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		int rotation = display.getRotation();

		Camera.Parameters cameraParameters = camera.getParameters();

		switch (rotation) {
		case Surface.ROTATION_0:
			cameraParameters.set("orientation", "portrait");
			cameraParameters.set("rotation", 90);
			break;
		case Surface.ROTATION_90:
			cameraParameters.set("orientation", "landscape");
			cameraParameters.set("rotation", 0);
			break;
		case Surface.ROTATION_180:
			cameraParameters.set("orientation", "portrait");
			cameraParameters.set("rotation", 270);
			break;
		case Surface.ROTATION_270:
			cameraParameters.set("orientation", "landscape");
			cameraParameters.set("rotation", 180);
			break;
		}

		return cameraParameters;
	}

	@Override
	public void onPause() {
		Context ctx = getContext();
		// Stops the preview only for a finishing activity while started; the camera stays open
		// until stop().
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			if (camera != null) {
				if (state == PlatformService.State.STARTED) {
					camera.stopPreview();
				}
			}
		}
	}

	@Override
	public boolean start() {
		// The open is posted, so the rotation below is applied at once, possibly before a camera
		// exists. Nothing is posted unless the context is an Activity.
		Context ctx = getContext();
		if (ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					surfaceView.setVisibility(View.VISIBLE);
					state = PlatformService.State.STARTED;

					startCamera();

					surfaceSized = false;
				}
			});
		}

		WindowManager mgr = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		rotation = display.getRotation();
		setDisplayRotation(rotation);
		return true;
	}

	@Override
	public void stop() {
		state = PlatformService.State.STOPPED;

		previewStarted = false;
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Hiding is posted, while the camera below is released at once on the calling
					// thread.
					surfaceView.setVisibility(View.INVISIBLE);
				}
			});
		}

		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	protected boolean isCoreRendering() {
		return false;
	}

	@Override
	protected int getIdealHeight() {
		return getMeasuredHeight();
	}

	@Override
	protected int getIdealWidth() {
		return getMeasuredWidth();
	}
}
