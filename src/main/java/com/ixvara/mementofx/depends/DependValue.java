/*
 * A title and code pair that is set only by the constructor; only the code is compared by
 * dependency types, and the title is what lists show.
 */
package com.ixvara.mementofx.depends;

/**
 * One value taking part in a dependency: a master value or a slave state. The code is what is
 * stored; the title is what is shown.
 */
public class DependValue {

    private String title;
    private String code;

    public DependValue(String title, String code) {
        this.title = title;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // A default JavaFX list or combo cell shows this text.
        return title;
    }
}
