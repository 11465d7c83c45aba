/*
 * Helpers shared by the CSV and report tests. signedInPaid has to run first, because create
 * uploads the library through MementoAPI.GET and takes its user name. create builds a library from
 * the templates that a callback makes for its UUID, pushes it and waits until it is active. entry,
 * entries and run then work on that library. Fields are looked up by title, so titles must be
 * unique within a library.
 */
package com.ixvara.mementofx.csv;

import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.ProgramDriver;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.concurrent.Worker;

/**
 * Libraries and entries for the CSV and report tests, made as the program makes them: a paid
 * account on the stand-in cloud server, libraries uploaded with their fields as the library editor
 * saves a new one, entries filled through the fields' CSV parsers.
 */
public final class TestLibraries {

    private TestLibraries() {
    }

    /** Signs in a new account on the paid plan (the free plan has the lite edition). */
    public static String signedInPaid(String prefix) throws Exception {
        stubs.cloudserver.CloudServer cloud = ProgramDriver.ready();
        String login = ProgramDriver.account(prefix);
        cloud.setPaid(login, true);
        ProgramDriver.signedIn(login);
        return login;
    }

    public static FieldTemplate field(String libUUID, String title, String typeCode) {
        // Every call makes a new UUID, so two calls with the same title give two different fields.
        return new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(typeCode), libUUID);
    }

    /**
     * Saves the titles as choice items in the given order. The template's controller must be a
     * ChoiceFieldControllerBase, or the cast fails.
     */
    public static FieldTemplate choices(FieldTemplate template, String... titles) {
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        for (String title : titles) {
            items.create(title);
        }
        ((ChoiceFieldControllerBase) template.getController()).saveItems(template, items.originalList(), false, false);
        return template;
    }

    /** Uploads a new library with these fields (numbered in order) and pushes its model. */
    public static LocalLibrary create(String title, Function<String, List<FieldTemplate>> fields) throws Exception {
        String uuid = MyUUIDGenerator.generate();
        LocalLibrary library = new LocalLibrary(uuid, MementoAPI.GET.getUserName(), "nova:check.png");
        library.setTitle(title);
        MementoUploadLibraryCommand3.UploadLibraryResult result = MementoAPI.GET.uploadLibrary(
                new MementoUploadLibraryCommand3.UploadLibrary(uuid, title, library.getIconId(), 0xFF2DAFA7, 23));
        // The model version returned by the upload is set on the library before it is persisted.
        library.setModelVersion(result.getModelVersion());
        MementoPushCommand3.PushAttr.LibraryModelContainer container = new MementoPushCommand3.PushAttr.LibraryModelContainer(23);
        Map<String, FieldTemplateModel3> stored = Database.DB.fields(uuid);
        // Numbering starts at 1 and sets both number and order, so the order of the callback's
        // list becomes the field order.
        int number = 1;
        for (FieldTemplate t : fields.apply(uuid)) {
            t.setNumber(number);
            t.setOrder(number++);
            FieldTemplateModel3 model = t.createModel();
            container.addField(model);
            // Each model goes into the container to be pushed and also into this library's local
            // fields map, where ModelUtils.getFields looks for templates.
            stored.put(model.mTemplateUUID, model);
        }
        container.setOptions(library.getOptions());
        library.persist();
        // Clears any cached templates for this UUID, so later lookups read the fields just stored.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(uuid);
        // Queues the container as a model commit. The push service started below sends it, and the
        // wait ends once this library's queue is empty.
        Database.DB.putModelCloudCommit(uuid, container);
        Database.DB.commit();
        fx(() -> {
            new PushModelService(library).start();
            return null;
        });
        ProgramDriver.waitUntil("the model of " + title + " pushed", () -> Database.DB.modelCloudCommits(uuid).isEmpty());
        // as the library editor announces a new library: the main window lists it among the active ones
        fx(() -> {
            MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true).setNewLibrary(true)).now();
            return null;
        });
        ProgramDriver.waitUntil(title + " active", () -> MementoApp.isActiveLibrary(uuid));
        // Returns the library read back from the database, not the object built above.
        return Database.DB.libraries().get(uuid);
    }

    public static FieldTemplate field(LocalLibrary library, String title) {
        // If titles repeat, the first match wins; a missing title fails with an AssertionError
        // that names it.
        return ModelUtils.getFields(library.getUuid()).stream().filter(t -> t.getTitle().equals(title)).findFirst()
                .orElseThrow(() -> new AssertionError("no field " + title));
    }

    /** A new entry, its values (field title, text, ...) read by the fields' CSV parsers with their default options. */
    @SuppressWarnings("unchecked")
    public static Entry entry(LocalLibrary library, String... titlesAndTexts) throws Exception {
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // Reads the arguments in pairs, so it expects an even count; an odd count fails on the
        // last title with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titlesAndTexts.length; i += 2) {
            FieldTemplate t = field(library, titlesAndTexts[i]);
            IFieldParser parser = ((IImportedField) t.getController()).getFieldParser();
            parser.parse(entry.getField(t.getUuid()), titlesAndTexts[i + 1], parser.getDefaultParserOptions());
        }
        // Persisting also queues the new entry's fields for the push (see EntryStorageTest).
        entry.persist();
        return entry;
    }

    /** The library's active entries as stored. */
    public static List<Entry> entries(LocalLibrary library) {
        // Each call returns a new list, so callers can filter or hold it without touching the
        // stored entries.
        return new ArrayList<>(ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(),
                ModelUtils.getFields(library.getUuid()), 0, library.getUuid()));
    }

    /** Starts the service on the FX thread, as the dialogs do, and waits until it ends. */
    public static <T> T run(javafx.concurrent.Service<T> service) throws Exception {
        fx(() -> {
            service.start();
            return null;
        });
        // The wait ends only in SUCCEEDED or FAILED; the state, exception and value are then read
        // on the FX thread.
        ProgramDriver.waitUntil("the job", () -> service.getState() == Worker.State.SUCCEEDED || service.getState() == Worker.State.FAILED);
        // A failed job is rethrown as an AssertionError whose cause is the service's own
        // exception.
        Throwable failure = fx(() -> service.getState() == Worker.State.FAILED ? service.getException() : null);
        if (failure != null) {
            throw new AssertionError("the job failed", failure);
        }
        return fx(service::getValue);
    }
}
