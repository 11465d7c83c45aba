/*
 * Checks the ways the program finds and lays out a library's entries against one shared library,
 * Events, built once before all tests. Events has five entries whose amounts, kinds, tags, times,
 * places and codes are picked so that each check gives a distinct result. Most tests load entries
 * through LoadEntriesService, via load, with chosen sort, filter and query, then drive a dialog,
 * view or controller on the FX thread and compare entry titles. Some tests change Events' state
 * (manual order, an added entry, a moved event), so their expectations are written around that
 * shared data.
 */
package com.ixvara.mementofx;

import static com.ixvara.mementofx.FindingFixture.choices;
import static com.ixvara.mementofx.FindingFixture.entries;
import static com.ixvara.mementofx.FindingFixture.entry;
import static com.ixvara.mementofx.FindingFixture.field;
import static com.ixvara.mementofx.FindingFixture.library;
import static com.ixvara.mementofx.FindingFixture.run;
import static com.ixvara.mementofx.FindingFixture.template;
import static com.ixvara.mementofx.FindingFixture.title;
import static com.ixvara.mementofx.ProgramDriver.clickMenu;
import static com.ixvara.mementofx.ProgramDriver.waitUntil;
import static com.ixvara.mementofx.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calendarfx.model.Calendar;
import com.calendarfx.view.CalendarView;
import com.google.maps.GeocodingApi;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.FilterDialogController;
import com.ixvara.mementofx.controllers.NonUniqueEntriesController;
import com.ixvara.mementofx.controllers.library.EntriesCalendarView;
import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.controllers.library.EntriesMapView;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.filters.FieldValidationRule;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.GoogleGeoHelper;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;

import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that find and lay out a library's entries, each through the program's own classes:
 * filter, sort and search in the entries load, the filter and sort views, grouping, the search
 * index, validation on save, shared unique values, the calendar and the map.
 */
class FindingJobsTest {

    /**
     * Fixed when the class loads; every event time is an offset from it, and placed measures days
     * against it too.
     */
    static final LocalDate TODAY = LocalDate.now();
    /**
     * Shared by all tests and built once in eventsLibrary.
     */
    static LocalLibrary events;
    /**
     * The field map as read after the push, handed to the dialogs and views that need the
     * library's fields.
     */
    static Map<String, FieldTemplate> fields;

    @BeforeAll
    static void eventsLibrary() throws Exception {
        // Every later test runs as this account.
        FindingFixture.signedIn(true);
        FieldTemplate start = field("Start", "ft_date_time");
        // The calendar test relies on these role values: Start gives an event's start and End its
        // end.
        start.setWeekEventTime(1);
        FieldTemplate end = field("End", "ft_date_time");
        end.setWeekEventTime(2);
        FieldTemplate code = field("Code", "ft_string");
        // Team meeting and Dinner both get code A1 below, so the library has exactly one shared
        // unique value.
        code.setUnique(true);
        events = library("Events", title("Title"), field("Amount", "ft_int"), choices(field("Kind", "ft_str_list"), "Work", "Home", "Sport"),
                field("Tags", "ft_tags"), start, end, field("Place", "ft_map"), code);
        // Creation order is Team meeting, Gym, Dinner, Report, Run; amounts are 10, 3, 25, 7, 5.
        // Dinner has no place, and Run has no tags, times or place, so the calendar and map leave
        // Run out and the map leaves Dinner out.
        entry(events, "Title", "Team meeting", "Amount", "10", "Kind", "Work", "Tags", "office", "Start", at(0, 9, 0), "End", at(0, 10, 30),
                "Place", "52.52,13.405", "Code", "A1");
        entry(events, "Title", "Gym", "Amount", "3", "Kind", "Sport", "Tags", "health", "Start", at(1, 18, 0), "End", at(1, 19, 0),
                "Place", "48.8566,2.3522", "Code", "B2");
        entry(events, "Title", "Dinner", "Amount", "25", "Kind", "Home", "Tags", "family", "Start", at(2, 19, 0), "End", at(2, 21, 0), "Code", "A1");
        entry(events, "Title", "Report", "Amount", "7", "Kind", "Work", "Tags", "office urgent", "Start", at(0, 14, 0), "End", at(0, 16, 0),
                "Place", "51.5072,-0.1276", "Code", "C3");
        entry(events, "Title", "Run", "Amount", "5", "Kind", "Sport", "Code", "D4");
        // The push must finish first so the tests start with no pending entry commits.
        FindingFixture.push(events);
        fields = ModelUtils.getFieldsMap(events.getUuid());
    }

