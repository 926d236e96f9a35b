/*
 * Checks the sensors service against Robolectric's sensor manager. Sensor events become an
 * orientation matrix for the engine, a display rotation reaches both the engine and the camera
 * host, and compass accuracy changes reach every listener registered with the view. setUp adds an
 * accelerometer and a magnetometer before the view is built, and tearDown destroys the view,
 * ending its services.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformOrientationTest {

	private Activity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private ArchitectView view;
	private ArchitectWebView webView;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The shadow lets the test add sensors and send events to the listeners that were
		// registered.
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Both sensors must exist by the time the sensors service registers its listeners.
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
	}

	@After
	public void tearDown() {
		view.onDestroy();
	}

	@Test
	public void sensorEventsGiveTheAlignmentThatReachesTheEngine() throws Exception {
		final int mark = EngineLog.mark();
		webView.startService("sensors");
		// One listener per sensor.
		assertEquals(2, sensors.getListeners().size());
		// lying flat, facing north: the device's rotation matrix is the identity
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 30 }).build(), accelerometer);
		// Gravity points along +z and the field's horizontal part along +y, so the device axes
		// line up with east, north and up.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] { 0, 30, -40 }).build(), magnetometer);
		EngineLog.await(mark, "ServiceManager.setOrientationMatrix(1, 0, 0, ...)");

		webView.stopService("sensors");
		// Stopping removes both listeners.
		assertEquals(0, sensors.getListeners().size());
	}

	@Test
	public void displayRotationReachesTheEngineAndTheCameraHost() throws Exception {
		webView.startService("sensors");
		final int mark = EngineLog.mark();
		// ROTATION_90 has the value 1, which is the number the engine receives.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		EngineLog.await(mark, "ServiceManager.orientationChanged(1)");

		// A second manager with a recording host shows the rotation also reaches the camera host.
		final ServiceManagerTest.RecordingHost host = new ServiceManagerTest.RecordingHost();
		final ServiceManager manager = new ServiceManager(activity, host, new Gameplay3dView(activity));
		manager.startService("sensors");
		// Polls for up to 100 × 10 ms, because the rotation reaches the host later, not within
		// startService.
		for (int i = 0; i < 100 && !host.calls.contains("onRotationChanged(1)"); i++) {
			Thread.sleep(10);
		}
		// Destroyed before the assert, so the services end even when it fails.
		manager.destroyServices();
		assertTrue(host.calls.toString(), host.calls.contains("onRotationChanged(1)"));
	}

	@Test
	public void accuracyChangesReachTheAppsListeners() {
		final List<String> heard = new ArrayList<String>();
		final SensorAccuracyChangeListener first = new SensorAccuracyChangeListener() {
			@Override
			public void onCompassAccuracyChanged(final int accuracy) {
				heard.add("first " + accuracy);
			}
		};
		view.registerSensorAccuracyChangeListener(first);
		view.registerSensorAccuracyChangeListener(new SensorAccuracyChangeListener() {
			@Override
			public void onCompassAccuracyChanged(final int accuracy) {
				heard.add("second " + accuracy);
			}
		});
		webView.startService("sensors");
		// SENSOR_STATUS_ACCURACY_HIGH is 3, and both listeners hear it.
		reportAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		// After this only the second listener remains, so LOW (1) is heard once.
		view.unregisterSensorAccuracyChangeListener(first);
		reportAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals("[first 3, second 3, second 1]", heard.toString());
	}

	/** The platform's part: the compass reports a new accuracy. */
	private void reportAccuracy(final int accuracy) {
		// Every listener the service registered gets the change, the same way the platform would
		// send it.
		for (final SensorEventListener listener : sensors.getListeners()) {
			listener.onAccuracyChanged(magnetometer, accuracy);
		}
	}
}
