/*
 * Offers each JavaScript alert message to the listener. If the listener returns true, the alert is
 * confirmed and true is returned, which suppresses the default dialog. With no listener, or a
 * false answer, WebChromeClient's default handling runs.
 */
package unnamed;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvivo.architect.IArchitectCallbackListener;

/**
 * Lets the callback listener handle JavaScript alerts first.
 */
public final class JsAlertChromeClient extends WebChromeClient {

	private final IArchitectCallbackListener listener;

	public JsAlertChromeClient(final IArchitectCallbackListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebChromeClient#onJsAlert(android.webkit.WebView, java.lang.String, java.lang.String, android.webkit.JsResult)
	 */
	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		if (listener == null) {
			return super.onJsAlert(view, url, message, result);
		}
		final boolean captureAlert = listener.onJsAlert(message);
		
		if (captureAlert) {
			// Confirming completes the page's alert() call without showing a dialog.
			result.confirm();
			return true;
		}
		return super.onJsAlert(view, url, message, result);
	};
}
