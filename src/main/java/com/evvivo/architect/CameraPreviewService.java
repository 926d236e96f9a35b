/*
 * Hosts the device camera in a FrameLayout whose own SurfaceView shows the preview while each
 * frame also goes to native code. setCameraParams stores the supported sizes, and onMeasure picks
 * previewSize from the measured size and reports it to native code. start() posts openCamera to
 * the UI thread and then calls onRotationChanged, which restarts the preview and sends a rotation
 * to native code. startPreview configures the parameters, queues one frame buffer, attaches the
 * surface and starts the preview, and onPreviewFrame passes each frame to the native Update and
 * returns its buffer. stop() clears the state, hides the surface and releases the camera.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

import com.evvivo.tools.compatibility.CapsuleAPI;
import unnamed.CameraHost;
import unnamed.SdkUtils;

@SuppressWarnings("deprecation")
class CameraPreviewService extends FrameLayout implements Camera.PreviewCallback, 
		SurfaceHolder.Callback, CameraHost {

	private final String TAG = "Preview";
	
	SurfaceView surfaceView;
	protected SurfaceHolder surfaceHolder;
	protected Camera.Size previewSize;
	List<Camera.Size> supportedPreviewSizes;
	protected Camera camera = null;
	/**
	 * Starts as STOPPED so that isStarted never calls equals on null; only the Runnable posted by
	 * start() sets STARTED.
	 */
	private PlatformService.State state = PlatformService.State.STOPPED;
	private int displayRotation;
	protected boolean previewStarted = false;
	/**
	 * Lets surfaceChanged restart the preview only once per start(); start clears it.
	 */
	protected boolean previewConfigured = false;
	/**
	 * Starts true, so openCamera may run before any surfaceCreated.
	 */
	private boolean surfaceAvailable = true;

	public CameraPreviewService(Context context, AttributeSet attrs) {
		super(context, attrs);
		createSurface(context);
	}

	public CameraPreviewService(Context context) {
		super(context);
		createSurface(context);
	}

	protected void createSurface(Context context) {
		surfaceView = new SurfaceView(context);

		addView(surfaceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	public void setCameraParams(Camera.Parameters params) {
		if (params != null) {
			supportedPreviewSizes = CapsuleAPI
					.getSupportedPreviewSizes(params);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int measuredWidth = this.getMeasuredWidth();
		final int measuredHeight = this.getMeasuredHeight();

		if (supportedPreviewSizes != null) {
			// The longer measured side is always used as the target width, so a 1080x1920 portrait
			// view targets width 1920.
			if (measuredWidth > measuredHeight) {
				previewSize = chooseClosestSize(supportedPreviewSizes,measuredWidth, measuredHeight);
			} else {
				previewSize = chooseClosestSize(supportedPreviewSizes,measuredHeight, measuredWidth);
			}

			UpdatePreviewSize(previewSize.width, previewSize.height);
			SetCoreRendering(false);
			SetCameraLandscape(SdkUtils.isDisplayRotated(getContext()));
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		surfaceAvailable = true;
		surfaceHolder = holder;
		openCamera();
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceAvailable = false;
	}

	/**
	 * Compares widths only and ignores height.
	 */
	private Camera.Size chooseClosestSize(final List<Camera.Size> sizes,
			final int width, final int height) {
		if (sizes == null) {
			return null;
		}
		
		
		double minDelta = Double.MAX_VALUE;
		int targetWidth = width;
		Camera.Size current = null;
		// prefer the smallest size that is at least as wide as the target
		for (Camera.Size size : sizes) {
			if (size.width - targetWidth < minDelta
					&& size.width - targetWidth >= 0) {
				minDelta = Math.abs(size.width - targetWidth);
				current = size;
			}
		}

		// No size is at least as wide as the target, so the widest one is the closest: for target
		// 2000 with widths 1280 and 1920, 1920 is chosen, while widths 1920 and 2560 would have
		// given 2560 in the first pass.
		if (current == null) {
			minDelta = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - targetWidth) < minDelta) {
					minDelta = Math.abs(size.width - targetWidth);
					current = size;
				}
			}
		}

		return current;
	}

	/**
	 * Maps display rotation 0 to 90, 90 to 0, 180 to -90 and 270 to 180, and leaves an unknown
	 * value at 0; the scale is always 1.0.
	 */
	@Override
	public void onRotationChanged(int rotation) {
		displayRotation = rotation;
		startPreview();
		int rot = 0;
		switch (displayRotation) {
		case Surface.ROTATION_0:
			rot = 90;
			break;
		case Surface.ROTATION_90:
			rot = 0;
			break;
		case Surface.ROTATION_180:
			rot = -90;
			break;
		case Surface.ROTATION_270:
			rot = 180;
			break;
		}
		updateMatrixValues(rot, 1.0f);
	}

	/**
	 * Unlike a one-shot start, each call with an open camera stops a running preview and
	 * reconfigures it. The cast requires the context to be an Activity.
	 */
	public void startPreview() {

		if (camera != null && getContext() != null && previewSize != null) {
			
			if (previewStarted){
				camera.stopPreview();
			}
			final Camera.Parameters parameters = configureParameters();

			CapsuleAPI.setCameraDisplayOrientation((Activity)this.getContext(), 0, camera);
			
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPreviewFormat(ImageFormat.NV21);

			// Only one 12-bits-per-pixel NV21 buffer is queued, so the next frame arrives only
			// after onPreviewFrame returns it.
			camera.addCallbackBuffer(new byte[previewSize.width
					* previewSize.height * 3 / 2]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.setParameters(parameters);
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
	 * Restarts the preview on the first surface change after start() while a camera is open.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (camera != null && !previewConfigured) {
			startPreview();
			previewConfigured = true;
		}

	}


	/**
	 * On any failure the camera is released and the field nulled, so a later surfaceCreated or
	 * start() can retry.
	 */
	private void openCamera() {
		if (camera == null && surfaceAvailable) {
			try {
				// open the camera
				camera = Camera.open();
				camera.setPreviewDisplay(surfaceHolder);
				// start the preview frame
				startPreview();
			} catch (Exception ex) {
				if (camera != null) {
					camera.release();
				}
				camera = null;
				Log.e(TAG, "Exception on Setting PreviewDisplay", ex);
			}
		}
	}
	

	
	/**
	 * Sets the string keys by display rotation: 0 gives portrait with rotation 90, 90 gives
	 * landscape with 0, 180 gives portrait with 270, and 270 gives landscape with 180. On ECLAIR
	 * only the orientation key is set.
	 */
	public Camera.Parameters configureParameters() {
		final int rotation = CapsuleAPI.displayGetRotation( ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		final Camera.Parameters parameters = camera.getParameters();
		switch (rotation) {
		 case Surface.ROTATION_90:
			 parameters.set("orientation", "landscape");
			 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR) {
				 parameters.set("rotation", 0);
			 }
			 
		     break;
		 case Surface.ROTATION_270:
			 parameters.set("orientation", "landscape");
			 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR) {
				 parameters.set("rotation", 180);
			 }
			break;
		 case Surface.ROTATION_0:
			 parameters.set("orientation", "portrait");
			 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR) {
				 parameters.set("rotation", 90);
			 }
			break;
		 case Surface.ROTATION_180:
			 parameters.set("orientation", "portrait");
			 if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR) {
				 parameters.set("rotation", 270);
			 }
			break;
		 }
		 return parameters;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
		// Preview is stopped only when the activity is finishing while started; the camera stays
		// held.
		if (getContext() instanceof Activity){
	    	if (((Activity)getContext()).isFinishing()){
		    	if (camera != null && state == PlatformService.State.STARTED){
		    		camera.stopPreview();
		    	}
		    }
		}
	}

	@Override
	public boolean start() {
		// The Runnable may run after the rotation update below, and then startPreview finds no
		// camera and only the native matrix update takes effect. If the context is not an
		// Activity, the state never becomes STARTED, yet the method still returns true.
		if (getContext() instanceof Activity){
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					surfaceView.setVisibility(View.VISIBLE);
					state = PlatformService.State.STARTED;
					openCamera();
					previewConfigured = false;	
				}
			});
		}
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		displayRotation = wm.getDefaultDisplay().getRotation();
		onRotationChanged(displayRotation);
		return true;
	}

	@Override
	public void stop() {
		// State and flag change at once, while hiding the surface is posted to the UI thread.
		state = PlatformService.State.STOPPED;
		previewStarted = false;
		if (getContext() instanceof Activity){
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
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
	public void destroy() {
		if(isStarted()) {
			this.stop();
		}
		previewStarted = false;
		previewConfigured = false;
		// Marks the surface available so that the next openCamera can proceed without a new
		// surfaceCreated.
		surfaceAvailable = true;
	}
	
	@Override
	public boolean isStarted() {
		return state.equals(PlatformService.State.STARTED);
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Update(data, data.length);
		this.camera.addCallbackBuffer(data);
	}

	private static native void Update(byte[] yuv, int dataLength);

	private static native void UpdatePreviewSize(int w, int h);

	private static native void updateMatrixValues(int rot, float scale);

	private static native void SetCoreRendering(boolean render);

	private static native void SetCameraLandscape(boolean landscape);

	@Override
	public boolean init(Object objectToInitService) {
		// Fails until onMeasure has chosen a size; it sends the same native calls as onMeasure,
		// with core rendering off.
		if (previewSize != null){
			UpdatePreviewSize(previewSize.width, previewSize.height);
			SetCoreRendering(false);
			SetCameraLandscape(SdkUtils.isDisplayRotated(getContext()));
			return true;
		}
		
		return false;
	}

	@Override
	public void addViewToLayout(View viewToBeAdded) {
		this.addView(viewToBeAdded);
	}

	@Override
	public View getView() {
		return this;
	}

}
