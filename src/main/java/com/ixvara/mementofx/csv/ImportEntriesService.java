/*
 * Imports CSV rows into a local library on a background JavaFX Service. The task reads every
 * record into memory and skips rows before the configured begin line. Each remaining row becomes a
 * fresh empty Entry, filled in through the column descriptors' parsers, and only rows that parse
 * cleanly are kept. Kept entries are batch-persisted, pushed with PushEntriesService and, for
 * unencrypted libraries, indexed for search. The message ends with processed, imported and error
 * counts.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ImportEntriesService.class.getName());

    private CSVImportDialog.ImportOptions options;
    private LocalLibrary library;

    public ImportEntriesService(LocalLibrary tag, CSVImportDialog.ImportOptions options) {
        this.options = options;
        library = tag;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                final long beginTime = System.currentTimeMillis();
                final Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
                final StringBuilder message = new StringBuilder();
                FileReader fileReader = null;
                final List<Entry> entries = new ArrayList<>();
                int total = 0;
                try {
                    fileReader = new FileReader(options.getFile(), StandardCharsets.UTF_8);
                    final CSVFormat csvFormat = options.getCsvFormat();
                    CSVParser parser = csvFormat.parse(fileReader);
                    List<CSVRecord> records = parser.getRecords();

                    total = records.size() - (options.getBeginLine() - 1);
                    int line = 1;
                    for(CSVRecord r : records) {
                        // Line is 1-based and also advances over skipped rows, so progress is
                        // reported against all records: in that example the first imported row
                        // reports 3/10.
                        if (options.getBeginLine() > line) {
                            line++;
                            continue;
                        }
                        // Each row gets its own empty entry built from the library's field
                        // templates; a row rejected by parseFields is simply dropped.
                        Entry entry = Entry.createEmpty(fields, library.getUuid());
                        message.append("Row ").append(line).append(" ");
                        if(parseFields(message, r, entry)) {
                            entries.add(entry);
                        }
                        updateProgress(line++, records.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't import from csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    IOUtils.closeQuietly(fileReader);
                    if (entries.size() > 0) {
                        persist(message, entries);
                        // Service.start returns without waiting, so indexing and the summary go
                        // ahead while the push runs.
                        new PushEntriesService(library).start();
                        if (!library.isEncrypted()) {
                            index(message, entries);
                        }
                    }
                }

                message.append(CommonStrings.getString("csv.result.processed")).append(" ").append(total).append("\n");
                message.append(CommonStrings.getString("csv.result.imported")).append(" ").append(entries.size()).append("\n");
                // Errors are derived as total minus imported: with a total of 8 and 6 imported, 2
                // are reported.
                message.append(CommonStrings.getString("csv.result.errors")).append(" ").append(total - entries.size()).append("\n");

                updateMessage(message.toString());
                // Elapsed time runs from the start of the task to here, covering parsing, saving
                // and indexing.
                log.log(Level.INFO, "Import " + entries.size() + " entries for " + (System.currentTimeMillis() - beginTime) + " ms");
                return null;
            }

            private void persist(StringBuilder message, List<Entry> entries) {
                message.append("Saving ... ");
                updateMessage(message.toString());
                ModelUtils.batchPersist(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            private void index(StringBuilder message, List<Entry> entries) {
                message.append("Indexing ... ");
                updateMessage(message.toString());
                Search.GET.batchIndex(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            private boolean parseFields(StringBuilder message, CSVRecord r, Entry entry) {
                for(CSVImportDialogController.ColumnImportDescriptor descriptor :  options.getDescriptors()) {
                    final FieldTemplate template = descriptor.templateProperty().get();
                    // A template whose uuid is "author" maps the column onto the entry's author
                    // instead of a field; an empty or missing value leaves the author unchanged.
                    if ("author".equals(template.getUuid())) {
                        String author = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                        if (!StringUtils.isEmpty(author)) {
                            entry.setAuthor(author);
                        }
                        continue;
                    }

                    EntryField field = entry.getField(template.getNumber());
                    try {
                        // A missing or empty cell leaves the field as createEmpty made it and is
                        // not treated as an error.
                        String value = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }
                        descriptor.getParser().parse(field, value, descriptor.getParserOptions());
                    } catch (IFieldParser.FieldParseException e) {
                        message.append("Skipped, " + field.getTemplate().getTitle() + " " + e.getLocalizedMessage());
                        return false;
                    }
                }
                message.append(entry.getTitle());
                return true;
            }
        };
    }
}
