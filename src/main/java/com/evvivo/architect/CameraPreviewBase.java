/*
 * Shows an Android camera preview inside a FrameLayout and passes each preview frame to a
 * PlatformCamera and to the ArchitectView's registered plugins. When the surface is created,
 * surfaceCreated marks it available and calls startCamera. startCamera takes the camera handed in
 * through setCamera, or else opens one for the ArchitectView's current position, and then calls
 * the subclass's startPreview. setCameraParams picks the supported preview size nearest the
 * subclass's ideal size. applyCameraSettings then pushes that size, the field of view, the
 * orientation and the mirroring to the PlatformCamera. restartCamera releases the open camera and
 * reopens one, and the next preview frame applies the pending mirroring.
 */
package com.evvivo.architect;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.evvivo.architect.plugin.Frame;
import com.evvivo.architect.plugin.FrameSize;
import com.evvivo.architect.plugin.Plugin;
import com.evvivo.tools.services.CameraService;
import com.evvivo.tools.services.PlatformService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the ideal preview dimensions, the core-rendering flag and the way the preview
 * starts; when isCoreRendering is true the SurfaceView is kept only for its holder and is neither
 * laid out nor used as the preview display.
 */
public abstract class CameraPreviewBase extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback, CameraService {
   protected static final String TAG = CameraPreviewBase.class.getSimpleName();
   protected final ArchitectView architectView;
   /**
    * Defaults to BACK and only changes through setCameraPosition; camera selection itself reads
    * the ArchitectView's current camera instead.
    */
   private StartupConfiguration.CameraPosition cameraPosition;
   protected Camera camera;
   /**
    * Camera handed in by setCamera; getCamera prefers it to opening one, and startCamera and
    * restartCamera clear it once it has been taken or dropped.
    */
   protected Camera pendingCamera;
   /**
    * Index last passed to Camera.open by openCameraForPosition.
    */
   protected int cameraId;
   protected SurfaceView surfaceView;
   protected SurfaceHolder surfaceHolder;
   protected List<Camera.Size> supportedPreviewSizes;
   protected Camera.Size previewSize;
   protected PlatformCamera platformCamera;
   /**
    * Set by restartCamera and consumed by the next onPreviewFrame, so the mirroring is applied
    * once frames from the reopened camera arrive.
    */
   private boolean mirrorPending;
   /**
    * Only read by isStarted; the constructor starts it at STOPPED.
    */
   protected PlatformService.State state;
   protected boolean previewStarted;
   /**
    * Gates startCamera: set in surfaceCreated, cleared in surfaceDestroyed and destroy.
    */
   protected boolean surfaceAvailable;
   protected boolean surfaceSized;

   /**
    * Registering this object as the holder callback is what later drives surfaceCreated and so
    * startCamera; until then no camera is opened.
    */
   protected void initSurfaceView(Context context) {
      this.surfaceView = new SurfaceView(context);
      if(!this.isCoreRendering()) {
         this.addView(this.surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }

      this.surfaceHolder = this.surfaceView.getHolder();
      this.surfaceHolder.addCallback(this);
      // Push buffers are required on older Android versions for a camera preview surface.
      this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
   }

   /**
    * Scans every camera, so a single back sensor reporting 270 degrees or a single front sensor
    * reporting 90 is enough to set its flag; the usual 90 back and 270 front leave both flags
    * false.
    */
   private void updateSensorPositioning() {
      int cameraCount = Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();
      boolean backSensorRotated = false;
      boolean frontSensorRotated = false;

      for(int index = 0; index < cameraCount; ++index) {
         Camera.getCameraInfo(index, info);
         if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && info.orientation == 270) {
            backSensorRotated = true;
         }

         if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && info.orientation == 90) {
            frontSensorRotated = true;
         }
      }

