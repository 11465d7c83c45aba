/*
 * Each test checks one library rule end to end: a model pushed to the cloud server and pulled
 * back, the refusal of a fourth own library on the free plan, and dependency and aggregation JSON
 * read back into working rules. The push and pull helpers start PushModelService and
 * PullModelService on the JavaFX thread through fx, then poll with waitUntil. Each test can
 * therefore treat a push or pull as finished before its next step. The model round trip depends on
 * that order: it pushes, deletes the local library, pulls, then pushes a change and pulls again.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.LibraryFixture.field;
import static com.ixvara.mementofx.LibraryFixture.titleField;
import static com.ixvara.mementofx.ProgramDriver.PASSWORD;
import static com.ixvara.mementofx.ProgramDriver.account;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.dialog;
import static com.ixvara.mementofx.ProgramDriver.press;
import static com.ixvara.mementofx.ProgramDriver.signedIn;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPushCommand3.PushAttr.LibraryModelContainer;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.mementofx.LibraryFixture.Client;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PullModelService;
import com.ixvara.mementofx.client.PushModelService;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the library jobs rest on: a library's model goes to the stand-in cloud server and
 * comes back unchanged, the free plan's limit of three libraries, and the dependency and
 * aggregation settings read back from the JSON other clients store.
 */
class LibraryRulesTest {

    /**
     * Runs before every test, so each one starts from the state ProgramDriver.ready sets up; the
     * returned server is not needed here.
     */
    @BeforeEach
    void signedOut() throws Exception {
        ProgramDriver.ready();
    }

    @Test
    void aModelPushedIsPulledBackUnchanged() throws Exception {
        // The account is signed in first because the library's owner is the signed-in user name
        // and both the upload and the pushes act as that user.
        MementoAPI.GET.auth(account("model"), PASSWORD);
        String uuid = MyUUIDGenerator.generate();
        LocalLibrary library = new LocalLibrary(uuid, MementoAPI.GET.getUserName(), "flat:book.png");
        library.setTitle("Everything");
        // The upload returns the model version the library starts at; push later waits for the
        // local version to rise above it.
        library.setModelVersion(MementoAPI.GET.uploadLibrary(new UploadLibrary(uuid, "Everything", "flat:book.png", 0xFF2DAFA7, 23)).getModelVersion());
        List<FieldTemplate> fields = new ArrayList<>();
        fields.add(titleField("Name"));
        // One field per registered type, titled by its type code, so the round trip covers every
        // controller; the title field stays at index 0.
        for (FieldControllerBase type : FieldControllerBase.listTypes()) {
            fields.add(field(type.getCode(), type.getCode()));
        }
        // Index 1 is the first type field; setting every flag on it makes the later comparison
        // cover hint, required, unique and read-only.
        FieldTemplate hinted = fields.get(1);
        hinted.setHint("a hint");
        hinted.setRequired(true);
        hinted.setUnique(true);
        hinted.setReadonly(true);
        // orElseThrow fails the test outright if no registered type has a choice controller; the
        // two saved items then travel inside that field's model.
        FieldTemplate choice = fields.stream().filter(f -> f.getController() instanceof ChoiceFieldControllerBase).findFirst().orElseThrow();
        ChoiceFieldControllerBase.ChoiceItems items = new ChoiceFieldControllerBase.ChoiceItems();
        items.create("Paper");
        items.create("E-book");
        ((ChoiceFieldControllerBase) choice.getController()).saveItems(choice, items.originalList(), false, false);
        LibraryModelContainer model = new LibraryModelContainer(23);
        // Numbers are 1-based and orders 0-based: the title field gets number 1 and order 0, the
        // first type field number 2 and order 1. The library uuid is set before createModel so the
        // model carries it.
        for (int n = 1; n <= fields.size(); n++) {
            fields.get(n - 1).setLibUUID(uuid);
            fields.get(n - 1).setNumber(n);
            fields.get(n - 1).setOrder(n - 1);
            model.addField(fields.get(n - 1).createModel());
        }
        EntryPages pages = new EntryPages();
        // The default page lists every field number, and the options holding it go into the pushed
        // model.
        pages.addPage(EntryPages.createDefaultPage(fields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList())));
        library.getOptions().mEntryPages = pages.toJsonString();
        library.getOptions().mUniqueNames = true;
        model.setOptions(library.getOptions());
        push(library, model);

