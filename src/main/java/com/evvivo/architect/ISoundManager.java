/*
 * Plays, loops, stops, pauses, resumes, caches and destroys sounds by URL or play id, plus
 * lifecycle hooks.
 */
package com.evvivo.architect;

interface ISoundManager extends ILifecycleListener {

	int playAudio(String url);

	int playAudioInfiniteLoop(String url);

	int playAudioLoop(String url, int loops);

	void stopAudio(int playId);

	void pauseAudio(int playId);

	void resumeAudio(int playId);

	void destroyAudio(String url);

	void cacheSound(String url);

}
