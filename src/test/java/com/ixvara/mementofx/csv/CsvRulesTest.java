/*
 * Checks the CSV rules beneath the dialogs: the preset list, and how a typed delimiter and quote
 * switch the import dialog to Custom and re-split the preview. For every field type, it parses
 * some text, exports the result and parses that output again, and the two stored values must be
 * equal. A single library holds one field of every type, each titled by its type code. Its
 * ft_lib_entry field links to Novels, and the Emma entry is kept so the link test can use its
 * UUID.
 */
package com.ixvara.mementofx.csv;

import static com.ixvara.mementofx.TestApp.fx;
import static com.ixvara.mementofx.csv.TestLibraries.choices;
import static com.ixvara.mementofx.csv.TestLibraries.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.DateFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CSV rules: presets, the delimiter and quote typed in, and each field type's parser and exporter. */
class CsvRulesTest {

    static String login;
    static LocalLibrary books;
    static LocalLibrary library;
    /**
     * Kept so the link test can name this entry by UUID instead of by title.
     */
    static Entry emma;

    @TempDir
    static File dir;

    @BeforeAll
    static void library() throws Exception {
        login = TestLibraries.signedInPaid("rules");
        books = TestLibraries.create("Novels", lib -> {
            FieldTemplate title = field(lib, "Title", "ft_string");
            title.setUsage(FieldUsage.USAGE_IN_TITLE);
            return List.of(title);
        });
        TestLibraries.entry(books, "Title", "Dune");
        emma = TestLibraries.entry(books, "Title", "Emma");
        library = TestLibraries.create("Every type", lib -> {
            // Each field is titled by its type code, so roundTrip can find a field with
            // field(library, type).
            FieldTemplate book = field(lib, "ft_lib_entry", "ft_lib_entry");
            ((LinkToEntryFieldController) book.getController()).setSlaveLibraryUUID(book, books);
            List<FieldTemplate> list = Arrays.stream(new String[]{"ft_string", "ft_int", "ft_real", "ft_money", "ft_img", "ft_date",
                    "ft_date_time", "ft_time_interval", "ft_duration", "ft_boolean", "ft_dynamic_list", "ft_tags", "ft_file", "ft_rating",
                    "ft_psw", "ft_phone", "ft_web", "ft_email", "ft_barcode", "ft_int_list", "ft_audio", "ft_signature", "ft_map",
                    "ft_color", "ft_user"}).map(code -> field(lib, code, code)).collect(Collectors.toList());
            list.add(choices(field(lib, "ft_str_list", "ft_str_list"), "Red", "Green"));
            list.add(choices(field(lib, "ft_radiobutton", "ft_radiobutton"), "One", "Two"));
            list.add(choices(field(lib, "ft_multy_str_list", "ft_multy_str_list"), "S", "M", "L"));
            list.add(choices(field(lib, "ft_checkboxes", "ft_checkboxes"), "X", "Y"));
            list.add(book);
            return list;
        });
    }

    @Test
    void presetsGiveTheirFormatsAndTheLastIsCustom() {
        // The tests index this list directly, and CsvJobsTest picks index 2 for the semicolon
        // preset, so the order must stay fixed.
        assertEquals("[Default, Excel, Excel (;), RFC 4180, Tab-delimited, Custom]", CSVFormatPreset.list.toString());
        assertEquals(',', CSVFormatPreset.list.get(0).getFormat().getDelimiter());
        assertEquals(';', CSVFormatPreset.list.get(2).getFormat().getDelimiter());
        assertEquals('\t', CSVFormatPreset.list.get(4).getFormat().getDelimiter());
        assertEquals('"', CSVFormatPreset.list.get(3).getFormat().getQuoteCharacter());
        // Custom has no CSVFormat of its own. As the next test shows, the dialog's format then
        // comes from the typed delimiter and quote.
        assertNull(CSVFormatPreset.list.get(5).getFormat());
    }

