/*
 * Callback that receives an invoked URI string and answers with a boolean.
 */
package com.evvivo.architect;

public interface ArchitectUrlListener {

	public boolean urlWasInvoked(String uriString);
}
