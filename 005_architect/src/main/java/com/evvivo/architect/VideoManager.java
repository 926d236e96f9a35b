/*
 * Plays videos into OpenGL textures for a renderer. Requests to add or release a video are queued
 * from any thread and applied on the render thread in updateFrame, which also checks once for the
 * GL_OES_EGL_image_external extension. With that extension, each video gets an external OES
 * texture and SurfaceTexture, and a MediaPlayer from a pool of ten slots is prepared on a
 * background thread; every frame, playing or prepared videos latch a new frame and report it with
 * its transform matrix. Without the extension, playback goes through ExternalVideoPlayer and no
 * textures are made. Per-video state lives in maps keyed by video id, and most methods synchronize
 * on the manager. An internal forwarder keeps loop counts and pool slots in order before passing
 * events to the registered listener.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ExternalVideoPlayer;
import unnamed.PathUtils;
import unnamed.RendererLifecycle;
import unnamed.SurfaceTextureUtils;
import unnamed.VideoController;
import unnamed.VideoEventListener;

public class VideoManager implements VideoController, RendererLifecycle {

    /**
     * Holds the state of each registered video. Entries are only added by loadVideo during
     * updateFrame, so a video passed to addVideo is unknown to play, stop and start calls until
     * the next frame.
     */
    private final Map<Long, VideoInfo> videoInfos = new HashMap<Long, VideoInfo>();
    private final Map<Long, VideoTexture> videoTextures = new HashMap<Long, VideoTexture>();
    /**
     * Maps a video id to the pool player prepared for it. When a slot's player is taken for
     * another video, the older mapping to that player is dropped in prepareVideo.
     */
    private final Map<Long, MediaPlayer> mediaPlayers = new HashMap<Long, MediaPlayer>();
    private final static int MAX_PLAYERS = 10;
    /**
     * Pool slots are filled lazily: a MediaPlayer is created the first time its slot is taken and
     * is reset on later reuse.
     */
    private final MediaPlayer[] playerPool = new MediaPlayer[MAX_PLAYERS];
    /**
     * Indices of pool slots not held by any video; prepareVideo always takes the first one.
     */
    private final List<Integer> freePlayerIndices = new CopyOnWriteArrayList<Integer>();
    private final Activity activity;

    /**
     * Filled by addVideo and releaseVideo from any thread and drained on the render thread; the
     * flags let updateFrame skip the lists when nothing was queued.
     */
    private final List<VideoInfo> pendingVideos = new CopyOnWriteArrayList<VideoInfo>();
    private final List<Long> pendingRemovals = new CopyOnWriteArrayList<Long>();
    private boolean hasPendingRemovals = false;
    /**
     * Stores the remaining loop count for each video id. An entry means
     * another playback round is still owed when the video completes.
     */
    private final HashMap<Long, Integer> remainingLoops = new HashMap<Long, Integer>();

    private VideoEventListener videoListener = null;
    private boolean hasPendingVideos = false;

    /**
     * Decided on the first updateFrame; it selects between the texture path and the
     * ExternalVideoPlayer path everywhere else.
     */
    private boolean useExternalOes = false;
    private boolean extensionChecked = false;



    /**
     * Every texture made by createTexture is bound as an external OES texture, which is what a
     * SurfaceTexture writes into.
     */
    private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    public VideoManager(Activity activity) {
        this.activity = activity;
        // marks every slot of the media player pool as free
        for (int i = 0; i < playerPool.length; i++) {
            freePlayerIndices.add(i);
        }
    }

    private static final String LOG_TAG = VideoManager.class.getSimpleName();

    /**
     * True only for a stored count above zero; a missing entry reads as -1 and so gives false.
     */
    private boolean hasRemainingLoops(long id) {
        return getRemainingLoops(id) > 0;
    }

    private int getRemainingLoops(long id) {
        if (remainingLoops != null && remainingLoops.containsKey(id))
            return remainingLoops.get(id);
        else
            return -1;
    }

    /**
     * Mutable record for one video. textureId is -1 while there is no texture and -10 when
     * resumeAll asks for a reload; playbackPosition is in milliseconds and is restored by seekTo
     * after preparing; playerIndex is -1 while no pool slot is held.
     */
    public class VideoInfo {
        public int textureId = -1;
        public VideoStatus status;
        public String path = null;
        public Integer playbackPosition = 0;
        public Integer playerIndex = -1;
        public long videoId;
        public boolean resumeOnPrepare = false;
        public boolean loadNotified = false;
        public boolean added = false;
        public boolean looping = false;
    }

    enum VideoStatus {

        INIT,
        PLAYING,
        PAUSED,
        STOPPED,
        PREPARING,
        PREPARED,
        ERROR;

        /**
         * values() yields the constants in declaration order.
         */
        public static VideoStatus[] getValues() {
            return values().clone();
        }

        /**
         * valueOf throws IllegalArgumentException for a name that matches no constant.
         */
        public static VideoStatus fromString(final String s) {
            return VideoStatus.valueOf(VideoStatus.class, s);
        }
    }

    /**
     * surfaceTexture is cast to SurfaceTexture wherever it is used; aspectRatio is width divided
     * by height and is set by the size-change listener.
     */
    public class VideoTexture {
        public Object surfaceTexture;
        public float aspectRatio;
        public int textureId;
    }

    @Override
    public void setVideoListener(VideoEventListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Acts only on a player that is currently playing. After MediaPlayer.stop the player must be
     * prepared again, which startVideo does when it sees STOPPED.
     */
    @Override
    public synchronized void stopVideo(final long videoId) {
        withPlayer(videoId, new PlayerAction() {
            protected void apply(MediaPlayer mp) {
                if (mp.isPlaying()) {
                    mp.stop();
                    VideoInfo vi = videoInfos.get(videoId);
                    if (vi != null) {
                        vi.playbackPosition = 0;
                        vi.status =  VideoStatus.STOPPED;
                    }
                }
            }

        });
    }

    @Override
    public synchronized void playVideo(long videoId) {

        VideoInfo videoInfo = videoInfos.get(videoId);
        // Skips videos that are not registered yet, have no texture (-1) or are waiting for a
        // reload (-10).
        if (videoInfo == null || videoInfo.textureId == -1 || videoInfo.textureId == -10) {
            return;
        }
        if (videoInfo != null)
            videoInfo.status = VideoStatus.PLAYING;
        // Only starts the mapped player. Unlike startVideo, it does no loop handling and sends no
        // events.
        startPlayer(videoId, false);

    }

    static abstract class PlayerAction {
        protected abstract void apply(MediaPlayer mp);
    }

    /**
     * Does nothing if the video has no mapped player, and does not restart one that is already
     * playing.
     */
    private void startPlayer(final long videoId, final boolean forceStart) {
        withPlayer(videoId, new PlayerAction() {
            protected void apply(MediaPlayer mp) {
                if (!mp.isPlaying()) {
                    mp.start();
                }
            }
        });
    }

    @Override
    public void pauseVideo(long videoId) {
        pausePlayer(videoId, false);

    }

    /**
     * The position is saved only when the player was playing and reports a value above zero, so
     * pausing an already paused video keeps the earlier position. With forceUnload the player is
     * detached from its surface and reset to idle, so it must be given a data source and prepared
     * again.
     */
    private synchronized void pausePlayer(final long videoId, final boolean forceUnload) {
        withPlayer(videoId, new PlayerAction() {
            protected void apply(MediaPlayer mp) {
                Integer playbackPosition = 0;
                if (mp.isPlaying()) {
                    mp.pause();
                    playbackPosition = mp.getCurrentPosition();
                }
                if (forceUnload) {
                    mp.setSurface(null);
                    mp.reset();
                }

                VideoInfo videoInfo = videoInfos.get(videoId);
                if (videoInfo != null) {
                    VideoStatus oldStatus = videoInfo.status;
                    // The status becomes PAUSED even if the video was stopped or still preparing.
                    videoInfo.status = VideoStatus.PAUSED;

                    // if we force unload the video, we've to set this flag to true
                    // so it will automatically start playing after it's loaded again
                    if (forceUnload && oldStatus == VideoStatus.PLAYING) {
                        videoInfo.resumeOnPrepare = true;
                    }

                    if (playbackPosition > 0) {
                        videoInfo.playbackPosition = playbackPosition;
                    }
                }

            }
        });
    }

    /**
     * Removal is deferred to updateFrame so that the SurfaceTexture is released and the GL texture
     * deleted on the render thread.
     */
    @Override
    public synchronized void releaseVideo(long videoId) {
        pendingRemovals.add(videoId);
        hasPendingRemovals = true;
    }

    /**
     * The player is reset unless it failed, and its mapping is dropped, but it stays in the pool
     * for reuse; the video's slot, if still held, goes back to the free list.
     */
    private void removeVideo(final long videoId) {
        withPlayer(videoId, new PlayerAction() {
            protected void apply(MediaPlayer mp) {

                VideoInfo videoInfo = videoInfos.get(videoId);
                if (videoInfo != null && videoInfo.status != VideoStatus.ERROR) {
                    mp.reset();
                }
                mediaPlayers.remove(videoId);
            }
        });
        VideoInfo videoInfo = videoInfos.remove(videoId);
        releasePlayerIndex(videoInfo);
        // This runs on the render thread, so the GL texture can be deleted here. A video unloaded
        // by pauseAll no longer has its texture bound.
        VideoTexture vt = videoTextures.remove(videoId);
        if (vt != null) {
            ((SurfaceTexture) vt.surfaceTexture).release();
            if (videoInfo != null && videoInfo.textureId == vt.textureId) {
                GLES20.glDeleteTextures(1, new int[] { vt.textureId }, 0);
            }
        }
    }

    /**
     * On the texture path, paused videos get the -10 marker so that the next updateFrame rebuilds
     * their texture and prepares them again. On the ExternalVideoPlayer path, playing videos are
     * reported as finished and marked STOPPED.
     */
    public synchronized void resumeAll() {
        for (VideoInfo vi : videoInfos.values()) {
            if (useExternalOes) {
                if(vi.status == VideoStatus.PAUSED){
                    vi.textureId = -10;
                }
            } else {
                if (vi.status == VideoStatus.PLAYING) {
                    if (videoListener != null) {
                        videoListener.onVideoFinishedPlaying(vi.videoId, vi.playerIndex);
                    }
                    vi.status = VideoStatus.STOPPED;
                }
            }
        }
    }

    /**
     * Does nothing on the ExternalVideoPlayer path.
     */
    public synchronized void pauseAll() {
        for (VideoInfo vi : videoInfos.values()) {
            if (useExternalOes) {
                // Each player is unloaded and its slot, if still held, returned to the pool. The -1
                // texture id with an aspect ratio of 1 and a null matrix tells the listener that
                // there is nothing to draw.
                if (vi.status == VideoStatus.PLAYING || vi.status == VideoStatus.PAUSED) {
                    this.pausePlayer(vi.videoId, true);
                    vi.textureId = -1;
                    vi.status = VideoStatus.PAUSED;
                    eventForwarder.onUpdateVideoTextureId(vi.videoId, vi.textureId, 1, null);
                    releasePlayerIndex(vi);
                }
            }
        }
    }

    /**
     * Runs the action only when the video has a mapped player, so callers need no null check; the
     * action runs while the manager's lock is held.
     */
    private synchronized void withPlayer(final long videoId, final PlayerAction action) {
        MediaPlayer mp = mediaPlayers.get(videoId);
        if (mp != null) {
            action.apply(mp);
        }
    }

    /**
     * Returns the pool slot of a video that still holds one and marks it as holding none, so a
     * slot is never added twice.
     */
    private synchronized void releasePlayerIndex(VideoInfo vi) {
        if (vi != null && vi.playerIndex >= 0) {
            freePlayerIndices.add(vi.playerIndex);
            vi.playerIndex = -1;
        }
    }

    /**
     * Only queues the video. If the id is already registered, loadVideo later replaces its record
     * and releases the old SurfaceTexture.
     */
    @Override
    public synchronized void addVideo(final long videoId, final String path) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.status = VideoStatus.INIT;
        videoInfo.path = path;
        videoInfo.playbackPosition = 0;
        videoInfo.videoId = videoId;
        pendingVideos.add(videoInfo);
        this.hasPendingVideos = true;
    }

    /**
     * The loader runs on its own thread but synchronizes on the manager, so it waits for any
     * running updateFrame or other synchronized call before it takes a slot.
     */
    private void prepareVideo(final long videoId) {
        final Runnable videoLoader = new Runnable() {

            public void run() {
                synchronized (VideoManager.this) {
                    try {
                        // check for available media player
                        // at least one should be available
                        if (freePlayerIndices.size() <= 0) {
                            // Thrown into the catch below, which reports the error to the
                            // listener.
                            throw new IOException("Too many mediaplayers in use");
                        }

                        // create a new player if one isn't available yet
                        if (playerPool[freePlayerIndices.get(0)] == null) {
                            playerPool[freePlayerIndices.get(0)] = new MediaPlayer();
                        } else {
                            // reset the player
                            playerPool[freePlayerIndices.get(0)].reset();
                        }

                        final Integer playerIndex = freePlayerIndices.get(0);
                        final VideoInfo vi = videoInfos.get(videoId);
                        if (vi == null) {
                            throw new IOException(" play video for not created instance");
                        }
                        String path = vi.path;
                        // The video holds the slot from here on, even before the player is
                        // prepared.
                        vi.playerIndex = playerIndex;
                        boolean looping = vi.looping;

                        final MediaPlayer player = playerPool[playerIndex];
                        // A failed player hands its slot, if still held, straight back to the pool
                        // and marks the video as ERROR.
                        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call the completion listener.
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                releasePlayerIndex(videoInfos.get(videoId));

                                final VideoInfo vi = videoInfos.get(videoId);
                                if (vi == null) {
                                    return true;
                                }
                                vi.status = VideoStatus.ERROR;
                                // Codes not listed leave the matching part of the message empty.
                                String errors = "";
                                String errorsExtra = "";
                                switch (what) {
                                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                        errors = "Media player died";
                                        break;
                                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                        errors = "The video is streamed and its container is not valid for progressive playback";
                                        break;
                                }
                                switch (extra) {
                                    case MediaPlayer.MEDIA_ERROR_IO:
                                        errorsExtra = "Network error. Wrong filename?";
                                        break;
                                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                        errorsExtra = "Videofile not supported";
                                        break;
                                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                        errorsExtra = "Unrecognized video file";
                                        break;
                                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                        errorsExtra = "Network timed out while streaming video";
                                        break;
                                }

                                eventForwarder.onVideoError(videoId, "Error while loading the video. (" + errors + " " + errorsExtra + " )");
                                return true;
                            }

                        });
                        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                // For example, a 1920 by 1080 video gives about 1.78.
                                float aspectRatio = (float) width / (float) height;
                                final VideoTexture vt = videoTextures.get(videoId);
                                if (vt != null) {
                                    vt.aspectRatio = aspectRatio;
                                }
                            }
                        });

                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                // Completion events are passed to the UI thread; the forwarder
                                // then either starts another round or returns the slot and
                                // notifies the listener.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        eventForwarder.onVideoFinishedPlaying(videoId, playerIndex);
                                    }
                                });
                            }

                        });
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {

                                VideoInfo vi = videoInfos.get(videoId);
                                if (vi == null) {
                                    return;
                                }

                                vi.status = VideoStatus.PREPARED;

                                // New videos have position 0, so they seek to the start; a video
                                // unloaded by pauseAll seeks back to where it paused.
                                if (vi.playbackPosition >= 0) {

                                    player.seekTo(vi.playbackPosition);
                                    eventForwarder.onUpdateVideoTextureId(vi.videoId, vi.textureId, ((float) mp.getVideoWidth() / mp.getVideoHeight()), null);
                                }

                                // Set when a playing video was unloaded by pauseAll or restarted from
                                // STOPPED. The stored loop count, or else the requested looping, is
                                // passed back to startVideo.
                                if (vi.resumeOnPrepare) {
                                    // For example, with a stored count of 2 this calls startVideo
                                    // with 2; with no stored count it passes -1 for a looping
                                    // video, which means endless play, and 0 otherwise.
                                    int loops = hasRemainingLoops(videoId) ? getRemainingLoops(videoId) : (vi.looping ? -1 : 0);
                                    startVideo(videoId, loops);
                                    vi.resumeOnPrepare = false;
                                }

                                // loadNotified is only set in startVideo, so onVideoLoaded is sent
                                // after each prepare until the video has first been started.
                                if (!vi.loadNotified) {
                                    eventForwarder.onVideoLoaded(videoId);
                                }
                            }
                        });

                        // occupy the current slot; a video that still maps this player loses it
                        freePlayerIndices.remove(playerIndex);
                        // Removes a single entry of the map whose value is this player, so an
                        // older video no longer points at a player that is about to be reset.
                        mediaPlayers.values().remove(player);

                        // set the data source / load the file
                        if (path.contains("/android_asset/")) {
                            // file is in asset folder
                            AssetFileDescriptor afd = activity.getAssets().openFd(PathUtils.toAssetPath(path));
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        } else {
                            if (path.startsWith("file://")) {
                                player.setDataSource(path.substring(7));
                            } else {
                                player.setDataSource(path);
                            }
                        }

                        // create a new surface for this video
                        final VideoTexture vt = videoTextures.get(videoId);
                        final Surface videoTextureSurface = new Surface((SurfaceTexture) vt.surfaceTexture);
                        player.setSurface(videoTextureSurface);
                        videoTextureSurface.release();
                        player.setLooping(looping);

                        // The mapping exists before preparing starts, so calls made in the
                        // meantime can reach the player.
                        mediaPlayers.put(videoId, player);
                        // Returns at once; onPrepared or onError follows on a later callback.
                        player.prepareAsync();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Exception when playing video " + e.getMessage());
                        // Returns the slot only if the video already took it.
                        releasePlayerIndex(videoInfos.get(videoId));
                        eventForwarder.onVideoError(videoId, "General error while preparing video");
                    }
                }
            }
        };

        new Thread(videoLoader).start();
    }

    /**
     * looping below 0 means endless play, 0 means play once, and n above 0 means n plays in all.
     * Trace for 3: the forwarder receives 2 and stores it; each completion restarts with the
     * stored count, which stores 1 and then nothing; the fourth completion finds no count, returns
     * the slot and notifies the listener.
     */
    @Override
    public synchronized void startVideo(long videoId, int looping) {
        try {
            VideoInfo vi = videoInfos.get(videoId);
            MediaPlayer mediaPlayer = mediaPlayers.get(videoId);
            // ExternalVideoPlayer path: playback is handed over with the full loop count, and no
            // local player is used.
            if (!useExternalOes) {
                if (looping >= 0) {
                    // report the remaining loop count (looping - 1)
                    eventForwarder.onVideoStartsPlaying(videoId, looping - 1);
                }
                vi.status = VideoStatus.PLAYING;
                ExternalVideoPlayer.play(activity, videoId, vi.path, looping);
                return;
            }

            // A stopped player has to be prepared again. onPrepared then starts it through
            // resumeOnPrepare, with the requested loop count kept here.
            if (vi.status == VideoStatus.STOPPED) {
                vi.status = VideoStatus.PREPARING;
                vi.resumeOnPrepare = true;
                vi.looping = looping < 0;
                remainingLoops.put(videoId, looping);
                // trigger a reload; playback starts once the player is prepared
                mediaPlayer.prepareAsync();
                return;
            }
            // A start request made while the player is preparing is ignored; the pending
            // resumeOnPrepare start still happens.
            if (vi.status == VideoStatus.PREPARING) {
                return;
            }

            // Endless looping is left to MediaPlayer, which sends no completion events while
            // looping, so no loop count is kept for it.
            mediaPlayer.setLooping(looping < 0);
            vi.looping = looping < 0;

            mediaPlayer.start();
            vi.status = VideoStatus.PLAYING;

            if (looping >= 0) {

                eventForwarder.onVideoStartsPlaying(videoId, looping - 1);
            }
            // The forwarder does not pass onVideoStartsPlaying on, so the listener hears it here
            // only once per video record, on its first start.
            if (!vi.loadNotified) {

                vi.loadNotified = true;
                if (videoListener != null) {
                    videoListener.onVideoStartsPlaying(videoId, looping - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception when playing video " + e.getMessage());
            eventForwarder.onVideoError(videoId, "General error while ");
        }

    }

    /**
     * Internal listener for every event raised in this class. It handles loop counts and pool
     * slots, and passes loaded, error, texture and final finished events to the registered
     * listener if one is set.
     */
    private final VideoEventListener eventForwarder = new VideoEventListener() {

        @Override
        public void onVideoStartsPlaying(long videoId, int currentLooping) {
            // Any old count is cleared first, so a start with nothing left to play leaves no
            // entry.
            if (getRemainingLoopsMap(VideoManager.this).containsKey(videoId)) {
                getRemainingLoopsMap(VideoManager.this).remove(videoId);
            }

            // remember the remaining loop count so the video starts playing again on completion
            if (currentLooping > 0) {
                getRemainingLoopsMap(VideoManager.this).put(videoId, currentLooping);
            }

        }

        @Override
        public void onVideoFinishedPlaying(final long videoId, int playerIndex) {

            boolean playAgain = hasRemainingLoopsFor(VideoManager.this, videoId);

            // if it's a real video completion, return the slot if the video still holds it
            if (!playAgain) {
                releasePlayerIndex(videoInfos.get(videoId));
            }

            if (playAgain) {

                // This call stores the count minus one, so each completion moves one step closer
                // to the end.
                startVideo(videoId, getRemainingLoopsFor(VideoManager.this, videoId));

            } else if (getVideoListener(VideoManager.this) != null) {

                getVideoListener(VideoManager.this).onVideoFinishedPlaying(videoId, playerIndex);

            }

        }

        @Override
        public void onVideoLoaded(long videoId) {

            if (getVideoListener(VideoManager.this) != null) {
                getVideoListener(VideoManager.this).onVideoLoaded(videoId);
            }

        }

        @Override
        public void onVideoError(long videoId, String reason) {
            if (getVideoListener(VideoManager.this) != null) {
                getVideoListener(VideoManager.this).onVideoError(videoId, reason);
            }
        }

        @Override
        public void onUpdateVideoTextureId(long videoId, int textureId, float aspectRatio, float[] textureMatrix) {
            if (getVideoListener(VideoManager.this) != null) {
                getVideoListener(VideoManager.this).onUpdateVideoTextureId(videoId, textureId, aspectRatio, textureMatrix);
            }
        }
    };

    /**
     * On the ExternalVideoPlayer path the video is only registered and reported as loaded. On the
     * texture path it gets a new texture and SurfaceTexture, replaces any older texture and starts
     * preparation in the background.
     */
    private void loadVideo(VideoInfo videoInfo) {
        if (!useExternalOes) {
            if (videoInfo != null) {
                videoInfo.added = true;
                videoInfos.put(videoInfo.videoId, videoInfo);
                eventForwarder.onVideoLoaded(videoInfo.videoId);
                return;
            }
        }
        VideoTexture vt = new VideoTexture();
        if (!createTexture(vt) || vt.surfaceTexture == null) {
            // The record is not registered on failure; a video waiting for a reload keeps its -10
            // marker and is tried again on the next frame.
            Log.e(LOG_TAG, "Could not create OpenGL texture");
            return;
        }

        if (videoInfo != null) {
            // The new id replaces the -10 marker, so updateFrame does not reload the video again.
            videoInfo.textureId = vt.textureId;
        }
        videoInfos.put(videoInfo.videoId, videoInfo);
        VideoTexture oldTexture = videoTextures.put(videoInfo.videoId, vt);
        if (oldTexture != null) {
            ((SurfaceTexture) oldTexture.surfaceTexture).release();
        }
        prepareVideo(videoInfo.videoId);

    }

    /**
     * Must run on the GL thread with a current context, because it queries extensions and creates,
     * updates and deletes textures.
     */
    @Override
    public synchronized void updateFrame() {
        if (!extensionChecked) {
            String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            if (null != extensions) {
                if (extensions.contains("GL_OES_EGL_image_external")) {

                    // set flag if the device runs API level 14 or newer
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        useExternalOes = true;
                    }
                }
            }
            extensionChecked = true;
        }

        // Removals run before additions, so a video released and added again within one frame ends
        // up with the new registration.
        if (hasPendingRemovals) {
            for (Long videoId : pendingRemovals) {
                removeVideo(videoId);
            }
            pendingRemovals.clear();
            hasPendingRemovals = false;
        }

        if (this.hasPendingVideos) {
            for (VideoInfo videoInfo : pendingVideos) {
                loadVideo(videoInfo);
            }
            pendingVideos.clear();
            hasPendingVideos = false;
        }

        if (!extensionChecked || useExternalOes) {
            // loadVideo puts the record back under its existing key, which replaces the value
            // without a structural change, so the loop can go on.
            for (VideoInfo vi : videoInfos.values()) {
                if (vi != null && vi.textureId == -10) {
                    this.loadVideo(vi);
                } else if (vi != null && (vi.status == VideoStatus.PLAYING || vi.status == VideoStatus.PREPARED)) {
                    VideoTexture vt = videoTextures.get(vi.videoId);
                    if (vt != null) {
                        // Latches the newest decoded frame into the texture and copies its
                        // transform into the shared matrix before the listener is told.
                        SurfaceTextureUtils.updateTexImage(vt.surfaceTexture);
                        SurfaceTextureUtils.getTransformMatrix(vt.surfaceTexture, textureMatrix);
                        eventForwarder.onUpdateVideoTextureId(vi.videoId, vt.textureId, vt.aspectRatio, textureMatrix);
                    }
                }
            }
        }
    }

    /**
     * Every pooled player is released, and the free list is emptied, so prepareVideo fails with
     * the "Too many" error until the manager is built again.
     */
    public synchronized void releaseAll() {
        // clear video state
        if (videoInfos != null) {
            videoInfos.clear();
        }
        if (videoTextures != null) {
            videoTextures.clear();
        }

        // release players
        if (playerPool != null) {
            for (MediaPlayer p : playerPool) {
                if (p != null) {
                    p.release();
                }
            }
        }
        if (freePlayerIndices != null) {
            freePlayerIndices.clear();
        }
    }

    /**
     * Reused 4x4 buffer for the transform matrix; the listener gets the same array on every call,
     * and its contents are overwritten on the next frame.
     */
    float[] textureMatrix = new float[16];

    /**
     * Lifecycle hooks map to pauseAll, resumeAll and releaseAll; the surface hooks do nothing.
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
        releaseAll();
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged() {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    /**
     * Must run on the GL thread. External OES textures allow only clamp-to-edge wrapping; the
     * texture stays bound when the method returns. The result is false when glGenTextures returns
     * 0.
     */
    public boolean createTexture(VideoTexture vt) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        vt.surfaceTexture = new SurfaceTexture(textures[0]);

        vt.textureId = textures[0];


        return vt.surfaceTexture != null && vt.textureId > 0;
    }

    /**
     * Static accessors used by the forwarder; they return the live map and list, not copies.
     */
    public static HashMap<Long, Integer> getRemainingLoopsMap(VideoManager manager) {
        return manager.remainingLoops;
    }

    public static boolean hasRemainingLoopsFor(VideoManager manager, long videoId) {
        return manager.hasRemainingLoops(videoId);
    }

    public static List getFreePlayerIndices(VideoManager manager) {
        return manager.freePlayerIndices;
    }

    public static int getRemainingLoopsFor(VideoManager manager, long videoId) {
        return manager.getRemainingLoops(videoId);
    }

    public static VideoEventListener getVideoListener(VideoManager manager) {
        return manager.videoListener;
    }
}
