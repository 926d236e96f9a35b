/*
 * Exercises ArchitectWebView's sound callbacks against Robolectric's MediaPlayer shadow. It covers
 * loading into the SDK cache, playing, looping, pausing, stopping, destroying, the view lifecycle,
 * errors and the pool of 15 players. Every new player's shadow is collected in creation order, so
 * players.get(n) is the n-th player made. The helpers poll with sleeps, because players change
 * state away from the test thread, and they idle the main looper where completions have to be
 * delivered.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import unnamed.SdkUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaSoundTest {

	private static final String ASSET = "file:///android_asset/media/beep.mp3";
	private static final byte[] SOUND = "served sound bytes".getBytes();

	private Activity activity;
	private ArchitectView view;
	private ArchitectWebView webView;
	private MediaSupport server;
	/**
	 * The create listener may add from other threads, hence the synchronized list.
	 */
	private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	@Before
	public void setUp() throws Exception {
		// Every source reports a 10 ms length with no preparation delay, so a sound completes once
		// the clock is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ArchitectView(activity);
		webView = (ArchitectWebView) view.getChildAt(1);
		server = new MediaSupport(Collections.singletonMap("/beep.mp3", SOUND));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits until the player created as the given number has started, its listeners set. */
	private ShadowMediaPlayer started(final int index) throws Exception {
		// Waits up to 5 s, 250 rounds of 20 ms, for the player to exist, be started and have its
		// completion listener, so that a later completion reaches the code under test.
		for (int i = 0; i < 250 && (players.size() <= index || players.get(index).getState() != State.STARTED
				|| players.get(index).getOnCompletionListener() == null); i++) {
			Thread.sleep(20);
		}
		assertEquals(State.STARTED, players.get(index).getState());
		return players.get(index);
	}

	/** Lets the played sounds run until the engine stand-in has logged the call; fails after 5 s. */
	private void playUntil(final int mark, final String call) throws Exception {
		for (int i = 0; i < 250 && !EngineLog.since(mark).toString().contains(call); i++) {
			// Advancing the clock by 10 ms lets a 10 ms sound complete.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(20);
		}
		assertTrue(call + " not in " + EngineLog.since(mark), EngineLog.since(mark).toString().contains(call));
	}

	@Test
	public void soundIsCachedPlayedFromTheCacheAndDestroyed() throws Exception {
		final String url = server.url("/beep.mp3");
		int mark = EngineLog.mark();
		webView.soundLoadUrlCallback(url);
		webView.soundLoadUrlCallback(ASSET);
		EngineLog.await(mark, "ArchitectWebView.onSoundFinishedLoading(" + url + ")");
		EngineLog.await(mark, "ArchitectWebView.onSoundFinishedLoading(" + ASSET + ")");
		boolean cached = false;
		for (final File file : SdkUtils.getSdkCacheDir(activity).listFiles()) {
			// The cached file is found by its bytes; its name is not checked.
			cached |= java.util.Arrays.equals(SOUND, Files.readAllBytes(file.toPath()));
		}
		assertTrue("the sound is in the SDK cache", cached);

		mark = EngineLog.mark();
		final int id = webView.soundPlayCallback(url);
		assertTrue(id > 0);
		final ShadowMediaPlayer player = started(0);
		// The player's source differs from the URL, showing that it plays the cached copy.
		assertNotEquals("played from the cached file", DataSource.toDataSource(url), player.getDataSource());
		playUntil(mark, "ArchitectWebView.onSoundFinishedPlaying(" + id + ", " + url + ")");

		webView.soundPlayLoopCallback(url, -1);
		final ShadowMediaPlayer looping = started(1);
		webView.soundDestroyCallback(url);
		// Destroying by URL resets the looping player to IDLE.
		assertEquals(State.IDLE, looping.getState());
	}

	@Test
	public void aLoopPlaysItsCountUnderItsIdReportsOneFinishWithoutUsingUpThePlayersAndStopsOnItsId() throws Exception {
		// stopped in its second round, on the id it was given
		int mark = EngineLog.mark();
		// A count of 3 plays three rounds, and each round here takes a new player, so the second
		// round runs on player 1.
		final int loop = webView.soundPlayLoopCallback(ASSET, 3);
		started(0);
		for (int i = 0; i < 250 && players.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(20);
		}
		final ShadowMediaPlayer second = started(1);
		webView.soundStopCallback(loop);
		assertEquals(State.STOPPED, second.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// No third player and no onSound call: stopping by the loop's id ends its remaining rounds
		// silently.
		assertEquals(2, players.size());
		assertEquals(Collections.emptyList(), EngineLog.since(mark, "ArchitectWebView.onSound"));

		mark = EngineLog.mark();
		final int id = webView.soundPlayLoopCallback(ASSET, 16);
		playUntil(mark, ", " + ASSET + ")");
		final List<String> calls = EngineLog.since(mark, "ArchitectWebView.onSound");
		// Sixteen rounds, more than the 15 players, yield exactly one finish, reported under the
		// loop's id.
		assertEquals(Collections.singletonList("ArchitectWebView.onSoundFinishedPlaying(" + id + ", " + ASSET + ")"), calls);
	}

	@Test
	public void stoppedAndDestroyedSoundsGiveTheirPlayerBack() throws Exception {
		// each play takes the next free player of the pool of 15
		for (int i = 0; i < 20; i++) {
			final int id = webView.soundPlayCallback(ASSET);
			started(i % 15);
			if (i % 2 == 0) {
				webView.soundStopCallback(id);
			} else {
				webView.soundDestroyCallback(ASSET);
			}
		}
		webView.soundPlayCallback(ASSET);
		// Play 21 gets player 5 (20 mod 15), so none of the 20 earlier plays kept a player.
		started(5);
	}

	@Test
	public void aStoppedSoundsLaterErrorDoesNotGiveItsPlayerBackAgain() throws Exception {
		final int stopped = webView.soundPlayCallback(ASSET);
		final ShadowMediaPlayer first = started(0);
		webView.soundStopCallback(stopped);
		// An error on the already stopped player must not free it a second time; the refused
		// sixteenth play below checks this.
		first.invokeErrorListener(1, 0);
		// fifteen loops fill the pool of 15, so one more play is refused
		for (int i = 1; i <= 15; i++) {
			webView.soundPlayLoopCallback(ASSET, -1);
			started(i % 15);
		}
		final int mark = EngineLog.mark();
		final int refused = webView.soundPlayCallback(ASSET);
		// With every player looping, the play is refused with onSoundError under its new id.
		EngineLog.await(mark, "ArchitectWebView.onSoundError(" + refused + ", " + ASSET + ")");
	}

	@Test
	public void anEndedSoundsIdNoLongerReachesItsPlayerOnceAnotherSoundHasIt() throws Exception {
		// fourteen loops leave one player of the pool
		for (int i = 0; i < 14; i++) {
			webView.soundPlayLoopCallback(ASSET, -1);
			started(i);
		}
		final int mark = EngineLog.mark();
		final int ended = webView.soundPlayCallback(ASSET);
		started(14);
		playUntil(mark, "ArchitectWebView.onSoundFinishedPlaying(" + ended + ", " + ASSET + ")");
		// The finished sound returned player 14 to the pool, and this play takes it.
		webView.soundPlayCallback(ASSET);
		final ShadowMediaPlayer reused = started(14);
		webView.soundStopCallback(ended);
		webView.soundPauseCallback(ended);
		// Stop and pause on the ended id must not reach the player that now serves another sound.
		assertEquals(State.STARTED, reused.getState());
	}

	@Test
	public void aSoundBeingPreparedDoesNotHoldUpPausingAnother() throws Exception {
		final int playing = webView.soundPlayCallback(ASSET);
		final ShadowMediaPlayer first = started(0);
		final CountDownLatch served = new CountDownLatch(1);
		// Preparing the next source now blocks until the latch opens, which keeps the http sound
		// in preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				served.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return new ShadowMediaPlayer.MediaInfo(10, 0);
		});
		try {
			webView.soundPlayCallback(server.url("/beep.mp3"));
			for (int i = 0; i < 250 && players.size() < 2; i++) {
				Thread.sleep(20);
			}
			final Thread pause = new Thread(() -> webView.soundPauseCallback(playing));
			pause.start();
			// Pausing on another thread, with a 2 s limit, shows that the pause does not wait for
			// that preparation.
			pause.join(2000);
			assertEquals(State.PAUSED, first.getState());
		} finally {
			// The latch is released even on failure, so the blocked preparation can finish.
			served.countDown();
		}
		started(1);
	}

	@Test
	public void soundsLoadedAtOnceEachKeepTheirOwnBytes() throws Exception {
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (int i = 0; i < 8; i++) {
			files.put("/" + i + ".ogg", ("sound " + i).getBytes());
		}
		final MediaSupport sounds = new MediaSupport(files);
		final int mark = EngineLog.mark();
		// four loads run and four wait; held here, the four that wait start together
		synchronized (WorldTest.field(WorldTest.field(webView, "soundManager"), "cacheWorkQueue")) {
			for (final String name : files.keySet()) {
				webView.soundLoadUrlCallback(sounds.url(name));
			}
			for (int i = 0; i < 250 && EngineLog.since(mark, "ArchitectWebView.onSoundFinishedLoading").size() < 4; i++) {
				Thread.sleep(20);
			}
		}
		for (final String name : files.keySet()) {
			EngineLog.await(mark, "ArchitectWebView.onSoundFinishedLoading(" + sounds.url(name) + ")");
		}
		sounds.stop();
		final List<String> cached = new ArrayList<String>();
		for (final File file : SdkUtils.getSdkCacheDir(activity).listFiles()) {
			cached.add(new String(Files.readAllBytes(file.toPath())));
		}
		Collections.sort(cached);
		// Each cached file holds one sound's bytes, so loads running at once did not mix their
		// data.
		assertEquals(Arrays.asList("sound 0", "sound 1", "sound 2", "sound 3", "sound 4", "sound 5", "sound 6", "sound 7"), cached);
	}

	@Test
	public void pauseResumeStopAndTheViewsLifecycleReachThePlayers() throws Exception {
		final int once = webView.soundPlayCallback(ASSET);
		final ShadowMediaPlayer first = started(0);
		webView.soundPlayLoopCallback(ASSET, -1);
		final ShadowMediaPlayer looping = started(1);

		webView.soundPauseCallback(once);
		assertEquals(State.PAUSED, first.getState());
		webView.soundResumeCallback(once);
		assertEquals(State.STARTED, first.getState());

		view.onPause();
		// Pausing the view pauses every playing player, looping or not, and resuming starts them
		// all again.
		assertEquals(State.PAUSED, first.getState());
		assertEquals(State.PAUSED, looping.getState());
		view.onResume();
		assertEquals(State.STARTED, first.getState());
		assertEquals(State.STARTED, looping.getState());

		webView.soundStopCallback(once);
		assertEquals(State.STOPPED, first.getState());
		view.onDestroy();
		// Destroying the view releases the looping player, leaving it in END.
		assertEquals(State.END, looping.getState());
	}

	@Test
	public void loadAndPlayErrorsReachTheEngineAndLeaveThePlayersFree() throws Exception {
		final String missing = server.url("/missing.mp3");
		final int mark = EngineLog.mark();
		webView.soundLoadUrlCallback(missing);
		// A failed load is reported with id -1, since there is no play id for it.
		EngineLog.await(mark, "ArchitectWebView.onSoundError(-1, " + missing + ")");
		// Sixteen failed plays, one more than the pool holds, followed by a play that starts
		// player 0, show that failures free their players.
		for (int i = 0; i < 16; i++) {
			final int id = webView.soundPlayCallback("file:///android_asset/media/missing.mp3");
			EngineLog.await(mark, "ArchitectWebView.onSoundError(" + id + ", file:///android_asset/media/missing.mp3)");
		}
		webView.soundPlayCallback(ASSET);
		started(0);
	}
}
