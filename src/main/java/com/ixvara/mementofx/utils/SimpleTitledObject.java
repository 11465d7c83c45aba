/*
 * Wraps a fixed title; getTitle and toString return the same string, so it shows alike in
 * title-based converters and in cells that fall back to toString.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

/**
 * A choice-list item that is nothing but its title, e.g. a "none" entry.
 */
public class SimpleTitledObject implements ITitledObject {

    private final String mTitle;

    public SimpleTitledObject(String title) {
        mTitle = title;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
