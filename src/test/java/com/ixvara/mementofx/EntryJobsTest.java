/*
 * Drives the program's entry workflows through its JavaFX windows the way a user would, and checks
 * both the UI and the stored entries. Two libraries are built once in libraries() and shared by
 * every test: Items, whose fields cover text, numbers, a calculated total, a choice list and a
 * field that depends on that choice, and Orders, which links to Items. Each test uses entry titles
 * of its own, so a lookup by title finds only that test's entry. UI work goes through fx(...) on
 * the FX thread, and waitUntil polls for changes that arrive later. The static helpers at the end
 * read the card's related list, context menus and the table cell editor.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.EntryDriver.command;
import static com.ixvara.mementofx.EntryDriver.field;
import static com.ixvara.mementofx.EntryDriver.list;
import static com.ixvara.mementofx.EntryDriver.listed;
import static com.ixvara.mementofx.EntryDriver.open;
import static com.ixvara.mementofx.EntryDriver.opens;
import static com.ixvara.mementofx.EntryDriver.press;
import static com.ixvara.mementofx.EntryDriver.read;
import static com.ixvara.mementofx.EntryDriver.reload;
import static com.ixvara.mementofx.EntryDriver.reopened;
import static com.ixvara.mementofx.EntryDriver.save;
import static com.ixvara.mementofx.EntryDriver.select;
import static com.ixvara.mementofx.EntryDriver.stored;
import static com.ixvara.mementofx.EntryDriver.tab;
import static com.ixvara.mementofx.EntryDriver.texts;
import static com.ixvara.mementofx.EntryDriver.toolbar;
import static com.ixvara.mementofx.EntryDriver.type;
import static com.ixvara.mementofx.EntryDriver.value;
import static com.ixvara.mementofx.EntryDriver.waitListed;
import static com.ixvara.mementofx.EntryDriver.waitNotListed;
import static com.ixvara.mementofx.FindingFixture.choices;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.template;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.menuItem;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.dialogs.CalculatorDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.stages.BulkEditEntriesStage;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.stages.ViewEntryStage;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The entry jobs of an opened library, each as a user does it in the main window: the library view,
 * create, view, edit, the entry in the list and the table, trash and favourites, bulk edit,
 * prefilled entries, linked and related entries (duplicate: FieldValuesTest; restart:
 * EntryRestartTest).
 */
class EntryJobsTest {

    /**
     * Shared by all tests. Its field order matters, because forFilms refers to Kind by its number
     * 7: Title, Description, Code, Price, Qty, Total, Kind, Director.
     */
    static LocalLibrary items;
    /**
     * Only the related entries test uses it, through its link field to Items.
     */
    static LocalLibrary orders;

    /** Items: Title, Description, Code, Price, Qty, Total = Price * Qty, Kind, Director (for films); Orders link to items. */
    @BeforeAll
    static void libraries() throws Exception {
        // Sign-in comes first, so the libraries below are created in the signed-in program.
        EntryDriver.signedIn();
        // forFilms is applied to Director as Director is built, so the rule names Kind by number
        // and not by a template object.
        items = library("Items", FindingFixture.title("Title"), description(), FindingFixture.field("Code", "ft_string"),
                FindingFixture.field("Price", "ft_real"), FindingFixture.field("Qty", "ft_int"), total(),
                choices(FindingFixture.field("Kind", "ft_str_list"), "Book", "Film"), forFilms(FindingFixture.field("Director", "ft_string")));
        // The link must point at Items before Orders is created from this template.
        FieldTemplate link = FindingFixture.field("Items", "ft_lib_entry");
        ((LinkToEntryFieldController) link.getController()).setSlaveLibraryUUID(link, items);
        orders = library("Orders", FindingFixture.title("Order"), link);
    }

    /** Each job starts from the list view (a job may leave another one chosen). */
    @BeforeEach
    void listView() {
        // The chosen view is stored in the database for each library. A test that switches Items
        // to the table would otherwise make the next test open in the table.
        Database.DB.setEntriesViewType(items.getUuid(), EntriesViewType.LIST);
    }

    static FieldTemplate description() {
        FieldTemplate template = FindingFixture.field("Description", "ft_string");
        // Marks the description for the hint, so the list row shows it next to the title; the list
        // row test looks for both "Ronin" and "Thriller" in one row.
        template.setUsage(com.ixvara.mementofx.fields.FieldUsage.USAGE_IN_HINT);
        return template;
    }

