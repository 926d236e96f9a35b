package com.evvivo.architect;

/**
 * Sound events, keyed by URL and by sound id.
 */
interface ISoundActionListener {
	void onSoundFinishedPlaying(String url, int soundId, int playerId);

	void onSoundError(String url, int soundId, String cause);

	void onSoundStartsPlaying(String url, int soundId, int remainingPlays);

	void onSoundFinishedLoading(String url);
}
