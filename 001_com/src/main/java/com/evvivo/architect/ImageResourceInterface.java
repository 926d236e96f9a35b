/*
 * Binds native calls for an image resource loaded from a relative path: creation with load and
 * error trigger flags, reports of a finished or failed load, and queries for size and load state.
 * Creation returns the long that the other methods take as cptr.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Vector;

public final class ImageResourceInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "imageResourceInterface";

    /**
     * Vector synchronizes each single call, but callers iterating over it still need their own
     * locking.
     */
    public Vector<Bitmap> bitmaps = new Vector<Bitmap>();

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public ImageResourceInterface(final Context context) {
        super(context);
    }

    public native long createImageResource(final String relativePath, final boolean onLoadedTriggerActive,
                                    final boolean onErrorTriggerActive);

    public native void setOnErrorTriggerActive(final long cptr, final boolean value);

    public native void setOnLoadedTriggerActive(final long cptr, final boolean value);

    /**
     * Delivers decoded pixels with their width, height, channel count and alpha flag, so native
     * code can read the array without other metadata; the boolean result comes from native code.
     */
    public native boolean finishedLoadingImage(final long cptr, final int width, final int height, final byte[] pixels,
                                               final int channels, final boolean hasAlpha);
    public native void errorLoadingImage(final long cptr, final String reason);

    public native int getWidth(final long cptr);
    public native int getHeight(final long cptr);
    public native boolean isLoaded(final long cptr);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
