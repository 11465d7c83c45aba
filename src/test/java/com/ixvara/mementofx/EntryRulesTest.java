/*
 * Checks the rules behind entry jobs on one shared library, Rules, built once in rulesLibrary.
 * Tests open EditEntryStage windows through newEntryWindow and type values with EntryDriver. They
 * then inspect either the Save button, the entries stored in the database, or what MementoAPI
 * pulls back from the server. Nothing here clears the library between tests, so each test uses its
 * own titles and codes, and entries from one test remain visible to the others.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.EntryDriver.opens;
import static com.ixvara.mementofx.EntryDriver.reload;
import static com.ixvara.mementofx.EntryDriver.save;
import static com.ixvara.mementofx.EntryDriver.saveButton;
import static com.ixvara.mementofx.EntryDriver.type;
import static com.ixvara.mementofx.EntryDriver.value;
import static com.ixvara.mementofx.FindingFixture.choices;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.field;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.push;
import static com.ixvara.mementofx.FindingFixture.template;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the entry jobs rest on: required fields, unique values and names, the status codes of
 * the trash (0 active, 1 in the trash, 2 deleted) and the queue of changes an edit leaves for the
 * push.
 */
class EntryRulesTest {

    /**
     * Set once in rulesLibrary and shared by every test in the class.
     */
    static LocalLibrary rules;

    /** Title (required), Code (unique), Qty, Kind, Director (required, shown for films); unique names. */
    @BeforeAll
    static void rulesLibrary() throws Exception {
        EntryDriver.signedIn();
        FieldTemplate title = FindingFixture.title("Title");
        title.setRequired(true);
        FieldTemplate code = field("Code", "ft_string");
        code.setUnique(true);
        FieldTemplate director = field("Director", "ft_string");
        director.setRequired(true);
        // A visibility rule for Director, built from the constants as given. The first test
        // expects Director to appear only after Kind is set to Film, so this rule is what hides a
        // required field.
        FieldDependOptions.FieldDependOptionItem forFilms = new FieldDependOptions.FieldDependOptionItem(4,
                "com.ixvara.droidbase.depend.VisibleFieldDependType", false);
        forFilms.set("visible", "2", true);
        // Saved onto the Director template before library() builds the library, so the rule comes
        // with the library.
        new FieldDependOptions(new ArrayList<>(List.of(forFilms))).save(director);
        rules = library("Rules", title, code, field("Qty", "ft_int"), choices(field("Kind", "ft_str_list"), "Book", "Film"), director);
        // Unique names are switched on after the library exists, so persist is needed to store the
        // option.
        rules.getOptions().mUniqueNames = true;
        rules.persist();
    }

    static EditEntryStage newEntryWindow() throws Exception {
        // Each call builds a fresh empty entry from the library's current fields, so windows never
        // share an entry.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(rules.getUuid()), rules.getUuid());
        // opens runs the action and returns the EditEntryStage window that it brings up.
        return opens(EditEntryStage.class, () -> MementoApp.app.openEditEntry(rules, entry));
    }

