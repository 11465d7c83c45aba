/*
 * Each test starts with ProgramDriver.ready, keeps the returned cloud server and seeds accounts,
 * libraries, entries and shares through LibraryFixture.Client before signing in. It then drives
 * the main window through the library tree, its context menus and dialogs. It checks what the tree
 * and pages show, and also what the local database or the server holds afterwards. Steps that
 * trigger background work are followed by waitUntil, so the next click sees the finished result.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.LibraryFixture.children;
import static com.ixvara.mementofx.LibraryFixture.content;
import static com.ixvara.mementofx.LibraryFixture.contentNode;
import static com.ixvara.mementofx.LibraryFixture.contextMenu;
import static com.ixvara.mementofx.LibraryFixture.contextMenuItem;
import static com.ixvara.mementofx.LibraryFixture.download;
import static com.ixvara.mementofx.LibraryFixture.field;
import static com.ixvara.mementofx.LibraryFixture.item;
import static com.ixvara.mementofx.LibraryFixture.myLibraries;
import static com.ixvara.mementofx.LibraryFixture.select;
import static com.ixvara.mementofx.LibraryFixture.selected;
import static com.ixvara.mementofx.LibraryFixture.selectedTitle;
import static com.ixvara.mementofx.LibraryFixture.shows;
import static com.ixvara.mementofx.LibraryFixture.titleField;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.showing;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.type;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.mementofx.LibraryFixture.Client;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloudserver.CloudServer;

/**
 * The main window's library jobs around the tree, each from the sign-in against the stand-in cloud
 * server: the tree itself, groups, downloading a cloud library, opening one by its address, and an
 * encrypted library.
 */
class LibraryTreeJobsTest {

    /**
     * Kept so a test can switch an account's paid plan on and off.
     */
    private CloudServer cloud;

    @BeforeEach
    void signedOut() throws Exception {
        // ready returns the server the program talks to for this test.
        cloud = ProgramDriver.ready();
    }

    @Test
    void treeListsOwnSharedAndFrozenLibrariesAndRefreshes() throws Exception {
        Client phone = Client.account("tree");
        // These three libraries fill the free plan.
        for (String title : List.of("Recipes", "Books", "Authors")) {
            phone.library(title, titleField("Name"));
        }
        // The fourth library is created while the account is paid, then the plan is dropped,
        // leaving one library past the free plan's three.
        cloud.setPaid(phone.login, true);
        phone.library("Old notes", titleField("Note"));
        cloud.setPaid(phone.login, false);
        Client friend = Client.account("friend");
        String tasks = friend.library("Team tasks", titleField("Task"));
        friend.share(tasks, phone.login, 1, 1);

        Parent main = signedIn(phone.login);
        // The tree lists own libraries by title, not in creation order.
        assertEquals(List.of("Authors", "Books", "Old notes", "Recipes"), myLibraries());
        assertEquals(List.of("Team tasks"), shared());
        assertTrue(fx(() -> ((Label) main.lookup("#storageSpaceLabel")).getText()).contains("100 MB"));
        content("#welcomeTextLabel");
        fx(() -> {
            // The check reads node effects, so it runs on the JavaFX thread inside fx.
            assertTrue(grey(item("Old notes")), "a library past the free plan's three is frozen");
            assertFalse(grey(item("Recipes")));
            return null;
        });

        // Someone else's library: it can be opened, not changed.
        select("Team tasks");
        content("#libraryTitleLabel");
        fx(() -> {
            for (String key : List.of("edit", "copy", "delete", "library.move")) {
                assertFalse(contextMenuItem(key).isVisible(), key);
            }
            return null;
        });

        select("Old notes");
        // Selecting the frozen library shows a notice titled with its name; closing it returns the
        // selection to the own-libraries root.
        press(dialog("the frozen library's notice", s -> "Old notes".equals(s.getTitle())), ButtonType.CLOSE);
        waitUntil("back on the welcome page", () -> CommonStrings.getString("libraries.my").equals(selectedTitle()));

        // This library is shared only after sign-in, so it appears only once the refresh command
        // has run.
        String more = friend.library("Trips", titleField("Trip"));
        friend.share(more, phone.login, 1, 0);
        clickMenu("refresh");
        waitUntil("the newly shared library", () -> List.of("Team tasks", "Trips").equals(children(CommonStrings.getString("libraries.shared"))));
    }

