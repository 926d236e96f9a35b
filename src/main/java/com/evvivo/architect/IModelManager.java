/*
 * Loads a model by id and URL, reports the local path or an error to a callback, and accepts a new
 * cache directory.
 */
package com.evvivo.architect;

import java.io.File;

interface IModelManager extends ILifecycleListener {
	void load(long id, String url, IModelLoadedListener listener);

	void updatedCacheDirectory(File directory);

	public interface IModelLoadedListener {
		void onLoaded(String path);

		void onError();
	}
}
