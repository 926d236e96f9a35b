/*
 * Pairs an ImageIdentifier with the requesters that wait for it, each holding a context, a
 * listener and a loading id. Equality and hash rest only on the identifier. AsyncImageLoader's
 * indexOf therefore finds a pending or active request for the same image and merges the requester
 * lists instead of loading twice. imageLoaded and failure then report to every requester.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public  class ImageRequestObject {

	public final List<Requester> requesters;
	public final ImageIdentifier iid;

	/**
	 * Starts with no requesters; when AsyncImageLoader dequeues such a request it drops it, since
	 * no non-finishing target is found, and loadBitmap reads the first requester's context.
	 */
	public ImageRequestObject( URL url, ImageLoadingStrategy type ) {
		this.iid = new ImageIdentifier( type, url );
		this.requesters = new ArrayList<Requester>();
	}

	public ImageRequestObject( URL url, ImageLoadingStrategy type, Object loadingId, ImageLoadedListener ill, Context ctx ) {
		this.iid = new ImageIdentifier( type, url );
		this.requesters = new ArrayList<Requester>();
		this.requesters.add( new Requester(ctx, ill, loadingId) );
	}

	public ImageRequestObject( ImageIdentifier iid, Object loadingId, ImageLoadedListener ill, Context ctx ) {
		this.iid = iid;
		this.requesters = new ArrayList<Requester>();
		this.requesters.add( new Requester(ctx, ill, loadingId) );
	}

	
	public class Requester {
		public Context context;
		public ImageLoadedListener ill;
		public Object loadingId;

		public Requester( Context context,
				ImageLoadedListener listener, Object loadingId ) {
			super();
			this.context = context;
			this.ill = listener;
			this.loadingId = loadingId;
		}

	}

	/**
	 * Synchronized with the add methods on this object, so the list cannot change from another
	 * thread while it is being walked.
	 */
	public synchronized void imageLoaded( Bitmap img ) {
		for ( Requester r : this.requesters ) {
			r.ill.imageLoaded( this.iid, r.loadingId, img );
		}
	}

	public synchronized void failure( Exception e ) {
		for ( Requester r : this.requesters ) {
			r.ill.failure( e, this.iid, r.loadingId );
		}
	}

	public synchronized void addListener( ImageLoadedListener ill , Object loadingId, Context ctx ) {
		this.requesters.add( new Requester( ctx, ill, loadingId ) );
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public synchronized void addAllListener( ImageRequestObject ird ) {
		this.requesters.addAll( ird.requesters );
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.iid == null) ? 0 : this.iid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		ImageRequestObject other = (ImageRequestObject) obj;
		if ( this.iid == null ) {
			if ( other.iid != null ) {
				return false;
			}
		}
		else if ( !this.iid.equals( other.iid ) ) {
			return false;
		}
		return true;
	}
}
