/*
 * Turns downloaded image bytes into a Bitmap sized for one use. The instance factories map a
 * TYPE_* code to a strategy. ModifyLoadedBitmapStrategy passes the bytes to ImageUtil.resize
 * together with its stored bounds, config, resize mode and aspect flag. Strategies built with
 * equal settings hash alike and compare equal, so ImageIdentifier keys built by separate instance
 * calls for one URL meet in the cache and in request merging.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import unnamed.HashUtil;

public abstract class ImageLoadingStrategy {

	/* General Values */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MARKER = 1;
	public static final int TYPE_MARKER_SELECTED = 2;
	public static final int TYPE_ICON = 3;
	public static final int TYPE_LOGO = 4;
	public static final int TYPE_THUMBNAIL = 5;
	public static final int TYPE_DASHBOARD_ICON = 6;
	public static final int TYPE_MAP_MARKER_ICON = 7;
	public static final int TYPE_DASHBOARD_ICON_MYWORLD_PROFILE = 8;

	public static final int TYPE_ARGB_ARCHITECT = 2001;

	/**
	 * Only the two marker codes are handled here; they differ in the selected flag passed along
	 * with the resource id, and every other code throws IllegalArgumentException.
	 */
	public static ImageLoadingStrategy instance( Context ctx, int type, int imgResId ) {
		switch ( type ) {
			case TYPE_MARKER:
				return new MarkerLoadingStrategy( false, imgResId );
			case TYPE_MARKER_SELECTED:
				return new MarkerLoadingStrategy( true, imgResId );
			default:
				throw new IllegalArgumentException( "The Argument 'type' has to be one of the TYPE_* Statics" );
		}
	}
	

	public static ImageLoadingStrategy instance( Context ctx, int type ) {
		// Density scales the dp sizes below into pixels: at density 1.5 an icon bound is
		// Math.round(20*1.5) = 30 and a logo bound is 108.
		float density = ctx.getResources().getDisplayMetrics().density;

		switch ( type ) {
			case TYPE_NORMAL:
				// Zero width and height together with RESIZE_MODE_NONE are passed to ImageUtil.resize
				// for images that keep their loaded size.
				return new ModifyLoadedBitmapStrategy( 0, 0, 0, 0, Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true );
			case TYPE_ICON:
				return new ModifyLoadedBitmapStrategy( 0, 0, Math.round( 20f * density ),  Math.round( 20f * density ), Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true );
			case TYPE_LOGO:
				return new ModifyLoadedBitmapStrategy( 0, 0, Math.round( 72f * density ),  Math.round( 72f * density ), Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true );
			// The thumbnail settings match the logo settings exactly, so for one URL both types
			// yield equal strategies and share one cache entry.
			case TYPE_THUMBNAIL:
				return new ModifyLoadedBitmapStrategy( 0, 0, Math.round( 72f * density ),  Math.round( 72f * density ), Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true );
			case TYPE_DASHBOARD_ICON:
				// getDimension returns the app icon size in pixels as a float, and the cast drops
				// any fraction.
				int s1 = (int) ctx.getResources().getDimension( android.R.dimen.app_icon_size );
				return new ModifyLoadedBitmapStrategy( 0, 0, s1, s1, Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true );
			// The settings equal those of TYPE_DASHBOARD_ICON, so the two types share cached
			// bitmaps for one URL.
			case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE:
				int s2 = (int) ctx.getResources().getDimension( android.R.dimen.app_icon_size );
				return new ModifyLoadedBitmapStrategy( 0, 0, s2, s2, Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true );
			case TYPE_MAP_MARKER_ICON:
				return new ModifyLoadedBitmapStrategy( 0, 0, Math.round( 18f * density ),  Math.round( 18f * density ), Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true );
			case TYPE_ARGB_ARCHITECT:
				return new ModifyLoadedBitmapStrategy( 0, 0, 0, 0, Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true );
			default:
				throw new IllegalArgumentException( "The Argument 'type' has to be one of the TYPE_* Statics" );
		}
	}


	public abstract Bitmap modifyBitmapAfterLoading( Context ctx, byte[] imageData );


	public static class ModifyLoadedBitmapStrategy extends ImageLoadingStrategy{

		private final int minWidth, minHeight, maxWidth, maxHeight, resizeMode;
		private final Config config;
		private final boolean keepAspect;

		private final int hashValue;

		public ModifyLoadedBitmapStrategy( int minWidth, int minHeight, int maxWidth, int maxHeight,
				Config config, int resizeMode, boolean keepAspect ) {
			super();
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.config = config;
			this.resizeMode = resizeMode;
			this.keepAspect = keepAspect;

			// Starting from 23, all seven settings are folded into one value, which hashCode
			// returns and equals compares.
			int hash = 23;
			hash = HashUtil.hash( hash, this.minWidth );
			hash = HashUtil.hash( hash, this.minHeight );
			hash = HashUtil.hash( hash, this.maxWidth );
			hash = HashUtil.hash( hash, this.maxHeight );
			hash = HashUtil.hash( hash, this.config );
			hash = HashUtil.hash( hash, this.resizeMode );
			hash = HashUtil.hash( hash, this.keepAspect );
			this.hashValue = hash;
		}

		@Override
		public Bitmap modifyBitmapAfterLoading( Context ctx, byte[] imageData ) {
			Bitmap b = null;
			// Null bytes give a null bitmap, which AsyncImageLoader counts as a failed load,
			// recording the URL as not loadable.
			if ( imageData != null ) {
				// The screen's densityDpi is passed to ImageUtil.resize along with the bounds.
				b = ImageUtil.resize( imageData, this.config, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight, this.keepAspect, this.resizeMode, ctx.getResources().getDisplayMetrics().densityDpi );
			}
			return b;
		}

		@Override
		public int hashCode() {
			return this.hashValue;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj == null) return false;
			if( !(obj instanceof ImageLoadingStrategy.ModifyLoadedBitmapStrategy ) ) return false;
			ModifyLoadedBitmapStrategy other = (ModifyLoadedBitmapStrategy) obj;
			if(this.hashValue != other.hashValue) return false;

			return true;
		}
	}

}
