/*
 * Keeps the platform services in a map by service name, forwards lifecycle calls to them, and
 * turns start and stop requests by name into service calls and native notifications. Rendering is
 * tied to the orientation service: starting it starts the render service, and stopping it stops
 * rendering 400 ms later unless Vuforia is running by then. A sensor callback created with the
 * manager feeds rotation matrices to native code and accuracy changes to registered listeners.
 * initVuforiaService must run before the start and stop methods, which call the Vuforia service
 * without a null check.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.util.Log;

import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ConfigurableService;
import unnamed.OrientationManager;
import unnamed.SensorCallback;
import unnamed.StateService;
import unnamed.VuforiaService;

public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

    private final ARModeChangeListener arModeChangeListener;
    private final Activity activity;
    private List<SensorAccuracyChangeListener> accuracyListeners = null;
    private Map<String, PlatformService> platformServices = null;

    private VuforiaService vuforiaService;
    private SensorService sensorService = null;
    private StateService orientationService = null;
    private ConfigurableService renderService = null;
    private OrientationManager sensorController;

    /**
     * Field initializers run before this body, so sensorCallback already exists when SensorService
     * receives it; orientationService and renderService must be non-null because their names are
     * read at once, and a repeated name replaces the earlier map entry.
     */
    public ServiceManager(Activity context, ARModeChangeListener arModeChangeListener, final StateService orientationService, final ConfigurableService renderService) {
        platformServices = new HashMap<String, PlatformService>();

        this.activity = context;

        accuracyListeners = new ArrayList<SensorAccuracyChangeListener>();
        this.arModeChangeListener = arModeChangeListener;

        sensorService = new SensorService(context, sensorCallback);
        platformServices.put(sensorService.getServiceName(), sensorService);

        this.orientationService = orientationService;
        platformServices.put(this.orientationService.getServiceName(), this.orientationService);

        this.renderService = renderService;
        platformServices.put(this.renderService.getServiceName(), this.renderService);
    }

    public void initVuforiaService(VuforiaInterface vuforiaInterface) {
        // The cast requires the render service to be a PVRShellView, which receives the Vuforia
        // interface for its renderer's surface callbacks.
        vuforiaService = new VuforiaService(activity, vuforiaInterface, arModeChangeListener);
        platformServices.put(vuforiaService.getServiceName(), vuforiaService);
        ((PVRShellView) renderService).setVuforiaInterface(vuforiaInterface);
    }

    public VuforiaService getVuforiaService() {
        return vuforiaService;
    }

    public SensorService getSensorService() {
        return sensorService;
    }

    public ConfigurableService getRenderService() {
        return renderService;
    }

    public StateService getOrientationService() {
        return orientationService;
    }

    /**
     * Only services reporting isRunning are resumed, so a stopped service stays stopped across an
     * activity pause.
     */
    public void resumeServices() {
        for (final PlatformService platformService : platformServices.values()) {
            if (platformService.isRunning()) {
                platformService.onResume();
            }
        }
    }

    public void pauseServices() {
        for (final PlatformService platformService : platformServices.values()) {
            if (platformService.isRunning()) {
                platformService.onPause();
            }
        }
    }

    /**
     * Destroys every service in the map, running or not.
     */
    public void destroyServices() {
        for (final PlatformService platformService : platformServices.values()) {
            platformService.destroyService();
        }
    }

    /**
     * Always returns true. Starting orientation first starts rendering, and if Vuforia is running,
     * native code is told at once while the orientation service itself is left alone. Unknown
     * names and running services are only logged. A successful start is reported natively except
     * for the Vuforia service, and a failed one is reported as failed.
     */
    public boolean startPlatformService(final String name) {
        Log.d(TAG, "starting platform service with name: " + name);

        final PlatformService s = platformServices.get(name);

        if (name.equals(orientationService.getServiceName())) {
            renderService.startService();
            // while Vuforia is running the orientation service is reported as started right away
            if (vuforiaService.isRunning()) {
                platformServiceStarted(name);
                return true;
            }
        }

        if (s == null || s.isRunning()) {
            Log.i(TAG, "Service already started: " + name);
            return true;
        }

        if (s.startService()) {
            if (!name.equals(vuforiaService.getServiceName())) {
                platformServiceStarted(name);
            }
        } else {
            platformServiceFailed(name, "could not start service");
        }
        return true;
    }

    public void stopPlatformService(final String name) {
        Log.d(TAG, "stopping platform service with name: " + name);

        final PlatformService s = platformServices.get(name);

        // Once the activity is finishing, nothing is stopped, not even the render service.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (name.equals(orientationService.getServiceName()) && !vuforiaService.isRunning()) {
            // stop rendering after a short delay unless Vuforia has started meanwhile
            final Timer timer = new Timer();
            // The timer is cancelled after its single run, which ends its thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!vuforiaService.isRunning()) {
                        renderService.stopService();
                    }
                    timer.cancel();
                }
            }, 400);
        }

        // A service is stopped when it is running, and also when Vuforia is not running even if
        // the service already looks stopped; with Vuforia running, a stopped service is only
        // logged.
        if (s != null && (s.isRunning() || !vuforiaService.isRunning())) {
            s.stopService();
        } else {
            Log.i(TAG, "Service already stopped: " + name);
        }
    }

    //********************************************
    //*** Native Methods
    //********************************************
    private native void setOrientationMatrix(float[] matrix);

    public static native void platformServiceStarted(String serviceName);

    static native void platformServiceFailed(String serviceName, String reason);

    public void platformServiceStopped(String serviceName) {
    }

    public void addAccuracyListener(SensorAccuracyChangeListener l) {
        accuracyListeners.add(l);
    }

    public void removeAccuracyListener(SensorAccuracyChangeListener l) {
        accuracyListeners.remove(l);
    }

    /**
     * Called by the OrientationManager; rotation updates are skipped on blacklisted devices, and
     * each accuracy change goes to every registered listener in registration order.
     */
    private final SensorCallback sensorCallback = new SensorCallback() {
        @Override
        public void onDisplayRotationChanged(int rotation) {
            if (!ArchitectView.isBlacklistedDevice() && orientationService != null) {
                orientationService.onRotationChanged(rotation);
            }
        }

        @Override
        public void onAxisModeChanged(int axisMode) {
        }

        @Override
        public void onOrientationChanged(float[] rotationMatrix, float[] orientation, float azimuth) {
            setOrientationMatrix(rotationMatrix);
        }

        @Override
        public void onAccuracyChanged(int accuracy) {
            for (final SensorAccuracyChangeListener listener : accuracyListeners) {
                listener.onCompassAccuracyChanged(accuracy);
            }
        }
    };

    /**
     * Static access to private members for outside code; listenersOf returns the live list, so
     * changes made through it affect later accuracy notifications.
     */
    public static void updateOrientationMatrix(ServiceManager serviceManager, float[] rotationMatrix) {
        serviceManager.setOrientationMatrix(rotationMatrix);
    }

    public static List listenersOf(ServiceManager serviceManager) { return serviceManager.accuracyListeners; }

    public static StateService orientationServiceOf(ServiceManager serviceManager) { return serviceManager.orientationService; }
}
