/*
 * Runs each field type's value through storage, reload, the type's card editor and the card view,
 * and checks that duplicating an entry keeps every value. libraries() builds Books, with one entry
 * to link to, and "Every type", with one field per type from FieldControllerBase.listTypes, each
 * titled with its own type code. configured() gives those fields choices, a link target or a calc
 * expression. types() supplies each type's input, expected stored string and card text. put()
 * feeds the input in as an import would, while assertValue and named() turn the "…" and "@name"
 * markers into concrete checks. The static fields are set once and shared by all tests.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.EntryDriver.reload;
import static com.ixvara.mementofx.EntryDriver.texts;
import static com.ixvara.mementofx.FindingFixture.choices;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.field;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.template;
import static com.ixvara.mementofx.FindingFixture.title;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.stages.EditEntryStage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each field type's value round trip: put in as an import does, stored, read back, through the edit
 * form the type builds and back unchanged, and shown on the card; and a duplicate keeping every
 * type's value, with copies of the files and the same links.
 */
class FieldValuesTest {

    /**
     * Link target for the ft_lib_entry field; its one entry, Dune, is what the link input names.
     */
    static LocalLibrary books;
    static LocalLibrary all;
    /**
     * Temporary directory of sample files, which put resolves file names against for file-type
     * fields.
     */
    static Path files;
    static String login;

    @BeforeAll
    static void libraries() throws Exception {
        login = EntryDriver.signedIn();
        files = Files.createTempDirectory("field-values");
        // One small RGB image is written twice as PNG, for the image and signature fields. The
        // audio file is four raw bytes, since the tests only compare bytes.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", files.resolve("photo.png").toFile());
        ImageIO.write(image, "png", files.resolve("signature.png").toFile());
        Files.writeString(files.resolve("report.txt"), "some text");
        Files.write(files.resolve("memo.mp3"), new byte[] {1, 2, 3, 4});

        books = library("Books", title("Title"));
        entry(books, "Title", "Dune");
        List<FieldTemplate> fields = new ArrayList<>();
        for (FieldControllerBase type : FieldControllerBase.listTypes()) {
            // Every field is titled with its own type code, so configured() can switch on the
            // title and template(all, code) finds the field by code.
            fields.add(field(type.getCode(), type.getCode()));
        }
        all = library("Every type", configured(fields).toArray(new FieldTemplate[0]));
    }

    static List<FieldTemplate> configured(List<FieldTemplate> fields) {
        for (FieldTemplate t : fields) {
            // Types not listed fall to the empty default and keep their plain settings.
            switch (t.getTitle()) {
                case "ft_str_list":
                case "ft_radiobutton":
                    choices(t, "Red", "Green", "Blue");
                    break;
                case "ft_multy_str_list":
                case "ft_checkboxes":
                    choices(t, "A", "B", "C");
                    break;
                case "ft_lib_entry":
                    ((LinkToEntryFieldController) t.getController()).setSlaveLibraryUUID(t, books);
                    break;
                case "ft_calc":
                    ((ScriptFieldControllerBase) t.getController()).setCalcOptions(t, new CalcOptions().setExpression("6 * 7"));
                    break;
                case "ft_script":
                    ((ScriptFieldControllerBase) t.getController()).setCalcOptions(t, new CalcOptions().setExpression("'a' + 'b'").setResultType(4));
                    break;
                default:
            }
        }
        return fields;
    }

