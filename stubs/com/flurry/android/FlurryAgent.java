/*
 * Stand-in for the analytics agent (com.flurry.android.FlurryAgent). The service is not rebuilt
 * here: building the agent only records that it was started and sends nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * The API key and the log flag are both ignored here, whereas Flurry's agent uses the key to start
 * its session.
 */
public class FlurryAgent {

    private static boolean started;

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            started = true;
        }
    }
}
