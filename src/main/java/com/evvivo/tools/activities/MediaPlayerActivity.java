package com.evvivo.tools.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvivo.tools.image.ImageUtil;

/**
 * 
 * This Activity can play AUDIO and VIDEO media.
 * Extras of intend:
 * KEY_MEDIA_TYPE -> {TYPE_AUDIO,TYPE_VIDEO}
 * KEY_MEDIA_URI -> String representation of URI
 * KEY_MEDIA_TITLE -> Only relevant for Audio files -> Shown on screen while playing
 */
public class MediaPlayerActivity extends Activity implements OnCompletionListener, OnPreparedListener {

	/* Key for mediaType -> use with putExtra() of intend on MediaPlayerActivity */
	public static final String KEY_MEDIA_TYPE = "mediatype";
	/* Key for mediaTitle -> use with putExtra() of intend on MediaPlayerActivity */
	public static final String KEY_MEDIA_TITLE = "mediatitle";
	/* Key for mediaUri -> use with putExtra() of intend on MediaPlayerActivity */
	public static final String KEY_MEDIA_URI = "mediaUri";

	/* mediaType value -> audio */
	public static final String TYPE_AUDIO = "audio";
	/* mediaType value -> video */
	public static final String TYPE_VIDEO = "video";

	/**
	 * Filled from the launching intent's extras in onResume; an absent extra leaves the previous
	 * value in place.
	 */
	private String mediaType, title;
	private Uri uri;
	private ProgressBar progressBar;
	private MediaPlayer mediaPlayer;

	/* If mediaPlayer leaves the working state -> release it */
	private void releasePlayer() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	/*
	 * Play the Audio file from desired Uri (Audio file is NOT saved on local device > more a stream)
	 */
	public void playAudio( final Uri uri ) {
		// Only audio goes through this field; video plays inside its VideoView, so releasePlayer
		// has nothing to free in that case.
		this.mediaPlayer = new MediaPlayer();
		try {
			this.mediaPlayer.setDataSource( this, uri );
		}
		catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
		try {
			// prepareAsync() returns at once, so a remote source does not hold up the UI thread;
			// playback starts once it is prepared, and its end (or an error) finishes the activity.
			this.mediaPlayer.setOnPreparedListener( new OnPreparedListener() {
				@Override
				public void onPrepared( MediaPlayer preparedPlayer ) {
					preparedPlayer.start();
				}
			} );
			this.mediaPlayer.setOnCompletionListener( this );
			this.mediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
	}

	/**
	 * All setup runs here rather than in onCreate, so it repeats each time the activity becomes
	 * visible.
	 */
	@Override
	public void onResume() {
		super.onResume();

		/* Remove title and status bar for every media type */
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// requestWindowFeature must come before setContentView, which is called further down in
		// every branch.
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		try {
			Bundle extras = getIntent().getExtras();
			if ( extras != null ) {
				String typeExtra = extras.getString( KEY_MEDIA_TYPE );
				String uriExtra = extras.getString( KEY_MEDIA_URI );
				String titleExtra = extras.getString( KEY_MEDIA_TITLE );

				if ( typeExtra != null ) {
					this.mediaType = typeExtra;
				}
				if ( uriExtra != null ) {
					this.uri = Uri.parse( uriExtra );
				}
				if ( titleExtra != null ) {
					this.title = titleExtra;
				}
			}

			// Both type and URI are required; a missing title only leaves the audio screen's text
			// empty.
			if ( this.uri != null && this.mediaType != null ) {

				/* Media file type is audio --> display the desired title of element centered on screen */
				if ( TYPE_AUDIO.equalsIgnoreCase( mediaType ) ) {
					LinearLayout backgroundShell = new LinearLayout( this );
					backgroundShell.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
					backgroundShell.setGravity( Gravity.CENTER );
					backgroundShell.setOrientation( LinearLayout.VERTICAL );

					LinearLayout textContainer = new LinearLayout( this );
					textContainer.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
					textContainer.setGravity( Gravity.CENTER );
					int pixel = ImageUtil.dpToPixel( this, 5 );
					textContainer.setPadding( pixel, pixel, pixel, pixel );
					textContainer.setOrientation( LinearLayout.VERTICAL );

					TextView titleTV = new TextView( this );
					titleTV.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
					pixel = ImageUtil.dpToPixel( this, 7 );
					titleTV.setPadding( pixel, pixel, pixel, pixel );
					// setTextSize takes scaled pixels, which the platform converts for the screen.
					titleTV.setTextSize( 14 );
					titleTV.setTypeface( Typeface.create( "", Typeface.BOLD ) );
					if ( title != null ) {
						titleTV.setText( title );
					}
					textContainer.addView( titleTV );
					backgroundShell.addView( textContainer );
					setContentView( backgroundShell );

					// Called after setContentView so the title is in place while the audio is
					// prepared.
					playAudio( this.uri );

				}
				/* Media file type is video -> embed in VideoView and display it centered in a black view on background */
				else {
					try {
						FrameLayout backgroundFL = new FrameLayout( this );
						backgroundFL.setLayoutParams( new ViewGroup.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
						backgroundFL.setBackgroundColor( Color.BLACK );

						VideoView video = new VideoView( this );
						video.setLayoutParams( new FrameLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );
						backgroundFL.addView( video );

						LinearLayout centerBackgroundFL = new LinearLayout(this);
						centerBackgroundFL.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

						/*
						 * A progressbar is shown over the progress of the video preparation here.
						 */
						this.progressBar = new ProgressBar( this );
						this.progressBar.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );
						this.progressBar.setVisibility( View.VISIBLE );
						centerBackgroundFL.addView(this.progressBar);
						backgroundFL.addView( centerBackgroundFL );

						setContentView( backgroundFL );

						video.setVideoURI( uri );
						video.setMediaController( new MediaController( this ) );

						/* Set on completion of video playback listener*/
						video.setOnCompletionListener( this );
						/* Set on preparation of video playback complete */
						video.setOnPreparedListener( this );
						// Playback waits for preparation; the progress bar stays visible until
						// onPrepared fires.
						video.start();
					}
					catch (Exception ex) {
						// Any failure while building the video view closes the activity without a
						// message.
						finish();
					}
				}

			}
			else {
				/* If some data is wrong on parsing the extras or none is set --> display message view to user */
				TextView text = new TextView(this);
				// Shown when the type or URI extra is missing or the intent has no extras.
				text.setText("File is not available. Please check data!");
				setContentView(text);
			}
		}
		catch (Exception e) {
			finish();
		}

	}

	/* Callback for OnCompletionListener -> finish activity if playing is complete */
	public void onCompletion( MediaPlayer mediaPlayer ) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releasePlayer();
		// Leaving the screen always ends the activity, so playback never resumes after a pause.
		finish();
	}

	/* Callback for OnPreparedListener -> if preparing is complete, dismiss progress bar */
	public void onPrepared( MediaPlayer mediaPlayer ) {
		// Relies on progressBar having been set in the video branch, the only place this listener
		// is registered.
		this.progressBar.setVisibility( View.GONE );
	}

}
