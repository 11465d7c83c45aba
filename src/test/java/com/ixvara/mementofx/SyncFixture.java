/*
 * Sets up libraries, fields, entries and comments the way the program itself does, and runs its
 * sync services until they finish, for tests in either data folder's JVM. Library creation uploads
 * the library, numbers and stores its field models locally, then pushes the model; entry helpers
 * store values and leave them queued for a push. push, pull and sync subscribe a Waiter on the
 * program's event bus and block until the first non-progress LibraryOperationEvent for that
 * library arrives, which assertSynced treats as success only when its text is empty. describe and
 * comments turn local state into short strings that tests compare across the two folders. Every
 * helper needs a signed-in MementoAPI session.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPushCommand3.PushAttr.LibraryModelContainer;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.controllers.SendCommentController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleObjectProperty;

import net.engio.mbassy.listener.Handler;

/**
 * Libraries, entries and sync runs made the way the program makes them, in whichever program data
 * folder the JVM runs (this one, or the second one of {@link OtherFolder}).
 */
public final class SyncFixture {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SyncFixture() {
    }

    /** A library uploaded with its fields pushed ("Title:ft_string", ...; the first one is the title). */
    static LocalLibrary library(String title, String... fields) throws Exception {
        // Each spec is split at the colon into a title and a field-type code for
        // FieldControllerBase; a spec without a colon fails with an index error, and a title
        // containing a colon would be cut short.
        List<FieldTemplate> templates = new ArrayList<>();
        for (String field : fields) {
            String[] spec = field.split(":");
            templates.add(new FieldTemplate(MyUUIDGenerator.generate(), spec[0], FieldControllerBase.getController(spec[1]), null));
        }
        return library(title, templates);
    }

    /** A library uploaded with these fields pushed, numbered in this order; the first one is the title. */
    static LocalLibrary library(String title, List<FieldTemplate> fields) throws Exception {
        // One locally generated UUID serves as both the server's library id and the local record's
        // key.
        String uuid = MyUUIDGenerator.generate();
        LocalLibrary library = new LocalLibrary(uuid, MementoAPI.GET.getUserName(), "nova:check.png");
        library.setTitle(title);
        // The model version returned by the upload is stored on the local library before the field
        // model is pushed against it.
        library.setModelVersion(MementoAPI.GET.uploadLibrary(new UploadLibrary(uuid, title, library.getIconId(), 0xFF2DAFA7, 23)).getModelVersion());
        LibraryModelContainer model = new LibraryModelContainer(23);
        // Fields are numbered from 1 in list order, with the same value for number and order; for
        // example the specs Title and Text become fields 1 and 2, and only field 1 is marked as
        // the title field.
        for (int n = 1; n <= fields.size(); n++) {
            FieldTemplate field = fields.get(n - 1);
            field.setLibUUID(uuid);
            field.setNumber(n);
            field.setOrder(n);
            if (n == 1) {
                field.setUsage(FieldUsage.USAGE_IN_TITLE);
            }
            FieldTemplateModel3 fieldModel = field.createModel();
            model.addField(fieldModel);
            // The field models are put into the local field store before the push, keyed by their
            // template UUID, so the push and later entries find them.
            Database.DB.fields(uuid).put(fieldModel.mTemplateUUID, fieldModel);
        }
        library.persist();
        // The template cache is invalidated after the library is saved, so ModelUtils.getFields
        // reads the fields that were just stored.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(uuid);
        // The model push must end with an empty status text, or the setup fails at once.
        assertSynced(sync(uuid, () -> new PushModelService(library).start(model)));
        // The library is read back from the database so the caller gets the record as stored after
        // the push, not the object built above.
        return Database.DB.libraries().get(uuid);
    }

