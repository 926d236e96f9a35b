/*
 * Binds native calls that create an image drawable from placement, anchoring, scaling, size and
 * opacity settings plus an image handle, and later swap its image or change its height. The image
 * argument is a long, the same type createImageResource returns, and creation returns the long the
 * setters take as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

final class ImageDrawableInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "imageDrawableInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public ImageDrawableInterface(final Context context) {
        super(context);
    }

    public native long createImageDrawable(final boolean visible, final float horizontalOffset, final float verticalOffset,
                                    final int horizontalAnchor, final boolean clickEnabled, final int verticalAnchor,
                                    final int zIndex, final float minimumScaling, final float maximumScaling,
                                    final float maximumUpdateDistance, final long image, final float width, final float height,
                                    final float opacity, final float scaleF);

    public native void setImageResource(final long cptr, final long image);

    public native void setHeight(final long cptr, final float height);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
