/*
 * Puts an OrientationManager that is bound to an activity behind the platform-service interface.
 * The constructor creates and initialises the manager, and start() and stop() record the state and
 * then resume or pause it while registering or unregistering the listener. onResume() and
 * onPause() leave the state untouched, so a pause followed by a resume restores orientation
 * updates without the service counting as stopped. Location updates go to native code through its
 * two native methods.
 */
package com.evvivo.architect;

import android.app.Activity;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

class SensorService implements PlatformService {
    /**
     * OrientationManager associated with this Service.
     */
    private final OrientationManager om;

    /**
     * Activity which the OrientationManager gets bound to (its life cycle).
     */
    private final Activity activity;
    /**
     * Listener on orientation changes
     */
    private final OrientationListener listener;

    // mode passed to the OrientationManager
    private static final int orientationMode = 1;
    private State state = State.STOPPED;

    public SensorService(Activity a, OrientationListener listener) {
        this.activity = a;
        this.om = new OrientationManager(a, orientationMode);

        om.initialize(a);
        this.listener = listener;
    }

	@Override
    public boolean init(Object param) {
        return true;
    }

	@Override
    public boolean start() {
        // The state is set before resuming, so isStarted() already reports true while the manager
        // is resuming.
        state = State.STARTED;
        onResume();
        return true;
    }

	@Override
    public void stop() {
        state = State.STOPPED;
        onPause();
    }

	@Override
    public void onResume() {
        om.resume(activity);
        om.registerListener(listener);
    }

	@Override
    public void onPause() {
        // The state stays STARTED here, which lets a caller that resumes only started services
        // bring the listener back.
        om.pause(activity);
        om.unregisterListener(listener);
    }

	@Override
    public void destroy() {
        om.destroy(activity);
    }

	@Override
    public boolean isStarted() {
        return state.equals(State.STARTED);
    }

	@Override
    public String getName() {
        return "sensors";
    }

	public native void setLocation(double lat, double lon, double alt,
                                   String provider, float accuracy, long timestamp);

	public native void setLocationAltitudeUnknown(double lat, double lon,
                                                  String provider, float accuracy, long timestamp);
}
