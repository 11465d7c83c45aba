/*
 * Builds the JavaFX node tree for one entry's card, in view or edit mode, from the library's page
 * layout. build() clears the per-build maps, then lays out a single page or several pages as tabs,
 * a vertical stack or a horizontal row; each page's controller returns its field nodes, which are
 * merged into fieldNodes keyed by template UUID. Every later step (change listeners, dependency
 * styling, access hiding, auto-calc, auto-fill, getFieldNode) looks nodes up in that map, so each
 * only works after build has run. An IEntryFieldBuilder strategy decides per mode how fields are
 * created, which depends apply and which fields count as accessible. showEntry wraps build with
 * the open-card triggers and script calculation, and IEntryLayoutChangeListener is asked to
 * rebuild after a layout option change or a successful script action.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.ViewEntryPageController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.EditEntryCalcService;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EntryLayoutBuilder {
	private static final Logger log = Logger.getLogger(EntryLayoutBuilder.class.getName());

    public static final int FIELD_BUTTON_MIN_WIDTH = 110;
    /**
     * Minimum width given to each page that buildPage wraps in an AnchorPane.
     */
    public static final int PAGE_MIN_WIDTH = 263;

    /**
     * These strings are both the values stored in the library options and the ids of the menu
     * items that createPagesOptionButton matches against.
     */
    private static final String LAYOUT_TYPE_PAGES = "pages";
    private static final String LAYOUT_TYPE_HORIZONTAL = "horizontal";
    private static final String LAYOUT_TYPE_VERTICAL = "vertical";

    private EntryPages pages;
    private LocalLibrary library;
    /**
     * The second constructor leaves this unset; runScriptAction and onSelectPageLayoutType call
     * it, so setChangeListener must be called before those can fire.
     */
    private IEntryLayoutChangeListener changeListener;
    private IEntryFieldBuilder fieldBuilder;
    /**
     * When empty, build always uses tabs and adds no layout menu, since there is no option key to
     * read or store the choice under.
     */
    private String entryLayoutTypeOptionId;
    /**
     * Refilled on every build from each non-empty page controller's bulk-include properties.
     */
    private Map<String, BooleanProperty> bulkEditFields = new HashMap<>(); //в режиме редактирования - какие поля попадут под групповое изменение

    /**
     * Template UUID to the node its page controller created; cleared at the start of build, so
     * nodes from an earlier build are no longer reachable afterwards.
     */
    private Map<String, Node> fieldNodes = new HashMap<>();
    /**
     * Holds only templates that have depend settings; stays empty with the second constructor, so
     * processDepends finds nothing to do there.
     */
    private Map<String, FieldDependOptions> dependOptionsMap = new HashMap<>();
    private List<LocalLibrary> relatedLibraries; //библиотеки, чьи связанные записи показываются на страницах
    /**
     * Shared by showEntry's pre-build calculation and the EditEntryCalcService created in build.
     */
    private ScriptHelper scriptHelper = new ScriptHelper();
    private boolean bulkEdit;
    /**
     * Null with the second constructor, which makes build skip processAccesible; processDepends
     * never reaches isAccessible there because dependOptionsMap is empty and the && filter stops
     * first.
     */
    private LibraryAccessManager lac;
    private EntryActionToolbarController actionToolbarController;
    /**
     * Created only for editable, non-bulk builds with auto-calc enabled; stays null otherwise, and
     * onChangeField then skips recalculation.
     */
    private EditEntryCalcService calcService;
    private boolean enableAutoCalc = true;


    /**
     * Derives pages, access manager, depend options and related libraries from the library.
     * Collectors.toMap throws IllegalStateException if two depend templates share a UUID. Related
     * libraries are loaded only when the field builder shows related entries, which the view
     * builder does and the edit builder does not.
     */
    public EntryLayoutBuilder(LocalLibrary library, IEntryFieldBuilder fieldBuilder, IEntryLayoutChangeListener changeListener, String entryLayoutTypeOptionId) {
        pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        this.library = library;
        lac = new LibraryAccessManager(library);
        this.changeListener = changeListener;
        this.fieldBuilder = fieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;
        dependOptionsMap = ModelUtils.getFields(library.getUuid())
                .stream().filter(FieldTemplate::isHaveDepend).collect(Collectors.toMap(FieldTemplate::getUuid, FieldDependOptions::fromTemplate));
        relatedLibraries = fieldBuilder.isShowRelatedEntries() ? ModelUtils.listMasterLibraries(library.getUuid(), pages): Collections.emptyList();
    }

    /**
     * Takes an explicit page layout and sets up no access manager, depends, related libraries or
     * change listener.
     */
    public EntryLayoutBuilder(EntryPages pages, LocalLibrary library, IEntryFieldBuilder fieldBuilder, String entryLayoutTypeOptionId) {
        this.pages = pages;
        this.library = library;
        this.fieldBuilder = fieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;
        this.relatedLibraries = Collections.emptyList();
    }


    public void setActionToolbarController(EntryActionToolbarController actionToolbarController) {
        this.actionToolbarController = actionToolbarController;
    }

    public boolean isBulkEdit() {
        return bulkEdit;
    }

    /**
     * Must be set before build, which passes it to each page controller and uses it to skip the
     * calc service.
     */
    public EntryLayoutBuilder setBulkEdit(boolean bulkEdit) {
        this.bulkEdit = bulkEdit;
        return this;
    }

    public void setChangeListener(IEntryLayoutChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public Node build(Entry entry) {
        fieldNodes.clear();
        bulkEditFields.clear();
        Pane root;

        // buildPage returns null for an empty page, so in single-page mode build can return null;
        // showEntry checks for that.
        if(pages.isSinglePage()) {
            root = buildPage(entry, pages.getDefaultPage(), "/views/view_entry_scroll.fxml", true);
        } else {
            // Example: with a non-empty option id and a stored value of "vertical",
            // createPagesLayout picks the vertical stack; with no stored value, the default is
            // tabs.
            String layoutType = entryLayoutTypeOptionId.isEmpty() ? LAYOUT_TYPE_PAGES : Database.DB.libraryOptionsString(library.getUuid()).getOrDefault(entryLayoutTypeOptionId, LAYOUT_TYPE_PAGES);
            Region pagesLayout = createPagesLayout(entry, layoutType);
            UIUtils.setAnchorZero(pagesLayout);
            root = new AnchorPane();
            UIUtils.setAnchorZero(root);
            root.getChildren().addAll(pagesLayout);
            // The layout menu is added only when there is an option key to save the user's choice
            // under.
            if(!entryLayoutTypeOptionId.isEmpty()) {
                root.getChildren().add(createPagesOptionButton(layoutType));
            }
        }

        //включаем отслеживание изменения значений полей, если их можно редактировать
        if(fieldBuilder.isEditable()) {
            // Must follow page building, because listeners are attached only to fields that
            // already have a node in fieldNodes.
            setOnChangeFieldListeners(entry);

            if(!bulkEdit && enableAutoCalc) {
                // The service is fed by onChangeField, which passes it the edited node and
                // template UUID; its result is pushed back into script fields by
                // onEditEntryCalcServiceResult.
                calcService = new EditEntryCalcService(entry, scriptHelper);
                calcService.setOnSucceeded(this::onEditEntryCalcServiceResult);
            }
        }
        if(dependOptionsMap.size() > 0) {
            // The initial pass sets each slave field's appearance from the master values present
            // when the card opens; later passes come from onChangeField.
            processDepends(entry);
        }

        if(lac != null) {
            processAccesible(entry);
        }

        if(actionToolbarController != null) {
            // Runs on every build so the toolbar always shows the actions for the entry currently
            // displayed.
            optionsEntryActionToolbar(entry);
        }

        return root;
    }

    /**
     * Only takes effect on the next build, which is where the calc service is created.
     */
    public EntryLayoutBuilder setEnableAutoCalc(boolean enableAutoCalc) {
        this.enableAutoCalc = enableAutoCalc;
        return this;
    }

    /**
     * Takes the entry computed by the service and writes each script field's string value into its
     * edit node. Fields without a node in this layout are skipped, because a page may not show
     * them.
     */
    private void onEditEntryCalcServiceResult(WorkerStateEvent workerStateEvent) {
        calcService.getValue().getFields().stream()
                .filter(f -> (f.getController() instanceof ScriptFieldControllerBase) )
                .filter(f -> (getFieldNode(f) != null))
                .forEach(f -> f.getController().setCardEditValue(f, getFieldNode(f), f.getStringValue()));
    }

    /**
     * Builds the entry held by the revision with the same builder settings.
     */
    public Node build(EntryRevision revision) {
        return build(revision.getEntry());
    }

    private void optionsEntryActionToolbar(Entry entry) {
        // Cleared first so a rebuild does not leave buttons from the previous entry or duplicate
        // them.
        actionToolbarController.clearActions();
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.VIEW_ENTRY_CONTEXT, entry);
        if(actions.isEmpty()) {
            return;
        }

        for (final Trigger action : actions) {
            Button actionButton = new Button(action.getName());
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(entry, action));
            // An action with an icon shows only a 16px image, and its name moves to a tooltip.
            if(action.getIcon() != null) {
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(action.getIcon(),16)));
                actionButton.setText(null);
                actionButton.setTooltip(new Tooltip(action.getName()));
            }
            actionToolbarController.addScriptActionButton(actionButton);
        }
    }


    private void runScriptAction(Entry entry, Trigger action) {
        // The script sees this entry both as the current entry and as the only selected one.
        TriggerScriptScope scriptScope = new ActionScriptScope(library).setSelectedEntries(Collections.singleton(entry)).setEntry(entry);
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(taskIns -> {
            // On success the card is rebuilt so it shows what the script changed, and a
            // ChangeEntryEvent tells the rest of the app.
            taskIns.setOnSucceeded(event -> {
                changeListener.onNeedRebuildLayout();
                MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now();
            });
            taskIns.run();
        });
    }


    //подключаем событие на изменение активного поля в режиме редактирования
    private void setOnChangeFieldListeners(Entry entry) {
        // Fields that are not on any page have no node and get no listener.
        entry.getFields()
                .stream()
                .filter(f -> fieldNodes.containsKey(f.getTemplate().getUuid()))
                .forEach(f -> {
                    Node node = fieldNodes.get(f.getTemplate().getUuid());
                    f.getController().setEditFieldChangeListener(node, f, value -> onChangeField(entry, value));
                });
    }

    /**
     * Returns Void so it can serve as the listener callback given to setEditFieldChangeListener. A
     * change to a master field re-runs every depend pass, because any slave may be driven by it.
     * The calc service is then told which node and template changed.
     */
    private Void onChangeField(Entry entry, EntryField f) {
        if(f.getController() instanceof IDependMasterField) { // если это мастер-поле, то обрабатываем все зависимые
            processDepends(entry);
        }

        if(calcService != null) {
            Node editNode = fieldNodes.get(f.getTemplate().getUuid());
            if(editNode != null) {
                calcService.onChangeField(editNode, f.getTemplate().getUuid());
            }
        }

        return null;
    }


    /**
     * Public and Void-returning like onChangeField. It handles only slave fields that have a node
     * and are accessible in this mode.
     */
    public Void processDepends(Entry entry) {
        entry.getFields().stream()
                .filter(f -> dependOptionsMap.containsKey(f.getTemplate().getUuid()) && fieldNodes.containsKey(f.getTemplate().getUuid()) && fieldBuilder.isAccessible(f, lac)) //нельзя показывать/скрывать элементы, кроме как видимые поля
                .forEach(f -> processDepends(entry, f));
        return null;
    }

    /**
     * Groups the slave states computed from each master by depend type code, then applies each
     * type once. Example: two items of type A whose masters give states {s1} and {s2}, plus one
     * item of type B, produce two calls: one with groupSlaveStates([{s1},{s2}]) for A and one for
     * B. Items are skipped when inactive in this mode, when the master field or its node is
     * missing, or when the master yields null values.
     */
    private void processDepends(Entry entry, EntryField field) {
        FieldDependOptions depends = dependOptionsMap.get(field.getTemplate().getUuid());
        // LinkedHashMap keeps the types in the order they first appear among the options, which is
        // the order they are applied.
        Map<String, List<Set<String>>> masterValuesMap = new LinkedHashMap<>(); //ключ - код типа данных, состояние поля - вычисленные состояния от каждого мастера

        //проходимся по каждому ведущему полй и определяем значения со значения ведущего поля
        for(FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            if(!fieldBuilder.isActiveDepend(depend)) {
                continue;
            }
            EntryField masterField = entry.getField(depend.getMasterTemplateIndex()); //получаем само поле
            if(masterField == null) {
                continue;
            }
            Node masterNode = fieldNodes.get(masterField.getTemplate().getUuid());
            if(masterNode == null) {
                continue;
            }

            Set<String> currentMasterValues = fieldBuilder.getDependMasterValues(entry, masterNode, masterField);
            if (currentMasterValues == null) {
                continue;
            }

            List<Set<String>> masterValuesList = masterValuesMap.get(depend.getTypeCode());
            if(masterValuesList == null) {
                masterValuesList = new ArrayList<>();
                masterValuesMap.put(depend.getTypeCode(), masterValuesList);
            }
            // One set per active master, so several masters of the same type can be combined by
            // groupSlaveStates.
            masterValuesList.add(depend.getActiveSlaveStates(currentMasterValues));
        }

        // Never null here, because the public processDepends only passes fields present in
        // fieldNodes.
        Node node = fieldNodes.get(field.getTemplate().getUuid());
        for(Map.Entry<String, List<Set<String>>> e : masterValuesMap.entrySet()) {
            IFieldDependType type = FieldDependOptions.types.get(e.getKey());
            // Type codes with no registered IFieldDependType are ignored.
            if(type == null) {
                continue;
            }

            fieldBuilder.customizeSlaveDependFieldNode(type, node, depends.groupSlaveStates(e.getValue()), field.getTemplate());
        }
    }


    /**
     * Hides the container of each inaccessible field rather than the field node, and unmanages it
     * so it takes no layout space. Fields with no node in this layout are skipped.
     */
    private void processAccesible(Entry entry) {
        entry.getFields().stream()
                .filter(f -> !fieldBuilder.isAccessible(f, lac))
                .forEach(f -> {
                    Node node = fieldNodes.get(f.getTemplate().getUuid());
                    if(node != null) {
                        node.getParent().setVisible(false);
                        node.getParent().setManaged(false);
                    }
                });
    }

    //показ записи с вызовом триггеров открытия карточки
    public void showEntry(Pane parent, final Entry entry) {
        // Cleared before the null check, so a null entry leaves the parent empty.
        parent.getChildren().clear();

        if(entry == null) {
            return;
        }

        TriggerScriptScope triggerScriptScope = new TriggerScriptScope(library).setEntry(entry);
        //до обработки вычисляемых полей
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW, triggerScriptScope);
        scriptHelper.calc(entry);

        Node entryLayout = build(entry);
        if(entryLayout != null) {
            parent.getChildren().setAll(entryLayout);
        }

        //после обработки вычисляемых полей
        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW, triggerScriptScope);
    }


    private Region createPagesLayout(Entry entry, String layoutType) {
        switch (layoutType) {
            case LAYOUT_TYPE_VERTICAL:
                return createVerticalPagesLayout(entry);
            case LAYOUT_TYPE_HORIZONTAL:
                return createHorizontalPagesLayout(entry);
            case LAYOUT_TYPE_PAGES:
            // Any unknown stored value falls back to tabs.
            default:
                return createTabPagesLayout(entry);
        }
    }

    private MenuButton createPagesOptionButton(String defaultLayoutType) {
        MenuButton menuButton = (MenuButton) UIUtils.loadFXML("/views/pages_option_button.fxml");
        // findFirst().get() throws NoSuchElementException unless the menu FXML has an item whose
        // id equals the current layout type.
        RadioMenuItem menuItem = (RadioMenuItem) menuButton.getItems().stream().filter(mi -> mi.getId().equals(defaultLayoutType)).findFirst().get();
        menuItem.setSelected(true);
        // The listener is attached after the initial setSelected, so marking the current type does
        // not trigger a save and rebuild.
        menuItem.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue)
                -> onSelectPageLayoutType((MenuItem) newValue));
        return menuButton;
    }

    private void onSelectPageLayoutType(MenuItem item) {
        // Null arrives when the toggle group loses its selection; nothing is stored then.
        if(item == null) {
            return;
        }
        // Stores and commits the choice before the rebuild, because build reads the layout type
        // back from these options.
        Database.DB.libraryOptionsString(library.getUuid()).put(entryLayoutTypeOptionId, item.getId());
        Database.DB.commit();
        changeListener.onNeedRebuildLayout();
    }


    /**
     * Places non-empty pages side by side at 383px minimum width each. Without fitToWidth the row
     * can grow wider than the viewport and scroll horizontally.
     */
    private Region createHorizontalPagesLayout(Entry entry) {
        final HBox hbox = new HBox(5.0);

        for(final EntryPages.EntryPage page : pages.getPages()) {
            Region pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode == null) {
                continue;
            }
            pageNode.setMinWidth(383);
            hbox.getChildren().add(pageNode);
        }

        ScrollPane scrollPane = new ScrollPane(hbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);
        VBox vbox = appendHeader(scrollPane);
        // Ties the scroll pane's preferred height to the wrapper VBox so the pane fills the space
        // below the header.
        scrollPane.prefHeightProperty().bind(vbox.heightProperty());
        vbox.setFillWidth(true);

        return vbox;
    }

    /**
     * Stacks non-empty pages vertically; fitToWidth stretches them to the viewport width, so only
     * vertical scrolling remains.
     */
    private Region createVerticalPagesLayout(Entry entry) {
        VBox vbox = new VBox(5.0);
        ScrollPane scrollPane = new ScrollPane(vbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);

        for(EntryPages.EntryPage page : pages.getPages()) {
            Region pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode == null) {
                continue;
            }
            vbox.getChildren().add(pageNode);
        }

        scrollPane.setFitToWidth(true);
        VBox finalVBox = appendHeader(scrollPane);
        scrollPane.prefHeightProperty().bind(finalVBox.heightProperty());
        return finalVBox;
    }

    /**
     * Puts an empty styled bar, at least 40px high, above the content and returns the wrapper that
     * layouts use as their root.
     */
    private VBox appendHeader(Node node) {
        VBox rootVBox = new VBox();
        StackPane header = new StackPane();
        header.setMinHeight(40);
        header.getStyleClass().setAll("entry_view_header");
        rootVBox.getChildren().addAll(header, node);
        return rootVBox;
    }

    private Region createTabPagesLayout(Entry entry) {
        final TabPane tabPane = new TabPane();

        for(final EntryPages.EntryPage page : pages.getPages()) {
            Region content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            // Empty pages are dropped, except the default page, which always gets a tab (possibly
            // with null content) and is selected.
            if(content == null && !page.isDefault()) {
                continue;
            }
            final Tab tab = new Tab(page.getTitle(), content);
            tab.setClosable(false);

            tabPane.getTabs().add(tab);
            if(page.isDefault()) {
                tabPane.getSelectionModel().select(tab);
            }
        }
        tabPane.getStyleClass().add("entry-tab-pane");
        return tabPane;
    }


    /**
     * Loads a fresh FXML and controller per page. The controller builds the page's fields and
     * returns their nodes. An empty page returns null before its nodes and bulk flags are merged,
     * so those nodes are never registered. When not wrapped, the FXML root must be a Pane for the
     * cast.
     */
    private Pane buildPage(Entry entry, EntryPages.EntryPage page, String resource, boolean wrapToAnchor) {
        FXMLLoaderHelper loaderHelper = new FXMLLoaderHelper<>(resource);

        final Node pageLayout = loaderHelper.getLayout();
        final ViewEntryPageController controller = (ViewEntryPageController) loaderHelper.getController();

        Map<String, Node> pageFieldNodes = controller.setEntry(entry, page, fieldBuilder, bulkEdit);

        // In single-page mode every readable related library goes on the one page; otherwise a
        // library goes only on the page object that pages assigns to it, compared by identity.
        relatedLibraries.stream().filter(l -> pages.isSinglePage() || pages.getPageForMasterLibrary(l.getUuid()) == page).filter(l -> new LibraryAccessManager(l).canRead().get()).forEach(l -> {
            final List<FieldTemplate> masterLinkTemplates = ModelUtils.findMasterLinkField(l.getUuid(), entry.getLibUUID());
            for(final FieldTemplate f : masterLinkTemplates) {
                // The flag tells the controller when one library links here through several
                // fields, so each list can be told apart.
                controller.addRelatedEntries(l, f, masterLinkTemplates.size() > 1, page);
            }
        });

        if(controller.isEmpty()) {
            return null;
        }

        fieldNodes.putAll(pageFieldNodes);
        bulkEditFields.putAll(controller.getBulkIncludeFields());

        if(wrapToAnchor) {
            AnchorPane pane = new AnchorPane(pageLayout);
            UIUtils.setAnchorZero(pane);
            // Wrapping lets the page fill its tab or scroll host through zero anchors while
            // keeping at least PAGE_MIN_WIDTH.
            pane.setMinSize(EntryLayoutBuilder.PAGE_MIN_WIDTH, 0);
            pane.setPrefSize(100,160);
            return pane;
        } else {
            return (Pane) pageLayout;
        }
    }


    /**
     * Returns null before build, or when the field is on no shown page, such as an empty value in
     * view mode.
     */
    public Node getFieldNode(EntryField field) {
        return getFieldNode(field.getTemplate().getUuid());
    }

    public Node getFieldNode(String templateUUID) {
        return fieldNodes.get(templateUUID);
    }


    /**
     * Copies values from the auto-fill product into this card's edit nodes, following the rule's
     * map of source field code to target field number. Entries are skipped when the source field
     * is unknown, its value is null, the target is the field that started the auto-fill, or the
     * target field or its node is missing. Example: a mapping value "3" with master field number 1
     * fills field 3's node.
     */
    public void autoFill(AutoFillEvent event, Entry entry) {
        AutofillRules rules = event.getRules();
        SourceProduct product = event.getProduct();
        FieldTemplate masterField = event.getField().getTemplate();
        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        List<AutoFillSourceField> sourceFields = source.listDesktopSourceFields(rules);
        for(Map.Entry<String, String> e : rules.getAutofillMap().entrySet()) {
            AutoFillSourceField field = source.findFieldByFullCode(sourceFields, e.getKey());
            if(field == null) {
                continue;
            }

            Object value = field.getValue(product);
            if(value == null) {
                continue;
            }
            // Integer.valueOf throws NumberFormatException if a mapping value is not a number.
            int flexNumber = Integer.valueOf(e.getValue());
            if(flexNumber == masterField.getNumber()) {
                continue;
            }

            EntryField entryField = entry.getField(flexNumber);
            if(entryField == null) {
                continue;
            }


            FieldTemplate template = entryField.getTemplate();
            Node node = getFieldNode(template.getUuid());
            if(node != null) {
                template.getController().setCardEditValue(entryField, node, value);
            }
        }
    }

    /**
     * Returns the live map, which build clears and refills, so its contents change with each
     * rebuild.
     */
    public Map<String, BooleanProperty> getBulkEditFields() {
        return bulkEditFields;
    }

    /**
     * Per-mode strategy passed to each page controller in setEntry; this class itself uses it for
     * depends, access, editability and related entries.
     */
    public interface IEntryFieldBuilder {
        Node createField(FieldControllerBase fieldController, EntryField field, Pane parent);
        boolean iBuildField(EntryField field);
        FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field);
        boolean isShowRequiredMark();
        Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField); //получает реальные значения мастера для этого контекста
        void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template); //модифицирует вид поля в зависимости от стейтов, полученных благодаря значений(ям) мастера
        boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem);
        boolean isEditable();
        boolean isShowRelatedEntries();
        boolean isAccessible(EntryField field, LibraryAccessManager lac);
    }


    //построитель поля для режима редактирования записи (не только для создания)
    public static class EditEntryFieldBuilder implements IEntryFieldBuilder {
        /**
         * Starts as constant true and is ANDed with one term per required field whose controller
         * binds a validator.
         */
        private BooleanBinding validatorResultValue = BindingUtils.createConstantBooleanBinding(true);

        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            Node node = fieldController.createCardEdit(field, parent);

            if(field.getTemplate().isRequired()) {
                //чтобы не сбросить форму по ошибке, создадим новое свойство
                BooleanProperty validatorProperty = new SimpleBooleanProperty();
                if(fieldController.bindEditValidator(node, validatorProperty)) {
                    // A required field passes while it is hidden (for example by a depend) or
                    // while its validator holds. Example: with required A visible and invalid and
                    // required B hidden, the result is false because of A alone.
                    validatorResultValue = Bindings.and(validatorResultValue, Bindings.or(Bindings.not(node.visibleProperty()), validatorProperty));
                }
            }

            // Fields are disabled only when the controller supports read-only mode and the
            // template is marked read-only.
            if(field.getTemplate().getController().isCanBeReadonly() && field.getTemplate().isReadonly()) {
                node.setDisable(true);
            }
            return node;
        }

        public BooleanBinding getValidatorResultValue() {
            return validatorResultValue;
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return true;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getEditFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return true;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField) {
            // Reads the master's current value from its edit node, so slaves react to unsaved
            // input. Non-master controllers yield null, which processDepends skips.
            return masterField.getTemplate().getController() instanceof IDependMasterField ? ((IDependMasterField) masterField.getTemplate().getController()).getEditDependMasterValues(node, masterField.getTemplate()) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeEditFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            // In edit mode every depend applies, including those marked edit-only.
            return true;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public boolean isShowRelatedEntries() {
            // Edit mode shows no related entries, so the first constructor leaves relatedLibraries
            // empty.
            return false;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            // A field counts as accessible only if it is editable; otherwise processAccesible
            // hides it.
            return lac.isFieldEditable(field);
        }
    }

    //построитель поля для режима просмотра запсии
    public static class ViewEntryFieldBuilder implements IEntryFieldBuilder {

        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            return fieldController.createCardView(field, parent);
        }

        @Override
        public boolean iBuildField(EntryField field) {
            // View mode skips empty fields, so they get no node and are absent from fieldNodes.
            return !field.isEmptyValue();
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getViewFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return false;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node node, EntryField masterField) {
            // Reads the master's stored value, since view mode has no edit input.
            return masterField.getTemplate().getController() instanceof IDependMasterField ? ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeViewFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            // Edit-only depends are ignored when viewing.
            return !dependOptionItem.isOnlyWhenEdit();
        }


        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return true;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            // A field counts as accessible in view mode when it is visible to the user.
            return lac.isFieldVisible(field);
        }
    }


    /**
     * Asked to rebuild the card after a layout type change or a successful script action.
     */
    public interface IEntryLayoutChangeListener {
        void onNeedRebuildLayout();
    }

}
