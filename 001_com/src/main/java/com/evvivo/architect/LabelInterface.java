/*
 * Binds native calls that create a text label with placement, scaling, colour, font, padding and
 * height settings, and later change its height, text or style. setStyle replaces background
 * colour, font colour and font name in one call, and every method after creation takes the long
 * returned by createLabel as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

final class LabelInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "labelInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public LabelInterface(final Context context) {
        super(context);
    }

    /**
     * Eighteen positional arguments; the colours and font name are Strings in the order
     * background, font colour, font name, the same order setStyle uses.
     */
    public native long createLabel(final boolean visible, final float horizontalOffset, final float verticalOffset,
                                   final int horizontalAnchor, final boolean clickEnabled, final int verticalAnchor,
                                   final int zIndex, final float minimumScaling, final float maximumScaling,
                                   final float maximumUpdateDistance, final String text, final String backgroundColor,
                                   final String fontColor, final String fontName, final float horizontalPadding,
                                   final float verticalPadding, final float scaleF, final float height);

    public native void setHeight(final long cptr, final float height);

    public native void setText(final long cptr, final String text);

    public native void setStyle(final long cptr, final String backgroundColor, final String fontColor,
                         final String fontName);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
