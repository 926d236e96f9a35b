/*
 * Feeds camera frames to a SurfaceTexture and callback buffers, with isCoreRendering reporting
 * true, while keeping a preview view in the layout. start() sets the state and, on the UI thread,
 * attaches the view and opens the camera. If a stop() arrived first, the listener gets
 * onCameraOpenAbort instead. startPreview() configures and starts the open camera and reports
 * onCameraOpen. releaseCamera(), called from onPause and stop(), frees it and reports
 * onCameraReleased.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.tools.compatibility.CameraCompatibility;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

class CameraPreviewTexture extends CameraPreviewBase {

	/**
	 * Requested size, 640x480 or 320x240 under reduced preview, matched against supported sizes by
	 * findBestPreviewSize.
	 */
	static private int IDEAL_WIDTH = 640;
	static private int COMPAT_WIDTH = 320;
	static private int IDEAL_HEIGHT = 480;
	static private int COMPAT_HEIGHT = 240;

	private CameraPreviewListener listener = null;
	/**
	 * openAborted marks a stop before the posted open ran; pausedWhileRunning marks a camera
	 * released by onPause.
	 */
	private boolean openAborted = false;
	private boolean pausedWhileRunning = false;
	private Object surfaceTexture;

	public CameraPreviewTexture(ArchitectView architectView, Context context) {
		super(architectView, context);
		initSurfaceView(context);
		this.listener = architectView;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		if (changed && getChildCount() > 0) {

			int layoutW = right - left;
			int layoutH = bottom - top;

			// Works in landscape terms, and the preview takes the layout size until a previewSize
			// exists.
			if (layoutH > layoutW) {
				// portrait
				int temp = layoutH;
				layoutH = layoutW;
				layoutW = temp;
			}

			int previewW = layoutW;
			int previewH = layoutH;

			if (this.previewSize != null) {
				previewW = this.previewSize.width;
				previewH = this.previewSize.height;
			}

			final int diffH = previewH - layoutH;
			final int diffW = previewW - layoutW;
			// A preview smaller than the layout is scaled up along the side short by more pixels:
			// layout 1920x1080 and preview 640x480 give diffW -1280, diffH -600, ratio 3, preview
			// 1920x1440.
			if (diffW < 0 || diffH < 0) {
				if (diffW < diffH) {
					final float ratio = ((float) layoutW / previewW);
					previewW = layoutW;
					previewH = (int) (previewH * ratio);
				} else {
					final float ratio = ((float) layoutH / previewH);
					previewH = layoutH;
					previewW = (int) (previewW * ratio);
				}
			}

			for (int i = 0; i < getChildCount(); i++) {

				final View child = getChildAt(i);
				// The size is passed as right and bottom edges, swapped back when the view is
				// taller than wide.
				if (getMeasuredHeight() > getMeasuredWidth()) {
					child.layout(left, top, previewH, previewW);
				} else {
					child.layout(left, top, previewW, previewH);
				}
			}

		}

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void setDisplayRotation(int rotation) {
		// display rotation is ignored by this preview implementation
	}

	@Override
	public void startPreview() throws IOException {
		// Repeated calls do nothing while a preview runs.
		if (camera != null && !previewStarted) {
			Camera.Parameters parameters = camera.getParameters();

			supportedPreviewSizes = parameters.getSupportedPreviewSizes();
			previewSize = findBestPreviewSize(supportedPreviewSizes,
					getIdealWidth(), getIdealHeight());
			parameters.setPreviewSize(previewSize.width, previewSize.height);

			if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
				parameters.setRecordingHint(true);
			} else if (CameraCompatibility.useReducedPreview()) {
				// Fps values are in thousandths, so this fixes 30 fps.
				parameters.setPreviewFpsRange(30000, 30000);
			}
			CameraCompatibility.configureParameters(parameters);

			// A camera error releases the camera without notifying the listener.
			camera.setErrorCallback(new Camera.ErrorCallback() {
				public void onError(int error, Camera camera) {
					if (CameraPreviewTexture.this.camera != null) {
						CameraPreviewTexture.this.camera.release();
						CameraPreviewTexture.this.camera = null;
						CameraPreviewTexture.this.previewStarted = false;
					}
				}
			});

			// Two buffers of width*height*3/2 bytes, 460800 for 640x480, so a second frame has a
			// buffer while the first is held.
			camera.addCallbackBuffer(new byte[previewSize.width
					* previewSize.height * 3 / 2]);
			camera.addCallbackBuffer(new byte[previewSize.width
					* previewSize.height * 3 / 2]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setParameters(parameters);
			surfaceTexture = new SurfaceTexture(10);
			camera.setPreviewTexture((SurfaceTexture) surfaceTexture);
			camera.startPreview();
			previewStarted = true;
			// Frames go to the SurfaceTexture, so the preview view is hidden once the preview
			// runs.
			surfaceView.setVisibility(View.INVISIBLE);
			if (listener != null) {
				listener.onCameraOpen(camera);
			}
		}
	}

	/**
	 * Stops the preview, releases the camera and notifies the listener.
	 */
	public void releaseCamera() {
		// Dereferences camera, so a camera must be open; onPause and stop() check first.
		camera.setPreviewCallbackWithBuffer(null);
		camera.stopPreview();
		previewStarted = false;
		camera.release();
		camera = null;
		pendingCamera = null;
		if (listener != null) {
			listener.onCameraReleased();
		}
	}

	@Override
	public void onPause() {
		if (getContext() instanceof Activity
				&& state == PlatformService.State.STARTED) {
			if (camera != null) {
				releaseCamera();
				pausedWhileRunning = true;
			}
		}
	}

	private void attachPreviewView() {
		// An attached view is removed before re-adding, since a view cannot have two parents;
		// index -1 appends it last.
		if (surfaceView.getParent() == null) {
			addView(surfaceView, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			removeView(surfaceView);
			int index = -1;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof GLSurfaceView) {
					// Puts the preview view directly above the first GLSurfaceView child, or last
					// if there is none.
					index = i + 1;
					break;
				}
			}
			addView(surfaceView, index, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		surfaceView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean start() {
		// The state becomes started even when an open camera makes this return false.
		state = PlatformService.State.STARTED;
		if (camera != null) {
			return false;
		}
		// Clearing both flags here means only a stop() before the posted run can abort this open.
		pausedWhileRunning = false;
		openAborted = false;
		Context ctx = getContext();
		if (ctx instanceof Activity) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CameraPreviewTexture.this.attachPreviewView();
					if (!openAborted) {
						startCamera();
					} else {
						if (listener != null) {
							listener.onCameraOpenAbort();
						}
					}
				}
			});
		}
		return true;
	}

	@Override
	public void stop() {
		state = PlatformService.State.STOPPED;

		if (camera != null) {
			Log.i(TAG, "Stopping preview");
			releaseCamera();
		} else {
			// A camera already released by onPause does not count as an abort.
			if (!pausedWhileRunning) {
				// A stop that arrives before the camera opens makes the pending start report
				// onCameraOpenAbort. The next start() resets openAborted.
				openAborted = true;
			}
		}
	}

	@Override
	protected boolean isCoreRendering() {
		return true;
	}

	@Override
	protected int getIdealHeight() {
		if (CameraCompatibility.useReducedPreview()) {
			return COMPAT_HEIGHT;
		}
		return IDEAL_HEIGHT;
	}

	@Override
	protected int getIdealWidth() {
		if (CameraCompatibility.useReducedPreview()) {
			return COMPAT_WIDTH;
		}
		return IDEAL_WIDTH;
	}
}
