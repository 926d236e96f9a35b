/*
 * Drives the camera service the way the platform would: the engine starts it, the test creates the
 * preview surface by hand, and Robolectric's camera then delivers preview frames. Checks that the
 * chosen preview size and each frame reach the engine, and that frame buffers go back to the
 * camera. Also checks that stop, a finishing pause and destroy end the preview and release the
 * camera, each at its own step.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PlatformCameraFramesTest {

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;
	private CameraPreviewAR preview;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void createView() {
		view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
		// In ArchitectView, child 0 is the camera host and child 1 the web view.
		preview = (CameraPreviewAR) view.getChildAt(0);
	}

	/** The platform's part: the preview's surface is created. */
	private void createSurface() {
		final SurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
		// Every callback registered on the fake holder gets surfaceCreated, including the
		// preview's own; the preview only runs once that has happened.
		for (final SurfaceHolder.Callback callback : shadowOf(preview.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void framesOfTheStartedCameraReachTheEngine() throws Exception {
		createView();
		final int mark = EngineLog.mark();
		// Succeeds with null options because Robolectric's camera supplies parameters.
		assertTrue(webView.initService("camera", null));
		webView.startService("camera");
		createSurface();
		final Camera camera = preview.camera;
		final ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		assertSame(preview.surfaceHolder, shadow.getPreviewDisplay());
		// With Robolectric's default sizes, 640x480 is chosen.
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
		final List<byte[]> buffers = shadow.getAddedCallbackBuffers();
		// Two buffers are queued for frames before any frame arrives.
		assertEquals(2, buffers.size());

		shadow.invokePreviewCallback(buffers.get(0));
		shadow.invokePreviewCallback(buffers.get(1));
		final List<String> calls = EngineLog.since(mark);
		assertTrue(calls.toString(), calls.contains("CameraPreviewAR.UpdatePreviewSize(640, 480)"));
		assertTrue(calls.toString(), calls.contains("CameraPreviewAR.SetCoreRendering(1)"));
		// 460800 bytes is 640 × 480 × 3/2, a frame at 12 bits per pixel; it is logged once for
		// each of the two frames.
		assertEquals(calls.toString(), 2, Collections.frequency(calls, "CameraPreviewAR.Update(460800)"));
		// each buffer goes back to the camera after the engine has the frame
		assertEquals(4, shadow.getAddedCallbackBuffers().size());

		webView.stopService("camera");
		// Stopping releases the camera, not only its preview.
		assertTrue(shadow.isReleased());
		assertFalse(shadow.isPreviewing());
		assertFalse(preview.isStarted());

		// a restart puts the preview's surface back into the camera host, after the render view
		webView.startService("camera");
		// Child 0 of the camera host is the render view, so the surface must come back as child 1.
		assertSame(preview.surfaceView, preview.getChildAt(1));
		view.onDestroy();
	}

	@Test
	public void closestPreviewSizeIsChosen() throws Exception {
		// The sizes are set before the view is built; 800x600 is expected as the size closest to
		// 640x480 among 320x240, 800x600 and 1280x720.
		Camera.open().getParameters().set("preview-size-values", "320x240,800x600,1280x720");
		createView();
		final int mark = EngineLog.mark();
		webView.initService("camera", null);
		assertTrue(EngineLog.since(mark).contains("CameraPreviewAR.UpdatePreviewSize(800, 600)"));

		// without the camera's parameters no size is chosen and init fails
		assertFalse(new CameraPreviewAR(activity).init(null));
		view.onDestroy();
	}

	@Test
	public void destroyAndFinishingPauseEndThePreview() {
		createView();
		webView.startService("camera");
		createSurface();
		final ShadowCamera shadow = shadowOf(preview.camera);
		// A pause while the activity keeps running leaves the preview going.
		view.onPause();
		assertTrue(shadow.isPreviewing());

		activity.finish();
		// Once the activity is finishing, a pause stops the preview but keeps the camera; only
		// destroy releases it.
		view.onPause();
		assertFalse(shadow.isPreviewing());
		assertFalse(shadow.isReleased());
		view.onDestroy();
		assertTrue(shadow.isReleased());
		assertFalse(preview.isStarted());
	}
}
