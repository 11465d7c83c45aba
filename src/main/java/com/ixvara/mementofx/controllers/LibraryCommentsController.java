/*
 * Side pane that lists comments on a library's entries and holds a box for sending a new comment.
 * init shows the caller's observable comment list, draws each comment with CommentsListCell,
 * resolves authors from the user profiles read at that moment, and opens the commented entry when
 * a comment is selected. onOpen prepares the pane each time it is shown. It scrolls to the last
 * comment, focuses the input, clears both selections and rebuilds the title from the current
 * status filter and saved filter.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.resources.CommonStrings;

import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LibraryCommentsController extends BorderPane {

    public ListView<EntryCommentModel3> commentsListView;
    public Label listTitle;

    /**
     * Read once in init, so profiles added later are not seen until init runs again.
     */
    private Map<String, UserProfileModel3> userProfiles;
    private LibraryController libraryController;

    @FXML
    SendCommentController sendCommentController;

    public LibraryCommentsController() {
    }

    public void init(LocalLibrary library, ObservableList<EntryCommentModel3> comments, LibraryController libraryController) {
        this.libraryController = libraryController;

        commentsListView.setItems(comments);
        userProfiles = Database.DB.userProfiles();
        // An author missing from the profile map gets a placeholder profile that carries only the
        // username.
        commentsListView.setCellFactory(listView -> new CommentsListCell(
                u -> userProfiles.getOrDefault(u, new UserProfileModel3().setUsername(u)), library.getUuid())
                .showEntryTitle(true));

        sendCommentController.init(new SimpleObjectProperty<>(), library.getUuid());

        commentsListView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<EntryCommentModel3>) (observable, oldValue, newValue) -> {
            // Clearing the selection, as onOpen does, fires this listener with null, which must
            // not open an entry.
            if (newValue != null ) {
                libraryController.openViewEntryByComment(newValue);
            }
        });
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        libraryController.onCloseCommentsPane(actionEvent);
    }

    public void onOpen() {
        // The guard avoids scrolling to index -1 when there are no comments.
        if (!commentsListView.getItems().isEmpty()) {
            commentsListView.scrollTo(commentsListView.getItems().size() - 1);
        }
        sendCommentController.focusTextArea();
        // Clearing both selections lets a comment that was already selected be picked again and
        // fire the listener.
        libraryController.clearSelection();
        commentsListView.getSelectionModel().clearSelection();

        LocalLibrary library = libraryController.getLibrary();
        listTitle.setText(buildListTitle(library).toString());

    }

    @NotNull
    public StringBuilder buildListTitle(LocalLibrary library) {
        // Appends the status and filter parts with " | "; with localized texts C for comments and
        // F for favorites, the favorites status plus a saved filter named Open gives "C | F |
        // Open".
        StringBuilder listTitleStr = new StringBuilder(CommonStrings.getString("comments"));
        LibraryController.EntriesStatusFilter statusFilter = libraryController.getStatusFilter();
        if (statusFilter == LibraryController.EntriesStatusFilter.FAVORITES) {
            listTitleStr.append(" | ").append(CommonStrings.getString("tab.fav"));
        } else if (statusFilter == LibraryController.EntriesStatusFilter.TRASH) {
            listTitleStr.append(" | ").append(CommonStrings.getString("tab.trash"));
        }
        // The lookup runs only when the library has a non-empty filter UUID; a UUID missing from
        // the map yields null, and no filter name is appended.
        LibraryFilter currentFilter = StringUtils.isNotEmpty(library.getFilterUUID()) ?
                Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
        if (currentFilter != null) {
            listTitleStr.append(" | ").append(currentFilter.getName());
        }
        return listTitleStr;
    }
}
