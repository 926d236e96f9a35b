/*
 * Receives sound events: playback start with an end-callback value, finish, load completion and
 * errors.
 */
package unnamed;

public interface SoundEventListener {

	void onSoundStartsPlaying(String soundUrl, int soundId, int endCallbackValue);

	void onSoundFinishedPlaying(String soundUrl, int soundId);

	void onSoundFinishedLoading(String soundUrl);

	void onSoundError(String soundUrl, int soundId, String error);
}
