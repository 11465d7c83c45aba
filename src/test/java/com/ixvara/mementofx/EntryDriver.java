/*
 * Test helpers that act on the running program's main window as a user would, and then wait until
 * it is quiet again. Private controller fields are read by reflection through read(), and work on
 * the FX thread goes through fx(). Opening or reloading a library is "settled" once a
 * PullEntriesEvent has arrived for it after the action, and the controller's load spinner and load
 * service have stopped. So every opening step takes a snapshot of the pull count before it acts
 * and waits for the count to rise. The entry-window helpers find new Stages by comparing the open
 * windows before and after an action. Stored entries are read straight from the model layer.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.engio.mbassy.listener.Handler;

/**
 * Drives an opened library of the main window (its LibraryController), its entry windows and the
 * forms the field types build, as a user does.
 */
final class EntryDriver {

    private EntryDriver() {
    }

    /** A new account on the paid plan (no lite limits), signed in, with the main window open. */
    static String signedIn() throws Exception {
        // Each call resets the program and makes a fresh account named from "entries". The account
        // is marked paid before sign-in, so the program comes up without the lite limits.
        stubs.cloudserver.CloudServer cloud = ProgramDriver.ready();
        String login = ProgramDriver.account("entries");
        cloud.setPaid(login, true);
        ProgramDriver.signedIn(login);
        return login;
    }

    // ---- the library in the main window

    /** On the FX thread: the controller of the main window's content, if it shows a library. */
    static LibraryController current() throws Exception {
        // Reads two private fields in turn, mainController and then its contentController. The
        // result is null whenever the content is something other than a library, for example
        // before any library is opened.
        Object content = read(read(MementoApp.app, "mainController"), "contentController");
        return content instanceof LibraryController ? (LibraryController) content : null;
    }

    /**
     * Opens the library from the libraries tree (again, if it is open: entries stored by a test
     * show only on a new load) and waits until it settled.
     */
    static LibraryController open(LocalLibrary library) throws Exception {
        // The tree item only exists once the main controller has added the library's UUID to
        // librariesTreeItems. Showing the library before that point would have nothing to select.
        waitUntil(library.getTitle() + " in the libraries tree", () -> {
            MainController main = read(MementoApp.app, "mainController");
            return ((Map<?, ?>) read(main, "librariesTreeItems")).containsKey(library.getUuid());
        });
        LibraryController before = fx(EntryDriver::current);
        return shown(library.getUuid(), before, () -> {
            MainController main = read(MementoApp.app, "mainController");
            // If the same library is already shown, showLibrary would not give a new load.
            // reopenLibrary forces one, so entries written straight to the database by a test
            // appear, and a new controller is made for the wait in shown().
            if (before != null && before.getLibrary().getUuid().equals(library.getUuid())) {
                main.reopenLibrary();
            } else {
                main.showLibrary(library.getUuid());
            }
            return null;
        });
    }

    /**
     * Runs the action on the FX thread (a new view type, ...) and waits until the main window shows
     * the library again with a new controller, settled.
     */
    static LibraryController reopened(LibraryController before, Callable<?> action) throws Exception {
        return shown(before.getLibrary().getUuid(), before, action);
    }

    private static LibraryController shown(String libUUID, LibraryController before, Callable<?> action) throws Exception {
        // The pull count is read before the action runs, so only a pull that ends afterwards
        // counts. A pull left over from an earlier load cannot end the wait too early.
        Pulls pulls = pulls();
        int pulled = pulls.of(libUUID);
        fx(action);
        // Three conditions must all hold: some library is shown, its controller is a new object
        // and not the one from before, and that controller has settled. Waiting only for a
        // non-null controller would return the old one before the switch.
        waitUntil("the library open", () -> current() != null && current() != before && settled(current(), pulls, pulled));
        return fx(EntryDriver::current);
    }

    /**
     * On the FX thread: the entries are loaded, and so are the ones the pull brought that each first
     * load (of a library, of a status tab) starts.
     */
    private static boolean settled(LibraryController library, Pulls pulls, int pulledBefore) throws Exception {
        // All three conditions are needed. The pull count must exceed the snapshot, for example 3
        // before and 4 now, the progress node must be hidden, and loadService must not be running.
        // Checking only the pull could catch the list while the loaded entries are still being put
        // in.
        return pulls.of(library.getLibrary().getUuid()) > pulledBefore && !((Node) read(library, "loadEntriesProgress")).isVisible()
                && !((Service<?>) read(library, "loadService")).isRunning();
    }

    /** Counts the pulls of each library (the program posts a PullEntriesEvent when one ends). */
    public static final class Pulls {
        /**
         * Counts per library UUID, and a count is created on the first event for that library. The
         * handler adds to the counts while the waits read them, so the map and counters are
         * concurrent types and need no locking.
         */
        private final Map<String, AtomicInteger> done = new ConcurrentHashMap<>();

