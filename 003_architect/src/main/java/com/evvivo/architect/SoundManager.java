/*
 * Plays sounds by URL through a pool of up to 15 MediaPlayer objects. Each play gets a new integer
 * id, which later stop, pause, resume and destroy calls look up in mediaId2mediaPlayer. playAudio
 * returns the id at once and prepares the player on a new thread, preferring a file stored earlier
 * by cacheSound and otherwise using a remote URL or an asset. Playback events go through the
 * private soundActionListener, which replays finite loops under fresh ids and forwards the rest to
 * the external listener. Cache downloads run on their own threads, throttled by loadSound and
 * soundLoaded.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evvivo.tools.ImageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

class SoundManager implements ISoundManager {

	/**
	 * Action that modifyMediaPlayer applies to a looked-up player while it holds the id map's
	 * lock.
	 */
	private static abstract class PlayerStrategy {
		protected abstract void modify(MediaPlayer player);
	}

	private final Activity activity;

	/**
	 * Also used as the lock for all per-id operations; player creation locks mediaPlayerPool.
	 */
	private final Map<Integer, MediaPlayer> mediaId2mediaPlayer = new HashMap<Integer, MediaPlayer>();

	/**
	 * Cap on pooled players; once it is reached, new ids wrap onto existing players.
	 */
	private final int MAX_POOL_SIZE = 15;

	private final List<MediaPlayer> mediaPlayerPool = new ArrayList<MediaPlayer>(
			MAX_POOL_SIZE);

	/**
	 * Last id handed out; playAudio increments it before use, so the first id is 1.
	 */
	private int nextMediaId = 0;

	/**
	 * Every id started for a URL, so that destroyAudio can reset all of them together.
	 */
	private final Map<String, List<Integer>> url2mediaIds = new HashMap<String, List<Integer>>();

	private final ISoundActionListener externalListener;

	/**
	 * Filled by cacheSound with the temporary file that holds each downloaded URL; playAudio reads
	 * from it before falling back to the URL.
	 */
	private final Map<String, String> url2cachedFilename = new HashMap<String, String>();

	/**
	 * Ids whose players were started, removed again on completion or error; pauseAll and resumeAll
	 * walk this list.
	 */
	private final List<Integer> playingMediaIds = new ArrayList<Integer>();

	/**
	 * Cache jobs waiting for a free slot; soundLoaded starts them in arrival order.
	 */
	private final List<Runnable> cacheWorkQueue = new ArrayList<Runnable>();

	/**
	 * Number of cache jobs currently running.
	 */
	private Integer cacheWorkingJobs = 0;

	private static final int CACHE_MAX_WORKING_JOBS = 3;

	private static final String TAG = SoundManager.class.getSimpleName();

	/**
	 * Remaining plays per id for finite loops, written by onSoundStartsPlaying and read on
	 * completion.
	 */
	private final HashMap<Integer, Integer> mediaId2playtimes = new HashMap<Integer, Integer>();

	public SoundManager(final Activity activity,
			final ISoundActionListener externalListener) {
		this.activity = activity;
		this.externalListener = externalListener;
	}

	@Override
	public int playAudio(final String url) {
		// A single play: loopcount 1 leaves zero further plays.
		return playAudio(url, 1);
	}

	@Override
	public int playAudioInfiniteLoop(final String url) {
		// A negative loopcount makes the player loop by itself and skips the start event.
		return playAudio(url, -1);
	}

	@Override
	public int playAudioLoop(final String url, final int loopcount) {
		return playAudio(url, loopcount);
	}

	@Override
	public void stopAudio(final int id) {
		// Stopping also drops the id from the map, so later pause or resume calls for it do
		// nothing; the player stays in the pool for reuse.
		modifyMediaPlayer(id, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer mediaPlayer) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				synchronized (mediaId2mediaPlayer) {
					mediaId2mediaPlayer.remove(id);
				}
			}
		});
	}

	@Override
	public void pauseAudio(final int mediaId) {
		modifyMediaPlayer(mediaId, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer player) {
				if (player.isPlaying()) {
					player.pause();
				}
			}
		});
	}

	@Override
	public void resumeAudio(final int mediaId) {
		modifyMediaPlayer(mediaId, new PlayerStrategy() {
			@Override
			protected void modify(final MediaPlayer player) {
				if (!player.isPlaying()) {
					player.start();
				}
			}
		});
	}

	/**
	 * Runs the strategy on the player for mediaId under the map lock; an id that is unknown,
	 * removed or still being prepared is ignored without notice.
	 */
	private void modifyMediaPlayer(final int mediaId,
			final PlayerStrategy playerStrategy) {
		synchronized (mediaId2mediaPlayer) {
			final MediaPlayer mediaPlayer = mediaId2mediaPlayer == null ? null
					: mediaId2mediaPlayer.get(mediaId);
			if (mediaPlayer != null) {
				playerStrategy.modify(mediaPlayer);
			}
		}
	}

	/**
	 * Returns the new id before the player exists: the worker thread may still be loading, and
	 * errors arrive later through onSoundError with that id. Example with loopcount 3: the player
	 * does not loop, and onSoundStartsPlaying stores 2 remaining plays. Completion replays with
	 * loopcount 2 under a new id, then with 1, which stores nothing, so the external listener
	 * hears onSoundFinishedPlaying only for the third id, after three plays.
	 */
	private synchronized int playAudio(final String url, final int loopcount) {
		this.nextMediaId++;
		final Integer recentMediaId = this.nextMediaId;

		synchronized (recentMediaId) {
			final Runnable createNewMediaPlayer = new Runnable() {

				@Override
				public void run() {

					synchronized (SoundManager.this.mediaPlayerPool) {
						try {
							// create MediaPlayer either from Pool or
							// dynamically allocated
							MediaPlayer mediaPlayer;
							// Until the pool holds 15 players each id gets a new player added to it;
							// later ids reuse pool entry (id - 1) % 15, for example id 16 reuses
							// entry 0, resetting whatever it was playing.
							if (SoundManager.this.mediaPlayerPool.size() < MAX_POOL_SIZE) {
								mediaPlayer = new MediaPlayer();
								SoundManager.this.mediaPlayerPool
										.add(mediaPlayer);
							} else {
								mediaPlayer = SoundManager.this.mediaPlayerPool
										.get((recentMediaId - 1)
												% MAX_POOL_SIZE);
								mediaPlayer.reset();
							}

							boolean loadedFromCache = false;
							// A cached file is used only if it still exists as a regular file; any
							// failure here falls through to the URL below.
							if (SoundManager.this.url2cachedFilename
									.containsKey(url)) {
								try {
									final String filename = SoundManager.this.url2cachedFilename
											.get(url);

									final File file = new File(filename);
									FileInputStream stream = null;

									if (file.exists() && file.isFile()) {
										stream = new FileInputStream(file);
										mediaPlayer.setDataSource(stream
												.getFD());
										loadedFromCache = true;
									}
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}

							if (!loadedFromCache) {

								final URL u = new URL(url);
								// Non-local URLs are streamed by MediaPlayer itself; local ones
								// are opened as assets after getFileName strips the asset prefix.
								if (!ImageUtil.isLocalFile(u)) {
									// load file from server
									mediaPlayer.setDataSource(url);
								} else {
									final AssetFileDescriptor afd = SoundManager.this.activity
											.getAssets().openFd(
													getFileName(u.toString()));
									mediaPlayer.setDataSource(
											afd.getFileDescriptor(),
											afd.getStartOffset(), afd.getLength());
								}
							}
							mediaPlayer.setLooping(loopcount < 0);

							// prepare blocks until the data source is ready, which is why this
							// work runs on its own thread and not on the caller's.
							mediaPlayer.prepare();
							// Only at this point, after preparation succeeded, does the id become
							// visible to stop, pause and resume.
							synchronized (SoundManager.this.mediaId2mediaPlayer) {
								SoundManager.this.mediaId2mediaPlayer.put(
										recentMediaId, mediaPlayer);
								if (!url2mediaIds.containsKey(url)) {
									url2mediaIds.put(url, new ArrayList<Integer>());
								}
								url2mediaIds.get(url).add(recentMediaId);
								mediaPlayer.start();
								// Start events are sent on this worker thread, and only for finite
								// loops; the listener gets loopcount - 1 as the number of
								// remaining plays.
								if (loopcount >= 0) {
									SoundManager.this.soundActionListener
											.onSoundStartsPlaying(url,
													recentMediaId, loopcount - 1);
								}

								SoundManager.this.playingMediaIds
										.add(recentMediaId);
							}

							// The error and completion listeners are attached after start() and
							// post their callbacks to the UI thread; both first take the id out of
							// playingMediaIds.
							mediaPlayer
									.setOnErrorListener(new MediaPlayer.OnErrorListener() {

										@SuppressWarnings("deprecation")
										@Override
										public boolean onError(
												final MediaPlayer mp,
												final int what,
												final int extra) {
											synchronized (SoundManager.this.playingMediaIds) {
												SoundManager.this.playingMediaIds
														.remove(recentMediaId);
												mp.reset();
												SoundManager.this.activity
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																SoundManager.this.soundActionListener
																		.onSoundError(
																				url,
																				recentMediaId,
																				what
																						+ ", "
																						+ extra);
															}
														});
											}
											// Returning true marks the error as handled, so
											// MediaPlayer does not also call the completion
											// listener.
											return true;
										}
									});

							mediaPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

										@Override
										public void onCompletion(
												final MediaPlayer mp) {
											synchronized (SoundManager.this.playingMediaIds) {
												SoundManager.this.playingMediaIds
														.remove(recentMediaId);
												SoundManager.this.activity
														.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																SoundManager.this.soundActionListener
																		.onSoundFinishedPlaying(
																				url,
																				recentMediaId);
															}
														});
											}
										}
									});
						} catch (final Exception e) {
							e.printStackTrace();
							// Failures during setup reach the listener on the worker thread and
							// carry the exception message.
							SoundManager.this.soundActionListener
									.onSoundError(url, recentMediaId,
											e.getMessage());
						}
					}
				}
			};

			// can block while loading occurs
			new Thread(createNewMediaPlayer).start();

			return recentMediaId;
		}
	}

	private String getFileName(final String file) {
		String newFile = file;
		if (file.contains("/android_asset/")) {
			newFile = file.substring(file.indexOf("/android_asset/")
					+ "/android_asset/".length());
		}

		return newFile;
	}

	@Override
	public void destroyAudio(final String url) {
		// Resets and unmaps every id played for the URL, then forgets the URL; the players
		// themselves remain in the pool.
		synchronized (mediaId2mediaPlayer) {
			if (url2mediaIds != null && url2mediaIds.containsKey(url)) {
				if (url2mediaIds.get(url) != null) {
					for (final Integer id : url2mediaIds.get(url)) {
						final MediaPlayer mediaPlayer = mediaId2mediaPlayer
								.get(id);
						if (mediaPlayer != null) {
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							mediaPlayer.reset();
							mediaId2mediaPlayer.remove(id);
						}
					}
					url2mediaIds.remove(url);
				}
			}
		}
	}

	@Override
	public void resumeAll() {
		// Restarts only players that are listed as playing and still mapped, skipping any that are
		// already running.
		synchronized (mediaId2mediaPlayer) {

			for (final Integer mediaId : this.playingMediaIds) {
				final MediaPlayer mediaPlayer = mediaId2mediaPlayer
						.get(mediaId);

				if (mediaPlayer != null) {
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
			}
		}
	}

	@Override
	public void pauseAll() {
		synchronized (mediaId2mediaPlayer) {
			for (final Integer mediaId : this.playingMediaIds) {
				final MediaPlayer mediaPlayer = mediaId2mediaPlayer
						.get(mediaId);

				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
				}
			}
		}
	}

	/**
	 * Called at the end of each cache job: frees its slot and hands it straight to the oldest
	 * queued job, if there is one.
	 */
	private void soundLoaded() {
		synchronized (cacheWorkingJobs) {
			synchronized (cacheWorkQueue) {
				cacheWorkingJobs--;
				if (cacheWorkQueue.size() > 0) {
					final Runnable r = cacheWorkQueue.get(0);
					cacheWorkingJobs++;
					final Thread t = new Thread(r);
					t.start();
					cacheWorkQueue.remove(0);
				}
			}
		}
	}

	private void loadSound(final Runnable cacheFile) {
		synchronized (cacheWorkingJobs) {
			synchronized (cacheWorkQueue) {
				// A job starts at once while the count is 3 or less, so up to four run together;
				// with four running, for example, the fifth is queued.
				if (cacheWorkingJobs > CACHE_MAX_WORKING_JOBS) {
					cacheWorkQueue.add(cacheFile);
				} else {
					cacheWorkingJobs++;
					final Thread t = new Thread(cacheFile);
					t.start();
				}
			}
		}
	}

	@Override
	public synchronized void cacheSound(final String url) {
		Log.i(TAG, "cache Sound: " + url);
		loadSound(new Runnable() {
			@Override
			public void run() {
				try {

					// Each job gets a temporary file of its own in the cache directory.
					final String cachedFilePath = File.createTempFile("sound", ".tmp",
							SoundManager.this.activity.getCacheDir())
							.getAbsolutePath();
					final File file = new File(cachedFilePath);

					final URL u = new URL(url);
					BufferedInputStream bis = null;
					if (ImageUtil.isLocalFile(u)) {
						bis = new BufferedInputStream(
								getLocalFilestream(SoundManager.this.activity,
										u.toString()));
					} else {
						bis = new BufferedInputStream(u.openConnection()
								.getInputStream());
					}

					// The stream is read byte by byte into memory and written to the file in one
					// go, so the whole sound is held in memory at once.
					final ByteArrayBuffer baf = new ByteArrayBuffer(50);

					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					final FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.close();

					// The URL is registered only after the file is written and closed, so
					// playAudio can find the path only once the file is complete.
					SoundManager.this.url2cachedFilename
							.put(url, cachedFilePath);
					SoundManager.this.soundActionListener
							.onSoundFinishedLoading(url);
				} catch (final Exception e) {
					// Cache errors carry id -1, since no player is involved.
					SoundManager.this.soundActionListener.onSoundError(url, -1,
							e.getMessage());
				}
				// Reached both after success and after a caught exception, so the job's slot is
				// released in either case.
				soundLoaded();
			}
		});
	}

	private InputStream getLocalFilestream(final Context c,
			final String filename) throws IOException {
		String myFilename = filename;
		// Strips everything up to /android_asset/ in the same way as getFileName, then opens the
		// rest as an asset stream.
		if (filename.contains("/android_asset/")) {
			myFilename = filename.substring(filename.indexOf("/android_asset/")
					+ "/android_asset/".length());
		}
		return c.getAssets().open(myFilename);
	}

	@Override
	public void destroyAll() {
		// Stops and releases every pooled player, then empties the pool and the id map, so the
		// next playAudio builds new players.
		synchronized (mediaPlayerPool) {

			for (final MediaPlayer mp : mediaPlayerPool) {
				if (mp != null && mp.isPlaying()) {
					mp.stop();
				}

				mp.release();
			}

			mediaPlayerPool.clear();
		}

		synchronized (mediaId2mediaPlayer) {
			mediaId2mediaPlayer.clear();
		}
	}

	/**
	 * True while onSoundStartsPlaying has recorded further plays for this id.
	 */
	private boolean doPlayAgain(final int mediaId) {
		return getRemainingPlaytimes(mediaId) > 0;
	}

	private int getRemainingPlaytimes(final int mediaId) {
		if (mediaId2playtimes != null && mediaId2playtimes.containsKey(mediaId)) {
			return mediaId2playtimes.get(mediaId);
		}
		return 0;
	}

	/**
	 * Internal listener that all player events pass through; it adds loop repetition and then
	 * passes events on to externalListener when one was given.
	 */
	private final ISoundActionListener soundActionListener = new ISoundActionListener() {

		public void onSoundFinishedPlaying(final String uri, final int mediaId) {
			// Each repetition is a new playAudio call, so it gets a new id and possibly a
			// different pooled player.
			if (doPlayAgain(mediaId)) {
				playAudio(uri, getRemainingPlaytimes(mediaId));
			} else {
				if (externalListener != null) {
					externalListener.onSoundFinishedPlaying(uri, mediaId);
				}
			}
		}

		public void onSoundFinishedLoading(final String uri) {
			if (externalListener != null) {
				externalListener.onSoundFinishedLoading(uri);
			}
		}

		public void onSoundError(final String uri, final int mediaId,
				final String errorMessage) {
			if (externalListener != null) {
				externalListener.onSoundError(uri, mediaId, errorMessage);
			}
		}

		@Override
		public void onSoundStartsPlaying(final String uri, final int mediaId,
				final int remainingPlaytimes) {
			// Replaces any earlier count for the id; zero or fewer remaining plays leaves no
			// entry, which ends the repetition.
			synchronized (mediaId2playtimes) {
				if (mediaId2playtimes.containsKey(mediaId)) {
					mediaId2playtimes.remove(mediaId);
				}

				if (remainingPlaytimes > 0) {
					mediaId2playtimes.put(mediaId, remainingPlaytimes);
				}
			}
			if (externalListener != null) {
				externalListener.onSoundStartsPlaying(uri, mediaId,
						remainingPlaytimes);
			}
		}

	};
}
