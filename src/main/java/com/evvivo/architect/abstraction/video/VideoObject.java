/*
 * Declares the contract for one playable video: it is prepared with an Activity and a MediaPlayer,
 * then driven through start, pause, resume, stop, reset and release, with seeking, looping, volume
 * and control visibility alongside. Boolean queries and the nested Status enum expose playback
 * state.
 */
package com.evvivo.architect.abstraction.video;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.IOException;

public interface VideoObject {

	// Enum definition
	public enum Status {
	    INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR;
	    public static Status[] getValues() {
	        // getEnumConstants yields the constants in declaration order, the same array values()
	        // would give.
	        return Status.class.getEnumConstants();
	    }
	    public static Status fromName(final String name) {
	        // Enum.valueOf needs an exact, case-sensitive constant name: an unknown name throws
	        // IllegalArgumentException and null throws NullPointerException.
	        return Status.valueOf(Status.class, name);
	    }
	}
	
	public void start();
	public void pause();
	public void stop();
	public void reset();
	public void release();
	public void rewind();
	public void prepare(Activity activity, MediaPlayer player) throws IOException;
	public void resume();
	public long getCurrentPosition();
	
	public void seekToStart();

	public void mute();
	
	public int getDuration();
	public void seekTo(int msec);
	public boolean isPrepared();
	public String getSource();
	public void setLoopCount(int loopCount);
	public void setLooping(boolean looping);
	public Object getTag();
	public float getAspectRatio();
	public void setTag(Object tag);
	public void setVolume(int volume);
	
	public boolean isReady();
	public boolean isInitialized();
	public boolean isLooping();
	public boolean isCompleted();
	public boolean isAutoPlay();
	public boolean isFullscreen();
	public boolean isMuted();
	public boolean isError();
	
	public int getVideoWidth();
	public int getVideoHeight();
		
	
	public void hideControls();
	public void showControls();

}
