/*
 * Shows, for one entry, the entries of another library that link to it through a link-to-entry
 * field (the master field), and lets the user unlink, create or link such entries. init must run
 * first: it stores the library, entry and field, builds the list with a remove callback, starts
 * LoadRelatedEntriesService and subscribes to the app event bus. Both removeFromMasters and
 * selectMaster first run BEFORE_SAVE triggers for every affected entry and abort on cancellation.
 * Only then do they edit field refs, persist, fire AFTER_SAVE and push the library. Sort options
 * are kept in Database.DB per pair of libraries.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.ui.EntriesListViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class RelatedEntriesController extends VBox {
    public ListView<Entry> list;
    public Label title;
    public ImageView icon;
    public Button sortButton;
    public Button createButton;
    public Button selectButton;
    public HBox addEntriesButtons;
    public FlowPane aggregationPane;

    private LocalLibrary library;
    private Entry        entry;

    private LoadRelatedEntriesService loadService;
    private LibraryAccessManager accessManager;
    private FieldTemplate            masterField;



    public RelatedEntriesController() {
    }

    /**
     * Expects the FXML fields to be injected already; page is handed unchanged to the load
     * service.
     */
    public void init(LocalLibrary library, Entry entry, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page) {
        this.library = library;
        this.entry = entry;
        this.masterField = masterField;

        // Access is computed for the linking library, not for the entry's own library. canEdit is
        // read once here for the context menu, while the buttons below bind to it and follow its
        // changes.
        accessManager = new LibraryAccessManager(library, FXCollections.emptyObservableList());
        new EntriesListViewBuilder(library.getUuid(), 6, accessManager)
                .defaultContextMenu(accessManager.canEdit().get(), accessManager.canEdit().get())
                .setList(list).removeListener(entries -> removeFromMasters(entries)
                ).build(new ArrayList<>());

        title.setText(library.getTitle() + " / " + masterField.getTitle());
        icon.setImage(LibraryIconLoader.GET.loadLibraryIcon(library, 16));

        sortButton.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));

        loadService = new LoadRelatedEntriesService(library.getUuid(), masterField, entry.getUUID(), getSortOptions(), page);
        // Each successful load replaces both the entries and the aggregation labels wholesale, so
        // a restart after a sort or link change leaves no stale rows or totals.
        loadService.setOnSucceeded(event -> {
            list.getItems().setAll(loadService.getValue().getEntries());
            aggregationPane.getChildren().clear();
            aggregationPane.getChildren().addAll(loadService.getValue().getAggregation().stream().map(Label::new).collect(Collectors.toList()));
        });
        loadService.start();

        // Each managed binding mirrors visible, so hidden parts take no layout space.
        list.visibleProperty().bind(Bindings.isNotEmpty(list.getItems()));
        list.managedProperty().bind(list.visibleProperty());
        createButton.visibleProperty().bind(accessManager.canCreate());
        createButton.managedProperty().bind(createButton.visibleProperty());
        selectButton.visibleProperty().bind(accessManager.canEdit());
        selectButton.managedProperty().bind(selectButton.visibleProperty());
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        // In a one-to-one relation at most one entry links here, so the add buttons disappear once
        // the list holds an item and come back when it empties.
        if(isOneToOneRelation()){
            addEntriesButtons.visibleProperty().bind(Bindings.size(list.getItems()).isEqualTo(0));
            addEntriesButtons.managedProperty().bind(addEntriesButtons.visibleProperty());
        }

        // The subscription lets onChangeEntryEvent update the list when entries change elsewhere
        // in the app.
        MementoApp.app.getEventBus().subscribe(this);
    }

    private boolean isOneToOneRelation() {
        return ((LinkToEntryFieldController)masterField.getController()).isRelationTypeOneToOne(masterField);
    }

    /**
     * Returns Void so it can serve as the list builder's remove callback. If any BEFORE_SAVE
     * trigger cancels, no entry is changed. Otherwise each given entry loses this entry's UUID
     * from its master field refs, is saved, and gets an AFTER_SAVE UNLINK_ENTRY trigger. A single
     * push then uploads the library.
     */
    private Void removeFromMasters(List<Entry> entries) {
        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        if(!triggerBefore(entries, relationTriggersHelper, TriggerEvents.UNLINK_ENTRY)) return null;

        for (Entry masterEntry : entries) {
            masterEntry.getField(masterField.getNumber()).getContent().getRefs().remove(entry.getUUID());
            masterEntry.persist();
            relationTriggersHelper.triggerOne(entry, masterEntry, masterField,
                    TriggerEvents.UNLINK_ENTRY,
                    TriggerMoments.AFTER_SAVE);
        }
        new PushEntriesService(library).start();
        return null;
    }


    public void openSortDialog(ActionEvent actionEvent) {
        // Only fields the access manager lets the user see are offered for sorting.
        SortDialog dialog = new SortDialog(accessManager.visibleFields(ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values())), getSortOptions());
        Optional<SortOptions> result = dialog.showAndWait();
        if(result.isPresent()){
            // The chosen options are stored first so they persist for later openings, then the
            // load is restarted with them.
            Database.DB.putSortOptions(getSortOptionsKey(), result.get());
            loadService.setSortOptions(result.get());
            loadService.restart();
        }
    }

    private SortOptions getSortOptions() {
        return Database.DB.getSortOptions(getSortOptionsKey(), new SortOptions());
    }

    private String getSortOptionsKey() {
        // The key joins both library UUIDs with no separator, e.g. entry library "A" and this
        // library "B" give "related_AB", so every entry of A shares one sort setting for B.
        return "related_" + entry.getLibUUID() + library.getUuid();
    }

    public void createMaster(ActionEvent actionEvent) {
        Entry masterEntry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // The new entry starts out already linked to this entry through the master field.
        masterEntry.getField(masterField.getNumber()).getContent().setRefs(Arrays.asList(entry.getUUID()));
        Stage editStage = MementoApp.app.createEditEntryStage(library, masterEntry);
        editStage.initOwner(list.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        editStage.showAndWait();

        // The modal edit stage blocks until closed, and the entry exists in the database only if
        // the user saved it, so a cancelled dialog causes neither reload nor push.
        if(Database.DB.entries(library.getUuid()).containsKey(masterEntry.getUUID())){
            loadService.restart();
            new PushEntriesService(library).start();
        }
    }

    public void selectMaster(ActionEvent actionEvent) {
        // For a relation of type one, only entries that have no refs yet in that field can be
        // chosen.
        Predicate<Entry> selectionFilter = createSelectionPossibility(masterField);
        // Multiple selection is allowed unless the relation is one-to-one; null means the picker
        // was closed without a choice.
        List<Entry> masterEntries = MementoApp.app.openSelectEntry(library.getUuid(), ((Node) actionEvent.getSource()).getScene().getWindow(), selectionFilter, !isOneToOneRelation());
        if(masterEntries == null) return;

        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(masterField);
        if(!triggerBefore(masterEntries, relationTriggersHelper, TriggerEvents.LINK_ENTRY)) return;

        for (Entry e : masterEntries) {
            EntryField field = e.getField(masterField.getNumber());
            ((LinkToEntryFieldController)field.getTemplate().getController()).addEntry(field, entry.getUUID());
            e.persist();
            relationTriggersHelper.triggerOne(entry, e, masterField,
                    TriggerEvents.LINK_ENTRY,
                    TriggerMoments.AFTER_SAVE);
        }
        loadService.restart();
        new PushEntriesService(library).start();
    }

    /**
     * Runs the BEFORE_SAVE trigger for each entry in order and stops at the first one that leaves
     * the helper canceled, so entries after it are not triggered. True means every trigger ran
     * without a cancel; an empty list gives true.
     */
    public boolean triggerBefore(List<Entry> masterEntries, RelationTriggersHelper relationTriggersHelper, TriggerEvents events) {
        for (Entry e : masterEntries) {
            relationTriggersHelper.triggerOne(entry, e, masterField,
                    events,
                    TriggerMoments.BEFORE_SAVE);
            if(relationTriggersHelper.isCanceled()) return false;
        }

        return true;
    }

    private Predicate<Entry> createSelectionPossibility(FieldTemplate template) {
        LinkToEntryFieldController templateController = (LinkToEntryFieldController) template.getController();
        if(templateController.isRelationTypeOne(template)){
            return e -> templateController.getRefsCount(e.getField(template.getUuid())) == 0;
        } else {
            return e -> true;
        }
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e){
        // The event itself decides how the list's items change.
        e.applyToListView(list);
    }
}