    /** The library shown in the main window's tree, as the library editor shows a new one. */
    static LocalLibrary listed(LocalLibrary library) throws Exception {
        // post(...).now() delivers the event on the FX thread; the wait then covers the main
        // window making the library active.
        fx(() -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(true)).now());
        waitUntil(library.getTitle() + " listed", () -> MementoApp.isActiveLibrary(library.getUuid()));
        return library;
    }

    /** A field added the way the library editor adds one: stored, then pushed as a model change. */
    static void addField(LocalLibrary library, String title, String code) throws Exception {
        FieldTemplate field = new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(code), library.getUuid());
        // The new field gets the next free number, the current field count plus one, so a library
        // with Title and Text gives the new field number 3.
        field.setNumber(ModelUtils.getFields(library.getUuid()).size() + 1);
        field.setOrder(field.getNumber());
        FieldTemplateModel3 fieldModel = field.createModel();
        Database.DB.fields(library.getUuid()).put(fieldModel.mTemplateUUID, fieldModel);
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
        // Only the new field goes into the pushed model container, after it was stored locally and
        // the template cache was cleared.
        assertSynced(sync(library.getUuid(), () -> new PushModelService(library).start(new LibraryModelContainer(23).addField(fieldModel))));
    }

    static Entry entry(LocalLibrary library, String... titlesAndValues) throws Exception {
        // The entry is built empty from the library's current fields, so a field added with
        // addField is already part of it.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        set(entry, titlesAndValues);
        return entry;
    }

    /** Field title, value, ...: strings (file fields: a path), stored and queued for the push. */
    static void set(Entry entry, String... titlesAndValues) throws Exception {
        // Arguments come in title and value pairs; an odd count fails with an index error on the
        // missing value.
        for (int i = 0; i < titlesAndValues.length; i += 2) {
            EntryField field = field(entry, titlesAndValues[i]);
            if (field.getController() instanceof FilesFieldControllerBase) {
                // what the card editor's save does with a chosen file: a copy in local storage
                FilesFieldControllerBase files = (FilesFieldControllerBase) field.getController();
                // The file is handed to the controller's private saveURI through reflection, with
                // the URI the controller customizes for saving.
                Method save = com.ixvara.mementofx.fields.FieldControllerURIBase.class.getDeclaredMethod("saveURI", EntryField.class, Stream.class);
                save.setAccessible(true);
                save.invoke(files, field, Stream.of(files.customizeURIForSave(field, new File(titlesAndValues[i + 1]).toURI())));
            } else {
                field.getContent().setStringContent(titlesAndValues[i + 1]);
            }
        }
        // The entry is saved once after every field is set, which stores it and leaves the change
        // queued for the next push.
        entry.persist();
    }

    static EntryField field(Entry entry, String title) {
        // The first field whose template title matches exactly is returned; a missing title throws
        // NoSuchElementException.
        return entry.getFields().stream().filter(f -> f.getTemplate().getTitle().equals(title)).findFirst().orElseThrow();
    }

    static Entry find(LocalLibrary library, String title) {
        // Entries are rebuilt from the stored models on every call, so the result reflects the
        // database after the latest pull, and a missing title fails with its name in the message.
        return ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), ModelUtils.getFields(library.getUuid()), 0, library.getUuid())
                .stream().filter(e -> title.equals(e.getTitle())).findFirst().orElseThrow(() -> new AssertionError("no entry " + title));
    }

    static LibraryOperationEvent push(LocalLibrary library) throws Exception {
        // Both wrappers start their service inside sync, so they return only after that library's
        // sync has ended.
        return sync(library.getUuid(), () -> new PushEntriesService(library).start());
    }

    static LibraryOperationEvent pull(LocalLibrary library) throws Exception {
        return sync(library.getUuid(), () -> new PullEntriesService(library).start());
    }

    static void assertSynced(LibraryOperationEvent event) {
        // Any non-empty text is the status bar's message and fails the test with it.
        if (!event.getText().isEmpty()) {
            throw new AssertionError("sync ended with: " + event.getText());
        }
    }

    /**
     * Runs the action on the FX thread and gives the library's first status after it that is no
     * longer progress: empty text when the sync it started completed, else what the status bar shows.
     */
    static LibraryOperationEvent sync(String libUUID, Runnable onFxThread) throws Exception {
        // The waiter is subscribed before the action runs so a quick result is not missed, and
        // unsubscribed in finally so waiters never pile up on the bus; after 60 seconds get throws
        // a TimeoutException.
        Waiter waiter = new Waiter(libUUID);
        MementoApp.app.getEventBus().subscribe(waiter);
        try {
            fx(() -> {
                onFxThread.run();
                return null;
            });
            return waiter.done.get(60, TimeUnit.SECONDS);
        } finally {
            MementoApp.app.getEventBus().unsubscribe(waiter);
        }
    }

    /**
     * The event bus's listener for one library's sync status, completed by the first finished
     * status.
     */
    public static class Waiter {
        private final String libUUID;
        final CompletableFuture<LibraryOperationEvent> done = new CompletableFuture<>();

        Waiter(String libUUID) {
            this.libUUID = libUUID;
        }

        @Handler
        public void onStatus(LibraryOperationEvent event) {
            // Events of other libraries and progress updates are skipped; CompletableFuture
            // ignores every complete after the first, so later statuses cannot change the result.
            if (event.getLibUUID().equals(libUUID) && !event.isProgress()) {
                done.complete(event);
            }
        }
    }

    /** The library's entries in this data folder, by title: "title(author,status): field=value, ...". */
    static String describe(String libUUID) {
        // Entries are rebuilt from their stored models, sorted by title and joined with "; ";
        // title fields and empty values are left out of the field list, so a title-only entry ends
        // in ": ", as in "Ours(login,0): ".
        return Database.DB.entries(libUUID).values().stream()
                .map(m -> Entry.create(m, ModelUtils.getFields(libUUID), libUUID))
                .sorted(Comparator.comparing(Entry::getTitle))
                .map(e -> e.getTitle() + "(" + e.getAuthor() + "," + statusOf(libUUID, e.getUUID()) + "): " + e.getFields().stream()
                        .filter(f -> !f.isEmptyValue() && f.getTemplate().getUsage() != FieldUsage.USAGE_IN_TITLE)
                        .map(f -> f.getTemplate().getTitle() + "=" + f.getStringValue()).collect(Collectors.joining(", ")))
                .collect(Collectors.joining("; "));
    }

    /**
     * The status comes from the stored model itself; after a delete the tests expect 1, and after
     * a restore 0.
     */
    private static int statusOf(String libUUID, String entryUUID) {
        EntryModel3 model = Database.DB.entries(libUUID).get(entryUUID);
        return model.getStatus();
    }

    /** Sends a comment through the program's comment input (send_comment.fxml); entry null: on the library. */
    static void comment(LocalLibrary library, Entry entry, String text) throws Exception {
        // The count taken before sending lets the wait detect exactly one new comment in the
        // library's cache.
        int before = LibrariesCommentsCache.GET.getLibraryComments(library.getUuid()).size();
        fx(() -> {
            FXMLLoaderHelper<SendCommentController> view = new FXMLLoaderHelper<>("/views/send_comment.fxml");
            // The real send_comment view and controller are used; a null entry in the property
            // makes it a comment on the library.
            view.getController().init(new SimpleObjectProperty<>(entry), library.getUuid());
            view.getController().commentTextArea.setText(text);
            view.getController().sendButton.fire();
            return null;
        });
        waitUntil("the comment sent", () -> LibrariesCommentsCache.GET.getLibraryComments(library.getUuid()).size() == before + 1);
    }

    /** "author: message (unread)" for each comment of the library in this data folder, oldest first. */
    static String comments(String libUUID) {
        // Comments are ordered by creation time, and any id missing from the library's read
        // comment ids gets an "(unread)" suffix.
        return LibrariesCommentsCache.GET.getLibraryComments(libUUID).stream()
                .sorted(Comparator.comparingLong((EntryCommentModel3 c) -> c.createTime))
                .map(c -> c.author + ": " + c.message + (Database.DB.getReadCommentIds(libUUID).contains(c.id) ? "" : " (unread)"))
                .collect(Collectors.joining("; "));
    }
}
