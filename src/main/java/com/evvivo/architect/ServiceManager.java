package com.evvivo.architect;

import android.app.Activity;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.CameraHost;
import unnamed.RenderService;

/**
 * Owns the sensor, camera host and render services, keyed by name, and forwards lifecycle and
 * orientation events to them and to native code.
 */
public class ServiceManager {

	private static final String TAG = ServiceManager.class.getSimpleName();

	/**
	 * Map of all services, by name.
	 */
    private final Map<String, PlatformService> services;

	/**
	 * Sensor service.
	 */
    private final SensorService sensorService;

	/**
	 * SecondaryService to be managed
	 */
    private final RenderService secondaryService;

	/**
	 * CameraHost to be managed
	 */
    private final CameraHost primaryService;

	private final OrientationListener orientationListener;
    private final Activity activity;
    private final List<SensorAccuracyChangeListener> accuracyListeners;

	/**
	 * Native methods called by ServiceManager when interesting events occur
	 */
	private native void setOrientationMatrix(float[] m);

	private static native void platformServiceStarted(String serviceName);

	private static native void platformServiceFailed(String serviceName, String reason);

	private static native void orientationChanged(int rotationMode);

	public ServiceManager(Activity a, CameraHost primaryService, RenderService secondaryService) {
        // Service names must be distinct. A later put under the same name replaces the earlier
        // service, which then gets no lifecycle calls.
        services = new HashMap<String, PlatformService>();
        this.activity = a;
        this.accuracyListeners = new ArrayList<SensorAccuracyChangeListener>();
        this.orientationListener = new OrientationListener() {
            @Override
            public void onRelativeDeviceOrientationChanged(int angle) {
            }

            @Override
            public void onDeviceAlignmentChanged(float[] rotationMatrix, float accuracy) {
                setOrientationMatrix(rotationMatrix);
            }

            @Override
            public void onCompassAccuracyChanged(int accuracy) {
                // Iterated without a copy, so adding or removing listeners from inside a callback
                // throws ConcurrentModificationException.
                for (SensorAccuracyChangeListener l : accuracyListeners) {
                    l.onCompassAccuracyChanged(accuracy);
                }
            }

            @Override
            public void onAbsoluteDeviceOrientationChanged(int angle) {
                // The camera host is told only on non-blacklisted devices, while native code is
                // always told.
                if (!ArchitectView.isBlacklistedDevice() && primaryService != null) {
                    primaryService.onRotationChanged(angle);
                }
                orientationChanged(angle);
            }
        };
        this.sensorService = new SensorService(a, orientationListener);
        services.put(sensorService.getName(), sensorService);

        this.primaryService = primaryService;
        // primaryService and secondaryService must not be null, because getName is called on them
        // here.
        services.put(this.primaryService.getName(), this.primaryService);

        this.secondaryService = secondaryService;
        services.put(this.secondaryService.getName(), this.secondaryService);
	}

	/**
     * @return the sensorService
     */
    public SensorService getSensorService() {
        return sensorService;
    }

	/**
	 * @return secondary RenderService
     */
    public RenderService getSecondaryService() {
        return this.secondaryService;
    }

	/**
	 * @return primary service
	 */
    public CameraHost getPrimaryService() {
        return this.primaryService;
    }

    /**
	 * Initialize a service with some optional parameters. Normally services
	 * should be registered already and are resumed when
	 * {@link #resumeServices()} is called.
	 *
	 * @param name
	 *            of the service
	 * @param parameter
	 *            optional parameter for the service
	 * @return whether the service could successfully be initialized
	 */
    public boolean initService(final String name, final Object parameter) {
        PlatformService s = services.get(name);

		if (s != null) {
            return s.init(parameter);
		}
        return false;
	}

	/**
	 * Forwards a call from android, signalling a returning activity to
	 * architect.
	 */
	public void resumeServices() {
		// Only started services are resumed; stopped services are left alone.
		for (final PlatformService s : services.values()) {
            if (s.isStarted()) {
				s.onResume();
			}
		}

	}


	/**
	 * Forwards a call from android, signalling a pausing activity to
	 * architect.
	 */
	public void pauseServices() {
		for (PlatformService s : services.values()) {
            if (s.isStarted()) {
                s.onPause();
            }
		}
    }

	/**
	 * Destroys all services.
	 */
	public void destroyServices() {
		// Every service is destroyed, whether or not it was started.
		for (PlatformService s : services.values()) {
            s.destroy();
		}
	}

	/**
	 * Starts or resumes a service. If a service is already running, it
	 * ignores this request.
	 * 
	 * @param serviceName
	 *           the name of the service that should be started
	 */
	public boolean startService(final String serviceName) {
        PlatformService s = services.get(serviceName);

        // Unknown names and already started services are skipped without notifying native code.
        // The result is always true.
        if (s != null) {
            if (!s.isStarted()) {
                if (s.start()) {
                    platformServiceStarted(serviceName);
                } else {
                    platformServiceFailed(serviceName,
                            "could not start service");
                }
			}
		}

		return true;
    }

	/**
	 * Stops a service.
	 * 
	 * @param serviceName
	 *           the name of the service that should be suspended
	 */
	public void stopService(final String serviceName) {
        PlatformService s = services.get(serviceName);

		// when the activity is missing or already finishing, stopping the service is skipped
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (s != null && s.isStarted()) {
            s.stop();
		}
	}

	public void onServiceStopped(String serviceName) {
	}

	public void addAccuracyListener(SensorAccuracyChangeListener accuracyListener) {
        // Duplicates are allowed, and remove drops only the first match.
        accuracyListeners.add(accuracyListener);
	}

	public void removeAccuracyListener(SensorAccuracyChangeListener accuracyListener) {
        accuracyListeners.remove(accuracyListener);
	}
}
