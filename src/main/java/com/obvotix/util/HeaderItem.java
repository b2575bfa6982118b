/*
 * List entry that marks a section heading with the given title.
 */
package com.obvotix.util;

public class HeaderItem extends Item {


    public HeaderItem (String title) {
        super();
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

}
