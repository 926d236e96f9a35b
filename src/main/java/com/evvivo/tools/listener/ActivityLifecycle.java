package com.evvivo.tools.listener;

import android.app.Activity;

/**
 * Lifecycle steps of the Activity that a component is bound to.
 */
public interface ActivityLifecycle {

	/**
	 * OrientationManager acts only on resume, pause and destroy and ignores the rest.
	 */
	void initialize(Activity activity);

	void start(Activity activity);

	void resume(Activity activity);

	void pause(Activity activity);

	void stop(Activity activity);

	void destroy(Activity activity);
}
