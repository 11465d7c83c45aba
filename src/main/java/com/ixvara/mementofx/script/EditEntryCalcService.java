/*
 * Recalculates an entry's script fields off the UI thread as a JavaFX Service. Each field edit is
 * written into a private copy of the entry, and then the service restarts so that a new task runs
 * ScriptHelper.calc on that copy and returns it. The copy is locked during both the edit and the
 * calculation, so the two never interleave.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;

public class EditEntryCalcService extends Service<Entry> {
    private Entry entry;
    private ScriptHelper scriptHelper;

    public EditEntryCalcService(Entry entry, ScriptHelper scriptHelper) {
        this.scriptHelper = scriptHelper;
        this.entry = entry.copy(entry.getFields()
                .stream()
                .map(EntryField::getTemplate)
                .collect(Collectors.toList()), entry.getUUID());
    }

    /**
     * An id that matches no field is ignored, and no recalculation starts.
     */
    public void onChangeField(Node editNode, String fieldId) {
        EntryField field = this.entry.getField(fieldId);
        if (field != null) {
            synchronized (this.entry) {
                field.getController().saveCardEdit(editNode, field);
            }
            // restart cancels any calculation still running and starts a fresh one, so the result
            // always reflects the latest edit.
            restart();
        }
    }

    @Override
    protected Task<Entry> createTask() {
        return new Task<Entry>() {
            @Override
            protected Entry call() throws Exception {
                synchronized (entry) {
                    scriptHelper.calc(entry);
                    return entry;
                }
            }
        };
    }
}
