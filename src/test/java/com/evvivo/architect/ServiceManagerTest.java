/*
 * Checks how ServiceManager runs the named platform services. Through the web view it starts and
 * stops the sensors, camera and render services by name. With RecordingHost as the camera host it
 * shows that resume and pause reach only started services, while destroy reaches every service. A
 * failed start is reported to the engine, and a stop while the activity finishes is skipped.
 * tearDown destroys the manager when a test created one.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CameraHost;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

	private Activity activity;
	private ServiceManager manager;

	/** A camera host that records the calls it gets and starts as told. */
	static class RecordingHost implements CameraHost {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Decides what start() returns, so a test can make the camera fail to start.
		 */
		boolean startResult = true;
		boolean started;

		/**
		 * started follows the result, so a failed start leaves the host not started.
		 */
		public boolean start() { calls.add("start"); started = startResult; return startResult; }
		public void stop() { calls.add("stop"); started = false; }
		public boolean init(Object options) { calls.add("init"); return true; }
		public void onResume() { calls.add("onResume"); }
		public void onPause() { calls.add("onPause"); }
		public void destroy() { calls.add("destroy"); }
		public boolean isStarted() { return started; }
		/**
		 * The manager addresses this host by the name "camera".
		 */
		public String getName() { return "camera"; }
		public void onRotationChanged(int rotation) { calls.add("onRotationChanged(" + rotation + ")"); }
		public void setCameraParams(Camera.Parameters parameters) { }
		public View getView() { return null; }
		public void addViewToLayout(View view) { }
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the engine is loaded with ArchitectView
		assertTrue(ArchitectView.libraryLoaded);
	}

	@After
	public void tearDown() {
		// Only the tests that build their own manager set this field.
		if (manager != null) {
			manager.destroyServices();
		}
	}

	@Test
	public void engineStartsAndStopsServicesByName() throws Exception {
		final ArchitectView view = new ArchitectView(activity);
		final ArchitectWebView webView = (ArchitectWebView) view.getChildAt(1);
		// Taken to check the render service's started state directly.
		final Gameplay3dView renderView = (Gameplay3dView) ((CameraPreviewAR) view.getChildAt(0)).getChildAt(0);
		try {
			int mark = EngineLog.mark();
			for (final String name : new String[] { "sensors", "camera", "renderservice" }) {
				// Each of the three services must init and start by name.
				assertTrue(name, webView.initService(name, null));
				assertTrue(name, webView.startService(name));
			}
			// An unknown name fails init, yet start still answers true and stop does nothing
			// visible.
			assertFalse(webView.initService("unknown", null));
			assertTrue(webView.startService("unknown"));
			webView.stopService("unknown");
			final List<String> calls = EngineLog.since(mark);
			assertTrue(calls.toString(), calls.contains("CameraPreviewAR.UpdatePreviewSize(640, 480)"));
			assertTrue(calls.toString(), calls.contains("ServiceManager.platformServiceStarted(renderservice)"));
			assertTrue(renderView.isStarted());

			// a started service is not started again
			mark = EngineLog.mark();
			// A second start of a running service sends the engine no platformService call.
			webView.startService("renderservice");
			assertFalse(EngineLog.since(mark).toString().contains("platformService"));

			webView.stopService("renderservice");
			assertFalse(renderView.isStarted());
			mark = EngineLog.mark();
			view.onResume();
			// A stopped render service is not resumed with the view.
			assertFalse(EngineLog.since(mark).contains("Gameplay.onResume()"));
		} finally {
			view.onDestroy();
		}
	}

	@Test
	public void lifecycleReachesStartedServicesAndDestroyReachesAll() {
		final RecordingHost host = new RecordingHost();
		manager = new ServiceManager(activity, host, new Gameplay3dView(activity));
		// Nothing is started yet, so none of these three calls reaches the host.
		manager.resumeServices();
		manager.pauseServices();
		manager.stopService("camera");
		assertEquals("[]", host.calls.toString());

		manager.startService("camera");
		manager.resumeServices();
		manager.pauseServices();
		manager.stopService("camera");
		// The camera is stopped, so this resume is not passed on, while destroy below still
		// reaches it.
		manager.resumeServices();
		manager.destroyServices();
		assertEquals("[start, onResume, onPause, stop, destroy]", host.calls.toString());
	}

	@Test
	public void failedStartIsReportedAndStopIsSkippedWhileFinishing() throws Exception {
		final RecordingHost host = new RecordingHost();
		// start() now answers false.
		host.startResult = false;
		manager = new ServiceManager(activity, host, new Gameplay3dView(activity));
		final int mark = EngineLog.mark();
		// startService still answers true; the failure shows up only in the engine log.
		assertTrue(manager.startService("camera"));
		final List<String> calls = EngineLog.since(mark);
		assertTrue(calls.toString(), calls.contains("ServiceManager.platformServiceFailed(camera)"));
		assertFalse(calls.toString(), calls.contains("ServiceManager.platformServiceStarted(camera)"));

		host.startResult = true;
		// This start succeeds, so the host is started.
		manager.startService("camera");
		// With the activity finishing, the stop below is skipped: the host stays started and logs
		// no stop.
		activity.finish();
		manager.stopService("camera");
		assertTrue(host.isStarted());
		assertEquals("[start, start]", host.calls.toString());
	}
}
