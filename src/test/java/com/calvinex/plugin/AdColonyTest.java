/*
 * Checks the ad namespace through the bridge: the page registers a callback name, a show request
 * made off the main thread reports started then finished, and pausing and resuming the activity
 * makes the namespace announce a filled ad.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class AdColonyTest extends AppTest {
    @Test
    public void theFilledInterstitialShowsAndTheNextResumeRequestsAnother() throws Exception {
        start();
        tbplayer.set("adcolony", "callback", "onAd");
        assertEquals("onAd", tbplayer.get("adcolony", "callback", null));
        // The page calls from its own thread
        Thread page = new Thread(() -> tbplayer.set("adcolony", "show", ""));
        page.start();
        page.join();
        assertEquals(Arrays.asList("onAd(\"started\")", "onAd(\"finished\")"), scriptsUntil("finished"));
        controller.pause().resume();
        assertEquals("onAd(\"filled\")", script());
    }
}