        @Handler
        public void onPullEntries(PullEntriesEvent event) {
            done.computeIfAbsent(event.getLibUUID(), uuid -> new AtomicInteger()).incrementAndGet();
        }

        int of(String libUUID) {
            AtomicInteger count = done.get(libUUID);
            // A library with no pull seen yet counts as 0, so a snapshot taken before its first
            // pull still compares correctly.
            return count == null ? 0 : count.get();
        }
    }

    private static Pulls pulls;

    /**
     * One counter is made on first use and subscribed to the program's event bus for the rest of
     * the run. It is synchronized so that two first callers cannot subscribe two counters. Counts
     * are never reset, which is why callers compare against a snapshot and never against a fixed
     * number.
     */
    static synchronized Pulls pulls() {
        if (pulls == null) {
            pulls = new Pulls();
            MementoApp.app.getEventBus().subscribe(pulls);
        }
        return pulls;
    }

    /** On the FX thread: the entries list (the list view type). */
    @SuppressWarnings("unchecked")
    static ListView<Entry> list(LibraryController library) {
        // Assumes the list view is the first child of entriesContainer, so it holds only while the
        // list view type is shown. In the table view this cast fails, which is why EntryJobsTest
        // sets LIST before each test.
        return (ListView<Entry>) library.entriesContainer.getChildren().get(0);
    }

    /** The titles the entries list shows. */
    static Set<String> listed(LibraryController library) throws Exception {
        return fx(() -> list(library).getItems().stream().map(Entry::getTitle).collect(Collectors.toSet()));
    }

    /** Waits until the list shows all these titles. */
    static void waitListed(LibraryController library, String... titles) throws Exception {
        // Polls the list's visibility and its items as a set of titles. Extra titles are allowed:
        // only containment is checked, so entries left by other tests do not matter.
        waitUntil("the list showing " + List.of(titles), () -> list(library).isVisible()
                && list(library).getItems().stream().map(Entry::getTitle).collect(Collectors.toSet()).containsAll(List.of(titles)));
    }

    /** Waits until the list shows none of these titles. */
    static void waitNotListed(LibraryController library, String... titles) throws Exception {
        waitUntil("the list without " + List.of(titles), () -> list(library).isVisible()
                && list(library).getItems().stream().map(Entry::getTitle).noneMatch(List.of(titles)::contains));
    }

    /** Selects these entries of the list, as a click and ctrl-clicks do. */
    static void select(LibraryController library, String... titles) throws Exception {
        // Waiting first means every title is present. Otherwise a title not yet loaded would be
        // skipped silently and fewer entries would end up selected.
        waitListed(library, titles);
        fx(() -> {
            ListView<Entry> list = list(library);
            // The old selection is cleared so only the given titles end up selected. Every row
            // whose title matches is selected, so two entries with the same title both get
            // selected.
            list.getSelectionModel().clearSelection();
            for (String title : titles) {
                for (int i = 0; i < list.getItems().size(); i++) {
                    if (title.equals(list.getItems().get(i).getTitle())) {
                        list.getSelectionModel().select(i);
                    }
                }
            }
            return null;
        });
    }

    /** Shows the status tab (0 All, 1 Favorites, 2 Trash) and waits until its list settled. */
    static void tab(LibraryController library, int index) throws Exception {
        TabPane tabs = read(library, "statusFilterTabs");
        Pulls pulls = pulls();
        // The snapshot is taken before the tab changes because the first load of a status tab
        // starts a pull. The wait then needs that pull to end, just as opening a library does.
        int pulled = pulls.of(library.getLibrary().getUuid());
        fx(() -> {
            tabs.getSelectionModel().select(index);
            return null;
        });
        waitUntil("the list of tab " + index, () -> list(library).isVisible() && settled(library, pulls, pulled));
    }

    /** The entry toolbar of the library's card. */
    static EntryActionToolbarController toolbar(LibraryController library) throws Exception {
        return read(library, "entryActionToolbarController");
    }

