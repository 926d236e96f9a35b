/*
 * Declares the lifecycle shared by platform services: start and stop, pause and resume hooks,
 * readiness, a name and a caller check.
 */
package com.evvivo.tools.services;

public interface PlatformService {
    
    enum State {
        STARTED,
        STOPPED
    }

    void start();
    void stop();
    boolean isReady();
    void onResume();
    void onPause();
    boolean isStarted();
    String getName();
    boolean canHandle(Object caller);
}
