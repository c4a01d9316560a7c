/*
 * Cupboard entity whose rows CameraManager adds after writing each photo file.
 */
package com.milatra.applock.cupboard.models;

/**
 * An intruder photo, by the absolute path of its file.
 */
public class Intruder {
    public Long _id;
    public String intruderImgPath;
}
