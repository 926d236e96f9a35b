package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.PlatformCamera;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

/**
 *	camera preview platform service
 */
public class CameraPreview extends FrameLayout implements CameraService, Camera.PreviewCallback, SurfaceHolder.Callback {

	private final String TAG = "Preview";

	/**
	 * the opened camera
	 */
	private Camera camera = null;
	
	private Camera presetCamera;

	/**
	 *  true while the camera preview is running
	 */
	private boolean	previewing = false;

	private boolean surfaceReady = false;
	private boolean surfaceAvailable = false;
	
	
	/**
	 * very simple state if this platform service has been started.
	 */
	private PlatformService.State state;	
	
	/**
	 * texture the camera preview is attached to
	 */
	private Object previewTexture;	
	
	/**
	 * camera preview SurfaceView
	 */
	SurfaceView surfaceView; 

	private SurfaceHolder surfaceHolder;
	
	/**
	 * supported preview sizes of the camera
	 */
	List<Camera.Size> supportedPreviewSizes;

	/**
	 * size used for the camera preview
	 */
	private Camera.Size previewSize;
	
	/**
	 * the preferred preview width
	 */
	private static int DEFAULT_WIDTH = 640;
	
	/**
	 * the preferred preview height
	 */
	private static int DEFAULT_HEIGHT = 480;

	private PlatformCamera platformCamera;

	/**
	 * construct a camera preview
	 * @param context the context where this is called on (usually the activity)
	 * @param camera a camera to use instead of opening one, may be null
	 */
	public CameraPreview(final Context context, Camera camera) {
		super(context);

		initSurfaceView(context);
		presetCamera = camera;
	}
	
	/**
	 * constructs a new surface view, that is bound to this instance
	 * @param context the application context
	 */
	private void initSurfaceView(Context context){
		surfaceView = new SurfaceView(context); 

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this); 
		
