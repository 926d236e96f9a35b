/*
 * Binds native calls that create a sound from a file path with loop, play-after-load and preload
 * flags, control its playback, report its state as an int, and toggle loaded, finished and error
 * triggers. Creation returns the long handle that the other methods take as cptr, and play also
 * takes a fade-in time in milliseconds.
 */
package com.evvivo.architect;

import android.content.Context;

final class SoundInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "soundInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public SoundInterface(final Context context) {
        super(context);
    }

    public native long createSound(final String filePath, final boolean loop, final boolean playAfterLoaded, final boolean preload);

    public native int getState(final long cptr);

    public native void pause(final long cptr);
    public native void stop(final long cptr);
    public native void load(final long cptr);
    public native void play(final long cptr, final int fadeInMilliseconds);
    public native void resume(final long cptr);

    public native void setOnLoadedTriggerActive(final long cptr, final boolean value);
    public native void setOnFinishedPlayingTriggerActive(final long cptr, final boolean value);
    public native void setOnErrorTriggerActive(final long cptr, final boolean value);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
