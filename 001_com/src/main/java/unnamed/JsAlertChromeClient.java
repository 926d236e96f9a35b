/*
 * A WebChromeClient that forwards JavaScript alert messages to an ArchitectCallbacks listener and
 * confirms them itself; without a listener, the default alert handling runs.
 */
package unnamed;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class JsAlertChromeClient
		extends
			WebChromeClient {

	// Private fields

	private final ArchitectCallbacks listener;


	// Constructors

	public JsAlertChromeClient(final ArchitectCallbacks listener) {
		this.listener = listener;
	}


	@Override
	public boolean onJsAlert(final WebView webView, final String url, final String message, final JsResult result) {
		if (this.listener != null) {
			this.listener.onJsAlert(message);
			// Confirming and returning true tells WebView the alert was handled, so no dialog is
			// shown and the page script continues.
			result.confirm();
			return true;
		} else {
			return super.onJsAlert(webView, url, message, result);
		}
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onJsTimeout() {
		return super.onJsTimeout();
	}
}
