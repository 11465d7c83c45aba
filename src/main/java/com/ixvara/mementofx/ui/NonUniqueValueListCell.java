/*
 * A list cell that shows a value held by several entries, with the title of the field in front of
 * it.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.LoadEntriesService;

import javafx.scene.control.ListCell;

/**
 * Shows a value shared by several entries as "Field: value".
 */
public class NonUniqueValueListCell extends ListCell<LoadEntriesService.NonUniqueField> {

    @Override
    protected void updateItem(LoadEntriesService.NonUniqueField item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so an empty or null item must clear the text left by an earlier item.
        setText(empty || item == null ? null : item.getField().getTitle() + ": " + item.getValue());
    }
}
