/*
 * Forwards gameplay calls to native code: every method implemented here is declared native,
 * covering touch and key input, frame drawing, surface and lifecycle events, and view settings
 * such as culling distance, field of view, far clipping plane and distance-based scaling. The
 * constructor only stores the context, and no method here reads it.
 */
package com.evvivo.architect;

import android.content.Context;

class Gameplay implements GameplayInterface {

    private final Context context;

    public Gameplay(Context context) {
        this.context = context;
    }

    @Override
    public native void SetTouch(float x, float y, boolean pressed);

    @Override
    public native void KeyPressed(int key);

    @Override
    public native void onDrawFrame();

    @Override
    public native void setResourcePath(String filePath);

    @Override
    public native void orientationChanged(int orientation);

    @Override
    public native void onSurfaceChanged(int width, int height);

    @Override
    public native void onSurfaceCreated();

    @Override
    public native void onPause();

    @Override
    public native void onResume();

    @Override
    public native void onDestroy();

    @Override
    public native float getCullingDistance();

    @Override
    public native void setCullingDistance(float value);

    @Override
    public native void setFieldOfView(float value);

    @Override
    public native void setFarClippingPlane(float value);

    @Override
    public native void setDistanceBasedScalingParameters(float distance, float referenceFOV, float scale);
}
