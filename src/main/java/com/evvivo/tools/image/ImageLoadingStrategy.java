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
	

	/**
	 * Sizes are in dp scaled by density; for example an icon is 20dp, so at density 1.5 it is
	 * round(30.0) = 30 px square.
	 */
	public static ImageLoadingStrategy instance( Context ctx, int type ) {
		float density = ctx.getResources().getDisplayMetrics().density;

		switch ( type ) {
			case TYPE_NORMAL:
				// Zero width and height together with rotation -1 are passed to ImageUtil.resize
				// for images that keep their loaded size.
				return new ModifieLoadedBitmapStrategy( 0, 0, 0, 0, Config.ARGB_8888, -1, true );
			case TYPE_ICON:
				return new ModifieLoadedBitmapStrategy( 0, 0, Math.round( 20f * density ),  Math.round( 20f * density ), Config.ARGB_8888, 3, true );
			case TYPE_LOGO:
				return new ModifieLoadedBitmapStrategy( 0, 0, Math.round( 72f * density ),  Math.round( 72f * density ), Config.ARGB_8888, 3, true );
			case TYPE_THUMBNAIL:
				return new ModifieLoadedBitmapStrategy( 0, 0, Math.round( 72f * density ),  Math.round( 72f * density ), Config.ARGB_8888, 3, true );
			case TYPE_DASHBOARD_ICON:
				// Dashboard icons follow the platform launcher icon size instead of a dp constant.
				int s1 = (int) ctx.getResources().getDimension( android.R.dimen.app_icon_size );
				return new ModifieLoadedBitmapStrategy( 0, 0, s1, s1, Config.ARGB_8888, 1, true );
			case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE:
				int s2 = (int) ctx.getResources().getDimension( android.R.dimen.app_icon_size );
				return new ModifieLoadedBitmapStrategy( 0, 0, s2, s2, Config.ARGB_8888, 1, true );
			case TYPE_MAP_MARKER_ICON:
				return new ModifieLoadedBitmapStrategy( 0, 0, Math.round( 18f * density ),  Math.round( 18f * density ), Config.ARGB_8888, 1, true );
			case TYPE_ARGB_ARCHITECT:
				return new ModifieLoadedBitmapStrategy( 0, 0, 0, 0, Config.ARGB_8888, -1, true );
			default:
				// Unknown types throw here, so callers must pass one of the TYPE_* values handled
				// above.
				throw new IllegalArgumentException( "The Argument 'type' has to be one of the TYPE_* Statics" );
		}
	}


	public abstract Bitmap modifyBitmapAfterLoading( Context ctx, byte[] imageData );


	public static class ModifieLoadedBitmapStrategy extends ImageLoadingStrategy{

		private final int x,y, width, height, rotation;
		private final Config config;
		private final boolean keepAspect;

		private final int hashValue;

		public ModifieLoadedBitmapStrategy( int x, int y, int width, int height,
				Config config, int rotation, boolean keepAspect ) {
			super();
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.config = config;
			this.rotation = rotation;
			this.keepAspect = keepAspect;

			// The hash covers every parameter, so strategies with equal settings map to the same
			// cache key.
			int hash = 23;
			hash = HashUtil.hash( hash, this.x );
			hash = HashUtil.hash( hash, this.y );
			hash = HashUtil.hash( hash, this.width );
			hash = HashUtil.hash( hash, this.height );
			hash = HashUtil.hash( hash, this.config );
			hash = HashUtil.hash( hash, this.rotation );
			hash = HashUtil.hash( hash, this.keepAspect );
			this.hashValue = hash;
		}

		@Override
		public Bitmap modifyBitmapAfterLoading( Context ctx, byte[] imageData ) {
			Bitmap b = null;
			// Null data yields a null bitmap, which the loader records as a failed URL.
			if ( imageData != null ) {
				b = ImageUtil.resize( imageData, this.config, this.x, this.y, this.width, this.height, this.keepAspect, this.rotation, ctx.getResources().getDisplayMetrics().densityDpi );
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
			if( !(obj instanceof ImageLoadingStrategy.ModifieLoadedBitmapStrategy ) ) return false;
			ModifieLoadedBitmapStrategy other = (ModifieLoadedBitmapStrategy) obj;
			// Equality compares only the hash value, so parameter sets whose hashes collide count
			// as equal.
			if(this.hashValue != other.hashValue) return false;

			return true;
		}
	}

}
