/*
 * Stand-in for the analytics service (com.google.android.gms.analytics.GoogleAnalytics). The service
 * is not rebuilt here: trackers keep their hits in memory and send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The resource id is ignored here, while the analytics library reads the tracker's settings
     * from that configuration resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
