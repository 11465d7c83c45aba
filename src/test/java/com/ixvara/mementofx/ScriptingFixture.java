/*
 * Drives the running program from tests as a user would: it signs in a new account through
 * ProgramDriver and builds libraries through SyncFixture. It then opens the program's windows and
 * finds their controls by walking the scene graph and by reading private controller fields through
 * reflection. The window helpers share one pattern. Take a snapshot with windows(), start the
 * action (with fireLater when the action opens a modal window), then let nextWindow or nextDialog
 * poll until a new showing Stage appears. Work that touches nodes is wrapped in fx(...). Methods
 * documented "On the FX thread" expect their caller to be inside such a call already.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.controllers.EditLibraryController;
import com.ixvara.mementofx.controllers.EditLibraryFieldsController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.TriggersController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * What the scripting tests share: libraries made as the program makes them, and the windows of the
 * library editor, the entry editor, the library view and the scripts dialog, driven as a user does.
 */
final class ScriptingFixture {

    /** What the scripts wrote with log(). */
    static final List<String> scriptLog = Collections.synchronizedList(new ArrayList<>());

    static {
        // The handler is added once, when the class is first loaded, so every script's log message
        // from every test lands in the same list; tests clear scriptLog just before the step whose
        // output they check.
        TriggerScriptScope.log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the formatted-free message text is kept, with no level, so tests compare
                // exact strings such as "too many".
                scriptLog.add(record.getMessage());
            }

