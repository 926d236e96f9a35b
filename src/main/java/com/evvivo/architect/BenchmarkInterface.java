package com.evvivo.architect;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * interface for benchmark information, fps measurement
 * @ingroup architect
 */
class BenchmarkInterface extends ArchitectInterface {

	/**
	 * Name under which this object is exposed to JavaScript; it must match what the page scripts
	 * call.
	 */
	final static String JS_NAME = "benchmarkInterface";

	static {
		// Native methods below need the architect library, loaded here only if ArchitectView has
		// not already done so.
		if ( !ArchitectView.libraryLoaded ) {
			System.loadLibrary("architect");
		}
	}

	/**
	 * creates the benchmark interface
	 * @param context context to use
	 */
	public BenchmarkInterface(final Context context) {
		super(context);
	}

	@Override
	String getJSName() {
		return JS_NAME;
	}

	/**
	 * commences the fps benchmark
	 */
	@JavascriptInterface
	public native void startFpsMeasure();

	/**
	 * stops the fps benchmark
	 * @param title additional title to describe the benchmark
	 */
	@JavascriptInterface
	public native void stopFpsMeasure(String title);

	/**
	 * returns how much texture memory is currently in use
	 * @return texture memory
	 */
	@JavascriptInterface
	public native long getUsedTextureMemory();

	/**
	 * returns how much memory in total is currently used
	 * @return used memory
	 */
	@JavascriptInterface
	public native long getUsedMainMemory();

    /**
     * sets the orientation
     */
    @JavascriptInterface
    public native void setOrientationHeading(int heading);

    /**
     * sets the orientation
     */
    @JavascriptInterface
    public native void setOrientationAngles(float pitch, float roll, float yaw);
}
