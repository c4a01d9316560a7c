/*
 * Cupboard entity. Util.updateLockOptionsDatabase sets its fields one key per call, and the text
 * defaults stand until a key sets them.
 */
package com.milatra.applock.cupboard.models;

/**
 * The lock settings the services read, kept in a single row with id 0. DELAYED_LOCK holds whole
 * minutes as text.
 */
public class LockOptions {
    public Long _id;
    public String UNLOCKED_PACKAGE_NAME = "";
    public String PASSWORD_TYPE = "";
    public boolean SHOULD_CONSIDER_SCREEN_LOCK;
    public String DELAYED_LOCK = "0";
    public String LOCKSCREEN_PATTERN = "";
}