    @Test
    void typedDelimiterAndQuoteSelectCustomAndReadTheFile() throws Exception {
        File file = new File(dir, "pipes.csv");
        // The ' quotes wrap a|b, so its pipe is data. Only with both | and ' typed does the row
        // split into a|b and 3.
        Files.write(file.toPath(), "ft_string|ft_int\n'a|b'|3\n".getBytes("UTF-8"));
        CSVImportDialog dialog = fx(() -> new CSVImportDialog(file, library));
        CSVImportDialogController c = dialog.getController();
        fx(() -> {
            c.delimiter.getEditor().setText("|");
            c.quote.getEditor().setText("'");
            return null;
        });
        fx(() -> {
            assertEquals("Custom", c.preset.getValue().toString());
            assertEquals(2, c.fieldsTable.getItems().size());
            assertEquals("a|b", c.fieldsTable.getItems().get(0).previewProperty().get());
            assertEquals("3", c.fieldsTable.getItems().get(1).previewProperty().get());
            CSVFormat format = c.getImportOptions().getCsvFormat();
            assertEquals('|', format.getDelimiter());
            assertEquals('\'', format.getQuoteCharacter());
            // The word Tab is read as the tab character, and an empty quote field gives a format
            // with no quote character.
            c.delimiter.getEditor().setText("Tab");
            c.quote.getEditor().setText("");
            assertEquals('\t', c.getImportOptions().getCsvFormat().getDelimiter());
            assertNull(c.getImportOptions().getCsvFormat().getQuoteCharacter(), "no quote");
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static String roundTrip(String type, String text, IFieldFormatter.IFieldFormatterOptions options) throws Exception {
        FieldTemplate t = field(library, type);
        IFieldParser parser = ((IImportedField) t.getController()).getFieldParser();
        IFieldExporter exporter = t.getController().getExporter();
        // createEmpty makes a field for every template of the library, so the field can be found
        // by its template UUID.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        EntryField field = entry.getField(t.getUuid());
        parser.parse(field, text, options != null ? options : parser.getDefaultParserOptions());
        String exported = exporter.format(field, options != null ? options : exporter.getDefaultParserOptions());
        // the exported text reads back to the same stored value
        EntryField again = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()).getField(t.getUuid());
        parser.parse(again, exported, options != null ? options : parser.getDefaultParserOptions());
        assertEquals(content(field), content(again), type + ": '" + exported + "' reads back");
        return exported;
    }

    /**
     * Joins the string, int and real content and the shown string, so a value stored in any one of
     * them is compared.
     */
    private static String content(EntryField f) {
        if (f.getTemplate().getController() instanceof LinkToEntryFieldController
                || f.getTemplate().getController() instanceof com.ixvara.mementofx.fields.FilesFieldControllerBase) {
            // each read makes its own link set and its own copy of a file: compare what they show
            return f.getStringValue();
        }
        FieldContent c = f.getContent();
        return c.getStringContent() + "|" + c.getIntContent() + "|" + c.getRealContent() + "|" + f.getStringValue();
    }

    @Test
    void eachTypesExporterWritesWhatItsParserReads() throws Exception {
        assertEquals("Hello, world", roundTrip("ft_string", "Hello, world", null));
        assertEquals("1234", roundTrip("ft_int", "1,234", null));
        assertEquals("8", roundTrip("ft_int", "7.6", null));
        assertEquals("3.25", roundTrip("ft_real", "3.25", null));
        // The currency text and the grouping comma of 1,234.5 USD are dropped.
        assertEquals("1234.5", roundTrip("ft_money", "1,234.5 USD", null));
        assertEquals("15.03.2024", roundTrip("ft_date", "15.03.2024", null));
        // Given date options set the pattern used for both parsing and export, here MM/dd/yyyy.
        assertEquals("03/15/2024", roundTrip("ft_date", "03/15/2024", new DateFieldFormatter.DateFieldFormatterOptions("MM/dd/yyyy", "HH:mm")));
        assertEquals("15.03.2024 14:30", roundTrip("ft_date_time", "15.03.2024 14:30", null));
        assertEquals("2024-03-15 14:30:05", roundTrip("ft_date_time", "2024-03-15 14:30:05", new DateFieldFormatter.DateFieldFormatterOptions("yyyy-MM-dd", "HH:mm:ss")));
        assertEquals("09:45", roundTrip("ft_time_interval", "09:45", null));
        assertEquals("9000000", roundTrip("ft_duration", "9000000", null));
        // Yes reads as true and 0 as false, and the exporter writes the words true and false.
        assertEquals("true", roundTrip("ft_boolean", "Yes", null));
        assertEquals("false", roundTrip("ft_boolean", "0", null));
        // Choices are matched without regard to surrounding spaces or case: " green " gives Green,
        // and s gives S below.
        assertEquals("Green", roundTrip("ft_str_list", " green ", null));
        assertEquals("Two", roundTrip("ft_radiobutton", "Two", null));
        // The separator in ChoiceFieldFormatterOptions both splits the text and joins the exported
        // choices: ; here, . on the next line.
        assertEquals("S;L", roundTrip("ft_multy_str_list", "s;L", new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(";", false)));
        assertEquals("S.L", roundTrip("ft_multy_str_list", "s.L", new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(".", false)));
        assertEquals("X,Y", roundTrip("ft_checkboxes", "X,Y", null));
        // A line with no marker, such as Bread, is exported with the - marker.
        assertEquals("* Milk\n- Eggs\n- Bread", roundTrip("ft_dynamic_list", "* Milk\n- Eggs\nBread", null));
        assertEquals("red green", roundTrip("ft_tags", "red green", null));
        assertEquals("4", roundTrip("ft_rating", "4", null));
        assertEquals("s3cret", roundTrip("ft_psw", "s3cret", null));
        assertEquals("+1 555 0100", roundTrip("ft_phone", "+1 555 0100", null));
        assertEquals("http://example.org/a", roundTrip("ft_web", "http://example.org/a", null));
        assertEquals("bob@example.org", roundTrip("ft_email", "bob@example.org", null));
        assertEquals("4006381333931", roundTrip("ft_barcode", "4006381333931", null));
        assertEquals("2020", roundTrip("ft_int_list", "2020", null));
        // The four ;-separated numbers are written with seven decimals each, so 52.52 becomes
        // 52.5200000.
        assertEquals("52.5200000;13.4050000;1.0000000;2.0000000", roundTrip("ft_map", "52.52;13.405;1;2", new ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions(";")));
        // A colour name reads as hex: red gives #FF0000.
        assertEquals("#FF0000", roundTrip("ft_color", "red", null));
        // The space after the comma is dropped on export.
        assertEquals(login + ",bob", roundTrip("ft_user", login + ", bob", null));
        // A link can be given by title in any case (dune) or by entry UUID (Emma), and the export
        // writes the titles joined by ", ".
        assertEquals("Dune, Emma", roundTrip("ft_lib_entry", "dune," + emma.getUUID(), null));
    }

    @Test
    void filesAreCopiedIntoTheLibraryAndExportedAsTheirPath() throws Exception {
        // Three arbitrary bytes; the test only checks that the stored copy has the same bytes.
        File photo = new File(dir, "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        for (String type : new String[]{"ft_img", "ft_file", "ft_audio", "ft_signature"}) {
            String exported = roundTrip(type, photo.getPath(), null);
            // The exported path differs from the source but keeps its file name, and the bytes
            // match, so the parser stored a copy of the file.
            assertTrue(!exported.equals(photo.getPath()) && exported.endsWith("photo.png"), type + ": the stored copy " + exported);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(exported).toPath()));
        }
        // A web address in a file field is exported exactly as given.
        assertEquals("http://example.org/a.png", roundTrip("ft_file", "http://example.org/a.png", null), "addresses are kept");
    }

    @Test
    void textTheParsersCannotReadFails() {
        // Each bad text fails in the first parse inside roundTrip, before any export. For example,
        // 2024-03-15 does not match the default date pattern, which reads 15.03.2024.
        assertThrows(IFieldParser.FieldParseException.class, () -> roundTrip("ft_int", "many", null));
        assertThrows(IFieldParser.FieldParseException.class, () -> roundTrip("ft_date", "2024-03-15", null));
        assertThrows(IFieldParser.FieldParseException.class, () -> roundTrip("ft_time_interval", "9 o'clock", null));
        assertThrows(IFieldParser.FieldParseException.class, () -> roundTrip("ft_map", "52.5,north", null));
        assertThrows(IFieldParser.FieldParseException.class, () -> roundTrip("ft_color", "no colour", null));
    }
}
