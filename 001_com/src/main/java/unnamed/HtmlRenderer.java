/*
 * Renders HTML pages into WebViews and hands their pixels to an HtmlDrawableInterface as frames.
 * Each renderer is an HtmlWebView in the shared container, found by the drawable id cast to int.
 * The create, update, destroy, script and color calls all look it up there on the activity's UI
 * thread. After a page finishes loading, a script reports its size through the DrawableIF bridge,
 * whose contentRendered resizes the view and calls notifyFrame. notifyFrame captures the picture,
 * crops and scales it to the render width, and passes the bytes to frameAvailable; a picture
 * listener repeats this for each new picture after load.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvivo.architect.HtmlDrawableInterface;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HtmlRenderer {

	// constants

	private static final String TAG = HtmlRenderer.class.getSimpleName();


	// Private fields

	private final Context context;
	/**
	 * Handed to every HtmlWebView, which sends frames and asks about navigations through it.
	 */
	private final HtmlDrawableInterface callbacks;
	/**
	 * Holds the live renderer views; ids are matched on their low 32 bits only, because each long
	 * id is cast to int.
	 */
	private final FrameLayout container;
	/**
	 * In updateRenderer this lock guards only the posting of the Runnable, not the Runnable's
	 * later run on the UI thread.
	 */
	final Lock renderLock = new ReentrantLock();


	// Constructors

	public HtmlRenderer(final Context context, final FrameLayout htmlContainer, final HtmlDrawableInterface callbacks) {
		// The create methods cast context to Activity without checking it, so they need an
		// Activity; the other methods do nothing for a non-Activity context.
		this.context = context;
		this.callbacks = callbacks;
		this.container = htmlContainer;
	}


	public void createUriRenderer(final long id, final String uri, final int renderWidth, final boolean keepAlive, String backgroundColor) {
		// Color strings longer than seven characters are read as #RRGGBBAA and rewritten to the
		// #AARRGGBB form that Color.parseColor reads; for example, #11223344 becomes #44112233.
		if (backgroundColor.length() > 7) {
			backgroundColor = "#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7);
		}
		// Parsing happens on the calling thread, so an unknown color throws
		// IllegalArgumentException here, before anything is posted.
		final int bgColor = Color.parseColor(backgroundColor);
		Log.i(TAG, "HTML renderer: width: " + renderWidth + " uri: " + uri + " keep: " + keepAlive + " bgcolor: " + backgroundColor + " int: " + bgColor);

		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An existing view with the same id is removed and destroyed first, so a second
				// create for one id replaces the renderer instead of adding a duplicate.
				if (HtmlRenderer.this.container.findViewById((int) id) != null) {
					final HtmlWebView existing = (HtmlWebView) HtmlRenderer.this.container.findViewById((int) id);
					HtmlRenderer.this.container.removeView(existing);
					existing.destroy();
				}
				final HtmlWebView wv = new HtmlWebView(HtmlRenderer.this.context, id, HtmlRenderer.this.callbacks, renderWidth, keepAlive);
				wv.setId((int) id);
				// The view starts at 1 by 1; contentRendered sets the real size later, once the
				// page reports it.
				wv.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
				wv.setBackgroundColor(bgColor);
				// Cleared so that onPageStarted does not ask onDocumentLocationChange about this
				// first load; onPageFinished sets it again.
				wv.setPageFinished(false);
				// Goes through the loadUrl override, which sets loadedFromUrl, so renderPicture
				// sizes and crops the frame by the reported content size.
				wv.loadUrl(uri);
				HtmlRenderer.this.container.addView(wv);
			}
		});
	}


	/**
	 * Loads the HTML string directly; urlRoot only decides the base URL that relative references
	 * resolve against.
	 */
	public void createHtmlRenderer(final long id, final String html, final int renderWidth, final boolean keepAlive, String backgroundColor, final String urlRoot) {
		if (backgroundColor.length() > 7) {
			backgroundColor = "#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7);
		}
		final int bgColor = Color.parseColor(backgroundColor);
		Log.i(TAG, "Creating html draw with html: " + html + " renderwidth: " + renderWidth + " keep " + keepAlive + " bgColor: " + backgroundColor);
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (HtmlRenderer.this.container.findViewById((int) id) != null) {
					final HtmlWebView existing = (HtmlWebView) HtmlRenderer.this.container.findViewById((int) id);
					HtmlRenderer.this.container.removeView(existing);
					existing.destroy();
				}
				final HtmlWebView wv = new HtmlWebView(HtmlRenderer.this.context, id, HtmlRenderer.this.callbacks, renderWidth, keepAlive);
				wv.setId((int) id);
				wv.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
				wv.setBackgroundColor(bgColor);
				// use urlRoot or fallback to file location of APK resources.
				String assetUri = "file:///android_asset/";
				// Only an http or https root that java.net.URL accepts is used, cut back to
				// everything up to and including its last slash; a malformed root prints a stack
				// trace and keeps the asset folder.
				if (urlRoot != null && urlRoot.startsWith("http")) {
					try {
						new URL(urlRoot);
						assetUri = urlRoot.substring(0, urlRoot.lastIndexOf("/") + 1);
					} catch (final MalformedURLException e) {
						e.printStackTrace();
					}
				}
				// The loadDataWithBaseURL override resets pageFinished and loadedFromUrl, so this
				// view is captured at renderWidth and is not cropped.
				wv.loadDataWithBaseURL(assetUri, html, "text/html", "UTF-8", null);
				HtmlRenderer.this.container.addView(wv);
			}
		});

	}


	public void updateRenderer(final long id) {
		// If another thread holds renderLock, this update is skipped without waiting rather than
		// queued.
		if (this.renderLock.tryLock()) {
			try {
				if (this.context != null && this.context instanceof Activity) {
					((Activity) this.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (HtmlRenderer.this.container.findViewById((int) id) != null) {
								final HtmlWebView vw = (HtmlWebView) HtmlRenderer.this.container.findViewById((int) id);
								// Sends nothing until the page has a measured size and the bridge
								// has reported its content size.
								vw.notifyFrame();
							}
						}
					});
				}
			} finally {
				this.renderLock.unlock();
			}
		}
	}


	public void destroyRenderer(final long id) {
		if (this.context != null && this.context instanceof Activity) {
			((Activity) HtmlRenderer.this.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A missing id is ignored, so a second destroy for the same id has no effect.
					if (HtmlRenderer.this.container.findViewById((int) id) != null) {
						final HtmlWebView existing = (HtmlWebView) HtmlRenderer.this.container.findViewById((int) id);
						HtmlRenderer.this.container.removeView(existing);
						existing.destroy();
					}
				}
			});
		}
	}


	public void evaluateJs(final long id, final String js) {
		if (this.context != null && this.context instanceof Activity) {
			((Activity) this.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Runs the script through a javascript: URL; the loadUrl override leaves
					// loadedFromUrl unchanged for such URLs.
					if (HtmlRenderer.this.container.findViewById((int) id) != null) {
						((HtmlWebView) HtmlRenderer.this.container.findViewById((int) id)).loadUrl("javascript:" + js);
					}
				}
			});
		}
	}


	public void setBackgroundColor(final long id, final String rgba) {
		if (this.context != null && this.context instanceof Activity) {
			((Activity) this.context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (HtmlRenderer.this.container.findViewById((int) id) != null) {
						final HtmlWebView webView = (HtmlWebView) HtmlRenderer.this.container.findViewById((int) id);
						String formatedRgba = rgba;
						// This is the same #RRGGBBAA to #AARRGGBB rewrite as in the create
						// methods, but it runs on the UI thread, so a bad color throws there.
						if (formatedRgba.length() > 7) {
							formatedRgba = "#" + formatedRgba.substring(formatedRgba.length() - 2, formatedRgba.length()) + formatedRgba.substring(1, 7);
						}
						webView.setBackgroundColor(Color.parseColor(formatedRgba));
						// Reloading fires onPageStarted while pageFinished is still true, so
						// onDocumentLocationChange is asked about it and can stop the reload.
						webView.reload();
					}
				}
			});
		}
	}


	// Helper

	static class HtmlWebView extends WebView {

		// Private fields

		private boolean pageFinished;

		private final HtmlDrawableInterface callbacks;

		/**
		 * When true, the picture listener removes itself after the first frame it sends, so later
		 * frames come from updateRenderer or contentRendered.
		 */
		private final boolean keepAlive;

		/**
		 * Pixel width of every frame that is sent; notifyFrame scales to it, and inline HTML is
		 * captured at this width.
		 */
		private final int renderWidth;

		/**
		 * Both content sizes stay -1 until the DrawableIF bridge reports the page size, and
		 * notifyFrame sends nothing while either is -1.
		 */
		private int contentWidth;

		private int contentHeight;

		/**
		 * Set to true by loadUrl with a non-javascript URL and to false by loadDataWithBaseURL; it
		 * chooses the capture width and cropping in renderPicture and the layout size in
		 * contentRendered.
		 */
		private boolean loadedFromUrl;


		// Constructors

		public HtmlWebView(final Context context, final long id, final HtmlDrawableInterface handler, final int width, final boolean keepAlive) {
			super(context);
			this.setId((int) id);
			this.callbacks = handler;
			this.keepAlive = keepAlive;
			this.renderWidth = width;
			this.contentWidth = -1;
			this.contentHeight = -1;
			this.loadedFromUrl = false;

			this.setupWebView();
		}


		@Override
		public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// Resets pageFinished so that the new content's own onPageStarted is not treated as a
			// navigation.
			this.pageFinished = false;
			this.loadedFromUrl = false;
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}

		@Override
		public void loadUrl(String url) {
			// Script URLs from evaluateJs and requestContentSize leave the flag alone, so running
			// a script does not switch an inline-HTML view to URL mode.
			if (!url.startsWith("javascript:")) {
				this.loadedFromUrl = true;
			}
			super.loadUrl(url);
		}


		// Private methods

		private void setupWebView() {
			this.setHorizontalScrollBarEnabled(false);
			this.setVerticalScrollBarEnabled(false);

			// set javascriptinterface
			this.addJavascriptInterface(new JsBridge(this), "DrawableIF");
			this.getSettings().setJavaScriptEnabled(true);
			this.getSettings().setBuiltInZoomControls(true);
			this.getSettings().setSupportZoom(true);
			this.getSettings().setUseWideViewPort(true);
			this.getSettings().setLoadWithOverviewMode(true);
			this.setPictureListener(new WebView.PictureListener() {

				@Override
				public void onNewPicture(final WebView view, final Picture picture) {
					final HtmlWebView drawingWebView = (HtmlWebView) view;
					// Pictures drawn before onPageFinished are ignored; afterwards each one pushes
					// a frame. The listener detaches itself for keep-alive views, or when the
					// context is gone or the activity is finishing.
					if (drawingWebView.isPageFinished()) {
						drawingWebView.notifyFrame();
						// if it is keepalive or the view context or the hosting activity
						// was destroyed (Activity.finish()) the listener should be removed.
						if (drawingWebView.isKeepAlive()
								|| view.getContext() == null || (view.getContext() instanceof Activity && ((Activity) view.getContext())
										.isFinishing())) {
							drawingWebView.setPictureListener(null);
						}
					}
				}
			});
			this.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(final WebView view, final String loadedUrl, final Bitmap favIcon) {
					// Only loads that start after an earlier load finished count as navigation:
					// onDocumentLocationChange gets the view id and the new URL, and a false
					// result stops the load.
					if (HtmlWebView.this.pageFinished) {
						if (HtmlWebView.this.callbacks.onDocumentLocationChange(HtmlWebView.this.getId(), loadedUrl) == false) {
							view.stopLoading();
						}
					}
				}

				@Override
				public void onPageFinished(final WebView view, final String url) {
					((HtmlWebView) view).setPageFinished(true);
					// Asks the page for its size, which leads through JsBridge.contentRendered to
					// the first frame.
					HtmlWebView.this.requestContentSize();
					super.onPageFinished(view, url);
				}
			});
		}

		// Public methods

		public void setPageFinished(final boolean pageFinished) {
			this.pageFinished = pageFinished;
		}

		public boolean isPageFinished() {
			return this.pageFinished;
		}


		public boolean isKeepAlive() {
			return this.keepAlive;
		}


		public void setContentWidth(final int contentWidth) {
			this.contentWidth = contentWidth;

		}


		public void setContentHeight(final int contentHeight) {
			this.contentHeight = contentHeight;
		}

		public int getContentWidth() {
			return this.contentWidth;
		}

		public boolean isLoadedFromUrl() {
			return this.loadedFromUrl;
		}

		/**
		 * Draws the captured picture into an ARGB_8888 bitmap, at the picture's own size for URL
		 * pages and renderWidth wide for inline HTML. URL pages whose reported size differs and is
		 * no taller than the bitmap are cropped from the top left, with width capped at the bitmap
		 * width; for example, a 980x1500 picture with content 400x900 yields 400x900. Returns null
		 * after an OutOfMemoryError.
		 */
		private Bitmap renderPicture(final PictureDrawable pictureDrawable) {
			Bitmap bitmap = null;
			try {
				if (this.loadedFromUrl) {
					bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				} else {
					bitmap = Bitmap.createBitmap(this.renderWidth, pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				}

				final Canvas pictureCanvas = new Canvas(bitmap);
				pictureCanvas.drawPicture(pictureDrawable.getPicture());

				if (this.loadedFromUrl && (this.contentWidth != bitmap.getWidth() || this.contentHeight != bitmap.getHeight()) && this.contentHeight <= bitmap.getHeight()) {
					int cropHeight = this.contentHeight;
					int cropWidth = this.contentWidth;

					if (this.contentHeight > bitmap.getHeight()) {
						cropHeight = bitmap.getHeight();
					}
					if (this.contentWidth > bitmap.getWidth()) {
						cropWidth = bitmap.getWidth();
					}

					final Bitmap cuttedBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropWidth, cropHeight);
					// The full bitmap is recycled once the cropped copy exists; notifyFrame
					// recycles the returned bitmap after sending it.
					bitmap.recycle();
					bitmap = null;

					return cuttedBitmap;
				} else {
					return bitmap;
				}
			} catch (final OutOfMemoryError outOfMemory) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				Log.e(TAG, "VM budget exceeded. Please restart app");
				return null;
			}
		}


		/**
		 * Sends the current page as one frame to frameAvailable, together with the byte count and
		 * the final height under the view id.
		 */
		public void notifyFrame() {
			final int width = this.getMeasuredWidth();
			// This is WebView's own content height, not the contentHeight field set by the bridge.
			final int height = this.getContentHeight();

			if (width <= 0 || height <= 0) {
				return;
			}

			if (this.contentWidth != -1 && this.contentHeight != -1) {
				final PictureDrawable d = new PictureDrawable(this.capturePicture());
				final Bitmap rgbBitmap = this.renderPicture(d);
				if (rgbBitmap == null) {
					return;
				}

				ByteBuffer buffer;

				int retHeight = rgbBitmap.getHeight();
				Bitmap scaledBitmap = null;
				if (this.renderWidth != rgbBitmap.getWidth()) {
					final float aspectRatio = (float) this.renderWidth / (float) rgbBitmap.getWidth();

					// Keeps the aspect ratio: a 400x900 bitmap with renderWidth 200 gives a factor
					// of 0.5 and a height of 450; the int cast truncates.
					retHeight = (int) (retHeight * aspectRatio);

					// Stops before createScaledBitmap when renderWidth is not positive or the
					// height truncates to zero.
					if (this.renderWidth <= 0 || retHeight <= 0) {
						return;
					}

					scaledBitmap = Bitmap.createScaledBitmap(rgbBitmap, this.renderWidth, retHeight, true);

					// Row bytes times height covers the whole pixel buffer, stride included, so
					// copyPixelsToBuffer fits.
					buffer = ByteBuffer.allocate(scaledBitmap.getRowBytes() * scaledBitmap.getHeight());
					scaledBitmap.copyPixelsToBuffer(buffer);
				} else {
					buffer = ByteBuffer.allocate(rgbBitmap.getRowBytes() * rgbBitmap.getHeight());
					rgbBitmap.copyPixelsToBuffer(buffer);
				}

				// order affects only later typed reads through this buffer; array returns the
				// bytes exactly as copyPixelsToBuffer wrote them.
				buffer.order(ByteOrder.nativeOrder());
				final byte[] array = buffer.array();

				this.callbacks.frameAvailable(this.getId(), array, array.length, retHeight);

				rgbBitmap.recycle();
				if (scaledBitmap != null) {
					scaledBitmap.recycle();
				}
				System.gc();
			}
		}

		private void requestContentSize() {
			final StringBuilder builder = new StringBuilder();
			// Passes document.body.scrollWidth and document.documentElement.scrollHeight to the
			// bridge; a javascript: URL leaves loadedFromUrl unchanged.
			builder.append("javascript:").append("DrawableIF.contentRendered(document.body.scrollWidth, document.documentElement.scrollHeight);");
			this.loadUrl(builder.toString());
		}

		// Helper for javascript interface

		static final class JsBridge {

			private final HtmlWebView webView;

			// Constructors

			public JsBridge(final HtmlWebView webView) {
				this.webView = webView;
			}


			// Public methods

			public void contentRendered(final int width, final int height) {
				// WebView calls bridge methods on a background thread, so the sizes are stored
				// here and the layout change and notifyFrame are posted to the UI thread.
				this.webView.setContentWidth(width);
				this.webView.setContentHeight(height);

				Log.d(TAG, " returned js: height: " + height + " width: " + width);

				((Activity) this.webView.getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (JsBridge.this.webView.loadedFromUrl) {
							// URL pages get a layout 100 pixels larger than the reported content
							// in each direction, so 400x900 content gives a 500x1000 view; inline
							// HTML uses WRAP_CONTENT instead.
							JsBridge.this.webView.setLayoutParams(new FrameLayout.LayoutParams(width + 100, height + 100));
						} else {
							JsBridge.this.webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						}

						JsBridge.this.webView.notifyFrame();
					}
				});
			}
		}
	}
}
