/*
 * Replacement for the fingerprint library's failure reasons (com.github.ajalt.reprint.core), which
 * is not served here.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE, NO_FINGERPRINTS_REGISTERED, AUTHENTICATION_FAILED, SENSOR_FAILED, LOCKED_OUT, UNKNOWN
}
