/*
 * Binds native calls that create a tracker from a URL with enable and trigger flags, toggle and
 * read its enabled state and triggers, and report the outcome of loading. finishedLoading and
 * errorLoading push a target name or a failure reason into native code, and isLoaded reads the
 * result back; each takes the long returned by createTracker as cptr.
 */
package com.evvivo.architect;

import android.content.Context;

public class TrackerInterface extends ArchitectInterface {
    static final String INTERFACE_NAME = "trackerInterface";

    static {
        if (!ArchitectView.nativeLibraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public TrackerInterface(final Context context) {
        super(context);
    }

    public native long createTracker(String url, boolean enabled, boolean onLoadedTriggerActive,
                                     boolean onErrorTriggerActive, boolean onDisabledTriggerActive);

    public native void setEnabled(final long cptr, boolean value);

    public native boolean getEnabled(final long cptr);

    public native void setOnDisabledTriggerActive(final long cptr, boolean value);

    public native void setOnErrorTriggerActive(final long cptr, boolean value);

    public native void setOnLoadedTriggerActive(final long cptr, boolean value);

    public native void errorLoading(final long cptr, String reason);

    public native void finishedLoading(final long cptr, String targetName);

    public native boolean isLoaded(final long cptr);

    @Override
    String getInterfaceName() {
        return INTERFACE_NAME;
    }
}
