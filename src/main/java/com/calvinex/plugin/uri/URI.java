/*
 * Splits a URL into scheme, location, path, query parameters and fragment with one regular
 * expression, keeps the parameters as an ordered list of name/value pairs, and joins everything
 * back in toString. Parsing decodes names and values and building encodes them, so a round trip
 * keeps the parameters though their escaping may change. Lookups return the first pair with a
 * matching name, while popQuery removes every such pair.
 */
package com.calvinex.plugin.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL builder and parser: scheme://location/path?name=value&...#fragment
 */
public class URI {
    private static final Pattern URL = Pattern.compile("^([^:/?#]+):(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?(#.*)?$");

    private String mScheme = "";
    private String mLocation = "";
    private String mPath = "";
    private String mFragment = "";
    /**
     * Kept in the order added; the same name may appear more than once.
     */
    private final List<String[]> mParams = new ArrayList<>();

    public static URI parse(String url) {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            // A string with no scheme and colon, such as a bare file name, does not match.
            throw new IllegalArgumentException("Not a URL: " + url);
        }
        URI uri = new URI();
        uri.mScheme = matcher.group(1);
        uri.mLocation = matcher.group(2) == null ? "" : matcher.group(2);
        uri.mPath = matcher.group(3);
        uri.mFragment = matcher.group(5) == null ? "" : matcher.group(5);
        if (matcher.group(4) != null && !matcher.group(4).isEmpty()) {
            for (String param : matcher.group(4).split("&")) {
                int equals = param.indexOf('=');
                // A parameter with no equals sign, such as flag in a?flag, gets an empty value.
                uri.addParam(decode(equals < 0 ? param : param.substring(0, equals)),
                        equals < 0 ? "" : decode(param.substring(equals + 1)));
            }
        }
        return uri;
    }

    public void setScheme(String scheme) {
        mScheme = scheme;
    }

    // Host with an optional port
    public void setLocation(String location) {
        mLocation = location;
    }

    public void setPath(String path) {
        // Supplies the slash that must follow the location: "live" becomes "/live", and an empty
        // path stays empty.
        mPath = path.isEmpty() || path.startsWith("/") ? path : "/" + path;
    }

    public void addParam(String name, String value) {
        mParams.add(new String[]{name, value});
    }

    public String scheme() {
        return mScheme;
    }

    public String location() {
        return mLocation;
    }

    public String host() {
        int colon = mLocation.lastIndexOf(':');
        // Cuts the port at the last colon unless the location ends in ']': "h:8080" gives "h",
        // while "[::1]" stays whole.
        return colon < 0 || mLocation.endsWith("]") ? mLocation : mLocation.substring(0, colon);
    }

    public String path() {
        return mPath;
    }

    public String getQuery(String name, String defaultValue) {
        for (String[] param : mParams) {
            if (param[0].equals(name)) {
                return param[1];
            }
        }
        return defaultValue;
    }

    // Like getQuery, and removes the parameter
    public String popQuery(String name, String defaultValue) {
        String value = getQuery(name, defaultValue);
        for (Iterator<String[]> it = mParams.iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(name)) {
                it.remove();
            }
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(mScheme).append("://").append(mLocation).append(mPath);
        String separator = "?";
        for (String[] param : mParams) {
            // URLEncoder writes a space as +, which decode turns back into a space.
            url.append(separator).append(encode(param[0])).append('=').append(encode(param[1]));
            separator = "&";
        }
        return url.append(mFragment).toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed escape such as %zz leaves the text as it was instead of failing the
            // whole parse.
            return value;
        }
    }
}
