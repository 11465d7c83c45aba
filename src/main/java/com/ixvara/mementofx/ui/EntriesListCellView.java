/*
 * Builds the visual row for one library entry from an FXML layout, using this object as the
 * controller so the @FXML fields are filled before the constructor uses them. The constructor
 * reads the Entry and a VisibleOptions set and then removes, hides or adds the optional parts:
 * hint, thumbnail, place icons, color strip, inline editors, drag handle and script action
 * buttons. Action buttons run library scripts through TriggersManager and post a ChangeEntryEvent
 * when the script succeeds. The drag handle only starts a move drag after initDragHandler is
 * called, and getRoot returns the row node for the hosting cell.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.ColorUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.reactfx.util.Tuple2;

public class EntriesListCellView {
    /**
     * Thumbnails are requested from the image loader at 96 by 96 pixels.
     */
    public static final int THUMB_IMAGE_SIZE = 96;
    @FXML
    HBox listCell;
    @FXML
    Label title;
    @FXML
    Label hint;
    @FXML
    ImageView thumb;
    @FXML
    StackPane thumbContainer;
    @FXML
    VBox statusLayout;
    @FXML
    VBox titlesLayout;
    @FXML
    Label colorLabel;
    @FXML
    StackPane dragHandlerContainer;
    public HBox editLayout;
    @FXML
    HBox actionsLayout;

    /**
     * Shared by every row, with the same placeholder image for a missing URI and for a failed
     * load, and caching in memory and on disk.
     */
    public static DisplayImageOptions thumbsDisplayOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(new Image("/images/controls/empty-image.png"))
        .showImageOnFail(new Image("/images/controls/empty-image.png"))
        .cacheOnDisk(true).cacheInMemory(true).build();

    public EntriesListCellView(Entry entry, VisibleOptions visibleOptions, boolean isBookmark, Tuple2<Integer, Boolean> unreadComments) {
        // The load must come first because every @FXML field is null until the loader injects it;
        // an IOException is rethrown unchecked, so a missing layout makes row creation fail.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/library_list_cell.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        title.setText(entry.getTitle());
        if (isBookmark) {
            title.setContentDisplay(ContentDisplay.RIGHT);
            title.setGraphic(new ImageView("/images/controls/star-filled-16.png"));
        }
        // StringUtils.isEmpty is true for both null and "", so either one drops the hint.
        boolean hintEmpty = StringUtils.isEmpty(entry.getHint());

        // Removing the label from its parent, instead of hiding it, frees its space in the titles
        // column.
        if (hintEmpty) {
            ((Pane)hint.getParent()).getChildren().remove(hint);
        } else {
            hint.setText(entry.getHint());
        }

        if (visibleOptions.thumb) {
            ImageLoader.getInstance().displayImage(entry.getThumbURI(), thumb, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE),
                    thumbsDisplayOptions);
        } else {
            ((Pane)thumbContainer.getParent()).getChildren().remove(thumbContainer);
        }
        // The icon column is inserted at index 0, so it sits left of every child from the layout;
        // it holds the 16 px icon of the entry's library, plus a trash icon when the status equals
        // 1.
        if (visibleOptions.placeIcon) {
            VBox placeIcons = new VBox(5.0);
            placeIcons.setAlignment(Pos.CENTER_LEFT);
            placeIcons.prefWidth(16.0);
            ImageView libraryIcon = new ImageView(LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(entry.getLibUUID()), 16));
            libraryIcon.setFitWidth(16.0);
            libraryIcon.setFitHeight(16.0);
            placeIcons.getChildren().add(libraryIcon);
            if (entry.getStatus() == 1) {
                ImageView trashIcon = new ImageView("/images/toolbar/trash-16.png");
                placeIcons.getChildren().add(trashIcon);
            }
            placeIcons.setPadding(new Insets(4.0, 0.0, 4.0, 0.0));
            listCell.getChildren().add(0, placeIcons);
        }

        // Each status field's template controller builds its own small view; the views are
        // appended in getStatusFields order.
        entry.getStatusFields().stream().forEach(s ->
            statusLayout.getChildren().add(s.getTemplate().getController().createListStatusView(s))
        );
        // A null tuple or a count of 0 adds no label; get2 only decides whether the count is shown
        // in bold.
        if (unreadComments != null && unreadComments.get1() > 0) {
            statusLayout.getChildren().add(createCommentsLabelNode(unreadComments.get1(), unreadComments.get2()));
        }

        // When there is no color, the strip is hidden but still managed if the options ask for
        // color, so uncolored rows keep the same indent as colored rows in that list.
        Integer color = entry.getColor();
        if (color != null) {
            colorLabel.setBackground(new Background(new BackgroundFill(ColorUtils.colorFromInt(color), CornerRadii.EMPTY, Insets.EMPTY)));
            colorLabel.setVisible(true); colorLabel.setManaged(true);
        } else {
            colorLabel.setVisible(false); colorLabel.setManaged(visibleOptions.color);
        }
        // Each number is looked up with entry.getField, and its template controller must implement
        // IFieldListEditable or the cast throws ClassCastException.
        editLayout.setVisible(visibleOptions.editableFields.size() > 0);
        visibleOptions.editableFields.forEach(number -> {
            EntryField field = entry.getField(number);
            editLayout.getChildren().add(((IFieldListEditable)field.getTemplate().getController()).createEditInList(entry, field));
        });
        // Visibility and managed state are set together, so a hidden handle takes no space.
        dragHandlerContainer.setVisible(visibleOptions.draggable);
        dragHandlerContainer.setManaged(visibleOptions.draggable);

        // Actions come from the entry's library for the list-item context moment; when there are
        // none the bar is hidden, and a button with no icon gets the default play icon.
        final List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(entry.getLibUUID(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, entry);
        actionsLayout.setVisible(actions.size() > 0);
        actions.forEach(action -> {
            Button actionButton = new Button();
            actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(action.getIcon() != null ? action.getIcon() :
                    "nova:video-control-play.png", 16)));
            actionButton.setTooltip(new Tooltip(action.getName()));
            actionButton.setFocusTraversable(false);
            actionButton.getStyleClass().add("toolbar-button");
            // Each button's handler captures its own action together with this row's entry.
            actionButton.setOnAction(event -> runScriptAction(action, entry));
            actionsLayout.getChildren().add(actionButton);
        });
    }

    /**
     * Builds a script scope for the entry's library, with this entry as both the selection and the
     * current entry. An empty Optional from createScriptActionTask runs nothing; otherwise
     * task.run() executes on the calling thread, here the button's event thread, and the change
     * event is posted only on success.
     */
    private void runScriptAction(Trigger action, Entry entry) {
        final TriggerScriptScope scriptScope = new ActionScriptScope(Database.DB.libraries().get(entry.getLibUUID())).
                setSelectedEntries(Collections.singleton(entry)).setEntry(entry);

        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(task ->{
            task.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now());
            task.run();
        });
    }

    /**
     * On drag detection the handle starts a MOVE drag and uses a snapshot of the whole row as the
     * drag image. The identity hash in the string lets a drop target check that the drag came from
     * the same host node.
     */
    public void initDragHandler(Entry entry, Node entriesHost) {
        dragHandlerContainer.setOnDragDetected(event -> {
            Dragboard db = dragHandlerContainer.startDragAndDrop(TransferMode.MOVE);

            // the string tags the source host, the URL carries the entry UUID
            ClipboardContent content = new ClipboardContent();
            content.putString("drag_and_drop_host_" + System.identityHashCode(entriesHost));
            content.putUrl(entry.getUUID());
            db.setContent(content);
            db.setDragView(getRoot().snapshot(null, null));
            event.consume();
        });
    }

    /**
     * Shows the count with the comments icon on its right, bold when hasNew is true.
     */
    private Node createCommentsLabelNode(int unreadComments, boolean hasNew) {
        final Label commentsLabel = new Label(String.valueOf(unreadComments));
        commentsLabel.setGraphic(new ImageView("/images/toolbar/Comments5-16.png"));
        commentsLabel.setContentDisplay(ContentDisplay.RIGHT);
        commentsLabel.setStyle("-fx-font-size:12;" + (hasNew ? "-fx-font-weight: bold;" : ""));
        return commentsLabel;
    }

    public Node getRoot() {
        return listCell;
    }

    /**
     * Fluent setters return this so calls can be chained. A bare instance turns off the thumbnail,
     * place icons, color space, inline editors and drag handle.
     */
    public static class VisibleOptions {
        public boolean thumb;
        public boolean placeIcon;
        public boolean color;
        public List<Integer> editableFields = new ArrayList<>();
        public boolean draggable;

        public VisibleOptions setThumb(boolean thumb) {
            this.thumb = thumb;
            return this;
        }

        public VisibleOptions setPlaceIcon(boolean placeIcon) {
            this.placeIcon = placeIcon;
            return this;
        }

        public VisibleOptions setColor(boolean color) {
            this.color = color;
            return this;
        }

        /**
         * Keeps the given list by reference; the constructor calls size() on it, so it must not be
         * null.
         */
        public VisibleOptions setEditableFields(List<Integer> editableFields) {
            this.editableFields = editableFields;
            return this;
        }

        public VisibleOptions setDraggable(boolean draggable) {
            this.draggable = draggable;
            return this;
        }
    }
}
