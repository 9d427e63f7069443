/*
 * Plays one stream at a time with MediaPlayer on the shared surface view and reports each state to
 * the listener as a named event. play(url) discards any earlier player and prepares the new one
 * asynchronously; onPrepared sets the prepared flag, lays the surface out and starts playback.
 * Until then every query returns 0 and every control is ignored. Errors, including failures while
 * opening, release the player and end with onFinished.
 */
package com.calvinex.plugin.api.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The player of decoder "hardware": android.media.MediaPlayer drawing on the surface view.
 */
public class HardwarePlayer extends AbstractPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {
    public static final String NAME = "hardware";

    private MediaPlayer mPlayer = null;
    /**
     * True only between onPrepared and release; it guards every call that needs a prepared
     * MediaPlayer.
     */
    private boolean mPrepared = false;

    HardwarePlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        super(activity, surfaceView, listener, position);
    }

    @Override
    public void play(String url) {
        // Releasing first keeps two players from drawing on the same surface.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        try {
            mPlayer.setDataSource(url);
            // In audio-only mode no display is set, so the sound plays with the surface left
            // empty.
            if (!mAudioOnly) {
                mPlayer.setDisplay(mSurfaceView.getHolder());
            }
            mPlayer.prepareAsync();
            mListener.onPrepare();
        } catch (IOException | RuntimeException e) {
            // A failure while opening is reported as an unknown I/O error and takes the same
            // release and onFinished path as a playback error.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void play() {
        if (mPrepared) {
            mPlayer.start();
            mListener.onEvent(this, "started");
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
            mListener.onEvent(this, "paused");
        }
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public double getCurrentPosition() {
        // MediaPlayer counts milliseconds: 90500 becomes 90.5 seconds.
        return mPrepared ? mPlayer.getCurrentPosition() / 1000.0 : 0;
    }

    @Override
    public double getDuration() {
        return mPrepared ? mPlayer.getDuration() / 1000.0 : 0;
    }

    @Override
    public void setPosition(double position) {
        if (mPrepared) {
            // Seconds back to whole milliseconds, truncated: 12.3456 becomes 12345.
            mPlayer.seekTo((int) (position * 1000));
        }
    }

    @Override
    public String getPlayerName() {
        return NAME;
    }

    @Override
    protected int getVideoWidth() {
        return mPrepared ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    protected int getVideoHeight() {
        return mPrepared ? mPlayer.getVideoHeight() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The video size is known only once prepared, so the surface is laid out for the aspect
        // here.
        updateVideoSize(false);
        mListener.onEvent(this, "prepared", getDuration());
        mp.start();
        mListener.onStart();
        mListener.onEvent(this, "started");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mListener.onEvent(this, "completed");
        mListener.onFinished();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mListener.onEvent(this, "error", what, extra);
        release();
        mListener.onFinished();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        updateVideoSize(false);
    }
}
