/*
 * Binds native setters for the radar: its enabled state, position, width, centre, radius, maximum
 * distance, click trigger, and background and north indicator images given as drawable handles.
 * None of these methods takes or returns a cptr handle.
 */
package com.evvivo.architect;

import android.content.Context;

class RadarInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "radarInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public RadarInterface(final Context context) {
        super(context);
    }

    public native void setMaxDistance(final float maxDistance);

    public native void setOnClickTriggerActive(final boolean value);

    public native void setNorthIndicatorImage(final long drawableCptr);

    public native void setNorthIndicatorRadius(final float radius);

    public native void setEnabled(final boolean value);

    public native void setBackground(final long drawableCptr);

    public native void setPositionX(final float value);

    public native void setPositionY(final float value);

    public native void setWidth(final float value);

    public native void setCenterX(final float value);

    public native void setCenterY(final float value);

    public native void setRadius(final float value);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
