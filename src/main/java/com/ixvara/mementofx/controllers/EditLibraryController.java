/*
 * JavaFX controller for the window that edits a library's structure and saves it in the
 * background. onSave clears the library's common cache and starts a SaveLibraryService, whose
 * progress a ProgressDialog shows. The task compares what the fields tab holds with the library,
 * copying each change onto the library and into a push container. A library whose model version is
 * 0 is uploaded first. The library is then persisted, existing entries get default content for new
 * fields, and a non-empty container is stored as a commit and pushed. On success a
 * ChangeLibraryEvent is posted and the window closes; on failure an exception dialog is shown.
 * setLibrary must run before a save.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.dialogs.ExceptionDialog;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;

public class EditLibraryController extends BorderPane implements Initializable {

    /**
     * Injected by FXML; the save task reads every edited value from it: title, icon, entry pages,
     * the unique-names flag and the templates.
     */
    @FXML private EditLibraryFieldsController fieldsTabController;

    public Button saveButton;

    /**
     * Set by setLibrary and changed in place by the save task (title, icon, options, model
     * version) before it is persisted.
     */
    private LocalLibrary library;
    /**
     * Optional group for a newly uploaded library; null skips the group call in uploadLibrary.
     */
    private Long targetGroupId;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The save button is disabled whenever the fields tab's binding is true.
        saveButton.disableProperty().bind((ObservableValue) fieldsTabController.getSaveDisableBinding());
    }

    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        fieldsTabController.setLibrary(library, fields);
    }

    public EditLibraryController setTargetGroupId(Long targetGroupId) {
        this.targetGroupId = targetGroupId;
        return this;
    }

    public void onSave(ActionEvent actionEvent) {
        // Cleared before the service starts, so the cached data for this library is dropped even
        // if the save then fails.
        LibraryCommonCache.GET.clear(library.getUuid());
        SaveLibraryService saveLibraryService = new SaveLibraryService();
        // Built before start() so the dialog tracks the service from its first state change.
        ProgressDialog saveProgressDialog = new ProgressDialog(saveLibraryService);
        saveProgressDialog.setTitle(fieldsTabController.getLibraryTitle());
        saveProgressDialog.setHeaderText(null);
        saveProgressDialog.setContentText(CommonStrings.getString("edit_library.progress.save_structure"));
        saveLibraryService.start();
    }

    private class SaveLibraryService extends Service<Void> {

        /**
         * Written by the task on the worker thread and read in succeeded(), which marks the posted
         * event as a new library.
         */
        private boolean newLibrary;

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // Collects only what changed; the isEmpty check near the end decides whether
                    // anything is committed and pushed.
                    MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                            new MementoPushCommand3.PushAttr.LibraryModelContainer(23);

                    String libraryTitle = fieldsTabController.getLibraryTitle();
                    // StringUtils.equals is null-safe: two nulls count as equal, so nothing is
                    // recorded for them.
                    if (!StringUtils.equals(library.getTitle(), libraryTitle)) {
                        modelContainer.setLibraryTitle(libraryTitle);
                        library.setTitle(libraryTitle);
                    }

                    String libraryIconId = fieldsTabController.getLibraryIconId();
                    if (!StringUtils.equals(library.getIconId(), libraryIconId)) {
                        modelContainer.setLibraryIcon(libraryIconId);
                        library.setIconId(libraryIconId);
                    }

                    EntryPages pages = fieldsTabController.getEntryPages();
                    // A library not yet on the server (a copy or a template) sends its options
                    // with its first push, even when they equal the ones it was opened with.
                    if (fieldsTabController.isChangedEntryPages(pages) || library.getModelVersion() == 0) {
                        library.getOptions().mEntryPages = pages.toJsonString();
                        modelContainer.setOptions(library.getOptions());
                    }

                    //save unique name option
                    if (fieldsTabController.isUniqueNames() != library.getOptions().mUniqueNames)  {
                        library.getOptions().mUniqueNames = fieldsTabController.isUniqueNames();
                        modelContainer.setOptions(library.getOptions());
                    }


                    Map<String, FieldTemplateModel3> fields =  Database.DB.fields(library.getUuid());
                    List<FieldTemplate> changedTemplates = fieldsTabController.getChangedTemplates();
                    // Worked out before the forEach below puts every changed template into the
                    // map; after that no changed template would count as new.
                    final List<FieldTemplate> newTemplates = changedTemplates.stream().
                            filter(t -> !fields.containsKey(t.getUuid())).collect(Collectors.toList());
                    changedTemplates.forEach(t -> {
                        FieldTemplateModel3 ftm = t.createModel();
                        modelContainer.addField(ftm);
                        fields.put(ftm.mTemplateUUID, ftm);
                    });


                    //deleted fields
                    List<FieldTemplate> allTemplates = fieldsTabController.getAllTemplates();
                    Set<String> allTemplatesUUIDs = allTemplates.stream().map(FieldTemplate::getUuid).collect(Collectors.toSet());
                    // Example: the map holds A, B and C and the editor now holds A and C. B is not
                    // yet flagged (a null flag counts as not deleted), so it is set deleted and
                    // sent; on a later save B is skipped because its flag is already true.
                    fields.entrySet().stream().
                            filter(e -> allTemplatesUUIDs.contains(e.getKey()) == false && (e.getValue().mDeleted == null || !e.getValue().mDeleted)).
                                map(Map.Entry::getValue).forEach(t -> {
                        //prepare model for upload
                            t.mDeleted = true;
                            modelContainer.addField(t);
                            fields.put(t.mTemplateUUID, t); //update field info
                        });

                    // Upload comes before persist so the model version returned by the server is
                    // saved. If upload throws, newLibrary stays false and the task fails.
                    if (library.getModelVersion() == 0) {
                        //new library
                        uploadLibrary();
                        newLibrary = true;
                        MementoApp.app.gaEventHit("feature", "new_library", null);
                    }

                    library.persist();

                    //update cached field info after change library structure
                    ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
                    //add default content of new fields to existing entries
                    if (newTemplates.size() > 0) {
                        // Runs only when at least one template is new, since it rewrites every
                        // entry of the library.
                        addDefaultFieldToEntries(allTemplates, newTemplates);
                    }

                    if (!modelContainer.isEmpty()) {
                        // The commit is written to the database before the push service for this
                        // library starts.
                        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
                        new PushModelService(library).start();
                    }

                    return null;
                }

                // Sends uuid, title, icon, the fixed colour and 23, then keeps the returned model
                // version. Any IOException or request error fails the task, and failed() reports
                // it.
                private void uploadLibrary() throws IOException, MementoAPI.MementoRequestException {
                    final int libraryColor = 0xFF2DAFA7;
                    MementoUploadLibraryCommand3.UploadLibrary uploadLibraryAttr = new MementoUploadLibraryCommand3.UploadLibrary(
                            library.getUuid(), library.getTitle(), library.getIconId(), libraryColor, 23);
                    MementoUploadLibraryCommand3.UploadLibraryResult result = null;
                    result = MementoAPI.GET.uploadLibrary(uploadLibraryAttr);
                    library.setModelVersion(result.getModelVersion());
                    if (targetGroupId != null) {
                        MementoAPI.GET.setLibraryGroup(library.getUuid(), targetGroupId);
                    }
                }

                private void addDefaultFieldToEntries(List<FieldTemplate> templates, List<FieldTemplate> newTemplates) {
                    // Each stored entry is rebuilt with the full template list, so the new fields
                    // have a template to attach to.
                    Database.DB.entries(library.getUuid()).values().stream().map(e -> Entry.create(e, templates, library.getUuid())).
                            forEach(e -> addDefaultFieldToEntry(e, newTemplates));
                }

                private void addDefaultFieldToEntry(Entry entry, List<FieldTemplate> newTemplates) {
                    // One persist per entry, after all new default fields are added.
                    newTemplates.forEach(t -> entry.putField(EntryField.createDefault(t)));
                    entry.persist();
                }

            };
        }

        @Override
        protected void failed() {
            ExceptionDialog exceptionDialog = new ExceptionDialog(new Exception(
                    "There was a problem creating this library", getException()));
            exceptionDialog.show();
        }

        @Override
        protected void succeeded() {
            // Posted with now() before close(), so listeners handle it while the window is still
            // open.
            MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(newLibrary)).now();
            close();
        }
    }

    /**
     * Assumes the controller is shown inside a Stage; the window is found through saveButton's
     * scene.
     */
    private void close() {
        ((Stage)saveButton.getScene().getWindow()).close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    public void onHelp(ActionEvent actionEvent) {
        MementoApp.openHelp("creating-a-new-library");
    }
}
