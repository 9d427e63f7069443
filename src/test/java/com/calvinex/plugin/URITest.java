/*
 * Checks that URI parses a URL into scheme, location, host, path and decoded query, takes out a
 * parameter, and writes the URL back. It also builds a URL from parts and expects a bare path to
 * be refused.
 */
package com.calvinex.plugin;

import static org.junit.Assert.assertEquals;

import com.calvinex.plugin.uri.URI;

import org.junit.Test;

public class URITest {
    @Test
    public void parsesAndRebuildsUrls() {
        URI uri = URI.parse("http://tv.media-server.example:8080/live/a.m3u8?proxy=2&title=a%20b%26c#t=5");
        assertEquals("http", uri.scheme());
        assertEquals("tv.media-server.example:8080", uri.location());
        assertEquals("tv.media-server.example", uri.host());
        assertEquals("/live/a.m3u8", uri.path());
        assertEquals("a b&c", uri.getQuery("title", null));
        // The first pop returns "2" and removes proxy, so the second pop falls back to the default
        // "1".
        assertEquals("2", uri.popQuery("proxy", "1"));
        assertEquals("1", uri.popQuery("proxy", "1"));
        // The written query has proxy gone, encodes the space as '+', and keeps the ampersand
        // escaped.
        assertEquals("http://tv.media-server.example:8080/live/a.m3u8?title=a+b%26c#t=5", uri.toString());

        URI file = URI.parse("file:///sdcard/Movies/a.torrent");
        assertEquals("file", file.scheme());
        assertEquals("/sdcard/Movies/a.torrent", file.path());
        assertEquals("file:///sdcard/Movies/a.torrent", file.toString());
    }

    @Test
    public void buildsUrls() {
        URI uri = new URI();
        uri.setScheme("http");
        uri.setLocation("[::1]:8080");
        // The host keeps the square brackets of an IPv6 literal and drops the port.
        assertEquals("[::1]", uri.host());
        uri.setLocation("media-server.example");
        uri.setPath("middleware");
        uri.addParam("os", "android");
        uri.addParam("q", "a&b=c");
        assertEquals("media-server.example", uri.host());
        // The path set without a leading slash comes out with one, and '&' and '=' inside a value
        // are percent-encoded.
        assertEquals("http://media-server.example/middleware?os=android&q=a%26b%3Dc", uri.toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesWhatIsNoUrl() {
        // A path with no scheme is not a URL, so parse throws.
        URI.parse("/live/a.m3u8");
    }
}
