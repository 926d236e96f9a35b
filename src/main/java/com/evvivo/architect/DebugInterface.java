package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * communication between js and native stuff .. this one exposes functions that let js trigger native debug stuff
 * @ingroup architect
 */
class DebugInterface extends ArchitectInterface {

	final static String JS_NAME = "debugInterface";

	static {
		// Loads the native library only if ArchitectView has not already loaded it.
		if ( !ArchitectView.libraryLoaded ) {
			System.loadLibrary("architect");
		}
	}

	public DebugInterface(final Context context) {
		super(context);
	}


	@Override
	String getJSName() {
		return JS_NAME;
	}
	
	@JavascriptInterface
	public native void printSnapshot();


	@JavascriptInterface
	public native void printInterface(String name);

	@JavascriptInterface
	public native void printObject(long id);

}
