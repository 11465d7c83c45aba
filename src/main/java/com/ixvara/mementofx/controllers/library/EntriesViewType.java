/*
 * Each constant builds the view for one display mode of a library's entries through its own
 * createView.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.mementofx.db.models.LocalLibrary;

/**
 * How a library's entries are shown. The name is stored per library in the database.
 */
public enum EntriesViewType {
    /**
     * A plain list, or a grouped tree when the library has grouping fields set.
     */
    LIST {
        // Grouping is read once here, so a change to the grouping fields takes effect only when a
        // new view is created.
        @Override
        public IEntriesView createView(LocalLibrary library) {
            return library.getGroupOptions().getFields().isEmpty() ? new EntriesListView() : new EntriesGroupView();
        }
    },
    TABLE {
        @Override
        public IEntriesView createView(LocalLibrary library) {
            return new EntriesTableView();
        }
    },
    CALENDAR {
        @Override
        public IEntriesView createView(LocalLibrary library) {
            return new EntriesCalendarView();
        }
    },
    MAP {
        @Override
        public IEntriesView createView(LocalLibrary library) {
            return new EntriesMapView();
        }
    };

    /**
     * Constant names are stored, so renaming a constant changes what the stored names map to.
     */
    public abstract IEntriesView createView(LocalLibrary library);
}