		// deprecated setting
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void prepareParameters(final Camera.Parameters params) {
		// default camera and default value
		if (params != null) {
			supportedPreviewSizes = params.getSupportedPreviewSizes();

			previewSize = findClosestSize(supportedPreviewSizes, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (changed && getChildCount() > 0) {
			int width = r - l;
			int height = b - t;

			// Work in landscape terms, width always at least height.
			if (height > width) {
				final int temp = width;
				width = height;
				height = temp;
			}

			int previewWidth = width;
			int previewHeight = height;
			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}

			final int wDiff = previewWidth - width;
			final int hDiff = previewHeight - height;

			if (wDiff < 0 || hDiff < 0) {
				// Scaling keeps the preview aspect; e.g. 640x480 into 1280x720 gives wDiff -640
				// and hDiff -240, so 1280x960.
				if (wDiff < hDiff) {
					final float mWidth = width;
					previewHeight = (int) (previewHeight * (mWidth / previewWidth));
					previewWidth = width;
				} else {
					final float mHeight = height;
					previewWidth = (int) (previewWidth * (mHeight / previewHeight));
					previewHeight = height;
				}
			}

			for (int i = 0; i < getChildCount(); i++) {
				final View child = getChildAt(i);
				// in portrait layout width and height are swapped
				if (getMeasuredHeight() > getMeasuredWidth()) {
					// Passes the sizes as right and bottom coordinates, so children are placed
					// from the origin.
					child.layout(l, t, previewHeight, previewWidth);
				}
				else {
					child.layout(l, t, previewWidth, previewHeight);
				}
			}
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {

		surfaceHolder = holder;
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		try {
			if (camera != null) {
				camera.setPreviewDisplay(surfaceHolder);
			}
		} catch (final IOException exception) {
			exception.printStackTrace();
		}
		surfaceAvailable = true;
		// A camera opens only once the surface exists; start() alone does not open it.
		openCamera();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceAvailable = false;
	}

	/**
	 * This method selects a size from all available sizes by the given values. It selects the size with the smallest
	 * sum of width and height differences.
	 * 
	 * @param sizes
	 *            the sizes list to search in
	 * @param prefWidth
	 *            the width that is preferred
	 * @param prefHeight
	 *            the height that is preferred
	 * @return the found size.
	 */
	private Camera.Size findClosestSize(final List<Camera.Size> sizes, final int prefWidth, final int prefHeight) {
		// Null when prepareParameters got null sizes; startCameraPreview then does nothing.
		if (sizes == null) {
			return null;
		}

		Camera.Size result = null;
		for (final Camera.Size size : sizes) {
			// An exact match wins at once; ties keep the earlier size.
			if ((size.width == prefWidth) && (size.height == prefHeight)) {
				return size;
			}
			if (result == null) {
				result = size;
			} else {
				final int totalPointsSize = Math.abs(size.width - prefWidth) + Math.abs(size.height - prefHeight);
				final int totalPointsResult = Math.abs(result.width - prefWidth) + Math.abs(result.height - prefHeight);

				if ((totalPointsSize < totalPointsResult)) {
					result = size;
				}
			}
		}
		return result;
	}

	
	@Override
	public void setOrientation(final int orientation) {
	}

	public void startCameraPreview() throws IOException {

		// Requires prepareParameters to have set previewSize, and skips if already previewing.
		if (camera != null &&
			getContext() != null &&
			(previewSize != null) &&
			!previewing )
		{
			// get the camera's parameter
			final Camera.Parameters params = camera.getParameters();

			params.setPreviewSize(previewSize.width, previewSize.height);

			// device specific parameters for the Nexus 4
			if (Build.MODEL.equalsIgnoreCase("Nexus 4"))
			{
				CameraCompat.configureNexus4Parameters(params);
			}
			
			CameraCompat.configureParameters(params);

			// install an error callback which is called when the camera stops operating when it is currently running
			camera.setErrorCallback(new Camera.ErrorCallback() {

				public void onError(int error, Camera camera) {
					// camera was stopped due to an error, release it

					if(CameraPreview.this.camera != null)
					{
						// Runs on the camera callback thread; this camera field is cleared so
						// later calls skip the released camera.
						CameraPreview.this.camera.release();
						CameraPreview.this.camera = null;
						CameraPreview.this.previewing = false;
					}
				}
			});

			// add two callback buffer objects (NV21 frame size)
			camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
			camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);

            camera.setPreviewCallbackWithBuffer(this);
            camera.setParameters(params);

            // Preview goes to an off-screen texture, so the SurfaceView is hidden afterwards.
            previewTexture = CameraCompat.createPreviewTexture();
            CameraCompat.setPreviewTexture(camera, previewTexture);
			camera.startPreview();

			previewing = true;

			// hide the surface view
			 surfaceView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (!surfaceReady) {
			surfaceReady = true;

		}
	}

	/**
	 * opens the camera and starts the preview once the surface is available
	 */
	private void openCamera(){
		
		if(surfaceAvailable && camera==null) {
			try{
				camera = resolveCamera();

				// A preset camera is used only once; later opens call Camera.open().
				presetCamera = null;

				startCameraPreview();
			}catch(Exception e){
				// Releases a half set-up camera so the next surfaceCreated can retry.
				if (camera != null) {
					camera.release();
				}
				camera = null;
				Log.e(TAG, "Exception on setting up Camera", e);
			}
		}
	}
	
	/**
	 * @return the preset camera if given, otherwise a newly opened camera
	 */
	private Camera resolveCamera() {
		if (presetCamera != null) {
			return presetCamera;
		}
		return Camera.open();
	}
	
	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

		// release the camera when the activity is finishing
		if(getContext() instanceof Activity && ((Activity)getContext()).isFinishing() && camera != null && state == PlatformService.State.STARTED) {
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewing = false;
			camera.release();
			camera = null;
		}
	}

	private void attachSurfaceView() {
		if(surfaceView.getParent() == null)
		{
			addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// re-insert the surface view behind a GL surface view
		else
		{

			removeView(surfaceView);

			int index = -1;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof GLSurfaceView) {
					// The view is re-added once, after the first GLSurfaceView found, or last if
					// there is none.
					index = i + 1;
					break;
				}
			}
			addView(surfaceView, index,  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		surfaceView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean start() {
		
		//if the camera is not null then it is already started
		if( ( camera != null)) 
		{
			return false;
		}
		
		this.state = PlatformService.State.STARTED;
		// Without an Activity context the state reads STARTED but no camera opens.
		if(getContext() instanceof Activity) {
			((Activity)getContext()).runOnUiThread(new Runnable(){
	
				@Override
				public void run() {
					
					attachSurfaceView();
					openCamera();					
				}
			});	
		}		

		return true;
	}

	@Override
	public void stop() {

		this.state = PlatformService.State.STOPPED;

		if(camera != null) {
			// stop the executed callback to the java method!
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewing = false;
			camera.release();
			camera = null;
		}
	}

	@Override
	public void reset() {
		
		if(isStarted()) {
			stop();
		}
		
		previewing = false;
		surfaceReady = false;
		// Treats the surface as available so the next start opens the camera without waiting for
		// surfaceCreated.
		surfaceAvailable = true;
	}
	
	@Override
	public String getServiceName() {
	
		return "camera";
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		if (platformCamera != null) {
			platformCamera.processFrame(data, data.length);
		}
		// Hands the buffer back to the camera queue; without it the two buffers run out and frames
		// stop. It fails if the camera was released.
		this.camera.addCallbackBuffer(data);
	}
	
	@Override
	public boolean configure(final Object config) {

		// Needs previewSize from prepareParameters and a platform camera set beforehand.
		final boolean didConfigure = previewSize != null && platformCamera != null;
		
		if (didConfigure) {
			platformCamera.setFrameSize(this.previewSize.width, this.previewSize.height);
			platformCamera.setEnabled(true);
			platformCamera.setLandscapeDisplay(EvvivoUtils.isLandscapeDisplay(this.getContext()));
		}

		return didConfigure;
	}

	@Override
	public boolean isStarted() {
		
		return state == PlatformService.State.STARTED;	
	}

	@Override
	public void addViewToLayout(View v) {
		addView(v);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setPlatformCamera(final PlatformCamera cam) {
		this.platformCamera = cam;
		
	}
}
