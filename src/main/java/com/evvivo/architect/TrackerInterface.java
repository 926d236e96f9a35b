/*
 * Exposes to JavaScript, as trackerInterface, two native callbacks that report whether a tracker
 * with a given id loaded or failed.
 */
package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

class TrackerInterface extends ArchitectInterface {

    final static String JS_NAME = "trackerInterface";

    static {
        // Skips loading the library when ArchitectView reports it as already loaded.
        if (!ArchitectView.libraryLoaded) {
            System.loadLibrary("architect");
        }
    }

    public TrackerInterface(Context context) {
        super(context);
    }

    @Override
    String getJSName() {
        return JS_NAME;
    }

    @JavascriptInterface
    public native void errorLoading(long id, String error);

    @JavascriptInterface
    public native void finishedLoading(long id, String trackerName);
}