      this.platformCamera.setSensorPositioning(backSensorRotated, frontSensorRotated);
   }

   @Override
   public void setCameraParams(Camera.Parameters parameters) {
      if(parameters != null) {
         int idealWidth = this.getIdealWidth();
         int idealHeight = this.getIdealHeight();
         this.supportedPreviewSizes = parameters.getSupportedPreviewSizes();
         this.previewSize = findBestPreviewSize(this.supportedPreviewSizes, idealWidth, idealHeight);
      }
   }

   /**
    * Restarts only on an actual change, and restartCamera reopens by the ArchitectView's current
    * camera, not by this field.
    */
   public void setCameraPosition(StartupConfiguration.CameraPosition position) {
      if(this.cameraPosition != position) {
         this.cameraPosition = position;
         this.restartCamera();
      }

   }

   public StartupConfiguration.CameraPosition getCameraPosition() {
      return this.cameraPosition;
   }

   protected abstract int getIdealHeight();

   protected abstract int getIdealWidth();

   public CameraPreviewBase(ArchitectView architectView, Context context) {
      super(context);
      this.surfaceView = null;
      this.supportedPreviewSizes = null;
      this.platformCamera = null;
      this.state = PlatformService.State.STOPPED;
      this.previewStarted = false;
      this.surfaceAvailable = false;
      this.surfaceSized = false;
      this.camera = null;
      this.cameraPosition = StartupConfiguration.CameraPosition.BACK;
      this.architectView = architectView;
   }

   @Override
   public void setPlatformCamera(PlatformCamera platformCamera) {
      this.platformCamera = platformCamera;
   }

   @Override
   public void setFlashEnabled(boolean enabled) {
      // A null flash mode means the device has no flash, so the supported list is checked only
      // after that; without torch support the call does nothing.
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         if(parameters.getFlashMode() != null && parameters.getSupportedFlashModes().contains("torch")) {
            parameters.setFlashMode(enabled?"torch":"off");
            this.camera.setParameters(parameters);
         }

      }
   }

   @Override
   public void setZoomLevel(float zoomLevel) {
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         if(parameters.isZoomSupported()) {
            List zoomRatios = parameters.getZoomRatios();
            float bestDeviation = zoomLevel;
            int bestIndex = 0;

            // pick the zoom ratio closest to the requested level
            for(int index = 0; index < zoomRatios.size(); ++index) {
               // For a level of 2.0 with ratios 100, 150 and 200, the deviations are 2, 1.33 and
               // 1, so index 2 is chosen.
               float deviation = Math.max(((Integer)zoomRatios.get(index)).intValue() / zoomLevel / 100.0F, zoomLevel * 100.0F / ((Integer)zoomRatios.get(index)).intValue());
               if(deviation < bestDeviation) {
                  bestIndex = index;
                  bestDeviation = deviation;
               }
            }

            parameters.setZoom(bestIndex);
            this.camera.setParameters(parameters);
         }
      }

   }

   @Override
   public void restartCamera() {
      if(this.camera != null) {
         this.camera.setPreviewCallbackWithBuffer(null);
         this.camera.stopPreview();
         this.previewStarted = false;
         this.pendingCamera = null;
         this.camera.release();

         try {
            this.camera = this.getCamera();
            this.startPreview();
         } catch (Exception e) {
            if(this.camera != null) {
               this.camera.release();
            }

            this.camera = null;
            Log.e(TAG, "Exception on setting up Camera", e);
         }
      }

      // Runs even when no camera was open, refreshing the PlatformCamera and flagging mirroring
      // for the next frame.
      if(this.previewSize != null && this.platformCamera != null) {
         this.platformCamera.UpdatePreviewSize(this.previewSize.width, this.previewSize.height);
         this.platformCamera.SetCoreRendering(this.isCoreRendering());
         this.platformCamera.SetCameraLandscape(OrientationHelper.isLandscape(this.getContext()));
         this.mirrorPending = true;
      }

   }

   protected abstract void startPreview() throws IOException;

   @Override
   public Camera.Parameters getCameraParameter() {
      return this.camera.getParameters();
   }

   @Override
   public void onResume() {
   }

   @Override
   public void destroy() {
      if(this.isStarted()) {
         this.stop();
      }

      this.previewStarted = false;
      this.surfaceSized = false;
      this.surfaceAvailable = false;
   }

   @Override
   public boolean isStarted() {
      return this.state == PlatformService.State.STARTED;
   }

   @Override
   public String getName() {
      return "camera";
   }

   @Override
   public View getView() {
      return this;
   }

   @Override
   public void addViewToLayout(View view) {
      this.addView(view);
   }

   @Override
   public void setCamera(Camera camera) {
      this.pendingCamera = camera;
   }

   @Override
   public boolean applyCameraSettings(Object settings) {
      if(this.previewSize != null && this.platformCamera != null) {
         this.platformCamera.UpdatePreviewSize(this.previewSize.width, this.previewSize.height);
         Camera.Parameters parameters = (Camera.Parameters)settings;
         this.platformCamera.UpdateHorizontalFieldOfView(parameters.getHorizontalViewAngle());
         this.platformCamera.SetCoreRendering(this.isCoreRendering());
         this.platformCamera.SetCameraLandscape(OrientationHelper.isLandscape(this.getContext()));
         this.platformCamera.SetCameraMirrored(this.architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
         this.updateSensorPositioning();
         return true;
      } else {
         return false;
      }
   }

   protected abstract boolean isCoreRendering();

   @Override
   public void setFocusMode(ArchitectView.CameraFocusMode mode) {
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         String focusMode;
         if(mode == ArchitectView.CameraFocusMode.ONCE) {
            focusMode = "auto";
         } else if(mode == ArchitectView.CameraFocusMode.CONTINUOUS) {
            focusMode = "continuous-video";
         } else {
            focusMode = "auto";
         }

         if(parameters.getSupportedFocusModes().contains(focusMode)) {
            try {
               parameters.setFocusMode(focusMode);
               if(mode == ArchitectView.CameraFocusMode.ONCE) {
                  // Null focus areas let the camera driver choose where to focus.
                  if(parameters.getMaxNumFocusAreas() > 0) {
                     parameters.setFocusAreas(null);
                  }

                  this.camera.setParameters(parameters);
                  this.camera.autoFocus(new Camera.AutoFocusCallback() {
                     public void onAutoFocus(boolean success, Camera camera) {
                        Log.i(CameraPreviewBase.TAG, "Autofocus Ok");
                     }
                  });
               } else {
                  this.camera.setParameters(parameters);
                  this.camera.cancelAutoFocus();
               }
            } catch (Exception e) {
               Log.w(TAG, "Could not set focus mode", e);
            }
         }
      }

   }

   /**
    * Returns an exact match at once; otherwise it returns the size with the smallest summed width
    * and height difference, and on a tie the earlier size wins. For an ideal 1280x720, sizes
    * 1920x1080 (1000), 1024x768 (304) and 640x480 (880) yield 1024x768. An empty or null list
    * gives null.
    */
   protected static Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
      if(sizes == null) {
         return null;
      } else {
         Camera.Size best = null;
         Iterator<Camera.Size> iterator = sizes.iterator();

         while(iterator.hasNext()) {
            Camera.Size size = iterator.next();
            if(size.width == width && size.height == height) {
               return size;
            }

            if(best == null) {
               best = size;
            } else if(Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) {
               best = size;
            }
         }

         return best;
      }
   }

   @Override
   public ArchitectView.CameraFocusMode getFocusMode() {
      if(this.camera != null) {
         String focusMode = this.camera.getParameters().getFocusMode();
         return "auto".equals(focusMode)?ArchitectView.CameraFocusMode.ONCE:ArchitectView.CameraFocusMode.CONTINUOUS;
      } else {
         return ArchitectView.CameraFocusMode.ONCE;
      }
   }

   @Override
   public float getZoomLevel() {
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         return ((Integer)parameters.getZoomRatios().get(parameters.getZoom())).intValue() / 100.0F;
      } else {
         return 1.0F;
      }
   }

   @Override
   public float getMaxZoomLevel() {
      float maxZoom = 1.0F;
      if(this.camera != null) {
         List zoomRatios = this.camera.getParameters().getZoomRatios();
         Iterator iterator = zoomRatios.iterator();

         while(iterator.hasNext()) {
            float zoom = ((Integer)iterator.next()).intValue() / 100.0F;
            if(zoom > maxZoom) {
               maxZoom = zoom;
            }
         }
      }

      return maxZoom;
   }

   @Override
   public String[] getAvailableCameraFocusModes() {
      ArrayList modes = new ArrayList(2);
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         if(parameters.getSupportedFocusModes().contains("auto")) {
            modes.add(ArchitectView.CameraFocusMode.ONCE.name());
         }

         if(parameters.getSupportedFocusModes().contains("continuous-video")) {
            modes.add(ArchitectView.CameraFocusMode.CONTINUOUS.name());
         }
      }

      return (String[])modes.toArray(new String[modes.size()]);
   }

   @Override
   public String[] getAvailableCameraPositions() {
      ArrayList positions = new ArrayList(2);
      int cameraCount = Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();

      for(int index = 0; index < cameraCount; ++index) {
         Camera.getCameraInfo(index, info);
         if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            positions.add(StartupConfiguration.CameraPosition.BACK.name());
         }

         if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            positions.add(StartupConfiguration.CameraPosition.FRONT.name());
         }
      }

      return (String[])positions.toArray(new String[positions.size()]);
   }

   /**
    * Attaches an already open camera to the new surface; startCamera then opens one only if none
    * is open yet.
    */
   public void surfaceCreated(SurfaceHolder holder) {
      this.surfaceHolder = holder;

      try {
         if(this.camera != null) {
            this.camera.setPreviewDisplay(this.surfaceHolder);
         }
      } catch (IOException e) {
         Log.e(TAG, "can\'t start preview display", e);
         e.printStackTrace();
      }

      this.surfaceAvailable = true;
      this.startCamera();
   }

   public void surfaceDestroyed(SurfaceHolder holder) {
      // Only clears the flag; the camera stays open.
      this.surfaceAvailable = false;
   }

   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      this.surfaceSized = true;
   }

   protected Camera getCamera() {
      return this.pendingCamera != null?this.pendingCamera:this.openCameraForPosition();
   }

   @Override
   public void startCamera() {
      if(this.surfaceAvailable && this.camera == null) {
         try {
            this.camera = this.getCamera();
            // Cleared so that a later restart opens by position rather than reusing this instance.
            this.pendingCamera = null;
            if(!this.isCoreRendering()) {
               this.camera.setPreviewDisplay(this.surfaceHolder);
            }

            this.startPreview();
         } catch (Exception e) {
            if(this.camera != null) {
               this.camera.release();
            }

            this.camera = null;
            Log.e(TAG, "Exception on setting up Camera", e);
         }
      }

   }

   /**
    * Every plugin gets its own Frame over the same byte array, sized from previewSize, which
    * therefore must be set while a PlatformCamera is attached. The buffer is handed back to the
    * camera in every case, so the camera can refill it with a later frame.
    */
   public void onPreviewFrame(byte[] data, Camera camera) {
      if(this.platformCamera != null) {
         if(this.mirrorPending) {
            this.platformCamera.SetCameraMirrored(this.architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
            this.architectView.setCameraMirroring(this.architectView.getCurrentCamera() == StartupConfiguration.CameraPosition.FRONT);
            this.mirrorPending = false;
         }

         this.platformCamera.Update(data, data.length);
         Iterator plugins = this.architectView.getRegisteredPlugins().iterator();

         while(plugins.hasNext()) {
            ((Plugin)plugins.next()).cameraFrameAvailable(new Frame(data, new FrameSize(this.previewSize.width, this.previewSize.height)));
         }
      }

      this.camera.addCallbackBuffer(data);
   }

   /**
    * With DEFAULT or only one camera, id 0 is used; otherwise it takes the first camera with the
    * wanted facing, or id 0 if none matches. The facing actually opened is written back to the
    * ArchitectView, so asking for FRONT on a device whose cameras all face back records BACK.
    */
   Camera openCameraForPosition() {
      StartupConfiguration.CameraPosition currentCamera = this.architectView.getCurrentCamera();
      int cameraId = 0;
      int cameraCount = Camera.getNumberOfCameras();
      if(currentCamera != StartupConfiguration.CameraPosition.DEFAULT && cameraCount > 1) {
         int facing;
         if(currentCamera == StartupConfiguration.CameraPosition.BACK) {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK;
         } else {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
         }

         Camera.CameraInfo info = new Camera.CameraInfo();

         for(int index = 0; index < cameraCount; ++index) {
            Camera.getCameraInfo(index, info);
            if(info.facing == facing) {
               cameraId = index;
               break;
            }
         }
      }

      Camera.CameraInfo selectedInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, selectedInfo);
      if(selectedInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
         this.architectView.setCameraPositionSimple(StartupConfiguration.CameraPosition.FRONT);
      } else {
         this.architectView.setCameraPositionSimple(StartupConfiguration.CameraPosition.BACK);
      }

      this.cameraId = cameraId;
      return Camera.open(cameraId);
   }
}