            // Nothing is buffered, so flush and close have nothing to do.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ScriptingFixture() {
    }

    /** A new account, signed in with the main window open; paid accounts have no limit on libraries. */
    static String signedIn(boolean paid) throws Exception {
        // The paid flag is set on the cloud server before signing in, so the plan is already known
        // when the main window opens.
        stubs.cloudserver.CloudServer cloud = ProgramDriver.ready();
        String login = ProgramDriver.account("script");
        cloud.setPaid(login, paid);
        ProgramDriver.signedIn(login);
        return login;
    }

    /** A library uploaded with its fields pushed and listed ("Title:ft_string", ...; the first is the entry name). */
    static LocalLibrary library(String title, String... fields) throws Exception {
        return SyncFixture.listed(SyncFixture.library(title, fields));
    }

    /**
     * Same as the varargs overload, for templates the caller built itself.
     */
    static LocalLibrary library(String title, List<FieldTemplate> fields) throws Exception {
        return SyncFixture.listed(SyncFixture.library(title, fields));
    }

    static void pushed(LocalLibrary library) throws Exception {
        // The model counts as pushed once no commits for its uuid remain waiting for the cloud;
        // waitUntil keeps polling until then.
        waitUntil("the model of " + library.getTitle() + " pushed", () -> Database.DB.modelCloudCommits(library.getUuid()).isEmpty());
    }

    static FieldTemplate template(LocalLibrary library, String title) {
        // Titles match exactly; with two fields of one title the first in ModelUtils.getFields
        // order wins, and a missing title throws NoSuchElementException.
        return ModelUtils.getFields(library.getUuid()).stream().filter(f -> f.getTitle().equals(title)).findFirst().orElseThrow();
    }

    /** The stored entry whose name is this. */
    static Entry stored(LocalLibrary library, String name) {
        // Rebuilds entries from every stored model on each call and matches on the first field's
        // string value, the entry name. It returns null rather than throwing when nothing matches,
        // which lets tests assert that a save never happened.
        return ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), ModelUtils.getFields(library.getUuid()), 0, library.getUuid())
                .stream().filter(e -> name.equals(e.getFields().get(0).getStringValue())).findFirst().orElse(null);
    }

    /** A stored entry with these values as text (through the fields' own import). */
    static Entry entry(LocalLibrary library, String... titlesAndValues) throws Exception {
        // The whole build runs in one fx call, so the field controllers, the parsers and persist
        // all work on the FX thread.
        return fx(() -> {
            Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
            // Arguments come in title/value pairs: "Title", "Dune", "Pages", "412" runs the loop
            // twice, with i = 0 and i = 2; an odd count would read past the end.
            for (int i = 0; i < titlesAndValues.length; i += 2) {
                com.ixvara.mementofx.db.models.EntryField field = entry.getField(template(library, titlesAndValues[i]).getUuid());
                // The controller is cast to IImportedField, so only field types that import from
                // text can be filled here; any other type fails with ClassCastException.
                com.ixvara.mementofx.csv.parsers.IFieldParser parser = ((com.ixvara.mementofx.fields.IImportedField) field.getController()).getFieldParser();
                parser.parse(field, titlesAndValues[i + 1], parser.getDefaultParserOptions());
            }
            // Persisted once, after every value is set, so the stored entry already holds all of
            // them.
            entry.persist();
            return entry;
        });
    }

    // ---- windows

    /** The dialog that shows next (not one of those showing now). */
    static DialogPane nextDialog(Set<Window> before) throws Exception {
        // The predicate keeps only Stages whose root is a DialogPane, so the cast of the root
        // cannot fail.
        return (DialogPane) nextWindow(before, w -> w.getScene().getRoot() instanceof DialogPane).getScene().getRoot();
    }

    static Stage nextWindow(Set<Window> before, Predicate<Stage> which) throws Exception {
        AtomicReference<Stage> found = new AtomicReference<>();
        // Polls until a showing Stage with a scene appears that was not in the snapshot and passes
        // the predicate. The first such window in Window.getWindows order is kept in the
        // AtomicReference, since the lambda cannot assign a local.
        waitUntil("a new window", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isShowing() && !before.contains(w) && w.getScene() != null && which.test((Stage) w)) {
                    found.set((Stage) w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    static Set<Window> windows() throws Exception {
        // A copy taken on the FX thread, so windows opened later do not change the snapshot the
        // caller compares against.
        return fx(() -> new HashSet<>(Window.getWindows()));
    }

    /** Fires the control later, for controls that open a modal window. */
    static void fireLater(ButtonBase button) {
        // The fire is queued instead of run now, because a modal window's showAndWait would hold
        // the current call until the window closed and the test could never go on to find it.
        Platform.runLater(button::fire);
    }

    static void fireLater(MenuItem item) {
        Platform.runLater(item::fire);
    }

    /**
     * The key is resolved through CommonStrings, so the match is on the text the user sees; when
     * nothing matches, an AssertionError names the type and the text.
     */
    static <T extends Labeled> T labeled(Node root, Class<T> type, String key) {
        String text = CommonStrings.getString(key);
        return all(root, type).stream().filter(l -> text.equals(l.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " '" + text + "'"));
    }

    static <T extends Node> List<T> all(Node root, Class<T> type) {
        // LinkedHashSet keeps the order of the walk and drops a node that is reached twice, for
        // example content reached both as a TitledPane's content and as a child.
        Set<T> found = new java.util.LinkedHashSet<>();
        walk(root, type, found);
        return new ArrayList<>(found);
    }

    /**
     * Depth-first: the node itself, then TitledPane content, then each tab's content, then the
     * children. Content is walked explicitly so it is found whether or not it is among the node's
     * children at that moment.
     */
    private static <T extends Node> void walk(Node n, Class<T> type, Set<T> found) {
        if (type.isInstance(n)) {
            found.add(type.cast(n));
        }
        if (n instanceof TitledPane && ((TitledPane) n).getContent() != null) {
            walk(((TitledPane) n).getContent(), type, found);
        }
        if (n instanceof javafx.scene.control.TabPane) {
            for (javafx.scene.control.Tab tab : ((javafx.scene.control.TabPane) n).getTabs()) {
                if (tab.getContent() != null) {
                    walk(tab.getContent(), type, found);
                }
            }
        }
        if (n instanceof Parent) {
            for (Node child : ((Parent) n).getChildrenUnmodifiable()) {
                walk(child, type, found);
            }
        }
    }

    /** A private field of the program's object (controllers keep their parts there). */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        // Climbs from the runtime class through its superclasses, because getDeclaredField sees
        // only fields declared on that one class; the first class declaring the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed to read private fields; without it f.get throws IllegalAccessException.
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ignored) {
                // declared higher up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** The controller behind a view's onAction="#..." handler. */
    static <T> T controllerOf(ButtonBase control) throws Exception {
        // The action handler holds an object under "handler", which holds the controller under
        // "controller"; both are read by reflection, so this works only for handlers of that
        // shape.
        Object handler = control.getOnAction();
        return get(get(handler, "handler"), "controller");
    }

    // ---- library editor

    static final class Editor {
        final Stage stage;
        final EditLibraryFieldsController fields;

        /**
         * Must run on the FX thread, since it reads the scene. The save button's handler leads to
         * the EditLibraryController, whose fieldsTabController field is the fields tab that the
         * other methods use.
         */
        Editor(Stage stage) throws Exception {
            this.stage = stage;
            EditLibraryController controller = controllerOf((Button) stage.getScene().getRoot().lookup("#saveButton"));
            fields = get(controller, "fieldsTabController");
        }

        /** Adds a field of the type with this title and selects it. */
        FieldTemplate addField(String code, String title) throws Exception {
            // Resolved before fx because it only turns the type code into the menu text the user
            // sees.
            String typeTitle = CommonStrings.getString(FieldControllerBase.getController(code).getTitle());
            return fx(() -> {
                // Uuids from before the click, so the new template is the first one whose uuid is
                // not among them.
                Set<String> before = new HashSet<>();
                fields.getAllTemplates().forEach(t -> before.add(t.getUuid()));
                fields.addFieldButton.getItems().stream().filter(i -> typeTitle.equals(i.getText())).findFirst().orElseThrow().fire();
                TreeTableView<Object> table = fields.fieldsTable;
                // Ends any cell edit that the add started, before the title is set directly on the
                // template.
                if (table.getEditingCell() != null) {
                    table.edit(-1, null);
                }
                FieldTemplate added = fields.getAllTemplates().stream().filter(t -> !before.contains(t.getUuid())).findFirst().orElseThrow();
                added.setTitle(title);
                // select is called inside this same fx call, which is the thread it expects.
                select(v -> v == added);
                return added;
            });
        }

        /** Selects the row whose value passes (on the FX thread). */
        void select(Predicate<Object> which) {
            // The tree is flattened in pre-order, including the root, so the first matching row in
            // display order is selected; no match throws.
            List<TreeItem<Object>> items = new ArrayList<>();
            collect(fields.fieldsTable.getRoot(), items);
            fields.fieldsTable.getSelectionModel().select(items.stream().filter(i -> which.test(i.getValue())).findFirst().orElseThrow());
        }

        private static void collect(TreeItem<Object> item, List<TreeItem<Object>> items) {
            // Each item is added before its children, which gives pre-order.
            items.add(item);
            item.getChildren().forEach(c -> collect(c, items));
        }

        /** The content of the properties pane with this title key. */
        Parent pane(String key) throws Exception {
            String title = CommonStrings.getString(key);
            // startsWith is used because a pane title may have more text after the key's text; the
            // first such pane wins.
            return fx(() -> (Parent) fields.fieldPropertiesAccordion.getPanes().stream()
                    .filter(p -> p.getText().startsWith(title)).findFirst().orElseThrow().getContent());
        }

        void save(LocalLibrary library) throws Exception {
            // The fire runs on the FX thread. The waits run outside it, first for the window to
            // close and then for the saved model to reach the cloud, so the next step sees the
            // change.
            fx(() -> {
                ((Button) stage.getScene().getRoot().lookup("#saveButton")).fire();
                return null;
            });
            waitUntil("the editor closed", () -> !stage.isShowing());
            pushed(library);
        }
    }

    static Editor editor(LocalLibrary library) throws Exception {
        // The snapshot is taken before opening; the new window is recognised by having a
        // #fieldsTable node.
        Set<Window> before = windows();
        fx(() -> {
            MementoApp.app.openEditLibrary(library);
            return null;
        });
        Stage stage = nextWindow(before, w -> w.getScene().getRoot().lookup("#fieldsTable") != null);
        return fx(() -> new Editor(stage));
    }

    // ---- entry editor

    static EditEntryStage entryEditor(LocalLibrary library, Entry entry) throws Exception {
        Set<Window> before = windows();
        fx(() -> {
            // A null entry opens the form on a new empty entry built from the library's current
            // templates.
            MementoApp.app.openEditEntry(library, entry != null ? entry : Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
            return null;
        });
        return (EditEntryStage) nextWindow(before, w -> w instanceof EditEntryStage);
    }

    /** On the FX thread: the editing control of the field with this title. */
    static Node fieldNode(EditEntryStage stage, String title) {
        // The first field whose template has this title; no match throws NoSuchElementException.
        return stage.getEntryLayoutBuilder().getFieldNode(stage.getEntry().getFields().stream()
                .filter(f -> f.getTemplate().getTitle().equals(title)).findFirst().orElseThrow());
    }

    /** On the FX thread: the text input of the field (text fields and number fields). */
    static TextInputControl input(EditEntryStage stage, String title) {
        Node node = fieldNode(stage, title);
        // A text field is its own input, while a number field wraps its text input in a node with
        // the id text_input.
        return node instanceof TextInputControl ? (TextInputControl) node : (TextInputControl) node.lookup("#text_input");
    }

    static String shown(EditEntryStage stage, String title) throws Exception {
        // Casts the field's node to Labeled, so it suits only fields shown as a label, such as
        // calculated or script fields.
        return fx(() -> ((Labeled) fieldNode(stage, title)).getText());
    }

    static void saveEntry(EditEntryStage stage) throws Exception {
        // Does not wait; callers either wait for the stage to close or check that it stays open.
        fx(() -> {
            ((Button) stage.getScene().getRoot().lookup("#saveButton")).fire();
            return null;
        });
    }

    // ---- library view

    static LibraryController open(LocalLibrary library) throws Exception {
        MainController main = get(MementoApp.app, "mainController");
        fx(() -> {
            TreeView<Object> tree = get(main, "librariesTree");
            List<TreeItem<Object>> items = new ArrayList<>();
            Editor.collect(tree.getRoot(), items);
            // Cleared first so that the select below is a change even when this library is already
            // selected.
            tree.getSelectionModel().clearSelection();
            // Matches the tree item by the uuid in its cloud descriptor's model; throws if the
            // library is not in the tree.
            tree.getSelectionModel().select(items.stream().filter(i -> i.getValue() instanceof MainController.LibraryTreeItem
                    && library.getUuid().equals(((MainController.LibraryTreeItem) i.getValue()).cloudDescriptor.mModel.mUUID)).findFirst().orElseThrow());
            return null;
        });
        // Counts as open only when the content is a LibraryController for this library and its
        // loadService has finished with a value.
        waitUntil(library.getTitle() + " open", () -> {
            Object c = get(main, "contentController");
            if (!(c instanceof LibraryController) || !library.getUuid().equals(((LocalLibrary) get(c, "library")).getUuid())) {
                return false;
            }
            Service<?> load = get(c, "loadService");
            return !load.isRunning() && load.getValue() != null;
        });
        // Read again after the wait, which returns the controller the wait accepted.
        return get(main, "contentController");
    }

    /** The scripts dialog of a library and its controller. */
    static final class Scripts {
        final DialogPane pane;
        final TriggersController c;

        Scripts(DialogPane pane) throws Exception {
            this.pane = pane;
            // The controller is reached through the add button's handler.
            c = fx(() -> controllerOf(labeled(pane, Button.class, "trigger.add")));
        }

        /** Adds a script with the button of this key, and gives it a name, event, moment and code. */
        void add(String buttonKey, String name, TriggerEvents event, TriggerMoments moment, String code) throws Exception {
            // Firing the add button creates the script, and the controller's editors then belong
            // to it. A null event or moment leaves whatever choice the button made; actions pass a
            // null event.
            fx(() -> {
                labeled(pane, Button.class, buttonKey).fire();
                c.triggerName.setText(name);
                if (event != null) {
                    c.triggerAction.getSelectionModel().select(event);
                }
                if (moment != null) {
                    c.triggerMoment.getSelectionModel().select(moment);
                }
                c.script.replaceText(code);
                return null;
            });
        }

        void ok() throws Exception {
            ProgramDriver.press(pane, javafx.scene.control.ButtonType.OK);
            // Done once the pane has no scene or its window no longer shows.
            waitUntil("the scripts dialog closed", () -> pane.getScene() == null || !pane.getScene().getWindow().isShowing());
        }
    }

    /** The scripts dialog of the library, from the library's menu. */
    static Scripts scripts(LocalLibrary library) throws Exception {
        // The library is opened first so the menu item acts on it; the item is fired later because
        // the dialog it opens is modal.
        open(library);
        Set<Window> before = windows();
        fireLater(fx(() -> ProgramDriver.menuItem("library.scripts")));
        return new Scripts(nextDialog(before));
    }
}
