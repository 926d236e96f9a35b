/*
 * Checks OrientationManager against Robolectric's sensor manager with an accelerometer and a
 * magnetometer added. Sensors run only while the manager has listeners and is resumed. A new
 * listener first hears the current state and then only changes, and a listener may register
 * another from inside a callback. Recorder counts alignment callbacks to wait for the worker's
 * passes. DynamicAlphaFilter's step and alpha range, and GlobalTicker's wait for the next tick,
 * are checked as well.
 */
package com.evvivo.tools.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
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
public class OrientationManagerTest {

	private Activity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetometer;
	private OrientationManager manager;

	/** Records what the manager dispatches, from any thread. */
	static class Recorder implements OrientationListener {
		/**
		 * Synchronized because callbacks arrive off the test thread while the test reads.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * volatile so the polling test thread sees new counts; each alignment callback marks one
		 * pass.
		 */
		volatile int alignments;

		@Override
		public void onRelativeDeviceOrientationChanged(final int angle) {
			heard.add("relative " + angle);
		}

		@Override
		public void onDeviceAlignmentChanged(final float[] rotationMatrix, final float accuracy) {
			alignments++;
		}

		@Override
		public void onCompassAccuracyChanged(final int accuracy) {
			heard.add("accuracy " + accuracy);
		}

		@Override
		public void onAbsoluteDeviceOrientationChanged(final int angle) {
			heard.add("absolute " + angle);
		}

		/** Waits, within a bound, until the worker has made the given number of passes more. */
		void awaitPasses(final int passes) throws InterruptedException {
			// The target is counted from now; the loop polls at most 100 × 10 ms, about 1 s, and
			// returns without failing if the target is not reached.
			final int until = alignments + passes;
			for (int i = 0; i < 100 && alignments < until; i++) {
				Thread.sleep(10);
			}
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Two sensors are added, which is why two sensor listeners appear while the manager runs.
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		manager = new OrientationManager(activity, SensorManager.SENSOR_DELAY_GAME);
	}

	@After
	public void tearDown() {
		// Unregisters from the sensors after every test.
		manager.destroy(activity);
	}

	@Test(expected = IllegalArgumentException.class)
	public void onlySensorDelayConstantsAreAccepted() {
		// 42 is not one of the SensorManager delay constants.
		new OrientationManager(activity, 42);
	}

	@Test
	public void sensorsRunOnlyWithListenersWhileResumed() {
		final Recorder first = new Recorder();
		final Recorder second = new Recorder();
		manager.registerListener(first);
		manager.registerListener(second);
		// Two sensor listeners, one per sensor, however many orientation listeners there are.
		assertEquals(2, sensors.getListeners().size());
		manager.pause(activity);
		assertEquals(0, sensors.getListeners().size());
		manager.resume(activity);
		assertEquals(2, sensors.getListeners().size());
		// The sensors stay on while one listener remains.
		manager.unregisterListener(first);
		assertEquals(2, sensors.getListeners().size());
		manager.unregisterListener(second);
		assertEquals(0, sensors.getListeners().size());

		manager.pause(activity);
		// Registering while paused waits for resume before the sensors start.
		manager.registerListener(first);
		assertEquals(0, sensors.getListeners().size());
		manager.resume(activity);
		assertEquals(2, sensors.getListeners().size());
		manager.destroy(activity);
		assertEquals(0, sensors.getListeners().size());
	}

	@Test
	public void newListenerHearsTheStateAndThenOnlyChanges() throws Exception {
		final Recorder recorder = new Recorder();
		// lets the worker's first pass, which raises the state to no one, go by first
		Thread.sleep(5 * 1000 / GlobalTicker.TICKS_PER_SECOND);
		manager.registerListener(recorder);
		recorder.awaitPasses(2);
		// held on its right side: the device turned to ROTATION_90 while the display stays at 0
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 30, 0, 0 }).build(), accelerometer);
		recorder.awaitPasses(2);
		for (final SensorEventListener listener : sensors.getListeners()) {
			// Accuracy reaches the manager through each sensor listener; the repeated MEDIUM is
			// not passed on, so only 2 then 3 reach the recorder.
			listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
			listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
			listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		}
		// The absolute orientation comes first, on registering, then the relative state, then the
		// change to ROTATION_90.
		assertEquals("[absolute " + Surface.ROTATION_0 + ", relative " + Surface.ROTATION_0 + ", relative " + Surface.ROTATION_90
				+ ", accuracy 2, accuracy 3]", recorder.heard.toString());
	}

	@Test
	public void aListenerMayRegisterAnotherWhileHearingAnUpdate() throws Exception {
		final Recorder second = new Recorder();
		// Registers a second listener from inside a dispatch; the dispatch must carry on and the
		// second must then get passes.
		manager.registerListener(new Recorder() {
			@Override
			public void onCompassAccuracyChanged(final int accuracy) {
				manager.registerListener(second);
			}
		});
		for (final SensorEventListener listener : sensors.getListeners()) {
			listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		}
		second.awaitPasses(2);
		assertTrue(second.alignments > 0);
	}

	@Test
	public void filterStepGrowsWithTheGap() {
		final DynamicAlphaFilter filter = new DynamicAlphaFilter(25);
		final float[] out = new float[] { 0, 0 };
		// From 0 toward 5 the first value moves only 1, while toward 30 the second goes all the
		// way: the larger gap gets the larger step.
		filter.getFiltered(new float[] { 5, 30 }, out);
		assertEquals(1f, out[0], 1e-6f);
		assertEquals(30f, out[1], 0f);
		// 0 and 361 are outside the accepted alpha range.
		for (final int alpha : new int[] { 0, 361 }) {
			try {
				new DynamicAlphaFilter(alpha);
				throw new AssertionError("alpha " + alpha + " accepted");
			} catch (final IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void tickerWaitsForTheNextTickUnlessInterrupted() {
		final long start = System.nanoTime();
		// Waits at most one tick period, 1000 / TICKS_PER_SECOND ms, allowing 200 ms of slack.
		assertTrue(GlobalTicker.INSTANCE.syncOnNextTick());
		assertTrue((System.nanoTime() - start) / 1000000 <= 1000 / GlobalTicker.TICKS_PER_SECOND + 200);
		// With the interrupt flag set, the call returns false instead of waiting.
		Thread.currentThread().interrupt();
		assertFalse(GlobalTicker.INSTANCE.syncOnNextTick());
	}
}
