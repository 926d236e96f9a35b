/*
 * Exposes trackers under the JavaScript name trackerInterface through native methods:
 * createTracker returns a long handle, and the other calls take it to enable or disable the
 * tracker, toggle its disabled, error and loaded triggers, and report loading results back through
 * errorLoading or finishedLoading.
 */
package com.evvivo.architect;

import android.content.Context;

class TrackerInterface extends ArchitectInterface {

	static final String JS_NAME = "trackerInterface";

	static {
		// Loads the architect native library unless ArchitectView.ISLIBRARYLOADED is already set;
		// the native methods below depend on it.
		if (!ArchitectView.ISLIBRARYLOADED) {
			System.loadLibrary("architect");
		}
	}

	public TrackerInterface(final Context context) {
		super(context);
	}

	public native long createTracker(final String url, final boolean onErrorTriggerActive, final boolean onLoadedTriggerActive,
			final boolean isLoaded, final boolean enabled);

	public native void setEnabled(final long id, final boolean enable);

	public native boolean getEnabled(final long id);

	public native void setOnDisabledTriggerActive(final long id, final boolean active);

	public native void setOnErrorTriggerActive(final long id, final boolean active);

	public native void setOnLoadedTriggerActive(final long id, final boolean active);

	public native void errorLoading(final long id, final String errorMessage);

	public native void finishedLoading(final long id, final String targetId);

	public native boolean isLoaded(final long id);

	@Override
	String getJSName() {
		return JS_NAME;
	}

}
