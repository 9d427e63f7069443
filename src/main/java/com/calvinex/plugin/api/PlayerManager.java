/*
 * Exposes video playback to the web page as a named manager: get reports state as "1"/"0" flags,
 * decimal strings or JSON, and set dispatches commands by method name to private helpers. Most
 * helpers post their work to the UI thread with runOnUiThread, while play, pause and stop run
 * inline when already on the main looper. One AbstractPlayer is kept in mPlayer; _play releases it
 * and builds a new one for every new URL, drawing on the shared SurfaceView. Preview mode toggles
 * whether the surface or the web view is in front, and player events go to a JavaScript function
 * registered through the event method.
 */
package com.calvinex.plugin.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.calvinex.plugin.AbstractManager;
import com.calvinex.plugin.ExWebView;
import com.calvinex.plugin.MainActivity;
import com.calvinex.plugin.ProxyService;
import com.calvinex.plugin.api.player.AbstractPlayer;
import com.calvinex.plugin.api.player.OnEventListener;
import com.calvinex.plugin.uri.URI;
import com.calvinex.plugin.utils.Preference;
import com.calvinex.plugin.utils.Utils;

import java.net.URLEncoder;
import java.util.Arrays;

public class PlayerManager extends AbstractManager implements OnEventListener {

  /**
   * Returned by name() and also used as the log tag.
   */
  public static final String      NAME                       = "player";

  public static final String      METHOD_PLAY                = "play";
  public static final String      METHOD_PAUSE               = "pause";
  public static final String      METHOD_STOP                = "stop";
  public static final String      METHOD_POSITION            = "position";
  public static final String      METHOD_SHOW_PREVIEW        = "showPreview";
  public static final String      METHOD_HIDE_PREVIEW        = "hidePreview";
  public static final String      METHOD_FULLSCREEN          = "fullscreen";
  public static final String      METHOD_ORIENTATION         = "orientation";
  public static final String      METHOD_PLAYING             = "playing";
  public static final String      METHOD_CURRENT_POSITION    = "currentPosition";
  public static final String      METHOD_RESIZE_PREVIEW      = "resizePreview";
  public static final String      METHOD_STOP_PREVIEW        = "stopPreview";
  public static final String      METHOD_PLAY_PREVIEW        = "playPreview";
  public static final String      METHOD_DURATION            = "duration";
  public static final String      METHOD_DECODERS            = "decoders";
  public static final String      METHOD_VIDEO               = "video";
  public static final String      METHOD_EVENT               = "event";
  public static final String      METHOD_READY               = "ready";
  public static final String      METHOD_ASPECT              = "aspect";
  public static final String      METHOD_ASPECT_LIST         = "aspectList";
  public static final String      METHOD_PLAY_EXTERNAL       = "playExternal";
  public static final String      METHOD_VOLUME              = "volume";
  public static final String      METHOD_VOLUME_UP           = "volumeUp";
  public static final String      METHOD_VOLUME_DOWN         = "volumeDown";
  public static final String      METHOD_MUTE                = "mute";
  public static final String      METHOD_ALLOW_BACKGROUND_PLAYING   = "allowBackgroundPlaying";

  /**
   * Lists every method name that has() accepts and methods() reports; get and set only act on
   * names from this list, so a new command needs an entry here and a branch there.
   */
  public static final String[] METHODS = new String[] {
      METHOD_PLAY,
      METHOD_PAUSE,
      METHOD_STOP,
      METHOD_PLAY_PREVIEW,
      METHOD_STOP_PREVIEW,
      METHOD_SHOW_PREVIEW,
      METHOD_HIDE_PREVIEW,
      METHOD_RESIZE_PREVIEW,
      METHOD_POSITION,
      METHOD_FULLSCREEN,
      METHOD_PLAYING,
      METHOD_CURRENT_POSITION,
      METHOD_DURATION,
      METHOD_DECODERS,
      METHOD_VIDEO,
      METHOD_EVENT,
      METHOD_ORIENTATION,
      METHOD_READY,
      METHOD_ASPECT,
      METHOD_ASPECT_LIST,
      METHOD_PLAY_EXTERNAL,
      METHOD_VOLUME,
      METHOD_VOLUME_UP,
      METHOD_VOLUME_DOWN,
      METHOD_MUTE,
      METHOD_ALLOW_BACKGROUND_PLAYING
  };