    @Test
    void groupsAreCreatedFilledRenamedAndDeleted() throws Exception {
        Client phone = Client.account("groups");
        phone.library("Books", titleField("Title"));
        signedIn(phone.login);

        // The new group is selected, its page shows its name, and it is listed above the
        // libraries.
        clickMenu("groups.new");
        DialogPane name = dialog("groups.new");
        type(name, ".text-field", "Work");
        press(name, ButtonType.OK);
        Parent page = content("#libsGridView");
        assertTrue(fx(() -> shows(page, "Work")));
        assertEquals("Work", selected());
        assertEquals(List.of("Work", "Books"), myLibraries());

        // Books is downloaded and opened before its context menu is used to move it.
        download("Books");
        content("#entriesPane");
        contextMenu("Books", "library.move");
        DialogPane move = dialog("the move dialog", s -> s.getTitle().contains("Books"));
        fx(() -> {
            @SuppressWarnings("unchecked")
            TreeView<Object> groups = (TreeView<Object>) move.lookup(".tree-view");
            // The first child of the move dialog's tree root is the group to move into, here the
            // only group, Work.
            groups.getSelectionModel().select(groups.getRoot().getChildren().get(0));
            return null;
        });
        press(move, ButtonType.OK);
        // Moving Books under Work leaves only the group at the top of own libraries.
        waitUntil("Books in Work", () -> List.of("Books").equals(children("Work")));
        assertEquals(List.of("Work"), myLibraries());
        // The server's library row must point at the new group's id.
        long group = phone.post("get_libs3", LibraryFixture.json()).getAsJsonArray("libraries_groups").get(0).getAsJsonObject().get("id").getAsLong();
        assertEquals(group, phone.post("get_libs3", LibraryFixture.json()).getAsJsonArray("libraries").get(0).getAsJsonObject().get("group").getAsLong());

        contextMenu("Work", "edit");
        DialogPane rename = dialog("groups.rename");
        type(rename, ".text-field", "Projects");
        press(rename, ButtonType.OK);
        waitUntil("the group renamed", () -> item("Projects") != null);
        Parent renamed = content("#libsGridView");
        assertTrue(fx(() -> shows(renamed, "Projects")));

        // Deleting the group puts Books back under own libraries, and the group also goes from the
        // server's list.
        contextMenu("Projects", "delete");
        press(dialog("delete"), ButtonType.OK);
        waitUntil("Books back under my libraries", () -> List.of("Books").equals(children(CommonStrings.getString("libraries.my"))));
        waitUntil("the group deleted on the server", () -> phone.post("get_libs3", LibraryFixture.json()).getAsJsonArray("libraries_groups").size() == 0);
    }

    @Test
    void aCloudLibraryIsDownloadedWithItsLinkedLibraryAndDownloadedAgain() throws Exception {
        Client phone = Client.account("download");
        // Each entry array pairs field numbers with values; the returned ids of the Authors
        // entries feed the link field of Books.
        String authors = phone.library("Authors", titleField("Name"));
        List<String> writers = phone.entries(authors, new Object[]{1, "Frank Herbert"}, new Object[]{1, "Ursula Le Guin"});
        FieldTemplate link = field("Author", "ft_lib_entry");
        // The link field's content names the Authors library by uuid, which makes downloading
        // Books also download Authors.
        link.getContent().setStringContent(authors);
        String books = phone.library("Books", titleField("Title"), link);
        phone.entries(books, new Object[]{1, "Dune", 2, List.of(writers.get(0))}, new Object[]{1, "The Dispossessed", 2, List.of(writers.get(1))});
        signedIn(phone.login);

        select("Books");
        Parent page = content("#libraryTitleLabel");
        fx(() -> {
            assertEquals("Books", ((Label) page.lookup("#libraryTitleLabel")).getText());
            assertEquals(TextUtils.plural("entries.count", 2), ((Label) page.lookup("#libraryEntriesLabel")).getText());
            assertEquals(phone.login, ((Label) page.lookup("#ownerLabel")).getText());
            assertEquals(books, ((TextField) page.lookup("#uuidField")).getText());
            ((Button) page.lookup(".button")).fire();
            return null;
        });
        Parent library = content("#entriesPane");
        waitUntil("the entries listed", () -> shows(library, "Dune"));
        assertEquals(2, Database.DB.entries(books).size());
        // Authors was never opened, so its entries can only be there because Books links to it.
        assertEquals(2, Database.DB.entries(authors).size(), "the linked library comes with it");

        // The new entry exists only on the server until the redownload fetches it.
        phone.entries(books, new Object[]{1, "Solaris"});
        contextMenu("Books", "library.redownload");
        press(dialog("library.redownload"), ButtonType.OK);
        waitUntil("the new entry downloaded and listed", () -> shows(contentNode("#entriesPane"), "Solaris"));
        assertEquals(3, Database.DB.entries(books).size());

        // The welcome page lists the opened library under recent content, and its link selects it
        // again.
        select(CommonStrings.getString("libraries.my"));
        Parent welcome = content("#recentContentLayout");
        Hyperlink recent = fx(() -> (Hyperlink) welcome.lookup("#recentContentLayout #libraryTitle"));
        assertEquals("Books", fx(recent::getText));
        fx(() -> {
            recent.fire();
            return null;
        });
        waitUntil("Books opened from the welcome page", () -> "Books".equals(selectedTitle()));
    }

