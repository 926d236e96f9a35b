package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

class TrackerInterface extends ArchitectInterface {

    final static String interfaceName = "trackerInterface";

    static {
        if (!ArchitectView.libraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public TrackerInterface(Context c) {
        super(c);
    }

    @Override
    String getJSName() {
        return interfaceName;
    }

    @JavascriptInterface
    public native void errorLoading(long id, String error);

    @JavascriptInterface
    public native void finishedLoading(long id, String trackerName);
}