        // Deleting the local copy makes the pull rebuild the library only from the server; the
        // fresh LocalLibrary has a null icon, so the icon checked below must come from the server.
        Database.DB.deleteLibrary(uuid);
        LocalLibrary pulled = pull(new LocalLibrary(uuid, library.getOwner(), null));
        assertEquals("Everything", pulled.getTitle());
        assertEquals("flat:book.png", pulled.getIconId());
        assertEquals(library.getModelVersion(), pulled.getModelVersion());
        // Compared as parsed JSON, so key order and spacing do not matter.
        assertEquals(JsonParser.parseString(pages.toJsonString()), JsonParser.parseString(pulled.getOptions().mEntryPages));
        assertTrue(pulled.getOptions().mUniqueNames);
        // The pulled fields are sorted by FieldTemplate's natural order before being matched one
        // by one with the list built in number order.
        assertEquals(fields.stream().map(FieldTemplate::toJson).map(JsonParser::parseString).collect(Collectors.toList()),
                ModelUtils.getFields(uuid).stream().sorted().map(FieldTemplate::toJson).map(JsonParser::parseString).collect(Collectors.toList()));

        // A change: a field renamed and one deleted, and the library renamed.
        LibraryModelContainer change = new LibraryModelContainer(23);
        // hinted keeps its uuid, so the renamed model updates the existing field instead of adding
        // one.
        hinted.setTitle("Renamed");
        change.addField(hinted.createModel());
        // The third field is sent only as a model with mDeleted set.
        FieldTemplateModel3 gone = fields.get(2).createModel();
        gone.mDeleted = true;
        change.addField(gone);
        change.setLibraryTitle("Everything else");
        push(pulled, change);
        // Pulls into the row read again from the database, not into the object from the first
        // pull.
        LocalLibrary again = pull(Database.DB.libraries().get(uuid));
        assertEquals("Everything else", again.getTitle());
        assertEquals("Renamed", ModelUtils.getFieldsMap(uuid).get(hinted.getUuid()).getTitle());
        // The deleted field stays stored with its mDeleted flag instead of vanishing.
        assertTrue(Database.DB.fields(uuid).get(gone.mTemplateUUID).mDeleted);
    }

    @Test
    void theFreePlanStopsAtThreeOwnLibraries() throws Exception {
        // Three libraries fill the free plan; the fourth create call is refused with an
        // IllegalStateException whose message carries libraries_limit.
        Client phone = Client.account("limit");
        for (String title : List.of("One", "Two", "Three")) {
            phone.library(title, titleField("Name"));
        }
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> phone.library("Four", titleField("Name")));
        assertTrue(refused.getMessage().contains("libraries_limit"), refused.getMessage());

        // The same limit seen from the window: the new-library command shows the limit dialog,
        // which offers an upgrade button, instead of the editor.
        signedIn(phone.login);
        clickMenu("library.new");
        DialogPane limit = dialog("limit.libraries.title");
        assertEquals(CommonStrings.getString("limit.libraries.text"), fx(limit::getContentText));
        assertTrue(fx(() -> limit.getButtonTypes().stream().anyMatch(b -> CommonStrings.getString("upgrade").equals(b.getText()))));
        press(limit, ButtonType.CLOSE);
        // After the dialog closes, no showing window carries the new-library title.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
                && CommonStrings.getString("library.new").equals(((Stage) w).getTitle()))), "no editor past the limit");
    }

    @Test
    void dependencyJsonReadsBackIntoTheSameRules() throws Exception {
        // One visible-type rule on master field 1 whose visible state holds for master values 2
        // and 3; group_type 1 is read as GROUP_BY_OR below.
        String stored = "[{\"template_index\":1,\"only_edit\":false,\"group_type\":1,"
                + "\"type_class\":\"com.ixvara.droidbase.depend.VisibleFieldDependType\",\"depends\":[{\"key\":\"visible\",\"values\":[\"2\",\"3\"]}]}]";
        FieldTemplate written = field("Author", "ft_string");
        written.setDependJson(stored);
        // Going through createModel and FieldTemplate.create follows the path a template takes
        // when read from stored data.
        FieldTemplate read = FieldTemplate.create(ModelUtils.gson, written.createModel());

        FieldDependOptions options = FieldDependOptions.fromTemplate(read);
        FieldDependOptions.FieldDependOptionItem rule = options.getOptions().get(0);
        assertEquals(1, rule.getMasterTemplateIndex());
        assertTrue(rule.isVisibleDependType());
        assertFalse(rule.isOnlyWhenEdit());
        assertEquals(FieldDependOptions.GROUP_BY_OR, options.getGroupType());
        // Master value 3 is in the values list, so the visible state is active; value 1 is not, so
        // no state is active.
        assertEquals(Set.of("visible"), rule.getActiveSlaveStates(Set.of("3")));
        assertEquals(Set.of(), rule.getActiveSlaveStates(Set.of("1")));

        FieldTemplate rewritten = field("Author", "ft_string");
        // Saving the parsed options must give JSON equal to the stored string, so other clients
        // read the same rules.
        options.save(rewritten);
        assertEquals(JsonParser.parseString(stored), JsonParser.parseString(rewritten.getDependJson()));
        // Saving empty options clears the depend JSON to null instead of writing an empty array.
        new FieldDependOptions().save(rewritten);
        assertNull(rewritten.getDependJson(), "no rules are stored as none");
    }

    @Test
    void aggregationJsonReadsBackIntoTotals() throws Exception {
        FieldTemplate pages = field("Pages", "ft_int");
        pages.setNumber(1);
        pages.setAggrJson("[{\"id\":0,\"title\":\"Total pages\",\"function\":\"sum\",\"line\":1,\"align\":0,\"always_show\":true},"
                + "{\"id\":1,\"title\":\"Longest\",\"function\":\"max\",\"line\":0,\"align\":0,\"always_show\":true}]");
        FieldTemplate read = FieldTemplate.create(ModelUtils.gson, pages.createModel());

        List<Entry> entries = new ArrayList<>();
        for (String value : List.of("100", "250")) {
            // Each entry holds just this field, and its value is set through the field's own
            // import parser with default options, as an import would set it.
            Entry entry = Entry.createEmpty(List.of(read), "lib");
            IFieldParser parser = ((IImportedField) read.getController()).getFieldParser();
            parser.parse(entry.getField(read.getUuid()), value, parser.getDefaultParserOptions());
            entries.add(entry);
        }
        assertEquals(List.of(TextUtils.plural("entries.count", 2), "Longest 250", "Total pages 350"),
                new AggrBuilder(List.of(read)).calc(entries));
    }

    private static void push(LocalLibrary library, LibraryModelContainer model) throws Exception {
        // The change is stored and committed as a pending cloud commit before the service starts,
        // so it is already in the database when the push runs.
        Database.DB.putModelCloudCommit(library.getUuid(), model);
        Database.DB.commit();
        // The version before the push; the wait below needs the pending commits gone and the
        // version raised, so neither half alone ends it.
        long version = library.getModelVersion();
        fx(() -> {
            // A JavaFX Service must be started on the JavaFX application thread, hence the fx
            // wrapper.
            new PushModelService(library).start();
            return null;
        });
        waitUntil("the model pushed", () -> Database.DB.modelCloudCommits(library.getUuid()).isEmpty() && library.getModelVersion() > version);
    }

    /**
     * The service is created and started on the JavaFX thread. Waiting for SUCCEEDED or FAILED,
     * then asserting a null exception, turns a failed pull into a test failure. The same object is
     * returned because the test reads the pulled title and options from it.
     */
    private static LocalLibrary pull(LocalLibrary library) throws Exception {
        PullModelService service = fx(() -> new PullModelService(library, null));
        fx(() -> {
            service.start();
            return null;
        });
        waitUntil("the model pulled", () -> service.getState() == Worker.State.SUCCEEDED || service.getState() == Worker.State.FAILED);
        assertNull(fx(service::getException));
        return library;
    }
}