    static FieldTemplate total() {
        // The expression names fields by lowercase title. For example, Price 10 and Qty 3 give 30,
        // which the create test checks as "30".
        FieldTemplate total = FindingFixture.field("Total", "ft_calc");
        ((ScriptFieldControllerBase) total.getController()).setCalcOptions(total, new CalcOptions().setExpression("#{price} * #{qty}"));
        return total;
    }

    /** Shown only while Kind (field 7) is Film (its second item). */
    static FieldTemplate forFilms(FieldTemplate template) {
        // 7 is the number of Kind, the field this visibility rule watches.
        FieldDependOptions.FieldDependOptionItem visible = new FieldDependOptions.FieldDependOptionItem(7,
                "com.ixvara.droidbase.depend.VisibleFieldDependType", false);
        // "2" is the item number of Film in Kind's choices, Book then Film. Director is visible
        // with Film and hidden with Book, which the edit test relies on.
        visible.set("visible", "2", true);
        // Writes the rule into the template before the library is built from it.
        new FieldDependOptions(new ArrayList<>(List.of(visible))).save(template);
        return template;
    }

    @Test
    void libraryViewHasTheStatusTabsAndKeepsTheChosenViewAndCard() throws Exception {
        LibraryController library = open(items);
        // The tab order matters: other tests call tab(library, i) with 0 for normal entries, 1 for
        // favourites and 2 for the trash.
        TabPane tabs = read(library, "statusFilterTabs");
        assertEquals(List.of("NORMAL", "FAVORITES", "TRASH"), fx(() -> tabs.getTabs().stream().map(Tab::getUserData).collect(Collectors.toList())));

        // Switching the view gives a reopened library view, so later checks use the controller
        // returned here and not the old one.
        LibraryController table = reopened(library, () -> {
            library.layerTypeTable.setSelected(true);
            return null;
        });
        assertEquals(EntriesViewType.TABLE, Database.DB.getEntriesViewType(items.getUuid()));
        assertTrue(fx(() -> table.entriesContainer.lookup(".table-view") != null && table.layerTypeTable.isSelected()));

        // the View menu has the same choice
        LibraryController list = reopened(table, () -> {
            ((RadioMenuItem) menuItem("layers.type.list")).setSelected(true);
            return null;
        });
        assertEquals(EntriesViewType.LIST, Database.DB.getEntriesViewType(items.getUuid()));

        // The View menu item that shows or hides the entry card beside the list.
        CheckMenuItem card = fx(() -> (CheckMenuItem) menuItem("view.display_entry_card"));
        fx(() -> {
            card.setSelected(false);
            return null;
        });
        assertFalse(fx(list.entryPane::isVisible));
        // Hiding the card is stored per library as the option value 0.
        assertEquals(0, Database.DB.libraryOptionsInt(items.getUuid()).get("library_display_entry_card"));
        fx(() -> {
            card.setSelected(true);
            list.splitPane.setDividerPositions(0.4);
            return null;
        });
        assertTrue(fx(list.entryPane::isVisible));
        // The divider fraction is stored as a whole percent: 0.4 becomes 40.
        assertEquals(40, Database.DB.libraryOptionsInt(items.getUuid()).get("library_layouts_divider_position"));
        // Switching to the table rebuilds the view, which must place the divider back at 0.4
        // (within 0.005) from the stored 40.
        LibraryController again = reopened(list, () -> {
            list.layerTypeTable.setSelected(true);
            return null;
        });
        assertEquals(0.4, fx(() -> again.splitPane.getDividerPositions()[0]), 0.005, "the divider is where it was left");
    }

    @Test
    void createdEntryIsStoredAndListedAndAnUnsavedOneIsDroppedOnRequest() throws Exception {
        LibraryController library = open(items);
        Button create = read(library, "createButton");
        EditEntryStage form = opens(EditEntryStage.class, create::fire);
        // A new entry has no title yet, so its window shows the "untitled" string, then " -
        // Items".
        assertEquals(CommonStrings.getString("untitled") + " - Items", fx(form::getTitle));
        type(form, items, "Title", "Dune", "Description", "Sand planet", "Code", "C-1", "Price", "10", "Qty", "3");
        save(form);
        waitListed(library, "Dune");
        Entry dune = stored(items, "Dune");
        assertEquals("Sand planet", value(dune, items, "Description"));
        // Total is computed on save as Price 10 times Qty 3, which gives 30.
        assertEquals("30", value(dune, items, "Total"));
        assertEquals(0, dune.getStatus());

        // Ctrl+N, then the window is closed with its changes: "Don't save" keeps nothing
        EditEntryStage second = opens(EditEntryStage.class, () -> accelerator(KeyCode.N).run());
        // The window comes from the main window's Ctrl+N shortcut, not from the button.
        type(second, items, "Title", "Not kept");
        // The prompt is queued on the FX thread, so the test thread stays free to find it and
        // answer it.
        Platform.runLater(second::showCloseNotificationDialog);
        // The prompt is found as a window whose root is a DialogPane that mentions the untitled
        // entry.
        DialogPane prompt = dialog("the close prompt", stage -> stage.getScene().getRoot() instanceof DialogPane
                && String.valueOf(((DialogPane) stage.getScene().getRoot()).getContentText()).contains(CommonStrings.getString("untitled")));
        ProgramDriver.press(prompt, "dont_save");
        waitUntil("the window closed", () -> !second.isShowing());
        // stored gives null when no entry with that title exists, which proves nothing was saved.
        assertNull(stored(items, "Not kept"));
    }

