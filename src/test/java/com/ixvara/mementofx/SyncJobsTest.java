/*
 * Runs two copies of the program against one server: this JVM signed in as a paid account, and an
 * OtherFolder in a second JVM signed in as a team account that this one grants rights to. Tests
 * change data here through SyncFixture and push it, then drive the other folder with other.run
 * commands such as pull, entries, edit and comments, and compare their string replies with the
 * expected text. Pulling back here checks merging, file uploads, comments, revision history and
 * rights. The accounts and the other folder are set up once and shared by all tests, so each test
 * makes its own library to keep its data apart.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.email;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.SyncFixture.assertSynced;
import static com.ixvara.mementofx.SyncFixture.describe;
import static com.ixvara.mementofx.SyncFixture.entry;
import static com.ixvara.mementofx.SyncFixture.pull;
import static com.ixvara.mementofx.SyncFixture.push;
import static com.ixvara.mementofx.SyncFixture.set;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.droidbase.utils.MD5;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.EntryCommentsController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sync jobs between two program data folders on the stand-in server: this one signed in as a
 * paying user, the other ({@link OtherFolder}, a second JVM) as a member of that user's team.
 */
class SyncJobsTest {

    /**
     * Set once in the BeforeAll hook and shared by every test: the two logins and the handle on
     * the second JVM.
     */
    static String alice;
    static String bob;
    static OtherFolder other;

    /**
     * A fresh temporary folder per test for the files that are attached to entries.
     */
    @TempDir
    Path files;

    @BeforeAll
    static void twoDataFolders() throws Exception {
        // ready returns the server handle, and the account is marked paid on it before sign-in so
        // the program sees the paid plan.
        stubs.cloudserver.CloudServer cloud = ProgramDriver.ready();
        alice = ProgramDriver.account("sync");
        cloud.setPaid(alice, true);
        ProgramDriver.signedIn(alice);
        // The team login is derived from the first one, so each run's accounts are new.
        bob = "team" + alice;
        MementoAPI.GET.register(bob, PASSWORD, email(bob), true, "Bob Brown");
        // The second folder starts in its own JVM and signs in there as the team account.
        other = OtherFolder.signedIn(bob);
    }

    @AfterAll
    static void closeTheOtherFolder() throws Exception {
        // Shuts down the second JVM once all tests have run.
        other.close();
    }

    static LocalLibrary sharedLibrary(String title, String... fields) throws Exception {
        LocalLibrary library = SyncFixture.library(title, fields);
        // Each shared library gives the team account write and delete rights on all entries, so
        // its edits are accepted until a test narrows them.
        right(library, 1, 1);
        return library;
    }

    /** Bob's right on the library: write and delete 1 all entries, 2 his own. */
    static void right(LocalLibrary library, int write, int delete) throws Exception {
        // Read is always granted and creating entries is always allowed; only write and delete
        // vary, following the numbering in the comment above.
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = bob;
        right.mRead = 1;
        right.mWrite = write;
        right.mCreate = true;
        right.mDelete = delete;
        MementoAPI.GET.setRight(library.getUuid(), right);
    }

