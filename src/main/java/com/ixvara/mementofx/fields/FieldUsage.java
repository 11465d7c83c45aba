/*
 * Lists where a field can appear on an entry; each constant looks up its localized title once at
 * initialization, and NOT_USAGE has a null title.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.resources.CommonStrings;

public enum FieldUsage {
    NOT_USAGE(null),
    USAGE_IN_TITLE("field.usage.title"),
    USAGE_IN_HINT("field.usage.desc"),
    USAGE_IN_STATUS("field.usage.status"),
    USAGE_IN_ICON("field.usage.icon"),
    HIDDEN("field.usage.hidden");

    private String title;

    FieldUsage(String title) {
        this.title = title != null ? CommonStrings.getString(title) : null;
    }

    @Override
    public String toString() {
        return title;
    }
}
