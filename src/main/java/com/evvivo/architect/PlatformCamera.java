package com.evvivo.architect;

import unnamed.NativeBridge;

public class PlatformCamera implements NativeBridge {

  private final long nativeHandle;

  public PlatformCamera(long architectViewPtr) {
    // The native object must exist before the architect view pointer can be attached to its
    // handle.
    nativeHandle = createNative();
    setArchitectView(nativeHandle, architectViewPtr);
  }

  @Override
  public native long createNative();

  @Override
  public native void destroyNative(long nativeHandle);

  /**
   * This needs to be called to clean up after finishing using PlatformCamera.
   */
  public void release() {
    // The handle is final and not cleared, so calls after release still pass the same value to
    // native.
    destroyNative(nativeHandle);
  }

  /**
   * Passes a new camera frame to native.
   * @param data - Array of bytes containing the current camera frame.
   * @param length - The length passed along with the frame.
   */
  public void updateFrame(final byte[] data, final int length) {
    // The length is forwarded as given and is not checked against data.length.
    Update(nativeHandle, data, length);
  }

  /**
   * The preview size's width and height are set.
   * @param width - The width of the preview size.
   * @param height - The height of the preview size.
   */
  public void updatePreviewSize(final int width, final int height) {
    UpdatePreviewSize(nativeHandle, width, height);
  }

  /**
   * Enables or disables core rendering.
   * @param cr whether the core should render.
   */
  public void setCoreRendering(final boolean cr) {
    SetCoreRendering(nativeHandle, cr);
  }

  /**
   * Tells the core whether to treat the camera frame as landscape.
   *
   * @param cameraFrameLandscapeAspectRatio landscape orientation aspect ratio.
   */
  public void setCameraLandscape(final boolean cameraFrameLandscapeAspectRatio) {
    SetCameraLandscape(nativeHandle, cameraFrameLandscapeAspectRatio);
  }
  
  /**
   * Sets one value of the camera projection matrix.
   *
   * @param index - Index into the camera projection matrix values.
   * @param value - Value at that index.
   */
  public void setMatrixValue(final int index, final float value) {
    // This sets one entry per call, so a full matrix takes one call per index.
    updateMatrixValues(nativeHandle, index, value);
  }

  private native void Update(long nativeHandle, byte[] data, int length);

  private native void UpdatePreviewSize(long nativeHandle, int width, int height);

  private native void SetCoreRendering(long nativeHandle, boolean cr);

  private native void SetCameraLandscape(long nativeHandle, boolean cameraFrameLandscapeAspectRatio);

  private native void updateMatrixValues(long nativeHandle, int index, float value);

  private native void setArchitectView(long nativeHandle, long architectViewPtr);

}
