/*
 * A table cell for a link field, built on ObjectsTableCell. It passes the converter, opener and
 * creator to the base class, which builds one button per linked entry and an add button.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;
import java.util.function.Function;

import javafx.util.StringConverter;

/**
 * Table cell of a link field: one button per linked entry. The add button asks the creator for
 * entries to link.
 */
public class LinkToEntryTableCell<E extends Entry> extends ObjectsTableCell<E, Entry> {

    public LinkToEntryTableCell(StringConverter<Entry> nameConverter,
                                IObjectOpener<E, Entry> entryOpener,
                                Function<ObjectsTableCell<E, Entry>, List<Entry>> entriesCreator) {
        // The creator gets this cell and returns the entries to link.
        super(nameConverter, entryOpener, entriesCreator);
    }
}
