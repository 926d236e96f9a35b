/*
 * Shows the live camera preview in a frame layout whose first child is a full-size SurfaceView.
 * The preview size is chosen in onMeasure from the sizes recorded by setCameraParams, and onLayout
 * resizes the children to keep that size's aspect ratio. The camera is opened in onResume and tied
 * to the surface in attachPreviewDisplay, which works only once both exist; so whichever of
 * onResume and surfaceCreated comes second makes the link. changeCameraLayout then stops the
 * preview, applies rotation and preview size, and starts it again. The flags previewStarted,
 * layoutApplied and surfaceValid carry this order between the SurfaceHolder callbacks and the
 * lifecycle calls.
 */
package com.evvivo.tools.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvivo.tools.services.PlatformService.State;

import java.util.List;

import com.evvivo.tools.compatibility.CapsuleAPI;
import unnamed.CameraHost;

public class CameraPreview extends FrameLayout implements
		SurfaceHolder.Callback, CameraHost {

	/**
	 * The first child, added in initView; its holder's callbacks drive when the camera gets
	 * attached.
	 */
	SurfaceView mSurfaceView;
	private static final String LOG_TAG = "Preview";
	/**
	 * Stays null until setCameraParams gets non-null parameters; while null, onMeasure picks no
	 * preview size.
	 */
	List<Size> mSupportedPreviewSizes;
	protected SurfaceHolder mHolder;
	/**
	 * Chosen in onMeasure; changeCameraLayout does nothing while it is null, and onLayout then
	 * keeps the view's own size.
	 */
	protected Size mPreviewSize;
	private State state = State.STARTED;

	protected Camera mCamera;
	/**
	 * Tells changeCameraLayout whether stopPreview must be called before the camera is
	 * reconfigured.
	 */
	protected boolean previewStarted = false;
	/**
	 * Makes surfaceChanged apply the camera layout only once after each onResume; onResume and
	 * destroy reset it.
	 */
	protected boolean layoutApplied = false;
	/**
	 * False from surfaceDestroyed until the next surfaceCreated; attachPreviewDisplay does nothing
	 * while it is false.
	 */
	private boolean surfaceValid = true;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);

	}

	public CameraPreview(Context context) {
		super(context);
		initView(context);

	}

	protected void initView(Context context) {
		state = State.STARTED;
		mSurfaceView = new SurfaceView(context);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		addView(mSurfaceView, new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Older Android releases need the push-buffer type for a camera preview surface; newer
		// releases ignore it.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void setCameraParams(Camera.Parameters parameters) {
		// A null argument keeps the previously recorded list.
		if (parameters != null) {
			mSupportedPreviewSizes = CapsuleAPI.getSupportedPreviewSizes(parameters);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		// The longer measured side is always passed as the target width, so sizes are matched in
		// landscape terms; for example, a 720x1280 portrait view searches with width 1280.
		if (mSupportedPreviewSizes != null) {
			if (width >= height) {
				mPreviewSize = findBestSize(mSupportedPreviewSizes, width,
						height);
			} else {
				mPreviewSize = findBestSize(mSupportedPreviewSizes, height,
						width);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// every pass places the children, else the frame layout's own placement would stand
		if (getChildCount() > 0) {
			int w = r - l;
			int h = b - t;
			if (h > w) {
				int temp = w;
				w = h;
				h = temp;
			}
			int previewWidth = w;
			int previewHeight = h;
			if (mPreviewSize != null) {
				previewWidth = mPreviewSize.width;
				previewHeight = mPreviewSize.height;
			}
			int heightOffset = previewHeight - h;
			int widthOffset = previewWidth - w;
			// If the preview is at least as large as the view on both sides, it is used unchanged
			// and overflows the view. Otherwise it is scaled to whichever side falls shorter.
			// Example: view 1280x720 with preview 1024x768 gives offsets -256 and 48, so it is
			// scaled to width 1280, giving 1280x960. With preview 1280x600, the offsets are 0 and
			// -120, so it is scaled to height 720, giving 1536x720.
			if (widthOffset >= 0 && heightOffset >= 0) {
			} else if (widthOffset < heightOffset) {
				previewHeight = (int) (previewHeight * ((float) w / previewWidth));
				previewWidth = w;

			} else {
				previewWidth = (int) (previewWidth * ((float) h / previewHeight));
				previewHeight = h;
			}
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Each child is pinned to the top-left corner; in a portrait view the landscape
				// size is swapped.
				if (getMeasuredHeight() > getMeasuredWidth()) {
					child.layout(0, 0, previewHeight, previewWidth);
				} else {
					child.layout(0, 0, previewWidth, previewHeight);

				}

			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		surfaceValid = true;
		// The camera is attached here only if onResume has already opened it.
		attachPreviewDisplay();

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only marks the surface as gone; the camera stays open until onPause.
		surfaceValid = false;
	}

	/**
	 * Picks the narrowest size that is at least w wide, or else the size
	 * whose width is closest to w.
	 */
	private Size findBestSize(List<Size> sizes, int w, int h) {
		Size optimalSize = null;
		// Ties keep the first size found, because the comparisons are strict. Example with widths
		// 640, 1280 and 1920: a target of 1000 gives 1280 from the first loop, and a target of
		// 2000 finds nothing there, so the second loop gives 1920.
		if (sizes == null)
			return null;
		double minDiff = Double.MAX_VALUE;
		int targetWidth = w;
		for (Size size : sizes) {
			if (size.width - targetWidth < minDiff
					&& size.width - targetWidth >= 0) {
				optimalSize = size;
				minDiff = Math.abs(size.width - targetWidth);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.width - targetWidth) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
		}
		return optimalSize;
	}

	@Override
	public void onRotationChanged(final int rotation) {
		// The rotation value is not used; the display's current rotation is read again in
		// setDisplayRotation.
		changeCameraLayout();
	}

	public void changeCameraLayout() {
		// Needs an open camera, a context and a chosen preview size; the context is then cast to
		// Activity, so it must be one.
		if (mCamera == null || getContext() == null || mPreviewSize == null) {
			return;
		}
		// The preview is stopped first because the camera API expects it to be stopped before the
		// preview size changes.
		if (previewStarted) {
			mCamera.stopPreview();
		}
		Camera.Parameters parameters = setDisplayRotation();
		CapsuleAPI.setCameraDisplayOrientation(((Activity) getContext()), 0, mCamera);
		{
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			// Exceptions from these camera calls go to the caller; attachPreviewDisplay catches
			// them.
			mCamera.setParameters(parameters);
			mCamera.startPreview();
			previewStarted = true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Later surface size changes do not reapply the layout until the next onResume resets
		// layoutApplied.
		if (mCamera != null && !layoutApplied) {
			changeCameraLayout();
			layoutApplied = true;
		}
	}

	private void attachPreviewDisplay() {
		if (mCamera != null && surfaceValid) {
			// Any failure, including one thrown by changeCameraLayout, releases the camera and
			// sets it to null, so the next onResume opens it again.
			try {
				mCamera.setPreviewDisplay(mHolder);
				changeCameraLayout();
			} catch (Exception exception) {
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
				Log.e(LOG_TAG, "Exception on Setting PreviewDisplay", exception);
			}
		}

	}

	@Override
	public void onResume() {
		if (mCamera == null) {

			// Camera.open() opens the first back-facing camera and returns null if the device has
			// none.
			mCamera = Camera.open();
			attachPreviewDisplay();
		}
		// Reset even when the camera was already open, so the next surfaceChanged applies the
		// layout again.
		layoutApplied = false;

	}

	@Override
	public void onPause() {
		if (mCamera != null) {
			mCamera.stopPreview();
			previewStarted = false;
			// Releasing here frees the camera for other apps; the field is set to null so onResume
			// opens it again.
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Only builds the parameters from the current display rotation; the caller must pass them to
	 * setParameters. Display rotations 0, 90, 180 and 270 map to camera rotations 90, 0, 270 and
	 * 180. The rotation key is skipped on API level ECLAIR_MR1, and an unknown rotation leaves the
	 * parameters unchanged.
	 */
	public Camera.Parameters setDisplayRotation() {
		int rotation = CapsuleAPI.displayGetRotation(((WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		Camera.Parameters parameters = mCamera.getParameters();
		switch (rotation) {
		case Surface.ROTATION_0:
			parameters.set("orientation", "portrait");
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
				parameters.set("rotation", 90);
			}
			break;
		case Surface.ROTATION_90:
			parameters.set("orientation", "landscape");
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
				parameters.set("rotation", 0);
			}
			break;
		case Surface.ROTATION_180:
			parameters.set("orientation", "portrait");
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
				parameters.set("rotation", 270);
			}
			break;
		case Surface.ROTATION_270:
			parameters.set("orientation", "landscape");
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ECLAIR_MR1) {
				parameters.set("rotation", 180);
			}
			break;
		default:
			break;
		}
		return parameters;
	}

	@Override
	public boolean start() {
		// The work is posted to the UI thread, so the camera opens after this returns. If the
		// context is not an Activity, nothing happens, but true is still returned.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSurfaceView.setVisibility(View.VISIBLE);
					state = State.STARTED;
					onResume();

				}
			});
		}
		return true;
	}

	@Override
	public void stop() {
		if (getContext() instanceof Activity) {
			// If the activity is finishing, the method returns before changing state or releasing
			// the camera.
			if (((Activity) getContext()).isFinishing()) {
				return;
			}
			((Activity) getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mSurfaceView.setVisibility(View.INVISIBLE);
				}
			});
		}
		// Unlike the hiding posted above, the state change and camera release run at once on the
		// calling thread.
		state = State.STOPPED;
		onPause();

	}

	/**
	 * Only resets the flags; the camera is released in onPause, not here.
	 */
	@Override
	public void destroy() {
		previewStarted = false;
		layoutApplied = false;
		surfaceValid = true;

	}

	@Override
	public boolean isStarted() {
		return state.equals(State.STARTED);
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public boolean init(Object options) {
		return true;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void addViewToLayout(View view) {
		// Views added here come after the surface view, so the frame layout draws them on top of
		// the preview.
		addView(view);

	}

}
