/*
 * Keeps decoded bitmaps in memory keyed by ImageIdentifier, holding each through a SoftReference
 * so the garbage collector can reclaim them under memory pressure. A lookup of a reclaimed bitmap
 * then returns null, just as for an absent key.
 */
package com.evvivo.tools.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ImageCacher {

	public static final String TAG = "ImageCacher";

	private final ConcurrentMap<ImageIdentifier, SoftReference<Bitmap>> cache = new ConcurrentHashMap<ImageIdentifier, SoftReference<Bitmap>>();

	public Bitmap getImage(ImageRequestObject ird) {
		return getImage(ird.iid);
	}

	public Bitmap getImage(ImageIdentifier iid) {
		SoftReference<Bitmap> b = this.cache.get(iid);
		if (b != null) {
			// A collected bitmap returns null here, while its entry stays in the map until
			// addImage or logCacheStatus drops it.
			return b.get();
		}
		else {
			this.cache.remove(iid);
		}
		return null;
	}

	public void addImage(ImageRequestObject ird, Bitmap bmp) {
		addImage(ird.iid, bmp);    
	}

	public void addImage(ImageIdentifier iid, Bitmap bmp) {
		// A collected entry is removed first so putIfAbsent can store the new bitmap; a live entry
		// is kept and the new bitmap is not stored.
		if ( this.cache.get(iid) != null ) {
			if ( this.cache.get(iid).get() == null ) {
				this.cache.remove(iid);
			}
		}
		this.cache.putIfAbsent(iid, new SoftReference<Bitmap>(bmp));
	}

	public void clearCache(){
		this.cache.clear();
	}

	
	/* Drops cache entries whose bitmaps are no longer present or were collected */
	public void logCacheStatus() {
		Iterator<ImageIdentifier> it = this.cache.keySet().iterator();
		while( it.hasNext() ) {
			ImageIdentifier iid = it.next();
			SoftReference<Bitmap> sob = this.cache.get(iid);
			if ( sob == null || sob.get() == null ) {
				it.remove();
			}
		}
	}

}