    @Test
    void selectedEntryShowsOnTheCardAndInItsOwnWindow() throws Exception {
        // Price 4.5 and Qty 2 give a Total of 9, which the card must show next to the title,
        // description and kind.
        entry(items, "Title", "Emma", "Description", "A novel", "Price", "4.5", "Qty", "2", "Kind", "Book");
        LibraryController library = open(items);
        select(library, "Emma");
        waitUntil("the card of Emma", () -> texts((Node) read(library, "entryContainer")).containsAll(List.of("Emma", "A novel", "Book", "9")));

        ViewEntryStage window = opens(ViewEntryStage.class, () -> command("open_in_new_window").fire());
        assertEquals("Emma - Items", fx(window::getTitle));
        waitUntil("the entry in its window", () -> texts(window.getScene().getRoot()).containsAll(List.of("Emma", "A novel", "Book")));
        // Closes the entry window so that it doesn't stay open into later tests.
        fx(() -> {
            window.close();
            return null;
        });
    }

    @Test
    void calculatorTakesTheCharactersTheKeysType() throws Exception {
        // The dialog is built and driven on the FX thread, because it is a JavaFX control.
        Number result = fx(() -> {
            CalculatorDialog calculator = new CalculatorDialog("Price", "");
            // after the 0 it starts from: Shift+=, Shift+9, 2, Shift+=, 3, Shift+0, Shift+8, 4 on a US keyboard
            for (String[] key : new String[][]{{"+", "EQUALS"}, {"(", "DIGIT9"}, {"2", "DIGIT2"}, {"+", "EQUALS"}, {"3", "DIGIT3"}, {")", "DIGIT0"}, {"*", "DIGIT8"}, {"4", "DIGIT4"}}) {
                // Every non-digit key in this sequence needs Shift on a US keyboard, so its events
                // carry the Shift flag.
                boolean shift = !key[0].matches("[0-9]");
                // The pressed event carries the physical key, such as DIGIT8 for "*". If that code
                // were read as a digit, Shift+8 would add 8 and the result would not be 20.
                Event.fireEvent(calculator.getDialogPane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.valueOf(key[1]), shift, false, false, false));
                // The typed event carries the character the layout produced, with no key code.
                Event.fireEvent(calculator.getDialogPane(), new KeyEvent(KeyEvent.KEY_TYPED, key[0], "", KeyCode.UNDEFINED, shift, false, false, false));
            }
            // Pressing OK is simulated through the result converter, which gives the calculated
            // number.
            return calculator.getResultConverter().call(ButtonType.OK);
        });
        // (2 + 3) * 4 = 20.
        assertEquals(20.0, result.doubleValue());
    }

    @Test
    void editRecalculatesAndShowsDependentFieldsLiveAndSaves() throws Exception {
        // Kind is Book, so Director starts hidden.
        entry(items, "Title", "Heat", "Price", "5", "Qty", "2", "Kind", "Book");
        LibraryController library = open(items);
        select(library, "Heat");
        // Ctrl+E opens the selected entry, Heat, for editing.
        EditEntryStage form = opens(EditEntryStage.class, () -> accelerator(KeyCode.E).run());
        Node director = field(form, items, "Director");
        // The rule hides the field's container, so the test reads visibility from the parent.
        assertFalse(fx(() -> director.getParent().isVisible()), "Director is for films only");

        type(form, items, "Qty", "4");
        // Total must change while editing, before any save: Price 5 times the new Qty 4 gives 20.
        waitUntil("Total recalculated", () -> texts(field(form, items, "Total")).contains("20"));
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<ChoiceItem> kind = (ComboBox<ChoiceItem>) field(form, items, "Kind").lookup(".combo-box");
            // Selects the item by its title, because the combo holds ChoiceItem objects and not
            // strings.
            kind.getSelectionModel().select(kind.getItems().stream().filter(i -> i.title.equals("Film")).findFirst().orElseThrow());
            return null;
        });
        assertTrue(fx(() -> director.getParent().isVisible()), "Director shows for a film");
        type(form, items, "Director", "Mann");
        save(form);

        Entry heat = stored(items, "Heat");
        // All four values must be stored: the typed Qty, the recalculated Total, the chosen Kind
        // and the Director that appeared.
        assertEquals(List.of("4", "20", "Film", "Mann"), List.of(value(heat, items, "Qty"), value(heat, items, "Total"),
                value(heat, items, "Kind"), value(heat, items, "Director")));
        // The card of the still-selected entry must pick up the saved change.
        waitUntil("the card shows the change", () -> texts((Node) read(library, "entryContainer")).containsAll(List.of("Mann", "20")));
    }

    @Test
    void listRowShowsTitleAndDescriptionAndATableCellEditSaves() throws Exception {
        Entry ronin = entry(items, "Title", "Ronin", "Description", "Thriller", "Price", "3", "Qty", "1");
        LibraryController library = open(items);
        waitListed(library, "Ronin");
        // Each list row has the id listCell. The row must contain both the title and the hint
        // description.
        waitUntil("the row of Ronin", () -> list(library).lookupAll("#listCell").stream()
                .anyMatch(cell -> texts(cell).containsAll(List.of("Ronin", "Thriller"))));

        LibraryController table = reopened(library, () -> {
            library.layerTypeTable.setSelected(true);
            return null;
        });
        @SuppressWarnings("unchecked")
        TableView<Entry> view = fx(() -> (TableView<Entry>) table.entriesContainer.lookup(".table-view"));
        // (a reload of the table, as a pull ends, stops an edit: then it is started again)
        waitUntil("the Qty cell edited", () -> {
            // No cell is being edited, either because no edit has started yet or because a table
            // reload ended one. The branch below starts the edit and returns false, so that
            // waitUntil calls it again.
            TextInputControl editor = editor(view);
            if (editor == null) {
                // The row is found through the Entry object made above, by its position in the
                // table's items.
                int row = view.getItems().indexOf(ronin);
                TableColumn<Entry, ?> qty = view.getColumns().stream()
                        .filter(c -> c.getUserData() instanceof FieldTemplate && ((FieldTemplate) c.getUserData()).getTitle().equals("Qty")).findFirst().orElseThrow();
                // The table only creates cells for visible rows and columns, so it scrolls to them
                // before it starts the edit.
                view.scrollTo(row);
                view.scrollToColumn(qty);
                view.getSelectionModel().clearAndSelect(row);
                view.edit(row, qty);
                return false;
            }
            // Entering 6 and firing an action on the editor commits the edit, as pressing Enter
            // would.
            editor.setText("6");
            editor.fireEvent(new javafx.event.ActionEvent());
            return true;
        });
        // The commit is stored after a delay, so the test waits for a fresh copy of the entry to
        // read Qty 6.
        waitUntil("the cell edit stored", () -> "6".equals(value(reload(ronin), items, "Qty")));
        // Price 3 times Qty 6 gives a recalculated Total of 18.
        assertEquals("18", value(reload(ronin), items, "Total"));
    }

    @Test
    void statusTabsShowFavouritesAndTheTrashUntilDeletedForGood() throws Exception {
        entry(items, "Title", "Fav");
        entry(items, "Title", "Binned");
        LibraryController library = open(items);
        EntryActionToolbarController toolbar = toolbar(library);
        select(library, "Fav");
        // Marks Fav as a favourite while it is selected on the normal tab.
        press(toolbar.addFavEntryButton);
        tab(library, 1);
        waitListed(library, "Fav");
        // The favourites tab lists only favourites, so Binned must not appear.
        waitNotListed(library, "Binned");

        tab(library, 0);
        select(library, "Binned");
        // Deleting from the normal tab moves the entry to the trash, tab 2.
        press(toolbar.deleteEntryButton);
        waitNotListed(library, "Binned");
        tab(library, 2);
        select(library, "Binned");
        // Restoring from the trash returns the entry to the normal tab.
        press(toolbar.restoreEntryButton);
        waitNotListed(library, "Binned");
        tab(library, 0);
        waitListed(library, "Binned");

        select(library, "Binned");
        fx(() -> {
            // The delete command in the menu must do the same as the toolbar button and move the
            // entry to the trash.
            command("delete").fire();
            return null;
        });
        tab(library, 2);
        select(library, "Binned");
        // Deleting on the trash tab removes the entry for good.
        press(toolbar.deleteEntryButton);
        waitNotListed(library, "Binned");
        tab(library, 0);
        // Waiting for Fav first makes sure the normal list has loaded before the check below that
        // Binned is missing.
        waitListed(library, "Fav");
        assertFalse(listed(library).contains("Binned"), "deleted from the trash: gone for good");

        select(library, "Fav");
        // Removing the favourite mark must drop Fav from tab 1.
        press(toolbar.removeFavEntryButton);
        tab(library, 1);
        waitNotListed(library, "Fav");
    }

    @Test
    void bulkEditSetsTheTickedFieldOfEverySelectedEntry() throws Exception {
        entry(items, "Title", "Bulk one", "Price", "1", "Qty", "1");
        entry(items, "Title", "Bulk two", "Price", "2", "Qty", "2");
        LibraryController library = open(items);
        select(library, "Bulk one", "Bulk two");
        BulkEditEntriesStage form = opens(BulkEditEntriesStage.class, () -> command("edit").fire());
        fx(() -> {
            // Ticks Qty in the bulk form. Only ticked fields are written to the selected entries.
            form.getEntryLayoutBuilder().getBulkEditFields().get(template(items, "Qty").getUuid()).set(true);
            ((TextInputControl) field(form, items, "Qty").lookup(".text-input")).setText("7");
            return null;
        });
        save(form);
        assertEquals(List.of("7", "7"), List.of(value(stored(items, "Bulk one"), items, "Qty"), value(stored(items, "Bulk two"), items, "Qty")));
        // Price was not ticked, so each entry keeps its own value, 1 and 2.
        assertEquals(List.of("1", "2"), List.of(value(stored(items, "Bulk one"), items, "Price"), value(stored(items, "Bulk two"), items, "Price")),
                "fields not ticked keep their values");
    }

    @Test
    void prefilledEntryMadeInItsDialogFillsANewEntry() throws Exception {
        LibraryController library = open(items);
        MenuItem manage = fx(() -> command("prefilled"));
        // Queued on the FX thread, because the dialog it opens must be found and driven from the
        // test thread.
        Platform.runLater(manage::fire);
        DialogPane prefilled = dialog("the prefilled entries", stage -> stage.getScene().lookup("#prefillEntryContainer") != null);
        fx(() -> {
            ((Button) ProgramDriver.labeled(prefilled, "prefilled.add")).fire();
            return null;
        });
        // Waits until the form of the new prefilled entry exists and has its text inputs.
        waitUntil("the form of the new prefilled entry", () -> prefilled.lookup("#editPrefillLayout") != null
                && !prefilled.lookup("#editPrefillLayout").lookupAll(".text-input").isEmpty());
        fx(() -> {
            ((TextInputControl) prefilled.lookup("#prefillName")).setText("Paperback");
            List<Node> texts = new ArrayList<>(prefilled.lookup("#editPrefillLayout").lookupAll(".text-input"));
            ((TextInputControl) texts.get(1)).setText("Pocket size");
            return null;
        });
        // OK saves the prefilled entry, which then appears by name in the create-entry menu.
        ProgramDriver.press(prefilled, javafx.scene.control.ButtonType.OK);

        MenuItem fromTemplate = fx(() -> library.createEntryMenu.getItems().stream().filter(i -> "Paperback".equals(i.getText())).findFirst().orElseThrow());
        EditEntryStage form = opens(EditEntryStage.class, fromTemplate::fire);
        // The new entry's form starts with the prefilled description before anything is typed.
        assertEquals("Pocket size", fx(() -> texts(field(form, items, "Description")).get(0)));
        type(form, items, "Title", "Walden");
        save(form);
        assertEquals("Pocket size", value(stored(items, "Walden"), items, "Description"));
    }

    @Test
    void relatedEntriesOnTheCardAreLinkedByCreatingOrChoosingAndUnlinked() throws Exception {
        Entry lamp = entry(items, "Title", "Lamp");
        FieldTemplate link = template(orders, "Items");
        Entry first = entry(orders, "Order", "Order 1");
        ((LinkToEntryFieldController) link.getController()).addEntry(first.getField(link.getUuid()), lamp.getUUID());
        first.persist();
        // Order 2 starts unlinked and is later linked by choosing it in the chooser.
        Entry second = entry(orders, "Order", "Order 2");

        LibraryController library = open(items);
        select(library, "Lamp");
        Parent card = read(library, "entryContainer");
        // At first, the card of Lamp lists only the order linked above.
        waitUntil("the related orders", () -> related(card).equals(List.of("Order 1")));

        // Creating an order from the card links the new order to Lamp.
        EditEntryStage created = opens(EditEntryStage.class, () -> ((Button) card.lookup("#createButton")).fire());
        type(created, orders, "Order", "Order 3");
        save(created);
        waitUntil("the new order related", () -> related(card).contains("Order 3"));

        Stage select = opens(Stage.class, () -> ((Button) card.lookup("#selectButton")).fire());
        @SuppressWarnings("unchecked")
        ListView<Entry> choices = (ListView<Entry>) fx(() -> select.getScene().lookup("#entriesList"));
        waitUntil("the orders to choose from", () -> titles(choices).contains("Order 2"));
        fx(() -> {
            // Clears the selection first, so that only Order 2 is chosen.
            choices.getSelectionModel().clearSelection();
            choices.getSelectionModel().select(choices.getItems().stream().filter(e -> e.getTitle().equals("Order 2")).findFirst().orElseThrow());
            ((Button) select.getScene().lookup("#okButton")).fire();
            return null;
        });
        waitUntil("the chosen order related", () -> related(card).contains("Order 2"));
        // Choosing Order 2 stores Lamp's UUID as the only reference in Order 2's link field.
        assertEquals(List.of(lamp.getUUID()), reload(second).getField(link.getUuid()).getContent().getRefs());

        fx(() -> {
            ListView<?> list = relatedList(card);
            list.getSelectionModel().clearSelection();
            list.getSelectionModel().select(titles(list).indexOf("Order 1"));
            // Uses the context menu item whose text is the "delete" string.
            contextMenu(list).getItems().stream().filter(i -> CommonStrings.getString("delete").equals(i.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        waitUntil("order 1 unlinked", () -> !related(card).contains("Order 1"));
        // Unlinking removes Lamp from Order 1's link field and leaves it empty.
        assertEquals(List.of(), reload(first).getField(link.getUuid()).getContent().getRefs());
    }

    /** On the FX thread: the related entries list of the card. */
    static ListView<?> relatedList(Parent card) {
        // The related list is found from the card's select button, two parents up. Before the card
        // shows that section there is no button, and the method gives null.
        Node select = card.lookup("#selectButton");
        return select == null ? null : (ListView<?>) select.getParent().getParent().lookup("#list");
    }

    static List<String> related(Parent card) {
        ListView<?> list = relatedList(card);
        // An empty list while the card is still loading lets waitUntil keep polling without an
        // exception.
        return list == null ? List.of() : titles(list);
    }

    /** On the FX thread: the context menu of the list or of its cells. */
    static javafx.scene.control.ContextMenu contextMenu(ListView<?> list) {
        // The menu may be set on the list itself, and if not, on its cells. The first cell that
        // has one is used, and none at all throws.
        if (list.getContextMenu() != null) {
            return list.getContextMenu();
        }
        return list.lookupAll(".list-cell").stream().map(n -> ((javafx.scene.control.ListCell<?>) n).getContextMenu())
                .filter(java.util.Objects::nonNull).findFirst().orElseThrow();
    }

    /** On the FX thread: the text field of the table cell being edited. */
    static TextInputControl editor(TableView<Entry> view) {
        // Only a cell in editing state has a text field inside it. Without an edit the result is
        // null, which restarts the edit above.
        return view.lookupAll(".table-cell").stream().filter(n -> ((javafx.scene.control.TableCell<?, ?>) n).isEditing())
                .map(n -> (TextInputControl) n.lookup(".text-field")).filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    static List<String> titles(ListView<?> list) {
        // Each item is cast to Entry, so the list must hold entries.
        return list.getItems().stream().map(e -> ((Entry) e).getTitle()).collect(Collectors.toList());
    }

    /** The main window's keyboard shortcut Ctrl+key. */
    static Runnable accelerator(KeyCode key) {
        // The Runnable the scene runs for Ctrl+key. Calling run() does what the shortcut does,
        // without any key event.
        return MementoApp.app.getMainStage().getScene().getAccelerators().get(new KeyCodeCombination(key, KeyCombination.CONTROL_DOWN));
    }
}
