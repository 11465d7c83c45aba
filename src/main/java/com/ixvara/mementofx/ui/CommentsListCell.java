/*
 * Renders one entry comment per list cell, with avatar, author name, message, edit time and,
 * optionally, the entry title, and attaches an edit/delete context menu. Editing opens a text
 * dialog, and deleting asks for confirmation first. Both routes end in changeCommentMessage, which
 * updates the local model, starts a CloudCommandService that calls MementoAPI.GET.editComment, and
 * posts a ChangeCommentEvent on the app's event bus. The nested view class fills its controls from
 * an FXML file.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.TextAreaDialog;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public class CommentsListCell extends ListCell<EntryCommentModel3> {

    /**
     * Maps a comment's author to the profile shown; it is called on every cell update.
     */
    private Function<String, UserProfileModel3> userProfileProvider;
    private String libraryId;
    /**
     * When false, the view gets a null library id, which hides the entry title.
     */
    private boolean showEntryTitle = false;

    public CommentsListCell(Function<String, UserProfileModel3> userProfileProvider, String libraryId) {
        this.userProfileProvider = userProfileProvider;
        this.libraryId = libraryId;
    }

    /**
     * Returns this so it can be chained onto the constructor inside a cell factory.
     */
    public CommentsListCell showEntryTitle(boolean showEntryTitle) {
        this.showEntryTitle = showEntryTitle;
        return this;
    }

    @Override
    protected void updateItem(EntryCommentModel3 item, boolean empty) {
        super.updateItem(item, empty);

        if (item != null) {
            // A new view is loaded from FXML on each update with a non-null item.
            setGraphic(new CommentsListCellView(item, userProfileProvider.apply(item.author), showEntryTitle ? libraryId: null).listCell);
            setContextMenu(createContextMenu(item));
        } else  {
            setContextMenu(null);
            setGraphic(null);
        }
    }

    private ContextMenu createContextMenu(EntryCommentModel3 item) {
        MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
        editMenuItem.setOnAction(event -> onEditComment(item));
        // Only the comment's author, compared by user name, can edit or delete; other users see
        // both items disabled.
        editMenuItem.setDisable(! MementoAPI.GET.getUserName().equals(item.author));

        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event -> onDeleteComment(item));
        deleteMenuItem.setDisable(! MementoAPI.GET.getUserName().equals(item.author));


        return new ContextMenu(editMenuItem, deleteMenuItem);
    }

    private void onDeleteComment(EntryCommentModel3 item) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(CommonStrings.getString("comments.delete.confirmation"));
        // Only OK goes ahead, and any other button leaves the comment as it is.
        if (alert.showAndWait().get() == ButtonType.OK) {
            // Deleting sends an edit that replaces the message with "%deleted%"; the comment stays
            // stored, and the comment lists leave it out.
            changeCommentMessage(item, "%deleted%");
        }
    }

    private void onEditComment(EntryCommentModel3 item) {
        TextAreaDialog dialog = new TextAreaDialog(item.message);
        dialog.setTitle(CommonStrings.getString("edit"));
        UIUtils.setDialogIcon(dialog, "/images/toolbar/Comments5-16.png");

        Optional<String> result = dialog.showAndWait();
        // An empty result, as from a cancelled dialog, changes nothing.
        result.ifPresent(s -> changeCommentMessage(item, s));
    }

    private void changeCommentMessage(EntryCommentModel3 item, String s) {
        // The shared model object is changed in place, so the posted event carries the new text.
        item.message = s;
        new CloudCommandService<>(()->MementoAPI.GET.editComment(libraryId, item.id, s)).start();
        MementoApp.app.getEventBus().post(new ChangeCommentEvent(libraryId, item)).now();
    }


    public static class CommentsListCellView {
        @FXML HBox listCell;
        @FXML Label user;
        @FXML Label message;
        @FXML Label time;
        @FXML UserAvatarView avatar;
        @FXML Label entryTitle;

        public CommentsListCellView(EntryCommentModel3 comment, UserProfileModel3 authorProfile, String libraryId) {
            // Loading the FXML with this object as controller fills the @FXML fields, so it has to
            // run before any of them are used.
            new FXMLLoaderHelper<CommentsListCellView>("/views/comment_list_cell.fxml", this);

            avatar.load(authorProfile);
            user.setText(authorProfile.getDisplayName());
            message.setText(comment.message);

            // editTime is read as epoch milliseconds and shown in the default locale's medium date
            // and time style.
            time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(comment.editTime)));
            // The title shows only when a library id was passed and the comment's entry id is not
            // "root". Setting managed to match visibility makes a hidden label take no layout
            // space.
            entryTitle.setVisible(StringUtils.isNotEmpty(libraryId) && ! "root".equals(comment.entryId));
            entryTitle.setManaged(entryTitle.isVisible());
            if (entryTitle.isVisible()) {
                Entry entry = ModelUtils.getEntry(libraryId, comment.entryId);
                // If the entry isn't found, the label is left with null text.
                entryTitle.setText(entry != null ? entry.getTitle() : null);
            }
        }
    }
}
