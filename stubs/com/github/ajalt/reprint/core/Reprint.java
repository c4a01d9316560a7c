/*
 * Replacement for the fingerprint library's entry point (com.github.ajalt.reprint.core.Reprint),
 * which is not served here. It authenticates through support-compat's FingerprintManagerCompat over
 * the platform's fingerprint manager.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

public class Reprint {

    private static final int MODULE_TAG = 1;
    private static Context context;
    private static CancellationSignal cancellationSignal;

    public static void initialize(Context context) {
        Reprint.context = context.getApplicationContext();
    }

    public static void authenticate(final AuthenticationListener listener) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!manager.isHardwareDetected()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, null, MODULE_TAG, 0);
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, null, MODULE_TAG, 0);
            return;
        }
        cancelAuthentication();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, null, MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onFailure(AuthenticationFailureReason.SENSOR_FAILED, false, helpString, MODULE_TAG, helpCode);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                listener.onFailure(errorCode == 7 ? AuthenticationFailureReason.LOCKED_OUT : AuthenticationFailureReason.UNKNOWN,
                        true, errString, MODULE_TAG, errorCode);
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
