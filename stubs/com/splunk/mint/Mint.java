/*
 * Stand-in for the crash reporting service (com.splunk.mint.Mint). The service is not rebuilt
 * here: exceptions are written to the log and sent nowhere.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    /**
     * This body is empty, so no session starts; Mint's own SDK starts a crash reporting session
     * with the given key.
     */
    public static void initAndStartSession(Context context, String apiKey) {
    }

    public static void logException(Exception e) {
        Log.w("Mint", "Logged exception", e);
    }
}
