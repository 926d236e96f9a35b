/*
 * Exposes native scene controls, covering triggers, video playback and object destruction, plus a
 * Java helper that opens a URL in an external viewer.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URL;

/**
 * 
 * ContextInterface for global level interaction
 * 
 */
class ContextInterface extends ArchitectInterface {
	
	public native void setOnLocationChangedTriggerActive(boolean active);

	public native void setOnExitTriggerActive(boolean active);

	public native void onExit();

	public native void setOnScreenClickTriggerActive(boolean active);

	public native void startVideoPlayer(String url);
	
	public ContextInterface(Context context) {
		super(context);
	}

	public void openInBrowser(String urlStr, boolean exitLiveView) {
		// A null string or one with fewer than four characters shows a toast and opens nothing.
		if ( null == urlStr || urlStr.length() < 4 ) {
			Toast.makeText(this.getContext(), "invalid URL provided", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			new URL(urlStr);
		} catch (Exception e) {
			urlStr = "http://" + urlStr;
		}
		final Uri uri = Uri.parse(urlStr);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this.getContext().startActivity(intent);
	}
	
	/**
	 * Destroys the object with the given ID
	 */
	public native void destroy(long objectID);
	
	/**
	 * Destroys all objects
	 */
	public native void destroyAll();

}
