/*
 * Declares native bindings that create geographic locations from latitude, longitude and an
 * optional altitude, then read or change those coordinates. Each create call returns a long, and
 * the getters and setters take such a long as cptr to choose the location they act on.
 */
package com.evvivo.architect;

import android.content.Context;

class GeoLocationInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "geoLocationInterface";

    static {
        // Loading is skipped when ArchitectView reports the library as already loaded; a native
        // method called before the library is loaded throws UnsatisfiedLinkError.
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public GeoLocationInterface(final Context context) {
        super(context);
    }

    public native long createGeoLocation(final double latitude, final double longitude, final double altitude);
    public native long createGeoLocation(final double latitude, final double longitude);

    public native double getAltitude(final long cptr);
    public native double getLongitude(final long cptr);
    public native double getLatitude(final long cptr);

    public native void setAltitude(final long cptr, final double altitude);
    public native void setLongitude(final long cptr, final double longitude);
    public native void setLatitude(final long cptr, final double latitude);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
