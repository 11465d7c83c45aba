package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.Entry;

import java.util.function.Predicate;

/**
 * A named filter over the entries of one library. True means the entry passes.
 */
public interface ILibraryFilter extends Predicate<Entry> {

    /**
     * Title shown for the filter, for example on the quick filter bar.
     */
    String getName();
}
