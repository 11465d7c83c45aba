/*
 * Shows the selected entry's comments and revision history in two collapsible panes of a side
 * panel. `initialize` runs when FXML loads the view, and `init` must follow, since it reads the
 * injected controls and panes. `init` wires a comment list, sorted by time and filtered to the
 * selected entry, into the list view. It also wires the revision loader into the history list and
 * the update service into the loader. When the selection changes while a pane is expanded, the
 * comments are marked read or the history is reloaded. A pane is visible only while expanded, and
 * the collapsed toolbar shows only while both panes are hidden.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.primitives.Longs;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.history.EntryRevisionLoader;
import com.ixvara.mementofx.history.UpdateHistoryService;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.mementofx.ui.HistoryListCell;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EntryCommentsController extends VBox implements Initializable {

    public Button openCommentsButton;
    public TitledPane commentsPane;
    public HBox     commentsCollapsedToolbar;
    public ListView<EntryCommentModel3> commentsListView;
    public TitledPane historyPane;
    public ListView<EntryRevision>      historyListView;
    public VBox revisionLimit;
    @FXML
    SendCommentController sendCommentController;

    private ReadOnlyObjectProperty<Entry> selectedEntry;
    private FilteredList<EntryCommentModel3> entryComments;

    private EntryRevisionLoader entryRevisionLoader = new EntryRevisionLoader();
    private UpdateHistoryService updateHistoryService;
    /**
     * Filled once in `init`; the comment cells look up authors here and fall back to a profile
     * holding only the username when an id is missing.
     */
    private Map<String, UserProfileModel3> userProfiles;

    public void init(LocalLibrary library, ReadOnlyObjectProperty<Entry> selectedEntry, ObservableList<EntryCommentModel3> comments){
        this.selectedEntry = selectedEntry;
        {
            // Comments are sorted oldest first by createTime, and from the start the filtered
            // list shows only the selected entry's comments.
            entryComments = new FilteredList<>(comments.sorted((o1, o2) -> Longs.compare(o1.createTime, o2.createTime)));
            entryComments.setPredicate(comment -> selectedEntry.get() != null && selectedEntry.get().getUUID().equals(comment.entryId));
            // The predicate reads `selectedEntry` itself, so a fresh predicate has to be set on
            // every change to make the `FilteredList` filter again.
            selectedEntry.addListener((ChangeListener<Entry>) (observable, oldValue, newValue) -> {
                // show only the comments of the currently selected entry
                entryComments.setPredicate(comment -> {
                    return selectedEntry.get() != null && selectedEntry.get().getUUID().equals(comment.entryId);
                });
                // Comments of the newly selected entry count as read only if the comments pane is
                // open to show them.
                if (commentsPane.isExpanded()) {
                    markCommentRead();
                }
                // The history is loaded for the new entry, and the update service is restarted;
                // when that service reports the entry among its updated ones, the revisions load
                // again.
                if (historyPane.isExpanded()) {
                    entryRevisionLoader.load(newValue);
                    updateHistoryService.restart();
                }
            });
            // The binding depends on `entryComments`, so the label follows both new comments and
            // refiltering after a selection change.
            openCommentsButton.textProperty().bind(Bindings.createStringBinding(() -> TextUtils.plural("comments.count", entryComments.size()), entryComments));

            userProfiles = Database.DB.userProfiles();
            commentsListView.setItems(entryComments);
            commentsListView.setCellFactory(listView -> new CommentsListCell((u) -> userProfiles.getOrDefault(u, new UserProfileModel3().setUsername(u)), library.getUuid()));
        }

        {
            historyListView.setItems(FXCollections.observableArrayList());
            historyListView.setCellFactory(listView -> new HistoryListCell());

            // A reload keeps any existing selection; only when nothing is selected is the first
            // revision chosen, so `currentRevision` gets a value.
            entryRevisionLoader.setOnSucceeded(event -> {
                historyListView.getItems().setAll(entryRevisionLoader.getValue());
                if (historyListView.getSelectionModel().isEmpty()) {
                    historyListView.getSelectionModel().select(0);
                }

            });

            updateHistoryService = new UpdateHistoryService(library.getUuid());
            // reload the revisions when the selected entry was among the updated ones
            updateHistoryService.setOnSucceeded(event -> {
                if (selectedEntry.get() != null && updateHistoryService.getValue().contains(selectedEntry.get().getUUID())) {
                    entryRevisionLoader.load(selectedEntry.get());
                }
            });
        }

        // `revisionLimit` takes layout space only while visible, and it is visible only in lite
        // mode.
        revisionLimit.managedProperty().bind(revisionLimit.visibleProperty());
        revisionLimit.setVisible(MementoApp.app.isLite());

        sendCommentController.init(selectedEntry, library.getUuid());
    }

    /**
     * Callers observe this to follow whichever revision the user picks in the history list.
     */
    public ReadOnlyObjectProperty<EntryRevision> currentRevision(){
        return historyListView.getSelectionModel().selectedItemProperty();
    }



    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible means a hidden pane or toolbar leaves no gap in the layout.
        commentsPane.managedProperty().bind(commentsPane.visibleProperty());
        historyPane.managedProperty().bind(historyPane.visibleProperty());
        commentsCollapsedToolbar.managedProperty().bind(commentsCollapsedToolbar.visibleProperty());
        commentsCollapsedToolbar.visibleProperty().bind(Bindings.and(commentsPane.visibleProperty().not(), historyPane.visibleProperty().not()));

        commentsPane.setVisible(false);
        // After this binding, visibility cannot be set directly; a pane is opened or closed only
        // through `setExpanded`.
        commentsPane.visibleProperty().bind(commentsPane.expandedProperty());

        historyPane.setVisible(false);
        historyPane.visibleProperty().bind(historyPane.expandedProperty());
    }

    /**
     * Marks the comments read before expanding, then scrolls to the last item, which is the newest
     * because the list is sorted oldest first.
     */
    public void openComments(ActionEvent actionEvent) {
        markCommentRead();
        commentsPane.setExpanded(true);
        if (!commentsListView.getItems().isEmpty()) {
            commentsListView.scrollTo(commentsListView.getItems().size() - 1);
        }
    }

    /**
     * Commits and posts a list-refresh event only when `ModelUtils` reports that some read flag
     * actually changed, so reopening an already read thread writes nothing.
     */
    private void markCommentRead(){
        if (selectedEntry.get() == null)
            return;

        if (ModelUtils.markCommentReads(selectedEntry.get().getLibUUID(), entryComments)) {
            Database.DB.commit();
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(selectedEntry.get(), false).setOnlyRefreshList(true)).now();
        }
    }

    /**
     * The revisions are loaded before the pane expands, and the update service is restarted to
     * pick up newer changes.
     */
    public void openHistory(ActionEvent actionEvent) {
        entryRevisionLoader.load(selectedEntry.get());
        updateHistoryService.restart();
        historyPane.setExpanded(true);
    }



    /**
     * Restarts the update check only while history is shown, so a closed pane costs no work.
     */
    public void updateHistoryIfOpen() {
        if (historyPane.isExpanded()) {
            updateHistoryService.restart();
        }
    }


    /**
     * True only while history is expanded and the selected revision exists and is not the current
     * one; selecting the current revision makes it false.
     */
    public BooleanBinding isVisibleRevision() {
        return Bindings.and(historyPane.expandedProperty(), Bindings.createBooleanBinding(() -> historyListView.getSelectionModel().getSelectedItem() != null && !historyListView.getSelectionModel().getSelectedItem().isCurrent(), historyListView.getSelectionModel().selectedItemProperty()));
    }

}
