/*
 * Exposes image resource operations to JavaScript as imageResourceInterface. Native methods create
 * resources, toggle load and error triggers, receive decoded bitmaps or load errors, and report
 * size and load state by index. The largest allowed image size is computed in Java from screen
 * density.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import java.util.Vector;

public final class ImageResourceInterface extends ArchitectInterface {
	static final String		JS_INTERFACE_NAME	= "imageResourceInterface";
	static {
		// Loads the native library only if ArchitectView has not already loaded it.
		if (!ArchitectView.libraryLoaded) {
			System.loadLibrary("architect");
		}
	}

	private final int		maxImageSize;
	public Vector<Bitmap>	bitmaps				= new Vector<Bitmap>();

	public ImageResourceInterface(final Context context) {
		super(context);

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Screens denser than medium density (160 dpi) get 1024, others 512: a 240 dpi device gets
		// 1024, a 160 dpi device 512.
		maxImageSize = metrics.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? 1024 : 512;
	}

	@Override
	public String getJSName() {
		return JS_INTERFACE_NAME;
	}

	@JavascriptInterface
	public native long createImageResource(final String path, final boolean retain, final boolean inDrawableTable);

	@JavascriptInterface
	public native void setOnLoadedTriggerActive(final long resourceId, final boolean active);

	@JavascriptInterface
	public native void setOnErrorTriggerActive(final long resourceId, final boolean active);

	@JavascriptInterface
	public native boolean finishedLoadingImage(final long index, final Bitmap image, final boolean isTransparent, final boolean hasColor, final int sidesMissing, final int bytesPerPixel);

	@JavascriptInterface
	public native void errorLoadingImage(final long index, final String url);

	@JavascriptInterface
	public native int getWidth(final long index);

	@JavascriptInterface
	public native int getHeight(final long index);

	@JavascriptInterface
	public native boolean isLoaded(final long index);

	@JavascriptInterface
	public int getMaxImgSize() {
		return maxImageSize;
	}

}