    @Test
    void changesPushedHereArePulledThere() throws Exception {
        LocalLibrary notes = sharedLibrary("Notes", "Title:ft_string", "Text:ft_string");
        String lib = notes.getUuid();
        Entry first = entry(notes, "Title", "First", "Text", "typed here");
        assertSynced(push(notes));
        // The first pull there replies "downloaded" because the library is new to that folder;
        // later pulls reply "pulled".
        assertEquals("downloaded", other.run("pull", lib));
        assertEquals("First(" + alice + ",0): Text=typed here", other.run("entries", lib));

        set(first, "Text", "edited here");
        assertSynced(push(notes));
        assertEquals("pulled", other.run("pull", lib));
        assertEquals("First(" + alice + ",0): Text=edited here", other.run("entries", lib));

        // Delete and Restore of the library view
        EntryOperationUtils.delete(Collections.singletonList(first), notes, false);
        assertSynced(push(notes));
        other.run("pull", lib);
        assertEquals("First(" + alice + ",1): Text=edited here", other.run("entries", lib));
        first.changeStatus(0);
        assertSynced(push(notes));
        other.run("pull", lib);
        assertEquals("First(" + alice + ",0): Text=edited here", other.run("entries", lib));

        // a field added in the library editor: the other side's pull meets the newer model first
        SyncFixture.addField(notes, "Place", "ft_string");
        set(SyncFixture.find(notes, "First"), "Place", "Rome");
        assertSynced(push(notes));
        // Before its pull the other side still has the two-field model at version 2; the pull
        // brings model version 3 with the new field and its value.
        assertEquals("Title, Text (model version 2)", other.run("fields", lib));
        assertEquals("pulled", other.run("pull", lib));
        assertEquals("Title, Text, Place (model version 3)", other.run("fields", lib));
        assertEquals("First(" + alice + ",0): Text=edited here, Place=Rome", other.run("entries", lib));
    }

    @Test
    void localFieldsNotPushedYetWinOverPulledOnes() throws Exception {
        LocalLibrary plans = sharedLibrary("Plans", "Title:ft_string", "Text:ft_string");
        Entry plan = entry(plans, "Title", "Plan", "Text", "first");
        assertSynced(push(plans));
        other.run("pull", plans.getUuid());
        // An empty reply means the other side's edit was accepted and pushed without errors.
        assertEquals("", other.run("edit", plans.getUuid(), "Plan", "Title", "Plan B", "Text", "theirs"));

        set(plan, "Text", "mine"); // stored here while offline: queued, not pushed
        assertSynced(pull(plans)); // the pull merges, then pushes what is queued
        // The merge keeps the other side's title, Plan B, and the Text that was stored here but
        // not yet pushed; the entry still belongs to the first account.
        assertEquals("Plan B(" + alice + ",0): Text=mine", describe(plans.getUuid()));
        other.run("pull", plans.getUuid());
        assertEquals("Plan B(" + alice + ",0): Text=mine", other.run("entries", plans.getUuid()));
    }

