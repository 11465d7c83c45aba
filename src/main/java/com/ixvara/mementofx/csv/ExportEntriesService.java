/*
 * Writes a list of entries to a CSV file on a background JavaFX Service. The task first runs
 * ScriptHelper's calc over the entries. It then writes a header taken from the export descriptors
 * and one row per entry. As it goes it builds a per-row log, which it publishes through
 * updateMessage as the task message.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.script.ScriptHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;

public class ExportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ExportEntriesService.class.getName());

    /**
     * Options, library and entries are fixed at construction, so each start of the service exports
     * the same list again.
     */
    private CSVExportDialog.ExportOptions options;
    private LocalLibrary library;
    private List<Entry> entries;

    public ExportEntriesService(CSVExportDialog.ExportOptions exportOptions, LocalLibrary library, List<Entry> selected) {
        this.options = exportOptions;
        this.library = library;
        entries = selected;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                new ScriptHelper().calc(entries);
                final StringBuilder message = new StringBuilder();
                final OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(options.getFile()),
                        Charset.forName("UTF-8").newEncoder());
                // Header names come from each descriptor's column property in descriptor order,
                // and write() walks the same list, so every cell lines up under its header.
                final CSVFormat csvFormat = options.getCsvFormat().withHeader(
                        options.getDescriptors().stream().map(d -> d.columnProperty().get()).toArray(String[]::new));
                try {
                    CSVPrinter printer = new CSVPrinter(writer, csvFormat);
                    int line = 1;
                    for(Entry e : entries) {
                        message.append("Row ").append(line).append(" ").append(e.getTitle()).append(" ... ");
                        write(printer, e);
                        message.append("OK");
                        // Progress counts finished rows; with 4 entries it reports 1/4 through
                        // 4/4.
                        updateProgress(line++, entries.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't export to csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                } finally {
                    IOUtils.closeQuietly(writer);
                }

                updateMessage(message.toString());
                return null;
            }

            private void write(CSVPrinter printer, Entry e) throws IOException {
                for(CSVExportDialogController.ColumnExportDescriptor d : options.getDescriptors()) {
                    EntryField field = e.getField(d.templateProperty().get().getNumber());
                    // Empty fields are printed as null, which CSVPrinter writes as the format's
                    // null string, keeping the same column count in every row.
                    if (field.isEmptyValue()) {
                        printer.print(null);
                    } else {
                        printer.print(field.getTemplate().getController().getExporter().format(field, d.getFormatterOptions()));
                    }
                }
                printer.println();
            }
        };
    }

    @Override
    protected void failed() {
        super.failed();
        log.log(Level.SEVERE, "Can't export entries", getException());
    }
}
