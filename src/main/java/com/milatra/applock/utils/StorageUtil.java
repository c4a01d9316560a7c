/*
 * Turns the usable bytes at a path into MiB by integer division, so 1.5 MiB free gives 1, and a
 * path that names no partition gives 0.
 */
package com.milatra.applock.utils;

import java.io.File;

public class StorageUtil {

    /**
     * The space free for this app at the given path, in whole MiB.
     */
    public long getAvailableStorageMemorySize(String path) {
        return new File(path).getUsableSpace() / (1024 * 1024);
    }
}
