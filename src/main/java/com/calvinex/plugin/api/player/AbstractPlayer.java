package com.calvinex.plugin.api.player;

import android.app.Activity;
import android.graphics.Point;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.calvinex.plugin.utils.Utils;

/**
 * A player drawing on the surface view, inside a box of the screen (the whole screen when none).
 */
public abstract class AbstractPlayer {
    // Aspect modes by index: keep the video's proportions inside the box, fill the box
    private static final String[] ASPECTS = new String[]{"fit", "fill"};

    public static class Position {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    // The sound plays without the picture
    public boolean mAudioOnly = false;

    private final Activity mActivity;
    protected final SurfaceView mSurfaceView;
    protected final OnEventListener mListener;
    private Position mPosition;
    private int mAspect = 0;

    protected AbstractPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        mActivity = activity;
        mSurfaceView = surfaceView;
        mListener = listener;
        mPosition = position;
    }

    public static AbstractPlayer init(Activity activity, String decoder, SurfaceView surfaceView,
                                      OnEventListener listener, Position position) {
        return init(activity, decoder, null, surfaceView, listener, position);
    }

    // The player of the decoder, the default one for a decoder there is not; it keeps the previous player's aspect
    public static AbstractPlayer init(Activity activity, String decoder, AbstractPlayer previousPlayer,
                                      SurfaceView surfaceView, OnEventListener listener, Position position) {
        AbstractPlayer player = new HardwarePlayer(activity, surfaceView, listener, position);
        if (previousPlayer != null) {
            player.mAspect = previousPlayer.mAspect;
        }
        return player;
    }

    public static String getDecodersJSON() {
        return Utils.toJSON(new String[]{HardwarePlayer.NAME});
    }

    public static String getAspectList() {
        return Utils.toJSON(ASPECTS);
    }

    public abstract void play(String url);

    public abstract void play();

    public abstract void pause();

    public abstract void release();

    public abstract boolean isPlaying();

    // Seconds
    public abstract double getCurrentPosition();

    public abstract double getDuration();

    public abstract void setPosition(double position);

    public abstract String getPlayerName();

    protected abstract int getVideoWidth();

    protected abstract int getVideoHeight();

    public int getAspect() {
        return mAspect;
    }

    public void setAspect(int aspect) {
        mAspect = aspect;
        updateVideoSize(false);
    }

    // Null puts the video back to the whole screen
    public void setPosition(Position position) {
        mPosition = position;
        updateVideoSize(false);
    }

    public void resize(int left, int top, int width, int height) {
        Position position = new Position();
        position.left = left;
        position.top = top;
        position.width = width;
        position.height = height;
        setPosition(position);
    }

    public String getPositionJSON() {
        return Utils.toJSON(getBox());
    }

    public void setPositionJson(String json) {
        setPosition(Utils.fromJSON(json, Position.class));
    }

    /**
     * Lays the surface out again for the box and the aspect. MediaPlayer keeps playing while its
     * surface changes, so pause asks for nothing more here.
     */
    public void updateVideoSize(boolean pause) {
        Position box = getBox();
        int left = box.left;
        int top = box.top;
        int width = box.width;
        int height = box.height;
        int videoWidth = getVideoWidth();
        int videoHeight = getVideoHeight();
        if (mAspect == 0 && videoWidth > 0 && videoHeight > 0) {
            if ((long) width * videoHeight > (long) height * videoWidth) {
                width = box.height * videoWidth / videoHeight;
                left += (box.width - width) / 2;
            } else {
                height = box.width * videoHeight / videoWidth;
                top += (box.height - height) / 2;
            }
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        mSurfaceView.setLayoutParams(params);
    }

    private Position getBox() {
        if (mPosition != null) {
            return mPosition;
        }
        Point size = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
        Position screen = new Position();
        screen.width = size.x;
        screen.height = size.y;
        return screen;
    }
}
