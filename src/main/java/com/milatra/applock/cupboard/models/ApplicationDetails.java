/*
 * Plain cupboard entity: each public field is a column, and put fills _id in when it is null.
 */
package com.milatra.applock.cupboard.models;

/**
 * One installed app and its lock state. isScreenLocked is set for every app when the screen goes
 * off and cleared for an app when it is unlocked.
 */
public class ApplicationDetails {
    public Long _id;
    public String appName;
    public String appPackageName;
    public boolean isLocked;
    public long lastTimeUsed;
    public boolean isScreenLocked;
}