    /** Per type: the value put in (as an import gives it), the value read back, what the card shows (null: no text). */
    static Stream<Arguments> types() {
        // The moments are built in the system zone, and the expected strings come from the
        // default-locale DateFormat, so the expectations follow the machine's locale and zone.
        Date date = date("2024-03-15T00:00");
        Date dateTime = date("2024-03-15T14:30");
        Date time = date("2024-03-15T09:45");
        // The date-time field is expected to read as the full date, a space, then the short time
        // of the same moment.
        String full = DateFormat.getDateInstance(DateFormat.FULL).format(dateTime);
        String shortTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(dateTime);
        return Stream.of(
                Arguments.of("ft_string", "Dune", "Dune", "Dune"),
                Arguments.of("ft_int", "42", "42", "42"),
                Arguments.of("ft_real", "3.25", "3.25", "3.25"),
                Arguments.of("ft_money", "1234.5", "USD 1234.50", "USD 1234.50"),
                Arguments.of("ft_img", "photo.png", "…/photo.png", null),
                Arguments.of("ft_date", "2024-03-15T00:00", DateFormat.getDateInstance(DateFormat.FULL).format(date), null),
                Arguments.of("ft_date_time", "2024-03-15T14:30", full + " " + shortTime, null),
                Arguments.of("ft_time_interval", "09:45", DateFormat.getTimeInstance(DateFormat.SHORT).format(time), null),
                Arguments.of("ft_duration", "9000000", "2 h 30 min", "2 h 30 min"),
                Arguments.of("ft_boolean", "true", "ft_boolean", null),
                Arguments.of("ft_str_list", "Green", "Green", "Green"),
                Arguments.of("ft_multy_str_list", "A,C", "A, C", "A, C"),
                Arguments.of("ft_radiobutton", "Two", "Two", "Two"),
                Arguments.of("ft_checkboxes", "A,C", "A, C", "A, C"),
                Arguments.of("ft_dynamic_list", "* Milk\n- Eggs", "* Milk\n- Eggs", "Milk"),
                Arguments.of("ft_tags", "red green", "red green", "red"),
                Arguments.of("ft_file", "report.txt", "report.txt", "report.txt"),
                Arguments.of("ft_rating", "4", "4", null),
                Arguments.of("ft_psw", "s3cret", "s3cret", null),
                Arguments.of("ft_phone", "+1 555 0100", "+1 555 0100", "+1 555 0100"),
                Arguments.of("ft_web", "example.org/page", "example.org/page", "http://example.org/page"),
                Arguments.of("ft_email", "bob@example.org", "bob@example.org", "bob@example.org"),
                Arguments.of("ft_lib_entry", "Dune", "Dune", "Dune"),
                Arguments.of("ft_contact", "content://com.ixvara.droidbase.people/1?n=Ann%20Lee&p=%2B15550100", "Ann Lee", "Ann Lee"),
                Arguments.of("ft_barcode", "4006381333931", "4006381333931", "4006381333931"),
                Arguments.of("ft_int_list", "7", "7", "7"),
                Arguments.of("ft_audio", "memo.mp3", "memo.mp3", "memo.mp3"),
                Arguments.of("ft_signature", "signature.png", "…/signature.png", null),
                Arguments.of("ft_map", "52.520008,13.404954", "52.5200080, 13.4049540", null),
                Arguments.of("ft_calc", null, "42", "42"),
                Arguments.of("ft_script", null, "ab", "ab"),
                Arguments.of("ft_rich_text", "<p><b>Bold</b> text &amp; more</p>", "Bold text & more", null),
                Arguments.of("ft_color", "#3366CC", "#3366CC", "#3366CC"),
                Arguments.of("ft_user", "@login", "@name", "@name"));
    }