    @Test
    void aPublicLibraryIsOpenedByItsAddressAndDetached() throws Exception {
        Client owner = Client.account("public");
        String guide = owner.library("City guide", titleField("Place"));
        owner.entries(guide, new Object[]{1, "Old town"});
        // Only the guide is shared with all users; the diary is not, so its address ends with the
        // not-found label while the dialog stays open.
        owner.share(guide, "_all_memento_users_", 1, 0);
        String diary = owner.library("Diary", titleField("Day"));
        Client reader = Client.account("reader");
        signedIn(reader.login);

        clickMenu("main.menu.open_by_url");
        DialogPane open = dialog("library.open_by_url");
        type(open, "#url", "http://" + ProgramDriver.cloudHost() + "/lib/" + diary);
        press(open, ButtonType.OK);
        waitUntil("a library that is not public not found", () -> open.lookup("#notFoundLabel").isVisible());
        type(open, "#url", "http://" + ProgramDriver.cloudHost() + "/lib/" + guide);
        press(open, ButtonType.OK);
        // An opened address adds the library under public libraries and selects it.
        waitUntil("the library listed and selected", () -> List.of("City guide").equals(children(CommonStrings.getString("public_libraries")))
                && "City guide".equals(selectedTitle()));
        assertTrue(Database.DB.publicLibraries().containsKey(guide));
        // Opening the downloaded library starts a pull, which stores the library again when it ends.
        SyncFixture.Waiter pulled = new SyncFixture.Waiter(guide);
        MementoApp.app.getEventBus().subscribe(pulled);
        download("City guide");
        waitUntil("its entry listed", () -> shows(contentNode("#entriesPane"), "Old town"));
        pulled.done.get(60, TimeUnit.SECONDS);
        MementoApp.app.getEventBus().unsubscribe(pulled);

        // Detaching removes both the public-library record and the local library.
        contextMenu("City guide", "library.detach");
        press(dialog("library.detach"), ButtonType.OK);
        waitUntil("the library gone", () -> item("City guide") == null);
        assertFalse(Database.DB.publicLibraries().containsKey(guide));
        assertNull(Database.DB.libraries().get(guide));
    }

    @Test
    void anEncryptedLibraryOpensWithItsPasswordOnly() throws Exception {
        byte[] key = LibraryFixture.libraryKey();
        Client owner = Client.account("crypt");
        // The library key is wrapped with the password, and the entry values are encrypted with
        // the same key, as another client would write them.
        String secrets = owner.library("Secrets", LibraryFixture.keyString("open sesame", key), titleField("Site"), field("Login", "ft_string"));
        owner.entries(secrets, new Object[]{1, LibraryFixture.encrypt(key, "bank.example"), 2, LibraryFixture.encrypt(key, "carol")});
        Client user = Client.account("cryptuser");
        owner.share(secrets, user.login, 1, 1);
        signedIn(user.login);

        download("Secrets");
        // The password dialog is found as the window whose scene holds the password field.
        DialogPane password = dialog("the password dialog", s -> s.getScene().getRoot().lookup("#passField") != null);
        LocalLibrary stored = Database.DB.libraries().get(secrets);
        // Before a password is typed, the stored library is marked encrypted but its key is not
        // unlocked.
        assertTrue(stored.isEncrypted() && !stored.getLibKey().isRightCurrentPass());
        type(password, "#passField", "wrong");
        press(password, ButtonType.OK);
        // A wrong password shows the error and leaves the dialog open for another try.
        assertEquals(CommonStrings.getString("library.password.wrong"), fx(() -> ((Label) password.lookup("#errorLabel")).getText()));
        assertTrue(showing(password));
        type(password, "#passField", "open sesame");
        press(password, ButtonType.OK);

        Parent library = content("#entriesPane");
        waitUntil("the values in clear", () -> shows(library, "bank.example"));
        // Text encrypted by the program must decrypt with the fixture's key, and the result must
        // differ from the plain text.
        String typed = LibraryCryptManager.INSTANCE.getEncryptor(secrets).encrypt("typed here");
        assertNotEquals("typed here", typed);
        assertEquals("typed here", LibraryFixture.decrypt(key, typed), "the program writes the format other clients read");

        // Leaving the library and selecting it again opens it without asking for the password a
        // second time.
        select(CommonStrings.getString("libraries.my"));
        content("#welcomeTextLabel");
        select("Secrets");
        waitUntil("opened again without a password", () -> shows(contentNode("#entriesPane"), "bank.example"));
    }

    /**
     * Reads the shared branch's titles on the JavaFX thread.
     */
    private static List<String> shared() throws Exception {
        return fx(() -> children(CommonStrings.getString("libraries.shared")));
    }

    /**
     * A frozen library is drawn with its icon under a ColorAdjust of saturation -1, which removes
     * all colour.
     */
    private static boolean grey(TreeItem<Object> item) {
        ImageView icon = (ImageView) item.getGraphic();
        return icon.getEffect() instanceof ColorAdjust && ((ColorAdjust) icon.getEffect()).getSaturation() == -1;
    }
}
