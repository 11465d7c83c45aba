/*
 * Builds a copy of an entry in the background from its library's field templates, then adjusts
 * fields that cannot be shared with the original. File fields are pointed at local copies of their
 * files, with remote references cleared. Link-to-entry fields that hold content get a fresh random
 * UUID. Progress text is published through the task message.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CopyEntryService extends Service<Entry> {

    private Entry original;

    public CopyEntryService(Entry original) {
        this.original = original;
    }

    @Override
    protected Task<Entry> createTask() {
        return new Task<Entry>() {
            @Override
            protected Entry call() throws Exception {
                updateMessage(CommonStrings.getString("please_wait"));
                Collection<FieldTemplate> fields = ModelUtils.getFields(original.getLibUUID());

                // The copy is made first, so only the copy's fields are modified below.
                Entry entry = original.copy(fields);

                for(EntryField field : entry.getFields()) {
                    if (field.getController() instanceof FilesFieldControllerBase) {
                        updateMessage(CommonStrings.getString("download.cloud.files"));
                        copyFiles(field);
                    } else if (field.getController() instanceof LinkToEntryFieldController) {
                        // Link fields with null content stay null; any other value is replaced
                        // rather than reused.
                        if (field.getContent().getStringContent() != null) {
                            field.getContent().setStringContent(UUID.randomUUID().toString());
                        }
                    }
                }
                return entry;
            }

            // Collects a local URI for each listed file, skipping files with no local copy, and
            // stores them newline-separated as the field's content; an empty list leaves an empty
            // string.
            private void copyFiles(EntryField field) throws IOException {
                FilesFieldControllerBase controller = (FilesFieldControllerBase) field.getController();
                List<URI> localUris = new ArrayList<>();
                for(URI uri : controller.getListURI(field)) {
                    URI localUri = controller.getLocalCopyURI(field, uri);
                    if (localUri != null) {
                        localUris.add(localUri);
                    }
                }

                field.getContent().setStringContent(localUris.stream().map(URI::toString).collect(Collectors.joining("\n")));
                field.clearAllRemoteFiles();
            }
        };
    }
}
