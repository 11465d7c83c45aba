/*
 * Configures and produces a ListView of one library's entries. Fluent setters record a context
 * menu, a remove callback, the drag-and-drop flag and an optional existing ListView. build then
 * installs a cell factory, wraps the entries in an observable list, binds the preferred height,
 * opens an entry on double click and, when allowed, wires auto-scroll for drags. The cell factory
 * calls the context menu builder for each new cell, while setList and dragAndDropAllowed only take
 * effect if set before build. Auto-scroll uses one Timeline that nudges the vertical scroll bar
 * while a drag is outside the list.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.DragEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;
import javafx.util.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntriesListViewBuilder {
    private final static int AUTO_SCROLL_SPEED = 25;
    /**
     * A frame every 20 ms gives about 50 scroll steps per second.
     */
    private final static int AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS = 20;

    private final Timeline autoScrollTimeline = new Timeline();
    /**
     * Scroll bar units added per frame; the sign sets the direction and is chosen on drag exit.
     */
    private double autoScrollVelocity = 0;
    /**
     * Set when a drop lands in the list, so a drag-exit later in the same gesture does not restart
     * scrolling; it is cleared on the next drag entry.
     */
    private boolean autoScrollDropped;

    private String libUUID;
    private int maxRows;
    private Callback<ListView<Entry>, ContextMenu> contextMenuBuilder;
    private ListView<Entry> listView;
    private Callback<List<Entry>, Void> removeListener;
    private boolean dragAndDropAllowed;
    private LibraryAccessManager accessManager;
    /**
     * Row height in pixels used by the height binding.
     */
    private int itemHeight = 58;

    /**
     * maxRows caps the visible height; a null accessManager leaves the edit item bound to a false
     * property.
     */
    public EntriesListViewBuilder(String libUUID, int maxRows, LibraryAccessManager accessManager) {
        this.libUUID = libUUID;
        this.maxRows = maxRows;
        this.accessManager = accessManager;
    }

    public EntriesListViewBuilder defaultContextMenu(boolean editAction, boolean deleteAction) {
        return defaultContextMenu(editAction, deleteAction, null);
    }

    public EntriesListViewBuilder dragAndDropAllowed(boolean value) {
        dragAndDropAllowed = value;
        return this;
    }

    /**
     * Replaces the menu builder only when there is an edit or delete item or extra items;
     * otherwise any earlier builder stays. The listView field is read when an item is clicked, not
     * when the menu is built, and extra items go after edit and delete.
     */
    public EntriesListViewBuilder defaultContextMenu(boolean editAction, boolean deleteAction,
                                                     Callback<ListView<Entry>, List<MenuItem>> contextMenuItemsBuilder) {
        if ((editAction || deleteAction) || contextMenuItemsBuilder != null) {
            contextMenuBuilder = param -> {
                ContextMenu menu = new ContextMenu();
                if (editAction) {
                    menu.getItems().add(UIUtils.createMenuItem("edit", null, event -> {
                        LocalLibrary library = Database.DB.libraries().get(libUUID);
                        ObservableList<Entry> entries = listView.getSelectionModel().getSelectedItems();
                        // Exactly one selected entry opens the single-entry editor; any other
                        // count, including zero, goes to bulk edit with the library's fields.
                        if (entries.size() == 1) {
                            MementoApp.app.openEditEntry(library, entries.get(0));
                        } else {
                            MementoApp.app.openBulkEditEntriesStage(library, entries, ModelUtils.getFields(libUUID));
                        }
                    }, null, accessManager != null ? accessManager.canEdit() : new SimpleBooleanProperty(false)));
                }
                if (deleteAction) {
                    menu.getItems().add(UIUtils.createMenuItem("delete", null, event -> {
                                ObservableList<Entry> entries = listView.getSelectionModel().getSelectedItems();
                                // The listener runs before removal, so it gets the selection while
                                // those entries are still in the list.
                                if (removeListener != null) {
                                    removeListener.call(entries);
                                }
                                listView.getItems().removeAll(entries);
                            }
                            , null, null));
                }
                if (contextMenuItemsBuilder != null) {
                    menu.getItems().addAll(contextMenuItemsBuilder.call(param));
                }
                return menu;
            };
        }
        return this;
    }

    /**
     * Replaces any earlier menu builder, including one set by defaultContextMenu; the last call
     * wins.
     */
    public EntriesListViewBuilder contextMenu(Callback<ListView<Entry>, ContextMenu> contextMenuBuilder) {
        this.contextMenuBuilder = contextMenuBuilder;
        return this;
    }

    public EntriesListViewBuilder removeListener(Callback<List<Entry>, Void> removeListener) {
        this.removeListener = removeListener;
        return this;
    }

    /**
     * Lets build reuse an existing ListView, such as one from a layout, instead of creating one.
     */
    public EntriesListViewBuilder setList(ListView<Entry> listView) {
        this.listView = listView;
        return this;
    }

    public ListView<Entry> build(List<Entry> entries) {
        if (listView == null) {
            listView = new ListView<Entry>();
        }

        listView.setCellFactory(createCellFactory());

        // observableList wraps the given list without copying, so removals through the view also
        // change the caller's list.
        listView.setItems(FXCollections.observableList(entries));
        // Height is min(maxRows·itemHeight, count·itemHeight): with 58 and 5 rows, 3 entries give
        // min(290, 174) = 174 and 10 give 290, and it tracks changes to the item count.
        listView.prefHeightProperty().bind(Bindings.min(maxRows * itemHeight, Bindings.size(listView.getItems()).multiply(itemHeight)));
        listView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && listView.getSelectionModel().getSelectedItem() != null) {
                MementoApp.app.openViewEntry(Database.DB.libraries().get(libUUID), listView.getSelectionModel().getSelectedItem());
            }
        });

        if (dragAndDropAllowed) {
            setupDragAndDropAutoscroll(listView);
        }

        return listView;
    }

    /**
     * Each frame adds the velocity to the scroll bar value and clamps it to 0..1, so 0.98 + 0.04
     * becomes 1.0; it does nothing when no vertical scroll bar is found.
     */
    private void dragAndDropAutoscrollStep(ActionEvent actionEvent) {
        final ScrollBar scrollBar = UIUtils.findScrollBarInList(listView, Orientation.VERTICAL);
        if (scrollBar == null) {
            return;
        }
        double newValue = scrollBar.getValue() + autoScrollVelocity;
        newValue = Math.min(newValue, 1.0);
        newValue = Math.max(newValue, 0.0);

        scrollBar.setValue(newValue);
    }

    /**
     * The timeline repeats indefinitely with one 20 ms frame. Entering, finishing, dropping or a
     * user scroll stops it. Drag-over accepts MOVE so drops can land in the list.
     */
    private void setupDragAndDropAutoscroll(ListView listView) {
        //prepare timeline for auto scrolling
        autoScrollTimeline.setCycleCount(Timeline.INDEFINITE);
        autoScrollTimeline.getKeyFrames()
            .add(new KeyFrame(Duration.millis(AUTO_SCROLL_DELAY_BETWEEN_ANIMATION_FRAMES_MILLIS),
                (ActionEvent event) -> {
                    dragAndDropAutoscrollStep(event);
                }));
        listView.setOnDragExited((DragEvent event) -> {
            // A y above 0 means the pointer left anywhere except above the top edge, and the list
            // scrolls down; otherwise it scrolls up at the same rate.
            if (event.getY() > 0) {
                autoScrollVelocity = 0.04;
            } else {
                autoScrollVelocity = -0.04;
            }
            if (!autoScrollDropped) {
                autoScrollTimeline.play();
            }
        });
        listView.setOnDragEntered((DragEvent event) -> {
            autoScrollTimeline.stop();
            autoScrollDropped = false;
        });
        listView.setOnDragDone((DragEvent event) -> {
            autoScrollTimeline.stop();
        });
        listView.setOnDragDropped((DragEvent event) -> {
            autoScrollTimeline.stop();
            autoScrollDropped = true;
        });
        listView.setOnDragOver((DragEvent event) -> {
            event.acceptTransferModes(TransferMode.MOVE);
        });
        listView.setOnScroll((ScrollEvent event) -> {
            autoScrollTimeline.stop();
        });
    }

    @NotNull
    protected Callback<ListView<Entry>, ListCell<Entry>> createCellFactory() {
        Callback<ListView<Entry>, ListCell<Entry>> cellFactory = param ->
                new EntriesListCell(createVisibleOptions(), createContextMenu(), entry -> false, null);
        return cellFactory;
    }

    @Nullable
    public ContextMenu createContextMenu() {
        // Returns null when no builder is set; the builder receives the current listView field.
        return contextMenuBuilder != null ? contextMenuBuilder.call(listView) : null;
    }

    /**
     * Thumbnails show when the library has an icon field, color space when it has an entry-color
     * field, and the drag handle when drag is allowed; place icons and inline editors stay off.
     */
    protected EntriesListCellView.VisibleOptions createVisibleOptions() {
        return new EntriesListCellView.VisibleOptions().setThumb(isHaveIcons()).
                setColor(isHaveColor()).setDraggable(dragAndDropAllowed);
    }


    /**
     * Reads the library's fields again on every call, which happens once for each new cell.
     */
    private boolean isHaveIcons() {
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isIcon);
    }
    private boolean isHaveColor() {
        return ModelUtils.getFields(libUUID).stream().anyMatch(FieldTemplate::isEntryColor);
    }

    /**
     * Must be called before build, because the height binding captures the value of itemHeight
     * when it is created.
     */
    protected void setItemHeight(int value) {
        this.itemHeight = value;
    }

    protected boolean isDragAndDropAllowed() {
        return dragAndDropAllowed;
    }
}
