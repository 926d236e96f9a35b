/*
 * Binds two native distance queries, one between two location handles and one between a location
 * handle and the user, each returning a double computed in native code.
 */
package com.evvivo.architect;

import android.content.Context;

final class LocationInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "locationInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public LocationInterface(final Context context) {
        super(context);
    }

    public native double distanceTo(final long left, final long right);

    public native double distanceToUser(final long cptr);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
