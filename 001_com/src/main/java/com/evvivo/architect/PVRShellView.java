/*
 * Hosts the GL surface on which the native shell draws, and acts as the render service that other
 * code starts and stops. The constructor installs custom EGL surface and context factories and a
 * renderer. The GL thread then creates the context, initialising the shell once, calls
 * onSurfaceCreated and onSurfaceChanged, and keeps calling onDrawFrame, which renders only while
 * the flag set by startService is true. On each size change the field of view is taken from the
 * camera parameters when they fall in a plausible range, adjusted for portrait, and passed to the
 * shell together with the size.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ConfigurableService;

class PVRShellView extends GLSurfaceView implements ConfigurableService {
    public static final String TAG = "PVRShellView";

    private final PVRShell shell;
    /**
     * Guards shell.initialise so it runs only for the first EGL context, even when pausing and
     * resuming makes GLSurfaceView build new contexts.
     */
    private boolean contextCreated = false;
    /**
     * Written by startService and stopService and read by onDrawFrame on the GL thread; while it
     * is false, frames are skipped but the GL thread keeps running.
     */
    public boolean rendering = false;
    /**
     * Camera-reported angles outside these degree bounds are ignored and replaced by the defaults.
     */
    private static final float DEFAULT_HORIZONTAL_FOV = 54f;
    private static final float MIN_HORIZONTAL_FOV = 40f;
    private static final float MAX_HORIZONTAL_FOV = 60f;

    private static final float DEFAULT_VERTICAL_FOV = 42f;
    private static final float MIN_VERTICAL_FOV = 30f;
    private static final float MAX_VERTICAL_FOV = 50f;

    private float horizontalFov, verticalFov;
    private Camera.Parameters cameraParameters;
    private VuforiaInterface vuforiaInterface;

    //Distance Based Scaling
    private static float scalingBase = 0.1f;

    public PVRShellView(final Context context) {
        this(context, null);
    }

    public PVRShellView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The shell is created before the early return below, so the final field is set even when
        // GL setup is skipped.
        this.shell = new PVRShell(context);

        // With no context or a finishing activity no renderer is installed, so no GL thread is
        // started for this view.
        if (getContext() == null || getContext() instanceof Activity && (((Activity) getContext()).isFinishing())) {
            return;
        }

        // GLSurfaceView requires the factories, client version and config chooser to be set before
        // setRenderer, and throws if they are set afterwards.
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        // Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(new Renderer());

        // The translucent format matches the alpha channel requested above.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * The new size reaches the shell through onSurfaceChanged once the surface is rebuilt.
     */
    @Override
    public void setSize(final int width, final int height) {
        // pause and resume to recreate the GL surface
        onPause();
        onResume();
    }

    public void setCameraParameters(Camera.Parameters cameraParameters) {
        this.cameraParameters = cameraParameters;
    }

    /**
     * Leaves its result in horizontalFov and verticalFov; with untrusted angles and a 640x480
     * preview size the vertical angle becomes 54 * 480 / 640 = 40.5 degrees, and with no preview
     * size it is 42.
     */
    private void updateFieldOfView() {
        boolean fovTrustable = false;

        try {
            if (cameraParameters != null) {
                cameraParameters.getHorizontalViewAngle();
                cameraParameters.getVerticalViewAngle();
            }
        } catch (final NullPointerException e) {
            // drop parameters that cannot report their view angles
            cameraParameters = null;
        }

        if (cameraParameters != null) {
            try {
                horizontalFov = cameraParameters.getHorizontalViewAngle();
                verticalFov = cameraParameters.getVerticalViewAngle();
            } catch (final Exception ex) {
                // mark the angles as unknown, they are checked below
                horizontalFov = -1f;
                verticalFov = -1f;
                Log.d(TAG, "Error getting FoV angles");
            }

            // only trust angles within the expected range
            if (horizontalFov != -1.0f && verticalFov != -1.0f) {
                // Both angles must lie inside their inclusive ranges; for example 62 by 45 fails
                // the 60-degree horizontal bound, so both angles fall back to the defaults.
                if (horizontalFov >= MIN_HORIZONTAL_FOV && horizontalFov <= MAX_HORIZONTAL_FOV && verticalFov >= MIN_VERTICAL_FOV && verticalFov <= MAX_VERTICAL_FOV) {
                    fovTrustable = true;
                } else {
                    Log.d(TAG, "Untrustable Angle Of View - AOV-H: " + horizontalFov + ", AOV-V: " + verticalFov);
                }
            }
        }

        if (!fovTrustable) {
            horizontalFov = DEFAULT_HORIZONTAL_FOV;
            // Keeps the default horizontal angle and scales the vertical one by the preview's
            // height to width ratio.
            if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
                verticalFov = horizontalFov * cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width;
            } else {
                verticalFov = DEFAULT_VERTICAL_FOV;
            }
        }
    }

    @Override
    public void setCullingDistance(final float cullingDistance) {
        shell.setCullingDistance(cullingDistance);
    }

    @Override
    public float getCullingDistance() {
        return shell.getCullingDistance();
    }

    public void setFarClippingPlane(final float farClippingPlane) {
        shell.setFarClippingPlane(farClippingPlane);
    }

    /**
     * Stores baseScaling in a static field shared by all instances; it reaches the shell only when
     * onSurfaceCreated next runs, which passes fixed distances of 10 and 20000.
     */
    public static void setScalingBase(final float baseScaling, final float maxDistance, final float minDistance) {
        PVRShellView.scalingBase = baseScaling;
    }

    public void destroyShell() {
        this.shell.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Must be set before the GL surface is created, because onSurfaceCreated and onSurfaceChanged
     * call this interface without a null check.
     */
    public void setVuforiaInterface(final VuforiaInterface vuforiaInterface) {
        this.vuforiaInterface = vuforiaInterface;
    }


    //********************************************
    //*** PlatformService Interface Methods
    //********************************************

    @Override
    public boolean startService() {
        Log.d(TAG, "Start rendering");
        rendering = true;
        return true;
    }

    @Override
    public void stopService() {
        Log.d(TAG, "Stop rendering");
        rendering = false;
    }

    @Override
    public void destroyService() {
        Log.d(TAG, "View will be destroyed. Engine dead");
        destroyShell();
    }

    @Override
    public boolean isRunning() {
        return rendering;
    }

    @Override
    public String getServiceName() {
        return "renderservice";
    }

    @Override
    public void requestRedraw() {
        this.postInvalidate();
    }
    //*****************************************************
    //*** End of public methods of PlatformService Interface
    //*****************************************************

    @Override
    public void orientationChanged(int orientation) {
        // Passes the new orientation to the shell.
        shell.OrientationChangedNative(orientation);
    }

    //****************************************
    //*** Private Classes
    //****************************************
    private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final Object nativeWindow) {
            // A single slot is reused by both queries, so the value passed as prefConfig is the
            // config ID from the second query.
            final int[] attributes_list = new int[1];

            egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, attributes_list);
            egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, attributes_list);

            shell.SetIntNative(PVRShell.prefConfig, attributes_list[0]);
            return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        }

        @Override
        public void destroySurface(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }

    private class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private static final int CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig config) {
            // Runs on the GL thread, so native initialisation happens there, before the first
            // context is created.
            if (!contextCreated) {
                contextCreated = true;
                shell.initialise();
            }

            // Entries are written from the start and closed with EGL_NONE at attribs_index, giving
            // [key, 2, EGL_NONE] when BUILD_OGLES2 is defined and only [EGL_NONE] otherwise.
            int[] attributes_list = new int[32];
            int attribs_index = 0;
            attributes_list[31] = EGL10.EGL_NONE;

            if (shell.IsDefinedNative("BUILD_OGLES2")) {
                attributes_list[attribs_index++] = CONTEXT_CLIENT_VERSION;
                attributes_list[attribs_index++] = 2;
            }
            attributes_list[attribs_index] = EGL10.EGL_NONE;
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes_list);
        }

        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext context) {
            // The native view is released while the context still exists, before
            // eglDestroyContext.
            shell.ReleaseViewNative();
            egl.eglDestroyContext(display, context);
        }
    }

    private class Renderer implements GLSurfaceView.Renderer {
        private long lastFrameTime;

        public void onDrawFrame(final GL10 gl) {
            // Frames are spaced at least 50 ms apart, so at most about 20 per second: if 30 ms
            // have passed since the last frame, the thread first sleeps 20 ms.
            if (rendering) {
                final long delta = System.currentTimeMillis() - lastFrameTime;
                if (delta < 50) {
                    try {
                        Thread.sleep(50 - delta);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Taken after the sleep so that the next delta is measured from the start of this
                // render.
                lastFrameTime = System.currentTimeMillis();
                shell.RenderSceneNative();
            }
        }

        public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
            shell.InitViewNative();
            shell.setDistanceBasedScalingParams(scalingBase, 10.0f, 20000.0f);
            // Android treats larger priority numbers as lower priority, so 1 puts the GL thread
            // just below the default of 0.
            android.os.Process.setThreadPriority(1);
            //When the renderer starts, we record the time, so we have an initial time to compare to
            lastFrameTime = System.currentTimeMillis();

            vuforiaInterface.onSurfaceCreated();
        }

        public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
            gl.glViewport(0, 0, width, height);
            // Without camera parameters the shell keeps whatever field of view it already has.
            if (cameraParameters != null) {
                updateFieldOfView();
                final float verticalFov;

                // Landscape uses the computed vertical angle as is; in portrait,
                // calculateVerticalFov converts it for the taller aspect.
                if (width > height) {
                    verticalFov = PVRShellView.this.verticalFov;
                } else {
                    verticalFov = calculateVerticalFov(width, height);
                }
                shell.setFieldOfViewNative(verticalFov);
            }
            // Width and height are stored before Vuforia and the native shell are told about the
            // change.
            shell.SetIntNative(PVRShell.prefWidth, width);
            shell.SetIntNative(PVRShell.prefHeight, height);

            vuforiaInterface.onSurfaceChanged(width, height);
            shell.SurfaceChangedNative(width, height);
        }

        /**
         * Reads the outer verticalFov field, not the local one in onSurfaceChanged, and scales the
         * tangent of the half-angle by height / width. For 40.5 degrees at 1080x1920: tan(20.25) =
         * 0.369, times 1920 / 1080 gives 0.656, and 2 * atan of that is about 66.5 degrees.
         */
        private float calculateVerticalFov(final int width,
                                                  final int height) {
            final float v = (float) (Math.tan((float) Math.toRadians(verticalFov * 0.5)) * height / width);
            return (float) Math.toDegrees(2.0 * Math.atan(v));
        }
    }
}
