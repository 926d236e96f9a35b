/*
 * Binds native calls that create a geo object from a name, trigger and visibility flags, a z-index
 * and string-encoded locations and drawables, then read or replace those strings. The create call
 * returns the long handle that the other methods take as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

final class GeoObjectInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "geoObjectInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public GeoObjectInterface(final Context context) {
        super(context);
    }

    public native long createGeoObject(final String name, final boolean onClickTriggerActive, final boolean showInRadarActive,
                                final boolean showInIndicatorActive, final boolean alwaysVisible, final String locations, int zIndex,
                                final String radarDrawables, final String indicatorDrawables);

    public native String getLocations(final long cptr);

    public native void setRadarDrawables(final long cptr, final String radarDrawables);

    public native void setIndicatorDrawables(final long cptr, final String indicatorDrawables);

    public native void setLocations(final long cptr, final String locations);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
