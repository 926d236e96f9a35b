/*
 * Turns accelerometer and magnetometer readings into a device orientation and passes it to
 * registered OrientationListener objects. Sensors are started when the activity is resumed and at
 * least one listener exists, and are unregistered on pause, on destroy, or when the last listener
 * is removed. Each pair of smoothed readings gives a rotation matrix remapped for the display
 * rotation, an axis mode from the direction of gravity, and an azimuth. On each reading, listeners
 * hear a display rotation change first, then the orientation, then an axis mode change.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class OrientationManager
	implements
		ActivityLifecycleListener,
		OrientationListenerRegistry {

	// Constants

	private static final String TAG = "OrientationManager";


	// Private fields

	private final boolean gyroscopeEnabled;
	/**
	 * Read on every sensor event to get the current display rotation.
	 */
	private final Display display;
	/**
	 * Whether this list is empty, together with active, decides whether the sensors should be
	 * registered.
	 */
	private final List<OrientationListener> listeners;
	private final Context context;
	/**
	 * Holds one of the four SensorManager.SENSOR_DELAY_ constants, checked in the constructor and
	 * used for every sensor registration.
	 */
	private final int sensorDelay;
	// Sensor listener
	private final SensorEventListener sensorListener;
	/**
	 * True between onResume and the next onPause or onDestroy.
	 */
	private boolean active;


	// Constructors

	public OrientationManager(final Context context, final int sensorDelay) {
		this.context = context;
		this.active = false;
		this.listeners = new ArrayList<OrientationListener>();

		// Any other delay value throws IllegalArgumentException before the display is looked up.
		if (sensorDelay == SensorManager.SENSOR_DELAY_FASTEST || sensorDelay == SensorManager.SENSOR_DELAY_GAME || sensorDelay == SensorManager.SENSOR_DELAY_NORMAL || sensorDelay == SensorManager.SENSOR_DELAY_UI) {
			this.sensorDelay = sensorDelay;
		} else {
			throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
		}

		final WindowManager window = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		this.display = window.getDefaultDisplay();

		this.gyroscopeEnabled = false;

		// One listener object receives events from every sensor; the sensor type in each event
		// tells them apart.
		this.sensorListener = new RotationSensorListener();
	}


	// Implementation of the "ActivityLifecycleListener" interface

	@Override
	public void onCreate(final Activity activity) {
		// Nothing
	}

	@Override
	public void onStart(final Activity activity) {
		// Nothing
	}

	@Override
	public void onResume(final Activity activity) {
		// Sensors start here only if listeners were added while paused; otherwise the first
		// addListener starts them.
		this.active = true;
		// Register sensor listener if we already have listeners
		if (!this.listeners.isEmpty()) {
			this.startSensors();
		}
	}

	@Override
	public void onPause(final Activity activity) {
		// Unregisters the shared listener from all sensors at once, whether or not it was
		// registered.
		this.active = false;
		((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
	}

	@Override
	public void onStop(final Activity activity) {
		// Nothing
	}

	@Override
	public void onDestroy(final Activity activity) {
		// Unregisters only if the activity is not already paused, then drops all listeners, so a
		// later resume starts no sensors until new listeners are added.
		if (this.active) {
			this.active = false;
			((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
		}
		this.listeners.clear();
	}


	// Implementation of the "OrientationListenerRegistry" interface

	@Override
	public void addListener(final OrientationListener listener) {
		// Only start sensors if we got a resume
		if (this.active && this.listeners.isEmpty()) {
			// The emptiness check runs before adding, so only the first listener starts the
			// sensors; adding the same listener twice keeps two entries, and it is notified twice.
			this.startSensors();
		}
		// Otherwise sensors get started on the next resume.
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(final OrientationListener listener) {
		// List.remove drops one occurrence, so a listener added twice stays until it is removed
		// twice; removing an unknown listener does nothing.
		if (this.listeners.remove(listener)) {
			// There was an listener removed from our list - check if we need to unregister the sensor listener
			// => Unregister only if there _is_ a resume, otherwise sensor is not active.
			if (this.active && this.listeners.isEmpty()) {
				((SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this.sensorListener);
			}
		}
	}


	// Private methods

	private void startSensors() {
		// Both the accelerometer and the magnetometer are needed, because onSensorChanged computes
		// nothing until it has a reading from each.
		final SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

		// accelerometer
		sensorManager.registerListener(this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), this.sensorDelay);

		// magnetometer
		sensorManager.registerListener(this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), this.sensorDelay);

		// gyroscope
		if (this.gyroscopeEnabled) {
			sensorManager.registerListener(this.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), this.sensorDelay);
		}
	}

	/**
	 * Called from the sensor listener; each notify method calls every listener in the order they
	 * were added.
	 */
	public void notifyOrientationChanged(final float[] orientationMatrix, final float[] orientationValues, final float azimuth) {
		for (final OrientationListener listener : this.listeners) {
			listener.onOrientationChanged(orientationMatrix, orientationValues, azimuth);
		}
	}

	public void notifyAxisModeChanged(final int axisMode) {
		for (final OrientationListener listener : this.listeners) {
			listener.onAxisModeChanged(axisMode);
		}
	}


	public void notifyAccuracyChanged(final int accuracy) {
		for (final OrientationListener listener : this.listeners) {
			listener.onAccuracyChanged(accuracy);
		}
	}


	public void notifyDisplayRotationChanged(final int rotation) {
		for (final OrientationListener listener : this.listeners) {
			listener.onDisplayRotationChanged(rotation);
		}
	}


	// Helper

	class RotationSensorListener implements SensorEventListener {

		// Constants

		// about 0.6 g
		private static final float AXIS_THRESHOLD = 5.8839903F;


		// Helper

		private final float[] rotationMatrix = new float[16];
		/**
		 * Not final, because ROTATION_0 replaces it with a clone of rotationMatrix; the other
		 * rotations write into it in place.
		 */
		private float[] remappedMatrix = new float[16];
		/**
		 * Passed to listeners as the orientation matrix and overwritten on every event, so
		 * listeners receive this shared array rather than a copy.
		 */
		private final float[] tiltMatrix = new float[16];
		private final float[] inclinationMatrix = new float[16];
		private final float[] orientationAngles = new float[3];

		/**
		 * The accelerometer and magnetometer values stay null until the first reading of each kind
		 * arrives.
		 */
		private float[] accelValues;
		private float[] magValues;

		private final MovingAverageFilter magFilter;
		private final MovingAverageFilter accelFilter;

		/**
		 * Measured in radians from Math.atan2, from minus pi to pi, and narrowed to float for
		 * listeners.
		 */
		private double azimuth;

		/**
		 * Ranges from 0 to 3 as chosen by mapAxis; it starts at 0 and keeps its last value while
		 * the device lies flat.
		 */
		private int axisMode = 0;

		/**
		 * Starts at 0, which equals Surface.ROTATION_0, so a device already at that rotation
		 * reports no rotation change on the first event.
		 */
		private int lastDisplayRotation = 0;

		private int lastAccuracy = -1; // unknown by default


		// Constructors

		public RotationSensorListener() {
			this.magFilter = new MovingAverageFilter(25);
			this.accelFilter = new MovingAverageFilter(25);
		}


		// Implementation of "SensorEventListener" interface

		@Override
		public synchronized void onSensorChanged(final SensorEvent event) {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// The event's values are cloned before filtering, since the framework may
					// reuse SensorEvent objects; other sensor types return without any work.
					this.accelValues = this.accelFilter.filter(event.values.clone());
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					this.magValues = this.magFilter.filter(event.values.clone());
					break;
				default:
					return;
			}

			if (this.magValues != null && this.accelValues != null) {

				// A 16-element array makes getRotationMatrix fill a 4x4 matrix; getOrientation
				// then writes azimuth, pitch and roll in radians into orientationAngles.
				SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, this.accelValues, this.magValues);
				SensorManager.getOrientation(this.rotationMatrix, this.orientationAngles);

				final int orientation = OrientationManager.this.display.getOrientation();

				// Remap the coordinate system according to the display rotation
				switch (orientation) {
					case Surface.ROTATION_90:
						SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, this.remappedMatrix);
						break;
					case Surface.ROTATION_180:
						SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, this.remappedMatrix);
						break;
					case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, this.remappedMatrix);
						break;
					case Surface.ROTATION_0:
					default:
						this.remappedMatrix = this.rotationMatrix.clone();
				}

				// Determine axis mode
				final int axisMode = this.mapAxis(this.accelValues, orientation, this.axisMode);
				// Did the axis mode change?
				boolean axisModeChanged = false;
				if (axisMode != this.axisMode) {
					this.axisMode = axisMode;
					axisModeChanged = true;
				}

				// Did the display rotation change
				boolean displayRotationChanged = false;
				if (orientation != this.lastDisplayRotation) {
					this.lastDisplayRotation = orientation;
					displayRotationChanged = true;
				}


				// Tilt by 90 degrees around X and project the -Z axis to derive the azimuth
				Matrix.rotateM(this.tiltMatrix, 0, this.remappedMatrix, 0, 90, 1.0f, 0, 0);
				// Multiplying by (0,0,-1,0) yields the negated third column of tiltMatrix; the
				// zero fourth component drops translation.
				final float[] transformVector = new float[4];
				final float[] baseVector = new float[] { 0, 0, -1, 0 };
				Matrix.multiplyMV(transformVector, 0, this.tiltMatrix, 0, baseVector, 0);

				// The axis mode picks which component counts as sideways against minus z: mode 0
				// uses x, mode 2 minus x, mode 1 minus y, and mode 3 y. For example, (1,0,-1) in
				// mode 0 gives atan2(1, 1), which is pi/4.
				switch (this.axisMode) {
					case 1:
						this.azimuth = Math.atan2(-transformVector[1], -transformVector[2]);
						break;
					case 2:
						this.azimuth = Math.atan2(-transformVector[0], -transformVector[2]);
						break;
					case 3:
						this.azimuth = Math.atan2(transformVector[1], -transformVector[2]);
						break;
					case 0:
					default:
						this.azimuth = Math.atan2(transformVector[0], -transformVector[2]);
						break;
				}

				// Notify display rotation change first so the handlers can adapt everything to possible new display rotation
				if (displayRotationChanged) {
					notifyDisplayRotationChanged(this.lastDisplayRotation);
				}

				// Notify orientation
				notifyOrientationChanged(this.tiltMatrix, this.orientationAngles, (float) this.azimuth);

				// Notify axis mode change at the end
				if (axisModeChanged) {
					notifyAxisModeChanged(this.axisMode);
				}
			}

		}


		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
			// Report changes of the compass accuracy only
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy != this.lastAccuracy) {
				// Only changes are reported, so a repeated accuracy value is dropped; the starting
				// value of -1 lets the first other value through.
				this.lastAccuracy = accuracy;
				notifyAccuracyChanged(accuracy);
			}
		}


		// Private helper

		private int mapAxis(final float[] accelerometerValues, final int orientation, final int lastAxisMapping) {

			// Checks x before y and positive before negative against AXIS_THRESHOLD in m/s², then
			// shifts the result by the display rotation. For example, x = 9.8 gives 1 at
			// ROTATION_0 and 0 at ROTATION_90. With neither axis past the threshold, as when lying
			// flat, the previous mode is returned.
			int axisMapping = lastAxisMapping;

			if (accelerometerValues[0] > AXIS_THRESHOLD) {
				switch (orientation) {
					case Surface.ROTATION_90:
						axisMapping = 0;
						break;
					case Surface.ROTATION_180:
						axisMapping = 3;
						break;
					case Surface.ROTATION_270:
						axisMapping = 2;
						break;
					default:
						axisMapping = 1;
						break;
				}

			} else if (accelerometerValues[0] < -AXIS_THRESHOLD) {
				switch (orientation) {
					case Surface.ROTATION_90:
						axisMapping = 2;
						break;
					case Surface.ROTATION_180:
						axisMapping = 1;
						break;
					case Surface.ROTATION_270:
						axisMapping = 0;
						break;
					default:
						axisMapping = 3;
						break;
				}

			} else if (accelerometerValues[1] > AXIS_THRESHOLD) {
				switch (orientation) {
					case Surface.ROTATION_90:
						axisMapping = 3;
						break;
					case Surface.ROTATION_180:
						axisMapping = 2;
						break;
					case Surface.ROTATION_270:
						axisMapping = 1;
						break;
					default:
						axisMapping = 0;
						break;
				}

			} else if (accelerometerValues[1] < -AXIS_THRESHOLD) {
				switch (orientation) {
					case Surface.ROTATION_90:
						axisMapping = 1;
						break;
					case Surface.ROTATION_180:
						axisMapping = 0;
						break;
					case Surface.ROTATION_270:
						axisMapping = 3;
						break;
					default:
						axisMapping = 2;
						break;
				}
			}

			return axisMapping;
		}
	}
}
