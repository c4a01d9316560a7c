/*
 * Replacement for the PIN pad library's show directions (com.nightonke.blurlockview.Directions),
 * which is not served here.
 */
package com.nightonke.blurlockview;

public class Directions {
    public enum ShowType {
        FROM_TOP_TO_BOTTOM, FROM_BOTTOM_TO_TOP
    }
}