    @AfterAll
    static void plain() {
        // Both properties are set by the map test and would otherwise stay for later test classes.
        System.clearProperty("google_maps_url");
        System.clearProperty("google_maps_key");
    }

    /**
     * e.g. at(1, 18, 0) gives tomorrow at 18:00 as an ISO local date-time, the form
     * FindingFixture.set parses.
     */
    static String at(int days, int hour, int minute) {
        return TODAY.plusDays(days).atTime(hour, minute).toString();
    }

    static List<String> titles(Collection<Entry> entries) {
        return entries.stream().map(Entry::getTitle).collect(Collectors.toList());
    }

    static Set<String> titleSet(Collection<Entry> entries) {
        // Sorted and without duplicates, for checks where order does not matter.
        return new TreeSet<>(titles(entries));
    }

    static LoadEntriesService.LoadEntriesResult load(SortOptions sort, LibraryFilter filter, String query) throws Exception {
        // The service is built on the FX thread; a null sort, filter or query is passed through as
        // none, as the tests use it.
        LoadEntriesService service = fx(() -> new LoadEntriesService(events.getUuid(), sort, filter));
        service.setQuery(query);
        return run(service);
    }

    static SortOptions sort(String key, int order) {
        // One sort key, either a field UUID or one of SortOptions' own keys, with its direction.
        SortOptions sort = new SortOptions();
        sort.getSort().add(new Pair<>(key, order));
        return sort;
    }

    @Test
    void filterDialogMakesAndOrGroupsThatTheLoadApplies() throws Exception {
        // Starts from an empty filter; the dialog's controller builds the result from whatever the
        // dialog's nodes hold.
        FilterDialog dialog = fx(() -> new FilterDialog(LibraryFilter.create(), fields));
        FilterDialogController c = dialog.getController();
        // The options pane shows one child at a time, the editor of the selected filter, which
        // visible finds.
        StackPane options = fx(() -> (StackPane) dialog.getDialogPane().lookup("#filterOptionsPane"));
        fx(() -> {
            ((javafx.scene.control.MenuButton) dialog.getDialogPane().lookup("#addFilterButton")).getItems().stream()
                    .filter(i -> i.getText().equals("Kind")).findFirst().orElseThrow().fire();
            @SuppressWarnings("unchecked")
            CheckComboBox<Object> kinds = (CheckComboBox<Object>) visible(options).lookup("#items");
            // First filter: Kind is Work, which matches Team meeting and Report.
            kinds.getCheckModel().check(kinds.getItems().stream().filter(k -> k.toString().equals("Work")).findFirst().orElseThrow());
            ((TreeView<?>) dialog.getDialogPane().lookup("#filters")).getSelectionModel().select(0);
            ((javafx.scene.control.MenuButton) dialog.getDialogPane().lookup("#addFilterButton")).getItems().stream()
                    .filter(i -> i.getText().equals("Amount")).findFirst().orElseThrow().fire();
            ((ChoiceBox<?>) visible(options).lookup("#condition")).getSelectionModel().select(1);
            ((TextInputControl) visible(options).lookup("#text")).setText("8");
            return null;
        });
        // Read before the group is switched to OR.
        LibraryFilter and = fx(c::getResult);
        fx(() -> {
            ((TreeView<?>) dialog.getDialogPane().lookup("#filters")).getSelectionModel().select(0);
            ((RadioButton) visible(options).lookup("#or")).setSelected(true);
            return null;
        });
        LibraryFilter or = fx(c::getResult);

        // Amount descending, so the order in each result is checked as well.
        SortOptions byAmount = sort(template(events, "Amount").getUuid(), SortOptions.SORT_DESC);
        // AND: Work entries with amount above 8 are only Team meeting (10); Report (7) is dropped.
        assertEquals(List.of("Team meeting"), titles(load(byAmount, and, null).getEntries()));
        // OR: Work or above 8 gives Dinner 25, Team meeting 10, Report 7.
        assertEquals(List.of("Dinner", "Team meeting", "Report"), titles(load(byAmount, or, null).getEntries()));
        // The search term narrows the OR result to the one entry tagged urgent.
        assertEquals(List.of("Report"), titles(load(byAmount, or, "urgent").getEntries()), "filter and search together");
    }

