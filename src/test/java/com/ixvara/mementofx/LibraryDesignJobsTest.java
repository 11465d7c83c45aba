/*
 * Runs whole library-design jobs through the real editor windows, each from the main window of a
 * signed-in user. Every job is then checked three ways: in the local database (local, template),
 * in the model the server returns (pull, pulledTitles), and in the editor or lists shown again.
 * Editor, Client and the fixture helpers do the clicking and the server calls. Buttons that open a
 * dialog are pressed "later", so that the test thread is free to wait for that dialog. pull first
 * waits until the library has no pending model commits, so the server copy is read only after the
 * program has pushed.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.LibraryFixture.click;
import static com.ixvara.mementofx.LibraryFixture.content;
import static com.ixvara.mementofx.LibraryFixture.contentNode;
import static com.ixvara.mementofx.LibraryFixture.contextMenu;
import static com.ixvara.mementofx.LibraryFixture.download;
import static com.ixvara.mementofx.LibraryFixture.field;
import static com.ixvara.mementofx.LibraryFixture.item;
import static com.ixvara.mementofx.LibraryFixture.json;
import static com.ixvara.mementofx.LibraryFixture.pressLater;
import static com.ixvara.mementofx.LibraryFixture.select;
import static com.ixvara.mementofx.LibraryFixture.property;
import static com.ixvara.mementofx.LibraryFixture.setProperty;
import static com.ixvara.mementofx.LibraryFixture.shows;
import static com.ixvara.mementofx.LibraryFixture.titleField;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.LibraryFixture.Client;
import com.ixvara.mementofx.LibraryFixture.Editor;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.controllers.EditLibraryFieldsController;
import com.ixvara.mementofx.controllers.SelectIconDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Designing libraries in the library editor, each job from the main window of a signed-in user
 * against the stand-in cloud server: create, field properties, change, copy and delete.
 */
class LibraryDesignJobsTest {

    @BeforeEach
    void signedOut() throws Exception {
        // Each test signs in with its own account after ready().
        ProgramDriver.ready();
    }

