/*
 * Drag-handle cell for manual row ordering. A non-empty cell shows a grip image. Dragging it
 * starts a MOVE drag whose content holds a marker string tied to the cell's table and the cell's
 * item as the URL.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import javafx.scene.Cursor;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

public class ManualSortTableCell extends TableCell<Entry, String> {

    public ManualSortTableCell() {
        initDragHandler();
        setCursor(Cursor.MOVE);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            // A new grip ImageView is created on every non-empty update.
            ImageView dragHandlerImage = new ImageView("/images/ui/drag_vertical_grey600_18dp.png");
            setGraphic(dragHandlerImage);
            initDragHandler();
        }
    }

    private void initDragHandler() {
        setOnDragDetected(event -> {
            // An empty cell starts no drag.
            if (isEmpty()) return;

            Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            // The marker embeds the identity hash of this cell's table view, so cells from
            // different tables produce different strings.
            content.putString("drag_and_drop_host_" + System.identityHashCode(this.getTableView()));
            content.putUrl(getItem());
            dragboard.setContent(content);
            // The drag image is a snapshot of the whole row, not just this cell.
            dragboard.setDragView(this.getTableRow().snapshot(null, null));
            event.consume();
        });
    }
}