    static Node visible(StackPane stack) {
        // Throws if no child is visible.
        return stack.getChildren().stream().filter(Node::isVisible).findFirst().orElseThrow();
    }

    @Test
    void sortByFieldDateAndManualOrder() throws Exception {
        // Amounts ascending: 3, 5, 7, 10, 25.
        assertEquals(List.of("Gym", "Run", "Report", "Team meeting", "Dinner"),
                titles(load(sort(template(events, "Amount").getUuid(), SortOptions.SORT_ASC), null, null).getEntries()));
        // Newest first, the reverse of the order made in eventsLibrary; entry sleeps between saves
        // so these times differ.
        assertEquals(List.of("Run", "Report", "Dinner", "Gym", "Team meeting"),
                titles(load(sort(SortOptions.SORT_BY_CREATION_DATE, SortOptions.SORT_DESC), null, null).getEntries()));

        SortDialog dialog = fx(() -> new SortDialog(fields, new SortOptions()));
        fx(() -> {
            ((RadioButton) dialog.getDialogPane().lookup("#sortManually")).setSelected(true);
            return null;
        });
        // Read after the radio button change, so the options say manual.
        SortOptions manual = fx(dialog::getSortOptions);
        assertTrue(manual.isSortManually());
        List<Entry> list = new ArrayList<>(load(manual, null, null).getEntries());
        assertEquals(List.of("Team meeting", "Gym", "Dinner", "Report", "Run"), titles(list), "manual order starts as made");
        fx(() -> {
            // setOrderTimeBetween is then given the moved entry's new index and its neighbours in
            // the list.
            list.add(1, list.remove(4)); // Run dragged up to the second place
            com.ixvara.mementofx.utils.ManualSortHelper.setOrderTimeBetween(list, 1);
            return null;
        });
        // This order is stored, so Events keeps Run second in manual order for any later manual
        // load.
        assertEquals(List.of("Team meeting", "Run", "Gym", "Dinner", "Report"), titles(load(manual, null, null).getEntries()), "the moved entry keeps its place");
    }

