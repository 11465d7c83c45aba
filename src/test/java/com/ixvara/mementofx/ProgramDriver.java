/*
 * Static helpers that let the UI tests run the program as a user would. ready starts the two local
 * servers once per JVM, points the program at the cloud one and returns it to a signed-out login
 * view; the other helpers find views, dialogs, menu items and buttons and fire them. Node reads
 * and writes are wrapped in TestApp.fx so they run on the FX thread, while waitUntil polls such a
 * check from the calling thread. Link and menu clicks are queued with Platform.runLater instead,
 * so a modal dialog they open cannot block the caller, which then finds that dialog with dialog().
 * cloud and web are shared static state that ready sets, so cloudHost and webUrl work only after
 * ready has run.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

import stubs.cloudserver.CloudServer;
import stubs.webservices.WebServices;

/**
 * Drives the started program as a user does, against the stand-in cloud server and web services,
 * both started once for all tests in this JVM. The program is pointed at the cloud server through
 * its own connection settings; the web services are its Google sign-in and, where a test sets
 * update_site, its update site.
 */
public final class ProgramDriver {

    /**
     * The password of every account made by account(), and the one signedIn types.
     */
    public static final String PASSWORD = "secret1";

    /**
     * Numbers new accounts so their logins are unique within this JVM, across all test classes.
     */
    private static final AtomicInteger accounts = new AtomicInteger();
    private static CloudServer cloud;
    private static WebServices web;

    private ProgramDriver() {
    }

