/*
 * Titled list entry that is not a section heading by default.
 */
package com.obvotix.util;

public class Item {
    String title = "";

    public String getTitle() {
        return title;
    }

    public boolean isSection() {
        return false;
    }
}
