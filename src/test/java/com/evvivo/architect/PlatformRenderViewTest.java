/*
 * Runs the render views' GL callbacks on the test thread, with a GL that does nothing, and checks
 * the engine calls each produces. The Gameplay3dView test follows surface creation, drawing,
 * culling distance, input and the lifecycle through to destroy. Another test checks which camera
 * view angles become the field of view. The last starts the deprecated PVRShellView through a
 * ServiceManager and checks what reaches the shell.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformRenderViewTest {

	private Activity activity;
	/**
	 * Stands in for the GL object the platform would pass to the renderer.
	 */
	private final GL10 gl = nothing(GL10.class);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A GL that does nothing, in the GL thread's place. */
	@SuppressWarnings("unchecked")
	private static <T> T nothing(final Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(final Object proxy, final Method method, final Object[] args) {
				// Methods returning boolean answer true; every other method returns null, which
				// suits void methods.
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
			}
		});
	}

	@Test
	public void renderViewDrivesGameplay() throws Exception {
		final ArchitectView view = new ArchitectView(activity);
		// The render view is the camera host's first child.
		final Gameplay3dView renderView = (Gameplay3dView) ((CameraPreviewAR) view.getChildAt(0)).getChildAt(0);
		final ArchitectWebView webView = (ArchitectWebView) view.getChildAt(1);
		// GLSurfaceView keeps its renderer in a private field; reading it lets the test call the
		// GL callbacks on its own thread.
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(renderView, "mRenderer");
		final int mark = EngineLog.mark();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		// Started only between the two draws, and onDrawFrame appears once in the expected list.
		webView.startService("renderservice");
		renderer.onDrawFrame(gl);
		renderView.setCullingDistance(250);
		// touches and keys on the render view reach the gameplay
		renderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		renderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		// KEYCODE_DPAD_UP is 19, the number in the expected KeyPressed call.
		renderView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// The expected list shows onResume before onPause: this pause logs no Gameplay call, and
		// the onPause comes from the context teardown below.
		view.onPause();
		view.onResume();
		final GLSurfaceView.EGLContextFactory contexts = ReflectionHelpers.getField(renderView, "mEGLContextFactory");
		// The factory logs the gameplay pause and then reaches EGL, which fails on the null
		// arguments; that NullPointerException is expected and ignored.
		try {
			// the GL thread's part, without EGL here: the gameplay pauses before its context goes
			contexts.destroyContext(null, null, null);
		} catch (final NullPointerException noEgl) {
		}
		// Destroying the view logs Gameplay.onDestroy().
		view.onDestroy();
		// the camera reports no angles: the default vertical field of view
		assertEquals("[Gameplay.setResourcePath(file:///android_asset), Gameplay.onSurfaceCreated(), Gameplay.setFieldOfView(42),"
				+ " Gameplay.onSurfaceChanged(800, 480), Gameplay.onDrawFrame(), Gameplay.setCullingDistance(250),"
				+ " Gameplay.SetTouch(10, 20, 1), Gameplay.SetTouch(10, 20, 0), Gameplay.KeyPressed(19), Gameplay.onResume(),"
				+ " Gameplay.onPause(), Gameplay.onDestroy()]", EngineLog.since(mark, "Gameplay.").toString());
		// The view keeps the distance it passed on.
		assertEquals(250f, renderView.getCullingDistance(), 0f);
	}

	@Test
	public void fieldOfViewComesFromTheCameraWhenInRange() throws Exception {
		// Built on its own, with no camera parameters until setCameraParameters.
		final Gameplay3dView renderView = new Gameplay3dView(activity);
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(renderView, "mRenderer");
		final Camera.Parameters parameters = Camera.open().getParameters();
		final int mark = EngineLog.mark();
		// without parameters the engine keeps its field of view
		renderer.onSurfaceChanged(gl, 800, 480);
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		renderView.setCameraParameters(parameters);
		// Both angles in range: the vertical one, 45, is used.
		renderer.onSurfaceChanged(gl, 800, 480);
		// out of range: the default horizontal angle, and the vertical one from the 640x480 preview
		parameters.set("horizontal-view-angle", "70");
		renderer.onSurfaceChanged(gl, 800, 480);
		// Two entries only, since the first surface change had no parameters and logged no field
		// of view.
		assertEquals("[Gameplay.setFieldOfView(45), Gameplay.setFieldOfView(40.5)]", EngineLog.since(mark, "Gameplay.setFieldOfView").toString());
	}

	@Test
	public void deprecatedShellViewJoinsTheRenderService() throws Exception {
		final PVRShellView shellView = new PVRShellView(activity);
		// The shell view takes the render-view place in the manager, so starting renderservice
		// reaches it.
		final ServiceManager manager = new ServiceManager(activity, new CameraPreviewAR(activity), shellView);
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(shellView, "mRenderer");
		final int mark = EngineLog.mark();
		manager.startService("renderservice");
		// Surface creation logs InitView and the scaling parameters; the draw after it logs no
		// PVRShell call.
		renderer.onSurfaceCreated(gl, null);
		renderer.onDrawFrame(gl);
		shellView.orientationChanged(1);
		shellView.setCullingDistance(300);
		// a lift of the finger and a mapped key reach the shell; an unmapped key is left to the view
		shellView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		shellView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		shellView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// Destroying the services makes the shell log QuitApplication().
		manager.destroyServices();
		assertEquals("[PVRShell.InitView(), PVRShell.SetDistanceBasedScalingParameters(0.1, 10, 20000), PVRShell.OrientationChanged(1),"
				+ " PVRShell.SetCullingDistance(300),"
				+ " PVRShell.SetTouch(10, 20, 1), PVRShell.KeyPressed(" + PVRShell.KeyNameACTION1 + "), PVRShell.KeyPressed(" + PVRShell.KeyNameUP + "),"
				+ " PVRShell.QuitApplication()]", EngineLog.since(mark, "PVRShell.").toString());
		// The manager reports the render service as started, with the shell view in it.
		assertTrue(EngineLog.since(mark).contains("ServiceManager.platformServiceStarted(renderservice)"));
		assertEquals(300f, shellView.getCullingDistance(), 0f);
	}
}
