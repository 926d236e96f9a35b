package com.evvivo.architect;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArchitectUtil;

class ArchitectWebViewClient extends WebViewClient {


	private static final String LOG_TAG = ArchitectWebViewClient.class.getSimpleName();

    private List<ArchitectUrlListener> urlListeners;

    /**
     * Starts true, so a navigation before any page has loaded is not treated as a redirect.
     */
    private boolean pageFinished = true;
    private boolean redirecting = false;
    private boolean pageStarted = false;

    public ArchitectWebViewClient() {
        this.urlListeners = new ArrayList<ArchitectUrlListener>();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// A navigation that is not architectsdk, made while a page is still loading, counts as a
    	// redirect: queued JavaScript is dropped, and the next onPageFinished does not flush the
    	// cache.
    	if (!this.pageFinished && !url.startsWith("architectsdk://")) {
    		this.redirecting = true;
    		((ArchitectWebView)view).clearJSCache();
    	}
    	try {
			Log.d(LOG_TAG, "WebViewClient url to load: " + url);
			// Also matches https; returning true stops the WebView from loading the URL itself,
			// because the view fetches it.
			if ( url.startsWith("http") ) {
				this.pageFinished = false;
				((ArchitectWebView)view).loadArchitectFileFromWeb(url);
				return true;
			}
            else if (url.startsWith("architectsdk://")) {
                // only the first registered listener is informed
                Iterator<ArchitectUrlListener> iterator = this.urlListeners.iterator();
                // With no listener registered, returning false lets the WebView load the URL
                // itself.
                if (!iterator.hasNext()) {
                    return false;
                }
                iterator.next().urlWasInvoked(url);
                return true;
            }
			else {
				this.pageFinished = false;
				return false;
			}
    	} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
    		String url) {
    	if (url.startsWith("architect://architect.js")) {
            InputStream inputStream = ArchitectUtil.architectJsStream(view.getContext());
			return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
        } else if (url.startsWith("android://loadARMLPois.js")) {
            try {
                return new WebResourceResponse("text/javascript", "UTF-8", view.getContext().getAssets().open("loadARMLPois.js"));
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not load local resource file");
                e.printStackTrace();
            }
            // Returning null makes the WebView fetch the URL normally.
            return null;
        } else {
    		return super.shouldInterceptRequest(view, url);
		}
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Log.d(LOG_TAG, "Started loading page: " + url);
    	this.pageFinished = false;
    	this.pageStarted = true;
    	super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	if (!this.redirecting) {
    		this.pageFinished = true;
        	((ArchitectWebView)view).callCachedJS();
    	}
    	this.redirecting = false;
    	super.onPageFinished(view, url);
    }

	/**
     * If true the load() was actually called and finished at least once.
     */
	public boolean isLoadingFinished() {
		// setInitNewPage clears pageStarted, so after a new load request this stays false until
		// onPageStarted and then onPageFinished have both run.
		return this.pageFinished && this.pageStarted;
	}

    /**
     * Set, if a new page  init was called.
     */
    public void setInitNewPage() {
        this.pageStarted = false;
    }

    public void registerUrlHandler(ArchitectUrlListener urlListener) {
        // A listener equal to one already held is ignored, so it is never stored twice.
        if (!this.urlListeners.contains(urlListener)) {
            this.urlListeners.add(urlListener);
        }
    }
}
