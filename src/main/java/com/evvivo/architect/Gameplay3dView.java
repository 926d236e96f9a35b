/*
 * Hosts the native gameplay renderer in a translucent OpenGL ES 2.0 surface and exposes it as a
 * render service. The constructor installs custom EGL factories and a renderer. The renderer's
 * callbacks run on the GL thread and forward surface creation, resizing and each frame to the
 * gameplay object. Frames are drawn only while the running flag set by start() is true. Camera
 * parameters supplied beforehand are turned into a bounded vertical field of view on each surface
 * change. Touch, key and orientation input goes straight to gameplay, and gameplay is paused when
 * its EGL context is destroyed.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evvivo.tools.listener.GlobalTicker;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderService;

/**
 * This GLSurfaceView implementation controls and manages the native gameplay SDK renderer.
 */
class Gameplay3dView extends GLSurfaceView implements RenderService {

	/**
	 * Camera parameters used to determine the field of view.
	 */
	private Camera.Parameters			cameraParameters;

	/**
	 * TAG for logging
	 */
	public static final String			TAG	= "Gameplay3dView";

	/**
	 * Set by start() and cleared by stop(); read on the GL thread in onDrawFrame to decide whether
	 * a frame is drawn at all.
	 */
	public boolean						running = false;

	/**
	 * The internal gameplay SDK interface to use.
	 */
	private final GameplayInterface		gameplay;

	
	public Gameplay3dView(final Context c) {

		this(c, null);
	}

