/*
 * Filter that passes entries whose title equals a fixed name exactly; the name is also the
 * filter's title.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Passes the entries whose title equals the given name.
 */
public class LibraryFilterByName implements ILibraryFilter {

    private String name;

    public LibraryFilterByName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean test(Entry entry) {
        // Case-sensitive. Two nulls count as equal, so a null name passes only entries without a
        // title.
        return StringUtils.equals(entry.getTitle(), name);
    }
}