    @Test
    void filesAreUploadedAndOpenedThereFromTheCloud() throws Exception {
        LocalLibrary library = sharedLibrary("Files", "Title:ft_string", "Attachment:ft_file", "Photo:ft_img");
        File doc = files.resolve("notes.txt").toFile();
        Files.writeString(doc.toPath(), "hello from the first folder");
        File png = files.resolve("red.png").toFile();
        // A 40 by 30 image with one red pixel, written as PNG, so the photo is a real image file.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFF0000);
        ImageIO.write(image, "png", png);
        entry(library, "Title", "With files", "Attachment", doc.getPath(), "Photo", png.getPath());
        assertSynced(push(library));
        // An empty cloud files task list shows that every queued upload was done during the push.
        assertTrue(Database.DB.cloudFilesTasks().isEmpty(), "every file asked for was uploaded");

        other.run("pull", library.getUuid());
        String blob = "http://" + ProgramDriver.cloudHost() + "/blob?blob=";
        String attachment = other.run("file", library.getUuid(), "With files", "Attachment");
        assertTrue(attachment.startsWith(blob), attachment);
        // The reply there is the file's blob URL on the server followed by the MD5 of what it
        // downloaded, so a match with the original's MD5 proves the content arrived unchanged.
        assertTrue(attachment.endsWith(" " + MD5.getInstance().md5sum(doc)), attachment);
        String photo = other.run("file", library.getUuid(), "With files", "Photo");
        assertTrue(photo.startsWith(blob) && photo.endsWith(" " + MD5.getInstance().md5sum(png)), photo);

        // a file over the size limit is not taken
        File big = files.resolve("big.bin").toFile();
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // setLength makes the file one byte over the server profile's limit without writing
            // its content.
            out.setLength(MementoApp.app.getMementoServerProfile().maxOneFileSize + 1);
        }
        Entry entry = SyncFixture.find(library, "With files");
        EntryField field = SyncFixture.field(entry, "Attachment");
        Method addFile = FilesFieldControllerBase.class.getDeclaredMethod("addFile", EntryField.class, Pane.class, File.class);
        addFile.setAccessible(true);
        Pane pane = new Pane();
        // addFile is private and shows a modal message, so it is run through reflection and
        // runLater, leaving the test thread free to find that dialog by the file's name as title.
        Platform.runLater(() -> {
            try {
                addFile.invoke(field.getController(), field, pane, big);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        DialogPane refused = ProgramDriver.dialog("the size limit message", stage -> "big.bin".equals(stage.getTitle()));
        assertTrue(fx(refused::getContentText).contains("10 MB"));
        ProgramDriver.press(refused, ButtonType.OK);
        // After the refusal the pane has no children, so no file widget was added for the big
        // file.
        assertTrue(pane.getChildren().isEmpty());
    }

    /** The entry pane's comments and history (entry_comments.fxml) with an entry selected. */
    static EntryCommentsController commentsPane(LocalLibrary library, Entry entry, ObservableList<EntryCommentModel3> comments) throws Exception {
        // The view is shown in its own stage so its list cells are laid out; the entry is set only
        // after init, so the selection reaches the controller as a change of the property it was
        // given.
        return fx(() -> {
            FXMLLoaderHelper<EntryCommentsController> view = new FXMLLoaderHelper<>("/views/entry_comments.fxml");
            Stage stage = new Stage();
            stage.setScene(new Scene(view.getLayout(), 420, 700));
            stage.show();
            SimpleObjectProperty<Entry> selected = new SimpleObjectProperty<>();
            view.getController().init(library, selected, comments);
            selected.set(entry);
            return view.getController();
        });
    }

    /** Waits for the condition, checked on this thread. */
    static void eventually(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 200 ms for up to 20 seconds and then fails with what it was waiting for.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    /** The texts of the list's rows as shown (times left out), once it shows n rows. */
    static String rows(ListView<?> list, int n) throws Exception {
        // A one-element array carries the text out of the lambda, which cannot assign a local
        // variable.
        String[] shown = new String[1];
        waitUntil(n + " rows shown", () -> {
            // CSS and layout are applied first so the cells exist; only visible cells with an item
            // count, sorted by row index.
            list.applyCss();
            list.layout();
            List<ListCell<?>> cells = list.lookupAll(".list-cell").stream().map(c -> (ListCell<?>) c)
                    .filter(c -> c.getItem() != null && c.isVisible() && c.getParent().isVisible())
                    .sorted((a, b) -> Integer.compare(a.getIndex(), b.getIndex())).collect(Collectors.toList());
            // Each row's visible non-empty labels are joined with " | " and rows with line breaks,
            // while labels matching a digit, colon and two digits, such as a time, are dropped so
            // the text does not depend on when the test ran.
            shown[0] = cells.stream().map(c -> c.lookupAll(".label").stream().map(l -> (Labeled) l)
                            .filter(l -> l.isVisible() && l.getText() != null && !l.getText().isEmpty())
                            .map(Labeled::getText).filter(t -> !t.matches(".*\\d:\\d\\d.*")).collect(Collectors.joining(" | ")))
                    .collect(Collectors.joining("\n"));
            // The wait ends once exactly n rows are shown, and the text from that final pass is
            // returned.
            return cells.size() == n;
        });
        return shown[0];
    }

    @Test
    void commentsGoBothWaysWithUnreadMarksEditsAndDeletes() throws Exception {
        LocalLibrary library = sharedLibrary("Talks", "Title:ft_string");
        String lib = library.getUuid();
        Entry talk = entry(library, "Title", "Talk");
        assertSynced(push(library));
        other.run("pull", lib);

        ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();
        EntryCommentsController pane = commentsPane(library, talk, comments);
        Parent root = fx(() -> pane.commentsPane.getParent());
        fx(() -> {
            ((TextArea) root.lookup("#commentTextArea")).setText("Looks good");
            ((Button) root.lookup("#sendButton")).fire();
            return null;
        });
        // Sending is asynchronous, so the wait is for the library's comment cache to hold the one
        // comment.
        waitUntil("the comment sent", () -> LibrariesCommentsCache.GET.getLibraryComments(lib).size() == 1);

        other.run("pull", lib);
        assertEquals(alice + ": Looks good (unread)", other.run("comments", lib));
        // The read command there marks the comment read and returns it without the unread suffix.
        assertEquals(alice + ": Looks good", other.run("read", lib));
        other.run("comment", lib, "Talk", "Thanks");

        assertSynced(pull(library));
        fx(() -> comments.setAll(LibrariesCommentsCache.GET.getLibraryComments(lib)));
        // countEntryComments gives the entry's comment count and whether any is unread; Bob's
        // reply arrived by the pull and is unread until the comments are opened.
        assertEquals(2, (int) ModelUtils.countEntryComments(talk, comments).get1());
        assertTrue(ModelUtils.countEntryComments(talk, comments).get2(), "Bob's comment is unread here");
        fx(() -> {
            pane.openComments(null);
            return null;
        });
        assertFalse(ModelUtils.countEntryComments(talk, comments).get2());
        // The first account has no display name of its own, so its row shows the "User " name it
        // was registered with.
        assertEquals("User " + alice + " | Looks good\nBob Brown | Thanks", rows(pane.commentsListView, 2));
        assertEquals("2 comments", fx(() -> pane.openCommentsButton.getText()));

        // Edit and Delete of one's own comment, from its context menu
        ListCell<?> mine = fx(() -> pane.commentsListView.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
                .filter(c -> c.getIndex() == 0 && c.getParent().isVisible()).findFirst().orElseThrow());
        // On the other account's row the first menu item, Edit, is disabled.
        assertEquals(Collections.singletonList(true), fx(() -> pane.commentsListView.lookupAll(".list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getIndex() == 1 && c.getParent().isVisible())
                .map(c -> c.getContextMenu().getItems().get(0).isDisable()).collect(Collectors.toList())), "Bob's comment is his to edit");
        Platform.runLater(() -> mine.getContextMenu().getItems().get(0).fire());
        DialogPane edit = ProgramDriver.dialog("edit");
        fx(() -> {
            ((TextArea) edit.lookup(".text-area")).setText("Looks very good");
            return null;
        });
        ProgramDriver.press(edit, ButtonType.OK);
        // Each poll runs a pull there before reading its comments, so the loop ends once the
        // edited text has reached the other folder.
        eventually("the edit pulled there", () -> other.run("pull", lib) != null && other.run("comments", lib).startsWith(alice + ": Looks very good"));

        Platform.runLater(() -> mine.getContextMenu().getItems().get(1).fire());
        ProgramDriver.press(ProgramDriver.dialog("delete"), ButtonType.OK);
        // After the delete the other folder's oldest comment is the team account's reply.
        eventually("the delete pulled there", () -> other.run("pull", lib) != null && other.run("comments", lib).startsWith(bob + ": Thanks"));
        assertSynced(pull(library));
        // The cache here still counts the deleted comment until the next pull reloads the
        // library's comments.
        assertEquals(1, LibrariesCommentsCache.GET.getEntryComments(lib, talk.getUUID()).size(), "the deleted comment is left out here after the next load");
    }

    @Test
    void historyListsRevisionsShowsOneAndRevertsToIt() throws Exception {
        LocalLibrary library = sharedLibrary("Drafts", "Title:ft_string", "Text:ft_string");
        // Three revisions arise in order: created with "one" here, changed to "two" here, then to
        // "three" by the other account and pulled.
        Entry draft = entry(library, "Title", "Draft", "Text", "one");
        assertSynced(push(library));
        set(draft, "Text", "two");
        assertSynced(push(library));
        other.run("pull", library.getUuid());
        other.run("edit", library.getUuid(), "Draft", "Text", "three");
        assertSynced(pull(library));
        Entry now = SyncFixture.find(library, "Draft");

        EntryCommentsController pane = commentsPane(library, now, FXCollections.observableArrayList());
        fx(() -> {
            pane.openHistory(null);
            return null;
        });
        waitUntil("three revisions", () -> pane.historyListView.getItems().size() == 3);
        // The history lists the newest revision first, marked as current, and the creation last.
        assertEquals(bob + " changed 1 field | " + CommonStrings.getString("revision.current") + "\n"
                + alice + " changed 1 field\n" + alice + " created the entry", rows(pane.historyListView, 3));
        // The revision limit notice shows exactly when the program runs as the lite edition.
        assertEquals(MementoApp.app.isLite(), (boolean) fx(() -> pane.revisionLimit.isVisible()));

        List<EntryRevision> revisions = fx(() -> pane.historyListView.getItems());
        assertEquals("three", SyncFixture.field(revisions.get(0).getEntry(), "Text").getStringValue());
        assertEquals("two", SyncFixture.field(revisions.get(1).getEntry(), "Text").getStringValue());
        assertEquals("one", SyncFixture.field(revisions.get(2).getEntry(), "Text").getStringValue());
        fx(() -> {
            // Index 2 is the oldest revision, with Text "one", and selecting it puts that revision
            // on display.
            pane.historyListView.getSelectionModel().select(2);
            return null;
        });
        assertTrue(fx(() -> pane.isVisibleRevision().get()), "an earlier revision on display");

        // Restore this version (the revision toolbar's button)
        assertSynced(SyncFixture.sync(library.getUuid(), () -> EntryOperationUtils.revert(pane.currentRevision().get())));
        other.run("pull", library.getUuid());
        assertEquals("Draft(" + alice + ",0): Text=one", other.run("entries", library.getUuid()));
    }

    @Test
    void teamMembersAreListedAndTheirEntriesRefusedWhenTheirRightShrinks() throws Exception {
        LocalLibrary library = sharedLibrary("Team", "Title:ft_string");
        String lib = library.getUuid();
        entry(library, "Title", "Ours");
        assertSynced(push(library));
        other.run("pull", lib);
        // An empty reply means the other account's new entry was created and pushed without
        // errors.
        assertEquals("", other.run("add", lib, "Title", "Bob's"));

        assertSynced(pull(library));
        assertEquals("Bob's(" + bob + ",0): ; Ours(" + alice + ",0): ", describe(lib));
        // After the pull both accounts are listed as users of the library, and the team account's
        // display name is known here.
        assertEquals(Set.of(alice, bob), Database.DB.librariesUsers().get(lib).getUsers());
        assertEquals("Bob Brown", Database.DB.getUserProfile(bob).getDisplayName());
        other.run("pull", lib);
        // The other folder lists each member as login=display name after its own pull.
        assertEquals(alice + "=User " + alice + ", " + bob + "=Bob Brown", other.run("team", lib));

        // Bob may now change only his own entries; his program has not pulled since
        right(library, 2, 2);
        String refused = CommonStrings.getString("sync_error.no_write_right");
        // Editing the first account's entry there replies only with the errors heading; the
        // console command gives the detail for the entry, named by its new title Theirs.
        assertEquals(CommonStrings.getString("errors"), other.run("edit", lib, "Ours", "Title", "Theirs"));
        assertEquals(CommonStrings.getString("errors") + ": Theirs : " + refused + ".", other.run("console"));
        // The console command with "ignore" is expected to reply with the errors heading alone,
        // with no entry listed after it.
        assertEquals(CommonStrings.getString("errors") + ": ", other.run("console", "ignore"));
        assertEquals("pulled", other.run("pull", lib));
        assertSynced(pull(library));
        // The refused edit never reached the server, so after both pulls the entries here are
        // unchanged.
        assertEquals("Bob's(" + bob + ",0): ; Ours(" + alice + ",0): ", describe(lib));
    }
}