	public Gameplay3dView(final Context c, final AttributeSet a) {
		super(c, a);
		this.gameplay = new Gameplay(c);
		// With no context or a finishing activity, the EGL and renderer setup below is skipped and
		// no renderer is attached, though the gameplay object above has already been created.
		if (((getContext() == null) || ((getContext() instanceof Activity) && ((Activity) getContext()).isFinishing()))) {
			return;
		}
		this.setEGLWindowSurfaceFactory(new EglWindowSurfaceFactory());
		this.setEGLContextFactory(new EglContextFactory());
		this.setEGLContextClientVersion(2);
		// RGBA at 8 bits per channel, a 16-bit depth buffer and no stencil. Together with the
		// TRANSLUCENT holder format and the fully transparent clear color, the alpha channel lets
		// content behind the surface show through.
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.setRenderer(new GlRenderer());
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void setViewSize(final int width, final int height) {

	}

	public void setCameraParameters(final Camera.Parameters params) {

		// Only stored here; updateFieldOfView reads it the next time the surface changes.
		this.cameraParameters = params;
	}

	/**
	 * Default horizontal FOV.
	 */
	private static final float	DEFAULT_HORIZONTAL_FOV	= 54;

	/**
	 * Lowest accepted horizontal FOV.
	 */
	private static final float	MIN_HORIZONTAL_FOV		= 40;

	/**
	 * Highest accepted horizontal FOV.
	 */
	private static final float	MAX_HORIZONTAL_FOV		= 65;

	/**
	 * Default vertical FOV.
	 */
	private static final float	DEFAULT_VERTICAL_FOV	= 42;

	/**
	 * Lowest accepted vertical FOV.
	 */
	private static final float	MIN_VERTICAL_FOV		= 30;

	/**
	 * Highest accepted vertical FOV.
	 */
	private static final float	MAX_VERTICAL_FOV		= 50;

	/**
	 * Horizontal FOV currently used.
	 */
	private float				horizontalFov;

	/**
	 * Vertical FOV currently used.
	 */
	private float				verticalFov;

	/**
	 * Check the current fields of vision for validity and bounds, either retrieved from camera parameters or set to default values.
	 */
	private void updateFieldOfView() {
		// Probes both angle getters first; a NullPointerException from either drops the
		// parameters, so everything below falls back to defaults.
		boolean fovValid = false;
		try {
			if (this.cameraParameters != null) {
				this.cameraParameters.getHorizontalViewAngle();
				this.cameraParameters.getVerticalViewAngle();
			}
		} catch (final NullPointerException e) {
			this.cameraParameters = null;
		}

		/*
		 * if we got the camera field of views from the parameters check their
		 * bounds
		 */
		if (this.cameraParameters != null) {
			try {
				this.horizontalFov = this.cameraParameters.getHorizontalViewAngle();
				this.verticalFov = this.cameraParameters.getVerticalViewAngle();
			} catch (final Exception e) {
				// -1 marks a failed read and is tested just below.
				this.horizontalFov = -1;
				this.verticalFov = -1;
				Log.d(TAG, "Error getting FoV angles");
			}
			// Both angles must be inside their ranges: 60 and 45 are accepted, but a horizontal 70
			// rejects the pair even with a valid vertical, and both are then replaced.
			if ((this.horizontalFov != -1) && (this.verticalFov != -1)) {
				/* fovs were retrieved, check bounds */
				if ((this.horizontalFov >= MIN_HORIZONTAL_FOV) && (this.horizontalFov <= MAX_HORIZONTAL_FOV)
						&& (this.verticalFov >= MIN_VERTICAL_FOV) && (this.verticalFov <= MAX_VERTICAL_FOV)) {
					fovValid = true;
				}
			}
		}
		/* if something failed, use defaults */
		if (!fovValid) {
			this.horizontalFov = DEFAULT_HORIZONTAL_FOV;
			if ((this.cameraParameters != null) && (this.cameraParameters.getPreviewSize() != null)) {
				// Scales the default horizontal FOV by the preview aspect ratio: a 640x480 preview
				// gives 54 * 480 / 640 = 40.5. This derived value is not checked against the
				// vertical bounds.
				this.verticalFov = this.horizontalFov * this.cameraParameters.getPreviewSize().height / this.cameraParameters.getPreviewSize().width;
			} else {
				this.verticalFov = DEFAULT_VERTICAL_FOV;
			}
		}
	}

	@Override
	public void setCullingDistance(final float distanceInMeters) {

		this.gameplay.setCullingDistance(distanceInMeters);
	}

	@Override
	public float getCullingDistance() {

		return this.gameplay.getCullingDistance();
	}

	public void setFarClippingPlane(final float distanceInMeters) {

		this.gameplay.setFarClippingPlane(distanceInMeters);
	}

	public void onDestroy() {

		this.gameplay.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Gameplay resumes after the GL thread restarts. onPause has no matching gameplay call;
		// pausing reaches gameplay through destroyContext instead.
		this.gameplay.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public boolean init(final Object key) {

		return true; /* not applicable to gameplay */
	}

	@Override
	public boolean start() {

		running = true;
		return true;
	}

	@Override
	public void stop() {

		running = false;
	}

	@Override
	public void destroy() {

		this.onDestroy();
	}

	@Override
	public boolean isStarted() {

		return this.running;
	}

	@Override
	public String getName() {

		return "renderservice";
	}

	@Override
	public void requestRedraw() {

		this.postInvalidate();
	}

	@Override
	public void orientationChanged(final int orientation) {

		this.gameplay.orientationChanged(orientation);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// the touch point is pressed until the finger lifts
		this.gameplay.SetTouch(event.getX(), event.getY(), event.getAction() != MotionEvent.ACTION_UP);
		// Every touch event is consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		this.gameplay.KeyPressed(keyCode);
		// Every key is reported as handled, so none propagate further.
		return true;
	}

	/**
	 * This class controls the rendering process.
	 */
	class GlRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onDrawFrame(final GL10 gl) {

			// Before start() or after stop(), neither gameplay drawing nor the ticker sync runs.
			if (!running) {
				return;
			}
			Gameplay3dView.this.gameplay.onDrawFrame();
			GlobalTicker.INSTANCE.syncOnNextTick();
		}

		@Override
		public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {

			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// This callback runs on the GL thread, so it is that thread's priority that is
			// lowered.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);

			// The resource path is handed over before the native surface-created callback.
			Gameplay3dView.this.gameplay.setResourcePath("file:///android_asset");

			Gameplay3dView.this.gameplay.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(final GL10 gl, final int width, final int height) {

			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			// FOV is recomputed only when camera parameters were provided; otherwise
			// setFieldOfView is not called. Only the vertical angle is passed on.
			if (Gameplay3dView.this.cameraParameters != null) {
				updateFieldOfView();
				Gameplay3dView.this.gameplay.setFieldOfView(Gameplay3dView.this.verticalFov);
			}
			Gameplay3dView.this.gameplay.onSurfaceChanged(width, height);
		}
	}

	/**
	 * This class handles EGL surface creation in a custom way.
	 */
	class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		@Override
		public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final Object nativeWindow) {

			final int[] surfaceAttributes = new int[1];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, surfaceAttributes);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, surfaceAttributes);
			// A null attribute list creates the window surface with default attributes.
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}

		@Override
		public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {

			egl.eglDestroySurface(display, surface);
		}

	}

	/**
	 * This class handles EGL context creation in a custom way.
	 */
	class EglContextFactory implements GLSurfaceView.EGLContextFactory {

		/**
		 * EGL context attribute for the client version.
		 */
		private static final int	CONTEXT_CLIENT_VERSION	= 0x3098;

		@Override
		public EGLContext createContext(final EGL10 egl, final EGLDisplay dpy, final EGLConfig config) {

			// Requests an OpenGL ES 2 context, matching setEGLContextClientVersion(2); EGL_NONE
			// terminates the attribute list.
			final int[] attribList = { CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, attribList);
		}

		@Override
		public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {

			// Gameplay is paused while the context still exists, just before it is destroyed.
			gameplay.onPause();
			egl.eglDestroyContext(display, context);
		}

	}

}
