/*
 * Test helpers that drive the running JavaFX program through its scene graph and act as a second
 * client of the cloud server over HTTP. Main-window helpers find nodes by CSS id and tree items by
 * their shown text. Members documented as FX-thread code must run there; the others wrap that work
 * in TestApp.fx, or poll with ProgramDriver.waitUntil until the UI catches up, or queue a fire
 * with Platform.runLater when the action may open a blocking dialog. Editor wraps the library
 * editor stage and its fields table, and property and setProperty reach into ControlsFX property
 * sheets. Client signs in once, keeps its session header and builds libraries and entries by
 * posting JSON commands; the final group seals and opens AES/GCM values for encrypted libraries.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.resources.CommonStrings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.controlsfx.control.PropertySheet;

/**
 * The library jobs' helpers: the main window's library tree and content, the library editor
 * window, and another client of the stand-in cloud server (an account's phone, or another
 * account) that puts libraries there straight through the protocol.
 */
final class LibraryFixture {

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private LibraryFixture() {
    }

    // ---- the main window

    /** On the FX thread. */
    @SuppressWarnings("unchecked")
    static TreeView<Object> tree() {
        // Reads the live main scene, so it belongs on the FX thread; lookup gives null when no
        // node has this id.
        return (TreeView<Object>) MementoApp.app.getMainStage().getScene().getRoot().lookup("#librariesTree");
    }

    /** On the FX thread: the tree item showing this title, or null. */
    static TreeItem<Object> item(String title) {
        // The invisible root itself is never compared, only its descendants.
        return find(tree().getRoot(), title);
    }

