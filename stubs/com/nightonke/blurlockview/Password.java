/*
 * Replacement for the PIN pad library's input types (com.nightonke.blurlockview.Password), which
 * is not served here.
 */
package com.nightonke.blurlockview;

public enum Password {
    NUMBER, PATTERN
}
