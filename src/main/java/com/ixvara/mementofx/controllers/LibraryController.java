/*
 * Runs the screen for one library: a background LoadEntriesService fetches entries, field
 * templates, a position index and comments, and onLoadEntries copies them into shared fields that
 * the swappable entries view, the entry card, the comments panes and the aggregation bar read.
 * init must run once after FXML injection; it wires the access manager, the services, the view and
 * the bindings, then starts the first load. Later changes go through an event bus. Most @Handler
 * methods compare the event's library UUID with `library` and then either patch local state or
 * restart the load service. The filter, create and action menus are rebuilt from filters,
 * prefilled templates and triggers stored in the database.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.CalcAggregationService;
import com.ixvara.mementofx.client.CopyEntryService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.ValidationEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.PrefilledEntriesDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.SegmentedButton;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.dialog.ProgressDialog;
import org.jetbrains.annotations.NotNull;

/**
 * Root node of the library screen and its own controller. It adds items to the main window's menus
 * and keeps a reference to the main controller for lite-limit checks, reopening and navigation.
 */
public class LibraryController extends BorderPane implements Initializable, IMainMenuCustomizer, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(LibraryController.class.getName());

    /**
     * Nested controllers injected by FXMLLoader from included views, using the include id followed
     * by "Controller".
     */
    @FXML
    NonUniqueEntriesController nonUniquePaneController;
    @FXML
    EntryActionToolbarController entryActionToolbarController;
    @FXML
    EntryRevisionToolbarController entryRevisionToolbarController;
    @FXML
    EntryCommentsController entryCommentsController;
    @FXML
    LibraryCommentsController commentsPaneController;
    @FXML
    public NotificationPane notificationPane;
    @FXML
    Button createButton;
    @FXML
    FlowPane aggregationPane;
    @FXML
    TabPane statusFilterTabs;
    @FXML
    ProgressIndicator loadEntriesProgress;
    @FXML
    public StackPane entriesContainer;
    @FXML
    AnchorPane entryContainer;
    @FXML
    Button sortButton;
    @FXML
    MenuButton filterButton;

    /**
     * Set once in init. refreshLocally copies changed values into this same instance, so lambdas
     * and services that captured it still see current options.
     */
    private LocalLibrary library;
    /**
     * Field templates from the latest load result. Null until the first load succeeds, so
     * createEntry, the prefilled entries and the dialogs that read it need a completed load.
     */
    private Map<String,FieldTemplate> fields;

    /**
     * Shared with the entries view, the validation service, reports and CSV export. onLoadEntries
     * replaces its contents with setAll rather than swapping the list, so those holders keep a
     * live reference.
     */
    private final ObservableList<Entry> entries = FXCollections.observableArrayList();
    /**
     * Maps an entry UUID to its position in entries. The whole map is replaced on each load and
     * patched in place after moves, deletes and restores. The comments-pane predicate reads this
     * field each time it is evaluated, not a captured copy.
     */
    private Map<String, Integer> entriesIndexMap = new HashMap<>();

    private LoadEntriesService loadService;
    private CalcAggregationService calcAggregationService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Favorite entry UUIDs for this library, wrapped as observable so the favorite-visibility
     * bindings recompute when it changes.
     */
    private ObservableSet<String> favorites;
    private LibraryAccessManager accessManager;
    private IEntriesView entriesListView;
    private MainController mainController;

    /**
     * All comments of the library. The entry comments panel and a filtered, sorted view in the
     * comments pane both read this list.
     */
    private final ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();
    private ValidationEntriesService validationEntriesService;
    /**
     * Prefilled entry templates. Whether the list is empty decides whether a plain create button
     * or a create menu is shown.
     */
    private final ObservableList<PrefillEntry> prefilled = FXCollections.observableArrayList();
    /**
     * Non-null only while the permissions alert is open. A second call made during that time
     * updates the alert's text instead of opening another alert.
     */
    private Alert requiredScriptPermissionsDialog = null;

    /**
     * Called by FXMLLoader after field injection and before init, so it only wires bindings
     * between injected nodes that need no library.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each status tab's user data must be the name of an EntriesStatusFilter constant, because
        // valueOf converts it. A missing or different name throws here.
        statusFilterTabs.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> changeStatusFilter(EntriesStatusFilter.valueOf((String) newValue.getUserData())));

        // Binding managed to visible makes hidden nodes give up their layout space. The
        // aggregation bar also hides itself whenever it has no children.
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());

        searchPane.managedProperty().bind(searchPane.visibleProperty());
        quickFilter.managedProperty().bind(quickFilter.visibleProperty());

        filterTabsPane.managedProperty().bind(filterTabsPane.visibleProperty());

        createEntryMenu.managedProperty().bind(createEntryMenu.visibleProperty());
        createButton.managedProperty().bind(createButton.visibleProperty());
        // Exactly one create control is visible at a time: a plain button when there are no
        // prefilled templates, otherwise a menu that also offers the templates.
        createButton.visibleProperty().bind(Bindings.isEmpty(prefilled));
        createEntryMenu.visibleProperty().bind(Bindings.isNotEmpty(prefilled));
    }

    /**
     * Rebuilds the print controls and the toolbar's report button when report templates for this
     * library change.
     */
    @Handler
    public void onChangeReportsEvent(ChangeReportsEvent e){
        if (e.getLibUUID().equals(library.getUuid())){
            optionReportsMenu();
            entryActionToolbarController.optionReportButton(library, entriesListView.getSelectedEntry());
        }
    }

    /**
     * Inserts at the front. The comments pane still orders its view by createTime, so this
     * position only matters to direct readers of the list.
     */
    @Handler
    public void onAddCommentEvent(AddCommentEvent e){
        if (e.getLibraryId().equals(library.getUuid())) {
            comments.add(0, e.getComment());
        }
    }

    /**
     * The event carries its own update logic and applies it to the shared list.
     */
    @Handler
    public void onChangeCommentEvent(ChangeCommentEvent e){
        if (e.getLibraryId().equals(library.getUuid())) {
            e.update(comments);
        }
    }

    /**
     * Recomputes the order time for the entry at getTo(), then reindexes from the smaller of from
     * and to, because positions before that index did not move. For example, a move from 5 to 2
     * rewrites the map from index 2 to the end.
     */
    @Handler
    public void onChangeEntryOrderEvent(ChangeEntryOrderEvent e){
        if (e.getEntry().getLibUUID().equals(library.getUuid())){
            ManualSortHelper.setOrderTimeBetween(entries, e.getTo());
            updateEntriesPosIndex(Math.min(e.getFrom(), e.getTo()));
        }
    }

    /**
     * A non-null quick filter shows the bar with its name, and null hides it. The load restarts in
     * both cases.
     */
    @Handler
    public void onSetLibraryQuickFilterEvent(SetLibraryQuickFilterEvent e){
        if (e.getLibUUID().equals(library.getUuid())){
            if (e.getFilter() != null){
                quickFilter.setVisible(true);
                quickFilterTitle.setText(e.getFilter().getName());
            } else {
                quickFilter.setVisible(false);
            }
            loadService.setQuickFilter(e.getFilter()).restart();
        }
    }

    /**
     * Takes one of two paths. A refresh-only event redraws the row, redraws the card if it shows
     * that entry, and revalidates uniqueness only when the library requires unique names or the
     * changed field is unique. Any other event reloads everything and reselects the changed entry.
     */
    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e){
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {
            if (e.isOnlyRefreshList()) {
                entriesListView.refresh(e.getEntry());
                if (entriesListView.getSelectedEntry().get() != null && entriesListView.getSelectedEntry().get().equals(e.getEntry())) {
                    openViewEntry(e.getEntry());
                }
                if (library.getOptions().mUniqueNames ||
                    (e.getChangeField() != null && e.getChangeField().isUnique())){
                    validationEntriesService.restart();
                }
            } else {
                loadService.setSelectEntryUUID(e.getEntry().getUUID());
                loadService.restart();
            }
        }
        // Runs outside the library check, so the open card's link fields also see changes to
        // entries from other libraries. Before the first load the builder is null and this step is
        // skipped.
        Entry entry = getSelectedEntry();
        if (entry != null && entryLayoutBuilder != null) {
            LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
        }
    }

    /**
     * Refreshes the history of the open entry once a push for this library has finished.
     */
    @Handler
    public void onPushEntriesCompleteEvent(PushEntriesCompleteEvent e){
        if (e.getLibUUID().equals(library.getUuid())) {
            if (entryCommentsController != null) {
                entryCommentsController.updateHistoryIfOpen();
            }
        }
    }

    @Handler
    public void onRefreshLibraryEvent(RefreshLibraryEvent e){
        if (e.getLibrary().getUuid().equals(library.getUuid())){
            entriesListView.refresh();
        }
    }

    /**
     * Applies new access rights carried by the pull before reloading, so the reload and the access
     * bindings use the updated rights.
     */
    @Handler
    public void onPullEntriesEvent(PullEntriesEvent e){
        if (!e.getLibUUID().equals(library.getUuid())) return;

        if (e.getRight() != null && accessManager != null) {
            accessManager.setRight(e.getRight());
        }

        loadService.restart();
    }

    /**
     * Not filtered by library, so every open library screen shows the message.
     */
    @Handler
    public void onShowNotificationEvent(ShowNotificationEvent e){
        notificationPane.show(e.getMessage());
    }

    /**
     * Inserts the view's node at index 0 of the StackPane, which places it beneath the children
     * already in the container. Each selection change redraws the entry card, and null clears it.
     */
    private void initEntriesListView(){
        Node node = entriesListView.init(entries, library, accessManager);
        entriesContainer.getChildren().add(0, node);
        entriesListView.getSelectedEntry().addListener((observable, oldValue, newValue) ->
            openViewEntry(newValue)
        );
    }

    /**
     * The view type is stored per library, so the kind of view is fixed for this controller's
     * lifetime. A different type needs reopenLibrary.
     */
    private IEntriesView obtainEntriesView(LocalLibrary library){
        return Database.DB.getEntriesViewType(library.getUuid()).createView(library);
    }

    /**
     * Order matters here. The view is created first because the access manager needs its selection
     * list. The load service must exist before optionFilterTabs reads its tab filter. The view is
     * attached before start, so the first result has a target.
     */
    public void init(LocalLibrary library, String selectEntryUUID){
        entriesListView = obtainEntriesView(library);

        this.library = library;
        loadPrefilledEntries(library);
        // Takes the view's live selection list, so its permission bindings can change with the
        // selection.
        accessManager = new LibraryAccessManager(library, entriesListView.getSelectedEntries());
        favorites = FXCollections.observableSet(Database.DB.favorites(library.getUuid()));

        calcAggregationService = new CalcAggregationService(accessManager);
        calcAggregationService.setOnSucceeded(this::onCalcAggregations);

        // Built from the persisted sort options and the currently selected filter, which may be
        // null.
        loadService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), getCurrentFilter());
        loadService.setCalcFieldFilter(this::isRecalculateField);
        loadService.setOnSucceeded(event -> onLoadEntries());
        loadService.setOnFailed(this::onLoadEntriesFailed);
        loadEntriesError.visibleProperty().bind(loadService.exceptionProperty().isNotNull());
        validationEntriesService = new ValidationEntriesService(library, entries);
        validationEntriesService.setOnSucceeded(this::onValidationEntries);

        // Set before start, so the first load result selects this entry.
        if (selectEntryUUID != null) loadService.setSelectEntryUUID(selectEntryUUID);

        // Registers the library's encryptor before the load service starts.
        if (library.isEncrypted()){
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }

        initEntriesListView();

        // start is used only here. Every later reload goes through restart, because a Service can
        // be started only from its initial state.
        loadService.start();

        optionFiltersMenu();
        optionFilterTabs();
        optionReportsMenu();
        optionViewTypeMenu();
        optionCreateEntryMenu();

        // Only one of the print button and the print menu is visible, and the hidden one takes no
        // layout space.
        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());

        // With zero or several entries selected, both favorite actions are available. With exactly
        // one selected, only the one that matches its favorite state is shown. The binding
        // recomputes on selection or favorites changes, when the selected list is already
        // up to date but the selected item may not be yet.
        visibleAddToFavorite.bind(Bindings.createBooleanBinding(
                () -> getSelectedEntries().size() != 1 || !favorites.contains(getSelectedEntries().get(0).getUUID()),
                getSelectedEntries(), favorites));

        visibleRemoveFromFavorite.bind(Bindings.createBooleanBinding(
                () -> getSelectedEntries().size() != 1 || favorites.contains(getSelectedEntries().get(0).getUUID()),
                getSelectedEntries(), favorites));

        // These disable conditions follow the user's create, delete and edit rights. Delete, edit
        // and restore are also disabled when nothing is selected.
        createButton.disableProperty().bind(Bindings.not(accessManager.canCreate()));
        createEntryMenu.disableProperty().bind(Bindings.not(accessManager.canCreate()));
        deleteEntriesDisable.bind(
                Bindings.or(bindingEntriesListEmpty(),
                        Bindings.not(accessManager.canDelete())
                ));
        editEntriesDisable.bind(Bindings.or(Bindings.isEmpty(getSelectedEntries()), Bindings.not(accessManager.canEdit())));
        restoreEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canEdit())));

        // The action area takes layout space only while the single action button or the action
        // menu is visible.
        actionMenuButton.managedProperty().bind(actionMenuButton.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());
        actionButtonPane.managedProperty().bind(Bindings.or(actionButton.visibleProperty(), actionMenuButton.visibleProperty()));

        optionEntryActionToolbar();
        optionEntryComments();
        // The comments pane shows library-level "root" comments and comments on loaded entries,
        // oldest first. The predicate reads entriesIndexMap when it is evaluated, and the filtered
        // list re-evaluates only when comments change. This is why onLoadEntries assigns the new
        // map before it resets comments.
        commentsPaneController.init(library, comments.filtered(c -> ("root".equals(c.entryId) || entriesIndexMap.containsKey(c.entryId))).sorted((o1, o2) -> Longs.compare(o1.createTime,o2.createTime)), this);
        optionActionMenu();

        // Records when this library was last opened and commits at once.
        Database.DB.librariesAccessTime().put(library.getUuid(), new Date().getTime());
        Database.DB.commit();

        // Stored as an integer percentage and defaulting to 50. A stored 35 becomes divider
        // position 0.35.
        double dividerPos = Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("library_layouts_divider_position", 50).doubleValue()/100d;
        SplitPane.Divider divider = splitPane.getDividers().get(0);
        divider.positionProperty().set(dividerPos);
        // Every divider move is saved. saveLayoutsDividerPosition commits late.
        divider.positionProperty().addListener((observable, oldValue, newValue) -> saveLayoutsDividerPosition(newValue.doubleValue()));

        // Each text change restarts the load with the trimmed query. Blank text becomes null,
        // which clears the query.
        searchField.textProperty().addListener((observable, oldValue, newValue) ->
                loadService.setQuery(StringUtils.trimToNull(newValue))
                        .restart(250L));
        searchProgress.visibleProperty().bind(loadService.runningProperty());

        searchFieldsFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener<Integer>) this::onSearchFieldsFilterChanged);
        // The first item of the field picker is a plain string, "all fields", and the other items
        // are FieldTemplates shown by their titles.
        searchFieldsFilter.setConverter(TextUtils.creteStringConverter(object -> {
            if (object instanceof FieldTemplate) {
                return ((FieldTemplate) object).getTitle();
            }
            return object != null ? object.toString() : null;
        }));

        nonUniquePaneController.init(nonUniquePane, library.getUuid());

        // A hidden entry pane collapses to a maximum width of 1 and a minimum of 0. A shown one
        // grows freely with a minimum width of 300.
        entryPane.managedProperty().bind(entryPane.visibleProperty());
        entryPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            entryPane.setMaxWidth(newValue? Integer.MAX_VALUE : 1);
            entryPane.setMinWidth(newValue ? 300 : 0);
        });
        // Deferred, because the divider nodes come from the split pane's skin and can be looked up
        // only after it is built. Dividers ignore the mouse while the card is hidden.
        Platform.runLater(()-> splitPane.lookupAll(".split-pane-divider").forEach(div -> div.mouseTransparentProperty().bind(entryPane.visibleProperty().not())));

        // Deferred because the scene may not be attached yet. If it is still null then, no F5
        // accelerator is registered.
        Platform.runLater(this::optionKeyAccelerators);
    }

    /**
     * Templates are ordered by their natural ordering. The prefilled bindings in initialize react
     * to the clear and the addAll.
     */
    private void loadPrefilledEntries(LocalLibrary library) {
        prefilled.clear();
        prefilled.addAll(Database.DB.prefilled(library.getUuid()).values().stream()
                .sorted()
                .collect(Collectors.toList()));
    }

    /**
     * F5 runs pullEntries for the whole scene, not just while this pane has focus.
     */
    private void optionKeyAccelerators() {
        if (entriesContainer.getScene() != null){
            entriesContainer.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::pullEntries);
        }
    }

    /**
     * Converts the fraction back to a truncated percentage: 0.357 is stored as 35.
     */
    private void saveLayoutsDividerPosition(double pos){
        Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position", (int)(pos * 100));
        Database.DB.lateCommit();
    }

    /**
     * Marks a field as needing recalculation when the library groups by it or when it yields at
     * least one aggregation item.
     */
    private boolean isRecalculateField(FieldTemplate ft){
        return library.getGroupOptions().getFields().contains(ft.getUuid()) ||
                (new AggrBuilder(Collections.singletonList(ft)).getAggrItems().size() > 0);
    }

    /**
     * The revision toolbar appears when something is selected and a past revision is being viewed.
     * The action toolbar appears when something is selected and the revision toolbar is hidden, so
     * the two never show together. Each callback wraps the single selected entry in a list for the
     * shared bulk helpers.
     */
    public void optionEntryActionToolbar() {
        entryRevisionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryCommentsController.isVisibleRevision()));
        entryRevisionToolbarController.setRevertCallback(event ->
                EntryOperationUtils.revert(entryCommentsController.currentRevision().get()));
        entryActionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryRevisionToolbar.visibleProperty().not()));

        entryActionToolbarController.init(library, accessManager, entriesListView.getSelectedEntry(), visibleAddToFavorite.not());
        entryRevisionToolbarController.init(accessManager);
        entryActionToolbarController.setDeleteCallback(event -> deleteEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setEditCallback(event -> MementoApp.app.openEditEntry(library, getSelectedEntry()));
        entryActionToolbarController.setRestoreCallback(event -> restoreEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setCopyCallback(event -> copyEntry(getSelectedEntry()));
        entryActionToolbarController.setAddToFavoriteCallback(event -> addToFavorites(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setRemoveFromFavoriteCallback(event -> removeFromFavorites(Collections.singletonList(getSelectedEntry())));
    }

    @FXML public VBox entryComments;
    /**
     * The comments panel is hidden while nothing is selected. Choosing a revision replaces the
     * card with that revision's layout, and a null revision is ignored here.
     */
    public void optionEntryComments(){
        entryComments.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryCommentsController.init(library, entriesListView.getSelectedEntry(), comments);
        TitledPane commentsPane = (TitledPane) this.entryComments.lookup("#commentsPane");
        // The panel's minimum height is 40% of the parent's height but never below 200. An 800 px
        // parent gives 320, and a 400 px parent gives 200.
        commentsPane.minHeightProperty().bind(Bindings.max(200, ((Pane) entryComments.getParent()).heightProperty().multiply(0.4f)));
        entryCommentsController.currentRevision().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                showRevision(newValue);
            }
        });
    }

    private void showRevision(EntryRevision revision) {
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(revision));
    }

    @FXML public Label loadEntriesError;
    /**
     * The error label's visibility is already bound to the service's exception. Here its text is
     * filled with the message and the list and spinner are hidden.
     */
    private void onLoadEntriesFailed(WorkerStateEvent workerStateEvent) {
        log.log(Level.SEVERE, "Can't load entries", workerStateEvent.getSource().getException());
        loadEntriesError.setText(String.format(CommonStrings.getString("load_entries_error"), workerStateEvent.getSource().getException().getMessage()));
        loadEntriesProgress.setVisible(false);
        entriesListView.setVisible(false);
    }

    private ObservableList<Entry> getSelectedEntries() {
        return entriesListView.getSelectedEntries();
    }

    @FXML public VBox aggregationLiteLimit;
    /**
     * Rebuilds the aggregation bar from scratch. An encrypted library gets a lock icon first,
     * which keeps the bar visible even with no aggregations. The lite edition shows at most one
     * value: with three results it shows the first one and the limit notice.
     */
    private void onCalcAggregations(WorkerStateEvent workerStateEvent) {
        aggregationPane.getChildren().clear();
        if (library.isEncrypted()){
            ImageView lockImage = new ImageView("/images/toolbar/lock-16.png");
            Tooltip.install(lockImage, new Tooltip(CommonStrings.getString("encryption.tooltip")));
            aggregationPane.getChildren().add(lockImage);
        }
        aggregationPane.getChildren().addAll(calcAggregationService.getValue().stream().limit(MementoApp.app.isLite()? 1:100).map(Label::new).collect(Collectors.toList()));
        aggregationLiteLimit.setVisible(MementoApp.app.isLite() && calcAggregationService.getValue().size() > 1);
        aggregationLiteLimit.managedProperty().bind(aggregationLiteLimit.visibleProperty());
    }

    /**
     * Clears the card and hides the list until the next load finishes. Because the list is hidden,
     * onLoadEntries takes its first-load branch again, which shows the list and starts a pull.
     */
    private void changeStatusFilter(EntriesStatusFilter filter) {
        openViewEntry(null);
        entriesListView.visible().set(false);
        entriesListView.onChangeStatusFilter();
        loadEntriesProgress.setVisible(true);
        loadService.setStatusFilter(filter);
        loadService.restart();
    }

    @FXML public Button actionButton;
    @FXML public Separator actionButtonSeparator;
    @FXML public MenuButton actionMenuButton;
    @FXML public ToolBar entryActionToolbar;
    @FXML public Button printButton;
    @FXML public MenuButton printButtonMenu;
    @FXML public ToolBar entryRevisionToolbar;
    public RadioMenuItem layerTypeList;
    public RadioMenuItem layerTypeMap;
    public RadioMenuItem layerTypeTable;
    public ToggleGroup layerTypeToggleGroup;
    public MenuButton layersButton;
    public RadioMenuItem layerTypeCalendar;
    public SplitPane splitPane;

    /**
     * Returns null when no filter is chosen, and also when the stored UUID no longer matches a
     * saved filter.
     */
    private LibraryFilter getCurrentFilter(){
        return library.getFilterUUID() != null ?
                Database.DB.<String, LibraryFilter>filters(library.getUuid()).get(library.getFilterUUID()) : null;
    }

    /**
     * With no library actions both controls are hidden, with one a single button runs it, and with
     * several a menu lists them. Called again after each load, so trigger changes are picked up.
     */
    private void optionActionMenu() {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIBRARY_CONTEXT);
        actionButton.setVisible(actions.size() == 1);
        actionMenuButton.setVisible(actions.size() > 1);

        if (actions.size() == 1){
            actionButton.setTooltip(new Tooltip(actions.get(0).getName()));
            actionButton.setOnAction(event -> runScriptAction(actions.get(0)));
            if (actions.get(0).getIcon() != null){
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(actions.get(0).getIcon(), 16)));
            }
        } else if (actions.size() > 1){
            actionMenuButton.getItems().setAll(actions.stream().map(a -> {
                MenuItem mi = new MenuItem(a.getName());
                mi.setOnAction(event -> runScriptAction(a));
                if (a.getIcon() != null){
                    mi.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon(), 16)));
                }
                return mi;
            }).collect(Collectors.toList()));
        }
    }

    /**
     * The script scope sees the current selection. Success posts a ChangeLibraryEvent, so open
     * screens can react to changes the script made.
     */
    private void runScriptAction(Trigger action) {
        ActionScriptScope scriptScope = new ActionScriptScope(library);
        scriptScope.setSelectedEntries(entriesListView.getSelectedEntries());

        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t -> {
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
            t.run();
        });
    }

    /**
     * Puts report templates into the print button or menu, using the currently loaded entries.
     */
    private void optionReportsMenu() {
        ReportTemplatesStorage.optionMenuButtons(library, entries, printButton, printButtonMenu);
    }

    public HBox filterTabsPane;
    public SegmentedButton filterTabsButtons;
    /**
     * Builds an "All" tab plus one tab per filter marked for tab use. Initial selection is set
     * before each listener is attached, so building the tabs does not restart the load. The bar
     * hides when no filter is marked.
     */
    private void optionFilterTabs() {
        List<LibraryFilter> tabFilters = Database.DB.<String, LibraryFilter>filters(library.getUuid()).values().stream()
                .filter(LibraryFilter::isUseAsTab)
                .sorted()
                .collect(Collectors.toList());

        if (tabFilters.isEmpty()){
            filterTabsPane.setVisible(false);
        } else {
            filterTabsPane.setVisible(true);

            filterTabsButtons.getButtons().clear();
            ToggleButton allTab = new ToggleButton(CommonStrings.getString("filter.tab.all"));
            allTab.setMinWidth(100);
            allTab.getStyleClass().add("first");
            allTab.setUserData("all");
            allTab.setSelected(loadService.getTabFilter() == null);
            allTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue){
                    setCurrentTabFilter(null);
                }
            });
            filterTabsButtons.getButtons().add(allTab);

            tabFilters.forEach(f -> {
                ToggleButton tab = new ToggleButton(f.getName());
                tab.setSelected(loadService.getTabFilter() != null && loadService.getTabFilter().getUuid().equals(f.getUuid()));
                tab.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue){
                        setCurrentTabFilter(f);
                    }
                });
                tab.setContextMenu(createFilterTabContextMenu(f));
                tab.setMinWidth(100);
                tab.setUserData(f.getUuid());
                // The size check runs before the add. With three tab filters, the third tab sees
                // All plus two tabs, a count of 3, and gets "last"; earlier tabs get "middle".
                tab.getStyleClass().add(filterTabsButtons.getButtons().size() == tabFilters.size() ? "last" : "middle");

                filterTabsButtons.getButtons().add(tab);
            });
        }
    }

    private ContextMenu createFilterTabContextMenu(LibraryFilter filter){
        ContextMenu contextMenu = new ContextMenu();
        MenuItem editItem = new MenuItem(CommonStrings.getString("edit"));
        editItem.setOnAction(event -> openEditFilterDialog(filter, false));
        contextMenu.getItems().add(editItem);
        return contextMenu;
    }

    @FXML public MenuButton createEntryMenu;

    /**
     * Rebuilt from prefilled: a blank-entry item, a separator, then one item per template in list
     * order.
     */
    private void optionCreateEntryMenu() {
        createEntryMenu.getItems().clear();
        MenuItem createEmptyEntry = new MenuItem(CommonStrings.getString("create_entry"));
        createEmptyEntry.setOnAction(this::createEntry);
        createEntryMenu.getItems().add(createEmptyEntry);
        createEntryMenu.getItems().add(new SeparatorMenuItem());

        prefilled.forEach(p -> {
            MenuItem item = new MenuItem(p.getName());
            item.setOnAction(event -> createEntryByPrefilled(p));
            createEntryMenu.getItems().add(item);
        });
    }

    /**
     * Starts from an empty entry with every loaded field, lets the template fill it, and opens it
     * in the editor.
     */
    private void createEntryByPrefilled(PrefillEntry template){
        Entry entry = Entry.createEmpty(fields.values(), library.getUuid());
        template.fill(entry);
        MementoApp.app.openEditEntry(library, entry);
    }

    /**
     * When a filter is current, the menu starts with edit, delete and a separator. Then come one
     * radio item per saved filter, a separator if any items exist, "new filter", and "no filter"
     * when a filter is current. Edit and delete act on the selected toggle, which is the current
     * filter's radio item.
     */
    private void optionFiltersMenu() {
        filterButton.getItems().clear();
        ToggleGroup filterToggle = new ToggleGroup();

        if (library.getFilterUUID() != null){
            MenuItem editFilterItem = new MenuItem(CommonStrings.getString("filter.edit"));
            editFilterItem.setOnAction(event -> openEditFilterDialog((LibraryFilter) filterToggle.getSelectedToggle().getUserData(), true));
            filterButton.getItems().add(editFilterItem);

            MenuItem deleteFilterItem = new MenuItem(CommonStrings.getString("filter.delete"));
            deleteFilterItem.setOnAction(event -> deleteFilter((LibraryFilter) filterToggle.getSelectedToggle().getUserData()));
            filterButton.getItems().add(deleteFilterItem);

            filterButton.getItems().add(new SeparatorMenuItem());
        }

        Database.DB.<String, LibraryFilter>filters(library.getUuid()).values().stream().sorted().forEach(f ->{
            RadioMenuItem filterItem = new RadioMenuItem(f.getName());
            filterItem.setOnAction(event -> selectFilter(f));
            filterItem.setToggleGroup(filterToggle);
            filterItem.setUserData(f);
            filterButton.getItems().add(filterItem);
            if (library.getFilterUUID() != null && library.getFilterUUID().equals(f.getUuid())) {
                filterButton.setText(f.getName());
                filterItem.setSelected(true);
            }
        });

        if (filterButton.getItems().size() > 0){
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        MenuItem createItem = new MenuItem(CommonStrings.getString("new_filter"));
        createItem.setOnAction(event -> {
            if (mainController.checkLiteLimit())
                openEditFilterDialog(LibraryFilter.create(), true);
        });
        filterButton.getItems().add(createItem);

        if (library.getFilterUUID() != null) {
            MenuItem noFilterItem = new MenuItem(CommonStrings.getString("filter.no"));
            noFilterItem.setOnAction(event -> selectFilter(null));
            filterButton.getItems().add(noFilterItem);
        }
    }

    /**
     * Selection is set before the listeners are attached, so setting up the menu does not trigger
     * changeViewType. Map and calendar appear only when a suitable visible field exists or that
     * type is already chosen.
     */
    private void optionViewTypeMenu() {

        EntriesViewType entriesViewType = Database.DB.getEntriesViewType(library.getUuid());
        layerTypeMap.setSelected(entriesViewType == EntriesViewType.MAP);
        layerTypeList.setSelected(entriesViewType == EntriesViewType.LIST);
        layerTypeCalendar.setSelected(entriesViewType == EntriesViewType.CALENDAR);
        layerTypeTable.setSelected(entriesViewType == EntriesViewType.TABLE);

        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());

        layerTypeMap.setVisible(isSupportMapLayout(fields));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields));

        layerTypeMap.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.MAP);
            }
        });

        layerTypeList.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.LIST);
            }
        });

        layerTypeCalendar.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.CALENDAR);
            }
        });

        layerTypeTable.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                changeViewType(EntriesViewType.TABLE);
            }
        });

        // The layers button shows the text of whichever radio item is selected, and empty text if
        // none is.
        layersButton.textProperty().bind(Bindings.createStringBinding(() ->
            layersButton.getItems().stream()
                    .filter(i -> ((RadioMenuItem) i).isSelected())
                    .map(MenuItem::getText)
                    .findFirst().orElse(""), layerTypeToggleGroup.selectedToggleProperty()));
    }

    /**
     * Persists the type and reopens, because the view object is chosen only in init.
     */
    private void changeViewType(EntriesViewType map) {
        Database.DB.setEntriesViewType(library.getUuid(), map);

        reopenLibrary();
    }

    /**
     * The main controller builds a fresh controller for the library. An open search pane and its
     * text are carried over, and that text triggers the new controller's search listener.
     */
    private void reopenLibrary(){
        LibraryController newController = mainController.reopenLibrary();
        if (newController != null && searchPane.isVisible()){
            newController.searchField.setText(searchField.getText());
            newController.searchPane.setVisible(true);
        }
    }

    /**
     * Asks for confirmation, removes the filter from storage, then clears the current filter,
     * which also rebuilds the menu.
     */
    private void deleteFilter(LibraryFilter filter) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"), filter.getName()));
        if (alert.showAndWait().get() == ButtonType.OK){
            Database.DB.<String, LibraryFilter>filters(library.getUuid()).remove(filter.getUuid());
            selectFilter(null);
        }
    }

    /**
     * The menu is rebuilt only when going to or from "no filter", because only then do the edit,
     * delete and no-filter items change. Switching between two filters relies on the radio toggle
     * alone.
     */
    private void selectFilter(LibraryFilter filter) {
        String prevFilterUUID = library.getFilterUUID();

        filterButton.setText(filter != null ? filter.getName() : "");
        setCurrentLibraryFilter(filter);
        if (filter == null || prevFilterUUID == null) {
            optionFiltersMenu();
        }
    }

    /**
     * The dialog offers only fields the user may see. The result is stored under its UUID and
     * replaces any filter with that UUID. Both branches invalidate cached filters first, so an
     * edited tab filter takes effect on reload. Menus and tabs are then rebuilt with the new name
     * or tab flag.
     */
    private void openEditFilterDialog(LibraryFilter filter, boolean setAsCurrent) {
        FilterDialog filterDialog = new FilterDialog(filter, accessManager.visibleFields(fields));
        Optional<LibraryFilter> result = filterDialog.showAndWait();
        if (result.isPresent()){
            LibraryFilter resultFilter = result.get();
            Database.DB.<String, LibraryFilter>filters(library.getUuid()).put(resultFilter.getUuid(), resultFilter);
            if (setAsCurrent) {
                loadService.invalidateFilters();
                setCurrentLibraryFilter(resultFilter);
            } else {
                loadService.invalidateFilters();
                loadService.restart();
            }

            optionFiltersMenu();
            optionFilterTabs();
        }
    }

    /**
     * Tab filters are not persisted on the library, unlike setCurrentLibraryFilter.
     */
    private void setCurrentTabFilter(LibraryFilter filter) {
        loadService.setTabFilter(filter);
        loadService.restart();
    }

    /**
     * Persists the choice on the library before reloading, so a reopened screen starts with the
     * same filter.
     */
    private void setCurrentLibraryFilter(LibraryFilter filter) {
        library.setFilterUUID(filter != null ? filter.getUuid() : null);
        library.persist();

        loadService.setFilter(filter);
        loadService.restart();
    }

    /**
     * Ignores changes to other libraries. Copying into the existing instance keeps every holder of
     * `library` current.
     */
    public void refreshLocally(LocalLibrary changed){
        if (changed.getUuid().equals(library.getUuid())) {
            library.copy(changed);
            loadService.restart();
        }
    }

    /**
     * Pulls this library and each linked slave library once. The set starts with this library's
     * UUID, so self-links and repeats are skipped. For slaves [A, B, A] of library C, pulls run
     * for C, A and B. Unknown UUIDs are skipped but still recorded.
     */
    public void pullEntries(){

        new PullEntriesService(library).start();

        Set<String> pullUUIDs = new HashSet<>();
        pullUUIDs.add(library.getUuid());
        for (String slaveLibUUID : ModelUtils.listSlaveLibrariesUUIDs(library.getUuid())){
            if (pullUUIDs.contains(slaveLibUUID)) continue;
            LocalLibrary slaveLib = Database.DB.<String, LocalLibrary>libraries().get(slaveLibUUID);
            if (slaveLib != null){
                new PullEntriesService(slaveLib).start();
            }
            pullUUIDs.add(slaveLibUUID);
        }
    }

    /**
     * Rewrites positions from `from` to the end. Entries removed from the list must be removed
     * from the map separately, as the delete and restore paths do.
     */
    private void updateEntriesPosIndex(int from){
        for (int i=from; i<entries.size(); i++){
            entriesIndexMap.put(entries.get(i).getUUID(), i);
        }
    }

    /**
     * Applies a finished load. View state is saved before anything changes and restored after
     * selection. The previous selection is captured as UUIDs before setAll replaces the items.
     */
    private void onLoadEntries() {
        Object listState = entriesListView.onSaveState();
        entriesListView.onSetupFields(loadService.getValue().getFields());

        List<String> prevSelected = getSelectedEntries().stream().map(Entry::getUUID).collect(Collectors.toList());

        entries.setAll(this.loadService.getValue().getEntries());
        this.fields = loadService.getValue().getFields();
        // Assigned before comments.setAll, so the comments-pane predicate evaluates the new
        // comments against the new index.
        this.entriesIndexMap = loadService.getValue().getEntriesIndex();
        this.comments.setAll(loadService.getValue().getComments());

        // Manual reordering is offered only when the library sorts manually and the user can edit
        // at least one entry.
        manualSort.set(library.getSortOptions().isSortManually() && accessManager.canEditAny().get());

        // A fresh context menu per load picks up current bulk-action triggers. MenuItems cannot be
        // shared between menus, so the Edit menu gets its own set.
        ContextMenu itemContextMenu = new ContextMenu(createEntryControlMenuItems());
        entriesListView.onLoadEntries(itemContextMenu, favorites, fields, comments);

        // An explicit UUID to select wins. Otherwise, still-present entries from the previous
        // selection are reselected in reverse order. Entries that vanished are dropped.
        String selectedEntryUUID = loadService.getAndClearSelectEntryUUID();

        if (selectedEntryUUID == null && prevSelected.size() > 0){ //restore after delete/restore/other operations
            ImmutableList.copyOf(prevSelected).reverse().stream()
                    .filter(entriesIndexMap::containsKey)
                    .forEach(e -> this.entriesListView.select(entriesIndexMap.get(e), e));
        } else  if (entriesIndexMap.containsKey(selectedEntryUUID)) {
            this.entriesListView.select(entriesIndexMap.get(selectedEntryUUID), selectedEntryUUID);
        }

        entriesListView.onRestoreState(listState);

        // Taken on the first load and after a status-filter change, which both leave the list
        // hidden. Only then is a pull started, so ordinary reloads do not pull again.
        if (!entriesListView.visible().get()) {
            entriesListView.visible().set(true);
            loadEntriesProgress.setVisible(false);
            pullEntries();
        }

        // Rebuilt per load with the current library settings. Its callback redraws the card for
        // the current selection.
        entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(getSelectedEntry()), "view_entry_layout_type");
        entryLayoutBuilder.setActionToolbarController(entryActionToolbarController);

        optionActionMenu();
        calcAggregation();
        layerTypeMap.setVisible(isSupportMapLayout(fields.values()));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields.values()));

        // Read before the permissions question, while which a reload may restart the service.
        nonUniquePaneController.getNonUniqueFields().setAll(loadService.getValue().getNonUniqueFields());

        // If the library's scripts need permissions not yet granted, a modal prompt follows.
        TriggersPermissions requiredPermissions = TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions);
        if (TriggersManager.INSTANCE.getPermissions(library.getUuid()).isRequiredAdditionPermission(requiredPermissions)){
            showRequiredScriptPermissionsDialog(requiredPermissions);
        }
    }

    @FXML public HBox quickFilter;
    @FXML public Label quickFilterTitle;

    /**
     * Replaces the non-unique field list with the result of the separate validation pass.
     */
    private void onValidationEntries(WorkerStateEvent workerStateEvent) {
        nonUniquePaneController.getNonUniqueFields().setAll(validationEntriesService.getValue());
    }

    /**
     * showAndWait runs a nested event loop, so another load can finish and call this again while
     * the alert is open. That call only refreshes the text. Allow saves the library's requested
     * permissions, and deny leaves the library for the welcome screen. Both clear the field
     * afterwards.
     */
    private void showRequiredScriptPermissionsDialog(TriggersPermissions requiredPermissions) {
        if (requiredScriptPermissionsDialog != null){
            requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") + "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
            return;
        }

        requiredScriptPermissionsDialog = UIUtils.createThemedDialog(Alert.AlertType.WARNING, library.getTitle());

        UIUtils.setDialogIcon(requiredScriptPermissionsDialog, LibraryIconLoader.GET.loadLibraryIcon(Database.DB.<String, LocalLibrary>libraries().get(library.getUuid()), 48));

        requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") + "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
        requiredScriptPermissionsDialog.setHeaderText(CommonStrings.getString("scripts.permissions.required.dialog.title"));

        ButtonType allowButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.allow"));
        ButtonType denyButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.deny"));

        requiredScriptPermissionsDialog.getButtonTypes().setAll(denyButton, allowButton);
        if (requiredScriptPermissionsDialog.showAndWait().get() == allowButton){
            TriggersManager.INSTANCE.savePermissions(library.getUuid(), TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions));
            requiredScriptPermissionsDialog = null;
        } else {
            requiredScriptPermissionsDialog = null;
            mainController.gotoWelcome();
        }
    }

    /**
     * Aggregates over all loaded entries. The result arrives in onCalcAggregations.
     */
    private void calcAggregation() {
        calcAggregationService.calc(fields.values(), entries);
    }

    private Entry getSelectedEntry(){
        return entriesListView.getSelectedEntry().get();
    }

    /**
     * Null clears the card. Before the first load there is no builder, and the call does nothing.
     */
    private void openViewEntry(Entry entry){
        if (entryLayoutBuilder != null)
            entryLayoutBuilder.showEntry(entryContainer, entry);
    }

    /**
     * Clears the selection first. Root comments and comments on entries that are not loaded leave
     * nothing selected.
     */
    public void openViewEntryByComment(EntryCommentModel3 comment){
        clearSelection();
        if (this.entriesIndexMap.containsKey(comment.entryId)) {
            int index = this.entriesIndexMap.get(comment.entryId);
            entriesListView.select(index, entries.get(index).getUUID());
        }
    }

    public void clearSelection() {
        openViewEntry(null);
        entriesListView.clearSelection();
    }

    /**
     * Only a confirmed dialog changes sorting. The options are read back from the dialog itself.
     */
    public void openSortDialog(ActionEvent actionEvent) {
        SortDialog sortDialog = new SortDialog(accessManager.visibleFields(fields), library.getSortOptions());
        Optional<SortOptions> result = sortDialog.showAndWait();
        if (result.isPresent()){
            setLibrarySortOptions(sortDialog.getSortOptions());
        }
    }

    /**
     * Persists the options, then passes the library's stored copy to the service before reloading.
     */
    private void setLibrarySortOptions(SortOptions sortOptions) {
        library.setSortOptions(sortOptions);
        library.persist();
        loadService.setSortOptions(library.getSortOptions());
        loadService.restart();
    }

    @Handler
    public void onChangeLibrarySortEvent(ChangeLibrarySortEvent event){
        if (library.getUuid().equals(event.getLibUUID())){
            setLibrarySortOptions(event.getSortOptions());
        }
    }

    /**
     * Opens the editor with a blank entry built from the loaded fields. This needs a completed
     * load, because fields is null before one.
     */
    public void createEntry(ActionEvent actionEvent) {
        MementoApp.app.openEditEntry(library, Entry.createEmpty(fields.values(), library.getUuid()));
    }

    /**
     * The ProgressDialog observes the service while it runs. On success the copied entry opens in
     * the editor, and a failure is only logged.
     */
    private void copyEntry(Entry entry) {
        CopyEntryService copyEntryService = new CopyEntryService(entry);
        copyEntryService.setOnSucceeded(workerStateEvent -> MementoApp.app.openEditEntry(library, copyEntryService.getValue()));
        copyEntryService.setOnFailed(event -> log.log(Level.SEVERE, "Can't copy entry", copyEntryService.getException()));
        new ProgressDialog(copyEntryService) {
            {
                setTitle(CommonStrings.getString("copy"));
                setHeaderText(null);
            }
        };
        copyEntryService.start();
    }

    /**
     * Only the owner sees the structure items: edit library, permissions and scripts.
     */
    protected boolean isCanEditLibraryStructure() {
        return library.isOwner();
    }

    /**
     * Adds entry actions, owner-only structure items, search, CSV import and export, prefilled
     * templates and view choices to the main menus. It also takes over the entry pane's
     * visibility, so the card follows the "display entry card" check item from then on.
     */
    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu){
        editMenu.getItems().addAll(createEntryControlMenuItems());
        editMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("select_all", new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN),  event -> entriesListView.selectAll()));

        if (isCanEditLibraryStructure()) {
            editMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("edit_library", null, event -> MementoApp.app.openEditLibrary(library)),
                    UIUtils.createMenuItem("library.permissions", null, event -> new LibraryPermissionsDialog(library).show()),
                    UIUtils.createMenuItem("library.scripts", null, event -> new LibraryTriggersDialog(library).show()));
        }

        editMenu.getItems().addAll(
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("find", new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), this::openSearchPane));

        // Import is disabled whenever creating is disabled, and export whenever no entries are
        // loaded. Both also pass the lite-limit check.
        dataMenu.getItems().addAll(
                UIUtils.createMenuItem("import.csv", null,
                        event -> {
                            if (mainController.checkLiteLimit()) {
                                CSVImportDialog.open(entriesContainer.getScene().getWindow(), library, e -> loadService.restart());
                            }
                        },
                       createButton.disableProperty(), null),

                UIUtils.createMenuItem("export.csv", null,
                        event -> {
                            if (mainController.checkLiteLimit()) {
                                CSVExportDialog.open(entriesContainer.getScene().getWindow(), library, entries);
                            }
                        }, Bindings.isEmpty(entries), null)
        );

        if (accessManager.canCreate().get()){
            dataMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("prefilled", null, this::openPrefilledEntriesDialog)
            );
        }

        // View items are bound both ways to the layers-button items, so choosing one here also
        // fires changeViewType. Calendar and map are disabled while their layers items are hidden.
        RadioMenuItem listViewMenuItem = new RadioMenuItem(layerTypeList.getText());
        listViewMenuItem.selectedProperty().bindBidirectional(layerTypeList.selectedProperty());

        RadioMenuItem calendarViewMenuItem = new RadioMenuItem(layerTypeCalendar.getText());
        calendarViewMenuItem.selectedProperty().bindBidirectional(layerTypeCalendar.selectedProperty());
        calendarViewMenuItem.disableProperty().bind(layerTypeCalendar.visibleProperty().not());

        RadioMenuItem mapViewMenuItem = new RadioMenuItem(layerTypeMap.getText());
        mapViewMenuItem.selectedProperty().bindBidirectional(layerTypeMap.selectedProperty());
        mapViewMenuItem.disableProperty().bind(layerTypeMap.visibleProperty().not());

        RadioMenuItem tableViewMenuItem = new RadioMenuItem(layerTypeTable.getText());
        tableViewMenuItem.selectedProperty().bindBidirectional(layerTypeTable.selectedProperty());

        viewMenu.getItems().addAll(listViewMenuItem, tableViewMenuItem, calendarViewMenuItem, mapViewMenuItem);

        CheckMenuItem displayEntryCard = new CheckMenuItem(CommonStrings.getString("view.display_entry_card"));
        // Defaults to 1, which means shown. The option is stored as 1 or 0.
        displayEntryCard.setSelected(Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("library_display_entry_card", 1) == 1);
        displayEntryCard.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_display_entry_card", newValue ? 1 : 0);
            Database.DB.commit();
            // divider positions are fractions of the split pane size
            splitPane.getDividers().get(0).positionProperty().set(newValue? 0.5 : 1.0);
        });
        entryPane.visibleProperty().unbind();
        entryPane.visibleProperty().bind(displayEntryCard.selectedProperty());

        viewMenu.getItems().addAll(new SeparatorMenuItem(), displayEntryCard);
    }

    /**
     * After the modal dialog closes, templates are reloaded and the create menu is rebuilt. The
     * bindings from initialize switch between button and menu.
     */
    private void openPrefilledEntriesDialog(ActionEvent actionEvent) {
        new PrefilledEntriesDialog(library).showAndWait();
        loadPrefilledEntries(library);
        optionCreateEntryMenu();
    }

    /**
     * Builds a fresh set each call for the context menu and the Edit menu. Going by their
     * bindings, createMenuItem's fourth argument disables an item and the fifth controls its
     * visibility. Bulk script actions appear only if the library has any.
     */
    private MenuItem[] createEntryControlMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        menuItems.addAll(Arrays.asList(UIUtils.createMenuItem("create_entry",
                new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
                this::createEntry, createButton.disableProperty(), null),
                new SeparatorMenuItem()));
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.BULK_ACTIONS_CONTEXT);
        if (actions.size() > 0){
            menuItems.addAll(actions.stream().map(this::createScriptActionMenuItem).collect(Collectors.toList()));
            menuItems.add(new SeparatorMenuItem());
        }
        // Move up is disabled unless exactly one entry is selected and it is not first, and move
        // down mirrors this for the last. Both show only in manual-sort mode. Edit opens one
        // editor for a single selection and the bulk editor for several. Restore shows only when
        // the selected tab's index equals TRASH's ordinal.
        menuItems.addAll(Arrays.asList(
                UIUtils.createMenuItem("add_to_favorites", null, event -> addToFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(), visibleAddToFavorite),

                UIUtils.createMenuItem("remove_from_favorites", null, event -> removeFromFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(), visibleRemoveFromFavorite),

                UIUtils.createMenuItem("open_in_new_window", null,
                        event -> openInNewWindow(getSelectedEntries()), bindingEntriesListEmpty(),  null),

                UIUtils.createSeparatorMenuItem(manualSort),

                UIUtils.createMenuItem("edit_library.field.up", null, event -> changeEntryOrder(getSelectedEntry(), -1),
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1), Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(0) == getSelectedEntry(), getSelectedEntries())), manualSort),

                UIUtils.createMenuItem("edit_library.field.down", null, event -> changeEntryOrder(getSelectedEntry(), 1),
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1), Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(entries.size()-1) == getSelectedEntry(), getSelectedEntries())), manualSort),

                new SeparatorMenuItem(),

                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        event -> {
                            ObservableList<Entry> selected = getSelectedEntries();
                            if (selected.size() == 1) {
                                MementoApp.app.openEditEntry(library, getSelectedEntry());
                            } else {
                                MementoApp.app.openBulkEditEntriesStage(library, selected, fields.values());
                            }
                        }, editEntriesDisable, null),

                UIUtils.createMenuItem("copy", new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN),
                        event -> copyEntry(getSelectedEntry()), Bindings.or(createButton.disableProperty(), Bindings.size(getSelectedEntries()).isNotEqualTo(1)), null),

                UIUtils.createMenuItem("restore", new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN),
                        event -> restoreEntry(getSelectedEntries()), restoreEntriesDisable,
                        Bindings.equal(EntriesStatusFilter.TRASH.ordinal(), statusFilterTabs.getSelectionModel().selectedIndexProperty())),

                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE),
                        event -> deleteEntry(getSelectedEntries()), deleteEntriesDisable, null)
        ));
        return menuItems.toArray(new MenuItem[0]);
    }

    /**
     * Swaps the entry with its neighbour at index plus delta. For index 3 and delta -1, the entry
     * at 2 moves to 3 and the moved entry goes to 2, and both map slots are updated. The int cast
     * picks remove-by-index over remove-by-object. Order times are recomputed afterwards.
     */
    private void changeEntryOrder(Entry entry, int delta) {
        Integer index = this.entriesIndexMap.get(entry.getUUID());
        if (index != null) {
            int newIndex = index + delta;
            Entry entry2 = this.entries.get(newIndex);
            this.entries.remove((int) index);
            this.entries.add(newIndex, entry);

            this.entriesListView.clearSelection();
            this.entriesListView.select(newIndex, entry.getUUID());

            this.entriesIndexMap.put(entry.getUUID(), newIndex);
            this.entriesIndexMap.put(entry2.getUUID(), index);

            ManualSortHelper.setOrderTimeBetween(entries, newIndex);
        }
    }

    /**
     * Disabled while nothing is selected. The trigger runs with the selection at the time of the
     * click.
     */
    @NotNull
    private MenuItem createScriptActionMenuItem(Trigger a) {
        MenuItem menuItem = new MenuItem(a.getName());
        menuItem.disableProperty().bind(bindingEntriesListEmpty());
        menuItem.setOnAction(event -> runScriptAction(a));
        return menuItem;
    }

    /**
     * Opens a separate view window for each selected entry.
     */
    private void openInNewWindow(ObservableList<Entry> selectedEntries) {
        selectedEntries.forEach(e -> MementoApp.app.openViewEntry(library, e));
    }

    /**
     * Creates a new binding on each call. It is true while the selection is empty.
     */
    private BooleanBinding bindingEntriesListEmpty() {
        return Bindings.size(getSelectedEntries()).isEqualTo(0);
    }

    /**
     * Only adding is gated by the lite limit. Removing always proceeds. Both redraw the list for
     * the star state.
     */
    private void addToFavorites(List<Entry> entries) {
        if (mainController.checkLiteLimit()) {
            EntryOperationUtils.addToFavorites(entries, library, favorites);
            entriesListView.refresh();
        }
    }

    private void removeFromFavorites(List<Entry> entries) {
        EntryOperationUtils.removeFromFavorites(entries, library, favorites);
        entriesListView.refresh();
    }

    /**
     * Sets status 0 and removes the entries from the current list. Because removals can be
     * anywhere, the whole index is rebuilt from 0. Aggregations are recalculated and changes are
     * pushed.
     */
    private void restoreEntry(List<Entry> entries) {
        for (Entry e : entries){
            e.changeStatus(0);
        }
        this.entries.removeAll(entries);
        entries.forEach(r -> entriesIndexMap.remove(r.getUUID()));
        updateEntriesPosIndex(0);
        calcAggregation();
        pushEntries();
    }

    /**
     * The helper returns the entries it actually deleted, and deletion is permanent when the trash
     * tab is active. An empty result leaves the list untouched and pushes nothing.
     */
    private void deleteEntry(List<Entry> entries) {
        List<Entry> deletedEntries = EntryOperationUtils.delete(entries, library, getStatusFilter() == EntriesStatusFilter.TRASH);
        if (deletedEntries.size() > 0) {
            this.entries.removeAll(deletedEntries);
            deletedEntries.forEach(d -> entriesIndexMap.remove(d.getUUID()));
            updateEntriesPosIndex(0);
            calcAggregation();
            pushEntries();
        }
    }

    private void pushEntries() {
        new PushEntriesService(library).start();
    }

    /**
     * Reads the selected tab's user data, which must be an enum constant name.
     */
    public EntriesStatusFilter getStatusFilter() {
        return EntriesStatusFilter.valueOf((String) this.statusFilterTabs.getSelectionModel().getSelectedItem().getUserData());
    }

    /**
     * New grouping takes effect by reopening the screen, since grouping is applied when the view
     * is set up.
     */
    public void openGroupDialog(ActionEvent actionEvent) {
        if (!mainController.checkLiteLimit()){
            return;
        }

        GroupDialog sortDialog = new GroupDialog(accessManager.visibleFields(fields), library.getGroupOptions());
        Optional<GroupOptions> result = sortDialog.showAndWait();
        if (result.isPresent()){
            library.setGroupOptions(result.get());
            library.persist();

            reopenLibrary();
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public BorderPane commentsPane;
    public BorderPane entriesPane;

    /**
     * The all-comments pane and the entries pane replace each other. Only one is visible at a
     * time.
     */
    public void openAllComments(ActionEvent actionEvent) {
        commentsPane.setVisible(true);
        entriesPane.setVisible(false);

        commentsPaneController.onOpen();
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        commentsPane.setVisible(false);
        entriesPane.setVisible(true);
    }

    public Pane searchPane;
    public CustomTextField searchField;
    public ProgressIndicator searchProgress;
    public StackPane actionButtonPane;
    public CheckComboBox<Object> searchFieldsFilter;
    public VBox nonUniquePane;
    public VBox entryPane;

    /**
     * Toggles the search pane. Either way the query fields and text are cleared, and a change of
     * text reloads through the search listener.
     */
    public void openSearchPane(ActionEvent actionEvent) {
        searchPane.setVisible(!searchPane.isVisible());
        loadService.clearQueryFields();
        searchField.setText("");
        if (searchPane.isVisible()) {
            optionSearchFieldsFilter();
            searchField.requestFocus();
        }
    }

    /**
     * Item 0 is "all fields", followed by visible indexable fields in sorted order. Resetting the
     * checks to item 0 happens with the change handler suppressed, so it does not reload.
     */
    private void optionSearchFieldsFilter() {
        searchFieldsFilter.getItems().clear();
        searchFieldsFilter.getItems().add(CommonStrings.getString("search.all_fields"));
        searchFieldsFilter.getItems().addAll(new ArrayList<>(accessManager.visibleFields(fields).values()).stream().filter(f -> f.getController() instanceof IIndexField).sorted().collect(Collectors.toList()));
        ignoreFieldsFilterChangeEvents = true;
        searchFieldsFilter.getCheckModel().clearChecks();
        searchFieldsFilter.getCheckModel().check(0);
        ignoreFieldsFilterChangeEvents = false;
    }

    private boolean ignoreFieldsFilterChangeEvents = false;
    /**
     * The flag blocks re-entry from this method's own check changes. Checking "all" unchecks the
     * rest and clears field restrictions. Checking a field unchecks "all" and limits the query to
     * checked fields. Example: with "all" checked, checking Title leaves only Title, so the query
     * searches Title's UUID.
     */
    private void onSearchFieldsFilterChanged(ListChangeListener.Change<? extends Integer> change) {
        if (ignoreFieldsFilterChangeEvents) return;
        ignoreFieldsFilterChangeEvents = true;
        while (change.next()){
            if (change.getAddedSubList().contains(0)){
                searchFieldsFilter.getCheckModel().clearChecks();
                searchFieldsFilter.getCheckModel().check(0);
                loadService.clearQueryFields();
            } else {
                searchFieldsFilter.getCheckModel().clearCheck(0);
                loadService.setQueryFields(searchFieldsFilter.getCheckModel().getCheckedItems().stream()
                        .filter(i -> i instanceof FieldTemplate)
                        .map(t -> (FieldTemplate)t)
                        .map(FieldTemplate::getUuid).collect(Collectors.toList()));
            }
        }
        loadService.restart();
        ignoreFieldsFilterChangeEvents = false;
    }

    /**
     * Clearing the text reloads with a null query through the text listener.
     */
    public void onCloseSearch(ActionEvent actionEvent) {
        searchPane.setVisible(false);
        searchField.setText("");
    }

    /**
     * Clears the quick filter and reloads.
     */
    public void onCloseQuickFilter(ActionEvent actionEvent) {
        quickFilter.setVisible(false);
        loadService.setQuickFilter(null).restart();
    }


    /**
     * Constant names must match the status tabs' user data. The order must match the tab order,
     * because restore visibility compares the selected tab index with TRASH.ordinal().
     */
    public enum EntriesStatusFilter {
        NORMAL,
        FAVORITES,
        TRASH
    }

    /**
     * Bound in init and read by menu items built later, so they must exist before
     * createEntryControlMenuItems runs.
     */
    private BooleanProperty visibleAddToFavorite = new SimpleBooleanProperty();
    private BooleanProperty visibleRemoveFromFavorite = new SimpleBooleanProperty();
    private BooleanProperty deleteEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty editEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty restoreEntriesDisable = new SimpleBooleanProperty();
    /**
     * Set on each load. It controls the visibility of the reorder items and their separator.
     */
    private BooleanProperty manualSort = new SimpleBooleanProperty();

    public LocalLibrary getLibrary() {
        return library;
    }

    /**
     * True when a visible map field exists. The current selection also keeps the option visible,
     * so a chosen type never disappears from the menu.
     */
    private boolean isSupportMapLayout(Collection<FieldTemplate> templates) {
        return templates.stream().anyMatch(t-> (t.getController() instanceof MapFieldController) && accessManager.isFieldVisible(t)) || layerTypeMap.isSelected();
    }

    /**
     * Same rule for calendar view, using visible date-time fields.
     */
    private boolean isSupportCalendarLayout(Collection<FieldTemplate> templates) {
        return templates.stream().anyMatch(t-> (t.getController() instanceof DateTimeFieldController) && accessManager.isFieldVisible(t)) || layerTypeCalendar.isSelected();
    }
}
