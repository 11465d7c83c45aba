/*
 * Exercises the program's automation features as a user would: calculated and JavaScript fields,
 * triggers and their permissions, library actions with arguments, script libraries from
 * repositories and URLs, autofill from a film lookup, and list aggregations. Each test signs in
 * with signedIn and builds a library from specs such as "Price:ft_real". It then changes the field
 * editor (editor) or the scripts dialog (scripts) through real controls and saves. A button that
 * opens a dialog is fired with fireLater, and nextDialog(before) returns the dialog that was
 * absent from the windows captured just before. Results are checked in an entry editor, the
 * library view, scriptLog or entries read back with stored.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.ScriptingFixture.all;
import static com.ixvara.mementofx.ScriptingFixture.controllerOf;
import static com.ixvara.mementofx.ScriptingFixture.editor;
import static com.ixvara.mementofx.ScriptingFixture.entry;
import static com.ixvara.mementofx.ScriptingFixture.entryEditor;
import static com.ixvara.mementofx.ScriptingFixture.fireLater;
import static com.ixvara.mementofx.ScriptingFixture.get;
import static com.ixvara.mementofx.ScriptingFixture.input;
import static com.ixvara.mementofx.ScriptingFixture.labeled;
import static com.ixvara.mementofx.ScriptingFixture.library;
import static com.ixvara.mementofx.ScriptingFixture.nextDialog;
import static com.ixvara.mementofx.ScriptingFixture.nextWindow;
import static com.ixvara.mementofx.ScriptingFixture.open;
import static com.ixvara.mementofx.ScriptingFixture.saveEntry;
import static com.ixvara.mementofx.ScriptingFixture.scriptLog;
import static com.ixvara.mementofx.ScriptingFixture.scripts;
import static com.ixvara.mementofx.ScriptingFixture.shown;
import static com.ixvara.mementofx.ScriptingFixture.signedIn;
import static com.ixvara.mementofx.ScriptingFixture.stored;
import static com.ixvara.mementofx.ScriptingFixture.template;
import static com.ixvara.mementofx.ScriptingFixture.windows;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.client.GetStorageService;
import com.ixvara.mementofx.controllers.EditLibraryFieldsController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.SelectJSLibrariesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The automation jobs, each tried as a new user would, against the stand-ins. */
class ScriptingJobsTest {

