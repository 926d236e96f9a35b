package com.evvivo.tools.image;

import android.graphics.Bitmap;

/**
 * Receives the outcome of an image request made through {@link AsyncImageLoader}.
 */
public interface ImageLoadedListener {

	/**
	 * On a cache hit this runs on the thread that called loadImage.
	 */
	void imageLoaded(ImageIdentifier identifier, Object loadingId, Bitmap bitmap);

	void failure(Exception e, ImageIdentifier identifier, Object loadingId);

	void timeOut(ImageIdentifier identifier, Object loadingId);
}
