/*
 * Exposes sound objects under the JavaScript name soundInterface through native methods of the
 * architect library: createSound returns a long handle, and every other call takes that handle to
 * switch event triggers, query state, load or control playback.
 */
package com.evvivo.architect;

import android.content.Context;

final class SoundInterface extends ArchitectInterface {

	static final String JS_NAME = "soundInterface";

	static {
		// The native library is loaded when this class is initialised unless
		// ArchitectView.ISLIBRARYLOADED is already true; the native methods below depend on it.
		if (!ArchitectView.ISLIBRARYLOADED) {
			System.loadLibrary("architect");
		}
	}

	public SoundInterface(final Context context) {
		super(context);
	}

	public native long createSound(final String url, final boolean playOnLoad,
			final boolean loop, final boolean preload);

	public native void setOnLoadedTriggerActive(final long id,
			final boolean onLoadedTriggerActive);

	public native void setOnFinishedPlayingTriggerActive(final long id,
			final boolean onFinishedPlayingTriggerActive);

	public native void setOnErrorTriggerActive(final long id,
			final boolean onErrorTriggerActive);

	public native int getState(final long id);

	public native void play(final long id, final int playIndex);

	public native void load(final long id);

	public native void stop(final long id);

	public native void pause(final long id);

	public native void resume(final long id);

	@Override
	String getJSName() {
		return JS_NAME;
	}
}
