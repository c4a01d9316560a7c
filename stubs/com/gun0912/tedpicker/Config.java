/*
 * Replacement for the image picker library's settings (com.gun0912.tedpicker.Config), which is not
 * served here.
 */
package com.gun0912.tedpicker;

public class Config {

    private int selectionLimit = Integer.MAX_VALUE;

    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }
}
