/*
 * Binds native calls for a drawable that shows web content. Creation takes layout, size, update,
 * click and trigger settings, and later calls change content, size, triggers and background.
 * Callbacks push rendered frames and document navigations into native code. The create call
 * returns a long that the other methods take as cptr, or as target in setBackgroundColor.
 */
package com.evvivo.architect;

import android.content.Context;

public class HtmlDrawableInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "htmlDrawableInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public HtmlDrawableInterface(final Context context) {
        super(context);
    }

    /**
     * Arguments are positional and go straight to native code, so callers must keep this exact
     * order; for example the vertical anchor follows clickEnabled, not the horizontal anchor.
     */
    public native long createHtmlDrawable(final boolean visible, final float horizontalOffset,
                                          final float verticalOffset, final int horizontalAnchor, final boolean clickEnabled,
                                          final int verticalAnchor, final int screenWidth, final float width, final float height,
                                          final float opacity, final String uri, final int updateInterval,
                                          final float maximumUpdateDistance, final int screenHeight,
                                          final boolean tapToClickEnabled, final boolean documentJumpEnabled,
                                          final float scaleF, final float horizontalDisplacement, final float verticalDisplacement,
                                          final boolean loadedTrigger, final boolean errorTrigger, final boolean locationChangeTrigger,
                                          final String backgroundColor);

    public native void setHtml(final long cptr, final String value);

    public native void setUri(final long cptr, final String value);

    public native void setUpdateRate(final long cptr, final int value);

    public native int getUpdateRate(final long cptr);

    public native void setWidth(final long cptr, final float value);

    public native float getWidth(final long cptr);

    public native int getViewportWidth(final long cptr);

    public native void setViewportWidth(final long cptr, final int value);

    public native void setOnErrorTriggerActive(final long cptr, final boolean value);

    public native void setOnLoadedTriggerActive(final long cptr, final boolean value);

    /**
     * Hands one frame of pixel data to native code, with dataLength and height passed beside the
     * array rather than derived from it.
     */
    public native void frameAvailable(final long cptr, final byte[] data, final long dataLength, final int height);

    public native void setOnDocumentLocationChangedTriggerActive(final long cptr, final boolean enabled);

    public native void setClickThroughEnabled(final long cptr, final boolean clickThrough);

    public native void setAllowDocumentLocationChanges(final long cptr, final boolean allowChanges);

    public native void evalJavaScript(final long cptr, final String script);

    /**
     * The boolean the native side returns for the given url is passed back to the caller as is.
     */
    public native boolean onDocumentLocationChange(final long cptr, final String url);

    public native void setBackgroundColor(final long target, final String value);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
