/*
 * Declares pause, resume and destroy hooks shared by the manager interfaces.
 */
package com.evvivo.architect;

interface ILifecycleListener {
	public void pause();

	public void resume();

	public void destroy();
}
