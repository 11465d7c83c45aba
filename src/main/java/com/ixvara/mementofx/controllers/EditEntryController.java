/*
 * Saves a new or edited library entry and closes the editor when the save succeeds. init stores
 * the entry, creates the snackbar, binds the progress bar to the save service and warms the
 * entries cache when uniqueness checks apply. onClickSave runs doSave on the SaveEntryService's
 * background task when the user config enables uniqueness checks, and on the calling thread
 * otherwise. Both paths post the returned ChangeEntryEvent and close, and only the service path
 * shows a failure message. doSave works in a fixed order: it copies UI values into fields, runs
 * before-save triggers and link triggers, checks uniqueness and validation, persists and indexes
 * the entry, pushes it, and then runs the after-save triggers.
 */
package com.ixvara.mementofx.controllers;

import com.jfoenix.controls.JFXSnackbar;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.IValidatedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.SnackbarMessageBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.Node;

import org.apache.commons.lang3.StringUtils;

public class EditEntryController extends EditEntryControllerBase {
    private static final Logger log = Logger.getLogger(EditEntryController.class.getName());

    private Entry entry;
    private EditEntryController.SaveEntryService saveService = new EditEntryController.SaveEntryService();
    private JFXSnackbar snackbar;
    private boolean newEntry;

    public EntryLayoutBuilder init(LocalLibrary library, Entry entry, boolean newEntry) {
        this.entry = entry;
        this.snackbar = new JFXSnackbar(entryContainerRoot);

        progressBar.visibleProperty().bind(saveService.runningProperty());
        this.newEntry = newEntry;

        // The cache is prepared here so that the getUnchecked calls in checkUnique find it ready.
        if(isCheckUnique(library)) ModelCache.INSTANCE.prepareEntriesCache(library.getUuid());

        return super.init(library, entry);
    }

    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        // Save stays disabled while the service runs, so a second click cannot start another save
        // in parallel.
        return Bindings.or(super.createSaveButtonDisabled(fieldBuilder), saveService.runningProperty());
    }

    public void onClickSave(ActionEvent actionEvent) {
        if(MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) {
            // Service.restart cancels any running task and starts a new one; the result arrives
            // through succeeded or failed.
            saveService.restart();
        } else {
            // On the direct path a SaveEntryException leaves the editor open and shows no message.
            try {
                ChangeEntryEvent result = doSave();
                MementoApp.app.getEventBus().post(result).now();
                close();
            } catch (SaveEntryException e) {

            }
        }
    }

    /**
     * The entries map, keyed by entry UUID, is fetched only once and only when a unique non-empty
     * field or the unique-names option needs it.
     */
    private void checkUnique(Entry entry) throws SaveEntryException {
        Map<String, Entry> entries = null;
        for (EntryField f : entry.getFields()) {
            if(f.getTemplate().isUnique() && !f.isEmptyValue()) {
                if(entries == null) entries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
                checkUnique(entry, f, entries);
            }
        }

        if(library.getOptions().mUniqueNames) {
            if(entries == null) entries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(library.getUuid());
            checkNameUnique(entry, entries);
        }
    }

    private void checkNameUnique(Entry entry, Map<String, Entry> entries) throws SaveEntryException {
        // calc and buildTitle run first so the compared title reflects the values just edited.
        entry.calc();
        entry.buildTitle();
        String title = entry.getTitle();

        LibraryAccessManager lam = new LibraryAccessManager(library);
        // The entry itself is skipped by UUID, and only entries with status 0 are compared. Each
        // candidate's title is rebuilt through checkBuildTitle before the comparison, and the
        // stream stops at the first match.
        if(entries.entrySet().stream()
                .filter(e -> !entry.getUUID().equals(e.getKey()))
                .filter(e -> e.getValue().getStatus() == 0)
                .peek(e -> e.getValue().checkBuildTitle(lam))
                .anyMatch(e -> StringUtils.equals(e.getValue().getTitle(), title))) {
            throw new SaveEntryException(CommonStrings.getString("entry_name_must_be_unique"));
        }
    }

    private void checkUnique(Entry entry, EntryField field, Map<String, Entry> entries) throws SaveEntryException {
        String strValue = field.getStringValue();
        // Only the same template's field is compared, and empty values are ignored on both sides.
        // For example, if the edited field has "A1" and another status-0 entry has "A1" in that
        // field, the save fails with a message that includes the field title.
        if(entries.entrySet().stream()
                .filter(e -> !entry.getUUID().equals(e.getKey()))
                .filter(e -> e.getValue().getStatus() == 0)
                .map(e -> e.getValue().getField(field.getTemplate().getUuid()))
                .filter(Objects::nonNull)
                .filter(f -> !f.isEmptyValue())
                .anyMatch(f -> StringUtils.equals(f.getStringValue(), strValue))) {
            throw new SaveEntryException(String.format(CommonStrings.getString("entry_field_must_be_unique"), field.getTemplate().getTitle()));
        }
    }

    /**
     * Checks run only when the user config enables them and the library requires unique names or
     * some field template is unique.
     */
    private boolean isCheckUnique(LocalLibrary library) {
        if(!MementoApp.app.getUserConfigHelper().isSaveEntryCheckUnique()) return false;
        if(library.getOptions().mUniqueNames) return true;
        return entry.getFields().stream().anyMatch(f -> f.getTemplate().isUnique());
    }

    private ChangeEntryEvent doSave() throws SaveEntryException {
        // The start time stays fixed, so each log line reports the time elapsed since the save
        // began.
        long t = System.currentTimeMillis();
        // Values are copied from the edit nodes first, so triggers, uniqueness checks and
        // validation all see the edited values.
        entry.getFields().forEach(this::saveField);
        log.log(Level.CONFIG, "Save entry fields for " + (System.currentTimeMillis() - t));

        TriggerScriptScope scriptScope = new TriggerScriptScope(library).setEntry(entry, false);
        // A before-save trigger that returns false aborts the save with a message-less exception,
        // so the service path shows no snackbar.
        if(!TriggersManager.INSTANCE.event(
                newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, scriptScope)) {
            throw new SaveEntryException();
        }

        if(!LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.BEFORE_SAVE, newEntry)) {
            throw new SaveEntryException();
        }

        if(isCheckUnique(library)) {
            checkUnique(entry);
            log.log(Level.CONFIG, "Check entry unique for " + (System.currentTimeMillis() - t));
        }

        if(!validation(entry)) {
            throw new SaveEntryException(CommonStrings.getString("validation.fail.message"));
        }

        // The entry is persisted only after every check above has passed.
        entry.persist();

        // Encrypted libraries are not added to the search index.
        if (!library.isEncrypted()) Search.GET.index(library.getUuid(), entry);
        log.log(Level.CONFIG, "Index entry for " + (System.currentTimeMillis() - t));

        new PushEntriesService(library).start();

        // After-save triggers run asynchronously, and their result does not affect the returned
        // event.
        TriggersManager.INSTANCE.eventAsync(
                newEntry ? TriggerEvents.CREATE_ENTRY : TriggerEvents.MODIFY_ENTRY, TriggerMoments.AFTER_SAVE, scriptScope.setEntry(entry));
        LinkToEntryFieldController.trigger(entry, entryLayoutBuilder, TriggerMoments.AFTER_SAVE, newEntry);

        log.log(Level.CONFIG, "Total save entry for " + (System.currentTimeMillis() - t));

        return new ChangeEntryEvent(entry, newEntry);
    }

    /**
     * Every validated field is checked instead of stopping at the first failure. Fields without a
     * rule or without a visible node are skipped.
     */
    private boolean validation(Entry entry) {
        boolean validated = true;
        List<Runnable> validationMessageSetters = new ArrayList<>();
        for (EntryField f : entry.getFields()) {
            if (f.getController() instanceof IValidatedField) {
                FieldValidationRule rule = ((IValidatedField) f.getController()).getValidationRule(f.getTemplate());
                if(rule == null) continue;

                Node node = entryLayoutBuilder.getFieldNode(f);
                if(node == null || !node.isVisible()) continue;

                boolean fieldValidated = new LibraryFilter.EntryPredicate(rule.createFilterItem(f.getTemplate())).test(entry);
                if(!fieldValidated) {
                    validated = false;
                }

                // Each setter either clears the message (null) or shows the rule's message. It
                // captures its own result, so fields that pass are cleared too.
                validationMessageSetters.add(() ->
                        ((IValidatedField) f.getController()).showValidationMessage(node, fieldValidated ? null : rule.buildValidationMessage(f.getTemplate())));
            }
        }

        if(!validated) {
            // The setters run only when some field failed. Platform.runLater queues them on the FX
            // thread because doSave can run on the service's background thread.
            validationMessageSetters.forEach(Platform::runLater);
        }
        return validated;
    }

    private void saveField(EntryField f) {
        Node node = entryLayoutBuilder.getFieldNode(f);
        // A field without an edit node keeps its current value.
        if(node != null) {
            f.getTemplate().getController().saveCardEdit(node, f);
        }
    }

    private static class SaveEntryException extends Exception {
        /**
         * The message-less form is used for trigger aborts, so failed() skips the snackbar for
         * them.
         */
        public SaveEntryException() {}

        public SaveEntryException(String message) {
            super(message);
        }
    }

    private class SaveEntryService extends Service<ChangeEntryEvent> {

        @Override
        protected Task<ChangeEntryEvent> createTask() {
            return new Task<ChangeEntryEvent>() {
                @Override
                protected ChangeEntryEvent call() throws Exception {
                    // doSave runs on the service's worker thread here, which is why validation
                    // defers its UI updates.
                    return doSave();
                }
            };
        }

        @Override
        protected void succeeded() {
            // Service callbacks run on the FX application thread, so posting the event and closing
            // the editor happen there.
            MementoApp.app.getEventBus().post(getValue()).now();
            EditEntryController.this.close();
        }

        @Override
        protected void failed() {
            Throwable ex = getException();
            // Any failure without a message, such as a trigger abort, leaves the editor open with
            // no snackbar.
            if(StringUtils.isNotEmpty(ex.getMessage())) {
                snackbar.enqueue(new SnackbarMessageBuilder().setMessage(ex.getMessage()).build());
            }
        }
    }
}
