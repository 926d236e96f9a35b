/*
 * Contract for a named service that can be initialised, started, stopped, paused, resumed and
 * destroyed, and reports whether it is started.
 */
package com.evvivo.tools.services;

public interface PlatformService {
	enum State {
		STARTED, STOPPED
	};
	public boolean start();
	public void stop();
	public boolean init(Object options);
	public void onResume();
	public void onPause();
	public void destroy();
	public boolean isStarted();
	public String getName();
}
