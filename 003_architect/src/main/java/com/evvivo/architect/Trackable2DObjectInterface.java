/*
 * Exposes 2D trackable objects to JavaScript under trackable2DObjectInterface:
 * createTrackable2DObject, given a plugin id, tracker id, target id and trigger flags, returns a
 * long handle, which getWidth, getHeight and getDistance take.
 */
package com.evvivo.architect;

import android.content.Context;

class Trackable2DObjectInterface extends ArchitectInterface {

	static final String JS_NAME = "trackable2DObjectInterface";

	public Trackable2DObjectInterface(final Context context) {
		super(context);
	}

	public native long createTrackable2DObject(final long pluginId, final String trackerId, final boolean effectMode,
			final boolean matchPlaneToDevice, final boolean killTrackingTriggerActive, final boolean createTriggerActive,
			final String targetId, final int cosMaxPlaneAngle);

	public native float getWidth(final long id);

	public native float getHeight(final long id);

	public native float getDistance(final long id);

	@Override
	String getJSName() {
		return JS_NAME;
	}
}