    @Test
    void calculationFieldIsComputedWhileEditingAndOnSave() throws Exception {
        signedIn(false);
        // Price is real and Qty integer; the calc expression below multiplies the two.
        LocalLibrary shop = library("Shop", "Name:ft_string", "Price:ft_real", "Qty:ft_int");
        ScriptingFixture.Editor ed = editor(shop);
        FieldTemplate total = ed.addField("ft_calc", "Total");
        Parent pane = ed.pane("field.type.calc");
        fx(() -> {
            MenuButton fields = (MenuButton) pane.lookup("#addFieldButton");
            // Choosing a field from the #addFieldButton menu inserts its reference at the caret.
            // The expected expression shows Price becomes #{price}.
            fields.getItems().stream().filter(i -> i.getText().equals("Price")).findFirst().orElseThrow().fire();
            ((TextArea) pane.lookup("#scriptArea")).appendText(" * ");
            ((TextArea) pane.lookup("#scriptArea")).positionCaret(((TextArea) pane.lookup("#scriptArea")).getLength());
            fields.getItems().stream().filter(i -> i.getText().equals("Qty")).findFirst().orElseThrow().fire();
            return null;
        });
        // A function from the functions dialog replaces the selection.
        Set<Window> before = windows();
        fx(() -> {
            ((TextArea) pane.lookup("#scriptArea")).appendText(" + ");
            ((TextArea) pane.lookup("#scriptArea")).positionCaret(((TextArea) pane.lookup("#scriptArea")).getLength());
            return null;
        });
        // The functions dialog is opened with fireLater, and nextDialog finds the one window that
        // was not in before.
        fireLater((Button) pane.lookup("#addFunctionButton"));
        DialogPane functions = nextDialog(before);
        fx(() -> {
            TreeView<Object> tree = (TreeView<Object>) functions.lookup("#functionsTree");
            // Picks abs(x) among the children of the first category in the functions tree.
            tree.getSelectionModel().select(tree.getRoot().getChildren().get(0).getChildren().stream()
                    .filter(i -> i.getValue().toString().equals("abs(x)")).findFirst().orElseThrow());
            return null;
        });
        press(functions, ButtonType.OK);
        // The template's stored expression is polled until the inserted text reaches it, giving
        // #{price} * #{qty} + abs(x).
        waitUntil("the function inserted", () -> "#{price} * #{qty} + abs(x)".equals(CalcOptions.fromTemplate(total).getExpression()));
        fx(() -> {
            ((TextArea) pane.lookup("#scriptArea")).setText("#{price} * #{qty} + abs(-1)");
            return null;
        });
        ed.save(shop);

        // A null second argument opens the editor on a new entry.
        EditEntryStage stage = entryEditor(shop, null);
        fx(() -> {
            input(stage, "Name").setText("Pens");
            input(stage, "Price").setText("2.5");
            input(stage, "Qty").setText("4");
            return null;
        });
        // While editing, the label shows the total as the text "11". After saving, the same value
        // is stored as the real number 11.0.
        waitUntil("the total computed while editing", () -> "11".equals(((Label) ScriptingFixture.fieldNode(stage, "Total")).getText()));
        saveEntry(stage);
        waitUntil("saved", () -> !stage.isShowing());
        assertEquals(11.0, stored(shop, "Pens").getField(template(shop, "Total").getUuid()).getContent().getRealContent());
    }

