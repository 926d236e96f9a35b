/*
 * Plays sounds through a fixed pool of fifteen MediaPlayer slots, handing back a media id at once
 * while a new thread prepares and starts the player. The free-slot list, the id-to-player map, the
 * URL-to-ids map and the playing-id list are shared between callers, worker threads and player
 * callbacks, and are guarded by locks on those collections. Completion and error callbacks post to
 * the UI thread through an inner listener, which restarts a sound under the same id while
 * repetitions remain and otherwise forwards to the caller's listener. cacheSound downloads a sound
 * into the SDK cache directory on its own thread, and later plays of that URL read the cached
 * file.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvivo.tools.image.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FileUtils;
import unnamed.SdkUtils;

public class SoundManager implements ISoundManager {

	private final ISoundActionListener externalListener;
	private final Activity activity;

	/**
	 * Filled by cacheSound with a cache file path per URL; playAudio looks here before falling
	 * back to the URL itself.
	 */
	private final Map<String, String> url2cachedFilename = new HashMap<String, String>();

	private static final int MAX_POOL_SIZE = 15;
	/**
	 * A slot index here is the player id reported to listeners; a slot gets its MediaPlayer on
	 * first use and is reset on each reuse.
	 */
	private final MediaPlayer[] players = new MediaPlayer[MAX_POOL_SIZE];
	/**
	 * Holds only playbacks that have started and not yet ended, stopped, errored or been
	 * destroyed, so pause, resume and stop calls for any other id do nothing.
	 */
	private final Map<Integer, MediaPlayer> mediaId2mediaPlayer = new HashMap<Integer, MediaPlayer>();
	/**
	 * Every media id started for a URL, read by destroyAudio; ids leave it only when their whole
	 * URL is destroyed.
	 */
	private final Map<String, List<Integer>> url2mediaIds = new HashMap<String, List<Integer>>();
	/**
	 * Ids counted as holding a pool slot; release frees a slot only if removing the id from here
	 * succeeds, so a stop and an error cannot both free the same slot.
	 */
	private final List<Integer> playingMediaIds = new ArrayList<Integer>();
	/**
	 * Indices of pool slots that may be taken; playAudio always takes the first one.
	 */
	private final List<Integer> freePlayers = new ArrayList<Integer>();
	/**
	 * Incremented before use, so the first id handed out is 1.
	 */
	private int nextMediaId = 0;
	/**
	 * loadSound starts a download on its own thread while the running count is at most this value
	 * and queues it otherwise.
	 */
	private static final int CACHE_MAX_WORKING_JOBS = 3;

	/**
	 * Downloads waiting for a running one to end; soundLoaded starts them oldest first.
	 */
	private final List<Runnable> cacheWorkQueue = new ArrayList<Runnable>();
	/**
	 * Download threads started and not yet finished; changed only under the cacheWorkQueue lock.
	 */
	private Integer cacheWorkingJobs = 0;
	private static final String TAG = SoundManager.class.getSimpleName();



	/**
	 * every media id has its own remaining playtime - if not infinite loop
	 */
	private final HashMap<Integer, Integer> mediaId2playtimes = new HashMap<Integer, Integer>();

	/**
	 * True while the stored count for the id is positive; infinite loops store no count and rely
	 * on MediaPlayer looping instead.
	 */
	private boolean doPlayAgain(final int mediaId) {
		return getRemainingPlaytimes(mediaId) > 0;
	}

	/**
	 * An id with no entry counts as zero remaining plays.
	 */
	private int getRemainingPlaytimes(final int mediaId) {
		if (mediaId2playtimes != null && mediaId2playtimes.containsKey(mediaId)) {
			return mediaId2playtimes.get(mediaId);
		} else {
			return 0;
		}
	}

	/**
	 * Sits between the players and the caller's listener, tracking remaining repetitions and
	 * deciding whether a finished sound starts again.
	 */
	final private ISoundActionListener soundActionListener = new ISoundActionListener() {

		@Override
		public void onSoundFinishedPlaying(final String uri, final int mediaId, final int playerId) {
			final boolean doPlayAgain = doPlayAgain(mediaId);
			// The player slot returns to the pool; a repetition takes a slot of its own.
			freePlayers.add(playerId);

			// we have to keep playing if the playtime of this mediaplayer isnt
			// over yet - hence the actionlistener doesnt have to be called
			if (doPlayAgain) {
				// Each repetition starts a new playback under the same media id and takes a pool
				// slot again.
				final int remainingPlaytimes = getRemainingPlaytimes(mediaId);
				// Example: playAudioLoop(uri, 3) stores 2 on its first start; the first finish
				// restarts with 2 and stores 1, the second restarts with 1 and stores nothing, so
				// the third finish reaches the external listener.
				playAudio(uri, remainingPlaytimes, mediaId);
			} else {
				if (externalListener != null) {
					externalListener.onSoundFinishedPlaying(uri, mediaId, playerId);
				}
			}
		}

		@Override
		public void onSoundFinishedLoading(final String uri) {
			if (externalListener != null) {
				externalListener.onSoundFinishedLoading(uri);
			}
		}

		@Override
		public void onSoundError(final String uri, final int mediaId, final String message) {
			if (externalListener != null) {
				externalListener.onSoundError(uri, mediaId, message);
			}
		}

		@Override
		public void onSoundStartsPlaying(final String uri, final int mediaId, final int remaining) {
			// Replaces the stored count; a remaining of 0 leaves no entry, so the next finish is
			// reported outward instead of restarting.
			synchronized (mediaId2playtimes) {

				// saving the remaining playtimes of this media id
				if (mediaId2playtimes.containsKey(mediaId)) {
					mediaId2playtimes.remove(mediaId);
				}

				if (remaining > 0) {
					mediaId2playtimes.put(mediaId, remaining);
				}
			}

			if (externalListener != null) {
				externalListener.onSoundStartsPlaying(uri, mediaId, remaining);
			}
		}
	};

	/**
	 * Marks all slots free; no MediaPlayer is created until a sound plays.
	 */
	public SoundManager(final Activity activity, final ISoundActionListener actionListener) {
		this.activity = activity;
		this.externalListener = actionListener;

		for (int i = 0; i < players.length; i++) {
			freePlayers.add(i);
		}
	}

	/**
	 * A count of 1 stores 0 remaining, so the sound plays once.
	 */
	@Override
	public int playAudio(final String uri) {
		// single play
		return playAudio(uri, 1);
	}

	/**
	 * A negative count makes playAudio turn on MediaPlayer looping and store no repetition count.
	 */
	@Override
	public int playAudioInfiniteLoop(final String uri) {
		// infinite loop
		return playAudio(uri, -1);
	}

	@Override
	public int playAudioLoop(final String uri, final int times) {
		// play x times
		return playAudio(uri, times);
	}

	/**
	 * Ids that already ended or were never started are ignored, because modifyMediaPlayer finds no
	 * player for them.
	 */
	@Override
	public void stopAudio(final int id) {
		modifyMediaPlayer(id, new PlayerStrategy() {

			@Override
			protected void modify(final MediaPlayer mediaPlayer) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				// Drops the id-to-player mapping and returns the pool slot.
				synchronized (mediaId2mediaPlayer) {
					mediaId2mediaPlayer.remove(id);
					release(id, mediaPlayer);
				}
			}
		});
	}

	@Override
	public void pauseAudio(final int mediaId) {
		modifyMediaPlayer(mediaId, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer mediaPlayer) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			}
		});
	}

	@Override
	public void resumeAudio(final int mediaId) {
		modifyMediaPlayer(mediaId, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer mediaPlayer) {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}
		});
	}

	/**
	 * Runs the strategy under the map lock, so it cannot interleave with starting, ending or
	 * destroying a playback.
	 */
	private void modifyMediaPlayer(final int mediaId, final PlayerStrategy mediaPlayerStrategy) {

		synchronized (mediaId2mediaPlayer) {
			MediaPlayer mediaPlayer = mediaId2mediaPlayer.get(mediaId);
			if (mediaPlayer != null) {
				mediaPlayerStrategy.modify(mediaPlayer);
			}
		}
	}

	/**
	 * Returns the pool slot of a sound that is still playing and takes it off the playing list; a
	 * sound that already ended returned its slot then.
	 */
	private void release(final Integer mediaId, final MediaPlayer mediaPlayer) {
		synchronized (playingMediaIds) {
			if (playingMediaIds.remove(mediaId)) {
				// The slot index is found by searching the pool array for this player object.
				freePlayers.add(Arrays.asList(players).indexOf(mediaPlayer));
			}
		}
	}

	/**
	 * One action applied to a looked-up player inside modifyMediaPlayer.
	 */
	private static abstract class PlayerStrategy {
		protected abstract void modify(MediaPlayer mediaPlayer);
	}

	/**
	 * Synchronized so concurrent requests never receive the same id.
	 */
	private synchronized int playAudio(final String uri, final int playtimes) {

		nextMediaId += 1;
		return playAudio(uri, playtimes, nextMediaId);
	}

	/**
	 * Returns the id before anything plays; preparing and starting run on a new thread, so
	 * failures surface only through onSoundError.
	 */
	private int playAudio(final String uri, final int playtimes, final Integer recentMediaId) {

		final Runnable r = new Runnable() {

			@Override
			public void run() {
				final Integer recentPlayerId;
				final MediaPlayer mediaPlayer;
				// The pool is held while a player is prepared; the map is held only to record and
				// start the playback, so stop, pause and resume never wait for a prepare.
				synchronized (players) {
					synchronized (freePlayers) {
						try {
							// find free mediaplayer
							if (freePlayers.size() <= 0) {
								// A full pool is reported as an error through the catch below; the
								// request is not queued.
								throw new IOException("Too many mediaplayers in use");
							}

							if (players[freePlayers.get(0)] == null) {
								players[freePlayers.get(0)] = new MediaPlayer();
							} else {
								players[freePlayers.get(0)].reset();
							}

							recentPlayerId = freePlayers.get(0);
							mediaPlayer = players[recentPlayerId];

							boolean loadedFromCache = false;
							// check if file is locally cached
							if (url2cachedFilename.containsKey(uri)) {
								try {
									final String cachedFilePath = url2cachedFilename.get(uri);
									File file = new File(cachedFilePath);
									FileInputStream fis = null;
									if (file.exists() && file.isFile()) {
										fis = new FileInputStream(file);
										mediaPlayer.setDataSource(fis.getFD());
										loadedFromCache = true;
									}
								} catch (Exception e) {
									Log.e("EvvivoSDK", "Exception when playing audio");
								}
							}

							// else try to load it...
							if (!loadedFromCache) {

								// The uri must parse as a URL, so a bare asset name fails here and
								// is reported as an error.
								final URL soundUrl = new URL(uri);

								// URLs that ImageUtil treats as remote are handed to MediaPlayer
								// directly; others are opened from the app assets after the
								// /android_asset/ prefix is stripped.
								if (!ImageUtil.isLocalFile(soundUrl)) {
									mediaPlayer.setDataSource(uri);
								} else {
									AssetFileDescriptor afd = activity.getAssets().openFd(getFileName(soundUrl.toString()));
									mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								}
							}

							// Only infinite loops use MediaPlayer looping; counted repeats restart
							// through the completion path.
							mediaPlayer.setLooping(playtimes < 0);

							// The blocking prepare runs on this worker thread, and the slot leaves
							// the free list only after it succeeds; recentPlayerId is an Integer,
							// so remove drops that value rather than the element at that index.
							mediaPlayer.prepare();
							freePlayers.remove(recentPlayerId);

							synchronized (mediaId2mediaPlayer) {
								mediaId2mediaPlayer.put(recentMediaId, mediaPlayer);
								if (!url2mediaIds.containsKey(uri)) {
									url2mediaIds.put(uri, new ArrayList<Integer>());
								}
								url2mediaIds.get(uri).add(recentMediaId);
								mediaPlayer.start();

								if (playtimes >= 0) {
									soundActionListener.onSoundStartsPlaying(uri, recentMediaId, playtimes - 1);
								}

								playingMediaIds.add(recentMediaId);
							}

							mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

								@Override
								public boolean onError(final MediaPlayer mp, final int what, final int extra) {
									synchronized (mediaId2mediaPlayer) {
										mediaId2mediaPlayer.remove(recentMediaId);
									}
									synchronized (playingMediaIds) {
										// On error the slot goes straight back to the pool, with
										// no further repetition, unless a stop gave it back before.
										release(recentMediaId, mp);
										mp.reset();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												soundActionListener.onSoundError(uri, recentMediaId, what + ", " + extra);
											}
										});
									}
									// Returning true tells MediaPlayer the error is handled, so it
									// does not also call the completion listener.
									return true;
								}
							});

							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(final MediaPlayer mp) {
									// An ended sound's id no longer reaches its player, which the
									// pool may give to another sound.
									synchronized (mediaId2mediaPlayer) {
										mediaId2mediaPlayer.remove(recentMediaId);
									}
									synchronized (playingMediaIds) {
										playingMediaIds.remove(recentMediaId);
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Passing the slot index lets the inner listener
												// return exactly this slot to the pool.
												soundActionListener.onSoundFinishedPlaying(uri, recentMediaId, recentPlayerId);
											}
										});
									}
								}
							});
						} catch (Exception e) {
							Log.e("EvvivoSDK", "Exception when playing audio");
							// This error is reported on the worker thread, unlike the UI-thread
							// posts from the player callbacks.
							soundActionListener.onSoundError(uri, recentMediaId, e.getMessage());
						}
					}
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
		return recentMediaId;
	}

	public static String getFileName(String url) {
		if (url.contains("/android_asset/")) {
			url = url.substring(url.indexOf("/android_asset/") + "/android_asset/".length());
		}
		return url;
	}

	@Override
	public void destroyAudio(final String urlString) {

		// Ids whose playback already ended have no player in the map, so they are only forgotten.
		synchronized (mediaId2mediaPlayer) {
			// Stops and resets every player started for this URL, forgets its ids and returns
			// their pool slots.
			if (url2mediaIds != null && url2mediaIds.containsKey(urlString)) {
				if (url2mediaIds.get(urlString) != null) {
					for (Integer mediaId : url2mediaIds.get(urlString)) {

						MediaPlayer mediaPlayer2destroy = mediaId2mediaPlayer.get(mediaId);
						if (mediaPlayer2destroy != null) {
							if (mediaPlayer2destroy.isPlaying()) {
								mediaPlayer2destroy.stop();
							}
							mediaPlayer2destroy.reset();
							mediaId2mediaPlayer.remove(mediaId);
							release(mediaId, mediaPlayer2destroy);
						}
					}
					url2mediaIds.remove(urlString);
				}
			}
		}
	}

	/**
	 * Restarts every tracked playback that is not playing, including ones paused singly through
	 * pauseAudio.
	 */
	public void resumeAll() {
		synchronized (mediaId2mediaPlayer) {
			for (Integer mediaId : playingMediaIds) {
				final MediaPlayer mp = mediaId2mediaPlayer.get(mediaId);
				if (mp != null && !mp.isPlaying()) {
					mp.start();
				}
			}
		}
	}

	public void pauseAll() {
		synchronized (mediaId2mediaPlayer) {
			for (Integer mediaId : playingMediaIds) {
				final MediaPlayer mp = mediaId2mediaPlayer.get(mediaId);
				if (mp != null && mp.isPlaying()) {
					mp.pause();
				}
			}
		}
	}

	/**
	 * Each download job calls this when it ends, whether it succeeded or not; it lowers the
	 * running count and starts the oldest queued job on a new thread.
	 */
	private void soundLoaded() {
		synchronized (cacheWorkQueue) {
			cacheWorkingJobs--;
			if (cacheWorkQueue.size() > 0) {
				final Runnable nextTask = cacheWorkQueue.get(0);
				final Thread t = new Thread(nextTask);
				t.start();
				cacheWorkQueue.remove(0);
			}
		}
	}

	private void loadSound(final Runnable r) {
		synchronized (cacheWorkQueue) {
			if (cacheWorkingJobs > CACHE_MAX_WORKING_JOBS) {
				cacheWorkQueue.add(r);
			} else {
				cacheWorkingJobs++;
				final Thread t = new Thread(r);
				t.start();
			}
		}
	}

	@Override
	public synchronized void cacheSound(final String urlString) {

		// The cache file name hashes the URL with the current time, so each call writes a new file
		// and the map then points the URL at the newest one.
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					final String cachedFilePath = SdkUtils.getSdkCacheDir(activity).getAbsolutePath()
							+ File.separator
							+ FileUtils.md5Hash(urlString + "_" + System.currentTimeMillis());
					File file = new File(cachedFilePath);

					final URL url = new URL(urlString);
					FileUtils.downloadToFile(url, file, activity);

					url2cachedFilename.put(urlString, cachedFilePath);
					soundActionListener.onSoundFinishedLoading(urlString);
				} catch (Exception e) {
					// A media id of -1 marks a cache failure, as no playback exists for it.
					soundActionListener.onSoundError(urlString, -1, e.getMessage());
				}
				soundLoaded();
			}
		};

		loadSound(r);
	}

	/**
	 * Strips the asset prefix the same way as getFileName, then opens the asset; the returned
	 * stream is left open for the caller.
	 */
	public static InputStream getLocalFilestream(final Context context, String path) throws IOException {
		if (path.contains("/android_asset/")) {
			path = path.substring(path.indexOf("/android_asset/") + "/android_asset/".length());
		}

		return context.getAssets().open(path);
	}

	/**
	 * Releases every created player, then empties the id map and the free list, so a later play
	 * request finds no free slot and is reported as an error.
	 */
	public void destroyAll() {

		if (players != null) {
			synchronized (players) {
				for (MediaPlayer mp : players) {
					if (mp != null) {
						if (mp.isPlaying()) {
							mp.stop();
						}
						mp.release();
					}
				}
			}
		}
		if (mediaId2mediaPlayer != null) {
			synchronized (mediaId2mediaPlayer) {
				mediaId2mediaPlayer.clear();
			}
		}
		if (freePlayers != null) {
			synchronized (freePlayers) {
				freePlayers.clear();
			}
		}
	}

	/**
	 * pause, resume and destroy each delegate to the variant that acts on all sounds.
	 */
	@Override
	public void pause() {
		pauseAll();
	}

	@Override
	public void resume() {
		resumeAll();
	}

	@Override
	public void destroy() {
		destroyAll();
	}

}
