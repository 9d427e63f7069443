// Stand-in for the Splunk MINT crash-reporting SDK, which no registry here serves: it starts no
// session and sends nothing, so that the app's own code runs.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("Mint", "crash reporting stand-in: no session started");
    }
}
