/*
 * Turns accelerometer and magnetometer readings, plus gyroscope readings when useGyroscope is set,
 * into orientation events for the registered OrientationListeners. Sensor callbacks pass raw
 * values through SensorEventDelegate to a SensorWorker thread, which keeps filtered copies of
 * them. On each pass the worker builds a rotation matrix, maps the filtered acceleration to a
 * relative screen orientation, computes an alignment angle and calls back into the dispatch
 * methods. Lifecycle calls and listener registration keep the sensor listeners attached only while
 * resumed and while at least one listener exists. The worker thread runs from construction until
 * destroy.
 */
package com.evvivo.tools.listener;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class tracks the device orientation from accelerometer and
 * magnetometer readings and dispatches changes to the registered
 * {@link OrientationListener}s. Rotation values are within the constant range
 * of android.view.Surface.ROTATION_*
 * 
 * The Activity means are provided to implement fine grained pause/resume
 * behaviors
 * 
 */
public class OrientationManager implements ActivityLifecycle, OrientationRegisterListener {

	/** Converts sensor event timestamps from nanoseconds to seconds. */
	private static final float NS_TO_S = 1e-09F;
	private static final String TAG = "OrientationManager";
	/**
	 * Sensor delay constant, expects one of
	 * android.hardware.SensorManager.SENSOR_DELAY_.
	 */
	private final int sensorDelay;
	/**
	 * The worker reads this display's current rotation on every pass to detect absolute
	 * orientation changes.
	 */
	private final Display display;
	/**
	 * Created once in the constructor; the same instances go to register and unregister, so
	 * SensorManager can match them.
	 */
	private final SensorEventListener accelListener, magListener, gyroListener;
	/**
	 * Copy-on-write, so the worker thread can iterate over a snapshot during dispatch while
	 * listeners are added or removed on another thread.
	 */
	private final List<OrientationListener> listeners;
	private final Context context;
	/**
	 * True between resume and pause; it decides whether adding the first listener or removing the
	 * last one touches the sensors.
	 */
	private boolean resumed;

	/**
	 * Static, so every instance shares it and the static nested SensorWorker can read it; the
	 * constructor resets it to false, and nothing else in this class assigns it.
	 */
	private static boolean useGyroscope;
	/**
	 * Must exist before the sensor callbacks below, which forward to it; creating it also starts
	 * the worker thread.
	 */
	private final SensorEventDelegate eventDelegate;