  private final MainActivity    mActivity;
  private final ExWebView       mWebView;

  /**
   * Stored by onFullScreen before its window change is posted, so isFullscreen reflects a request
   * immediately.
   */
  private boolean            mFullscreen                 = false;
  /**
   * True while the surface is in front of the web view as a small preview; written inside
   * UI-thread runnables and read by playMain, playPreview and updateSize.
   */
  private boolean            mPreviewMode                = false;
  private boolean            mAllowBackgroundPlaying     = false;

  private final SurfaceView  mSurfaceView;
  /**
   * Replaced on each _play and released by stop, but the reference itself is kept after release.
   */
  private AbstractPlayer     mPlayer                     = null;
  /**
   * The URL actually handed to the player, after proxy rewriting; resume replays it, and
   * onFinished or stop clear it.
   */
  private String             mCurrentPlayUrl             = null;
  /**
   * The URL as the page requested it, before rewriting; playMain and playPreview compare against
   * it to move an open stream between preview and full view instead of restarting it. stop and
   * stopPreview reset it to empty.
   */
  private String             mOpenUrl                    = null;

  /**
   * Name of the JavaScript function set through the event method; onEvent logs an error while it
   * is null or empty.
   */
  private String             mJSPlayerEventFunction      = null;

  public PlayerManager(MainActivity activity, ExWebView webView, SurfaceView surfaceView) {
    mActivity = activity;
    mWebView = webView;
    mSurfaceView = surfaceView;

    // Builds a player from the saved decoder preference with no position, so calls made before the
    // first play have a player to act on.
    mPlayer = AbstractPlayer.init(activity, Preference.getDecoder(), mSurfaceView, this, null);
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public boolean has(String method, String value) {
    // A null method is accepted as a check for the manager itself; value is ignored.
    return method == null || Arrays.asList(METHODS).contains(method);
  }

  @Override
  public String get(String method, String value) {
    // Flags are answered as "1" or "0", numbers as decimal strings and lists as JSON from the
    // player class.
    if (method != null) {
      if (method.equals(METHOD_FULLSCREEN)) {
        return isFullscreen() ? "1" : "0";
      } else if (method.equals(METHOD_VIDEO)) {
        return mPlayer != null ? mPlayer.getPositionJSON() : "";
      } else if (method.equals(METHOD_PLAYING)) { // Обработка play
        return (mPlayer == null || !mPlayer.isPlaying()) ? "0" : "1";
      } else if (method.equals(METHOD_CURRENT_POSITION)) { // Обработка таймера
        return (mPlayer != null ? String.valueOf(mPlayer.getCurrentPosition()) : "0");
      } else if (method.equals(METHOD_DURATION)) { // Обработка таймера
        return (mPlayer != null ? String.valueOf(mPlayer.getDuration()) : "0");
      } else if (method.equals(METHOD_DECODERS)) {
        return AbstractPlayer.getDecodersJSON();
      } else if (method.equals(METHOD_ASPECT)) {
        return String.valueOf(mPlayer.getAspect());
      } else if (method.equals(METHOD_ASPECT_LIST)) {
        return AbstractPlayer.getAspectList();
      } else if (method.equals(METHOD_VOLUME)) {
        return String.valueOf(getVolume());
      } else if (method.equals(METHOD_MUTE)) {
        // Mute is inferred from the music stream volume being zero, not from the stream's mute
        // state.
        return getVolume() == 0 ? "1" : "0";
      } else if (method.equals(METHOD_ALLOW_BACKGROUND_PLAYING)) {
        return isAllowBackgroundPlaying() ? "1" : "0";
      }
    }
    // Reached for a null or unrecognized method.
    return "";
  }

  @Override
  public void set(String method, String value) {
    if (method != null) {
      // Commands in this first group ignore value, except play, which resumes the current stream
      // when value is empty.
      if (method.equals(METHOD_READY)) {
        ready();
      } else if (method.equals(METHOD_PAUSE)) {
        pause();
      } else if (method.equals(METHOD_STOP)) {
        stop();
      } else if (method.equals(METHOD_VOLUME_UP)) {
        adjustVolume(true);
      } else if (method.equals(METHOD_VOLUME_DOWN)) {
        adjustVolume(false);
      } else if (method.equals(METHOD_STOP_PREVIEW)) {
        stopPreview();
      } else if (method.equals(METHOD_SHOW_PREVIEW)) {
        toPreview(null);
      } else if (method.equals(METHOD_HIDE_PREVIEW)) {
        exitPreview();
      } else if (method.equals(METHOD_PLAY)) {
        playMain(value);
      }
      else if (value != null) {
        if (method.equals(METHOD_PLAY_PREVIEW)) {
          playPreview(value);
        } else if (method.equals(METHOD_RESIZE_PREVIEW)) {
          resizePreview(value);
        } else  if (method.equals(METHOD_EVENT)) {
          mJSPlayerEventFunction = value;
        } else if (method.equals(METHOD_ORIENTATION)) {
          setOrientation(value);
        } else if (method.equals(METHOD_ASPECT)) {
          setAspect(Integer.parseInt(value));
        } else if (method.equals(METHOD_FULLSCREEN)) {
          // Only the exact string "1" turns fullscreen on; any other value turns it off.
          onFullScreen(value.equals("1"));
        } else if (method.equals(METHOD_POSITION)) {
          setPosition(Double.valueOf(value));
        } else if (method.equals(METHOD_VIDEO)) {
          if (mPlayer != null) {
            mPlayer.setPositionJson(value);
          }
        } else if (method.equals(METHOD_PLAY_EXTERNAL)) {
          playExternal(value);
        } else if (method.equals(METHOD_VOLUME)) {
          setVolume(Float.valueOf(value));
        } else if (method.equals(METHOD_MUTE)) {
          setMute(value.equals("1"));
        } else if (method.equals(METHOD_ALLOW_BACKGROUND_PLAYING)) {
          setAllowBackgroundPlaying(value.equals("1"));
        }
      }
    }
  }

  @Override
  public String[] methods() {
    return METHODS;
  }
  
  /**
   * Steps the music stream one notch up or down on the UI thread; FLAG_REMOVE_SOUND_AND_VIBRATE
   * keeps the change silent.
   */
  public void adjustVolume(final boolean up) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AudioManager volume = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        volume.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
      }
    });
  }
  
  /**
   * Replays the last URL given to the player, if any, directly on the caller's thread.
   */
  public void resume() {
    if (!TextUtils.isEmpty(mCurrentPlayUrl)) {
      mPlayer.play(mCurrentPlayUrl);
    }
  }

  /**
   * Hands the URL to another app through an ACTION_VIEW intent; any failure, such as no matching
   * activity, is only printed.
   */
  private void playExternal(final String url) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.setDataAndType(Uri.parse(url), "video/*");
          mActivity.startActivity(intent);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Moves an existing preview without restarting playback; coordinates arrive in
   * density-independent units and are scaled to pixels, e.g. w = 320 at density 2.0 gives 640.
   */
  private void resizePreview(String json) {
    final ResizePreviewJson previewJson = Utils.fromJSON(json, ResizePreviewJson.class);

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AbstractPlayer.Position previewPosition = new AbstractPlayer.Position();
        previewPosition.width = (int) (previewJson.w * Utils.getDensityFloat(mActivity));
        previewPosition.height = (int) (previewJson.h * Utils.getDensityFloat(mActivity));
        previewPosition.left = (int) (previewJson.x * Utils.getDensityFloat(mActivity));
        previewPosition.top = (int) (previewJson.y * Utils.getDensityFloat(mActivity));
        // Aspect mode 1 is used for every preview, as in playPreview.
        mPlayer.setAspect(1);
        mPlayer.setPosition(previewPosition);
      }
    });
  }

  /**
   * Three cases: an empty URL resumes the current player; the URL already open in preview is just
   * brought back to full view; otherwise any preview is stopped and the URL starts full view with
   * no position.
   */
  private void playMain(String url) {
    if (TextUtils.isEmpty(url)) {
      play();
    } else if (mOpenUrl != null && mOpenUrl.equals(url) && mPreviewMode) {
      exitPreview();
    } else {
      if (mPreviewMode) {
        stopPreview();
      }
      play(url, null);
    }
  }

  /**
   * Brings the surface above the web view and marks preview mode; a null position, as sent by
   * showPreview, keeps the player's current geometry.
   */
  private void toPreview(final AbstractPlayer.Position position) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (position != null) {
          mPlayer.setPosition(position);
        }
        mSurfaceView.bringToFront();
        mPreviewMode = true;
      }
    });

  }

  /**
   * Puts the web view back in front and gives the player a null position, the same value a
   * full-view play starts with.
   */
  private void exitPreview() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebView.bringToFront();
        mPreviewMode = false;
        mPlayer.setPosition(null);
      }
    });
  }

  /**
   * Runs stop on the UI thread, so it releases inline; clearing mOpenUrl makes a later request for
   * the same URL start a fresh play.
   */
  private void stopPreview() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        stop();
        mWebView.bringToFront();
        mPreviewMode = false;
        mOpenUrl = "";
      }
    });
  }

  /**
   * If the requested URL is open and not yet in preview, the running stream is only moved into the
   * preview rectangle; otherwise, including the same URL already in preview, it is started at that
   * rectangle. Coordinates are scaled from dp to pixels as in resizePreview.
   */
  private void playPreview(String json) {
    final PlayPreviewJson previewJson = Utils.fromJSON(json, PlayPreviewJson.class);
    final AbstractPlayer.Position position = new AbstractPlayer.Position();
    position.width = (int) (previewJson.w * Utils.getDensityFloat(mActivity));
    position.height = (int) (previewJson.h * Utils.getDensityFloat(mActivity));
    position.left = (int) (previewJson.x * Utils.getDensityFloat(mActivity));
    position.top = (int) (previewJson.y * Utils.getDensityFloat(mActivity));
    setAspect(1);
    if (mOpenUrl != null && mOpenUrl.equals(previewJson.url) && !mPreviewMode) {
      toPreview(position);
    } else {
      // play is called from inside this UI runnable, so its own posts run afterwards and
      // mPreviewMode is already true when _play's runnable builds the player.
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          play(previewJson.url, position);
          mSurfaceView.bringToFront();
          mPreviewMode = true;
        }
      });
    }
  }

  /**
   * From Android M the mute uses ADJUST_MUTE or ADJUST_UNMUTE, earlier versions use setStreamMute;
   * flags 0 shows no volume UI.
   */
  public void setMute(final boolean mute) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,0);
        } else {
          am.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
      }
    });
  }

  /**
   * Resumes the current player without changing its URL; on the main thread it runs inline,
   * otherwise it is posted.
   */
  public void play() {
    Log.d(NAME, "play");
    if (Looper.myLooper() == Looper.getMainLooper()) {
      mPlayer.play();
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPlayer.play();
        }
      });
    }
  }

  public void pause() {
    Log.d(NAME, "pause");
    if (Looper.myLooper() == Looper.getMainLooper()) {
      mPlayer.pause();
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPlayer.pause();
        }
      });
    }
  }

  /**
   * Routes a page URL to _play, rewriting it for the local proxy service when that service is
   * loaded; the proxy query value selects the mode. Any parse or encoding exception is printed and
   * nothing is played.
   */
  public void play(final String url, AbstractPlayer.Position position) {
    Log.d(NAME, "play = " + url);
    // Set on the UI thread, so after a stopPreview posted before this call, which clears mOpenUrl
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mOpenUrl = url;
      }
    });
    try {
      URI urlCreator = URI.parse(url);
      String tbproxy = urlCreator.popQuery("proxy", "1");
      // Local files skip the proxy and always pass force_sw as true.
      if (urlCreator.scheme().equals("file")) {
        _play(url, true, position);
      } else {
        // A type=audio query makes _play swap a hardware decoder preference for software.
        boolean force_sw = urlCreator.getQuery("type", "none").equals("audio");
        if (ProxyService.isLoaded) {
          // indexOf > 0 needs ".torrent" after the path's first character; the whole URL is
          // URL-encoded into the torrent endpoint's url parameter, with force_sw true.
          if (urlCreator.path() != null && urlCreator.path().indexOf(".torrent") > 0) {
            _play(String.format("http://127.0.0.1:8081/tbtorrent?url=%s", URLEncoder.encode(urlCreator.toString(), "UTF-8")), true, position);
            return;
          }
          // Mode 1, also used when the parameter is absent, wraps the stream in the proxy's tbplay
          // endpoint; every ".m3u8" is stripped from the source first, e.g. host/x.m3u8 is encoded
          // as host/x, and Jelly Bean or later gets the endpoint with the .m3u8 suffix.
          if (tbproxy == null || tbproxy.equals("1")) {
            String newUri = String.format(Utils.isJellyBeanOrLater() ? "http://127.0.0.1:8081/tbplay.m3u8?url=%s" : "http://127.0.0.1:8081/tbplay?url=%s", URLEncoder.encode(urlCreator.toString().replace(".m3u8", ""), "UTF-8"));
            _play(newUri, force_sw, position);
            return;
          } else if (tbproxy.equals("2")) {
            urlCreator.addParam("tbproxy", urlCreator.location());
            urlCreator.setLocation("127.0.0.1:8081");
            _play(urlCreator.toString(), force_sw, position);
            return;
          }
        }
        // Reached when the proxy service is not loaded or the mode is neither 1 nor 2.
        _play(urlCreator.toString(), force_sw, position);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Every play builds a new player: the old one is released, a new one is made with the chosen
   * decoder, the previous player and the target position, then playback starts. force_sw only
   * changes a "hardware" preference, which becomes "software"; any other preference is kept.
   */
  public void _play(final String url, final boolean force_sw, final AbstractPlayer.Position position) {
    Log.d(NAME, "_play " + url);
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Recorded so resume can replay this exact rewritten URL.
        mCurrentPlayUrl = url;
        if (mPlayer != null) {
          mPlayer.release();
        }
        mPlayer = AbstractPlayer.init(mActivity, force_sw && Preference.getDecoder().equals("hardware") ?
            "software" : Preference.getDecoder(), mPlayer, mSurfaceView, PlayerManager.this, position);
        mPlayer.setPosition(position);
        mPlayer.play(mCurrentPlayUrl);
      }
    });
  }

  /**
   * Releases the player but keeps the reference; mCurrentPlayUrl is cleared only when the player
   * was not playing at call time, so resume after stopping a running stream plays it again.
   */
  public void stop() {
    Log.d(NAME, "stop");
    if (!mPlayer.isPlaying()) {
      mCurrentPlayUrl = null;
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      if (mPlayer != null) {
        mPlayer.release();
        mOpenUrl = "";
      }
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPlayer != null)  {
            mPlayer.release();
            mOpenUrl = "";
          }
        }
      });
    }
  }

  /**
   * Hands the raw value to the activity on the UI thread.
   */
  private void setOrientation(final String value) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mActivity.setOrientation(value);
      }
    });
  }

  public boolean isFullscreen() {
    return mFullscreen;
  }

  public boolean isAllowBackgroundPlaying() {
    return mAllowBackgroundPlaying;
  }

  /**
   * Stored here and applied to the current player at once, on the caller's thread.
   */
  public void setAllowBackgroundPlaying(boolean allowBackgroundPlaying) {
    mAllowBackgroundPlaying = allowBackgroundPlaying;
    mPlayer.mAudioOnly = allowBackgroundPlaying;
  }

  /**
   * The flag is stored synchronously, then the window is updated on the UI thread: entering adds
   * FLAG_FULLSCREEN, stretches the player to the whole display and hides the system bars with
   * immersive sticky flags; leaving clears them but does not resize the player.
   */
  @SuppressLint("NewApi")
  public void onFullScreen(boolean fullscreen) {
    Log.d(NAME, "onFullScreen = " + fullscreen);
    // Установим полноэкранный статус
    mFullscreen = fullscreen;

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
        if (isFullscreen()) {
          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
          attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mActivity.getWindow().setAttributes(attrs);
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // From KitKat the real display size, including areas behind system bars, is used; earlier
        // versions use getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          display.getRealSize(size);
        }
        else {
          display.getSize(size);
        }
        if (isFullscreen()) {
          mPlayer.resize(0, 0, size.x, size.y);
        }
        View decor = mActivity.getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);

        if (isFullscreen()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_FULLSCREEN    
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          }
          else {
            content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
          }
        }
        else {
          content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
      }
    });
  }

  /**
   * Forwards the numeric value of the position method to the player on the caller's thread and
   * does nothing without a player.
   */
  public void setPosition(double position) {
    if (mPlayer != null) {
      mPlayer.setPosition(position);
    }
  }

  private void setAspect(final int aspect) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mPlayer.setAspect(aspect);
      }
    });
  }

  private void ready() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mActivity.ready();
      }
    });
  }

  /**
   * Calls the registered JavaScript function with the player name and event placed before the
   * event values.
   */
  @Override
  public void onEvent(AbstractPlayer player, String event, Object... values) {
    if (mJSPlayerEventFunction != null && !mJSPlayerEventFunction.isEmpty()) {
      mWebView.jsFunction(mJSPlayerEventFunction, Utils.prepend(values, player.getPlayerName(), event));
    } else {
      Log.e(NAME, "Player event function is not set!");
    }
  }

  /**
   * Makes the web view transparent while a player prepares, so the video surface behind it shows
   * through.
   */
  @Override
  public void onPrepare() {
    mWebView.enableTransparent(true);
  }

  @Override
  public void onStart() {

  }

  /**
   * Restores the opaque web view and forgets the URL, so resume does nothing afterwards.
   */
  @Override
  public void onFinished() {
    mWebView.enableTransparent(false);
    mCurrentPlayUrl = null;
  }

  /**
   * The pause flag is passed on only outside preview mode; in preview it is always false.
   */
  public void updateSize(boolean pauseAtOutPreview) {
    mPlayer.updateVideoSize(pauseAtOutPreview && !mPreviewMode);
  }

  public void updateSize() {
    updateSize(false);
  }
  
  /**
   * Returns the percent of the music stream's maximum, e.g. level 7 of 15 gives about 46.67.
   */
  public float getVolume() {
    AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    return 100f * am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * Inverse of getVolume, truncated to a whole step: 50 with a maximum of 15 gives 7.5, set as 7.
   */
  public void setVolume(float value) {
    AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    int target = (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value / 100.0f);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
  }

  /**
   * Shape of the playPreview value: a stream URL plus x, y, h and w in density-independent units,
   * scaled by display density before use.
   */
  public static class PlayPreviewJson {
    public final String url;
    public final int    x;
    public final int    y;
    public final int    h;
    public final int    w;

    public PlayPreviewJson(String url, int x, int y, int h, int w) {
      this.url = url;
      this.x = x;
      this.y = y;
      this.h = h;
      this.w = w;
    }
  }

  /**
   * Same rectangle as PlayPreviewJson without the URL, parsed by resizePreview.
   */
  public static class ResizePreviewJson {
    public final int    x;
    public final int    y;
    public final int    h;
    public final int    w;

    public ResizePreviewJson(int x, int y, int h, int w) {
      this.x = x;
      this.y = y;
      this.h = h;
      this.w = w;
    }
  }
}