    @Test
    void groupsByChoiceThenEachTag() throws Exception {
        // The library as stored, so the group options are set on the same object the view reads.
        LocalLibrary grouped = Database.DB.libraries().get(events.getUuid());
        GroupOptions options = new GroupOptions();
        options.addField(template(events, "Kind"), null);
        // "split" files an entry under each of its tags, so Report appears under both office and
        // urgent; Kind groups plainly.
        options.addField(template(events, "Tags"), "split");
        grouped.setGroupOptions(options);
        EntriesGroupView view = new EntriesGroupView();
        ObservableList<Entry> list = FXCollections.observableArrayList(load(new SortOptions(), null, null).getEntries());
        TreeView<?> tree = fx(() -> {
            // The view must be made on the FX thread; onLoadEntries then builds the tree from the
            // list.
            TreeView<?> t = (TreeView<?>) view.init(list, grouped, new LibraryAccessManager(grouped, view.getSelectedEntries()));
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(), fields, FXCollections.observableArrayList());
            return t;
        });
        // Run has no tags and so sits in an empty-named group inside Sport, shown as [Run].
        assertEquals("Home[family[Dinner]] Sport[[Run] health[Gym]] Work[office[Team meeting Report] urgent[Report]]", fx(() -> tree(tree.getRoot())));
    }

    static String tree(TreeItem<?> item) {
        // Entries print as their titles; a group prints the first line of its text, trimmed, and
        // then its children in brackets, e.g. Sport[[Run] health[Gym]].
        return item.getChildren().stream().map(c -> c.getValue() instanceof Entry ? ((Entry) c.getValue()).getTitle()
                : c.getValue().toString().split("\n")[0].trim() + "[" + tree(c) + "]").collect(Collectors.joining(" "));
    }

    @Test
    void searchIndexIsRebuiltFromTheMenuAndLeavesEncryptedLibrariesOut() throws Exception {
        // Secret is indexed while plain, then encrypted: the rebuild drops its index.
        LocalLibrary notes = library("Notes", title("Note"));
        entry(notes, "Note", "office plants need water");
        LocalLibrary secret = library("Secret", title("Note"));
        entry(secret, "Note", "office safe code");
        // Index Secret now, while it still has no library key, so the later rebuild has something
        // to drop.
        Search.GET.reindexLibrary(secret.getUuid());
        assertEquals(1, Search.GET.search("safe", List.of(secret)).size(), "indexed while not encrypted");
        LocalLibrary locked = Database.DB.libraries().get(secret.getUuid());
        // Giving the library a key and persisting it makes it encrypted.
        locked.setLibKey(LibraryKeyItem.create("hash:key"));
        locked.persist();

        clickMenu("main.menu.rebuild_index");
        // Secret is read again from the store so the search sees it with its key.
        List<LocalLibrary> mine = List.of(events, notes, Database.DB.libraries().get(secret.getUuid()));
        // office must give exactly three hits, the Secret entry excluded, and safe none, so a
        // stale index keeps this waiting.
        waitUntil("the index rebuilt", () -> Search.GET.search("office", mine).size() == 3 && Search.GET.search("safe", List.of(secret)).isEmpty());
        assertEquals(Set.of("Team meeting", "Report", "office plants need water"), titleSet(Search.GET.search("office", mine)));
        // Only Report holds both words, and the upper case still matches.
        assertEquals(List.of("Report"), titles(Search.GET.search("OFFICE urgent", mine)), "every word, any case");

        // The search view: its libraries drop-down names the libraries, and checking one limits the results to it.
        Node view = fx(() -> {
            // Loads the search view on its own and gives it a scene with CSS applied, as a shown
            // view would have.
            Parent layout = new FXMLLoaderHelper<>("/views/search.fxml").getLayout();
            new Scene(layout).getRoot().applyCss();
            return layout;
        });
        @SuppressWarnings("unchecked")
        CheckComboBox<Object> filter = (CheckComboBox<Object>) view.lookup("#librariesFilter");
        @SuppressWarnings("unchecked")
        ListView<Entry> results = (ListView<Entry>) view.lookup("#resultList");
        fx(() -> {
            // The drop-down items are library objects; Notes is found by UUID.
            Object listed = filter.getItems().stream().filter(l -> l instanceof LocalLibrary && ((LocalLibrary) l).getUuid().equals(notes.getUuid()))
                    .findFirst().orElseThrow();
            assertEquals("Notes", listed.toString(), "the drop-down shows the title");
            filter.getCheckModel().check(listed);
            ((TextInputControl) view.lookup("#queryField")).setText("office");
            return null;
        });
        // Results arrive after the query text changes, so this polls for them.
        waitUntil("the results of Notes alone", () -> titles(results.getItems()).equals(List.of("office plants need water")));
    }

    @Test
    void validationRuleRefusesTheSaveWithItsMessage() throws Exception {
        FieldTemplate amount = template(events, "Amount");
        // The message is what the form must show on a failed save.
        FieldValidationRule rule = new FieldValidationRule(com.ixvara.mementofx.db.models.ModelUtils.gson.fromJson("{\"t\":1,\"v\":0}",
                com.ixvara.mementofx.filters.NumberFieldFilter.NumberFieldFilterRule.class), "Amount must be above zero");
        // The rule is kept in the field's JSON options.
        amount.getController().saveJsonOptions(amount, amount.getController().getJsonOptions(amount).setValidation(rule.toJson()));
        // The field model is written back and the template cache cleared so that forms built from
        // here on see the rule.
        Database.DB.fields(events.getUuid()).put(amount.getUuid(), amount.createModel());
        com.ixvara.mementofx.db.models.ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(events.getUuid());
        Database.DB.commit();
        try {
            // Not persisted; the edit window saves it.
            Entry fresh = Entry.createEmpty(ModelUtils.getFields(events.getUuid()), events.getUuid());
            Stage stage = fx(() -> {
                MementoApp.app.openEditEntry(events, fresh);
                // Takes the one showing edit-entry window; throws if none opened.
                return (Stage) Window.getWindows().stream().filter(w -> w instanceof com.ixvara.mementofx.stages.EditEntryStage && w.isShowing()).findFirst().orElseThrow();
            });
            com.ixvara.mementofx.ui.EntryLayoutBuilder form = ((com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage) stage).getEntryLayoutBuilder();
            Button save = fx(() -> {
                input(form.getFieldNode(template(events, "Title").getUuid())).setText("Refund");
                // -3 breaks the rule.
                input(form.getFieldNode(amount.getUuid())).setText("-3");
                return (Button) stage.getScene().getRoot().lookup("#saveButton");
            });
            fx(() -> {
                save.fire();
                return null;
            });
            // The failure shows as a tooltip with the rule's message on some control, so every
            // node in the window is searched.
            waitUntil("the rule's message on the Amount field", () -> stage.getScene().getRoot().lookupAll("*").stream()
                    .anyMatch(n -> n instanceof javafx.scene.control.Control && ((javafx.scene.control.Control) n).getTooltip() != null
                            && "Amount must be above zero".equals(((javafx.scene.control.Control) n).getTooltip().getText())));
            assertTrue(fx(stage::isShowing), "the edit window stays");
            // Still the five entries made in eventsLibrary.
            assertEquals(5, Database.DB.entries(events.getUuid()).size(), "nothing saved");
            fx(() -> {
                // 4 passes the rule, so the save goes through and the window closes.
                input(form.getFieldNode(amount.getUuid())).setText("4");
                save.fire();
                return null;
            });
            waitUntil("saved and closed", () -> !stage.isShowing());
            assertEquals(6, Database.DB.entries(events.getUuid()).size());
            fx(() -> {
                // Status 2 is set on the saved entry and persisted before the test ends; the other
                // tests' expectations hold only the five original entries.
                Entry saved = ModelUtils.getEntry(events.getUuid(), fresh.getUUID());
                saved.changeStatus(2);
                saved.persist();
                return null;
            });
        } finally {
            // Runs even when the test fails, so later tests load Amount without the rule.
            amount.getController().saveJsonOptions(amount, amount.getController().getJsonOptions(amount).setValidation(null));
            Database.DB.fields(events.getUuid()).put(amount.getUuid(), amount.createModel());
            com.ixvara.mementofx.db.models.ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(events.getUuid());
        }
    }

    static TextInputControl input(Node node) {
        // A field node is either the text control itself or contains one with the text-input style
        // class.
        return node instanceof TextInputControl ? (TextInputControl) node : (TextInputControl) node.lookup(".text-input");
    }

    @Test
    void sharedUniqueValuesAreListedAndFilterTheEntries() throws Exception {
        // Loaded once and used both for the listed values and for the filter check at the end.
        LoadEntriesService.LoadEntriesResult result = load(new SortOptions(), null, null);
        // Searching urgent leaves only Report (C3), yet A1 is still listed, so duplicates are
        // counted across the whole library.
        assertEquals(List.of("A1"), load(new SortOptions(), null, "urgent").getNonUniqueFields().stream().map(LoadEntriesService.NonUniqueField::getValue)
                .collect(Collectors.toList()), "uniqueness is library-wide: a search that leaves one entry keeps the shared values");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/non_unique_entries.fxml"), UIUtils.getStringResourceBundle());
        AtomicReference<SetLibraryQuickFilterEvent> posted = new AtomicReference<>();
        // Records the quick filter the controller posts on the program's event bus; the @Handler
        // method must be public.
        Object listener = new Object() {
            @Handler
            public void on(SetLibraryQuickFilterEvent e) {
                posted.set(e);
            }
        };
        // Unsubscribed in finally so no later test gets its events.
        MementoApp.app.getEventBus().subscribe(listener);
        try {
            List<String> shown = fx(() -> {
                VBox pane = new VBox((Node) loader.load());
                NonUniqueEntriesController c = loader.getController();
                c.init(pane, events.getUuid());
                // The controller shows the values it is given here, and the next call makes the
                // values pane visible.
                c.getNonUniqueFields().setAll(result.getNonUniqueFields());
                c.onShowHideNonUniqueValues(null);
                // A scene, CSS and a layout pass make the list cells exist and hold text; empty
                // cells have null text and are dropped below.
                new Scene(pane, 400, 300);
                pane.applyCss();
                pane.layout();
                List<String> cells = c.nonUniqueValuesPaneList.lookupAll(".list-cell").stream().map(n -> ((ListCell<?>) n).getText())
                        .filter(t -> t != null).collect(Collectors.toList());
                // Selecting the value posts its quick filter, which may arrive later, hence the
                // wait.
                c.nonUniqueValuesPaneList.getSelectionModel().select(0);
                return cells;
            });
            assertEquals(List.of("Code: A1"), shown);
            waitUntil("the quick filter posted", () -> posted.get() != null);
            // The posted filter is a predicate; over all entries it keeps the two with code A1.
            assertEquals(Set.of("Team meeting", "Dinner"), titleSet(result.getEntries().stream().filter(posted.get().getFilter()).collect(Collectors.toList())));
        } finally {
            MementoApp.app.getEventBus().unsubscribe(listener);
        }
    }

    @Test
    void calendarPlacesEntriesByTheirRolesAndAMoveIsWrittenBack() throws Exception {
        // Starts empty; the entries are added only after the fields are set up.
        ObservableList<Entry> list = FXCollections.observableArrayList();
        List<Entry> loaded = load(new SortOptions(), null, null).getEntries();
        EntriesCalendarView view = fx(EntriesCalendarView::new);
        CalendarView calendar = fx(() -> {
            // The view must know the role fields (onSetupFields) before it gets entries.
            CalendarView cv = (CalendarView) view.init(list, events, new LibraryAccessManager(events, view.getSelectedEntries()));
            view.onSetupFields(fields);
            list.setAll(loaded);
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(), fields, FXCollections.observableArrayList());
            return cv;
        });
        Map<String, String> placed = fx(() -> placed(calendar));
        // Each value is day offset from today, then start and end time; e.g. Gym at(1, 18, 0) to
        // at(1, 19, 0) gives "1 18:00-19:00".
        assertEquals(Map.of("Team meeting", "0 09:00-10:30", "Gym", "1 18:00-19:00", "Dinner", "2 19:00-21:00", "Report", "0 14:00-16:00"), placed,
                "by start and end; Run has no start");

        fx(() -> {
            Calendar<?> c = calendar.getCalendars().get(0);
            // Calendar entries are found by the entry title.
            com.calendarfx.model.Entry<?> gym = c.findEntries("Gym").get(0);
            gym.setInterval(TODAY.plusDays(3).atTime(7, 0), TODAY.plusDays(3).atTime(8, 0));
            return null;
        });
        // Read from the store right after the FX call returns, so the view writes the new times
        // while handling the interval change.
        Entry moved = ModelUtils.getEntry(events.getUuid(), list.stream().filter(e -> e.getTitle().equals("Gym")).findFirst().orElseThrow().getUUID());
        assertEquals(TODAY.plusDays(3).atTime(7, 0), dateTime(moved, "Start"));
        assertEquals(TODAY.plusDays(3).atTime(8, 0), dateTime(moved, "End"));
        // The move also makes an entry commit that must reach the cloud server.
        waitUntil("the move pushed", () -> !Database.DB.isHaveEntriesCloudCommits(events.getUuid()));

        // a duration in minutes instead of an end; short events last at least ten minutes
        FieldTemplate start = field("Start", "ft_date_time");
        start.setWeekEventTime(1);
        FieldTemplate minutes = field("Minutes", "ft_int");
        // Role 4 gives a length in minutes instead of an end field.
        minutes.setWeekEventTime(4);
        LocalLibrary runs = library("Runs", title("Run"), start, minutes);
        entry(runs, "Run", "Long", "Start", at(0, 7, 0), "Minutes", "45");
        entry(runs, "Run", "Sprint", "Start", at(0, 8, 0), "Minutes", "5");
        ObservableList<Entry> runList = FXCollections.observableArrayList();
        EntriesCalendarView runView = fx(EntriesCalendarView::new);
        Map<String, FieldTemplate> runFields = ModelUtils.getFieldsMap(runs.getUuid());
        CalendarView runCalendar = fx(() -> {
            CalendarView cv = (CalendarView) runView.init(runList, runs, new LibraryAccessManager(runs, runView.getSelectedEntries()));
            runView.onSetupFields(runFields);
            // Here the entries are only put in the list, without onLoadEntries, and the calendar
            // still places them.
            runList.setAll(entries(runs));
            return cv;
        });
        // Long lasts its 45 minutes; Sprint's 5 minutes are raised to the ten-minute floor, 08:00
        // to 08:10.
        assertEquals(Map.of("Long", "0 07:00-07:45", "Sprint", "0 08:00-08:10"), fx(() -> placed(runCalendar)));
    }

    static Map<String, String> placed(CalendarView calendar) {
        // Keyed by title, so entries with equal titles would overwrite each other.
        Map<String, String> placed = new TreeMap<>();
        Calendar<?> c = calendar.getCalendars().get(0);
        // Only the first calendar, and only days from a week before today to a week after, in the
        // system time zone.
        c.findEntries(TODAY.minusDays(7), TODAY.plusDays(7), ZoneId.systemDefault()).values().forEach(day -> day.forEach(e ->
                placed.put(e.getTitle(), (e.getStartDate().toEpochDay() - TODAY.toEpochDay()) + " " + e.getStartTime() + "-" + e.getEndTime())));
        return placed;
    }

    static LocalDateTime dateTime(Entry entry, String title) {
        // Always looks the field up in Events, so it suits only entries of that library.
        com.ixvara.mementofx.db.models.EntryField f = entry.getField(template(events, title).getUuid());
        return ((DateTimeFieldController) f.getController()).getLocalDateTime(f);
    }

    @Test
    void mapShowsAMarkerPerPlaceAndTheGeocoderFindsPlaces() throws Exception {
        MapFieldController map = (MapFieldController) template(events, "Place").getController();
        Entry report = entries(events).stream().filter(e -> e.getTitle().equals("Report")).findFirst().orElseThrow();
        // The place text "51.5072,-0.1276" comes back as one map object titled with seven decimals
        // per coordinate.
        assertEquals(List.of("51.5072000, -0.1276000"), map.getObjects(report.getField(template(events, "Place").getUuid())).stream()
                .map(MapFieldController.MapObject::getTitle).collect(Collectors.toList()));
        // The path holds latitude, longitude and a third value, then the percent-encoded title,
        // which decodes to "Eiffel Tower".
        MapFieldController.MapObject named = MapFieldController.MapObject.fromUri(URI.create("content://com.ixvara.droidbase.map/48.8584,2.2945,0/Eiffel%20Tower"));
        assertEquals("Eiffel Tower", named.getTitle());
        // Turning the object back into a URI gives the same URI.
        assertEquals(URI.create("content://com.ixvara.droidbase.map/48.8584,2.2945,0/Eiffel%20Tower"), named.toURI());

        // Points the geo context at the program driver's web server; plain clears both properties
        // after all tests.
        System.setProperty("google_maps_url", ProgramDriver.webUrl());
        System.setProperty("google_maps_key", "AIzaTestKey");
        // Forward lookup: one result with latitude 48.8584.
        GeocodingResult[] found = GeocodingApi.newRequest(GoogleGeoHelper.createGeoApiContext()).address("eiffel paris").await();
        assertEquals(1, found.length);
        assertEquals(48.8584, found[0].geometry.location.lat, 1e-6);
        // Reverse lookup: the first result's formatted address.
        GeocodingResult[] near = GeocodingApi.newRequest(GoogleGeoHelper.createGeoApiContext()).latlng(new LatLng(48.86, 2.35)).await();
        assertEquals("Paris, France", near[0].formattedAddress);

        EntriesMapView view = fx(EntriesMapView::new);
        ObservableList<Entry> list = FXCollections.observableArrayList(load(new SortOptions(), null, null).getEntries());
        Stage stage = fx(() -> {
            Stage s = new Stage();
            // A real shown window, since the map is drawn by a web page in a WebView.
            s.setScene(new Scene(new StackPane(view.init(list, events, new LibraryAccessManager(events, view.getSelectedEntries()))), 600, 400));
            // Made visible before onLoadEntries, so the view has its entries when the page is
            // ready.
            view.setVisible(true);
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(), fields, FXCollections.observableArrayList());
            s.show();
            return s;
        });
        try {
            // The view's root is the map view, whose WebView runs the page.
            WebView web = fx(() -> ((com.ixvara.mementofx.map.MyGoogleMapView) ((StackPane) stage.getScene().getRoot()).getChildren().get(0)).getWebview());
            try {
                // Counts the page's marker elements by title: only Gym, Report and Team meeting
                // have a place.
                FindingFixture.waitLong("a marker for each entry with a place", () -> "Gym,Report,Team meeting".equals(web.getEngine().executeScript(
                        "Array.prototype.map.call(document.querySelectorAll('.marker'), function (m) { return m.title; }).sort().join(',')")));
            } catch (AssertionError e) {
                // On timeout, the page's load state and a few page values are added to the failure
                // message.
                throw new AssertionError(e.getMessage() + "; page " + fx(() -> web.getEngine().getLoadWorker().getState() + " "
                        + web.getEngine().executeScript("[window.mapsUrl, typeof google, document.scripts.length].join(' ')")), e);
            }
        } finally {
            // The window is hidden even when the wait fails.
            fx(() -> {
                stage.hide();
                return null;
            });
        }
    }
}
