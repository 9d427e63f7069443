/*
 * Checks the proxy side of the bridge. Get calls on "proxy" read its statistics and settings, and
 * set calls prepare, stop, remove and clear cached streams. The cache is read back as a JSON list
 * and compared with strings built by prepare(). One test stops ProxyService between starts to see
 * what the cache keeps. The last test checks which URL the player opens for each proxy mode.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvinex.plugin.utils.Preference;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;

public class ProxyTest extends AppTest {
    private static final String A = "http://media-server.example/live/a.m3u8";
    private static final String B = "http://media-server.example/live/b.m3u8";

    private String proxy(String method) {
        return tbplayer.get("proxy", method, null);
    }

    /**
     * Builds one cache entry as the proxy lists it, with state "started" or "stopped".
     */
    private static String prepare(String url, boolean started) {
        return "{\"url\":\"" + url + "\",\"state\":\"" + (started ? "started" : "stopped") + "\"}";
    }

    @Test
    public void proxyAnswersFromTheLoadedLibrary() {
        start();
        assertTrue(tbplayer.has("proxy", null, null));
        assertEquals("0", proxy("average"));
        assertEquals("0", proxy("bandwidth"));
        assertEquals("0", proxy("buffer_current"));
        assertEquals("0", proxy("buffer_max"));
        assertEquals("[]", proxy("bandwidths"));
        assertEquals("[]", proxy("chunks"));
        assertEquals("[]", proxy("errors"));
        assertEquals("stand-in", proxy("version_name"));
        assertEquals("0", proxy("version_code"));
        // The ignoreQuerys comma list is stored and read back exactly as given.
        tbplayer.set("proxy", "ignoreQuerys", "token,sid");
        assertEquals("token,sid", proxy("ignoreQuerys"));
    }

    @Test
    public void preparesOneOrAll() {
        start();
        tbplayer.set("proxy", "clear", null);
        tbplayer.set("proxy", "prepare", A);
        tbplayer.set("proxy", "prepare", B);
        // The cache lists the newest prepare first, so B comes before A.
        assertEquals("[" + prepare(B, true) + "," + prepare(A, true) + "]", proxy("cache"));
        tbplayer.set("proxy", "stopPrepare", A);
        assertEquals("[" + prepare(B, true) + "," + prepare(A, false) + "]", proxy("cache"));
        // An empty URL stops every prepare, and a null URL to prepare restarts all entries.
        tbplayer.set("proxy", "stopPrepare", "");
        assertEquals("[" + prepare(B, false) + "," + prepare(A, false) + "]", proxy("cache"));
        tbplayer.set("proxy", "prepare", null);
        assertEquals("[" + prepare(B, true) + "," + prepare(A, true) + "]", proxy("cache"));
        // removePrepare drops only the named entry.
        tbplayer.set("proxy", "removePrepare", A);
        assertEquals("[" + prepare(B, true) + "]", proxy("cache"));
        tbplayer.set("proxy", "clear", null);
        assertEquals("[]", proxy("cache"));
    }

    @Test
    public void preparesStartWithTheAppWhenSetTo() {
        start();
        tbplayer.set("proxy", "clear", null);
        tbplayer.set("proxy", "prepare", A);
        tbplayer.set("proxy", "stopPrepare", "");
        // After the service stops and the app starts again, the entry is kept but stays stopped.
        // Setting autostart_hls_cache to 1 makes it start with the app.
        ProxyService.stop();
        start();
        assertEquals("[" + prepare(A, false) + "]", proxy("cache"));

        ProxyService.stop();
        Preference.setSetting("autostart_hls_cache", "1");
        start();
        assertEquals("[" + prepare(A, true) + "]", proxy("cache"));
    }

    private void assertOpens(String expected, String url) {
        play(url);
        assertEquals(DataSource.toDataSource(expected), opened.get(opened.size() - 1));
    }

    @Test
    public void playGoesThroughTheProxy() throws Exception {
        start();
        // A .m3u8 URL with no proxy parameter goes through tbplay.m3u8 with the extension dropped
        // and the query kept. So .../live/a.m3u8?t=1 becomes url=.../live/a?t=1, URL-encoded.
        assertOpens("http://127.0.0.1:8081/tbplay.m3u8?url=" + URLEncoder.encode("http://media-server.example/live/a?t=1", "UTF-8"),
                "http://media-server.example/live/a.m3u8?t=1");
        // proxy=1 takes the same route, and the parameter itself is removed.
        assertOpens("http://127.0.0.1:8081/tbplay.m3u8?url=" + URLEncoder.encode("http://media-server.example/live/a", "UTF-8"),
                "http://media-server.example/live/a.m3u8?proxy=1");
        // A torrent goes through tbtorrent even with proxy=0.
        assertOpens("http://127.0.0.1:8081/tbtorrent?url=" + URLEncoder.encode("http://media-server.example/films/f.torrent", "UTF-8"),
                "http://media-server.example/films/f.torrent?proxy=0");
        // proxy=2 keeps the path and query on the local port and adds tbproxy with the original
        // host:port, the colon encoded as %3A.
        assertOpens("http://127.0.0.1:8081/live/a.m3u8?t=1&tbproxy=media-server.example%3A8080",
                "http://media-server.example:8080/live/a.m3u8?t=1&proxy=2");
        // proxy=0 on an m3u8 URL opens it directly, with only the proxy parameter removed.
        assertOpens("http://media-server.example/live/a.m3u8?t=1", "http://media-server.example/live/a.m3u8?proxy=0&t=1");
        // A file URL is opened as given, proxy=1 included.
        assertOpens("file:///sdcard/Movies/a.mp4?proxy=1", "file:///sdcard/Movies/a.mp4?proxy=1");
    }
}
