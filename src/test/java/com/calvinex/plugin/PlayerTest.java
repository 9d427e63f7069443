/*
 * Drives the player through the tbplayer bridge the way the page does, with set and get calls on
 * "player", and checks the Android side of each call. The checks cover the data sources opened,
 * the scripts sent back to the page, the video view's layout params, the window flags, the
 * requested orientation and the music stream volume. Every test starts the app first. Many follow
 * a bridge call with idle() so that main-looper work is done before anything is read.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTest {
    /**
     * STREAM carries proxy=0, and OPENED is what the player is expected to open for it: the proxy
     * parameter is dropped and nothing else changes.
     */
    private static final String STREAM = "http://media-server.example/live/news.m3u8?proxy=0";
    private static final String OPENED = "http://media-server.example/live/news.m3u8";
    private SurfaceView video() {
        return activity.findViewById(R.id.video_view);
    }

    /**
     * Joins margins and size into one string so that a failure shows all four numbers at once.
     */
    private void assertBox(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(left + "," + top + "," + width + "," + height,
                params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);
    }

    /**
     * getRealSize includes the system bars, and the fullscreen box is expected to match that size
     * rather than the app window.
     */
    private Point screen() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    private MediaPlayer mediaPlayer() {
        // The player manager holds a wrapper in its mPlayer field, and that wrapper holds the
        // MediaPlayer in its own mPlayer field. Reflection reaches both, so renaming either field
        // breaks every test that compares players.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity.mPlayerManager, "mPlayer"), "mPlayer");
    }

    @Test
    public void playPauseResumeAndStop() throws Exception {
        start();
        // Sets the page function the player calls back as (decoder, state), as the first script
        // shows.
        tbplayer.set("player", "event", "onPlayer");
        tbplayer.set("player", "play", STREAM);
        assertEquals("onPlayer(\"hardware\",\"started\")", scriptsUntil("started").get(0));
        assertEquals(DataSource.toDataSource(OPENED), opened.get(0));
        assertEquals("1", player("playing"));
        assertEquals("600.0", player("duration"));
        tbplayer.set("player", "position", "30");
        // Lets the main looper run the seek before the position is read. The check allows half a
        // second of drift.
        idle();
        assertEquals(30.0, Double.parseDouble(player("currentPosition")), 0.5);

        tbplayer.set("player", "pause", null);
        assertEquals("0", player("playing"));
        assertEquals("onPlayer(\"hardware\",\"paused\")", script());
        // An empty URL resumes the paused stream. Playing goes back to 1, and the final check
        // shows nothing was opened a second time.
        play("");
        assertEquals("1", player("playing"));
        tbplayer.set("player", "stop", null);
        assertEquals("0", player("playing"));
        assertEquals(1, opened.size());
    }

    @Test
    public void audioFallsBackToTheDecoderThereIs() {
        start();
        play("http://media-server.example/radio.mp3?proxy=0&type=audio");
        // Only proxy=0 is removed; type=audio reaches the opened source unchanged.
        assertEquals(DataSource.toDataSource("http://media-server.example/radio.mp3?type=audio"), opened.get(0));
        assertEquals("1", player("playing"));
        // For this audio stream the decoder list holds hardware alone.
        assertEquals("[\"hardware\"]", player("decoders"));
    }

    @Test
    public void pauseOfTheAppStopsAndResumeReplays() {
        start();
        play(STREAM);
        // An app pause stops playback and the resume reopens the stream, so two sources have been
        // opened by now.
        controller.pause();
        assertEquals("0", player("playing"));
        controller.resume();
        idle();
        assertEquals("1", player("playing"));
        assertEquals(2, opened.size());

        // A stream the page paused is not replayed
        tbplayer.set("player", "pause", null);
        controller.pause().resume();
        idle();
        assertEquals("0", player("playing"));
        assertEquals(2, opened.size());
    }

    @Test
    public void backgroundPlayingKeepsPlaying() {
        start();
        play(STREAM);
        tbplayer.set("player", "allowBackgroundPlaying", "1");
        assertEquals("1", player("allowBackgroundPlaying"));
        // With background playing on, even a pause followed by a stop leaves playing at 1.
        controller.pause().stop();
        assertEquals("1", player("playing"));
    }

    @Test
    public void theVideoBoxAndItsAspect() {
        start();
        play(STREAM);
        tbplayer.set("player", "video", "{\"left\":100,\"top\":50,\"width\":800,\"height\":600}");
        assertEquals("{\"left\":100,\"top\":50,\"width\":800,\"height\":600}", player("video"));
        assertBox(100, 50, 800, 600);
        assertEquals("[\"fit\",\"fill\"]", player("aspectList"));

        // Gives the shadow a 1600x900 picture so the aspect modes have a 16:9 shape to fit.
        ReflectionHelpers.setField(shadowOf(mediaPlayer()), "videoWidth", 1600);
        ReflectionHelpers.setField(shadowOf(mediaPlayer()), "videoHeight", 900);
        // Aspect 0 is "fit", the first entry of aspectList. The picture scaled to a width of 800
        // is 800*900/1600 = 450 high, centred in 600, so top = 50 + (600 - 450) / 2 = 125.
        tbplayer.set("player", "aspect", "0");
        assertBox(100, 125, 800, 450);
        // Aspect 1 ("fill") stretches the picture back over the whole 800x600 box.
        tbplayer.set("player", "aspect", "1");
        assertEquals("1", player("aspect"));
        assertBox(100, 50, 800, 600);
    }

    @Test
    public void fullscreenAndOrientation() {
        start();
        play(STREAM);
        // Fullscreen sets FLAG_FULLSCREEN and makes the box cover the real screen. Setting it to 0
        // clears the flag again.
        tbplayer.set("player", "fullscreen", "1");
        assertEquals("1", player("fullscreen"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertBox(0, 0, screen().x, screen().y);
        tbplayer.set("player", "fullscreen", "0");
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        tbplayer.set("player", "orientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        tbplayer.set("player", "orientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        tbplayer.set("player", "orientation", "sensor");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void previewsPlayInABoxGivenInDp() {
        // hdpi has a density of 1.5, so the preview box given in dp (10, 20, 320, 180) becomes 15,
        // 30, 480, 270 in pixels.
        RuntimeEnvironment.setQualifiers("hdpi");
        start();
        String preview = "{\"url\":\"" + STREAM + "\",\"x\":10,\"y\":20,\"w\":320,\"h\":180}";
        tbplayer.set("player", "playPreview", preview);
        idle();
        assertBox(15, 30, 480, 270);
        assertEquals("1", player("playing"));
        // A preview reports aspect 1, the fill mode.
        assertEquals("1", player("aspect"));
        // While previewing, the video view sits at child index 2 of its parent.
        assertSame(video(), ((ViewGroup) video().getParent()).getChildAt(2));

        // The resize is in dp as well: 160x90 times 1.5 gives 240x135.
        tbplayer.set("player", "resizePreview", "{\"x\":0,\"y\":0,\"w\":160,\"h\":90}");
        idle();
        assertBox(0, 0, 240, 135);
        tbplayer.set("player", "hidePreview", null);
        // Hiding the preview returns the video box to the full screen.
        idle();
        assertBox(0, 0, screen().x, screen().y);
        tbplayer.set("player", "showPreview", null);
        idle();
        assertSame(video(), ((ViewGroup) video().getParent()).getChildAt(2));
        tbplayer.set("player", "stopPreview", null);
        idle();
        assertEquals("0", player("playing"));
    }

    @Test
    public void mainPlaybackOfThePreviewedStreamKeepsIt() throws InterruptedException {
        start();
        tbplayer.set("player", "playPreview", "{\"url\":\"" + STREAM + "\",\"x\":10,\"y\":20,\"w\":320,\"h\":180}");
        idle();
        MediaPlayer previewed = mediaPlayer();
        // Playing the stream already in preview keeps its MediaPlayer and source. Nothing is
        // opened a second time, and the box grows to the full screen.
        play(STREAM);
        assertSame(previewed, mediaPlayer());
        assertEquals(1, opened.size());
        assertBox(0, 0, screen().x, screen().y);

        // Previewing the stream that main playback already has leaves the same player in place.
        tbplayer.set("player", "playPreview", "{\"url\":\"" + STREAM + "\",\"x\":10,\"y\":20,\"w\":320,\"h\":180}");
        idle();
        assertSame(previewed, mediaPlayer());
        String other = "http://media-server.example/live/sport.m3u8?proxy=0";
        // The page calls from the web view's own thread
        Thread page = new Thread(() -> tbplayer.set("player", "play", other));
        page.start();
        // After the join, idle runs the main looper so the switch to the other stream is finished
        // before the player is read.
        page.join();
        idle();
        MediaPlayer main = mediaPlayer();
        assertNotSame(previewed, main);
        assertEquals(2, opened.size());
        assertEquals("1", player("playing"));
        // Previewing the stream that main playback is showing keeps the main player instead of
        // opening one for the preview.
        tbplayer.set("player", "playPreview", "{\"url\":\"" + other + "\",\"x\":10,\"y\":20,\"w\":320,\"h\":180}");
        idle();
        assertSame(main, mediaPlayer());
    }

    @Test
    public void playExternalHandsTheVideoToAnotherApp() {
        start();
        tbplayer.set("player", "playExternal", OPENED);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals(OPENED, intent.getDataString());
    }

    @Test
    public void volumeInPercentOfTheMusicStream() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The shadow's music stream has 15 steps, and the percent values below are worked against
        // that.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // 50% of 15 is 7.5, and the stream lands on 7. Read back, 7 / 15 * 100 gives 46.666668 as
        // a float.
        tbplayer.set("player", "volume", "50");
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("46.666668", player("volume"));
        // volumeUp and volumeDown each move the stream one step: 7 to 8 and back to 7.
        tbplayer.set("player", "volumeUp", null);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tbplayer.set("player", "volumeDown", null);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tbplayer.set("player", "mute", "1");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A volume of 0 is reported as mute 1.
        tbplayer.set("player", "volume", "0");
        assertEquals("1", player("mute"));
    }
}
