/*
 * Lets OrientationListeners be added to, and removed from, a source of orientation changes.
 */
package com.evvivo.tools.listener;

/**
 * Registry of {@link OrientationListener}s.
 */
public interface OrientationRegisterListener {

	void registerListener(OrientationListener listener);

	void unregisterListener(OrientationListener listener);
}
