/*
 * Key that pairs a loading strategy with a URL, used by the image cache and by request matching.
 * Its hash is computed once in the constructor, which holds because both fields are final.
 */
package com.evvivo.tools.image;

import java.net.URL;

public class ImageIdentifier {

	/* General Values */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MARKER = 1;
	public static final int TYPE_MARKER_SELECTED = 2;
	public static final int TYPE_ICON = 3;
	public static final int TYPE_LOGO = 4;
	public static final int TYPE_THUMBNAIL = 5;
	public static final int TYPE_DASHBOARD_ICON = 6;
	public static final int TYPE_MARKER_MAP = 7;

	/* Special for ADs */
	public static final int TYPE_ADIMAGE = 100;

	public static final int TYPE_ORIGSIZE = 1000;

	public static final int TYPE_ARGB = 2000;
	public static final int TYPE_ARGB_ARCHITECT = 2001;

	public final ImageLoadingStrategy type;
	public final URL url;
	private final int hash;

	public ImageIdentifier( ImageLoadingStrategy type, URL url ) {
		super();
		this.type = type;
		this.url = url;
		this.hash = computeHash();
	}
	
	/**
	 * The type must be non-null, since its hashCode is called here. For example, a type hash of 5
	 * and a URL hash of 7 give 31*(31+5)+7 = 1123; a null URL adds 0.
	 */
	private int computeHash() { return 31 * (31 * 1 + this.type.hashCode()) + (this.url == null ? 0 : this.url.hashCode()); }
	
	@Override 
	public int hashCode() {
		return this.hash;
	}

	@Override 
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(this.getClass() != obj.getClass()) return false;
		ImageIdentifier other = (ImageIdentifier) obj;
		// Equal hashes are not enough: the strategy and the URL must match too.
		if(this.hash != other.hashCode()) return false;

		// URLs are compared by their text rather than by URL.equals, and two null URLs both become
		// "null" and match.
		return this.type.equals(other.type) && String.valueOf(this.url).equals(String.valueOf(other.url));
	}

	@Override
	public String toString() {
		return "ImageIdentifier_[type=" + this.type + "_url=" + this.url + "]";
	}

}
