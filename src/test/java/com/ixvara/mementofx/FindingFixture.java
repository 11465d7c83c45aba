/*
 * Builds the data for the finding tests through the program's own model classes. A test signs in
 * with signedIn, then makes field templates with field, title and choices. It turns them into a
 * stored library with library and adds entries with entry, whose values go through set. push sends
 * the entries to the cloud server and blocks until no entry commits are left. template and entries
 * read the library back, and run and waitLong let the test thread start JavaFX work and poll it,
 * touching FX objects only through fx.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Worker;

/**
 * Libraries and entries for the finding jobs (filter, sort, group, search, calendar, map), made the
 * way the program makes them: the library uploaded and its fields pushed to the stand-in cloud
 * server, values put in through the field types' own parsers.
 */
final class FindingFixture {

    private FindingFixture() {
    }

    /** A new signed-in account (on the paid plan when asked) with the main window open. */
    static String signedIn(boolean paid) throws Exception {
        // ready gives the cloud server handle, which is needed only to switch the fresh account to
        // the paid plan before it signs in.
        stubs.cloudserver.CloudServer cloud = ProgramDriver.ready();
        String login = ProgramDriver.account("find");
        if (paid) {
            cloud.setPaid(login, true);
        }
        ProgramDriver.signedIn(login);
        return login;
    }

    static FieldTemplate field(String title, String code) {
        // Each call gets a fresh UUID, so two templates with the same title are still distinct
        // fields; the type code picks the field controller, e.g. "ft_int" or "ft_date_time".
        return new FieldTemplate(MyUUIDGenerator.generate(), title, FieldControllerBase.getController(code), null);
    }

    /** A field whose value is the entry's title. */
    static FieldTemplate title(String title) {
        FieldTemplate template = field(title, "ft_string");
        template.setUsage(FieldUsage.USAGE_IN_TITLE);
        return template;
    }

    /**
     * The template's controller must be a choice controller or the cast below throws; each title
     * becomes one item, in the given order.
     */
    static FieldTemplate choices(FieldTemplate template, String... titles) {
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        for (String title : titles) {
            items.create(title);
        }
        ((ChoiceFieldControllerBase) template.getController()).saveItems(template, items.originalList(), false, false);
        return template;
    }

    static LocalLibrary library(String title, FieldTemplate... fields) throws Exception {
        return SyncFixture.listed(SyncFixture.library(title, Arrays.asList(fields)));
    }

    /** A stored entry: field title, value, ... (date-times as ISO local date-times). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Entry entry(LocalLibrary library, String... titlesAndValues) throws Exception {
        // The entry is built from the library's stored fields, so the library must already exist;
        // it holds an empty value for every field until the pairs below fill it.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        // Arguments come in title/value pairs; an odd count makes the last i + 1 run off the
        // array, and a title with no matching field makes template throw.
        for (int i = 0; i < titlesAndValues.length; i += 2) {
            set(entry.getField(template(library, titlesAndValues[i]).getUuid()), titlesAndValues[i + 1]);
        }
        entry.persist();
        Thread.sleep(3); // entries made one after the other have distinct creation times
        return entry;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void set(EntryField field, String value) throws Exception {
        // Date fields take the ISO text (as made by FindingJobsTest.at, e.g. "…T18:00") read in
        // the system time zone; every other field type must implement IImportedField and parses
        // the text with its default parser options.
        if (field.getController() instanceof DateBaseFieldController) {
            ((DateBaseFieldController) field.getController()).saveDateValue(field,
                    Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant()));
        } else {
            IFieldParser parser = ((IImportedField) field.getController()).getFieldParser();
            parser.parse(field, value, parser.getDefaultParserOptions());
        }
    }

    static void push(LocalLibrary library) throws Exception {
        // The service is started on the FX thread; the wait below then polls the database, not the
        // service state.
        fx(() -> {
            new PushEntriesService(library).start();
            return null;
        });
        waitUntil("the entries of " + library.getTitle() + " pushed", () -> !Database.DB.isHaveEntriesCloudCommits(library.getUuid()));
    }

    static FieldTemplate template(LocalLibrary library, String title) {
        // The first field with exactly this title wins; an unknown title throws
        // NoSuchElementException.
        return ModelUtils.getFields(library.getUuid()).stream().filter(f -> f.getTitle().equals(title)).findFirst().orElseThrow();
    }

    static List<Entry> entries(LocalLibrary library) {
        return ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), ModelUtils.getFields(library.getUuid()), 0, library.getUuid());
    }

    /** Like ProgramDriver.waitUntil, for what may take long on a busy machine (a web view's first page). */
    static void waitLong(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Same polling as waitUntil but with a 90-second limit; the condition runs on the FX
        // thread every 50 ms.
        long end = System.currentTimeMillis() + 90_000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Runs the service (started on the FX thread) and gives its value. */
    static <T> T run(Service<T> service) throws Exception {
        fx(() -> {
            // restart, not start, so a service that has run before can be run again.
            service.restart();
            return null;
        });
        // A cancelled service never reaches either state, so this wait would time out.
        waitUntil("the service done", () -> service.getState() == Worker.State.SUCCEEDED || service.getState() == Worker.State.FAILED);
        // A failure is turned into an AssertionError carrying the service's exception, so the test
        // fails with that cause.
        if (fx(service::getException) != null) {
            throw new AssertionError(fx(service::getException));
        }
        return fx(service::getValue);
    }
}
