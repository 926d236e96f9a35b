package com.evvivo.architect;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebClient which overrides certain Web related methods to create a Callback interface and
 * implements JS API functions like alert().
 */
final class ArchitectWebClient extends WebChromeClient {

	
	/**
	 * May be null; every callback first checks for null and then uses the default WebChromeClient
	 * handling.
	 */
	private final IArchitectCallbackListener architectCallbackListener;
	
	/**
	 * @param architectCallbackListener callback listener that can be registered to react to JS-Calls
	 */
	public ArchitectWebClient(final IArchitectCallbackListener architectCallbackListener) {
		this.architectCallbackListener = architectCallbackListener;
	}

	
	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		if ( null!=this.architectCallbackListener ) {
			// Returning true with result.confirm() closes the alert without any dialog; a false
			// return from the listener falls back to the platform's default alert.
			if ( this.architectCallbackListener.onJsAlert(message) ) {
				result.confirm();
				return true;
			}
			else {
				return super.onJsAlert(view, url, message, result);
			}
		}
		else {
			//without a callback the default handling applies
			return super.onJsAlert(view, url, message, result);
		}
	}


}
