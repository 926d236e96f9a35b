/*
 * Binds native calls for locations given as easting, northing and altitude offsets, either from a
 * base location handle or from the user, with getters and setters for each offset and calls that
 * re-anchor an existing relative location. Creation returns the long that the other methods take
 * as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

class RelativeLocationInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "relativeLocationInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public RelativeLocationInterface(final Context context) {
        super(context);
    }

    public native long createRelativeLocation(final long base, final float easting, final float northing,
                                                      final float altitudeDelta);
    public native long createRelativeLocationToUser(final float easting, final float northing,
                                                            final float altitudeDelta);

    public native void setAltitudeDelta(final long cptr, final float altitudeDelta);

    public native float getAltitudeDelta(final long cptr);

    public native void setNorthing(final long cptr, final float northing);

    public native float getNorthing(final long cptr);

    public native void setEasting(final long cptr, final float easting);

    public native float getEasting(final long cptr);

    /**
     * Re-anchors to another location handle; setLocationRelativeToUser re-anchors to the user
     * instead.
     */
    public native void setLocation(final long cptr, final long location);

    public native void setLocationRelativeToUser(final long cptr);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
