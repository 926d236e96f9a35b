/*
 * Exposes native callbacks for HTML-rendered textures to JavaScript as htmlDrawableInterface,
 * keyed by a long cookie.
 */
package com.evvivo.architect;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

class HtmlDrawableInterface extends ArchitectInterface {
	static final String JS_INTERFACE_NAME = "htmlDrawableInterface";

	static {
		// Loads the native library only if ArchitectView has not already done so; the native
		// methods below bind to it.
		if (!ArchitectView.libraryLoaded) {
			System.loadLibrary("architect");
		}
	}

	public HtmlDrawableInterface(final Context context) {
		super(context);
	}

	@JavascriptInterface
	public native void updateHtmlDrawableTexture(long cookie, Bitmap texture, int textureId);

	@JavascriptInterface
	public native boolean onDocumentLocationChange(long cookie, String newLocationUrl);

	@JavascriptInterface
	public native void finishedLoading(final long cookie);

	@JavascriptInterface
	public native void errorLoading(final long cookie, final String error);

	@Override
	String getJSName() {
		return JS_INTERFACE_NAME;
	}
}
