/*
 * Downloads model files on background threads and reports each one's local path to callbacks. A
 * load call answers at once from a failed list or a URL-to-path map, or else queues the listener
 * under its URL. Only the first request for a URL starts a download thread. When that thread ends,
 * it notifies every queued listener and clears the URL from the loading list. All state except the
 * path map is guarded by the instance lock, and the path map by its own lock.
 */
package com.evvivo.architect;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.FileUtils;

class ModelManager implements IModelManager {
	private final Context context;
	/**
	 * Listeners waiting on a download, keyed by URL; each list is removed when its download ends.
	 */
	private final HashMap<String, List<IModelManager.IModelLoadedListener>> url2listeners;
	/**
	 * URLs whose download threw; later loads for them get onError with no retry until the cache
	 * directory changes.
	 */
	private final List<String> failedModels;
	private final List<String> loadingModels;
	private final HashMap<String, String> availableModels2modelPath;
	private File cacheDirectory;

	public ModelManager(final Context context) {
		this.context = context;
		this.url2listeners = new HashMap<String, List<IModelLoadedListener>>();
		this.failedModels = new ArrayList<String>();
		this.availableModels2modelPath = new HashMap<String, String>();
		this.loadingModels = new ArrayList<String>();
	}

	@Override
	public synchronized void updatedCacheDirectory(final File newDirectory) {
		this.cacheDirectory = newDirectory;

		final String cacheDirectoryStr = newDirectory.getAbsolutePath();

		// Clearing loadingModels lets a load for a URL still downloading start a second download
		// thread.
		this.failedModels.clear();
		this.loadingModels.clear();

		// we remove old cached models
		synchronized (this.availableModels2modelPath) {
			// Removes every entry whose key does not begin with the new directory's absolute path.
			final List<String> invalidKeys = new ArrayList<String>();
			for (final String key : this.availableModels2modelPath.keySet()) {
				if (!key.startsWith(cacheDirectoryStr)) {
					invalidKeys.add(key);
				}
			}

			for (final String key : invalidKeys) {
				this.availableModels2modelPath.remove(key);
			}
		}
	}

	@Override
	public synchronized void load(final long id, final String urlString, final IModelLoadedListener listener) {
		try {
			if (this.failedModels.contains(urlString)) {
				listener.onError();
				return;
			} else {
				synchronized (this.availableModels2modelPath) {
					// if a model is already requested and has been downloaded
					if (this.availableModels2modelPath.containsKey(urlString)) {
						listener.onLoaded(this.availableModels2modelPath.get(urlString));
						return;
					}
				}
			}

			// The listener is queued even if a download is already running, so all callers for one
			// URL are answered together.
			if (!this.url2listeners.containsKey(urlString)) {
				this.url2listeners.put(urlString, new ArrayList<IModelManager.IModelLoadedListener>());
			}

			this.url2listeners.get(urlString).add(listener);

			if (!this.loadingModels.contains(urlString)) {
				this.loadingModels.add(urlString);
				final Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							// The name hashes the URL plus the current time, so each attempt
							// writes to a new file in the cache directory.
							final File file = new File(ModelManager.this.cacheDirectory, FileUtils.md5Hash(urlString + "_" + System.currentTimeMillis()));

							FileUtils.downloadToFile(new URL(urlString), file, ModelManager.this.context);

							if (file.exists() && file.isFile()) {
								final String filePath = file.getAbsolutePath();
								synchronized (ModelManager.this.availableModels2modelPath) {
									ModelManager.this.availableModels2modelPath.put(urlString, filePath);
								}
								// The listener lists are kept under the lock that load() holds.
								synchronized (ModelManager.this) {
									// Listeners run while this lock is held, so a load call from
									// another thread waits until they return.
									for (final IModelLoadedListener listener : ModelManager.this.url2listeners.remove(urlString)) {
										listener.onLoaded(filePath);
									}
								}

							} else {
								throw new IOException("File " + urlString + " not existing or not a file");
							}
						} catch (final Exception e) {
							// Any failure, including a missing file after download, marks the URL
							// failed and sends onError to every queued listener.
							synchronized (ModelManager.this) {
								ModelManager.this.failedModels.add(urlString);

								for (final IModelLoadedListener listener : ModelManager.this.url2listeners.remove(urlString)) {
									listener.onError();
								}
							}

						} finally {
							// Runs after success or failure, so the next load for this URL is
							// answered from the path map or the failed list.
							synchronized (ModelManager.this) {
								ModelManager.this.loadingModels.remove(urlString);
							}
						}
					}
				};

				final Thread t = new Thread(r);
				t.start();
			}
		} catch (final Exception e) {
			listener.onError();
		}
	}

	/**
	 * Lifecycle events are ignored; downloads already started keep running.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
	}

}
