/*
 * Renders a native scene on a translucent GL surface and serves as a render service that can be
 * started, stopped and destroyed. The constructor installs custom EGL surface and context
 * factories, an RGBA8888 config with a 16-bit depth buffer, and a FrameRenderer. On the GL thread,
 * context creation initialises the shell once, and surface creation sets up GL state and distance
 * scaling. Surface changes set the field of view from the camera parameters and pass the viewport
 * size on, and each frame is drawn only while start() has set running. The camera parameters and
 * the static distanceScale must be set before the surface callbacks that read them.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderService;

@Deprecated
class PVRShellView extends GLSurfaceView implements RenderService {

	public static final String TAG = "PVRShellView";
	private final PVRShell shell;
	private boolean contextInitialised = false;
	
	private static final float DEFAULT_HORIZONTAL_FOV = 54f;
	private static final float MIN_HORIZONTAL_FOV = 40;
	private static final float MAX_HORIZONTAL_FOV = 65;
	private static final float DEFAULT_VERTICAL_FOV = 42f;
	private static final float MIN_VERTICAL_FOV = 30;
	private static final float MAX_VERTICAL_FOV = 50;

	public PVRShellView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		shell = new PVRShell(context);

		// the context may be null
		if (getContext() != null) {
			if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
				// the activity is already finishing, skip further initialising
				return;
			}

			setEGLWindowSurfaceFactory(new SurfaceFactory());
			setEGLContextFactory(new ContextFactory());
			setEGLContextClientVersion(2);
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			final Renderer renderer = new FrameRenderer();
			setRenderer(renderer);

			final SurfaceHolder holder = getHolder();
			holder.setFormat(PixelFormat.TRANSPARENT);
		}
	}

	public PVRShellView(final Context context) {
		this(context, null);
	}

	@Override
	public void setViewSize(int width, int height) {
		// The width and height are ignored; pausing and resuming the GL thread rebuilds the EGL
		// surface, so the size is picked up again through onSurfaceChanged.
		onPause();
		onResume();
	}
	
	private Camera.Parameters cameraParameters;
	public void setCameraParameters(Camera.Parameters parameters) {
		cameraParameters = parameters;
	}

	private float horizontalFov;
	private float verticalFov;

	/**
	 * Fills horizontalFov and verticalFov from the camera's reported angles when both lie in the
	 * MIN/MAX ranges, otherwise falls back to DEFAULT_HORIZONTAL_FOV.
	 */
	private void updateFieldOfView() {
		boolean fovValid = false;
		try {
			// A probe call: a NullPointerException here drops the parameters for good, so the
			// fallback below is used.
			if (cameraParameters != null) {
				cameraParameters.getHorizontalViewAngle();
				cameraParameters.getVerticalViewAngle();
			}
		} catch (NullPointerException e) {
			this.cameraParameters = null;
		}

		if (cameraParameters != null) {
			try {
				horizontalFov = cameraParameters.getHorizontalViewAngle();
				verticalFov = cameraParameters.getVerticalViewAngle();
			} catch (Exception ignored) {
				// -1 marks the angles as unreadable, so the range check below is skipped and
				// fovValid stays false.
				horizontalFov = verticalFov = -1;
			}

			if (horizontalFov != -1 && verticalFov != -1) {
				fovValid = horizontalFov >= MIN_HORIZONTAL_FOV && horizontalFov <= MAX_HORIZONTAL_FOV &&
						verticalFov >= MIN_VERTICAL_FOV && verticalFov <= MAX_VERTICAL_FOV;
			}
		}

		if (!fovValid) {
			horizontalFov = DEFAULT_HORIZONTAL_FOV;

			if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
				// Keeps the preview aspect ratio; for example, a 640x480 preview gives 54 * 480 /
				// 640 = 40.5 degrees.
				verticalFov = horizontalFov
						* cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width;

			} else {
				verticalFov = DEFAULT_VERTICAL_FOV;
			}

		}
	}

	class FrameRenderer implements GLSurfaceView.Renderer {
		private long lastFrameTime;

		@Override
		public void onDrawFrame(final GL10 gl) {
			// on pause we need to stop immediately

			if (!running) {
				return;
			}

			long now = System.currentTimeMillis();
			long diff = now - lastFrameTime;
			// Caps drawing at about 20 frames per second: if the last frame began 30 ms ago, this
			// sleeps 20 ms; at 50 ms or more there is no sleep.
			long sleepDiff = 50 - diff;

			if (diff < 50) {
				try {
					Thread.sleep(sleepDiff);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			lastFrameTime = System.currentTimeMillis();

			shell.RenderSceneNative();
		}

		@Override
		public void onSurfaceCreated(final GL10 gl, final EGLConfig config){
			shell.InitViewNative();

			gl.glDisable(GL10.GL_DITHER);

			gl.glClearColor(0, 0, 0, 0);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// distanceScale is read only here, so a later setDistanceScale takes effect when the
			// surface is next created.
			shell.setDistanceBasedScalingParams(PVRShellView.distanceScale, 10, 20000);

			// lower the render thread's priority by one step
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);

			// Without this, the first frame would measure its interval from a stale or zero
			// timestamp.
			lastFrameTime = System.currentTimeMillis();
		}

		@Override
		public void onSurfaceChanged(final GL10 gl, final int w, final int h) {
			gl.glViewport(0, 0, w, h);

			if (cameraParameters != null) {
				updateFieldOfView();

				// In landscape the vertical angle is used directly; in portrait it is converted
				// for the swapped aspect.
				final float fieldOfView = (w > h ? verticalFov : computeFieldOfView(w, h));
				shell.setFieldOfViewNative(fieldOfView);
			}

			// viewport width and height
			shell.SetIntNative(PVRShell.prefWidth, w);
			shell.SetIntNative(PVRShell.prefHeight, h);
			shell.SurfaceChangedNative(w, h);
		}

		private float computeFieldOfView(int w, int h) {
			// Scales the half-angle tangent by h/w; for example, verticalFov 40.5 at 720x1280
			// gives tan(20.25°) * 1280 / 720 ≈ 0.656, which becomes about 66.5 degrees.
			float f = (float) (Math.tan((float) Math.toRadians(verticalFov / 2)) * h / w);
			return (float) Math.toDegrees(2 * Math.atan(f));
		}
	}

	/**
	 * Static, so it is shared by every instance.
	 */
	private static float distanceScale = 0.1f;

	@Override
	public void setCullingDistance(float cullingDistance) {
		shell.setCullingDistance(cullingDistance);
	}

	@Override
	public float getCullingDistance() {
		return shell.getCullingDistance();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return shell.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return shell.onKeyDown(event) || super.onKeyDown(keyCode, event);
	}

			public void setFarClippingPlane(float farClippingPlane) {
				shell.setFarClippingPlane(farClippingPlane);
			}

			@Override
			public void onResume() {
				// super must be called on the first line: always make sure to call super.onResume
				super.onResume();
			}

			@Override
			public void onPause() {
				// super must be called on the last line: always make sure to call super.onPause
				super.onPause();
			}

			public static void setDistanceScale(float distanceScale, float distanceScaleRangeMin,
												float distanceScaleRangeMax) {

				// the range is ignored

				PVRShellView.distanceScale = distanceScale;
			}

			/**
			 * Volatile because start() and stop() write it on the caller's thread while
			 * onDrawFrame reads it on the GL thread.
			 */
			public volatile boolean running = false;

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
				releaseShell();
			}

			@Override
			public boolean init(Object config) {
				// nothing to do here
				return true;
			}

			@Override
			public boolean isStarted() {
				return running;
			}

			@Override
			public String getName() {
				return "renderservice";
			}

			public void releaseShell() {
				shell.destroy();
			}

			@Override
			public void requestRedraw() {
				postInvalidate();
			}

			@Override
			public void orientationChanged(int orientation) {
				shell.OrientationChangedNative(orientation);
			}

			private class SurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
				@Override
				public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final Object nativeWindow) {

					final int[] value = new int[1];
					egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, value);
					// This second query overwrites value[0], so the shell receives the config ID.
					egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, value);
					shell.SetIntNative(PVRShell.prefConfig, value[0]);

					return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
				}

				@Override
				public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
					egl.eglDestroySurface(display, surface);
				}

			}

			private class ContextFactory implements GLSurfaceView.EGLContextFactory {

				private final static int contextClientVersion = 0x3098;

				@Override
				public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {

					// initialise the shell once, on first context creation
					if (!contextInitialised) {
						contextInitialised = true;
						shell.initialise();
					}

					// Index 31 is pre-set to EGL_NONE, and the list built from index 0 ends with
					// its own EGL_NONE after the optional version pair.
					final int[] context_attribs = new int[32];
					int i = 0;

					context_attribs[31] = EGL10.EGL_NONE;

					if (shell.IsDefinedNative("BUILD_OGLES2")) {

						// contextClientVersion is used as the attribute key, and 2 is its value.
						context_attribs[i++] = contextClientVersion;
						context_attribs[i++] = 2;
					}

					context_attribs[i++] = EGL10.EGL_NONE;

					return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, context_attribs);
				}

				@Override
				public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
					// Runs before eglDestroyContext so the native view is released while the
					// context still exists.
					shell.ReleaseViewNative();
					egl.eglDestroyContext(display, context);
				}

			}
		}
