/*
 * Applies one set of edits to many entries at once. The layout builder runs in bulk-edit mode and
 * builds editors only for non-unique fields, and the save button is never disabled. On save, each
 * flagged field is copied from its shared editor node into every entry, and each entry is
 * persisted. The entries are then indexed for search unless the library is encrypted, a push to
 * the server is started, the dialog closes and a library refresh event is posted.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.scene.Node;

import org.jetbrains.annotations.NotNull;

public class BulkEditEntriesController extends EditEntryControllerBase {

    private List<Entry> entries;

    public BulkEditEntriesController(List<Entry> entries){
        this.entries = entries;
    }

    @Override
    protected EntryLayoutBuilder createEntryLayoutBuilder(LocalLibrary library, Entry entry, EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder) {
        EntryLayoutBuilder builder = super.createEntryLayoutBuilder(library, entry, fieldBuilder);
        builder.setBulkEdit(true);
        return builder;
    }

    @Override
    protected BooleanBinding createSaveButtonDisabled(EntryLayoutBuilder.EditEntryFieldBuilder fieldBuilder){
        // A constant false binding, so save stays enabled whatever the field editors contain.
        return Bindings.createBooleanBinding(() -> false);
    }

    @NotNull
    @Override
    protected EntryLayoutBuilder.EditEntryFieldBuilder createFieldBuilder() {
        return new EntryLayoutBuilder.EditEntryFieldBuilder() {
            @Override
            public boolean iBuildField(EntryField field) {
                // Fields whose template is unique get no editor in the bulk form.
                return ! field.getTemplate().isUnique();
            }
        };
    }

    public void onClickSave(ActionEvent actionEvent) {

        entries.forEach(entry -> {
            // Only keys whose bulk-edit flag is true are applied, and each is looked up on the
            // current entry, so every entry receives the value held by the one shared editor node.
            entryLayoutBuilder.getBulkEditFields().entrySet().stream().filter(e -> e.getValue().get()).forEach(e -> {
                EntryField f = entry.getField(e.getKey());
                Node node = entryLayoutBuilder.getFieldNode(f);
                // Fields with no editor node in the layout are left unchanged.
                if (node != null){
                    f.getTemplate().getController().saveCardEdit(node, f);
                }
            });

            entry.persist();
        });

        // Encrypted libraries are not batch-indexed for search.
        if (! library.isEncrypted()){
            Search.GET.batchIndex(library.getUuid(), entries);

        }

        // The push starts only after every entry has been persisted.
        new PushEntriesService(library).start();
        close();

        // обновить библиотеку всю
        MementoApp.app.getEventBus().post(new RefreshLibraryEvent(library)).now();
    }

}
