/*
 * Runs a full CSV round trip on a signed-in paid account. A seed file is read through the import
 * dialog's default options and ImportEntriesService, and the log, search index, cloud push and new
 * choice of the two good rows are checked. The same entries are then exported with changed options
 * and imported again, and every importable field of the copies is compared with the first import.
 * The libraries built once in @BeforeAll are shared by the test. The Book field of Things links to
 * Books, so Books' entries must exist before the seed is imported.
 */
package com.ixvara.mementofx.csv;

import static com.ixvara.mementofx.TestApp.fx;
import static com.ixvara.mementofx.csv.TestLibraries.choices;
import static com.ixvara.mementofx.csv.TestLibraries.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.ProgramDriver;
import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Import from CSV and export to CSV as the library's Data menu runs them: the dialog's options, then the service. */
class CsvJobsTest {

    /**
     * The account made for this class; its name is also written into the Owner column of the seed.
     */
    static String login;
    static LocalLibrary books;
    static LocalLibrary library;

    @TempDir
    static File dir;

    @BeforeAll
    static void libraries() throws Exception {
        login = TestLibraries.signedInPaid("csv");
        books = TestLibraries.create("Books", lib -> {
            FieldTemplate title = field(lib, "Title", "ft_string");
            title.setUsage(FieldUsage.USAGE_IN_TITLE);
            return List.of(title);
        });
        // Dune and Emma must exist so that the seed's Book value "Dune,Emma" can link to real
        // entries.
        TestLibraries.entry(books, "Title", "Dune");
        TestLibraries.entry(books, "Title", "Emma");
        library = TestLibraries.create("Things", lib -> {
            FieldTemplate name = field(lib, "Name", "ft_string");
            name.setUsage(FieldUsage.USAGE_IN_TITLE);
            FieldTemplate book = field(lib, "Book", "ft_lib_entry");
            ((LinkToEntryFieldController) book.getController()).setSlaveLibraryUUID(book, books);
            // The list order becomes each field's number and order (see TestLibraries.create), and
            // the export header checked below follows the same order.
            return Arrays.asList(name, field(lib, "Count", "ft_int"), field(lib, "Price", "ft_money"),
                    field(lib, "When", "ft_date"), field(lib, "At", "ft_date_time"), field(lib, "Time", "ft_time_interval"),
                    field(lib, "Took", "ft_duration"), field(lib, "Done", "ft_boolean"),
                    choices(field(lib, "Colour", "ft_str_list"), "Red", "Green"), choices(field(lib, "Sizes", "ft_multy_str_list"), "S", "M", "L"),
                    field(lib, "List", "ft_dynamic_list"), field(lib, "Stars", "ft_rating"), field(lib, "Place", "ft_map"),
                    field(lib, "Paint", "ft_color"), field(lib, "Owner", "ft_user"), book);
        });
    }

