/*
 * Abstract base that keeps a fixed Context for subclasses, each of which supplies a name through
 * getJSName.
 */
package com.evvivo.architect;

import android.content.Context;

abstract class ArchitectInterface {

	protected final Context context;

	public ArchitectInterface(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	abstract String getJSName();

}