    @Test
    void requiredFieldsBlockSaveWhileEmptyUnlessHidden() throws Exception {
        EditEntryStage form = newEntryWindow();
        Button save = saveButton(form);
        assertTrue(fx(save::isDisabled), "the required title is empty");
        type(form, rules, "Title", "Required");
        // Save is enabled although Director is required and empty, because a hidden required field
        // does not block saving.
        assertFalse(fx(save::isDisabled), "the required Director is hidden");
        fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<ChoiceItem> kind = (ComboBox<ChoiceItem>) EntryDriver.field(form, rules, "Kind").lookup(".combo-box");
            // Selecting Film through the combo box's selection model acts like a user's choice and
            // sets off the visibility rule. orElseThrow fails at once if the choice is missing.
            kind.getSelectionModel().select(kind.getItems().stream().filter(i -> i.title.equals("Film")).findFirst().orElseThrow());
            return null;
        });
        assertTrue(fx(save::isDisabled), "the required Director shows, empty");
        type(form, rules, "Director", "Mann");
        assertFalse(fx(save::isDisabled));
        fx(() -> {
            // The window is closed on the FX thread, as the fx wrapper requires.
            form.close();
            return null;
        });
    }

    @Test
    void uniqueValuesAndNamesAreCheckedAgainstActiveEntriesOnly() throws Exception {
        // Alpha stays active with code A1. Beta goes straight to the trash, status 1, with code
        // B2.
        entry(rules, "Title", "Alpha", "Code", "A1");
        entry(rules, "Title", "Beta", "Code", "B2").changeStatus(1);

        EditEntryStage first = newEntryWindow();
        type(first, rules, "Title", "Gamma", "Code", "A1");
        // A1 clashes with the active Alpha. The refusal message is the shared string formatted
        // with the field title Code.
        refused(first, String.format(CommonStrings.getString("entry_field_must_be_unique"), "Code"));

        EditEntryStage second = newEntryWindow();
        type(second, rules, "Title", "Alpha", "Code", "G1");
        // Only the title clashes here; it is refused because unique names are on for this library.
        refused(second, CommonStrings.getString("entry_name_must_be_unique"));

        EditEntryStage third = newEntryWindow();
        type(third, rules, "Title", "Beta", "Code", "B2");
        // Beta and B2 clash only with an entry in the trash, so the save goes through. The store
        // then holds two Betas with statuses 0 and 1, sorted for comparison.
        save(third);
        assertEquals(List.of(0, 1), stored("Beta").stream().map(Entry::getStatus).sorted().collect(Collectors.toList()),
                "the values of an entry in the trash are free");
    }

    /** Presses Save: the window stays open and shows the message. */
    static void refused(EditEntryStage form, String message) throws Exception {
        // The button is fired directly rather than through save, because the window is expected to
        // stay open. waitUntil polls the texts of every node in the window until the message
        // appears.
        Button save = saveButton(form);
        fx(() -> {
            save.fire();
            return null;
        });
        waitUntil("the message " + message, () -> EntryDriver.texts(form.getScene().getRoot()).contains(message));
        assertTrue(fx(form::isShowing));
        fx(() -> {
            form.close();
            return null;
        });
    }

    static List<Entry> stored(String title) {
        // Reads straight from the stored models, trashed ones included, and rebuilds each Entry
        // with the library's current fields before filtering by title.
        return Database.DB.entries(rules.getUuid()).values().stream()
                .map(m -> Entry.create(m, ModelUtils.getFields(rules.getUuid()), rules.getUuid()))
                .filter(e -> title.equals(e.getTitle())).collect(Collectors.toList());
    }

    @Test
    void trashCodesAreStoredAndPushedAndADeletedEntryIsNotPulledIn() throws Exception {
        Entry kept = entry(rules, "Title", "Kept");
        Entry binned = entry(rules, "Title", "Binned");
        Entry gone = entry(rules, "Title", "Gone");
        Entry back = entry(rules, "Title", "Back");
        push(rules);

        // Three entries go to the trash. Gone is then deleted for good with true, and Back is
        // restored to 0, which gives the codes 0, 1, 2 and 0 checked below.
        EntryOperationUtils.delete(List.of(binned, gone, back), rules, false);
        EntryOperationUtils.delete(List.of(gone), rules, true);
        back.changeStatus(0);
        push(rules);

        Map<String, Integer> codes = Map.of(kept.getUUID(), 0, binned.getUUID(), 1, gone.getUUID(), 2, back.getUUID(), 0);
        codes.forEach((uuid, code) -> assertEquals(code, Database.DB.entries(rules.getUuid()).get(uuid).getStatus(), "stored"));
        // Pulling from data version 0 returns every entry the server holds for the library, keyed
        // here by UUID.
        Map<String, Integer> onServer = MementoAPI.GET.pullEntries(rules.getUuid(), rules.getModelVersion(), 0).getEntries().stream()
                .collect(Collectors.toMap(EntryModel3::getUUID, EntryModel3::getStatus));
        codes.forEach((uuid, code) -> assertEquals(code, onServer.get(uuid), "on the server"));

        // A copy of Gone's stored model, status 2, under a new UUID, stands in for an entry
        // deleted on another device. Merging it must not add it to the local store.
        EntryModel3 deletedElsewhere = new EntryModel3(Database.DB.entries(rules.getUuid()).get(gone.getUUID()));
        deletedElsewhere.mUUID = "deleted-elsewhere";
        Database.DB.mergeEntries(rules, List.of(deletedElsewhere));
        assertFalse(Database.DB.entries(rules.getUuid()).containsKey("deleted-elsewhere"));
    }

    @Test
    void editsMadeOfflineStayQueuedWithTheirChangedFieldsUntilPushed() throws Exception {
        Entry entry = entry(rules, "Title", "Queued", "Code", "Q1", "Qty", "1");
        push(rules);
        // The same map is checked after the final push, so the test relies on it reflecting later
        // changes to the queue.
        Map<Long, EntryCommitItem> queue = Database.DB.entriesCloudCommits(rules.getUuid());
        String server = MementoAPI.GET.getMementoServerUrl();
        // The edits are made while the client points away from the server. The finally block
        // restores the address even if an assertion fails, so later pushes reach the server.
        MementoAPI.GET.init("http://127.0.0.1:1");
        try {
            EditEntryStage form = opens(EditEntryStage.class, () -> MementoApp.app.openEditEntry(rules, reload(entry)));
            type(form, rules, "Qty", "5");
            save(form);
            EntryOperationUtils.delete(List.of(reload(entry)), rules, false);
            // Two queued items are expected: the Qty edit lists only Qty's field number, and the
            // move to the trash lists no fields because only the status changed.
            assertEquals(List.of(List.of(template(rules, "Qty").getNumber()), List.of()),
                    queue.values().stream().map(EntryCommitItem::getFieldNumbers).collect(Collectors.toList()),
                    "the changed field, then the status alone");
        } finally {
            MementoAPI.GET.init(server);
        }
        // With the address restored, the push drains the queue. The server then shows status 1 and
        // Qty 5, so both queued changes arrived.
        push(rules);
        assertTrue(queue.isEmpty());
        EntryModel3 onServer = MementoAPI.GET.pullEntries(rules.getUuid(), rules.getModelVersion(), 0).getEntries().stream()
                .filter(m -> m.getUUID().equals(entry.getUUID())).findFirst().orElseThrow();
        assertEquals(1, onServer.getStatus());
        assertEquals("5", value(Entry.create(onServer, ModelUtils.getFields(rules.getUuid()), rules.getUuid()), rules, "Qty"));
    }
}
