/*
 * Plays the video at `path` on a TextureView and loops it. ensureSetup first releases any player
 * and makes a fresh TextureView. When that view's surface becomes available, a MediaPlayer is
 * created on it, prepared asynchronously, started once prepared and restarted on completion. The
 * view is sized to the screen width while keeping the video's aspect ratio. setPath must come
 * before the surface appears, and startPlayback and pausePlayback do nothing while `preparing` is
 * set.
 */
package com.weldeza.tao_ke.pages.trillvideo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lib.app.android.util.ScreenUtils;

import java.io.IOException;

public class CustomVideoView extends FrameLayout {
    /**
     * Used to build the TextureView and to open `path` as the data source.
     */
    private Context context;

    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    /**
     * Read only when a surface becomes available, so changing it later does not reload a player
     * that already exists.
     */
    private String path;
    /**
     * True until onPrepared fires, and again once the surface is gone. start and pause are skipped
     * meanwhile, since MediaPlayer rejects them before it is prepared and once it is stopped.
     */
    private boolean preparing = true;

    /**
     * 视频完全缓冲
     */
    private boolean bufferedFully = false;

    /**
     * Called after playback has already been started, with the prepared player.
     */
    private MediaPlayer.OnPreparedListener preparedListener;

    /**
     * The player's Surface on the current SurfaceTexture, released with it.
     */
    private Surface videoSurface;

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Returns an unprepared player on the given surface, or null when the data source cannot be
     * opened. Listeners and prepareAsync are left to the caller.
     */
    private synchronized MediaPlayer createPlayer(Surface st) {
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(path));
            mediaPlayer.setSurface(st);
            return mediaPlayer;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void init(Context context) {
        this.context = context;
        // The black background shows until the first frame is drawn, and around the video when it
        // is shorter than the view.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Tears down any current player, then adds a new TextureView. No player exists until that
     * view's surface arrives, so mediaPlayer stays null in between.
     */
    private synchronized void setupTextureView() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);

            // Playback is paused and rewound before reset, and listeners are cleared first so that
            // no completion restart or prepared callback can fire on a player that is being
            // released.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            bufferedFully = false;
        }

        // Only a visible old view is removed here before the new one is made.
        if (textureView != null && textureView.getVisibility() == VISIBLE) {
            textureView.setVisibility(GONE);
            removeView(textureView);
            textureView = null;
        }

        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int i, int i1) {
                        Surface st = new Surface(surface);
                        // Kept so that onSurfaceTextureDestroyed can release this Surface.
                        videoSurface = st;
                        textureView.setVisibility(VISIBLE);
                        // mediaPlayer is null after setupTextureView, so this normally creates it.
                        // The else path reuses a player by resetting it and pointing it at path
                        // again, and drops it if path cannot be opened.
                        if (mediaPlayer == null) {
                            mediaPlayer = createPlayer(st);
                        } else {
                            try {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    mediaPlayer.seekTo(0);
                                }

                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(context, Uri.parse(path));
                                mediaPlayer.setSurface(st);
                            } catch (IOException e) {
                                e.printStackTrace();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }

                        // A path that cannot be opened leaves no player, and nothing to prepare.
                        if (mediaPlayer == null) {
                            return;
                        }

                        mediaPlayer.setOnVideoSizeChangedListener(
                                (mp, width, height) -> onVideoSizeChanged(mp, width, height));

                        mediaPlayer.setOnPreparedListener(mp -> onPreparedStart(mp));

                        mediaPlayer.setOnBufferingUpdateListener(
                                (mp, percent) -> onBufferingUpdate(mp, percent));

                        // Restarting on completion is what makes the video loop.
                        mediaPlayer.setOnCompletionListener(
                                new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mediaPlayer.start();
                                    }
                                });
                        // Set before prepareAsync so that startPlayback and pausePlayback wait for
                        // onPrepared.
                        preparing = true;
                        mediaPlayer.prepareAsync();
                    }

                    private void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        int videoWidth = mediaPlayer.getVideoWidth();
                        int videoHeight = mediaPlayer.getVideoHeight();

                        int maxWidth = ScreenUtils.getScreenWidth(CustomVideoView.this.getContext());
                        if (videoWidth == 0) {
                            return;
                        }

                        // Height is scaled to the screen width with integer math. For example, a
                        // 720x1280 video on a 1080-pixel-wide screen gives 1280*1080/720 = 1920. A
                        // zero width returns early to avoid dividing by zero.
                        int layoutHeight = videoHeight * maxWidth / videoWidth;
                        textureView.setLayoutParams(
                                new FrameLayout.LayoutParams(maxWidth, layoutHeight));
                    }

                    private void onPreparedStart(MediaPlayer mp) {
                        preparing = false;
                        mediaPlayer.start();
                        if (null != preparedListener) {
                            preparedListener.onPrepared(mp);
                        }
                    }

                    private void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (percent == 100) {
                            // Set once at 100 percent and cleared only when the player is
                            // released.
                            bufferedFully = true;
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int i, int i1) {}

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        // The player is prepared again once a new surface is available.
                        preparing = true;
                        if (videoSurface != null) {
                            videoSurface.release();
                            videoSurface = null;
                        }
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        // The player is stopped first so it no longer draws to that texture.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture s) {}
                });
        LayoutParams videoParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, // width
                        ViewGroup.LayoutParams.MATCH_PARENT, // height
                        Gravity.CENTER);

        // Index 0 puts the video behind any other children of this layout.
        addView(textureView, 0, videoParams);
    }

    public int getCurrentPosition() {
        // 0 while there is no player: before setup, after releasePlayer, or when path cannot be
        // opened.
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        boolean result = false;
        if (mediaPlayer != null) {
            result = mediaPlayer.isPlaying();
        }
        return result;
    }

    public void ensureSetup() {
        // Does nothing while a player exists, so repeated calls keep playback going. After
        // releasePlayer, it builds everything again.
        if (mediaPlayer == null) {
            setupTextureView();
        }
    }

    public void pausePlayback() {
        if (mediaPlayer != null && !preparing) {
            mediaPlayer.pause();
        }
    }

    /**
     * Releases the player but leaves the TextureView in place. The next ensureSetup replaces that
     * view.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            bufferedFully = false;
        }
    }

    public void startPlayback() {
        // Skipped while the player is still preparing; playback then starts by itself in
        // onPrepared.
        if (mediaPlayer != null && !preparing) {
            mediaPlayer.start();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setPath(String path) {
        // Takes effect only when a new player is created on a newly available surface.
        this.path = path;
    }
}
