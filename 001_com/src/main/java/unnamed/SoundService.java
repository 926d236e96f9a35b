/*
 * Declares loading, playback and control of sounds addressed by URL or int id, plus pausing,
 * resuming and stopping all of them.
 */
package unnamed;

public interface SoundService {

	int loadSound(String soundUrl);

	int getSoundId(String soundUrl);

	void playSound(String soundUrl);

	int playSoundLooped(String soundUrl, int loops);

	void pauseSound(int soundId);

	void resumeSound(int soundId);

	void stopSound(int soundId);

	void unloadSound(String soundUrl);

	void pauseAll();

	void resumeAll();

	void stopAll();
}