    /** The dialog's result for its default (Import / Export) button, as showAndWait returns it. */
    private static <R> R pressDefault(Dialog<R> dialog) throws Exception {
        // The button is the one whose data is OK_DONE. Passing it to the result converter on the
        // FX thread gives what showAndWait would return, without showing the dialog. orElseThrow
        // fails the test if the dialog has no such button.
        return fx(() -> {
            ButtonType ok = dialog.getDialogPane().getButtonTypes().stream()
                    .filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE).findFirst().orElseThrow();
            return dialog.getResultConverter().call(ok);
        });
    }

    /** Selects the row of this column and picks the date format in the options the dialog shows for it. */
    private static void dateFormat(javafx.scene.control.TableView<?> table, javafx.scene.layout.Pane options, int row, String format) throws Exception {
        // The cast assumes that the first node with style class choice-box in the options pane is
        // the String format chooser for the row just selected.
        fx(() -> {
            table.getSelectionModel().select(row);
            ((javafx.scene.control.ChoiceBox<String>) options.lookup(".choice-box")).getSelectionModel().select(format);
            return null;
        });
    }

    @Test
    void importSkipsTheBadRowThenExportAndImportGiveTheSameValues() throws Exception {
        // There are three data rows. The first fills every column plus the unmapped Other column.
        // The second has month 13 in When and must be skipped. The third gives Colour the value
        // Blue, which is not one of the choices.
        File seed = new File(dir, "seed.csv");
        Files.write(seed.toPath(), ("Name,Count,Price,When,At,Time,Took,Done,Colour,Sizes,List,Stars,Place,Paint,Owner,Book,Other\n"
                + "First ✓,42,1234.5,15.03.2024,15.03.2024 14:30,09:45,9000000,yes,Green,\"S,L\",\"* Milk\n- Eggs\",4,\"52.52,13.405\",#3366cc,"
                + login + ",\"Dune,Emma\",x\n"
                + "Bad,1,,31.13.2024,,,,,,,,,,,,,\n"
                + "Second äöü,-7,,01.01.2000,,,,no,Blue,,,,,,,,\n").getBytes(StandardCharsets.UTF_8));

        CSVImportDialog importDialog = fx(() -> new CSVImportDialog(seed, library));
        CSVImportDialog.ImportOptions options = pressDefault(importDialog);
        List<String> mapped = options.getDescriptors().stream().map(CSVImportDialogController.ColumnImportDescriptor::getColumn).collect(Collectors.toList());
        // The seed has 17 header columns; without Other that leaves 16 descriptors.
        assertEquals(16, mapped.size(), "every column but Other maps to its field by title: " + mapped);

        ImportEntriesService importService = new ImportEntriesService(library, options);
        TestLibraries.run(importService);
        String log = fx(importService::getMessage);
        // Data rows are counted from 1 after the header, so the Bad row is reported as row 2.
        assertTrue(log.contains("Row 2 Skipped, When Can't parse date: 31.13.2024"), log);
        assertTrue(log.contains("Imported: 2") && log.contains("Errors: 1"), log);
        List<Entry> imported = TestLibraries.entries(library);
        assertEquals(2, imported.size());
        // Only the title of the Second row contains "äöü", so a single hit shows that the imported
        // entries reached the search index.
        assertEquals(1, Search.GET.search("äöü", Collections.singletonList(library)).size(), "imported entries are indexed");
        ProgramDriver.waitUntil("the imported entries pushed", () -> !Database.DB.isHaveEntriesCloudCommits(library.getUuid()));
        Entry second = imported.stream().filter(e -> e.getTitle().equals("Second äöü")).findFirst().orElseThrow();
        // Blue was not among the Red and Green choices set up in @BeforeAll, yet it is stored as
        // the Colour value.
        assertEquals("Blue", second.getField(field(library, "Colour").getUuid()).getStringValue(), "the owner's import adds a new choice");

        // export: Excel (;), the date as yyyy-MM-dd, Count as Number
        File out = new File(dir, "out.csv");
        CSVExportDialog exportDialog = fx(() -> new CSVExportDialog(out, library, imported));
        CSVExportDialogController export = exportDialog.getController();
        fx(() -> {
            // Index 2 of CSVFormatPreset.list is the semicolon preset. Table row 1 is Count, and
            // its column header is renamed to Number.
            export.preset.getSelectionModel().select(2);
            export.fieldsTable.getItems().get(1).columnProperty().set("Number");
            return null;
        });
        // Row 3 is When. With yyyy-MM-dd, 15.03.2024 is exported as 2024-03-15, while At keeps the
        // form 15.03.2024 14:30.
        dateFormat(export.fieldsTable, export.fieldFormatterOptions, 3, "yyyy-MM-dd");
        TestLibraries.run(new ExportEntriesService(pressDefault(exportDialog), library, imported));
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The header ends with CRLF and has no Other column: only the library's fields are
        // written, in field order.
        assertTrue(text.startsWith("Name;Number;Price;When;At;Time;Took;Done;Colour;Sizes;List;Stars;Place;Paint;Owner;Book\r\n"), text);
        // Done's yes is written as true. S,L needs no quotes under the ; delimiter, while the
        // multi-line List value is quoted. Place has seven decimals, and the colour is upper case
        // inside quotes.
        assertTrue(text.contains("First ✓;42;1234.5;2024-03-15;15.03.2024 14:30;09:45;9000000;true;Green;S,L;\"* Milk\n- Eggs\";4;52.5200000,13.4050000;\"#3366CC\";" + login + ";"), text);

        // and back in: the copies hold the same values
        CSVImportDialog again = fx(() -> new CSVImportDialog(out, library));
        CSVImportDialogController reimport = again.getController();
        // The re-import must use the same preset that wrote the file, or the ; rows would not
        // split.
        fx(() -> {
            reimport.preset.getSelectionModel().select(2);
            return null;
        });
        // No field is titled Number, so row 1 of the table is mapped to Count by hand. The date
        // format then has to match the export's yyyy-MM-dd.
        fx(() -> {
            reimport.fieldsTable.getItems().get(1).templateProperty().set(field(library, "Count"));
            return null;
        });
        dateFormat(reimport.fieldsTable, reimport.fieldFormatterOptions, 3, "yyyy-MM-dd");
        ImportEntriesService importAgain = new ImportEntriesService(library, pressDefault(again));
        TestLibraries.run(importAgain);
        // Errors: 0 means every exported value parsed again under the matching options.
        assertTrue(fx(importAgain::getMessage).contains("Errors: 0"), fx(importAgain::getMessage));
        List<Entry> all = TestLibraries.entries(library);
        // The two first imports plus their two re-imported copies.
        assertEquals(4, all.size());
        for (Entry original : imported) {
            // A copy has the same title but a different UUID. The two titles differ here, so each
            // original finds exactly its own copy.
            Entry copy = all.stream().filter(e -> e.getTitle().equals(original.getTitle()) && !e.getUUID().equals(original.getUUID()))
                    .findFirst().orElseThrow();
            for (EntryField f : original.getFields()) {
                // Only fields with an IImportedField controller, the ones that have a CSV parser,
                // are compared.
                if (f.getTemplate().getController() instanceof IImportedField) {
                    assertEquals(value(f), value(copy.getField(f.getTemplate().getUuid())), original.getTitle() + " / " + f.getTemplate().getTitle());
                }
            }
        }
    }

    /**
     * An empty field compares as "", whatever getStringValue returns for it.
     */
    static String value(EntryField f) {
        return f.isEmptyValue() ? "" : f.getStringValue();
    }

}
