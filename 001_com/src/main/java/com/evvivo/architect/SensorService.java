/*
 * Wraps an OrientationManager as the platform service named sensors, registering the sensor
 * callback when resumed or started and removing it when paused or stopped. The state field only
 * tracks start and stop; onResume and onPause act regardless of it, and ServiceManager uses
 * isRunning to decide whether to forward lifecycle calls. Two native methods push location fixes
 * into native code, one of them for fixes without altitude.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;

import com.evvivo.tools.services.PlatformService;

import unnamed.OrientationManager;
import unnamed.SensorCallback;

class SensorService implements PlatformService {
    private final Activity activity;
    private final SensorCallback sensorCallback;
    private final OrientationManager sensorController;

    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_GAME;

    /**
     * Starts as STARTED although the callback is not registered yet, so the first resumeServices
     * call runs onResume and registers it.
     */
    private PlatformService.State state = PlatformService.State.STARTED;

    public SensorService(final Activity activity, final SensorCallback sensorCallback) {
        this.activity = activity;
        // onCreate runs once here, and destroyService pairs it with onDestroy.
        this.sensorController = new OrientationManager(activity, SENSOR_DELAY);
        this.sensorController.onCreate(activity);
        this.sensorCallback = sensorCallback;
    }

    //********************************************
    //*** PlatformService Interface Methods
    //********************************************
    @Override
    public boolean startService() {
        state = State.STARTED;
        onResume();
        return true;
    }

    @Override
    public void stopService() {
        state = State.STOPPED;
        onPause();
    }

    @Override
    public void onResume() {
        sensorController.onResume(activity);
        sensorController.addListener(this.sensorCallback);
    }

    @Override
    public void onPause() {
        sensorController.onPause(activity);
        sensorController.removeListener(this.sensorCallback);
    }

    @Override
    public void destroyService() {
        sensorController.onDestroy(activity);
    }

    @Override
    public boolean isRunning() {
        return this.state.equals(State.STARTED);
    }

    @Override
    public String getServiceName() {
        return "sensors";
    }


    public native void setLocation(double latitude, double longitude, double altitude, String provider, float accuracy, long timestamp);

    public native void setLocationAltitudeUnknown(double latitude, double longitude, String provider, float accuracy, long timestamp);
}