    /** The program on the login view, signed out, talking to the stand-in cloud server. */
    public static synchronized CloudServer ready() throws Exception {
        // The database is set up on every call. The method is synchronized so that two callers
        // cannot both start the servers.
        TestApp.database();
        // The servers start only on the first call. Port 0 lets each one pick a free port, which
        // cloudHost and webUrl read back.
        if (cloud == null) {
            Path data = Files.createTempDirectory("stand-ins");
            web = WebServices.start(0, data.resolve("web-services"));
            // The web services start first because their URL goes into these properties, and both
            // properties are set before the cloud server starts.
            System.setProperty("stub.cloud.google_tokeninfo", webUrl() + "/tokeninfo");
            System.setProperty("google_sign_in_url", webUrl());
            cloud = CloudServer.start(0, data.resolve("cloud-server"));
            // The servers outlive every single test, so a shutdown hook stops both and deletes
            // their data folder when the JVM ends.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                cloud.stop();
                web.stop();
                FileUtils.deleteQuietly(data.toFile());
            }));
        }
        // Every call, not only the first, points the program at the local cloud server again,
        // because a test may change the connection settings.
        fx(() -> {
            MementoClientSettings settings = new MementoClientSettings(MementoApp.app.getUserConfig());
            settings.privateServer.set(true);
            settings.privateServerHost.set(cloudHost());
            settings.save();
            return null;
        });
        signedOut();
        return cloud;
    }

    public static String cloudHost() {
        return "127.0.0.1:" + cloud.getPort();
    }

    public static String webUrl() {
        return "http://127.0.0.1:" + web.getPort();
    }

    /** Back to a fresh login view: other windows closed, nobody signed in, no saved password. */
    public static void signedOut() throws Exception {
        fx(() -> {
            // The window list is copied first because hiding a window changes Window.getWindows()
            // while it is being iterated.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window != MementoApp.app.getMainStage()) {
                    window.hide();
                }
            }
            // pass and save_pass are removed and committed before gotoLogin, so the login view
            // cannot sign in by itself with a remembered password.
            Database.DB.mainOptionsString().remove("pass");
            Database.DB.mainOptionsString().remove("save_pass");
            Database.DB.commit();
            MementoApp.app.gotoLogin();
            MementoAPI.GET.logout();
            return null;
        });
    }

    /** A new account on the stand-in: login "prefix" + a number, password PASSWORD. */
    public static String account(String prefix) throws Exception {
        // incrementAndGet makes the first login prefix1, the next prefix2, and so on. The account
        // is registered directly through the API, not through the form.
        String login = prefix + accounts.incrementAndGet();
        MementoAPI.GET.register(login, PASSWORD, email(login), false, "User " + login);
        return login;
    }

    public static String email(String login) {
        return login + "@example.org";
    }

    // ---- views

    public static Parent root() throws Exception {
        return fx(() -> MementoApp.app.getMainStage().getScene().getRoot());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Parent parent, String selector) throws Exception {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller
        // rather than here.
        return fx(() -> (T) parent.lookup(selector));
    }

    public static Parent waitForLogin() throws Exception {
        // The login view is recognized by #userField and the main window by #librariesTree, each
        // looked up in the main stage's current root.
        waitUntil("the login view", () -> MementoApp.app.getMainStage().getScene().getRoot().lookup("#userField") != null);
        return root();
    }

    public static Parent waitForMain() throws Exception {
        waitUntil("the main window", () -> MementoApp.app.getMainStage().getScene().getRoot().lookup("#librariesTree") != null);
        return root();
    }

    /** Types the account into the login view and presses Sign in. */
    public static void signIn(String login, String password, boolean remember) throws Exception {
        // Waits for the login view, then sets both fields and the remember box and fires the login
        // button in one FX call. It does not wait for the result.
        Parent login0 = waitForLogin();
        fx(() -> {
            ((TextField) login0.lookup("#userField")).setText(login);
            ((TextField) login0.lookup("#passwordField")).setText(password);
            ((CheckBox) login0.lookup("#remember")).setSelected(remember);
            ((Button) login0.lookup("#login")).fire();
            return null;
        });
    }

    public static Parent signedIn(String login) throws Exception {
        signIn(login, PASSWORD, false);
        return waitForMain();
    }

    /** Fires the login view's link or button with this text key, without waiting for what it opens. */
    public static void clickLink(String key) throws Exception {
        // The link is found on the FX thread but fired later with runLater, so a modal dialog it
        // opens cannot block this call.
        ButtonBase link = fx(() -> (ButtonBase) labeled(MementoApp.app.getMainStage().getScene().getRoot(), key));
        Platform.runLater(link::fire);
    }

    /** A tool bar item or a node inside one, found even when it stands in the tool bar's overflow menu. */
    public static Node toolItem(Parent root, String id) {
        // Matches either an item with this id or the first node with this id inside an item;
        // throws NoSuchElementException when nothing matches.
        return root.lookupAll(".tool-bar").stream().flatMap(b -> ((javafx.scene.control.ToolBar) b).getItems().stream())
                .map(n -> id.equals(n.getId()) ? n : n.lookup("#" + id)).filter(n -> n != null).findFirst().orElseThrow();
    }

    public static Labeled labeled(Parent parent, String key) {
        // The key is resolved to its shown text, so the search follows the program's current
        // language.
        String text = CommonStrings.getString(key);
        // Tool bar items that do not fit stand in the overflow menu, outside the scene graph.
        Stream<Node> toolItems = parent.lookupAll(".tool-bar").stream()
                .flatMap(b -> ((javafx.scene.control.ToolBar) b).getItems().stream()).flatMap(n -> n.lookupAll("*").stream());
        // Scene nodes are searched before overflow items, so a node found in both places is
        // returned from the scene. No match raises an AssertionError that names the text.
        return Stream.concat(parent.lookupAll("*").stream(), toolItems).filter(n -> n instanceof Labeled).map(n -> (Labeled) n)
                .filter(l -> text.equals(l.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("nothing shows '" + text + "'"));
    }

    /** Fires the main window's menu item with this text key, without waiting for what it opens. */
    public static void clickMenu(String key) throws Exception {
        MenuItem item = fx(() -> menuItem(key));
        // Deferred like clickLink: the item fires later on the FX thread.
        Platform.runLater(item::fire);
    }

    /** On the FX thread. */
    public static MenuItem menuItem(String key) {
        String text = CommonStrings.getString(key);
        // Uses the first .menu-bar in the main stage's root, and flattens its menus and sub-menus
        // so a key can name an entry at any depth.
        MenuBar bar = (MenuBar) MementoApp.app.getMainStage().getScene().getRoot().lookup(".menu-bar");
        List<MenuItem> items = new ArrayList<>();
        bar.getMenus().forEach(m -> collect(m, items));
        return items.stream().filter(i -> text.equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item '" + text + "'"));
    }

    private static void collect(Menu menu, List<MenuItem> items) {
        // Menus themselves are added as well, so a menu's title can be matched as well as its
        // items.
        items.add(menu);
        for (MenuItem item : menu.getItems()) {
            if (item instanceof Menu) {
                collect((Menu) item, items);
            } else {
                items.add(item);
            }
        }
    }

    /** The dialog window with this title key, once it shows. */
    public static DialogPane dialog(String titleKey) throws Exception {
        String title = CommonStrings.getString(titleKey);
        // Matches on the window title, so when two dialogs share a title, the one
        // Window.getWindows() lists first is returned.
        return dialog("the dialog '" + title + "'", stage -> title.equals(stage.getTitle()));
    }

    public static DialogPane dialog(String what, Predicate<Stage> which) throws Exception {
        AtomicReference<DialogPane> found = new AtomicReference<>();
        waitUntil(what, () -> {
            for (Window window : Window.getWindows()) {
                // Only a showing Stage whose scene root is a DialogPane counts. The pane found
                // inside the polled check is passed out through the AtomicReference.
                if (window instanceof Stage && window.isShowing() && window.getScene().getRoot() instanceof DialogPane
                        && which.test((Stage) window)) {
                    found.set((DialogPane) window.getScene().getRoot());
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static boolean showing(DialogPane pane) throws Exception {
        // False once the pane has left its scene or its window is hidden, which is how the tests
        // see that a dialog has closed.
        return fx(() -> pane.getScene() != null && pane.getScene().getWindow() != null && pane.getScene().getWindow().isShowing());
    }

    public static void press(DialogPane pane, ButtonType type) throws Exception {
        fx(() -> {
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    /** Presses the dialog's button with this text key (buttons of the program's own types). */
    public static void press(DialogPane pane, String key) throws Exception {
        String text = CommonStrings.getString(key);
        fx(() -> {
            // Finds the button type by its shown text, for buttons the program labels itself, then
            // fires the button the pane made for it.
            ButtonType type = pane.getButtonTypes().stream().filter(t -> text.equals(t.getText())).findFirst()
                    .orElseThrow(() -> new AssertionError("no button '" + text + "'"));
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    public static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        fx(() -> {
            // Fires the first button type with this ButtonData; throws NoSuchElementException if
            // the dialog has none.
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    /** Sets text fields of a view: selector, text, selector, text, ... */
    public static void type(Parent parent, String... selectorsAndTexts) throws Exception {
        fx(() -> {
            // Arguments come in selector, text pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last selector.
            for (int i = 0; i < selectorsAndTexts.length; i += 2) {
                ((TextField) parent.lookup(selectorsAndTexts[i])).setText(selectorsAndTexts[i + 1]);
            }
            return null;
        });
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds from the first check. Each check runs on the FX thread, and
        // the loop sleeps 25 ms between checks so FX work can go on meanwhile.
        long end = System.currentTimeMillis() + 20_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                // The message names what was awaited, for example "timed out waiting for the login
                // view".
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }
}
