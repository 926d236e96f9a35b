package unnamed;

import java.io.File;

/**
 * Objects implementing this interface load files from URLs or from the local filesystem.
 */
public interface ResourceLoader extends Lifecycle {
	/**
	 * Objects implementing this interface can receive information about the status of an URL load attempt.
	 */
	public interface LoadCallback {
		/**
		 * Called when the loading has succeeded and a file could be downloaded.
		 * 
		 * @param path
		 *            of the file that has been loaded
		 */
		public void onLoaded(String path);

		/**
		 * Called when the loading has failed.
		 */
		public void onError();
	}

	/**
	 * Load a file from an URL.
	 * 
	 * @param id
	 *            Unique to identify the file
	 * @param url
	 *            URL to the file
	 * @param loadCallback
	 *            Receives information about success and failure
	 */
	public void loadUrl(long id, String url, LoadCallback loadCallback);

	/**
	 * Load a file from a local path.
	 * 
	 * @param file
	 *            File to load from the local filesystem
	 */
	public void loadFile(File file);
}
