/*
 * List view builder for linked entries. It fixes the row height from the number of attributes and
 * creates cells that show those attributes.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public class LinkedEntriesListViewBuilder extends EntriesListViewBuilder {

    private LinkToEntryFieldController.AttributeSource attributesSource;

    public LinkedEntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager, LinkToEntryFieldController.AttributeSource attributesSource){
        super(libUUID, maxRows, accessManager);

        this.attributesSource = attributesSource;
        //setup predefined item height
        setItemHeight(58 + attributesSource.countAttributes() * 18);
    }

    @NotNull
    @Override
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        // Visible options and a context menu are requested anew for each cell the list creates.
        return l -> new LinkEntriesListCell(l, createVisibleOptions(), createContextMenu(), attributesSource);
    }
}
