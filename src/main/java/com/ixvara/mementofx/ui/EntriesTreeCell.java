/*
 * Renders one row of an entry tree, which holds both entries and group headers, and lets the user
 * reorder entries by drag and drop. The constructor installs the drag handlers only when the
 * visible options allow dragging. A drop moves the dragged entry's tree item to the target entry's
 * position among the same parent's children, then reports the move to an optional listener.
 * updateItem picks the row layout by item type: a full entry view, a group header with an optional
 * aggregation line, or placeholder text.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.resources.CommonStrings;

import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class EntriesTreeCell extends TreeCell<Object> {

    private EntriesListCell.IFavoriteObserver favoriteObserver;
    private EntriesListCell.ICommentCountObserver commentCountObserver;
    private ContextMenu contextMenu;
    private EntriesListCellView.VisibleOptions visibleOptions;
    /**
     * Optional callback that gets the moved entry and the UUID of the entry it was dropped onto.
     * While it is null, a drop reorders only the tree items.
     */
    private BiConsumer<Entry, String> moveListener;

    public EntriesTreeCell(ContextMenu contextMenu, EntriesListCell.IFavoriteObserver favoriteObserver,
                           EntriesListCell.ICommentCountObserver commentCountObserver,
                           EntriesListCellView.VisibleOptions visibleOptions){

        this.contextMenu = contextMenu;
        this.favoriteObserver = favoriteObserver;
        this.commentCountObserver = commentCountObserver;
        this.visibleOptions = visibleOptions;

        // Without this call the cell has no drag handlers, so reordering is possible only when the
        // options mark the view as draggable.
        if (visibleOptions.draggable)
            initDragDrop();
    }

    private void initDragDrop(){
        setOnDragDropped(event -> {
            if (getItem() == null)
                return;

            Dragboard db = event.getDragboard();
            boolean success = false;
            if (isOrderDragEvent(db) && getItem() instanceof Entry) {
                // Undoes the dimming applied by the drag-entered handler.
                setOpacity(1);

                // The dragboard URL carries the dragged entry's UUID, which is why it is compared
                // with entry UUIDs below.
                String draggedEntryId = db.getUrl();
                // Only the entries among the siblings under the same parent are searched; sibling
                // groups are skipped.
                ObservableList<TreeItem<Object>> neighborhood = getTreeItem().getParent().getChildren();

                // Only Entry children are matched, so group items never count. The result is -1
                // when the dragged entry is not a sibling of this one, for example when it comes
                // from another group.
                int draggedIdx = IntStream.range(0, neighborhood.size())
                        .filter(i -> neighborhood.get(i).getValue() instanceof Entry && draggedEntryId.equals(((Entry)neighborhood.get(i).getValue()).getUUID()))
                        .findFirst().orElse(-1);

                String entryId = ((Entry) getItem()).getUUID();
                int thisIdx = IntStream.range(0, neighborhood.size())
                        .filter(i -> neighborhood.get(i).getValue() instanceof Entry && entryId.equals(((Entry)neighborhood.get(i).getValue()).getUUID()))
                        .findFirst().orElse(-1);

                // Dropping onto the same entry, or onto an entry that has no matching sibling,
                // leaves the order unchanged and reports the drop as failed.
                if (thisIdx == -1 || draggedIdx == -1 || thisIdx == draggedIdx){
                    //do nothing
                }
                else {
                    //do sort operation
                    TreeItem<Object> draggedEntryTreeItem = neighborhood.remove(draggedIdx);
                    // thisIdx was computed before the removal, so the dragged entry lands after
                    // the target when it moves down. With [A,B,C,D], dragging A onto C gives
                    // draggedIdx 0 and thisIdx 2; removing gives [B,C,D], and inserting at 2 gives
                    // [B,C,A,D]. Dragging D onto B instead gives [A,D,B,C].
                    neighborhood.add(thisIdx, draggedEntryTreeItem);

                    success = true;

                    // The moved item is selected again because its tree item now sits at a
                    // different index.
                    getTreeView().getSelectionModel().clearSelection();
                    getTreeView().getSelectionModel().select(draggedEntryTreeItem);

                    if (moveListener != null)
                        moveListener.accept((Entry) draggedEntryTreeItem.getValue(), entryId);
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });
        setOnDragOver(event -> {
            // Only order drags, as judged by ManualSortHelper against this tree view, are accepted
            // as MOVE; other drags get no transfer mode from this cell.
            if (isOrderDragEvent(event.getDragboard())) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        setOnDragEntered(event -> {
            Object item = getItem();
            // The target cell is dimmed, except the cell of the entry being dragged.
            if (isOrderDragEvent(event.getDragboard()) && item instanceof Entry && !event.getDragboard().getUrl().equals(((Entry)item).getUUID())){
                setOpacity(0.3);
            }
        });
        setOnDragExited(event -> {
            Object item = getItem();
            if (isOrderDragEvent(event.getDragboard()) && item instanceof Entry && !event.getDragboard().getUrl().equals(((Entry)item).getUUID())){
                // Restores full opacity when the drag leaves a cell that was dimmed on entry.
                setOpacity(1.0);
            }
        });
        setOnDragDone(event -> {
            event.consume();
        });
    }

    private boolean isOrderDragEvent(Dragboard db){
        return ManualSortHelper.isOrderDragEvent(db, getTreeView());
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);

        // A null item in a non-empty row shows the localized "empty" text instead of a blank row.
        if (item == null){
            setContextMenu(null);
            setGraphic(null);
            setText(empty ? null : CommonStrings.getString("empty"));
        }
        else if (item instanceof Entry){
            Entry entry = (Entry) item;
            // favoriteObserver is called for every entry, so it must not be null.
            // commentCountObserver may be null, and then no count is passed to the view.
            EntriesListCellView cellView = new EntriesListCellView(entry, visibleOptions,
                    favoriteObserver.isFavorite(entry), commentCountObserver != null ? commentCountObserver.getCountComments(entry) : null);

            if (visibleOptions.draggable)
                cellView.initDragHandler(entry, getTreeView());

            setGraphic(cellView.getRoot());
            setText(null);
            // Only entry rows get the context menu; group and empty rows clear it.
            setContextMenu(contextMenu);
        }
        else if (item instanceof EntriesGroupView.GroupValueItem) {
            setGraphic(null);
            EntriesGroupView.GroupValueItem group = (EntriesGroupView.GroupValueItem) item;
            String groupTitle = group.value;
            // Blank group values, such as null or whitespace-only values, are shown with the
            // localized "empty" title.
            if (StringUtils.isBlank(groupTitle))
                groupTitle = CommonStrings.getString("empty");

            // A group with aggregation values gets a 250px-wide column: its title at font size 15,
            // followed by a wrapping row with one label per value. Without aggregation values it
            // shows only the plain title text.
            if (group.aggregation.size() > 0){
                Label groupTitleLabel =  new Label(groupTitle);
                groupTitleLabel.setStyle("-fx-font-size:15");
                VBox vBox = new VBox(5, groupTitleLabel);
                vBox.setPrefWidth(250);
                FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
                flowPane.getChildren().setAll(group.aggregation.stream().map(s -> new Label(s)).collect(Collectors.toList()));
                vBox.getChildren().add(flowPane);
                setGraphic(vBox);
                setText(null);
            }
            else{
                setText(groupTitle);
            }
            setContextMenu(null);
        }
    }

    /**
     * Returns this so the setter can be chained right after the constructor.
     */
    public EntriesTreeCell setMoveListener(BiConsumer<Entry, String> moveListener) {
        this.moveListener = moveListener;
        return this;
    }
}