    /**
     * Parses an ISO local date-time and places it in the system default zone, matching the zone
     * the formatters above use.
     */
    static Date date(String isoLocal) {
        return Date.from(LocalDateTime.parse(isoLocal).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void everyTypeWithAValueIsCovered() {
        // Compares sets of type codes. A new type that can hold a value but has no row in types()
        // makes this fail.
        Set<String> covered = types().map(a -> (String) a.get()[0]).collect(Collectors.toSet());
        Set<String> withValues = FieldControllerBase.listTypes().stream().filter(FieldControllerBase::isCanHaveValue)
                .map(FieldControllerBase::getCode).collect(Collectors.toSet());
        assertEquals(withValues, covered);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("types")
    void valueIsStoredKeptByTheEditFormAndShownOnTheCard(String code, String input, String value, String card) throws Exception {
        // Found by code, because each field's title is its type code.
        FieldTemplate template = template(all, code);
        String expected = named(value);
        Entry entry = Entry.createEmpty(ModelUtils.getFields(all.getUuid()), all.getUuid());
        // A null input, as for the calc and script types, leaves the value to the field itself.
        if (input != null) {
            put(entry.getField(template.getUuid()), input);
        }
        // Persisting and reloading makes the check read the value from the database, not from the
        // object in memory.
        entry.persist();
        Entry stored = reload(entry);
        EntryField field = stored.getField(template.getUuid());
        assertValue(expected, field.getStringValue(), "stored and read back");

        Map<Long, EntryCommitItem> queue = Database.DB.entriesCloudCommits(all.getUuid());
        // Cleared so that only commits caused by the edit-form pass are counted below.
        queue.clear();
        fx(() -> {
            VBox form = new VBox();
            // The form sits in a Scene while the editor is built, as the card view does below.
            new Scene(form);
            Node editor = template.getController().createCardEdit(field, form);
            form.getChildren().add(editor);
            // Writes the editor's value back into the field. If it differs, the persist below
            // queues that field's number.
            template.getController().saveCardEdit(editor, field);
            return null;
        });
        // An empty list of queued field numbers after this persist means the edit form returned
        // every value unchanged.
        stored.persist();
        assertEquals(List.of(), queue.values().stream().flatMap(c -> c.getFieldNumbers().stream()).collect(Collectors.toList()),
                "the edit form gives the value back unchanged");
        assertValue(expected, reload(entry).getField(template.getUuid()).getStringValue(), "after the edit form");

        if (card != null) {
            List<String> shown = fx(() -> {
                VBox view = new VBox();
                new Scene(view);
                view.getChildren().add(template.getController().createCardView(field, view));
                // applyCss and layout let the controls build their skins and text nodes before
                // texts collects them.
                view.applyCss();
                view.layout();
                return texts(view);
            });
            // Matches with contains, since a card node may hold text around the value. named turns
            // "@name" into the display name.
            assertTrue(shown.stream().anyMatch(t -> t.contains(named(card))), "the card shows " + named(card) + ": " + shown);
        }
    }

    @Test
    void duplicateKeepsEveryValueTheFilesAndTheLinks() throws Exception {
        Entry entry = Entry.createEmpty(ModelUtils.getFields(all.getUuid()), all.getUuid());
        // Fills the entry with the same inputs as the parameterized test, skipping the null ones.
        types().map(Arguments::get).filter(a -> a[1] != null).forEach(a -> put(entry.getField(template(all, (String) a[0]).getUuid()), (String) a[1]));
        entry.persist();
        Entry original = reload(entry);
        LibraryController library = EntryDriver.open(all);
        fx(() -> {
            // Clearing first leaves the original as the only selected entry when the copy button
            // fires.
            EntryDriver.list(library).getSelectionModel().clearSelection();
            EntryDriver.list(library).getSelectionModel().select(original);
            return null;
        });
        // The copy button opens an editor on a new entry, and save stores it.
        EditEntryStage window = EntryDriver.opens(EditEntryStage.class, EntryDriver.toolbar(library).copyEntryButton::fire);
        EntryDriver.save(window);

        Entry saved = reload(window.getEntry());
        // A different UUID shows the duplicate is a separate entry, not the original saved again.
        assertNotEquals(original.getUUID(), saved.getUUID());
        for (EntryField field : original.getFields()) {
            EntryField copied = saved.getField(field.getTemplate().getUuid());
            assertEquals(field.getStringValue(), copied.getStringValue(), field.getTemplate().getTitle());
            // For file fields, the first file of each entry is compared byte for byte through its
            // local copy, so the duplicate holds its own copy with the same content.
            if (field.getController() instanceof FilesFieldControllerBase) {
                FilesFieldControllerBase controller = (FilesFieldControllerBase) field.getController();
                File file = new File(controller.getLocalCopyURI(field, controller.getListURI(field).get(0)));
                File copy = new File(controller.getLocalCopyURI(copied, controller.getListURI(copied).get(0)));
                assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()), field.getTemplate().getTitle());
            }
        }
        EntryField link = saved.getField(template(all, "ft_lib_entry").getUuid());
        // Equal refs mean the copy links to the same Books entry as the original.
        assertEquals(original.getField(link.getTemplate().getUuid()).getContent().getRefs(), link.getContent().getRefs());
    }

    /** Puts the value in as an import does ("@login" is the signed-in user, file names are files to add). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void put(EntryField field, String input) {
        // "@login" becomes the signed-in login, file-type inputs become full paths in the
        // temporary directory, and anything else passes through unchanged.
        String value = input.equals("@login") ? login
                : field.getController() instanceof FilesFieldControllerBase ? files.resolve(input).toString() : input;
        try {
            // Date types are set through FindingFixture.set, importable types parse the value with
            // their default parser options, and the rest take the raw string.
            if (field.getController() instanceof DateFieldController || field.getController() instanceof DateTimeFieldController) {
                FindingFixture.set(field, value);
            } else if (field.getController() instanceof IImportedField) {
                IFieldParser parser = ((IImportedField) field.getController()).getFieldParser();
                parser.parse(field, value, parser.getDefaultParserOptions());
            } else {
                field.getContent().setStringContent(value);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped as unchecked, so put can run inside the forEach
            // lambda of the duplicate test.
            throw new IllegalStateException(e);
        }
    }

    /** "…/name": a path ending in the name. */
    static void assertValue(String expected, String actual, String what) {
        // A leading "…" means only the suffix after it must match, since the stored value is a
        // full path ending in the file name.
        if (expected != null && expected.startsWith("…")) {
            assertTrue(actual != null && actual.endsWith(expected.substring(1)), what + ": " + actual);
        } else {
            assertEquals(expected, actual, what);
        }
    }

    static String named(String value) {
        // Replaces the marker with the display name from the signed-in user's profile.
        if ("@name".equals(value)) {
            return Database.DB.getUserProfile(login).getDisplayName();
        }
        return value;
    }
}