    /** Presses a button (on the FX thread). */
    static void press(Button button) throws Exception {
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** On the FX thread: the main menu's command (not a menu) with this text key. */
    static MenuItem command(String key) {
        String text = CommonStrings.getString(key);
        MenuBar bar = (MenuBar) MementoApp.app.getMainStage().getScene().getRoot().lookup(".menu-bar");
        // Looks only one level down, at the direct items of each top-level menu, and skips nested
        // Menus. A command inside a submenu is not found, and the first item whose text matches
        // wins.
        return bar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> !(i instanceof Menu) && text.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu command '" + text + "'"));
    }

    // ---- entry windows

    static Set<Window> windows() throws Exception {
        return fx(() -> new HashSet<>(Window.getWindows()));
    }

    /** Runs the action later (it may open a modal window) and gives the new window of this type. */
    static <T extends Stage> T opens(Class<T> type, Runnable action) throws Exception {
        Set<Window> before = windows();
        // runLater returns at once, so the wait below can watch for the window even while the
        // action is still blocked inside a modal show.
        Platform.runLater(action);
        List<T> found = new ArrayList<>();
        // A window counts only if it has the right type, is showing, and was not open before. The
        // match is carried out of the lambda through found, and the first such window is taken.
        waitUntil("a new " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && !before.contains(window)) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** The form node of the field with this title in an edit window. */
    static Node field(IEditEntryLayoutBuilderStage window, LocalLibrary library, String title) {
        // Finds the field's template by title in the library and then asks the form's layout
        // builder for that template's node. Titles must therefore be unique within the library.
        return window.getEntryLayoutBuilder().getFieldNode(FindingFixture.template(library, title).getUuid());
    }

    /** Types into the first text control of each field's form node: title, text, title, text, ... */
    static void type(IEditEntryLayoutBuilderStage window, LocalLibrary library, String... titlesAndTexts) throws Exception {
        fx(() -> {
            // Walks the arguments in pairs, title at i and text at i+1. An odd count fails on the
            // last title with an index error.
            for (int i = 0; i < titlesAndTexts.length; i += 2) {
                Node node = field(window, library, titlesAndTexts[i]);
                // A field's node is either a text control itself or a container. For a container
                // the first node with the text-input style class is used, and a field with no such
                // node fails with a null pointer.
                TextInputControl text = node instanceof TextInputControl ? (TextInputControl) node
                        : (TextInputControl) node.lookup(".text-input");
                text.setText(titlesAndTexts[i + 1]);
            }
            return null;
        });
    }

    static Button saveButton(Stage window) throws Exception {
        return fx(() -> (Button) window.getScene().getRoot().lookup("#saveButton"));
    }

    /** Presses Save and waits for the window to close. */
    static void save(Stage window) throws Exception {
        Button save = saveButton(window);
        fx(() -> {
            save.fire();
            return null;
        });
        // If the form stays open after Save, for example because it refuses the input, this wait
        // runs until it times out rather than returning.
        waitUntil("the window closed after Save", () -> !window.isShowing());
    }

    // ---- stored entries

    static List<Entry> stored(LocalLibrary library) {
        return FindingFixture.entries(library);
    }

    static Entry stored(LocalLibrary library, String title) {
        // Returns the first stored entry with this title, or null if none exists. Tests rely on
        // the null to show that something was not saved.
        return stored(library).stream().filter(e -> title.equals(e.getTitle())).findFirst().orElse(null);
    }

    static Entry reload(Entry entry) {
        // Fetches the entry again by library and entry UUID, so changes stored after the given
        // object was loaded are seen.
        return ModelUtils.getEntry(entry.getLibUUID(), entry.getUUID());
    }

    static String value(Entry entry, LocalLibrary library, String title) {
        // Looks the value up by the template's UUID, not by title, and returns it as a string. A
        // number such as a total of 30 therefore comes back as "30".
        return entry.getField(FindingFixture.template(library, title).getUuid()).getStringValue();
    }

    // ---- what a view shows

    /** The texts of the visible labels and text controls under the node, tab and titled pane contents included. */
    static List<String> texts(Node node) {
        List<String> out = new ArrayList<>();
        collect(node, out);
        return out;
    }

    private static void collect(Node node, List<String> out) {
        // An invisible node ends the walk for its whole subtree. For example, a hidden field's
        // parent hides its label and its input text as well.
        if (!node.isVisible()) {
            return;
        }
        if (node instanceof Labeled && ((Labeled) node).getText() != null && !((Labeled) node).getText().isEmpty()) {
            out.add(((Labeled) node).getText());
        }
        if (node instanceof TextInputControl) {
            // Unlike labels, a text control's text is added even when it is empty, so an empty
            // input shows up as an empty string in the list.
            out.add(((TextInputControl) node).getText());
        }
        // Text nodes inside a Labeled or a TextInputControl are left out, because their owner's
        // text has already been added. Without this each label would appear twice.
        if (node instanceof Text && !(node.getParent() instanceof Labeled) && !(node.getParent() instanceof TextInputControl)
                && ((Text) node).getText() != null && !((Text) node).getText().isEmpty()) {
            out.add(((Text) node).getText());
        }
        if (node instanceof ListView) {
            ((ListView<?>) node).getItems().forEach(i -> out.add(i instanceof Entry ? ((Entry) i).getTitle() : String.valueOf(i)));
        }
        if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                // Only the selected tab's content is walked, so texts on tabs the user cannot see
                // are not counted.
                if (tab.isSelected() && tab.getContent() != null) {
                    collect(tab.getContent(), out);
                }
            }
        }
        if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null) {
            collect(((ScrollPane) node).getContent(), out);
        }
        if (node instanceof TitledPane && ((TitledPane) node).getContent() != null) {
            collect(((TitledPane) node).getContent(), out);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Object owner, String name) throws Exception {
        // getDeclaredField only sees fields declared on that exact class. The loop therefore
        // climbs the superclasses until one declares the name, and fails only after Object.
        // setAccessible allows private fields to be read, and a wrong expected type shows up as a
        // ClassCastException at the caller.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
