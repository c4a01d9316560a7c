/*
 * Replacement for the PIN pad library's easing names (com.nightonke.blurlockview.Eases), which is
 * not served here. The replacement view shows itself without easing.
 */
package com.nightonke.blurlockview;

public class Eases {
    public enum EaseType {
        Linear, EaseInBack
    }
}
