/*
 * Holds a resolved launcher entry together with the label kept for display.
 */
package com.milatra.applock.utils;

import android.content.pm.ResolveInfo;

/**
 * A launchable app of the app list.
 */
public class AppInfo {
    public ResolveInfo resolveInfo;
    public String appName;
}
