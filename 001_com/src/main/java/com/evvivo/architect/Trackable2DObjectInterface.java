/*
 * Binds native calls that create a trackable 2D object on a tracker handle with a name, an index
 * and trigger flags, then read its distance, height and width as floats. Creation returns the long
 * that the getters take as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

class Trackable2DObjectInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "trackable2DObjectInterface";

    public Trackable2DObjectInterface(final Context context) {
        super(context);
    }

    public native long createTrackable2DObject(final long tracker, final String name, final boolean clickEnabled,
                                               final boolean onLoadedActive, final boolean onErrorActive, final boolean onRecognizeActive,
                                               final String objectName, final int index);

    public native float getDistance(final long cptr);

    public native float getHeight(final long cptr);

    public native float getWidth(final long cptr);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