	/**
	 * Rejects any delay other than the four SensorManager.SENSOR_DELAY_ constants with
	 * IllegalArgumentException. The worker thread starts here, through SensorEventDelegate, before any
	 * listener is registered.
	 */
	public OrientationManager(Context context, int delay) {
		this.context = context;
		this.listeners = new CopyOnWriteArrayList<OrientationListener>();

		// SENSOR_DELAY_FASTEST, SENSOR_DELAY_GAME, SENSOR_DELAY_NORMAL,
		// SENSOR_DELAY_UI
		if (delay != SensorManager.SENSOR_DELAY_FASTEST && delay != SensorManager.SENSOR_DELAY_GAME && delay != SensorManager.SENSOR_DELAY_NORMAL && delay != SensorManager.SENSOR_DELAY_UI)
			throw new IllegalArgumentException("Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
		this.sensorDelay = delay;

		// Captured once; getOrientation reads its live rotation on every call.
		this.display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		useGyroscope = false;

		eventDelegate = new SensorEventDelegate();
		magListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				eventDelegate.updateMag(event.values);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// Only the magnetometer's accuracy is forwarded, and listeners receive it as the
				// compass accuracy.
				eventDelegate.updateAccuracy(accuracy);
			}
		};
		accelListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				eventDelegate.updateAcc(event.values);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// ignored
			}
		};
		gyroListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// The nanosecond timestamp is needed to derive the time step between gyroscope
				// samples.
				eventDelegate.updateGyro(event.values, event.timestamp);

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// ignored
			}

		};

		// Starting as resumed means a listener registered before any resume call attaches the
		// sensors at once.
		this.resumed = true;
	}

	/**
	 * @return the android rotation constant representing the current
	 *         orientation. See android.view.Surface.ROTATION_*
	 */
	public int getOrientation() {
		// The worker compares this Surface.ROTATION_* value with the last one it dispatched to
		// detect absolute changes.
		return this.display.getRotation();
	}

	@Override
	public void initialize(Activity activity) {
		// ignored
	}

	@Override
	public void start(Activity activity) {
		// ignored
	}

	@Override
	public void resume(Activity activity) {
		// Sensors are reattached only if someone is listening; otherwise registerListener attaches
		// them for the first listener.
		this.resumed = true;
		if (!this.listeners.isEmpty())
			this.registerSensors();
	}

	@Override
	public void pause(Activity activity) {
		// Sensors are detached whether or not listeners exist; listeners stay registered so resume
		// can reattach for them.
		this.resumed = false;
		SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(this.accelListener);
		sensorManager.unregisterListener(this.magListener);
		sensorManager.unregisterListener(gyroListener);
	}

	@Override
	public void stop(Activity activity) {
		// ignored
	}

	@Override
	public void destroy(Activity activity) {
		// Clearing first leaves later dispatch loops with an empty list.
		this.listeners.clear();
		// Sensors are attached only while resumed, so a paused manager skips the unregister calls.
		if (this.resumed) {
			this.resumed = false;
			SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this.accelListener);
			sensorManager.unregisterListener(this.magListener);
			sensorManager.unregisterListener(gyroListener);
		}
		// Interrupting sets the worker's stop flag, and the thread ends at its next loop check. It
		// is never restarted, so this instance sends no more worker events after destroy.
		eventDelegate.stopWorker();
	}

	@Override
	public void registerListener(OrientationListener listener) {
		// Only the first listener attaches the sensors, and only while resumed; later listeners
		// share the same sensor stream.
		if (this.resumed) {
			if (this.listeners.isEmpty()) {
				registerSensors();
			}
		}
		this.listeners.add(listener);

		// Makes the next worker pass resend both orientations to every listener, so the new one
		// gets current values without waiting for a change. Until that pass consumes the flag,
		// accuracy reports are resent too.
		eventDelegate.resetEvents();
	}

	@Override
	public void unregisterListener(OrientationListener listener) {
		// Sensors are detached only when the last listener leaves while resumed; removing an
		// unknown listener changes nothing.
		if (this.listeners.remove(listener)) {
			if (this.resumed) {
				if (this.listeners.isEmpty()) {
					SensorManager mSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
					mSensorManager.unregisterListener(this.accelListener);
					mSensorManager.unregisterListener(this.magListener);
					mSensorManager.unregisterListener(gyroListener);
				}
			}
		}
	}

	/**
	 * Accelerometer and magnetometer use the configured delay; the gyroscope, when enabled, always
	 * uses the fastest rate.
	 */
	private void registerSensors() {
		SensorManager mSensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this.accelListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), this.sensorDelay);
		mSensorManager.registerListener(this.magListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), this.sensorDelay);
		if (useGyroscope)
			mSensorManager.registerListener(this.gyroListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * Runs on the worker thread; listeners receive the worker's own deviceMatrix array, which the
	 * next pass overwrites.
	 */
	public void dispatchDeviceAlignmentChanged(float[] rotMat4x4, float alignmentAngle) {
		for (OrientationListener l : this.listeners)
			l.onDeviceAlignmentChanged(rotMat4x4, alignmentAngle);
	}

	public void dispatchDeviceOrientationChanged(int newOrientation) {
		for (OrientationListener l : this.listeners)
			l.onRelativeDeviceOrientationChanged(newOrientation);
	}

	/**
	 * Called from the magnetometer accuracy callback on the sensor thread, not from the worker.
	 */
	public void dispatchCompassAccuracyChanged(int newAccuracy) {
		for (OrientationListener l : this.listeners)
			l.onCompassAccuracyChanged(newAccuracy);
	}

	public void dispatchDeviceAbsOrientationChanged(int newAbsOrientation) {
		for (OrientationListener l : this.listeners)
			l.onAbsoluteDeviceOrientationChanged(newAbsOrientation);
	}
	

	/**
	 * Holds the filtered sensor state and the scratch matrices, each a 16-float column-major 4x4
	 * in the layout android.opengl.Matrix uses. Sensor callbacks write acc, mag and gyroRotation,
	 * and run reads them on this thread.
	 */
	final static class SensorWorker extends Thread {
		private final float[] rotationMatrix = new float[16];
		private final float[] gyroRotation = new float[16];
		private final float[] deviceMatrix = new float[16];

		private final float[] gyroQuaternion = new float[4];
		private final float[] deltaMatrix = new float[16];

		private final float[] rawRotation = new float[16];
		private final float[] inclinationMatrix = new float[16];

		/**
		 * The last dispatched values; both orientations start at ROTATION_0.
		 */
		private float alignmentAngle;
		private int relativeOrientation = Surface.ROTATION_0;
		private int absoluteOrientation = Surface.ROTATION_0;

		private final OrientationManager owner;
		private float lastTimestamp;
		private volatile boolean stopped = false;
		/**
		 * Starts true, so the first pass dispatches both orientations even without a change.
		 */
		private final AtomicBoolean resetRequested = new AtomicBoolean(true);

		/**
		 * Latest low-pass filtered readings, read by mapOrientation and getRotationMatrix.
		 */
		private final float[] acc = new float[3], mag = new float[3];

		/**
		 * Acceleration threshold on the x and y axes for the screen
		 * orientation trigger.
		 */
		private static final float THRESHOLD = 5.8839903f;
		/**
		 * One static filter instance serves both the acceleration and the magnetic updates of
		 * every worker.
		 */
		private static final DynamicAlphaFilter lowPassFilter = new DynamicAlphaFilter(25);

		private final float[] tmpRotation = new float[16];
		private final float[] tmpVector = new float[4];
		/**
		 * A direction (w = 0, so translation is ignored) along negative z; multiplying by
		 * deviceMatrix yields that matrix's negated third column.
		 */
		private final float[] referenceVector = new float[] { 0, 0, -1, 0 };

		public SensorWorker(String name, OrientationManager owner) {
			super(name);
			this.owner = owner;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			// The flag ends the run loop at its next check, whatever the interrupt itself reaches.
			this.stopped = true;
		}

		/**
		 * Picks the axis whose acceleration exceeds THRESHOLD in magnitude, with x checked before
		 * y, and turns it into an orientation adjusted for the display rotation. With both axes
		 * inside ±THRESHOLD, the current value is kept. Example: acc = (9, 1, 2) at display
		 * ROTATION_0 hits the first branch's default and gives ROTATION_90; at display ROTATION_90
		 * the same reading gives ROTATION_0.
		 */
		private int mapOrientation(float[] acc, int displayRotation, int currentRelativeOrientation) {
			int mapped = currentRelativeOrientation;

			if (acc[0] > THRESHOLD) {
				switch (displayRotation) {
				case Surface.ROTATION_90:
					mapped = Surface.ROTATION_0;
					break;
				case Surface.ROTATION_180:
					mapped = Surface.ROTATION_270;
					break;
				case Surface.ROTATION_270:
					mapped = Surface.ROTATION_180;
					break;
				default:
					mapped = Surface.ROTATION_90;
				}
			} else if (acc[0] < -THRESHOLD) {
				switch (displayRotation) {
				case Surface.ROTATION_90:
					mapped = Surface.ROTATION_180;
					break;
				case Surface.ROTATION_180:
					mapped = Surface.ROTATION_90;
					break;
				case Surface.ROTATION_270:
					mapped = Surface.ROTATION_0;
					break;
				default:
					mapped = Surface.ROTATION_270;
				}
			} else if (acc[1] > THRESHOLD) {
				switch (displayRotation) {
				case Surface.ROTATION_90:
					mapped = Surface.ROTATION_270;
					break;
				case Surface.ROTATION_180:
					mapped = Surface.ROTATION_180;
					break;
				case Surface.ROTATION_270:
					mapped = Surface.ROTATION_90;
					break;
				default:
					mapped = Surface.ROTATION_0;
				}
			} else if (acc[1] < -THRESHOLD) {
				switch (displayRotation) {
				case Surface.ROTATION_90:
					mapped = Surface.ROTATION_90;
					break;
				case Surface.ROTATION_180:
					mapped = Surface.ROTATION_0;
					break;
				case Surface.ROTATION_270:
					mapped = Surface.ROTATION_270;
					break;
				default:
					mapped = Surface.ROTATION_180;
				}
			}

			return mapped;
		}

		@Override
		public void run() {
			while (!stopped) {
				// Consumes a pending reset atomically, so a reset requested during this pass is
				// kept for the next one.
				boolean forceRaise = this.resetRequested.getAndSet(false);
				this.updateRotationMatrix();

				int currentOrientation = owner.getOrientation();
				int newOrientation = this.mapOrientation(this.acc, currentOrientation, this.relativeOrientation);
				boolean orientationChanged = newOrientation != this.relativeOrientation;
				boolean absOrientationChanged = currentOrientation != this.absoluteOrientation;

				/*
				 * rotate device coordinate system around x axis by 90 to get
				 * coordinates relative to the screen
				 */
				Matrix.setRotateM(tmpRotation, 0, 90f, 1f, 0f, 0f);
				// deviceMatrix is the sensor rotation combined with the 90-degree turn about x.
				Matrix.multiplyMM(deviceMatrix, 0, rotationMatrix, 0, tmpRotation, 0);

				Matrix.multiplyMV(tmpVector, 0, deviceMatrix, 0, referenceVector, 0);

				// Uses the relative orientation from the previous pass, because the update comes
				// further down, so a change found now affects the angle from the next pass on.
				// Example: at ROTATION_0, tmpVector = (0.5, 0, -0.5) gives atan2(0.5, 0.5), about
				// 0.785 radians.
				switch (relativeOrientation) {
				case Surface.ROTATION_90:
					alignmentAngle = (float) (Math.atan2(-tmpVector[1], -tmpVector[2]));
					break;
					
				case Surface.ROTATION_180:
					alignmentAngle = (float) (Math.atan2(-tmpVector[0], -tmpVector[2]));
					break;
					
				case Surface.ROTATION_270:
					alignmentAngle = (float) (Math.atan2(tmpVector[1], -tmpVector[2]));
					break;
					
				default:
					alignmentAngle = (float) (Math.atan2(tmpVector[0], -tmpVector[2]));
					break;
				}
				
				// Absolute orientation goes out before the alignment update and relative
				// orientation after it, each only on a change or after a reset.
				if (forceRaise || absOrientationChanged) {
					absoluteOrientation = currentOrientation;
					owner.dispatchDeviceAbsOrientationChanged(this.absoluteOrientation);
				}
				
				// Alignment is sent on every pass, whether or not it changed.
				owner.dispatchDeviceAlignmentChanged(deviceMatrix, alignmentAngle);
				
				if (forceRaise || orientationChanged) {
					this.relativeOrientation = newOrientation;
					owner.dispatchDeviceOrientationChanged(this.relativeOrientation);
				}

				// Paces the loop by the global ticker; a false result ends the thread just as the
				// stop flag does.
				if(!GlobalTicker.INSTANCE.syncOnNextTick()) {
					break;
				}
			}
		}

		private void updateRotationMatrix() {
			if (useGyroscope) {
				// Combines the accelerometer/magnetometer rotation with the gyroscope rotation
				// gathered since the last pass, then resets that to identity so each pass applies
				// only new gyroscope motion.
				SensorManager.getRotationMatrix(this.rawRotation, this.inclinationMatrix, this.acc, this.mag);

				Matrix.multiplyMM(this.rotationMatrix, 0, this.rawRotation, 0, this.gyroRotation, 0);
				Matrix.setIdentityM(this.gyroRotation, 0);
			} else {
				// 16-element arrays make getRotationMatrix fill 4x4 matrices, written straight
				// into rotationMatrix.
				SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, acc, mag);
			}
		}

		public void updateMag(float[] newVal) {
			lowPassFilter.getFiltered(newVal, mag);
		}

		public void updateAcc(float[] newVal) {
			lowPassFilter.getFiltered(newVal, acc);
		}

		public void updateGyro(float[] eventValues, long eventTimestamp) {
			if (this.lastTimestamp != 0) {
				final float dT = (eventTimestamp - this.lastTimestamp) * NS_TO_S;
				float gyroMagnSquared = eventValues[0] * eventValues[0] + eventValues[1] * eventValues[1] + eventValues[2] * eventValues[2];
				// Near-zero rates skip the update and keep the previous quaternion, which avoids
				// dividing by a tiny magnitude.
				if (gyroMagnSquared > 1e-15) {
					final double gyroMagn = Math.sqrt(gyroMagnSquared);
					// The turn angle is |ω|·dT, and sin(angle/2)/|ω| scales the rate vector into
					// the quaternion's vector part. Example: ω = (0, 0, 2) rad/s with dT = 0.01 s
					// gives angle 0.02, sinA ≈ 0.005 and quaternion ≈ (0, 0, 0.01, 0.99995).
					final float sinA = (float) (Math.sin((float) (gyroMagn * dT / 2.0)) / gyroMagn);
					this.gyroQuaternion[0] = sinA * eventValues[0];
					this.gyroQuaternion[1] = sinA * eventValues[1];
					this.gyroQuaternion[2] = sinA * eventValues[2];
					this.gyroQuaternion[3] = (float) Math.cos((float) (gyroMagn * dT / 2.0));
				}
				this.lastTimestamp = eventTimestamp;
				SensorManager.getRotationMatrixFromVector(this.deltaMatrix, this.gyroQuaternion);
				// Appends this step to the rotation gathered since the last worker pass.
				Matrix.multiplyMM(this.gyroRotation, 0, this.gyroRotation, 0, this.deltaMatrix, 0);

			}
		}

		public void resetEvents() {
			this.resetRequested.set(true);
		}
	}

	/**
	 * An inner class so it can call the owner's dispatch method; it forwards sensor values to the
	 * worker and filters accuracy reports itself.
	 */
	class SensorEventDelegate {
		/**
		 * -1 marks that no accuracy has been dispatched yet.
		 */
		private int lastAccuracy = -1;
		private final SensorWorker worker;

		public SensorEventDelegate() {
			this.worker = new SensorWorker("Sensor events processor", OrientationManager.this);
			worker.start();
		}

		private void stopWorker() {
			this.worker.interrupt();
		}

		public void updateMag(float[] newVal) {
			this.worker.updateMag(newVal);
		}

		public void updateAccuracy(int accuracy) {
			// Dispatches only on a change, except while a reset is pending, so a newly registered
			// listener also receives the current accuracy.
			if (accuracy != lastAccuracy || worker.resetRequested.get()) {
				lastAccuracy = accuracy;
				dispatchCompassAccuracyChanged(accuracy);
			}
		}

		public void updateAcc(float[] newVal) {
			this.worker.updateAcc(newVal);
		}

		public void updateGyro(float[] eventValues, long eventTimestamp) {
			this.worker.updateGyro(eventValues, eventTimestamp);
		}

		public void resetEvents() {
			this.worker.resetEvents();
		}
	}
}
