package com.evvivo.architect;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.SdkUtils;

/**
 * Web view client that routes page loads, intercepts bundled scripts and tracks load state so
 * cached JS calls run only after a finished page.
 */
class ArchitectWebViewClient extends WebViewClient {

    private final static String TAG = ArchitectWebViewClient.class.getSimpleName();

	/** loading state of ArchitectWebViews */
	private boolean loaded = true;

	/** flag indicates that cache should be flushed before executing more call-backs*/
	private boolean cacheFlushPending = false;

	/** flag indicating that PageStarted has been called since last loaded */
	private boolean pageStarted = false;

	/** holds the last loaded url .. for location change listeners to understand what page is currently loading/loaded */
	private String lastLoadedUrl;

	/** listener for js when loading is complete */
	private final ArchitectWebView.LoadedCallbackListener loadedCallback;

    private final List<ArchitectUrlListener> urlListeners = new ArrayList<ArchitectUrlListener>();

    /**
     * creates new web view client
     * @param loadedCallback loaded callback listener
     */
	public ArchitectWebViewClient(ArchitectWebView.LoadedCallbackListener loadedCallback) {
		this.loadedCallback = loadedCallback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // A navigation during an unfinished load discards queued JS, and the flag makes the next
        // onPageFinished skip replaying the cache once; architectsdk:// URLs are no navigation.
        if ( !this.loaded && !url.startsWith("architectsdk://") ) {
            cacheFlushPending = true;
            ((ArchitectWebView)view).clearJSCache();
        }

		try {
			/** start loading .. block calls until loaded */
			if ( url.startsWith("http") ) {
				// Any scheme starting with "http" (including https) is loaded by the view itself,
				// and returning true stops WebView from also loading it.
				this.loaded = false;
				((ArchitectWebView) view).loadArchitectFileFromWeb(url);
				return true;
			} else if (url.startsWith("architectsdk://")) {

                for ( ArchitectUrlListener currentUrlListener : urlListeners ){
                    currentUrlListener.urlWasInvoked(url);
                }

                return true;
            }  else {
				// Other schemes fall through to WebView's default loading, so the state is marked
				// as loading until onPageFinished.
				this.loaded = false;
			}
		}  catch (Exception e) {
			// A failure here still returns false, leaving the url to WebView's default handling.
			Log.e("ArchitectWebView", "Error during url loading, "+e.getMessage());
		}

        return false;
	}


    private final static String PATH_TO_LOCAL = "android://";

    @Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url){
		// architect.js is served from the SDK rather than the network, so pages can reference it
		// without a real host.
		if ( url.startsWith("architect://architect.js") ) {
            return new WebResourceResponse("text/javascript", "UTF-8", SdkUtils.openArchitectJs(view.getContext()));
		} else if ( url.startsWith(PATH_TO_LOCAL+"loadARMLPois.js")) {
            try {
                return new WebResourceResponse("text/javascript", "UTF-8", view.getContext().getAssets().open("loadARMLPois.js"));
            } catch (IOException e) {
                Log.e(TAG, "Could not load local resource file");
                return null;
            }
		}
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		this.lastLoadedUrl = url;
		this.loaded = false;
		this.pageStarted = true;
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * returns the last loaded url .. doesn't neccessarily reflect the current url if "onPageStarted"
	 * is not invoked until now
	 * @return url to last #onPageStarted call/lastly loaded one
	 */
	public String getLastLoadedUrl() {
		return this.lastLoadedUrl;
	}


	@Override
	public void onPageFinished(final WebView view, final String url) {

		// While a flush is pending, this finish belongs to the abandoned load, so loaded stays
		// false and cached JS is not replayed.
		if ( !this.cacheFlushPending ) {
            this.loaded = true;
            /** call callbacks */
            ((ArchitectWebView)view).callCachedJS();
        }

        // Cleared unconditionally so only one finish event is skipped per flush.
        this.cacheFlushPending = false;

		super.onPageFinished(view, url);
	}

	/**
	 * returns the loaded state of this web view
	 * @return true if loading is finished, false if currently loading
	 */
	public boolean isLoadingFinished() {
		// Both are required so a page counts as finished only after onPageStarted has run since
		// setInitNewPage.
		return this.loaded && this.pageStarted;
	}

	/**
	 * set state to false in order to signal that a new page load has been initiated
	 */
	public void setInitNewPage() {
		this.pageStarted = false;
	}

    public void registerUrlHandler(ArchitectUrlListener urlListener) {
        // Duplicates are ignored so a listener is not invoked twice per url.
        if ( !urlListeners.contains(urlListener) ) {
            urlListeners.add(urlListener);
        }
    }
}