    @Test
    void javaScriptFieldReadsTheEntryWithItsLibraries() throws Exception {
        signedIn(false);
        File scripts = new File(SystemUtils.getAppDir(), "scripts");
        scripts.mkdirs();
        // Writes shout.js into the scripts folder of the app directory, so the select dialog can
        // list it as a local library.
        Files.writeString(new File(scripts, "shout.js").toPath(), "function shout(s) { return String(s).toUpperCase() + '!'; }");
        LocalLibrary books = library("Books", "Title:ft_string", "Pages:ft_int");
        ScriptingFixture.Editor ed = editor(books);
        FieldTemplate label = ed.addField("ft_script", "Label");
        Parent pane = ed.pane("script");
        fx(() -> {
            ((TextArea) pane.lookup("#scriptArea")).setText("shout(field('Title')) + ' ' + field('Pages')");
            return null;
        });
        Parent libraries = ed.pane("trigger.js_libraries");
        Set<Window> before = windows();
        // The select button is found by its localized label inside the JS libraries pane.
        fireLater(fx(() -> labeled(libraries, Button.class, "script.js_libraries.select")));
        DialogPane select = nextDialog(before);
        TreeView<Object> tree = fx(() -> (TreeView<Object>) select.lookup("#libTree"));
        // The tree fills asynchronously. The wait ends once the first top-level node has a child,
        // which is ticked below.
        waitUntil("the local libraries listed", () -> !tree.getRoot().getChildren().isEmpty() && !tree.getRoot().getChildren().get(0).getChildren().isEmpty());
        fx(() -> {
            ((CheckBoxTreeItem<?>) tree.getRoot().getChildren().get(0).getChildren().get(0)).setSelected(true);
            return null;
        });
        press(select, ButtonType.OK);
        // The chosen library is kept in the field's calc options as the file's absolute path.
        waitUntil("the library chosen", () -> List.of(new File(scripts, "shout.js").getAbsolutePath())
                .equals(((ScriptFieldControllerBase) label.getController()).getCalcOptions(label).getLibs()));
        ed.save(books);

        // Opens an existing entry with Title Dune and Pages 412. shout turns Dune into DUNE!, so
        // the label reads "DUNE! 412".
        EditEntryStage stage = entryEditor(books, entry(books, "Title", "Dune", "Pages", "412"));
        waitUntil("the script value shown", () -> "DUNE! 412".equals(((Label) ScriptingFixture.fieldNode(stage, "Label")).getText()));
        fx(() -> {
            // The label follows the edit: Pages 500 gives "DUNE! 500".
            input(stage, "Pages").setText("500");
            return null;
        });
        waitUntil("the script value follows the edit", () -> "DUNE! 500".equals(((Label) ScriptingFixture.fieldNode(stage, "Label")).getText()));
        fx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void triggersAreEditedRunAndFiredAtTheirMoments() throws Exception {
        signedIn(false);
        LocalLibrary shop = library("Orders", "Name:ft_string", "Qty:ft_int");
        ScriptingFixture.Scripts s = scripts(shop);
        // Limit cancels a save when Qty exceeds 100 and otherwise adds " ok" to Name. Default sets
        // Qty to 1 when a new entry's form opens. Scratch logs on modify, after save.
        s.add("trigger.add", "Limit", TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                "if (entry().field('Qty') > 100) { log('too many'); cancel(); } else { entry().set('Name', entry().field('Name') + ' ok'); }");
        s.add("trigger.add", "Default", TriggerEvents.CREATE_ENTRY, TriggerMoments.OPEN_FORM, "entry().set('Qty', 1);");
        s.add("trigger.add", "Scratch", TriggerEvents.MODIFY_ENTRY, TriggerMoments.AFTER_SAVE, "log('hello ' + entry().field('Qty'));");
        // F5 runs the selected script on an empty entry; the console shows its log.
        fx(() -> {
            s.c.script.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F5, false, false, false, false));
            return null;
        });
        // The empty entry has no Qty, so the run that logs "hello null" is Scratch's.
        waitUntil("the run logged in the console", () -> s.c.consoleList.getItems().contains("hello null"));
        Set<Window> before = windows();
        // Deleting the selected trigger first asks for confirmation. After OK and s.ok(), only
        // Limit and Default remain, in that order.
        fireLater(s.c.deleteTriggerButton);
        press(nextDialog(before), ButtonType.OK);
        s.ok();
        List<String> saved = Trigger.fromJson(Database.DB.libraries().get(shop.getUuid()).getOptions().mTriggers)
                .stream().map(Trigger::getName).collect(Collectors.toList());
        assertEquals(List.of("Limit", "Default"), saved);
        ScriptingFixture.pushed(shop);

