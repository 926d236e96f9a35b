package com.evvivo.architect;

/**
 * The SDK's public view.
 */
public class ArchitectView {

	/**
	 * True once the native engine library "architect" has been loaded.
	 */
	static boolean libraryLoaded = false;

	static {
		System.loadLibrary("architect");
		libraryLoaded = true;
	}

	/**
	 * The files name no blacklisted device.
	 */
	static boolean isBlacklistedDevice() {
		return false;
	}
}
