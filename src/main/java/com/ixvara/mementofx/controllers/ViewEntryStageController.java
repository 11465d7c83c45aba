/*
 * Drives a window showing one entry with an action toolbar, a revision toolbar and a comments
 * panel. init must run after FXML injection. It reads the favorite state, has the layout builder
 * re-render entryContainer whenever the builder reports a change, wires the toolbars and their
 * callbacks, renders the entry and loads its comments. The two toolbars are shown in turn,
 * depending on whether the comments controller is showing a revision, and a chosen revision is
 * rendered into the same container. The @Handler methods receive bus events and act only when the
 * event concerns this library or entry.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.EntryOperationUtils;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class ViewEntryStageController extends VBox {
    public AnchorPane entryContainer;
    public ToolBar entryActionToolbar;
    public VBox entryComments;
    @FXML
    public EntryCommentsController entryCommentsController;
    @FXML
    public EntryActionToolbarController entryActionToolbarController;
    @FXML
    public EntryRevisionToolbarController entryRevisionToolbarController;
    public ToolBar entryRevisionToolbar;

    private ObservableList<EntryCommentModel3> entryCommentsList;
    private Entry entry;
    private LocalLibrary library;
    private BooleanProperty favorite;
    private EntryLayoutBuilder layoutBuilder;
    /**
     * Shared with the action toolbar. Because a property fires only when the reference changes,
     * onRestoreEntry sets it to null and back to force listeners to react to the changed entry.
     */
    private SimpleObjectProperty entryProperty;


    public void init(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder){
        this.entry = entry;
        this.library = library;
        // Initial favorite state is whether the library's favorites set holds this entry's UUID;
        // afterwards only the add and remove callbacks update it.
        this.favorite = new SimpleBooleanProperty(Database.DB.favorites(library.getUuid()).contains(entry.getUUID()));
        this.layoutBuilder = layoutBuilder;
        // The listener is set before the first build, so any later layout change in the builder
        // re-renders the container.
        layoutBuilder.setChangeListener(() -> entryContainer.getChildren().setAll(layoutBuilder.build(entry)));


        initActionToolbar(library, entry, layoutBuilder);

        entryContainer.getChildren().setAll(layoutBuilder.build(entry));
        initComments(entry);
    }

    public void initActionToolbar(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder){
        // The access manager covers a one-element list holding just this entry.
        LibraryAccessManager accessManager = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        layoutBuilder.setActionToolbarController(entryActionToolbarController);

        entryProperty = new SimpleObjectProperty(entry);

        // The toolbar gets a read-only binding over favorite, so it can reflect the state but not
        // set it.
        entryActionToolbarController.init(library, accessManager, entryProperty, Bindings.createBooleanBinding(() -> favorite.get(), favorite));
        entryRevisionToolbarController.init(accessManager);

        entryActionToolbarController.setEditCallback(event -> MementoApp.app.openEditEntry(library, entry));
        entryActionToolbarController.setCopyCallback(event -> MementoApp.app.openEditEntry(library, entry.copy(ModelUtils.getFields(library.getUuid()))));
        entryActionToolbarController.setAddToFavoriteCallback( event -> onAddToFavorites(event));
        entryActionToolbarController.setRemoveFromFavoriteCallback( event -> onRemoveFrmFavorites(event));
        entryActionToolbarController.setDeleteCallback( event -> onDeleteEntry(event));
        entryActionToolbarController.setRestoreCallback( event -> onRestoreEntry(event));


        // Managed follows visible, so the hidden toolbar takes no space; the revision toolbar
        // shows while the comments controller shows a revision, and the action toolbar shows
        // otherwise.
        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());
        entryRevisionToolbar.visibleProperty().bind(entryCommentsController.isVisibleRevision());
        entryActionToolbar.visibleProperty().bind(entryRevisionToolbar.visibleProperty().not());

        // The revert callback reads the current revision at click time, not when it is wired.
        entryRevisionToolbarController.setRevertCallback( event -> EntryOperationUtils.revert(entryCommentsController.currentRevision().get()));
    }

    /**
     * After the status change, the null-then-entry reset forces entryProperty listeners to fire;
     * the entry is then pushed and the change is announced.
     */
    private void onRestoreEntry(ActionEvent actionEvent) {
        entry.changeStatus(0);
        entryProperty.set(null);
        entryProperty.set(entry);

        pushEntry();
        MementoApp.postEvent(new ChangeEntryEvent(entry, false));
    }
    private void onDeleteEntry(ActionEvent event) {
        // Push, notify and closing the window happen only if delete reports at least one deleted
        // entry; the third argument is whether the entry's status is 1.
        if (EntryOperationUtils.delete(Collections.singletonList(entry), library, entry.getStatus() == 1).size() > 0){
            pushEntry();
            MementoApp.postEvent(new ChangeEntryEvent(entry, false));
            ((Stage)entryContainer.getScene().getWindow()).close();
        }
    }
    /**
     * Each call starts a new push service for the whole library.
     */
    private void pushEntry() {
        new PushEntriesService(library).start();
    }

    private void onAddToFavorites(ActionEvent event) {
        // Updates the stored favorites first, then the local flag that drives the toolbar binding,
        // then asks library views to refresh.
        EntryOperationUtils.addToFavorites(Collections.singletonList(entry), library, FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
        favorite.set(true);
        MementoApp.postEvent(new RefreshLibraryEvent(library));
    }

    private void onRemoveFrmFavorites(ActionEvent event) {
        EntryOperationUtils.removeFromFavorites(Collections.singletonList(entry), library,  FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
        favorite.set(false);
        MementoApp.postEvent(new RefreshLibraryEvent(library));
    }

    /**
     * Comments come from the cache, and new ones are inserted at index 0. The comments pane's
     * minimum height is the larger of 200 and 40% of the parent height: a 400 px parent gives 200
     * and a 1000 px parent gives 400. The comments controller gets its own property holding this
     * entry, not entryProperty.
     */
    private void initComments(Entry entry) {
        entryCommentsList = FXCollections.observableArrayList(LibrariesCommentsCache.GET.getEntryComments(entry.getLibUUID(), entry.getUUID()));
        entryCommentsController.init(library, new SimpleObjectProperty(entry), entryCommentsList);
        ((TitledPane)entryComments.lookup("#commentsPane")).
                minHeightProperty().
                bind(Bindings.max(200, ((Pane)entryComments.getParent()).heightProperty().multiply(0.4f)));

        // Only a non-null revision is rendered; a null value leaves the container as it is.
        entryCommentsController.currentRevision().addListener( (ChangeListener<EntryRevision>) (observable, oldValue, newValue) -> {
            if (newValue != null) showRevision(newValue);
        });
    }

    private void showRevision(EntryRevision revision) {
        entryContainer.getChildren().setAll(layoutBuilder.build(revision));
    }

    @Handler
    public void onPushEntriesCompleteEvent(final PushEntriesCompleteEvent e) {
        // Refreshes open history after a push for this library; the null check guards against
        // events arriving when FXML has not injected the controller.
        if (e.getLibUUID().equals(library.getUuid()) && entryCommentsController != null){
            entryCommentsController.updateHistoryIfOpen();
        }
    }

    @Handler
    public void onAddCommentEvent(final AddCommentEvent e){
        if (e.getLibraryId().equals(library.getUuid())){
            // Matches on library id only, then puts the comment at the top of the list.
            entryCommentsList.add(0, e.getComment());
        }
    }

    @Handler
    public void onChangeCommentEvent(final ChangeCommentEvent e){
        if (e.getLibraryId().equals(library.getUuid())) {
            e.update(entryCommentsList);
        }
    }

    @Handler
    public void onChangeEntryEvent(final ChangeEntryEvent e){
        // Matches by UUID, keeps the event's entry instance, re-renders it and renames the window
        // after it.
        if (entry.getUUID().equals(e.getEntry().getUUID())){
            this.entry = e.getEntry();
            entryContainer.getChildren().setAll(layoutBuilder.build(entry));
            ((Stage)entryContainer.getScene().getWindow()).setTitle(entry.getTitle());
        }
    }

    @Handler
    public void onChangeReportsEvent(final ChangeReportsEvent e){
        // Rebuilds the report option whenever reports change in this library.
        if (e.getLibUUID().equals(library.getUuid())){
            entryActionToolbarController.optionReportButton(library, entryProperty);
        }
    }
}
