/*
 * Hosts the device camera inside a FrameLayout and feeds every preview frame to native code.
 * start() posts attachSurfaceView and openCamera to the UI thread, and surfaceCreated also calls
 * openCamera, which proceeds only once the surface exists and no camera is held. openCamera then
 * calls startPreview, which needs the previewSize chosen earlier by setCameraParams and sends the
 * preview to a texture from CapsuleAPI. onPreviewFrame passes each frame to the native Update and
 * hands the buffer back. stop() releases the camera, and destroy() stops it when started and
 * resets the flags.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.List;

import com.evvivo.tools.compatibility.CapsuleAPI;
import unnamed.CameraHost;
import unnamed.SdkUtils;

class CameraPreviewAR extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback, CameraHost {
	
	private final String TAG = "Preview";
	
	SurfaceView surfaceView;   
	protected SurfaceHolder surfaceHolder;
	protected Camera.Size previewSize;
	List<Camera.Size> supportedPreviewSizes;
	protected Camera camera = null;
	protected boolean previewStarted = false;
	protected boolean surfaceSized = false;
	private boolean surfaceAvailable = false;
	/**
	 * Set to STARTED by start() and to STOPPED only by stop() while a camera is held; isStarted
	 * and onPause read it.
	 */
	private PlatformService.State state;
	
	private Object surfaceTexture;
	
	/**
	 * Target size for chooseClosestSize; an exact 640x480 match is taken when the camera lists
	 * one.
	 */
	private static int DEFAULT_WIDTH = 640;
	private static int DEFAULT_HEIGHT = 480;
	
	public CameraPreviewAR(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    createSurface(context);
	}

	public CameraPreviewAR(Context context) {
	    super(context);
	    createSurface(context);
	}

	protected void createSurface(Context context) {
	    surfaceView = new SurfaceView(context);
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	public void setCameraParams(Camera.Parameters params) {
	    if (params != null) {
	        supportedPreviewSizes = params.getSupportedPreviewSizes();
	        previewSize = chooseClosestSize(supportedPreviewSizes, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	    }
	}
	

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);

		// every pass places the children, else the frame layout's own placement would stand
		if (getChildCount() > 0) {

			int width = r - l;
			int height = b - t;

			// use landscape dimensions
			if ( height > width ) {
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

			int diffH = previewHeight - height;
			int diffW = previewWidth - width;
			// When the preview is smaller than the view in either dimension, it is scaled up by
			// the ratio of the dimension that falls shorter, keeping its aspect ratio, so the
			// other side may exceed the view. For a 1920x1080 view and a 640x480 preview, diffW is
			// -1280 and diffH is -600, so the height becomes 480*3.0=1440 and the width 1920. The
			// compound assignment truncates the float result to int.
			if (diffW < 0 || diffH < 0) {
				if (diffW < diffH) {
					previewHeight *= (float) width / previewWidth;
					previewWidth = width;
				} else {
					previewWidth *= (float) height / previewHeight;
					previewHeight = height; 
				}
			}

			for (int i = 0; i < getChildCount(); i++) {
				final View child = this.getChildAt(i);

				if (getMeasuredHeight() > getMeasuredWidth()) {
					// In a portrait measurement the scaled sizes are swapped back; children are
					// placed in this view's own coordinates.
					child.layout(0, 0, previewHeight, previewWidth); 
				} else {
		            child.layout(0, 0, previewWidth, previewHeight);
				}

			}
		}
	}


	/**
	 * Attaches the new holder to a camera that is already open; openCamera then does nothing if a
	 * camera is held.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	    surfaceHolder = holder;
	    try {
	    	if (camera != null){
	    		camera.setPreviewDisplay(this.surfaceHolder);
	    	}
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    surfaceAvailable = true;
	    openCamera();

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceAvailable = false;
	}

	/**
	 * Returns an exact match at once; otherwise it returns the size with the smallest summed width
	 * and height difference, keeping the earlier entry on ties, and null for a null or empty list.
	 * Target 640x480 with 800x600 (sum 280) and 352x288 (sum 480) gives 800x600.
	 */
	private Camera.Size chooseClosestSize(List<Camera.Size> sizes, int width, int height) {
		if (sizes == null) {
			return null;
		}
	    Camera.Size current = null;
	    for (Camera.Size size : sizes) {
	        if (size.width == width && size.height == height) {
	            return size;
	        } else if (current == null) {
	        	current = size;
	        } else if (Math.abs(size.width - width) + Math.abs(size.height - height) 
	        	<  Math.abs(current.width - width) + Math.abs(current.height - height)) {
	        	current = size;
	        }
	    }
	    return current;
	}

	@Override
	public void onRotationChanged(int rotation) {
	}


	public void startPreview() throws IOException {

	    // Requires a size from setCameraParams, and the previewStarted check makes repeated calls
	    // no-ops until stop() clears it.
	    if (camera != null && getContext() != null && previewSize != null & !previewStarted){
	    	final Camera.Parameters parameters = camera.getParameters();
	        parameters.setPreviewSize(previewSize.width, previewSize.height);
	        
	        // Nexus 4 Problem
	        if (Build.MODEL.equalsIgnoreCase("Nexus 4")){
	        	CapsuleAPI.setRecordingHint(parameters);
	        }
	        
	        // Each buffer holds one frame at 12 bits per pixel, 640*480*3/2 = 460800 bytes. Two
	        // are queued, and frames are delivered only while onPreviewFrame keeps returning
	        // buffers.
	        camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
	        camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height * 3 / 2]);
	        camera.setPreviewCallbackWithBuffer(this);
	        camera.setParameters(parameters);
	        
	        surfaceTexture = CapsuleAPI.getSurfaceTexture();
	        CapsuleAPI.setCameraTexture(camera, surfaceTexture);

	        camera.startPreview();
	        previewStarted = true;
	        surfaceView.setVisibility(View.INVISIBLE);
	        
	    }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Set on the first size change and cleared only by destroy; the reported format and size
		// are not read here.
		if (!surfaceSized) {
			surfaceSized = true;
		}
	}


	/**
	 * On any failure the camera is released and the field nulled, so a later surfaceCreated or
	 * start() can try again.
	 */
	private void openCamera() {

		if (surfaceAvailable && camera == null) {
			try {
				// open the camera
				camera = Camera.open();
				camera.setPreviewDisplay(this.surfaceHolder);
				
				// start preview
				startPreview();
			} catch (Exception ex) {
				if (camera != null) {
					camera.release();
				}

				camera = null;
				Log.e(TAG, "Exception on setting up Camera", ex);
			}
		}
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	    // Preview is stopped only when the activity is finishing and the service is started; the
	    // camera is not released here.
	    if (getContext() instanceof Activity){
	    	if (((Activity)getContext()).isFinishing()){
		    	if (camera != null && state == PlatformService.State.STARTED){
		    		camera.stopPreview();
		    	}
		    }
		}
	}

	/**
	 * The first call adds the surface view to fill the layout. Later calls remove it and re-insert
	 * it just after a GLSurfaceView child, so it draws above that child. With no GLSurfaceView
	 * child, it is not re-added.
	 */
	private void attachSurfaceView(){
		if (surfaceView.getParent() == null){
			addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			this.removeView(surfaceView);
			for (int i=0; i<this.getChildCount(); i++) {
			    if(this.getChildAt(i) instanceof GLSurfaceView){
			    	addView(surfaceView, i+1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			    }
			}	
		}
		

		surfaceView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean start() {
		// Returns false while a camera is held. Otherwise it marks the service started and returns
		// true, but the attach and open steps run only when the context is an Activity.
		if (camera != null){
			return false;
		}
		
		state = PlatformService.State.STARTED;
		if (getContext() instanceof Activity){
			((Activity)getContext()).runOnUiThread(new Runnable() {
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
		// Without a camera nothing changes, so the state stays STARTED.
		if (camera != null){
			state = PlatformService.State.STOPPED;
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			previewStarted = false;
			camera.release();
			camera = null;
			
		}
	}
	
	@Override
	public void destroy() {
		if (isStarted()) {
			stop();
		}
		
		previewStarted = false;
		surfaceSized = false;
		// Marks the surface available so that the next openCamera can proceed without a new
		// surfaceCreated.
		surfaceAvailable = true;
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// The buffer goes back on the held camera field rather than the callback argument.
		Update(data, data.length);
		this.camera.addCallbackBuffer(data);
		
	}
	
	private static native void Update(byte[] yuv, int dataLength);
	private static native void UpdatePreviewSize(int w, int h);
	private static native void SetCoreRendering(boolean render);
	private static native void SetCameraLandscape(boolean landscape);
	
	@Override
	public boolean init(Object objectToInitService) {
		// Fails until setCameraParams has set a preview size; core rendering is switched on here,
		// whereas the other camera host switches it off.
		if (previewSize != null){
			UpdatePreviewSize(previewSize.width, previewSize.height);
			SetCoreRendering(true);
			SetCameraLandscape(SdkUtils.isDisplayRotated(getContext()));
			return true;
		}
		return false;
	}

	@Override
	public boolean isStarted() {
		return state == PlatformService.State.STARTED;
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
