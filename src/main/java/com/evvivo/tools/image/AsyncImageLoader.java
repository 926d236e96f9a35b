package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.URL;
import java.util.LinkedList;

import com.evvivo.tools.compatibility.CapsuleAPI;

/**
 * AsyncImageLoader is a helper class for the ImageUtil...ImageLoader classes.
 */
public class AsyncImageLoader extends AsyncTask<Object, Integer, Bitmap> {

	/**
	 * At most this many downloads run at once; further requests wait in pendingRequests.
	 */
	private static final int MAX_CONCURRENT_LOADS = 10;

	/**
	 * Shared by all loaders; read and changed only while holding the class lock.
	 */
	private static int activeLoads = 0;
	private static LinkedList<ImageRequestObject> activeRequests = new LinkedList<ImageRequestObject>();
	private static LinkedList<ImageRequestObject> pendingRequests = new LinkedList<ImageRequestObject>();
	private final ImageRequestObject request;


	/**
	 * Load an Image from the specified URL and cacht it(so its loaded only one 
	 * time from the WWW) <br>
	 * The Bitmap will be returned at the imageloaded()-Method from the 
	 * ImageLoadedListener object <br>
	 * If there is a Failure, the failure()-Method from the ImageLoadedListener 
	 * object will be called
	 * @param url the Image that will be loaded out of the WWW
	 * @param type the Image will be returned in this type
	 * @param loadingId a Object that will be returned in the ImageLoadedListener
	 * @param ill the ImageLoadedListener the is to signal when the image is loaded
	 * @param ctx the Context of the application
	 */
	public static synchronized void loadImage(URL url, int type, Object loadingId, 
			ImageLoadedListener ill, Context ctx) {
		loadImage(new ImageRequestObject(new ImageIdentifier(ImageLoadingStrategy
				.instance(ctx, type), url), loadingId, ill, ctx));
	}


	/**
	 * @param request A {@link ImageRequestObject} containing all imagedatas for loading the image
	 */
	public static synchronized void loadImage(ImageRequestObject request) {
		// A cache hit answers synchronously on the calling thread, before any queuing.
		Bitmap cachedBmp = ImageUtil.imageCacher.getImage(request);

		if ( cachedBmp != null ) {
			request.imageLoaded(cachedBmp);
			return;
		}

		// A URL that failed before is refused until ImageUtil.canRetryUrl allows another attempt.
		if ( ImageUtil.urlsNotLoadable.containsKey( request.iid.url ) && !ImageUtil.canRetryUrl( request.iid.url ) ) {
			request.failure( new Exception("Image from URL '" + request.iid.url + "' not loadable! URL is in List of not loadable URL's") );
			return;
		}

		int pendingIndex = pendingRequests.indexOf( request );
		int activeIndex = activeRequests.indexOf( request );
		// Requests for the same identifier are merged: a pending duplicate moves to the front with
		// its listeners, and an active one gains the new listeners, so each image downloads once.
		if ( pendingIndex != -1 ) {
			request.addAllListener( pendingRequests.remove( pendingIndex ) );
			pendingRequests.addFirst( request );
		}
		else if ( activeIndex != -1 ) {
			activeRequests.get( activeIndex ).addAllListener( request );
		}
		else {
			// New requests go to the front, so the most recent request is served first.
			pendingRequests.addFirst( request );
		}

		/* Fire pending loads if possible */
		startPendingLoads();
	}

	private static synchronized void startPendingLoads() {
		while (activeLoads < MAX_CONCURRENT_LOADS && !pendingRequests.isEmpty()) {
			ImageRequestObject request = pendingRequests.remove();

			boolean hasNonFinishingTarget = false;
			if ( request.requesters != null ) {
				for ( ImageRequestObject.Requester r : request.requesters  ) {
					hasNonFinishingTarget = !(r.context instanceof Activity && ((Activity) r.context).isFinishing());
					if ( hasNonFinishingTarget ) {
						break;
					}
				}
				// When every requester is a finishing Activity the request is dropped, and the
				// loop goes on with the next pending request.
				if ( !hasNonFinishingTarget ) {
					continue;
				}
			}

			AsyncImageLoader loader = new AsyncImageLoader(request);
			CapsuleAPI.startAsyncTaskParallel(loader, null);

			activeRequests.add(request);
			activeLoads++;
		}
	}

	private AsyncImageLoader(ImageRequestObject request) {
		this.request = request;
	}

	protected Bitmap loadBitmap( Object... parameter ) {
		// Loading uses the first requester's context; the request constructors that take a
		// listener always add at least one.
		Context ctx = this.request.requesters.get(0).context;

		byte[] image = ImageUtil.loadBitmapFromURL(ctx, this.request.iid.url);
		return this.request.iid.type.modifyBitmapAfterLoading( ctx, image );
	}

	protected void handleLoadResult( Bitmap bmp ) {
		// Bookkeeping happens under the class lock, while listeners are notified outside it so
		// their callbacks cannot block other loaders.
		synchronized (AsyncImageLoader.class) {
			if ( bmp != null ) {
				ImageUtil.imageCacher.addImage(this.request, bmp);
			}
			else {
				// A null result marks the URL as not loadable, with the time, for the retry check
				// in loadImage.
				ImageUtil.urlsNotLoadable.put( this.request.iid.url, System.currentTimeMillis() );
			}

			activeRequests.remove(this.request);
			activeLoads--;
			startPendingLoads();
		}

		if ( bmp != null ) {
			this.request.imageLoaded(bmp);
		}
		else {
			this.request.failure( new Exception("Image from URL '" + this.request.iid.url + "' not loadable! Error while loading"));
		}
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		return loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		handleLoadResult(result);
	}

}
