/*
 * Declares the camera controls a platform service exposes: capture start and stop, focus mode,
 * zoom, flash, camera position and raw Camera parameters, on top of the start, stop and pause
 * lifecycle inherited from PlatformService.
 */
package com.evvivo.tools.services;

import android.hardware.Camera;
import android.view.View;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.PlatformCamera;

public interface CameraService extends PlatformService {
    String[] getAvailableCameraFocusModes();
    String[] getAvailableCameraPositions();
    float getMaxZoomLevel();
    float getZoomLevel();
    ArchitectView.CameraFocusMode getFocusMode();
    void stopCapture();
    void startCapture();
    void setFocusMode(ArchitectView.CameraFocusMode focusMode);
    void setZoomLevel(float zoomLevel);
    /**
     * Parameters are read here and written back as a whole through setCameraParams.
     */
    Camera.Parameters getCameraParameter();

    void setCamera(Camera cameraInUse);

    void setFlashEnabled(boolean enabled);

    void setPlatformCamera(PlatformCamera platformCamera);

    void setCameraParams(Camera.Parameters params);

    /**
     * Views are attached to the service's layout, which getView exposes.
     */
    void addViewToLayout(View view);

    View getView();

    void setCameraPosition(int position);
}
