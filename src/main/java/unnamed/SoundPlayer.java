package unnamed;

/**
 * the sound player loads and plays sound resources
 * 
 * 
 */
public interface SoundPlayer extends Lifecycle {

	/**
	 * loads a sound resource
	 * 
	 * @param audioPath
	 *            the url or the android asset file path
	 * 
	 */
	void loadSound(String audioPath);

	/**
	 * unloads a sound resource
	 * 
	 * @param audioPath
	 *            the url or the android asset file path
	 * 
	 */
	void unloadSound(String audioPath);

	/**
	 * plays a sound resource
	 * 
	 * @param aResourceURL
	 *            the sound resource
	 * @param aPlayCount
	 *            the number of iterations
	 * @return the id to identify the stream
	 */
	int playSound(String aResourceURL, int aPlayCount);

	/**
	 * stops a sound stream
	 * 
	 * @param aId
	 *            identifies which instance of the stream should be stopped
	 */
	void stopSound(int aId);

	/**
	 * pause a sound resource
	 * 
	 * @param aId
	 *            identifies which instance of the stream should be paused
	 */
	void pauseSound(int aId);

	/**
	 * resume a sound resource
	 * 
	 * @param aId
	 *            identifies which instance of the stream should be resumed
	 */
	void resumeSound(int aId);

	/**
	 * get the streamId for the sound resource
	 * 
	 * @return the streamId
	 */
	int getSoundId(final String audioPath);

	/**
	 * get the duration of the sound resource
	 * 
	 * @return the duration
	 */
	int getSoundDuration(final String audioPath);

}
