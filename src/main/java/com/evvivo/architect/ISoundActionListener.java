package com.evvivo.architect;

/**
 * Sound events, keyed by URL and by sound and play ids.
 */
interface ISoundActionListener {
	void onSoundFinishedPlaying(String aUrl, int soundID, int playID);

	void onSoundError(String aUrl, int soundID, String cause);

	void onSoundStartsPlaying(String aUrl, int soundID, int playID);

	void onSoundFinishedLoading(String aUrl);
}
