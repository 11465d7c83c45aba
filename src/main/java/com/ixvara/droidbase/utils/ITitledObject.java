/*
 * A common interface through which enums and model objects supply their display text.
 */
package com.ixvara.droidbase.utils;

/**
 * An object shown to the user by its title (choice lists, combo boxes, tree items).
 */
public interface ITitledObject {
    String getTitle();
}
