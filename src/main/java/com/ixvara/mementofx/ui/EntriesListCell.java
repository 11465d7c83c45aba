/*
 * Shows library entries in a list, one view per cell, with the entry's favorite state and an
 * optional comment count. When the options allow dragging, the user can reorder the list by drag
 * and drop. A drop moves the dragged entry to this cell's position in the list's items, selects it
 * and reports the move to an optional listener. ManualSortHelper decides whether a drag is a
 * reorder, and the dragboard's URL is compared with entry UUIDs to find the dragged entry.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.ManualSortHelper;

import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.reactfx.util.TriConsumer;
import org.reactfx.util.Tuple2;

public class EntriesListCell extends ListCell<Entry> {
    @FunctionalInterface
    public interface IFavoriteObserver {
        /**
         * Asked once for each new cell view.
         */
        boolean isFavorite(Entry item);
    }

    public interface ICommentCountObserver {
        Tuple2<Integer, Boolean> getCountComments(Entry item);
    }

    private ContextMenu contextMenu;
    private IFavoriteObserver favoriteObserver;
    /**
     * Optional; when null, the view gets null instead of a count.
     */
    private ICommentCountObserver commentCountObserver;
    private EntriesListCellView.VisibleOptions visibleOptions;
    /**
     * Receives the moved entry, its old index and its new index.
     */
    private TriConsumer<Entry, Integer, Integer> moveListener;

    public EntriesListCell(EntriesListCellView.VisibleOptions visibleOptions,
                           ContextMenu contextMenu,
                           IFavoriteObserver favoriteObserver,
                           ICommentCountObserver commentCountObserver) {
        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.visibleOptions = visibleOptions;
        this.commentCountObserver = commentCountObserver;

        // Drop-target handlers are installed once per cell, and only when dragging is enabled.
        if (visibleOptions.draggable) {
            initDragDrop();
        }
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            setGraphic(createNodeFromEntry(item));
            setContextMenu(contextMenu);
        } else  {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    private Node createNodeFromEntry(Entry item) {
        EntriesListCellView cellView = new EntriesListCellView(item, visibleOptions,
                favoriteObserver.isFavorite(item),
                commentCountObserver != null ? commentCountObserver.getCountComments(item) : null);
        if (visibleOptions.draggable) {
            // Each new view gets its own drag-source handler.
            cellView.initDragHandler(item, getListView());
        }
        return cellView.getRoot();
    }

    private boolean isOrderDragEvent(Dragboard db)  {
        return ManualSortHelper.isOrderDragEvent(db, getListView());
    }

    private void initDragDrop() {
        setOnDragDropped((e) -> {
            // Drops on empty cells below the last entry are ignored.
            if (getItem() == null) {
                return;
            }

            Dragboard db = e.getDragboard();
            boolean dropped = false;

            if (isOrderDragEvent(db)) {
                // Undoes the dimming set when the drag entered this cell.
                setOpacity(1.0);
                String draggedEntryId = db.getUrl();
                ObservableList<Entry> items = getListView().getItems();
                // Both indices are found by searching for the UUID, not taken from the cell index;
                // -1 means not found.
                int draggedIdx = IntStream.range(0, items.size()).filter(i -> draggedEntryId.equals(items.get(i).getUUID())).findFirst().orElse(-1);

                String entryId  = getItem().getUUID();
                int thisIdx = IntStream.range(0, items.size()).filter(i -> entryId.equals(items.get(i).getUUID())).findFirst().orElse(-1);
                // Example: for [A,B,C,D], dropping A (0) on C (2) removes A to get [B,C,D] and
                // inserts it at 2, giving [B,C,A,D]. Dropping D (3) on B (1) gives [A,D,B,C]. So a
                // move down lands after the target, and a move up lands before it.
                if (thisIdx != -1 && draggedIdx != -1 && thisIdx != draggedIdx) {
                    Entry draggedEntry = items.remove(draggedIdx);
                    items.add(thisIdx, draggedEntry);

                    // Clearing first leaves only the moved entry selected, at its new index.
                    getListView().getSelectionModel().clearSelection();
                    getListView().getSelectionModel().select(thisIdx);

                    dropped = true;
                    if (moveListener != null) {
                        moveListener.accept(draggedEntry, draggedIdx, thisIdx);
                    }
                }
            }
            // The drop reports failure unless an entry actually moved.
            e.setDropCompleted(dropped);
            e.consume();
        });
        setOnDragOver((e) -> {
            // Only reorder drags are accepted, as MOVE; every other drag is consumed without being
            // accepted.
            if (isOrderDragEvent(e.getDragboard())) {
                e.acceptTransferModes(TransferMode.MOVE);
            }
            e.consume();
        });
        setOnDragEntered((e) -> {
            // The cell under the pointer is dimmed unless it holds the dragged entry itself.
            if (isOrderDragEvent(e.getDragboard())
                    && getItem() != null
                    && ! e.getDragboard().getUrl().equals(getItem().getUUID())) {
                setOpacity(0.3);
            }
        });
        setOnDragExited((e) -> {
            if (isOrderDragEvent(e.getDragboard())
                    && getItem() != null
                    && ! e.getDragboard().getUrl().equals(getItem().getUUID())) {
                setOpacity(1.0);
            }
        });
        setOnDragDone((e) -> e.consume());
    }

    /**
     * Returns this so it can be chained.
     */
    public EntriesListCell setMoveListener(TriConsumer<Entry, Integer, Integer> moveListener) {
        this.moveListener = moveListener;
        return this;
    }
}
