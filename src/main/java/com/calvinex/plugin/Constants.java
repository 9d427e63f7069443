package com.calvinex.plugin;

public class Constants {
    // Middleware host of this build
    public static final String DEFAULT_MIDDLEWARE_SERVER = "media-server.example";

    // Hosts the web view may stay on, and that option_server may name (or a host below them)
    public static final String[] WHITE_LIST_URL = new String[]{DEFAULT_MIDDLEWARE_SERVER};

    // Address the reports are sent to, unless the setting reportEmail names another
    public static final String DEFAULT_EMAIL_REPORT = "report@media-server.example";

    // A build-time value that was not filled in still reads "@custom.name@"
    public static boolean CHECK_CUSTOM(String value) {
        return value != null && !value.isEmpty() && !value.startsWith("@custom.");
    }
}