        EditEntryStage stage = entryEditor(shop, null);
        // Default ran when the form opened, so Qty already reads 1.
        assertEquals("1", fx(() -> input(stage, "Qty").getText()), "set when the form opened");
        fx(() -> {
            input(stage, "Name").setText("Pens");
            input(stage, "Qty").setText("500");
            return null;
        });
        // Cleared so the wait below matches only this save's log.
        scriptLog.clear();
        saveEntry(stage);
        waitUntil("the trigger ran", () -> scriptLog.contains("too many"));
        // Once the log line appears, a short pause gives a save that was not cancelled time to
        // close the window before the check.
        Thread.sleep(300);
        assertTrue(fx(stage::isShowing), "the before-save trigger cancelled the save");
        // With Qty 500 the trigger cancelled the save, so no entry named Pens exists.
        assertNull(stored(shop, "Pens"));
        fx(() -> {
            input(stage, "Qty").setText("5");
            return null;
        });
        saveEntry(stage);
        waitUntil("saved", () -> !stage.isShowing());
        // With Qty 5 the else branch renames the entry "Pens ok". Its field at index 1, Qty, holds
        // 5.
        assertEquals(5, stored(shop, "Pens ok").getFields().get(1).getContent().getIntContent());
    }

    @Test
    void scriptPermissionsAreAskedWhenTheLibraryOpensAndKept() throws Exception {
        signedIn(false);
        LocalLibrary news = library("News", "Title:ft_string");
        LocalLibrary other = library("Other", "Title:ft_string");
        ScriptingFixture.Scripts s = scripts(news);
        s.add("trigger.add", "Fetch", TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                "log('got ' + http().get('" + ProgramDriver.webUrl() + "/updates/update.properties').code);");
        fx(() -> {
            TreeItem<Object> root = ((TreeView<Object>) s.c.triggersTree).getRoot();
            // Selects the last trigger in the tree, the one just added, before ticking the network
            // entry in the permissions tree.
            s.c.triggersTree.getSelectionModel().select(root.getChildren().get(root.getChildren().size() - 1));
            ((TreeView<Object>) s.c.permissionsTree).getRoot().getChildren().stream()
                    .filter(i -> CommonStrings.getString("trigger.permission.files.net").equals(i.getValue()))
                    .map(i -> (CheckBoxTreeItem<?>) i).findFirst().orElseThrow().setSelected(true);
            return null;
        });
        s.ok();
        // The permissions stored with the library now include network.
        assertTrue(TriggersPermissions.fromJson(Database.DB.libraries().get(news.getUuid()).getOptions().mScriptsPermissions).isNetwork());

        // Not granted on this computer: asked on opening; allowed once, not asked again.
        fx(() -> {
            // Removes only this computer's grant for the library; the permissions declared in the
            // library's options stay.
            Database.DB.triggerPermissions().remove(news.getUuid());
            return null;
        });
        // Opening another library first makes the later selection of News a real change.
        open(other);
        Set<Window> before = windows();
        fx(() -> {
            TreeView<Object> tree = get(get(MementoApp.app, "mainController"), "librariesTree");
            tree.getSelectionModel().clearSelection();
            // Selecting News in the main libraries tree opens it, and that raises the permission
            // question.
            tree.getSelectionModel().select(findLibraryItem(tree.getRoot(), news.getUuid()));
            return null;
        });
        DialogPane question = nextDialog(before);
        assertTrue(fx(question::getContentText).contains(CommonStrings.getString("trigger.permission.files.net")));
        // Allow is pressed by its localized key; TriggersManager must then report the network
        // grant.
        press(question, "scripts.permissions.required.dialog.allow");
        waitUntil("the permission kept", () -> TriggersManager.INSTANCE.getPermissions(news.getUuid()).isNetwork());
        open(other);
        // Windows are captured after reopening Other, so any new window after opening News would
        // count as a second question.
        Set<Window> again = windows();
        open(news);
        // There is no window to wait for, so a fixed pause gives a question time to appear before
        // checking that none did.
        Thread.sleep(500);
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && !again.contains(w))), "not asked again");
    }

    /**
     * Depth-first search for the tree item whose LibraryTreeItem carries the given UUID. Other
     * values are searched into but never matched, and null means no item in the subtree matches.
     */
    private static TreeItem<Object> findLibraryItem(TreeItem<Object> item, String uuid) {
        if (item.getValue() instanceof com.ixvara.mementofx.controllers.MainController.LibraryTreeItem
                && uuid.equals(((com.ixvara.mementofx.controllers.MainController.LibraryTreeItem) item.getValue()).cloudDescriptor.mModel.mUUID)) {
            return item;
        }
        for (TreeItem<Object> child : item.getChildren()) {
            TreeItem<Object> found = findLibraryItem(child, uuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void actionsRunWithTheirArgumentsOnTheSelectedEntries() throws Exception {
        signedIn(false);
        LocalLibrary shop = library("Prices", "Name:ft_string", "Price:ft_real");
        entry(shop, "Name", "Pen", "Price", "2");
        entry(shop, "Name", "Ink", "Price", "10");
        ScriptingFixture.Scripts s = scripts(shop);
        // Discount is a library-context action with no event. It reads the Percent argument and
        // scales each selected entry's Price by (100 - p) / 100.
        s.add("trigger.action.add", "Discount", null, TriggerMoments.LIBRARY_CONTEXT,
                "var p = arg('Percent');\nselectedEntries().forEach(function (e) { e.set('Price', e.field('Price') * (100 - p) / 100); });");
        MenuButton addArgument = fx(() -> (MenuButton) s.c.argumentsPane.lookup("#addArgumentButton"));
        Set<Window> before = windows();
        // The argument type is picked from the menu by the localized real-type name. The dialog
        // that opens is given the title Percent.
        fireLater(fx(() -> addArgument.getItems().stream().filter(i -> i.getText().equals(CommonStrings.getString("field.type.real"))).findFirst().orElseThrow()));
        DialogPane argument = nextDialog(before);
        ProgramDriver.type(argument, "#title", "Percent");
        press(argument, ButtonType.OK);
        waitUntil("the argument added", () -> ((javafx.scene.control.ListView<?>) s.c.argumentsPane.lookup("#templateListView")).getItems().size() == 1);
        // Shout is a list-row action, so it appears in each row and not as the library button.
        s.add("trigger.action.add", "Shout", null, TriggerMoments.LIST_ITEM_ENTRY_CONTEXT, "log('row ' + entry().field('Name'));");
        s.ok();

        LibraryController library = open(shop);
        Button action = get(library, "actionButton");
        // With a single library action, the view shows one button for it.
        assertTrue(fx(action::isVisible), "one library action: a button");
        fx(() -> {
            com.ixvara.mementofx.controllers.library.IEntriesView view = get(library, "entriesListView");
            // Both entries are selected so the action runs on each.
            view.selectAll();
            return null;
        });
        Set<Window> before2 = windows();
        fireLater(action);
        DialogPane arguments = nextDialog(before2);
        fx(() -> {
            // The first text input is Percent. 50 halves the prices: Pen 2 becomes 1.0 and Ink 10
            // becomes 5.0.
            all(arguments, TextInputControl.class).get(0).setText("50");
            return null;
        });
        press(arguments, ButtonType.OK);
        waitUntil("the action ran on both", () -> stored(shop, "Pen").getFields().get(1).getContent().getRealContent() == 1.0
                && stored(shop, "Ink").getFields().get(1).getContent().getRealContent() == 5.0);

        // The list rows have the other action.
        LibraryController reopened = open(shop);
        Parent root = fx(() -> MementoApp.app.getMainStage().getScene().getRoot());
        Callable<List<Button>> shoutButtons = () -> all(root, Button.class).stream()
                .filter(b -> b.getTooltip() != null && "Shout".equals(b.getTooltip().getText())).collect(Collectors.toList());
        // Rows are drawn lazily, so the test polls until both buttons exist.
        waitUntil("the list drew its rows", () -> shoutButtons.call().size() == 2);
        List<Button> rowActions = fx(shoutButtons);
        scriptLog.clear();
        fx(() -> {
            rowActions.get(0).fire();
            return null;
        });
        waitUntil("the row action ran", () -> scriptLog.stream().anyMatch(l -> l.startsWith("row ")));
    }

    @Test
    void scriptLibrariesComeFromARepositoryAndByAddress() throws Exception {
        signedIn(false);
        LocalLibrary lib = library("Scripts", "Title:ft_string");
        ScriptingFixture.Scripts s = scripts(lib);
        // The trigger needs capitalize and round2 from the libraries added below. The expected log
        // "Word 2.35" is capitalize('word') and round2(2.345).
        s.add("trigger.add", "Uses", TriggerEvents.CREATE_ENTRY, TriggerMoments.AFTER_SAVE, "log(capitalize('word') + ' ' + round2(2.345));");
        Set<Window> before = windows();
        fireLater(fx(() -> labeled(s.pane, Button.class, "script.js_libraries.select")));
        DialogPane select = nextDialog(before);
        // The dialog's controller is reached through one of its buttons, to get its tree and add
        // menu.
        SelectJSLibrariesController c = fx(() -> controllerOf((Button) select.lookup("#deleteRepoButton")));
        TreeView<Object> tree = fx(() -> (TreeView<Object>) (Object) c.libTree);
        // The dialog starts with two top-level nodes. Adding a repository makes a third, which
        // lists two scripts.
        waitUntil("the repositories listed", () -> tree.getRoot().getChildren().size() == 2);

        String web = ProgramDriver.webUrl();
        addByAddress(c, "script.js_libraries.add_repo", web + "/repos/examples/scripts/contents");
        waitUntil("the repository's scripts listed", () -> tree.getRoot().getChildren().size() == 3 && tree.getRoot().getChildren().get(2).getChildren().size() == 2);
        waitUntil("its pop-over closed", () -> Window.getWindows().stream().noneMatch(w -> w instanceof PopupWindow && w.isShowing()));
        // A single script added by URL goes under the second top-level node, at index 1.
        addByAddress(c, "script.js_libraries.add_url", web + "/raw/examples/scripts/numbers.js");
        waitUntil("the script added, chosen", () -> tree.getRoot().getChildren().get(1).getChildren().size() == 1);
        fx(() -> {
            ((CheckBoxTreeItem<?>) tree.getRoot().getChildren().get(2).getChildren().get(1)).setSelected(true);
            return null;
        });
        press(select, ButtonType.OK);
        waitUntil("the libraries chosen", () -> List.of(web + "/raw/examples/scripts/numbers.js", web + "/raw/examples/scripts/text/strings.js")
                .equals(s.c.javaScriptLibraries.getItems()));
        scriptLog.clear();
        fx(() -> {
            // Runs the script from the toolbar; the expected log line shows both libraries were
            // loaded.
            s.c.runButtonToolbar.fire();
            return null;
        });
        waitUntil("the script used both libraries", () -> scriptLog.contains("Word 2.35"));
        s.ok();
    }

    /**
     * Picks the menu entry by its localized key and waits for a showing popup holding
     * #repositoryURL. It then types the address and fires that popup's OK. The popup root is kept
     * in a one-element array because the lambda cannot assign a local variable.
     */
    private static void addByAddress(SelectJSLibrariesController c, String menuKey, String url) throws Exception {
        fx(() -> {
            c.addButton.getItems().stream().filter(i -> i.getText().equals(CommonStrings.getString(menuKey))).findFirst().orElseThrow().fire();
            return null;
        });
        Parent[] popOver = new Parent[1];
        waitUntil("the address pop-over", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PopupWindow && w.isShowing() && w.getScene().getRoot().lookup("#repositoryURL") != null) {
                    popOver[0] = w.getScene().getRoot();
                    return true;
                }
            }
            return false;
        });
        fx(() -> {
            ((TextField) popOver[0].lookup("#repositoryURL")).setText(url);
            ((Button) popOver[0].lookup("#okButton")).fire();
            return null;
        });
    }

    @Test
    void autofillFillsTheMappedFieldsFromTheFilmService() throws Exception {
        signedIn(false);
        // The film lookup reads its base URL, image URL and key from system properties. They point
        // at the local web server and are cleared in finally, so no other test sees them.
        System.setProperty("themoviedb_url", ProgramDriver.webUrl());
        System.setProperty("themoviedb_image_url", ProgramDriver.webUrl() + "/t/p/");
        System.setProperty("themoviedb_api_key", "stand-in");
        try {
            LocalLibrary films = library("Films", "Title:ft_string", "Year:ft_int", "Released:ft_date", "Director:ft_string", "Poster:ft_img");
            ScriptingFixture.Editor ed = editor(films);
            fx(() -> {
                // Selecting the autofill root item in the fields tree brings up the pane for
                // adding a source.
                ed.select(v -> v instanceof EditLibraryFieldsController.AutofillOptionsRootItem);
                return null;
            });
            Parent add = ed.pane("autofill");
            fx(() -> {
                ChoiceBox<FieldTemplate> input = (ChoiceBox) add.lookup("#inputField");
                input.getSelectionModel().select(0);
                return null;
            });
            // the first source, a script, asks for its name, and adding waits for it
            assertEquals(1, fx(() -> ((VBox) add.lookup("#configContainer")).getChildren().size()));
            assertTrue(fx(() -> add.lookup("#addSourceButton").isDisabled()));
            fx(() -> {
                ChoiceBox<com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase> source = (ChoiceBox) add.lookup("#dataSource");
                // Switching the source to the code themoviedb_movie, with Title as input, lets the
                // add button fire.
                source.getSelectionModel().select(source.getItems().stream().filter(x -> x.getCode().equals("themoviedb_movie")).findFirst().orElseThrow());
                ChoiceBox<FieldTemplate> input = (ChoiceBox) add.lookup("#inputField");
                input.getSelectionModel().select(input.getItems().stream().filter(t -> t.getTitle().equals("Title")).findFirst().orElseThrow());
                ((Button) add.lookup("#addSourceButton")).fire();
                return null;
            });
            Parent rules = ed.pane("autofill");
            // Each pair maps a source key to a destination field: year to Year, release_date to
            // Released, director to Director, poster_path to Poster. Each rule gets its own
            // dialog.
            for (String[] rule : new String[][]{{"year", "Year"}, {"release_date", "Released"}, {"director", "Director"}, {"poster_path", "Poster"}}) {
                Set<Window> before = windows();
                fireLater(fx(() -> (Button) rules.lookup("#addItemButton")));
                DialogPane d = nextDialog(before);
                fx(() -> {
                    ChoiceBox<com.ixvara.droidbase.autofill.AutoFillSourceField> src = (ChoiceBox) d.lookup("#sourceField");
                    src.getSelectionModel().select(src.getItems().stream().filter(f -> f.getKey().equals(rule[0])).findFirst().orElseThrow());
                    ChoiceBox<FieldTemplate> dest = (ChoiceBox) d.lookup("#destField");
                    dest.getSelectionModel().select(dest.getItems().stream().filter(t -> t.getTitle().equals(rule[1])).findFirst().orElseThrow());
                    return null;
                });
                press(d, ButtonType.OK);
            }
            ed.save(films);

            EditEntryStage stage = entryEditor(films, null);
            TextField title = fx(() -> (TextField) input(stage, "Title"));
            fx(() -> {
                // Focus goes to the stage and then the Title input, with a pause to settle, before
                // typing sets off the lookup.
                stage.requestFocus();
                title.requestFocus();
                return null;
            });
            Thread.sleep(200);
            fx(() -> {
                title.setText("metro");
                return null;
            });
            ListView<?>[] suggestions = new ListView<?>[1];
            // Searches every showing popup for a list containing Metropolis. The list is kept in a
            // one-element array for use after the wait.
            waitUntil("the film suggested", () -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof PopupWindow && w.isShowing()) {
                        for (ListView<?> l : all(w.getScene().getRoot(), ListView.class)) {
                            if (l.getItems().stream().anyMatch(i -> "Metropolis".equals(String.valueOf(i)))) {
                                suggestions[0] = l;
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
            fx(() -> {
                suggestions[0].getSelectionModel().select(0);
                // Selecting the first suggestion and pressing Enter picks it and starts filling
                // the mapped fields.
                suggestions[0].fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                return null;
            });
            waitUntil("the details filled", () -> "Fritz Lang".equals(input(stage, "Director").getText()));
            assertEquals("1927", fx(() -> input(stage, "Year").getText()));
            // The release date lands in the Released field's date picker as 1927-01-10.
            assertEquals(LocalDate.of(1927, 1, 10), fx(() -> all(ScriptingFixture.fieldNode(stage, "Released"), DatePicker.class).get(0).getValue()));
            saveEntry(stage);
            waitUntil("saved", () -> !stage.isShowing());
            // The stored poster is the image base URL followed by w500 and the poster path taken
            // from the response.
            assertEquals(ProgramDriver.webUrl() + "/t/p/w500/poster1006.png",
                    stored(films, "Metropolis").getField(template(films, "Poster").getUuid()).getContent().getStringContent());
        } finally {
            System.clearProperty("themoviedb_url");
            System.clearProperty("themoviedb_image_url");
            System.clearProperty("themoviedb_api_key");
        }
    }

    @Test
    void aggregationsShowUnderTheListAndLiteAccountsSeeOne() throws Exception {
        // The login is kept so the same account can later be switched to a paid plan.
        String login = signedIn(false);
        LocalLibrary store = library("Store", "Name:ft_string", "Price:ft_real");
        entry(store, "Name", "Pen", "Price", "1.5");
        entry(store, "Name", "Pad", "Price", "2");
        ScriptingFixture.Editor ed = editor(store);
        fx(() -> {
            ed.select(v -> v instanceof EditLibraryFieldsController.AggregationsItem);
            return null;
        });
        Parent pane = ed.pane("aggregation");
        // Adds two aggregations on Price, sum and max, each labelled with its code as prefix, such
        // as "sum:".
        for (String function : new String[]{"sum", "max"}) {
            Set<Window> before = windows();
            fireLater(fx(() -> labeled(pane, Button.class, "aggregation.add")));
            DialogPane d = nextDialog(before);
            fx(() -> {
                ChoiceBox<FieldTemplate> field = (ChoiceBox) d.lookup("#fieldChoice");
                field.getSelectionModel().select(field.getItems().stream().filter(t -> t.getTitle().equals("Price")).findFirst().orElseThrow());
                ChoiceBox<com.ixvara.mementofx.aggr.functions.IAggrFunction<?>> fn = (ChoiceBox) d.lookup("#functionChoice");
                fn.getSelectionModel().select(fn.getItems().stream().filter(f -> f.getCode().equals(function)).findFirst().orElseThrow());
                ((TextField) d.lookup("#prefixField")).setText(function + ":");
                return null;
            });
            press(d, ButtonType.OK);
        }
        ed.save(store);

        assertTrue(MementoApp.app.isLite(), "free plan");
        LibraryController lite = open(store);
        waitUntil("the aggregation line", () -> !lines(lite).isEmpty());
        // On the free plan only the count line, "2 entries", shows, and the limit notice is
        // visible.
        assertEquals(List.of("2 entries"), fx(() -> lines(lite)));
        assertTrue(fx(() -> ((VBox) get(lite, "aggregationLiteLimit")).isVisible()));

        // The same account on a paid plan sees them all.
        ProgramDriver.ready().setPaid(login, true);
        ProgramDriver.signedIn(login);
        LibraryController full = open(store);
        waitUntil("all aggregation lines", () -> lines(full).size() == 3);
        // Paid, all three lines show: sum of 1.5 and 2 is 3.5, and max is 2, each after its
        // prefix.
        assertEquals(List.of("2 entries", "sum: 3.5", "max: 2"), fx(() -> lines(full)));
    }

    private static List<String> lines(LibraryController library) throws Exception {
        FlowPane pane = get(library, "aggregationPane");
        // Returns the texts of the aggregation pane's labels in their order, skipping any other
        // nodes.
        return pane.getChildren().stream().filter(n -> n instanceof Label).map(n -> ((Label) n).getText()).collect(Collectors.toList());
    }
}
