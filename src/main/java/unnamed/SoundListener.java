package unnamed;

/**
 * a SoundListener listens to events fired from a SoundPlayer
 * 
 * 
 */
public interface SoundListener {

	/**
	 * called if an sound starts playing
	 * 
	 * @param requestIdentifier
	 *            identifies the request
	 * @param streamId
	 *            identifies the stream
	 * @param loadCount
	 *            the load count of the sound
	 */
	void onSoundStartsPlaying(final String requestIdentifier, final int streamId, final int loadCount);

	/**
	 * called if an sound has finished loading
	 * 
	 * @param requestIdentifier
	 *            identifies the request
	 */
	void onSoundFinishedLoading(final String requestIdentifier);

	/**
	 * called if an sound has finished playing
	 * 
	 * @param requestIdentifier
	 *            identifies the request
	 * @param streamId
	 *            identifies the stream
	 * @param complete
	 *            completion state of the playback
	 */
	void onSoundFinishedPlaying(final String requestIdentifier, final int streamId, final int complete);

	/**
	 * Called in case of error
	 * 
	 * @param requestIdentifier
	 *            identifies the request
	 * @param streamId
	 *            identifies the stream
	 * @param message
	 *            an error message
	 */
	void onSoundError(final String requestIdentifier, final int streamId, final String message);

}