    @Test
    void aNewLibraryWithAFieldOfEachTypeIsUploadedAndListed() throws Exception {
        // account() returns the login that signedIn() uses.
        String user = account("create");
        signedIn(user);
        clickMenu("library.new");
        Editor editor = Editor.of(CommonStrings.getString("library.new"));
        // A new library starts with only the title field.
        assertEquals(List.of(CommonStrings.getString("title")), editor.titles());
        editor.name("Books");
        // The icon dialog is modal, so the button is pressed later and dialog() waits for the
        // dialog to appear.
        editor.pressLater("#imageIconButton");
        DialogPane icons = dialog("select_icon.title");
        IndexedCell<?> icon = firstIcon(icons);
        // The click and the read of the clicked icon's code both run on the FX thread.
        String iconId = fx(() -> {
            click(icon);
            return ((SelectIconDialogController.IconImage) icon.getItem()).getCode();
        });
        // Choosing an icon closes the dialog; a scene that is gone or a window that is hidden both
        // count as closed.
        waitUntil("the icon chosen", () -> icons.getScene() == null || !icons.getScene().getWindow().isShowing());
        Collection<FieldControllerBase> types = FieldControllerBase.listTypes();
        // Each field is titled with its type code, so the pulled titles can be checked against the
        // list of types.
        for (FieldControllerBase type : types) {
            editor.add(type.getCode(), type.getCode());
        }
        editor.save();

        waitUntil("Books listed", () -> item("Books") != null);
        LocalLibrary books = local("Books");
        assertEquals(iconId, books.getIconId());
        // A model version above zero shows the new library was stored as a versioned model.
        assertTrue(books.getModelVersion() > 0);
        JsonObject model = pull(user, books.getUuid());
        assertEquals("Books", model.get("title").getAsString());
        assertEquals(books.getIconId(), model.get("icon").getAsString());
        List<String> titles = new ArrayList<>();
        for (JsonElement field : model.getAsJsonArray("fields")) {
            // Each pulled field carries its template as a JSON string, parsed here to read the
            // title.
            titles.add(FieldTemplate.create(ModelUtils.gson, field.getAsJsonObject().get("json").getAsString()).getTitle());
        }
        List<String> expected = new ArrayList<>(List.of(CommonStrings.getString("title")));
        types.forEach(t -> expected.add(t.getCode()));
        // Both lists are sorted, so only the set of titles is compared, not their order.
        assertEquals(expected.stream().sorted().collect(Collectors.toList()), titles.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void fieldsAreRenamedCopiedDeletedMovedAndPaged() throws Exception {
        signedIn(account("fields"));
        clickMenu("library.new");
        Editor editor = Editor.of(CommonStrings.getString("library.new"));
        editor.name("Notes");
        editor.add("ft_string", "Text");
        editor.add("ft_int", "Pages");
        editor.select("Text");
        editor.rename("Body");
        editor.select("Pages");
        // The copy is named through typeName; its uuid must differ from the original's.
        editor.press("#copyFieldButton");
        editor.typeName("Pages 2");
        assertNotEquals(editor.field("Pages").getUuid(), editor.field("Pages 2").getUuid());
        // The copy is still selected, so this deletes it once the confirmation is accepted.
        editor.pressLater("#deleteButton");
        press(dialog("field.delete_confirmation.title"), ButtonType.OK);
        waitUntil("the copy deleted", () -> !editor.titlesNow().contains("Pages 2"));
        editor.select("Pages");
        // Pages moves above Body, giving the order title, Pages, Body.
        editor.press("#upFieldButton");
        assertEquals(List.of(CommonStrings.getString("title"), "Pages", "Body"), editor.titles());

        // A second page named Details is added; Body is then moved to page index 1 and Details
        // becomes the default page.
        pressLater(editor.root, "edit_library.page.add");
        editor.typeName("Details");
        editor.select("Body");
        editor.rowMenu("field.move", 1);
        editor.select(editor.row(v -> v instanceof EntryPages.EntryPage && "Details".equals(((EntryPages.EntryPage) v).getTitle())));
        editor.rowMenu("page.default");
        editor.save();

        waitUntil("Notes listed", () -> item("Notes") != null);
        LocalLibrary notes = local("Notes");
        assertEquals(List.of(CommonStrings.getString("title"), "Pages", "Body"),
                ModelUtils.getFields(notes.getUuid()).stream().sorted().map(FieldTemplate::getTitle).collect(Collectors.toList()));
        EntryPages pages = EntryPages.fromJson(notes.getOptions().mEntryPages);
        assertEquals(2, pages.getPages().size());
        assertEquals("Details", pages.getDefaultPage().getTitle());
        // The default page lists only Body's field number.
        assertEquals(List.of(template(notes, "Body").getNumber()), pages.getDefaultPage()._fieldIndexes);
    }

    @Test
    void fieldPropertiesAreSavedPushedAndShownAfterSigningInAgain() throws Exception {
        String user = account("props");
        signedIn(user);
        clickMenu("library.new");
        Editor editor = Editor.of(CommonStrings.getString("library.new"));
        editor.name("Reading");
        editor.add("ft_str_list", "Format");
        editor.add("ft_string", "Author");
        editor.add("ft_int", "Pages");

        // Pages was added last and is still selected, so these properties are Pages'.
        Parent properties = editor.open("field.properties");
        setProperty(properties, "field.property.hint", "Number of pages");
        setProperty(properties, "field.property.required", true);

        editor.select("Format");
        Parent items = editor.open("items");
        // Each item goes in through its own add dialog.
        for (String format : List.of("Paper", "E-book", "Audio")) {
            pressLater(items, "field.choice.add_item");
            DialogPane add = dialog("field.choice.add_item");
            type(add, ".text-field", format);
            press(add, ButtonType.OK);
        }
        ListView<?> itemsList = ProgramDriver.node(items, "#itemsList");
        waitUntil("three items", () -> itemsList.getItems().size() == 3);
        // The first row is selected and laid out so its cell exists; the "colour" entry is taken
        // from that cell's context menu.
        MenuItem colourItem = fx(() -> {
            itemsList.getSelectionModel().clearAndSelect(0);
            itemsList.layout();
            ListCell<?> first = (ListCell<?>) itemsList.lookupAll(".list-cell").stream().filter(c -> ((ListCell<?>) c).getIndex() == 0).findFirst().orElseThrow();
            return first.getContextMenu().getItems().stream().filter(i -> CommonStrings.getString("field.choice.color").equals(i.getText())).findFirst().orElseThrow();
        });
        // Fired later because the colour dialog it opens would block the FX call.
        Platform.runLater(colourItem::fire);
        // The colour dialog is found by its title, which is the item's title.
        DialogPane colour = dialog("the colour of Paper", s -> "Paper".equals(s.getTitle()));
        fx(() -> {
            ((ColorPicker) colour.lookup(".color-picker")).setValue(Color.web("#cc3333"));
            return null;
        });
        press(colour, ButtonType.OK);

        editor.select("Author");
        Parent depends = editor.open("depends");
        pressLater(depends, "depends.add");
        DialogPane depend = dialog("depends.add");
        fx(() -> {
            @SuppressWarnings("unchecked")
            ChoiceBox<FieldTemplate> master = (ChoiceBox<FieldTemplate>) depend.lookup("#masterField");
            // Author is made to depend on Format.
            master.getSelectionModel().select(master.getItems().stream().filter(t -> t.getTitle().equals("Format")).findFirst().orElseThrow());
            return null;
        });
        press(depend, ButtonType.OK);
        fx(() -> {
            // The root's first child holds the master field's values, and Paper is ticked among
            // them.
            TreeView<?> values = (TreeView<?>) depends.lookup("#dependContentTree");
            ((CheckBoxTreeItem<?>) values.getRoot().getChildren().get(0).getChildren().stream()
                    .filter(v -> String.valueOf(v.getValue()).equals("Paper")).findFirst().orElseThrow()).setSelected(true);
            return null;
        });

        editor.select(editor.row(v -> v instanceof EditLibraryFieldsController.AggregationsItem));
        Parent aggregations = editor.open("aggregation");
        pressLater(aggregations, "aggregation.add");
        DialogPane aggregation = dialog("aggregation.add");
        fx(() -> {
            @SuppressWarnings("unchecked")
            ChoiceBox<FieldTemplate> of = (ChoiceBox<FieldTemplate>) aggregation.lookup("#fieldChoice");
            of.getSelectionModel().select(of.getItems().stream().filter(t -> t.getTitle().equals("Pages")).findFirst().orElseThrow());
            ((ChoiceBox<?>) aggregation.lookup("#functionChoice")).getSelectionModel().select(0);
            ((TextField) aggregation.lookup("#prefixField")).setText("Total pages");
            return null;
        });
        press(aggregation, ButtonType.OK);

        editor.select(editor.row(v -> v instanceof EditLibraryFieldsController.AdvancedOptionsItem));
        setProperty(editor.open("advanced"), "field.property.unique_names", true);
        editor.save();

        // Pushed: what the server keeps reads back into the same settings.
        waitUntil("Reading listed", () -> item("Reading") != null);
        LocalLibrary reading = local("Reading");
        Map<String, FieldTemplate> pushed = new HashMap<>();
        for (JsonElement field : pull(user, reading.getUuid()).getAsJsonArray("fields")) {
            FieldTemplate template = FieldTemplate.create(ModelUtils.gson, field.getAsJsonObject().get("json").getAsString());
            pushed.put(template.getTitle(), template);
        }
        FieldTemplate format = pushed.get("Format");
        // The stored colour is the int that ColorUtils gives for the picked colour.
        assertEquals(ColorUtils.colorToInt(Color.web("#cc3333")),
                ((ChoiceFieldControllerBase) format.getController()).listItems(format, false).findByTitle("Paper").color);
        assertEquals("Number of pages", pushed.get("Pages").getHint());
        assertTrue(pushed.get("Pages").isRequired());
        assertTrue(pushed.get("Pages").getAggrJson().contains("Total pages"));
        FieldDependOptions.FieldDependOptionItem rule = FieldDependOptions.fromTemplate(pushed.get("Author")).getOptions().get(0);
        // The dependency names Format by its field number and holds the one ticked value.
        assertEquals(format.getNumber().intValue(), rule.getMasterTemplateIndex());
        assertEquals(1, rule.getDepends().size());

        // Shown again in the editor after signing out and in.
        ProgramDriver.ready();
        signedIn(user);
        contextMenu("Reading", "edit");
        Editor again = Editor.of("Reading");
        again.select("Pages");
        Parent shown = again.open("field.properties");
        fx(() -> {
            assertEquals("Number of pages", ((TextField) property(shown, "field.property.hint")).getText());
            assertTrue(((CheckBox) property(shown, "field.property.required")).isSelected());
            return null;
        });
        again.select("Format");
        Parent shownItems = again.open("items");
        // The items come back in the order they were added.
        assertEquals(List.of("Paper", "E-book", "Audio"),
                fx(() -> ((ListView<?>) shownItems.lookup("#itemsList")).getItems().stream().map(String::valueOf).collect(Collectors.toList())));
        again.select("Author");
        Parent shownDepends = again.open("depends");
        assertEquals(1, (int) fx(() -> ((ListView<?>) shownDepends.lookup("#dependsList")).getItems().size()));
        again.select(again.row(v -> v instanceof EditLibraryFieldsController.AggregationsItem));
        Parent shownAggregations = again.open("aggregation");
        assertEquals(1, (int) fx(() -> ((ListView<?>) shownAggregations.lookup("#aggrList")).getItems().size()));
        again.select(again.row(v -> v instanceof EditLibraryFieldsController.AdvancedOptionsItem));
        Parent shownAdvanced = again.open("advanced");
        assertTrue(fx(() -> ((CheckBox) property(shownAdvanced, "field.property.unique_names")).isSelected()));
    }

    @Test
    void aLinkFieldWithAttributesAndACalendarIsSavedAndTheLinkedLibraryListsIt() throws Exception {
        Client phone = Client.account("link");
        // The library is made through the client, so the program meets it only through the
        // download below.
        phone.library("Books", titleField("Title"));
        signedIn(phone.login);
        download("Books");
        content("#entriesPane");
        // The new library is started from the box in "my libraries" rather than from the menu.
        select(CommonStrings.getString("libraries.my"));
        pressLater(content("#newLibraryBox"), "library.new");
        Editor editor = Editor.of(CommonStrings.getString("library.new"));
        editor.name("Loans");
        editor.add("ft_date_time", "Due");
        editor.add("ft_lib_entry", "Book");
        // Book is the field just added, so it is the one linked to Books.
        setProperty(editor.open("field.properties"), "field.property.library", "Books");
        Parent attributes = editor.open("attributes");
        // The first entry of the add-argument menu opens the attribute dialog, which is recognised
        // by its #propertiesAccordion.
        MenuItem addAttribute = fx(() -> ((MenuButton) attributes.lookup("#addArgumentButton")).getItems().get(0));
        Platform.runLater(addAttribute::fire);
        DialogPane attribute = dialog("the attribute dialog", s -> s.getScene().getRoot().lookup("#propertiesAccordion") != null);
        type(attribute, "#title", "Returned on");
        press(attribute, ButtonType.OK);
        editor.select(editor.row(v -> v instanceof EditLibraryFieldsController.CalendarOptionsItem));
        Parent calendar = editor.open("layers.type.calendar");
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<Object> start = (ComboBox<Object>) calendar.lookup("#startField");
            // Due is set as the calendar's start field; its saved calendar role is checked below.
            start.setValue(start.getItems().stream().filter(t -> t instanceof FieldTemplate && "Due".equals(((FieldTemplate) t).getTitle())).findFirst().orElseThrow());
            return null;
        });
        editor.save();

        waitUntil("Loans listed", () -> item("Loans") != null);
        LocalLibrary loans = local("Loans");
        assertEquals(CalendarRoles.START_EVENT, template(loans, "Due").getCalendarRole());
        FieldTemplate book = template(loans, "Book");
        // The link field's content is the linked library's uuid.
        assertEquals(local("Books").getUuid(), book.getContent().getStringContent());
        assertTrue(book.toJson().contains("Returned on"));

        contextMenu("Books", "edit");
        Editor books = Editor.of("Books");
        // Books' incoming relations list Loans, and the box in column 2 of its row is ticked.
        books.select(books.row(v -> v instanceof EditLibraryFieldsController.RelationsOptionsRootItem));
        Parent relations = books.open("relations.incoming");
        fx(() -> {
            @SuppressWarnings("unchecked")
            TableView<LocalLibrary> related = (TableView<LocalLibrary>) relations.lookup("#relatedLibrariesTable");
            assertEquals(List.of("Loans"), related.getItems().stream().map(LocalLibrary::getTitle).collect(Collectors.toList()));
            related.layout();
            ((CheckBox) related.lookupAll(".check-box").stream().filter(c -> c.getParent() instanceof TableCell
                    && ((TableCell<?, ?>) c.getParent()).getTableColumn() == related.getColumns().get(2)
                    && ((TableCell<?, ?>) c.getParent()).getIndex() == 0).findFirst().orElseThrow()).fire();
            return null;
        });
        books.save();
        // After the save, the ticked box shows up as Loans' uuid in _invisibleMasterLibraries on
        // Books' first page.
        assertEquals(List.of(loans.getUuid()), EntryPages.fromJson(local("Books").getOptions().mEntryPages).getPages().get(0)._invisibleMasterLibraries);
    }

