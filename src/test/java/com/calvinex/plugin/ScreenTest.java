/*
 * Checks how input and device state reach the page. Keys dispatched to the activity must show up
 * as key-code scripts, and volume keys also move the music stream. Back only finishes the activity
 * when the page has set canFinish, and the settings menu item sends a key. The last two tests
 * check the wake lock across stop and start, and that turning to landscape resizes the video view
 * to the screen.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class ScreenTest extends AppTest {
    /**
     * The script fragment that sets a key code on the event handed to the page. The checks look
     * for it in the scripts sent.
     */
    private static String keyDown(int keyCode) {
        return "e.keyCode=e.which=" + keyCode + ";";
    }

    @Test
    public void remoteAndMediaKeysReachThePage() {
        start();
        int[] keys = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_F1,
                KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_ENVELOPE,
                KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD};
        // For each key, the key-down must reach the page. A key-up of an unrelated key (F2) must
        // not replace it in the next script read.
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertTrue(script().contains(keyDown(key)));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
            assertTrue(script().contains(keyDown(key)));
        }
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = 5;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Starting from 5, volume up gives 6 and volume down gives 5 again. Both keys are still
        // passed on to the page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(script().contains(keyDown(KeyEvent.KEYCODE_VOLUME_UP)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(script().contains(keyDown(KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backFinishesOnlyWhenThePageAllows() {
        start();
        // With canFinish at 0, back leaves the activity open and reaches the page as key code 8.
        tbplayer.set("system", "canFinish", "0");
        assertEquals("0", tbplayer.get("system", "canFinish", null));
        back();
        assertFalse(activity.isFinishing());
        assertTrue(script().contains(keyDown(8)));
        tbplayer.set("system", "canFinish", "1");
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsMenuItemSendsSpace() {
        start();
        // Clicking the settings menu item reaches the page as key code 32.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertTrue(script().contains(keyDown(32)));
    }

    @Test
    public void wakeLockIsHeldFromStartToStop() {
        start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Screen lock is turned on before the pause and stop. The stop releases the wake lock and
        // the start takes it again.
        activity.mSystemManager.setScreenLock(true);
        controller.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rotationResizesTheVideo() {
        start();
        // "+land" switches the qualifiers to landscape, and configurationChange hands the new
        // configuration to the activity. The video must then fill the real landscape size.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        SurfaceView video = activity.findViewById(R.id.video_view);
        assertTrue(size.x > size.y);
        assertEquals(size.x, video.getLayoutParams().width);
        assertEquals(size.y, video.getLayoutParams().height);
    }
}
