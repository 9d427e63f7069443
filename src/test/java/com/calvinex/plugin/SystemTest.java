/*
 * Checks the "system" bridge calls: toasts, and intents for share, links, settings, phone calls
 * and installs. It also covers the web view cache, downloading an update, posting a report to a
 * local server and mailing a status report, plus two Utils helpers. started() idles the main
 * looper before reading the next started activity. The update and status tests poll for that
 * activity with a time limit.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.calvinex.plugin.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SystemTest extends AppTest {
    /**
     * Runs posted main-looper work first, so an activity started from a bridge call is seen.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void alertShowsAToastUnlessEmpty() {
        start();
        tbplayer.set("system", "alert", "Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // An empty alert shows no toast, so the count stays at 1.
        tbplayer.set("system", "alert", "");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareOpenUrlAndSettingsStartTheirScreens() {
        start();
        tbplayer.set("system", "share", "Watch this");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Watch this", share.getStringExtra(Intent.EXTRA_TEXT));

        tbplayer.set("system", "openUrl", "https://example.org/help");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        tbplayer.set("system", "systemSettings", null);
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    @Test
    public void callNeedsThePermission() {
        start();
        // With CALL_PHONE denied nothing starts. Once granted, ACTION_CALL is started with a tel:
        // URI in which # is encoded as %23.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        tbplayer.set("system", "call", "*100#");
        assertNull(started());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tbplayer.set("system", "call", "*100#");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*100%23", call.getDataString());
    }

    @Test
    public void clearCacheClearsTheWebViewCache() {
        start();
        tbplayer.set("system", "clearCache", null);
        assertTrue(page().wasClearCacheCalled());
    }

    @Test
    public void updateDownloadsWithProgressThenInstalls() throws Exception {
        start();
        byte[] apk = new byte[5000];
        // serve answers 200 with a 5000-byte body, and the update URL is built on the URL it
        // returns.
        String url = serve(200, apk);
        tbplayer.set("system", "update", url + "plugin.apk");
        // Events are collected up to "complete". The first is a progress event, and the one just
        // before "complete" is progress 100.
        List<String> events = scriptsUntil("\"complete\"");
        assertTrue(events.get(0).contains("[\"progress\","));
        assertTrue(events.get(events.size() - 2).contains("[\"progress\",100]"));
        File file = new File(Environment.getExternalStorageDirectory(), "plugin.apk");
        // Polls for up to five seconds until the install activity appears.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        Intent install = started();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.length, file.length());

        // With the server stopped, the first event reported for the update carries "error".
        server.stop(0);
        tbplayer.set("system", "update", url + "plugin.apk");
        assertTrue(scriptsUntil("\"update\"").get(0).contains("[\"error\"]"));
    }

    @Test
    public void sendReportPostsTheReportAndSaysHowItWent() throws Exception {
        start();
        // A 200 answer gives code 0 with the body as message. The posted report contains "Linux
        // version".
        assertEquals("{\"code\":0,\"message\":\"stored\"}",
                tbplayer.get("system", "sendReport", serve(200, "stored".getBytes(StandardCharsets.UTF_8))));
        assertTrue(received.get(0).contains("Linux version"));
        // Each serve comes after the previous server is stopped. 202 gives code 1, and 500 gives
        // code 2 with the message left unchecked.
        server.stop(0);
        assertEquals("{\"code\":1,\"message\":\"queued\"}",
                tbplayer.get("system", "sendReport", serve(202, "queued".getBytes(StandardCharsets.UTF_8))));
        server.stop(0);
        String failed = tbplayer.get("system", "sendReport", serve(500, "broken".getBytes(StandardCharsets.UTF_8)));
        assertTrue(failed, failed.startsWith("{\"code\":2,"));
    }

    @Test
    public void sendStatusMailsTheReport() throws Exception {
        start();
        // A known ANDROID_ID lets the subject be checked: the id in upper case.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9f3e77a1");
        tbplayer.set("system", "sendStatus", "channel 5 freezes");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Polls for up to 20 seconds, idling the main looper each round, until the chooser starts.
        // The progress dialog is closed by then.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail goes to the default report address and carries a non-empty attached file.
        assertArrayEquals(new String[]{Constants.DEFAULT_EMAIL_REPORT}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("9F3E77A1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Addition params: channel 5 freezes"));
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void tvIdIsTheBlowfishOfDateAndSerial() throws Exception {
        // Fixes Build.SERIAL so the plaintext of the TV id is known.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ab12cd");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("FDR01082015".getBytes(StandardCharsets.UTF_8), "Blowfish"));
        // Prefixing "10" makes BigInteger.toByteArray start with a 0x10 byte. That keeps any
        // leading zero bytes of the hex and avoids a sign byte, and the decryption skips that
        // first byte.
        byte[] encrypted = new java.math.BigInteger("10" + Utils.getTVID(), 16).toByteArray();
        String text = new String(cipher.doFinal(encrypted, 1, encrypted.length - 1), StandardCharsets.UTF_8);
        // The plaintext is today's date as ddMMyy followed by the serial in upper case, so
        // "ab12cd" ends the text as "AB12CD".
        assertEquals(new SimpleDateFormat("ddMMyy").format(new Date()) + "AB12CD", text);
    }

    @Test
    public void md5KeepsItsLeadingZeros() {
        // The expected digest begins with 0, so a hex conversion that dropped leading zeros would
        // give 31 characters and fail.
        assertEquals("0faf01559c2393ccbae03e4946571e93", Utils.getMD5Sum("channel 38"));
    }
}