    @Test
    void aChangedStructureIsPushedAndExistingEntriesGetTheNewFieldsDefault() throws Exception {
        Client phone = Client.account("change");
        // The client builds Books with Title and Barcode fields and two entries, then the program
        // downloads it.
        String books = phone.library("Books", titleField("Title"), field("Barcode", "ft_barcode"));
        phone.entries(books, new Object[]{1, "Dune"}, new Object[]{1, "Solaris"});
        signedIn(phone.login);
        download("Books");
        waitUntil("the entries listed", () -> shows(contentNode("#entriesPane"), "Dune"));

        contextMenu("Books", "edit");
        Editor editor = Editor.of("Books");
        editor.select("Title");
        editor.add("ft_string", "Publisher");
        // Publisher is the selected field here, so it gets the default value "ACME".
        setProperty(editor.open("field.properties"), "field.property.defaultValue", "ACME");
        editor.select("Barcode");
        editor.pressLater("#deleteButton");
        press(dialog("field.delete_confirmation.title"), ButtonType.OK);
        editor.save();

        FieldTemplate publisher = template(local("Books"), "Publisher");
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(books).values(), ModelUtils.getFields(books), 0, books);
        // The entries that existed before the change both get the new field's default value.
        assertEquals(List.of("ACME", "ACME"), entries.stream().map(e -> e.getField(publisher.getUuid()).getStringValue()).collect(Collectors.toList()));
        Map<String, Boolean> deleted = new HashMap<>();
        // The server still lists Barcode but flags it deleted; a field with no "deleted" key
        // counts as not deleted.
        for (JsonElement field : pull(phone.login, books).getAsJsonArray("fields")) {
            JsonObject model = field.getAsJsonObject();
            deleted.put(FieldTemplate.create(ModelUtils.gson, model.get("json").getAsString()).getTitle(),
                    model.has("deleted") && model.get("deleted").getAsBoolean());
        }
        assertEquals(Map.of("Title", false, "Barcode", true, "Publisher", false), deleted);
    }

    @Test
    void aLibraryIsShownCopiedAndDeleted() throws Exception {
        Client phone = Client.account("copy");
        String books = phone.library("Books", titleField("Title"), field("Pages", "ft_int"));
        signedIn(phone.login);
        download("Books");
        content("#entriesPane");

        contextMenu("Books", "library.properties");
        DialogPane properties = dialog("the properties of Books", s -> "Books".equals(s.getTitle()));
        fx(() -> {
            // The properties dialog shows the owner's login and the library's uuid.
            assertEquals(phone.login, ((Label) properties.lookup("#ownerLabel")).getText());
            assertEquals(books, ((TextField) properties.lookup("#uuidField")).getText());
            return null;
        });
        press(properties, ButtonType.CLOSE);

        // Copying opens an editor titled with the copy postfix; its fields keep their titles but
        // get new uuids.
        contextMenu("Books", "copy");
        String copyTitle = "Books " + CommonStrings.getString("copy_item_postfix");
        Editor copy = Editor.of(copyTitle);
        assertEquals(List.of("Title", "Pages"), copy.titles());
        assertNotEquals(template(local("Books"), "Pages").getUuid(), copy.field("Pages").getUuid());
        copy.save();
        waitUntil("the copy listed", () -> item(copyTitle) != null);
        assertEquals(List.of("Title", "Pages"), pulledTitles(phone.login, local(copyTitle).getUuid()));

        // After the confirmation, Books must vanish from the list, from the local database, and
        // from the server's get_libs3 answer.
        contextMenu("Books", "delete");
        press(dialog("delete"), ButtonType.OK);
        waitUntil("Books gone", () -> item("Books") == null);
        waitUntil("Books deleted here", () -> Database.DB.libraries().get(books) == null);
        assertTrue(StreamSupport.stream(phone.post("get_libs3", json()).getAsJsonArray("libraries").spliterator(), false)
                .noneMatch(l -> books.equals(l.getAsJsonObject().getAsJsonObject("model").get("uuid").getAsString())), "deleted on the server");
    }

    private static IndexedCell<?> firstIcon(DialogPane icons) throws Exception {
        // A one-slot array lets the polling lambda hand the found cell back to the caller.
        IndexedCell<?>[] cell = new IndexedCell<?>[1];
        waitUntil("the icons shown", () -> {
            // CSS and layout are applied on every poll, so the grid's cells exist and have their
            // items before the lookup.
            icons.applyCss();
            icons.layout();
            cell[0] = (IndexedCell<?>) icons.lookupAll(".grid-cell").stream()
                    .filter(c -> c.isVisible() && ((IndexedCell<?>) c).getItem() != null).findFirst().orElse(null);
            return cell[0] != null;
        });
        return cell[0];
    }

    /** The stored library with this title. */
    static LocalLibrary local(String title) {
        // Only active libraries match, so an inactive library with the same title is skipped; if
        // none matches, an AssertionError names the title.
        return Database.DB.libraries().values().stream().filter(l -> title.equals(l.getTitle()) && MementoApp.isActiveLibrary(l.getUuid())).findFirst()
                .orElseThrow(() -> new AssertionError("no library " + title));
    }

    static FieldTemplate template(LocalLibrary library, String title) {
        // Returns the first field with that title; the title must be present.
        return ModelUtils.getFields(library.getUuid()).stream().filter(f -> f.getTitle().equals(title)).findFirst().orElseThrow();
    }

    /** The library's model as the server hands it to the account's other clients, once the program has pushed it. */
    static JsonObject pull(String login, String lib) throws Exception {
        waitUntil("the model pushed", () -> Database.DB.modelCloudCommits(lib).isEmpty());
        // Model and data versions of 0 ask the server for the whole model.
        return Client.of(login).post("pull_model3", json("lib", lib, "model_version", 0, "data_version", 0));
    }

    private static List<String> pulledTitles(String login, String lib) throws Exception {
        List<FieldTemplate> fields = new ArrayList<>();
        for (JsonElement field : pull(login, lib).getAsJsonArray("fields")) {
            fields.add(FieldTemplate.create(ModelUtils.gson, field.getAsJsonObject().get("json").getAsString()));
        }
        // Sorted by the templates' ordering, so the titles come out in field order.
        return fields.stream().sorted().map(FieldTemplate::getTitle).collect(Collectors.toList());
    }
}
