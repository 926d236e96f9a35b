/*
 * Shows a remotely loaded bitmap in an ImageView. Each loadImage overload creates a listener bound
 * to the target view and an optional animation. It wraps that listener as the single requester of
 * an ImageRequestObject and hands the request to AsyncImageLoader. AsyncImageLoader then answers
 * from the cache, merges the request with an identical pending or active one, or queues a
 * download. When a bitmap arrives, imageLoaded posts it to the view through the view's Activity;
 * failures and timeouts leave the view as it was.
 */
package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.URL;

/**
 * 
 * Load the Bitmap into an ImageView from the specified URL and cache it (so it's loaded only one time from the WWW) <br>
 */
public class AsyncImageToViewLoader implements ImageLoadedListener {

	public static void loadImage(ImageView iv, Context ctx, URL url) {
		// The cast picks the Animation overload; a bare null would be ambiguous, because it also
		// fits the Object and ImageLoadingStrategy overloads.
		loadImage(iv, ctx, url, (Animation) null);
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, Animation fadeInAnimation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		// With no type given, the TYPE_NORMAL strategy is used and no loading id is attached.
		ImageRequestObject req = new ImageRequestObject(url, ImageLoadingStrategy.instance( ctx, ImageLoadingStrategy.TYPE_NORMAL ), null, loader, ctx);
		loader.load( req );
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, int type) {
		loadImage(iv, ctx, url, type, null);
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, Object loadingId) {
		loadImage(iv, ctx, url, loadingId, null);
	}


	/**
	 * The null literal resolves to the Animation overload, because Animation and
	 * ImageLoadingStrategy are more specific than Object; this call therefore has no loading id
	 * and no animation.
	 */
	public static void loadImage( ImageView iv, Context ctx, URL url, ImageLoadingStrategy strategy ) {
		loadImage(iv, ctx, url, strategy, null);
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, ImageLoadingStrategy strategy, Object loadingId) {
		loadImage(iv, ctx, url, strategy, loadingId, null);
	}

	/**
	 * The null resolves to the Animation overload below, giving a request with no loading id.
	 */
	public static void loadImage( ImageView iv, Context ctx, ImageIdentifier iid ) {
		loadImage(iv, ctx, iid, null);
	}

	public static void loadImage(ImageView iv, Context ctx, ImageIdentifier iid, Object loadingId) {
		loadImage(iv, ctx, iid, loadingId, null);
	}


	public static void loadImage(ImageView iv, Context ctx, URL url, int type, Animation fadeInAnimation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		ImageRequestObject req = new ImageRequestObject(url, ImageLoadingStrategy.instance( ctx, type ), null, loader, ctx);
		loader.load( req );
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, Object loadingId, Animation fadeInAnimation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		ImageRequestObject req = new ImageRequestObject(url, ImageLoadingStrategy.instance( ctx, ImageLoadingStrategy.TYPE_NORMAL ), loadingId, loader, ctx);
		loader.load( req );
	}

	public static void loadImage( ImageView iv, Context ctx, URL url, ImageLoadingStrategy strategy, Animation fadeInAnimation ) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		ImageRequestObject req = new ImageRequestObject(url, strategy, null, loader, ctx);
		loader.load( req );
	}

	public static void loadImage(ImageView iv, Context ctx, URL url, ImageLoadingStrategy strategy, Object loadingId,
					Animation fadeInAnimation) {
			AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
			ImageRequestObject req = new ImageRequestObject(url, strategy, loadingId, loader, ctx);
			loader.load( req );
	}

	public static void loadImage(ImageView iv, Context ctx, ImageIdentifier iid, Animation fadeInAnimation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		ImageRequestObject req = new ImageRequestObject(iid, null, loader, ctx);
		loader.load( req );
	}

	public static void loadImage(ImageView iv, Context ctx, ImageIdentifier iid, Object loadingId, Animation fadeInAnimation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(iv, fadeInAnimation);
		ImageRequestObject req = new ImageRequestObject(iid, loadingId, loader, ctx);
		loader.load( req );
	}

	private final ImageView imageView;
	private final Animation animation;

	/**
	 * View and animation are fixed per call, so two calls for one URL give two listeners, and each
	 * is told of the result.
	 */
	private AsyncImageToViewLoader(ImageView imageView, Animation animation) {
		this.imageView = imageView;
		this.animation = animation;
	}

	private void load( ImageRequestObject req ) {
		AsyncImageLoader.loadImage(req);
	}

	@Override
	public void imageLoaded(ImageIdentifier iid, Object loadingId, final Bitmap bmp) {
		// A null or recycled bitmap cannot be drawn, so the view is left untouched.
		if ( bmp == null || bmp.isRecycled() ) {
			return;
		}

		// Only a view whose context is an Activity that is not finishing is updated; a view with
		// any other context never receives the image.
		if ( this.imageView != null && this.imageView.getContext() != null && this.imageView.getContext() instanceof Activity
				&& !((Activity) this.imageView.getContext()).isFinishing() ) {
			((Activity) this.imageView.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if ( animation != null ) {
						imageView.startAnimation( animation );
					}
					// The view is made visible after the bitmap is set, so a view hidden while
					// loading appears once the image arrives.
					imageView.setImageBitmap( bmp );
					imageView.setVisibility(View.VISIBLE);
					imageView.invalidate();
				}
			});
		}
	}


	/**
	 * Failures are ignored, so the view keeps whatever it showed before the request.
	 */
	@Override
	public void failure(Exception e, ImageIdentifier iid, Object loadingId) {
	}

	@Override
	public void timeOut(ImageIdentifier iid, Object loadingId) {
	}

}