    private static TreeItem<Object> find(TreeItem<Object> parent, String title) {
        // Depth-first, pre-order: a child is tested before its own subtree, and an earlier
        // sibling's subtree before a later sibling, so with repeated titles the first one in tree
        // order wins.
        for (TreeItem<Object> child : parent.getChildren()) {
            // Values are compared through String.valueOf, so a null value reads as "null"; the
            // title must not be null.
            TreeItem<Object> found = title.equals(String.valueOf(child.getValue())) ? child : find(child, title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** On the FX thread: the titles under the tree item with this title (or text key). */
    static List<String> children(String title) {
        TreeItem<Object> parent = item(title);
        // Gives null when no item has this title, but an empty list when the item exists with no
        // children, so callers can tell the two apart.
        return parent == null ? null : parent.getChildren().stream().map(c -> String.valueOf(c.getValue())).collect(Collectors.toList());
    }

    static List<String> myLibraries() throws Exception {
        // The node's text comes from the text key libraries.my, so this follows the current
        // localization.
        return fx(() -> children(CommonStrings.getString("libraries.my")));
    }

    static String selected() throws Exception {
        return fx(LibraryFixture::selectedTitle);
    }

    /** Selects the tree item as a click does, without waiting for what it opens. */
    static void select(String title) throws Exception {
        // The lookup runs on the FX thread and fails at once with the title in the message when
        // nothing matches.
        TreeItem<Object> item = fx(() -> Objects.requireNonNull(item(title), "no tree item " + title));
        // Queued rather than run inside fx, so the test thread is not held by whatever the
        // selection listener opens.
        Platform.runLater(() -> tree().getSelectionModel().select(item));
    }

    /** On the FX thread: the title of the selected tree item. */
    static String selectedTitle() {
        // Null when nothing is selected.
        TreeItem<Object> item = tree().getSelectionModel().getSelectedItem();
        return item == null ? null : String.valueOf(item.getValue());
    }

    /** Selects the tree item and fires its context menu item with this text key, which must be offered. */
    static void contextMenu(String title, String key) throws Exception {
        select(title);
        // select only queues the change, so this waits for it; the menu's offered items are read
        // only after the selection has been applied.
        waitUntil("'" + title + "' selected", () -> title.equals(selectedTitle()));
        MenuItem item = fx(() -> contextMenuItem(key));
        fx(() -> {
            // The visible and disabled state is read on the FX thread, before the fire, so a
            // hidden or disabled item fails the test instead of being fired.
            if (!item.isVisible() || item.isDisable()) {
                throw new AssertionError("'" + item.getText() + "' is not offered for " + title);
            }
            return null;
        });
        // Fired later so a dialog the item opens cannot block the test thread.
        Platform.runLater(item::fire);
    }

    /** On the FX thread. */
    static MenuItem contextMenuItem(String key) {
        String text = CommonStrings.getString(key);
        // Searches the tree's own context menu by localized text and throws an AssertionError when
        // none matches.
        return tree().getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no context menu item " + text));
    }

    /** The view the main window shows beside the tree, once it is the one with this node. */
    static Parent content(String selector) throws Exception {
        // The poll result is not kept, so the view is looked up again on the FX thread once it is
        // known to exist.
        waitUntil("a view with " + selector, () -> contentNode(selector) != null);
        return fx(() -> contentNode(selector));
    }

    /** Selects a cloud library that has no local copy yet and presses Download on the page that shows. */
    static void download(String title) throws Exception {
        select(title);
        // Waits for the page that carries #libraryTitleLabel; lookup(".button") then takes the
        // first node with the button style class, so Download must come first in that page.
        Parent page = content("#libraryTitleLabel");
        fx(() -> {
            ((Button) page.lookup(".button")).fire();
            return null;
        });
    }

    /** On the FX thread: the view beside the tree if it has this node, else null. */
    static Parent contentNode(String selector) {
        // Only the first child of #libraryContainer is ever considered; lookup also matches that
        // child itself when it fits the selector.
        Parent container = (Parent) MementoApp.app.getMainStage().getScene().getRoot().lookup("#libraryContainer");
        return container.getChildrenUnmodifiable().isEmpty() || container.getChildrenUnmodifiable().get(0).lookup(selector) == null
                ? null : (Parent) container.getChildrenUnmodifiable().get(0);
    }

    /** Any label of the node that shows this text. */
    static boolean shows(Node node, String text) {
        // The instanceof check skips nodes that carry the label style class without being a Label;
        // a null node gives false.
        return node != null && node.lookupAll(".label").stream().anyMatch(n -> n instanceof Label && text.equals(((Label) n).getText()));
    }

    /** The showing window with this title, once it shows. */
    static Stage window(String title) throws Exception {
        // A one-element array lets the polling lambda hand out its match, since captured locals
        // must be effectively final.
        Stage[] found = new Stage[1];
        waitUntil("the window '" + title + "'", () -> {
            // Window.getWindows is JavaFX's live list of windows; the first showing Stage whose
            // title matches exactly is taken.
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
                    found[0] = (Stage) window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Fires the button (or other labeled control) with this text key inside the node, without waiting for what it opens. */
    static void pressLater(Parent parent, String key) throws Exception {
        // The cast throws a ClassCastException when the labeled control found is not a button-like
        // control.
        ButtonBase button = fx(() -> (ButtonBase) ProgramDriver.labeled(parent, key));
        Platform.runLater(button::fire);
    }

    static void click(Node node) {
        // A synthesized single primary click at 0,0 with no modifiers and no pick result; handlers
        // run synchronously on the calling thread, so call it on the FX thread.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    // ---- the library editor

    /** The library editor window (MementoApp.openEditLibrary), driven through its controls. */
    static final class Editor {
        /**
         * The editor's window; save waits until it no longer shows.
         */
        final Stage stage;
        final Parent root;
        /**
         * The fields table; every row helper reads it.
         */
        final TreeTableView<Object> table;

        private Editor(Stage stage) {
            this.stage = stage;
            this.root = stage.getScene().getRoot();
            @SuppressWarnings("unchecked")
            TreeTableView<Object> table = (TreeTableView<Object>) root.lookup("#fieldsTable");
            this.table = table;
        }

        /** The editor window with this title, once it shows. */
        static Editor of(String title) throws Exception {
            Stage stage = window(title);
            // The window can show before its content is built, so this waits for #fieldsTable as
            // well as for the title.
            waitUntil("the library editor", () -> stage.getScene().getRoot().lookup("#fieldsTable") != null);
            return new Editor(stage);
        }

        /** The fields in the table's order. */
        List<FieldTemplate> fields() throws Exception {
            // Rows whose value is not a FieldTemplate are skipped, so only fields appear, in the
            // table's flattened order.
            return fx(() -> rows(table.getRoot()).stream().map(TreeItem::getValue).filter(v -> v instanceof FieldTemplate)
                    .map(v -> (FieldTemplate) v).collect(Collectors.toList()));
        }

        List<String> titles() throws Exception {
            return fx(this::titlesNow);
        }

        /** On the FX thread. */
        List<String> titlesNow() {
            return rows(table.getRoot()).stream().map(TreeItem::getValue).filter(v -> v instanceof FieldTemplate)
                    .map(v -> ((FieldTemplate) v).getTitle()).collect(Collectors.toList());
        }

        FieldTemplate field(String title) throws Exception {
            // With repeated titles the first one in table order is taken; an AssertionError when
            // there is none.
            return fields().stream().filter(f -> f.getTitle().equals(title)).findFirst()
                    .orElseThrow(() -> new AssertionError("no field " + title));
        }

        TreeItem<Object> row(Predicate<Object> which) throws Exception {
            // Tests row values in flattened order and throws an AssertionError when nothing
            // matches.
            return fx(() -> rows(table.getRoot()).stream().filter(r -> which.test(r.getValue())).findFirst()
                    .orElseThrow(() -> new AssertionError("no such row")));
        }

        /**
         * Flattens the subtree pre-order, each row followed by its descendants; the given parent
         * itself is left out.
         */
        private static List<TreeItem<Object>> rows(TreeItem<Object> parent) {
            List<TreeItem<Object>> rows = new ArrayList<>();
            for (TreeItem<Object> child : parent.getChildren()) {
                rows.add(child);
                rows.addAll(rows(child));
            }
            return rows;
        }

        void name(String name) throws Exception {
            ProgramDriver.type(root, "#nameField", name);
        }

        /** Adds a field of the type from the add menu and types its name into the name cell it opens. */
        void add(String typeCode, String title) throws Exception {
            // The add menu lists types by the localized title of the type code's controller, so
            // the item is matched by that text and orElseThrow fails when the type is not offered.
            String typeTitle = CommonStrings.getString(FieldControllerBase.getController(typeCode).getTitle());
            fx(() -> {
                ((MenuButton) root.lookup("#addFieldButton")).getItems().stream().filter(i -> typeTitle.equals(i.getText())).findFirst()
                        .orElseThrow().fire();
                return null;
            });
            // Firing the menu item opens a name cell in edit, which typeName waits for.
            typeName(title);
        }

        void select(String fieldTitle) throws Exception {
            select(row(v -> v instanceof FieldTemplate && ((FieldTemplate) v).getTitle().equals(fieldTitle)));
        }

        void select(TreeItem<Object> row) throws Exception {
            fx(() -> {
                // Runs on the FX thread; the row must belong to this table.
                table.getSelectionModel().select(row);
                return null;
            });
        }

        /** Starts editing the selected row's name and types the name. */
        void rename(String name) throws Exception {
            fx(() -> {
                // The row is scrolled into view and laid out first, because the table only builds
                // cells for shown rows, and column 0 is then put into edit.
                int index = table.getSelectionModel().getSelectedIndex();
                table.scrollTo(index);
                table.layout();
                table.edit(index, table.getColumns().get(0));
                return null;
            });
            typeName(name);
        }

        /** Types the name into the name cell in edit (a new field's, page's or copy's) and presses Enter. */
        void typeName(String name) throws Exception {
            TextField[] editor = new TextField[1];
            // Each pass lays out the table so the editing cell's TextField exists, then takes the
            // first text field whose parent cell is editing.
            waitUntil("the name cell in edit", () -> {
                table.layout();
                editor[0] = (TextField) table.lookupAll(".text-field").stream()
                        .filter(n -> n.getParent() instanceof TreeTableCell && ((TreeTableCell<?, ?>) n.getParent()).isEditing())
                        .findFirst().orElse(null);
                return editor[0] != null;
            });
            fx(() -> {
                // Setting the text and firing an ActionEvent acts as typing and pressing Enter,
                // which commits the edit.
                editor[0].setText(name);
                editor[0].fireEvent(new ActionEvent());
                return null;
            });
        }

        /** Fires the selected row's context menu item with this text key, or the nth item of its submenu with this text key. */
        void rowMenu(String key, int... nth) throws Exception {
            fx(() -> {
                // The selected value is matched by identity against each row cell's item after
                // scrolling and layout, so a cell for it exists; hidden row cells are skipped.
                Object selected = table.getSelectionModel().getSelectedItem().getValue();
                table.scrollTo(table.getSelectionModel().getSelectedIndex());
                table.layout();
                TreeTableRow<?> row = (TreeTableRow<?>) table.lookupAll(".tree-table-row-cell").stream()
                        .filter(r -> r.isVisible() && ((TreeTableRow<?>) r).getItem() == selected).findFirst().orElseThrow();
                String text = CommonStrings.getString(key);
                // The menu comes from the row cell's context menu, not the table's.
                MenuItem item = row.getContextMenu().getItems().stream().filter(m -> text.equals(m.getText())).findFirst()
                        .orElseThrow(() -> new AssertionError("no menu item " + text));
                (nth.length > 0 ? ((Menu) item).getItems().get(nth[0]) : item).fire();
                return null;
            });
        }

        void press(String selector) throws Exception {
            fx(() -> {
                Button button = (Button) root.lookup(selector);
                // Fails with an AssertionError instead of silently firing a disabled button.
                if (button.isDisable()) {
                    throw new AssertionError(selector + " is disabled");
                }
                // Fired inside fx, so this returns only once the button's handler does; a handler
                // that waits on a dialog would hold it, hence pressLater.
                button.fire();
                return null;
            });
        }

        /** Like press, without waiting for the dialog it opens. */
        void pressLater(String selector) throws Exception {
            // Unlike press, this does not check whether the button is disabled.
            Button button = ProgramDriver.node(root, selector);
            Platform.runLater(button::fire);
        }

        /** The properties pane with this title key, for the selected row. */
        TitledPane pane(String key) throws Exception {
            String title = CommonStrings.getString(key);
            // Matches the accordion's panes by localized title and throws an AssertionError when
            // none matches.
            return fx(() -> ((Accordion) root.lookup("#fieldPropertiesAccordion")).getPanes().stream()
                    .filter(p -> title.equals(p.getText())).findFirst().orElseThrow(() -> new AssertionError("no pane " + title)));
        }

        /** Expands the pane with this title key and lays it out. */
        Parent open(String key) throws Exception {
            TitledPane pane = pane(key);
            return fx(() -> {
                ((Accordion) root.lookup("#fieldPropertiesAccordion")).setExpandedPane(pane);
                // CSS and layout are applied after expanding so the pane's content is built and
                // placed before callers look inside it.
                root.applyCss();
                root.layout();
                return pane;
            });
        }

        void save() throws Exception {
            press("#saveButton");
            // Waits for the stage to close, so the next step only starts once the editor is gone.
            waitUntil("the editor closed by its save", () -> !stage.isShowing());
        }
    }

    /** On the FX thread: the editor of the property named by its label key in the property sheet inside the node. */
    static Node property(Node pane, String labelKey) {
        String label = CommonStrings.getString(labelKey);
        // The whole scene gets CSS and layout first so the property sheet's grids and their
        // children exist.
        pane.getScene().getRoot().applyCss();
        pane.getScene().getRoot().layout();
        for (Node grid : pane.lookupAll("*")) {
            // Only GridPanes that sit inside a PropertySheet count; ancestor also tests the grid
            // itself.
            if (!(grid instanceof GridPane) || !(grid.getParent() != null && ancestor(grid, PropertySheet.class))) {
                continue;
            }
            for (Node n : ((GridPane) grid).getChildren()) {
                if (n instanceof Label && label.equals(((Label) n).getText())) {
                    // The editor is the other child in the label's grid row; GridPane.getRowIndex
                    // gives null when unset, which Objects.equals treats as a match between two
                    // unset rows.
                    return ((GridPane) grid).getChildren().stream()
                            .filter(m -> m != n && Objects.equals(GridPane.getRowIndex(m), GridPane.getRowIndex(n))).findFirst().orElseThrow();
                }
            }
        }
        // Reached only when no sheet in the node has a label with this text.
        throw new AssertionError("no property " + label);
    }

    private static boolean ancestor(Node node, Class<?> type) {
        // Walks up from the node itself through every parent to the scene root.
        for (Node n = node; n != null; n = n.getParent()) {
            if (type.isInstance(n)) {
                return true;
            }
        }
        return false;
    }

    /** Sets a property as a user does: ticks a box, chooses an item, or types text and Enter. */
    static void setProperty(Node pane, String labelKey, Object value) throws Exception {
        fx(() -> {
            Node editor = property(pane, labelKey);
            // Dispatch on the editor kind: a CheckBox needs a Boolean value, and a ComboBox choice
            // is matched by its converter's text, or String.valueOf when it has no converter.
            if (editor instanceof CheckBox) {
                ((CheckBox) editor).setSelected((Boolean) value);
            } else if (editor instanceof ComboBox) {
                @SuppressWarnings("unchecked")
                ComboBox<Object> box = (ComboBox<Object>) editor;
                box.getSelectionModel().select(box.getItems().stream().filter(i -> String.valueOf(value).equals(box.getConverter() != null
                        ? box.getConverter().toString(i) : String.valueOf(i))).findFirst().orElseThrow(() -> new AssertionError("no choice " + value)));
            } else {
                ((TextField) editor).setText(String.valueOf(value));
                editor.fireEvent(new ActionEvent());
            }
            return null;
        });
    }

    // ---- another client of the stand-in cloud server

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Shared for library keys and GCM IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An account's session of its own, as its phone or another user's program has it. */
    static final class Client {
        final String login;
        /**
         * Null until of signs in, so the auth request itself goes without a session header.
         */
        private String session;

        private Client(String login) {
            this.login = login;
        }

        /** A new account on the stand-in (ProgramDriver.account), signed in here. */
        static Client account(String prefix) throws Exception {
            return of(ProgramDriver.account(prefix));
        }

        static Client of(String login) throws Exception {
            Client client = new Client(login);
            // Signs in with the fixed ProgramDriver.PASSWORD and keeps the session response
            // header; a missing header throws NoSuchElementException.
            client.session = client.send("auth", json("login", login, "pass", ProgramDriver.PASSWORD)).headers().firstValue("session").orElseThrow();
            return client;
        }

        JsonObject post(String command, JsonObject body) throws Exception {
            String answer = send(command, body).body();
            // An empty answer becomes an empty object so callers can use has and get the same way;
            // any other answer must be a JSON object.
            return answer.isEmpty() ? new JsonObject() : JsonParser.parseString(answer).getAsJsonObject();
        }

        private HttpResponse<String> send(String command, JsonObject body) throws Exception {
            // The command is the URL path under ProgramDriver.cloudHost, posted as JSON over plain
            // HTTP.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + ProgramDriver.cloudHost() + "/" + command))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            if (session != null) {
                request.header("session", session);
            }
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 throws with the command, status and body.
            if (response.statusCode() != 200) {
                throw new IllegalStateException(command + ": " + response.statusCode() + " " + response.body());
            }
            return response;
        }

        /** A new library with these fields on one page, numbered from 1 (the first is the entry's title). */
        String library(String title, FieldTemplate... fields) throws Exception {
            return library(title, null, fields);
        }

        /** Likewise, encrypted with this key string (aes_key) when it is not null. */
        String library(String title, String aesKey, FieldTemplate... fields) throws Exception {
            String lib = MyUUIDGenerator.generate();
            // upload_library3 first creates the library under a fresh UUID; the model is only
            // pushed afterwards.
            post("upload_library3", json("lib", lib, "title", title, "icon", "flat:book.png", "color", 0xFF2DAFA7, "engine_version", 23));
            JsonArray models = new JsonArray();
            // Mutates the given templates: number and order both become the 1-based argument
            // position, and they are set before createModel and before the page is built from
            // getNumber; for example title then year become fields 1 and 2, on one page listing
            // [1, 2].
            for (int n = 1; n <= fields.length; n++) {
                fields[n - 1].setLibUUID(lib);
                fields[n - 1].setNumber(n);
                fields[n - 1].setOrder(n);
                models.add(ModelUtils.gson.toJsonTree(fields[n - 1].createModel()));
            }
            EntryPages pages = new EntryPages();
            pages.addPage(EntryPages.createDefaultPage(Arrays.stream(fields).map(FieldTemplate::getNumber).collect(Collectors.toList())));
            // entry_pages is sent as a JSON string nested in options, not as an object.
            JsonObject model = json("engine_version", 23, "options", json("entry_pages", pages.toJsonString()));
            model.add("fields", models);
            if (aesKey != null) {
                model.addProperty("aes_key", aesKey);
            }
            // versions supplies the model version the server holds now, which the push must name.
            JsonObject push = versions(lib);
            push.add("model", model);
            post("push3", push);
            return lib;
        }

        /** One entry per row: field number, then its text or a List of linked entries' UUIDs, ... */
        List<String> entries(String lib, Object[]... rows) throws Exception {
            JsonArray entries = new JsonArray();
            List<String> uuids = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Object[] row : rows) {
                String uuid = MyUUIDGenerator.generate();
                uuids.add(uuid);
                // Every entry of one call gets the same timestamp for creation, edit and order
                // time.
                JsonObject entry = json("uuid", uuid, "create_time", now, "edit_time", now, "author", login, "status", 0, "order_time", now);
                JsonArray values = new JsonArray();
                // A row alternates field number and value, so it must have even length; for
                // example {1, "Dune", 2, List.of(u)} yields fields [{n:1, s:"Dune"}, {n:2,
                // refs:[u]}].
                for (int i = 0; i < row.length; i += 2) {
                    JsonObject value = json("n", row[i]);
                    if (row[i + 1] instanceof List) {
                        value.add("refs", ModelUtils.gson.toJsonTree(row[i + 1]));
                    } else {
                        // Any value that is neither a List nor a String throws a
                        // ClassCastException.
                        value.addProperty("s", (String) row[i + 1]);
                    }
                    values.add(value);
                }
                entry.add("fields", values);
                entries.add(entry);
            }
            JsonObject push = versions(lib);
            push.add("entries", entries);
            JsonObject result = post("push3", push);
            // A push that refuses some entries still answers 200, so entry_errors is checked
            // separately.
            if (result.has("entry_errors")) {
                throw new IllegalStateException("entries refused: " + result);
            }
            // UUIDs in the order of the rows.
            return uuids;
        }

        /** Gives the user (a login or _all_memento_users_) rights on the library; 0/0 takes them back. */
        void share(String lib, String user, int read, int write) throws Exception {
            JsonObject body = json("lib", lib);
            // create follows write, so read 1 and write 0 gives create false; delete is always 0.
            body.add("right", json("user", user, "read", read, "write", write, "create", write > 0, "delete", 0));
            post("set_right3", body);
        }

        private JsonObject versions(String lib) throws Exception {
            // Asks for the model from versions 0 and reads back the current model_version;
            // data_version is always sent as 0.
            long modelVersion = post("pull_model3", json("lib", lib, "model_version", 0, "data_version", 0)).get("model_version").getAsLong();
            return json("lib", lib, "model_version", modelVersion, "data_version", 0);
        }
    }

    static JsonObject json(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        // Arguments alternate key and value, so the count must be even; numbers, booleans and
        // JsonObjects keep their JSON types.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                json.addProperty((String) keysAndValues[i], (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty((String) keysAndValues[i], (Boolean) value);
            } else if (value instanceof JsonObject) {
                json.add((String) keysAndValues[i], (JsonObject) value);
            } else {
                // Anything else is cast to String, so other types throw; arrays are added by
                // callers afterwards with add.
                json.addProperty((String) keysAndValues[i], (String) value);
            }
        }
        return json;
    }

    static FieldTemplate field(String title, String typeCode) {
        // Each call gives a new field UUID from the type code's controller.
        return new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(typeCode), null);
    }

    static FieldTemplate titleField(String title) {
        FieldTemplate field = field(title, "ft_string");
        // A plain string field marked for use in the entry's title.
        field.setUsage(FieldUsage.USAGE_IN_TITLE);
        return field;
    }

    // ---- the cipher format of encrypted libraries, as the stand-in server's README gives it

    static byte[] libraryKey() {
        // 32 random bytes, so the GCM helpers use AES-256.
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    /** The key string (aes_key) another client leaves with the model: passHash:enc(K(password), library key). */
    static String keyString(String password, byte[] libraryKey) throws Exception {
        // passKey is SHA-256 of the UTF-8 password; passHash is the lowercase hex of SHA-256 of
        // passKey, 64 characters.
        byte[] passKey = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder passHash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(passKey)) {
            passHash.append(String.format("%02x", b));
        }
        // The result is passHash, a colon, then Base64 of the IV followed by the library key
        // sealed with passKey.
        return passHash + ":" + Base64.getEncoder().encodeToString(gcm(Cipher.ENCRYPT_MODE, passKey, libraryKey));
    }

    static String encrypt(byte[] libraryKey, String text) throws Exception {
        // Base64 of IV plus sealed UTF-8 text; each call draws a fresh IV, so equal texts give
        // different strings.
        return Base64.getEncoder().encodeToString(gcm(Cipher.ENCRYPT_MODE, libraryKey, text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(byte[] libraryKey, String value) throws Exception {
        // Takes the string encrypt gives; a wrong key or altered data fails GCM's tag check with
        // an exception.
        return new String(gcm(Cipher.DECRYPT_MODE, libraryKey, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    /** Encrypts to IV (12 bytes) + AES/GCM cipher text, or decrypts that. */
    private static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encryption draws a fresh 12-byte IV and a 128-bit tag and puts the IV before the cipher
        // text, so a 5-byte input comes out as 12 + 5 + 16 = 33 bytes.
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 12 + sealed.length);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        }
        // Decryption reads the IV from the first 12 bytes and opens only the rest.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
