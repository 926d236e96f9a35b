/*
 * Manages hidden web views that render HTML into bitmaps, which are handed to native code as
 * textures, each identified by a long cookie. Creation, removal, script evaluation, background
 * changes and resizing are posted to the UI thread. Those posted tasks find the view in the frame
 * layout by the cookie cast to an int view id. Visibility changes instead look the view up in the
 * synchronized cookie map filled at creation. DrawableWebView draws into its own bitmap rather
 * than the screen and passes that bitmap to the native interface after each draw while not hidden.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class HtmlRenderManager {
	private static final String										TAG	= HtmlRenderManager.class.getSimpleName();

	private final Map<Long, DrawableWebView>						webViews;
	private final Context											context;
	private final HtmlDrawableInterface								drawableInterface;
	final Lock														lock;
	private final FrameLayout										frameLayout;

	public HtmlRenderManager(final Context context, final FrameLayout frameLayout, final HtmlDrawableInterface drawableInterface) {
		// Synchronized because updateTransformation and setHidden read it directly, while the
		// posted runnables write it on the UI thread.
		webViews = Collections.synchronizedMap(new HashMap<Long, DrawableWebView>());
		lock = new ReentrantLock();
		this.context = context;
		this.drawableInterface = drawableInterface;
		this.frameLayout = frameLayout;
	}

	public void createWebViewWithUrl(final long cookie, final String uri, final int width, final int height, final String backgroundColor) {
		final int color;
		// A value longer than 7 characters is treated as #RRGGBBAA and reordered into the
		// #AARRGGBB form Color.parseColor expects: "#11223344" becomes "#44112233". Null or
		// shorter values, including a plain "#112233", give 0, fully transparent.
		if ((backgroundColor != null) && (backgroundColor.length() > 7)) {
			color = Color.parseColor("#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7));
		} else {
			color = 0;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DrawableWebView webView = null;
				// An existing view with the same id is removed and destroyed first, so recreating
				// a cookie replaces its view rather than adding a second one.
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) != null) {
					webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);
					HtmlRenderManager.this.frameLayout.removeView(webView);
					webView.destroy();
				}

				webView = new DrawableWebView(HtmlRenderManager.this.context, cookie, HtmlRenderManager.this.drawableInterface, width, height);
				// The cookie is narrowed to int for the view id; the UI-thread methods below find
				// views by this id.
				webView.setId((int) cookie);
				webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
				webView.setBackgroundColor(color);
				webView.loadUrl(uri);
				// Adding the view to the layout gets it laid out, and onSizeChanged then allocates
				// the bitmap that draw() renders into.
				HtmlRenderManager.this.frameLayout.addView(webView);
				webViews.put(cookie, webView);
			}
		});

	}

	public void createWebViewWithHtml(final long cookie, final String html, final int width, final int height, final String backgroundColor, final String baseUrl) {
		final int color;
		if ((backgroundColor != null) && (backgroundColor.length() > 7)) {
			color = Color.parseColor("#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7));
		} else {
			color = 0;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DrawableWebView webView = null;
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) != null) {
					webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);
					HtmlRenderManager.this.frameLayout.removeView(webView);
					webView.destroy();
				}

				webView = new DrawableWebView(HtmlRenderManager.this.context, cookie, HtmlRenderManager.this.drawableInterface, width, height);
				webView.setId((int) cookie);
				webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

				webView.setBackgroundColor(color);

				String relativeURL = "file:///android_asset/"; // fall back
				if ((baseUrl != null) && URLUtil.isHttpUrl(baseUrl) && URLUtil.isValidUrl(baseUrl)) {
					// Keeps everything up to and including the last '/', so ".../a/page.html"
					// becomes ".../a/". Relative links then resolve against that directory.
					// A base of scheme and host alone, such as "http://host", is kept whole.
					relativeURL = baseUrl.indexOf("/", baseUrl.indexOf("//") + 2) < 0 ? baseUrl + "/" : baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1);
				}
				webView.loadDataWithBaseURL(relativeURL, html, "text/html", "UTF-8", null);
				HtmlRenderManager.this.frameLayout.addView(webView);
				webViews.put(cookie, webView);
			}
		});
	}

	public void removeWebView(final long cookie) {

		// Without an Activity there is no runOnUiThread to post to, so the call does nothing.
		if ((context == null) || !(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) == null) {
					return;
				}

				final DrawableWebView webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);
				HtmlRenderManager.this.frameLayout.removeView(webView);
				// Also dropped from the map, so later updateTransformation and setHidden calls for
				// this cookie are ignored.
				webViews.remove(cookie);
				webView.destroy();
			}
		});

	}

	public void evaluateJavascript(final long cookie, final String js) {
		if ((context == null) || !(context instanceof Activity)) {
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) == null) {
					return;
				}
				final DrawableWebView webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);
				// Runs the script by loading a javascript: URL into the page.
				webView.loadUrl("javascript:" + js);
			}
		});
	}

	public void setBackgroundColor(final long cookie, final String backgroundColor) {

		if ((context == null) || !(context instanceof Activity)) {
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) == null) {
					return;
				}
				final DrawableWebView webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);

				String color = backgroundColor;
				// Uses the same #RRGGBBAA to #AARRGGBB reordering as at creation, but shorter
				// values go to parseColor unchanged, so "#112233" is accepted here.
				if (color.length() > 7) {
					color = "#" + color.substring(color.length() - 2, color.length()) + color.substring(1, 7);
				}
				webView.setBackgroundColor(Color.parseColor(color));
				// The page is reloaded and invalidated so that the next draw, and therefore the
				// next texture, uses the new background.
				webView.reload();
				webView.invalidate();
			}
		});
	}

	public void updateTransformation(final long cookie, final float[] matrix) {
		// Runs without posting to the UI thread, so it uses the map and postInvalidate. An update
		// for a hidden view unhides it and schedules a redraw so its texture is sent again.
		final DrawableWebView webView = webViews.get(cookie);
		if (webView == null) {
			return;
		}
		if (webView.isHidden()) {
			webView.setHidden(false);
			webView.postInvalidate();
		}

	}

	public void setHidden(final long cookie) {
		final DrawableWebView webView = webViews.get(cookie);
		if (webView == null) {
			return;
		}
		// Hiding only stops texture uploads in draw(); no redraw is requested.
		if (!webView.isHidden()) {
			webView.setHidden(true);
		}

	}

	public void setViewportSize(final long cookie, final int width, final int height) {

		if ((context == null) || !(context instanceof Activity)) {
			return;
		}

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HtmlRenderManager.this.frameLayout.findViewById((int) cookie) == null) {
					return;
				}
				final DrawableWebView webView = (DrawableWebView) HtmlRenderManager.this.frameLayout.findViewById((int) cookie);
				// New layout params cause a relayout, and a changed size reaches onSizeChanged,
				// which reallocates the bitmap.
				webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			}
		});
	}

	/**
	 * WebView whose drawing goes into a private ARGB_8888 bitmap sized in onSizeChanged. Each draw
	 * clears that bitmap to transparent and renders the page into it. Unless the view is hidden,
	 * the bitmap is then passed to native code with the view id and texture id.
	 */
	static class DrawableWebView extends WebView {
		private boolean									pageLoaded;
		private final long								viewId;
		private Bitmap									bitmap	= null;
		private final HtmlDrawableInterface				drawableInterface;
		private Canvas									canvas	= null;
		private boolean									hidden;
		private final int								textureId;

		public DrawableWebView(final Context context, final long viewId, final HtmlDrawableInterface drawableInterface, final int density,
				final int textureId) {
			super(context);
			this.setId((int) viewId);
			this.viewId = viewId;
			this.drawableInterface = drawableInterface;
			this.textureId = textureId;
			this.hidden = false;
			this.initWebView();
		}

		@Override
		public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
			// Reset so that navigations starting before this content finishes loading are not
			// offered to onDocumentLocationChange.
			this.pageLoaded = false;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}

		@Override
		public void loadUrl(final String url) {
			super.loadUrl(url);
		}

		private void initWebView() {
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setLoadWithOverviewMode(true);
			this.getSettings().setUseWideViewPort(true);
			this.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
					// Once a page has finished loading, each further navigation is offered to
					// native code, and a false result stops it. An initial load is not checked
					// because pageLoaded is still false.
					if (DrawableWebView.this.pageLoaded && !DrawableWebView.this.drawableInterface.onDocumentLocationChange(getId(), url)) {
						view.stopLoading();
					}
				}

				@Override
				public void onPageFinished(final WebView view, final String url) {
					// Marks the page as loaded, which arms the navigation check in onPageStarted.
					DrawableWebView.this.pageLoaded = true;
					DrawableWebView.this.drawableInterface.finishedLoading(viewId);
				}

				public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
					DrawableWebView.this.drawableInterface.errorLoading(viewId, description);
				}
			});
		}

		@Override
		public void draw(final Canvas canvas) {
			/* delete content of bitmap with black transparent color */
			bitmap.eraseColor(Color.TRANSPARENT);
			// The page is drawn into the offscreen canvas instead of the canvas passed in. This
			// relies on the bitmap and canvas that onSizeChanged creates at the first layout.
			super.draw(this.canvas);
			if (!hidden) {
				drawableInterface.updateHtmlDrawableTexture(viewId, bitmap, textureId);
			}
		}

		@Override
		protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
			// Reallocates only when the size actually changes; the old bitmap is recycled first
			// and a new canvas is built over the new one.
			if ((this.bitmap == null) || (this.bitmap.getWidth() != w) || (this.bitmap.getHeight() != h)) {
				if (this.bitmap != null) {
					bitmap.recycle();
				}
				this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				this.canvas = new Canvas(this.bitmap);
				/* turn off anti-aliasing and turn on dithering */
				this.canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.DITHER_FLAG));
			}
			super.onSizeChanged(w, h, ow, oh);
		}

		public void setHidden(final boolean hidden) {
			this.hidden = hidden;
		}

		public boolean isHidden() {
			return this.hidden;
		}

		@Override
		public void destroy() {
			// The isRecycled check lets destroy run more than once without recycling the bitmap
			// twice.
			if ((bitmap != null) && (!bitmap.isRecycled())) {
				bitmap.recycle();
			}
			super.destroy();
		}
	}
}
