/*
 * Checks that the web view's video callback opens MediaPlayerActivity in video mode and that the
 * player plays exactly the URL it was sent, query string included. The callback's work is posted
 * to the main looper, so the looper is idled before the started intent is read. That intent then
 * builds the player activity, and its VideoView is found two levels below the content view.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evvivo.tools.activities.MediaPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaVideoTest {

	@Test
	public void videoCallbackStartsTheFullScreenPlayerWithTheUrlAsSent() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArchitectWebView webView = (ArchitectWebView) new ArchitectView(activity).getChildAt(1);
		// The query string is there to show that the URL reaches the player unchanged.
		final String url = "http://127.0.0.1:8/videos/clip.mp4?from=1&to=2";

		webView.startVideoPlayerCallback(url);
		// Runs the work the callback posted; without it no activity would have been started yet.
		shadowOf(Looper.getMainLooper()).idle();

		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(MediaPlayerActivity.TYPE_VIDEO, intent.getStringExtra(MediaPlayerActivity.KEY_MEDIA_TYPE));
		final MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		final ViewGroup content = player.findViewById(android.R.id.content);
		// The player's VideoView is the first child of the first child of the content view.
		final VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(url, shadowOf(video).getVideoURIString());
		// START means the player called start() on the view, not just set its URI.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}
}
