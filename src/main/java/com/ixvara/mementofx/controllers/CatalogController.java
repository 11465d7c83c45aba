/*
 * Shows a browsable catalog of library templates: the category tree on the left picks which list
 * is fetched, and the list on the right shows those templates sorted by time, downloads or title.
 * Category loads, single-template fetches and text searches each run as a JavaFX Service on a
 * background thread. Their succeeded handlers run on the FX thread and write into
 * templatesListSource, the one backing list behind the sorted view. Downloading a template fetches
 * its JSON body, builds a new local library from it and opens that library in the editor. Delete
 * and feature actions appear for moderators or on tree row 1, and are mirrored in the main Edit
 * menu.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DeleteLibraryTemplateService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.search.SearchServiceBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

/**
 * The public fields are filled in by the FXML loader, so none of them may be used before
 * initialize runs.
 */
public class CatalogController extends BorderPane implements Initializable,
        MainController.IMainControllerChildren, IMainMenuCustomizer {
    public ListView<ListTemplatesResult.TemplatesListItem> templatesList;
    public ToolBar toolbar;
    /**
     * Raw TreeView whose items hold either the root label string or a CategoryItem, so values are
     * checked with instanceof before use.
     */
    public TreeView categoryTreeView;
    public ProgressIndicator progress;
    public Label templateDescription;
    public Button downloadButton;
    public MenuButton sortButton;
    public RadioMenuItem sortByTime;
    public RadioMenuItem sortByDownloads;
    public RadioMenuItem sortByName;
    public Button deleteButton;
    public Label templateAddress;
    public Button templateAddressCopy;
    public TextField searchField;
    public HBox searchFieldContainer;
    public ProgressIndicator searchProgress;
    public Separator deleteButtonSeparator;

    private LoadTemplatesService loadTemplatesService = new LoadTemplatesService();
    private GetTemplateService getTemplateService = new GetTemplateService();
    private MainController mainController;
    private SearchTemplatesService searchTemplatesService = new SearchTemplatesService();
    /**
     * Read once from the API in initialize; it drives delete-button visibility and the feature
     * menu item.
     */
    private SimpleBooleanProperty moderator = new SimpleBooleanProperty(false);
    /**
     * Bound in initialize to the sort radio items, and the SortedList shown in the list follows
     * it.
     */
    private ObjectProperty<Comparator<ListTemplatesResult.TemplatesListItem>> comparator = new SimpleObjectProperty<>();

    /**
     * Every handler replaces this list's content with setAll; the ListView never shows it
     * directly, only the sorted view made from it in initialize.
     */
    private ObservableList<ListTemplatesResult.TemplatesListItem> templatesListSource =
            FXCollections.observableArrayList();

    /**
     * Cached so that selecting the search category again restores the results without a new
     * request.
     */
    private List<ListTemplatesResult.TemplatesListItem> lastSearchResult = new ArrayList<>();
    /**
     * Kept so onSearchTemplates can compare the current selection with it and select it.
     */
    private TreeItem searchCategoryItem;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        categoryTreeView.setRoot(new TreeItem(CommonStrings.getString("categories")));
        categoryTreeView.getRoot().setGraphic(new ImageView("/images/toolbar/catalog.png"));
        categoryTreeView.getRoot().setExpanded(true);

        // Each text change passes the whole current field text to the search service.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> searchTemplatesService.search(newValue));
        // The small search spinner shows only while a search is in the RUNNING state.
        searchProgress.visibleProperty().bind(searchTemplatesService.stateProperty().isEqualTo(Worker.State.RUNNING));

        // The four named categories come first, and the row indexes used below (select(2) and
        // delete visibility at index 1) depend on this order.
        categoryTreeView.getRoot().getChildren().addAll(Arrays.asList(new CategoryItem("my"),
                new CategoryItem("features"),
                new CategoryItem("popular"),
                new CategoryItem("latest")).
                stream().map(v -> new TreeItem(v)).collect(Collectors.toList()));
        // Fifteen more categories with the codes "0" to "14", each labelled through its
        // CategoryItem.
        categoryTreeView.getRoot().getChildren().addAll(IntStream.range(0, 15).boxed().
                map(value -> new TreeItem(new CategoryItem(String.valueOf(value)))).collect(Collectors.toList()));
        // The search category goes last and is only filled from lastSearchResult, never from the
        // load service.
        searchCategoryItem = new TreeItem(new CategoryItem("search"));
        categoryTreeView.getRoot().getChildren().add(searchCategoryItem);
        categoryTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem item = (TreeItem) newValue;
            if(item != null && item.getValue() instanceof CategoryItem) {
                String category = ((CategoryItem) item.getValue()).cat;
                // The search category shows the cached results with no network call.
                if("search".equals(category)) {
                    templatesListSource.setAll(lastSearchResult);
                } else {
                    // The favourite marker is turned off only in the "features" category, and
                    // restart cancels any load still running before it fetches the new category.
                    templatesList.setCellFactory(listView -> new TemplateListCell(!category.equals("features")));
                    loadTemplatesService.setCategory(category).restart();
                }
            }
        });

        // Selecting row 2 after the listener is attached fires it, and that starts the first
        // catalog load.
        categoryTreeView.getSelectionModel().select(2);

        // While a load runs the spinner shows and the list is hidden, so stale rows are never
        // visible.
        progress.visibleProperty().bind(loadTemplatesService.runningProperty());

        moderator.set(MementoAPI.GET.isCatalogModerator());

        templatesList.visibleProperty().bind(loadTemplatesService.runningProperty().not());
        templatesList.setCellFactory(listView -> new TemplateListCell(false));
        loadTemplatesService.setOnSucceeded(event -> onLoadTemplates(event));
        getTemplateService.setOnSucceeded(event -> onGetTemplate(event));
        searchTemplatesService.setOnSucceeded(event -> onSearchTemplates(event));

        // Follows the selection, and a null value clears the label when nothing is selected.
        templateDescription.textProperty().bind(Bindings.createObjectBinding(() ->
                        templatesList.getSelectionModel().getSelectedItem() != null ?
                                templatesList.getSelectionModel().getSelectedItem().getDescription() : null,
                templatesList.getSelectionModel().selectedItemProperty()));

        templateAddress.textProperty().bind(Bindings.createStringBinding(() ->
                        templatesList.getSelectionModel().getSelectedItem() != null ?
                                getTemplateURL(templatesList.getSelectionModel().getSelectedItem()) : null,
                templatesList.getSelectionModel().selectedItemProperty()));

        // The copy button shows only while an address is present, which means only while a
        // template is selected.
        templateAddressCopy.visibleProperty().bind(templateAddress.textProperty().isNotEmpty());

        downloadButton.disableProperty().bind(templatesList.getSelectionModel().selectedItemProperty().isNull());

        // The ternary picks time over downloads and falls back to title; with neither time nor
        // downloads selected, titles are used.
        comparator.bind(Bindings.createObjectBinding(() ->
                        sortByTime.isSelected() ? byTimeComparator :
                                sortByDownloads.isSelected() ? byDownloadComparator :
                                        byTitleComparator,
                sortByTime.selectedProperty(), sortByDownloads.selectedProperty(),
                sortByTime.selectedProperty(),
                categoryTreeView.getSelectionModel().selectedItemProperty()
        ));

        // sorted() returns a live SortedList view, so each setAll on the source is re-sorted
        // automatically.
        SortedList<ListTemplatesResult.TemplatesListItem> templates = templatesListSource.sorted();
        templates.comparatorProperty().bind(comparator);
        templatesList.setItems(templates);

        // A double-click on a selected row does the same as the Download button.
        templatesList.setOnMouseClicked(event -> {
            if(event.getClickCount() == 2) {
                if(templatesList.getSelectionModel().getSelectedItem() != null) {
                    onDownload(null);
                }
            }
        });

        // Visible on tree row 1 or for moderators.
        deleteButton.visibleProperty().bind(
                Bindings.or(categoryTreeView.getSelectionModel().selectedIndexProperty().isEqualTo(1),
                            moderator)
        );
        // Disabled with no selection or while hidden, and the Delete menu item reuses this same
        // property.
        deleteButton.disableProperty().bind(Bindings.or(
                        templatesList.getSelectionModel().selectedItemProperty().isNull(),
                        deleteButton.visibleProperty().not()
        ));

        // Binding managed to visible makes a hidden button take no space in the toolbar.
        deleteButton.managedProperty().bind(deleteButton.visibleProperty());
    }

    /**
     * Builds the shareable address from the template id; it is shown in templateAddress and copied
     * by copyTemplateAddress.
     */
    private String getTemplateURL(ListTemplatesResult.TemplatesListItem template) {
        return "https://templates.example/t/"+template.getId();
    }

    /**
     * Expects a selection, which the disabled binding guarantees for the button. After
     * confirmation the row leaves the list at once, and the server delete runs in the background
     * without its result being checked here.
     */
    public void onDelete(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("catalog.template.delete.confirmation"), item.getTitle()));
        if(alert.showAndWait().get() == ButtonType.OK) {
            templatesListSource.remove(item);
            new DeleteLibraryTemplateService(item.getId()).start();
        }
    }

    /**
     * Sends the opposite of the item's current featured flag, so each call toggles it on the
     * server.
     */
    public void onFeature(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Task<MementoResultBase> task = new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.setTemplateFeature(item.getId(), !item.isFeatured());
            }
        };
        task.setOnSucceeded(event -> {
            // The local flag flips only after the request succeeds.
            item.setFeatured(!item.isFeatured());
            // Putting the same item back at its own index fires a replace change, so the sorted
            // view and ListView redraw that row.
            templatesListSource.set(templatesListSource.indexOf(item), item);
        });
        // run() executes the task directly on the calling thread rather than through a background
        // thread.
        task.run();
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        // Delete uses the Delete key and shares the button's disable and visible state. Feature
        // uses Alt+F and is enabled only for a moderator with a selection, because for moderators
        // the delete button is always visible and so disabled only without a selection.
        editMenu.getItems().addAll(
                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE), actionEvent -> onDelete(actionEvent),
                                        deleteButton.disableProperty(), deleteButton.visibleProperty()),
                UIUtils.createMenuItem("feature", new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN),
                                        actionEvent -> onFeature(actionEvent),
                                        Bindings.or(deleteButton.disableProperty(), moderator.not()), moderator)
        );
    }

    /**
     * Copies the current address text to the system clipboard as a plain string.
     */
    public void copyTemplateAddress(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(templateAddress.getText());
        clipboard.setContent(content);
    }

    /**
     * Searches the catalog with the query held by SearchServiceBase.
     */
    private static class SearchTemplatesService extends SearchServiceBase<ListTemplatesResult> {

        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    return MementoAPI.GET.searchCatalogTemplates(query);
                }
            };
        }
    }

    /**
     * Reads the list selection when the fetch completes, not the id that was requested.
     */
    private void onGetTemplate(WorkerStateEvent workerStateEvent) {
        ListTemplatesResult.TemplatesListItem templateItem =  templatesList.getSelectionModel().getSelectedItem();

        // Parses the template body JSON with the shared gson instance into a TemplateContainer.
        TemplateContainer templateContainer = ModelUtils.gson.fromJson(getTemplateService.getValue().getTemplateBody(),
                TemplateContainer.class);

        // The new library gets a fresh UUID, the current user name and the icon of the catalog
        // item.
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(),
                MementoAPI.GET.getUserName(), templateItem.getIcon());
        library.setTitle(templateItem.getTitle());

        // Keeps the stored page layout if there is one. Otherwise it builds a single default page
        // that lists every field by its number and stores it as JSON.
        if(StringUtils.isNotEmpty(templateContainer.pages)) {
            library.getOptions().mEntryPages = templateContainer.pages;
        } else {
            EntryPages.EntryPage defPage = EntryPages.createDefaultPage(templateContainer.templates.stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
            EntryPages pages = new EntryPages();
            pages.addPage(defPage);
            library.getOptions().mEntryPages = pages.toJsonString();
        }

        // Each field gets a new UUID and the new library's UUID before the editor opens.
        templateContainer.templates.stream().forEach(t -> {
            t.setUuid(MyUUIDGenerator.generate());
            t.setLibUUID(library.getUuid());
            t.setController();
        });

        // Opens the library editor on the new library and its fields, then records a
        // "get_library_from_catalog" event.
        MementoApp.app.openEditLibrary(library, templateContainer.templates);
        MementoApp.app.gaEventHit("feature", "get_library_from_catalog", null);
    }

    /**
     * Gson shape of a template body: "templates" holds the field list and "entry_pages" holds the
     * page layout as a JSON string. Gson uses the no-arg constructor, so the empty list default
     * stays when "templates" is absent.
     */
    public static class TemplateContainer {

        public TemplateContainer() {}

        public TemplateContainer(List<FieldTemplate> templates, String pages) {
            this.templates = templates;
            this.pages = pages;
        }

        @SerializedName("templates")
        private List<FieldTemplate> templates = new ArrayList<>();

        @SerializedName("entry_pages")
        private String pages;
    }

    private void onSearchTemplates(WorkerStateEvent workerStateEvent) {
        // a cancelled search was superseded by a newer query, so run it again
        if(searchTemplatesService.isCanceled()) {
            searchTemplatesService.reset();
            searchTemplatesService.start();
        } else {
            lastSearchResult.clear();
            lastSearchResult.addAll(searchTemplatesService.getValue().getTemplates());
            // If the search node is not selected, selecting it fires the tree listener, which
            // copies the cache. Otherwise the cache is copied here, so the results are shown
            // exactly once either way.
            if(!searchCategoryItem.equals(categoryTreeView.getSelectionModel().selectedItemProperty().get())) {
                categoryTreeView.getSelectionModel().select(searchCategoryItem);
            } else {
                templatesListSource.setAll(lastSearchResult);
            }
        }
    }

    private void onLoadTemplates(WorkerStateEvent workerStateEvent) {
        // Replaces the shown templates with the loaded category's list.
        templatesListSource.setAll(loadTemplatesService.getValue().getTemplates());
    }

    /**
     * A free account with 3 or more libraries gets the limit dialog; with 2 libraries the fetch
     * goes ahead. restart cancels any fetch still running.
     */
    public void onDownload(ActionEvent actionEvent) {
        if(mainController.isFree() && mainController.getMyLibrariesCount() >= 3) {
            mainController.showLibraryLimitDialog();
        } else {
            getTemplateService.setId(templatesList.getSelectionModel().getSelectedItem().getId()).restart();
        }
    }

    /**
     * Pairs a category code, which is sent to the load service, with its display label. The tree
     * shows the label because it renders toString.
     */
    private static class CategoryItem {
        private String cat;

        public CategoryItem(String cat) {
            this.cat = cat;
        }

        @Override
        public String toString() {
            // For example, the code "popular" is looked up under "catalog.cat.popular".
            return CommonStrings.getString("catalog.cat." + cat);
        }
    }

    /**
     * The category must be set before restart, because the task reads the field only when it runs.
     */
    private static class LoadTemplatesService extends Service<ListTemplatesResult> {
        private String category;

        /**
         * Returns this so the call can be chained with restart().
         */
        public LoadTemplatesService setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    ListTemplatesResult result =  MementoAPI.GET.listCatalogTemplates(category);
                    return result;
                }
            };
        }
    }

    private static class GetTemplateService extends Service<GetTemplateResult> {
        private long id;

        /**
         * Returns this so the call can be chained with restart(), and the id is read when the task
         * runs.
         */
        public GetTemplateService setId(long id) {
            this.id = id;
            return this;
        }

        @Override
        protected Task<GetTemplateResult> createTask() {
            return new Task<GetTemplateResult>() {
                @Override
                protected GetTemplateResult call() throws Exception {
                    GetTemplateResult result =  MementoAPI.GET.getCatalogTemplate(id);
                    return result;
                }
            };
        }
    }

    /**
     * The displayFav flag is passed on to the cell's own controller.
     */
    private static class TemplateListCell extends ListCell<ListTemplatesResult.TemplatesListItem> {
        private boolean displayFav;

        public TemplateListCell(boolean displayFav) {
            this.displayFav = displayFav;
        }

        @Override
        protected void updateItem(ListTemplatesResult.TemplatesListItem item, boolean empty) {
            super.updateItem(item, empty);
            if(empty) {
                // Clears the graphic so a reused empty cell does not keep the previous template's
                // layout.
                setGraphic(null);
            } else {
                // Loads a fresh FXML layout for every update and fills it with this item.
                FXMLLoaderHelper<TemplateListCellController> loader = new FXMLLoaderHelper<>("/views/template_list_cell.fxml");
                loader.getController().init(item, displayFav);
                setGraphic(loader.getLayout());
            }
        }
    }

    /**
     * Negates the creation-time comparison so the newest templates come first.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTimeComparator = (o1, o2) -> -o1.getCreateTime().compareTo(o2.getCreateTime());
    /**
     * Most-used first: with uses of 10 and 4 the result is 4 - 10 = -6, so the item with 10 is
     * placed first.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byDownloadComparator = (o1, o2) -> (int) (o2.getUsed() - o1.getUsed());
    /**
     * Orders titles through the collator helper rather than by raw string order.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTitleComparator = (o1, o2) -> TextUtils.compareWithCollator(o1.getTitle(), o2.getTitle());
}
