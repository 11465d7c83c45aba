/*
 * Edits a library's structure in a JavaFX tree table. The first root rows are entry pages, each
 * holding its FieldTemplate rows, and five fixed option rows follow: aggregations, autofill,
 * calendar, relations and advanced. setLibrary must run after initialize, because initialize
 * creates the root that setLibrary fills. Selecting a row rebuilds the property accordion for that
 * row, while add, copy, move and delete actions reshape the tree and then renumber the field
 * order. The tree is the live model: templates, pages and the changed-field checks are all read
 * back from it by walking the page rows.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.dialogs.ProgressWithResultDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.dialogs.ShareTemplateDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.FieldRoleTreeTableCell;
import com.ixvara.mementofx.ui.TitledTreeTableColumnCellValueFactory;
import com.ixvara.mementofx.ui.controls.AutoCommitTextTreeTableCell;
import com.ixvara.mementofx.ui.controls.CenterTreeTableRow;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Pair;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class EditLibraryFieldsController extends AnchorPane implements Initializable, ILibraryFieldsGetter {
    /**
     * These controls are dereferenced unguarded in initialize and the handlers, so all of them
     * must be set before initialize runs.
     */
    public TreeTableView<Object> fieldsTable;
    public TreeTableColumn<Object,String> fieldNameColumn;
    public TreeTableColumn<Object,String> fieldTypeColumn;
    public TextField nameField;
    public TreeTableColumn<Object,FieldUsage> fieldRoleColumn;
    public Button upFieldButton;
    public Button downFieldButton;
    public Accordion fieldPropertiesAccordion;
    public Button imageIconButton;
    public MenuButton addFieldButton;
    public Button deleteButton;
    public Button copyFieldButton;
    /**
     * Set by setLibrary; its uuid keys new templates, the stored-field lookup and the
     * master-library queries, so any handler that runs before setLibrary would fail on it.
     */
    private LocalLibrary library;

    /**
     * Drives the icon button's image through a binding; null shows no image, and
     * onSelectLibraryIcon replaces it with the chosen id.
     */
    private StringProperty libraryIconId = new SimpleStringProperty();
    /**
     * Bound to the selection: it holds the selected page row's page, or null when the selection is
     * anything else; the default-page menu item reads it.
     */
    private ObjectProperty<EntryPages.EntryPage> selectedEntryPage = new SimpleObjectProperty<>();
    /**
     * The page type column depends on this property, so setting it makes every page row recompute
     * whether it shows the default label.
     */
    private ObjectProperty<EntryPages.EntryPage> defaultEntryPage = new SimpleObjectProperty<>();

    /**
     * Only AutofillSourceItem rows are ever added under this item, and onDeleteField relies on
     * that when it casts each child.
     */
    private TreeItem rootAutofillTreeItem;
    /**
     * Edited in the advanced pane and kept here; the delimiters reach the templates only when
     * applyDelimiterOptions runs from getChangedTemplates.
     */
    private String nameDelimiterValue;
    private String descriptionDelimiterValue;
    /**
     * Loaded from the library options in setLibrary, changed by the advanced pane, and read back
     * by callers through isUniqueNames.
     */
    private boolean uniqueNames;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeFieldTable();
    }

    private void initializeFieldTable() {
        // The root value is only a placeholder; its children are filled by setLibrary and
        // onAddPage.
        fieldsTable.setRoot(new TreeItem("Root"));
        fieldNameColumn.setCellValueFactory(new TitledTreeTableColumnCellValueFactory());
        fieldNameColumn.setCellFactory(param -> new FieldNameColumnCell());

        // Writes the committed text straight onto the model object behind the row;
        // FieldNameColumnCell makes only field and page rows editable, so no other kind reaches
        // here with an edit.
        fieldNameColumn.setOnEditCommit(event -> {
            if (event.getRowValue().getValue() instanceof FieldTemplate) {
                ((FieldTemplate)event.getRowValue().getValue()).setTitle(event.getNewValue());
            } else if (event.getRowValue().getValue() instanceof EntryPages.EntryPage) {
                ((EntryPages.EntryPage)event.getRowValue().getValue())._title = event.getNewValue();
            }
        });

        // Field rows show their controller's localized type title, page rows show a label only
        // when they are the default page, and option rows get no value.
        fieldTypeColumn.setCellValueFactory(cellData -> {
            if (cellData.getValue().getValue() instanceof FieldTemplate) {
                return new ReadOnlyStringWrapper(CommonStrings.getString(((FieldTemplate) cellData.getValue().getValue()).getController().getTitle()));
            } else if (cellData.getValue().getValue() instanceof EntryPages.EntryPage) {
                // Listing defaultEntryPage as a dependency makes page rows refresh when
                // onSetDefaultPage changes the default, without rebuilding the tree.
                return Bindings.createStringBinding(() -> ((EntryPages.EntryPage) cellData.getValue().getValue()).isDefault() ?
                        CommonStrings.getString("page.default") : null, defaultEntryPage);
            }
            return null;
        });

        // Each selection change clears the accordion first and then builds the panes matching the
        // row kind, so panes never pile up between selections; clearing the selection leaves the
        // accordion empty.
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            fieldPropertiesAccordion.getPanes().clear();
            if (newValue != null) {
                if (newValue.getValue() instanceof FieldTemplate) {
                    buildFieldProperties((FieldTemplate) newValue.getValue());
                } else if (newValue.getValue() instanceof AggregationsItem) {
                    buildAggrProperties();
                } else if (newValue.getValue() instanceof AdvancedOptionsItem) {
                    buildAdvancedOptionsProperties();
                } else if (newValue.getValue() instanceof CalendarOptionsItem) {
                    buildCalendarOptionsProperties();
                } else if (newValue.getValue() instanceof AutofillOptionsRootItem) {
                    buildRootAutofillSourcePane();
                } else if (newValue.getValue() instanceof RelationsOptionsRootItem) {
                    buildRelationsOptionsProperties();
                } else if (newValue.getValue() instanceof AutofillSourceItem) {
                    buildAutofillSourcePane((AutofillSourceItem) newValue.getValue());
                }
            }
        });

        // Only field rows carry a role; other rows get a null value, which the role cell receives
        // as its item.
        fieldRoleColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getValue() instanceof FieldTemplate ? ((FieldTemplate) cellData.getValue().getValue()).getUsage() : null));
        fieldRoleColumn.setCellFactory(param -> new FieldRoleTreeTableCell());

        // Delete is allowed for fields and autofill sources, and for a page only when it is empty
        // and not the sole page, so a page holding fields can't be removed together with them.
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem ti = getFieldsTableSelectedItem();
            if (ti == null) return true;
            else if (ti.getValue() instanceof EntryPages.EntryPage) {
                return (ti.getChildren().size() > 0) || getEntryPages().isSinglePage();
            } else if (ti.getValue() instanceof FieldTemplate || ti.getValue() instanceof AutofillSourceItem) {
                return false;
            } else {
                return true;
            }
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        // Up is blocked for the first sibling and for option rows, which keeps the five fixed
        // option rows from being reordered.
        upFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem ti = getFieldsTableSelectedItem();
            return ti == null || ti.previousSibling() == null || ti.getValue() instanceof IOptionsTreeItem;
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        downFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem ti = getFieldsTableSelectedItem();
            // Down is blocked when the next sibling is an option row, so the last page can't be
            // moved past the aggregations row and the page rows stay ahead of the option block.
            return ti == null || ti.nextSibling() == null || ti.nextSibling().getValue() instanceof IOptionsTreeItem;
        }, fieldsTable.getSelectionModel().selectedItemProperty()));

        ((ImageView)imageIconButton.getGraphic()).imageProperty().bind(Bindings.createObjectBinding(() ->
                libraryIconId.get() != null ? LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 22) : null, libraryIconId));
        // One menu item per field type; each passes its controller to onAddNewField, which uses it
        // as the new template's controller.
        addFieldButton.getItems().addAll(FieldControllerBase.listTypes().stream().map(t -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setOnAction(event -> onAddNewField(t));
            return menuItem;
        }).collect(Collectors.toList()));

        fieldsTable.setRowFactory(view -> {
            final TreeTableRow<Object> row = new CenterTreeTableRow<>();
            // Only page and field rows get a menu. The menu is rebuilt whenever the root's
            // children change, so the move-to-page submenu, which is filled once when built, lists
            // the current pages.
            row.contextMenuProperty().bind(
                    Bindings.when(Bindings.createBooleanBinding(() -> row.itemProperty().get() != null &&
                                    (row.itemProperty().get() instanceof EntryPages.EntryPage || row.itemProperty().get() instanceof FieldTemplate),
                            row.itemProperty()))
                            .then(Bindings.createObjectBinding(this::createFieldContextMenu, fieldsTable.getRoot().getChildren()))
                            .otherwise((ContextMenu) null));
            return row;
        });


        // Copy works only on a field row, so the button follows the same is-a-field binding that
        // the context menu uses.
        copyFieldButton.disableProperty().bind(createIsSelectedFieldBooleanBinding().not());

        selectedEntryPage.bind(Bindings.createObjectBinding(() ->
                getFieldsTableSelectedItem() != null && getFieldsTableSelectedItem().getValue() instanceof EntryPages.EntryPage ?
                        (EntryPages.EntryPage) getFieldsTableSelectedItem().getValue() : null, fieldsTable.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Shows the rule editor for one autofill source; when the source couldn't be resolved from its
     * rules, a fixed unknown-source pane is shown instead.
     */
    private void buildAutofillSourcePane(AutofillSourceItem source) {
        if (source.source == null) {
            TitledPane pane = new TitledPane(CommonStrings.getString("unknown"), new Label(CommonStrings.getString("source.data.unknown")));
            fieldPropertiesAccordion.getPanes().add(pane);
            fieldPropertiesAccordion.setExpandedPane(pane);
        } else {
            // Script sources get their own editor layout, and every other source uses the common
            // autofill layout.
            FXMLLoaderHelper<EditAutofillController> loader = new FXMLLoaderHelper<>(
                    source.source instanceof JavaScriptSource ? "/views/edit_script_autofill_options.fxml" : "/views/edit_autofill_options.fxml"
            );
            // The pane title is formatted from the source title and the owning field's title, in
            // that order.
            TitledPane autofillPropertiesPane = new TitledPane(String.format(CommonStrings.getString("autofill.rules.title"), source.getTitle(), source.template.getTitle()), loader.getLayout());
            autofillPropertiesPane.setAnimated(false);
            loader.getController().init(source, getAllTemplates());
            fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
            fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
        }
    }

    /**
     * Shows the add-source form for the autofill root row and wires its add button to create a new
     * source row.
     */
    private void buildRootAutofillSourcePane() {
        FXMLLoaderHelper<AddAutofillDataSourceController> loader = new FXMLLoaderHelper<>("/views/add_autofill_data_source.fxml");
        AddAutofillDataSourceController controller = loader.getController();
        controller.init(getAllTemplates());
        TitledPane autofillPropertiesPane = new TitledPane(CommonStrings.getString("autofill"), loader.getLayout());
        autofillPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);

        // The form's result pairs the chosen source with the string field whose autofill rules
        // will hold it.
        controller.getAddSourceButton().setOnAction(event -> {
            Pair<DesktopAutoFillSourceBase, FieldTemplate> r = controller.getResult();

            //create rules
            AutofillRules rules = new AutofillRules();
            // The rules remember the source by its code, and when the source has a config builder
            // its options are serialized from the form's config node.
            rules._sourceCode = r.getKey().getCode();
            IAddAutofillDataSourceConfig configBuilder = r.getKey().getDataSourceConfigBuilder();
            if (configBuilder != null) {
                rules.setOptionsJson(configBuilder.getOptionsJson(controller.getConfigNode()));
            }
            ((StringFieldController) r.getValue().getController()).setAutofillRules(r.getValue(), rules);
            TreeItem sourceItemTreeItem = new TreeItem(new AutofillSourceItem(r.getValue(), rules));
            rootAutofillTreeItem.getChildren().add(sourceItemTreeItem);
            // Selecting the new row fires the selection listener, which swaps this form for the
            // new source's rule editor.
            fieldsTable.getSelectionModel().select(sourceItemTreeItem);
        });
    }

    /**
     * Packs the current title, icon and template JSON into the share dialog; a confirmed result
     * starts the share service while a progress dialog tracks it.
     */
    public void onShareButton(ActionEvent actionEvent) {
        ShareTemplateDialog shareTemplateDialog = new ShareTemplateDialog(getLibraryTitle(), getLibraryIconId(), getLibraryTemplatesBodyJson());
        shareTemplateDialog.showAndWait().ifPresent(templateItem -> {
            ShareLibraryTemplateService shareService = new ShareLibraryTemplateService(templateItem);
            new ProgressWithResultDialog(shareService).show();
            shareService.start();
        });
    }

    /**
     * Serializes the templates from the tree together with the page layout's JSON string through
     * the shared Gson instance.
     */
    private String getLibraryTemplatesBodyJson() {
        CatalogController.TemplateContainer container = new CatalogController.TemplateContainer(getAllTemplates(), getEntryPages().toJsonString());
        return ModelUtils.gson.toJson(container);
    }

    /**
     * Implements ILibraryFieldsGetter from the live tree, so the property editors see unsaved
     * additions, copies and deletions.
     */
    @Override
    public List<FieldTemplate> getFields() {
        return getAllTemplates();
    }

    @Override
    public boolean isLibraryFields() {
        return true;
    }

    /**
     * The copy, up, down and delete items reuse the toolbar buttons' disable bindings, so the menu
     * and the toolbar always agree.
     */
    private ContextMenu createFieldContextMenu() {
        return new ContextMenu(
                UIUtils.createMenuItem("page.default", null, event -> onSetDefaultPage(event),
                        Bindings.createBooleanBinding(() -> selectedEntryPage.isNotNull().get() && selectedEntryPage.getValue().isDefault(), selectedEntryPage),
                        selectedEntryPage.isNotNull()),
                createMoveFieldToPageMenu(),
                UIUtils.createMenuItem("copy", null, event -> onCopyFieldButton(event), null, copyFieldButton.disabledProperty().not()),
                UIUtils.createMenuItem("edit_library.field.up", null, event -> onUpFieldButton(event), upFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("edit_library.field.down", null, event -> onDownFieldButton(event), downFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("delete", null, event -> onDeleteButton(event), deleteButton.disableProperty(), null)
        );
    }

    /**
     * Marks the selected page as default in a container built from the tree, then updates
     * defaultEntryPage so the type column relabels the pages.
     */
    private void onSetDefaultPage(ActionEvent actionEvent) {
        getEntryPages().setDefaultPage(selectedEntryPage.get());
        TreeItem selected = getFieldsTableSelectedItem();
        selected.setValue(selectedEntryPage.get());
        defaultEntryPage.set(selectedEntryPage.get());
    }

    /**
     * Holds one item per page row as it stands when the menu is built; the menu is hidden unless a
     * field row is selected.
     */
    private Menu createMoveFieldToPageMenu() {
        Menu moveToPage = new Menu(CommonStrings.getString("field.move"));
        moveToPage.disableProperty().bind(Bindings.size(fieldsTable.getRoot().getChildren()).lessThan(2));
        moveToPage.visibleProperty().bind(createIsSelectedFieldBooleanBinding());

        fieldsTable.getRoot().getChildren().filtered(getEntryPageFilter()).forEach(ti -> {
            EntryPages.EntryPage page = (EntryPages.EntryPage) ti.getValue();
            MenuItem item = new MenuItem(page.getTitle());
            item.setOnAction(event -> moveSelectedFieldToPage(ti, page));
            moveToPage.getItems().add(item);
        });
        return moveToPage;
    }

    /**
     * True only while the selected row holds a FieldTemplate; each call makes a new binding on the
     * selection.
     */
    @NotNull
    private BooleanBinding createIsSelectedFieldBooleanBinding() {
        BooleanBinding binding = Bindings.createBooleanBinding(() -> getFieldsTableSelectedItem() != null &&
                getFieldsTableSelectedItem().getValue() instanceof FieldTemplate, fieldsTable.getSelectionModel().selectedItemProperty());
        return binding;
    }

    /**
     * Page rows are told apart from option rows by their value's type, which is how every page
     * walk in this class finds them.
     */
    private Predicate<TreeItem<Object>> getEntryPageFilter() {
        return ti -> ti.getValue() instanceof EntryPages.EntryPage;
    }

    /**
     * Moves the selected field's tree row under the target page and adds its number to that page's
     * _fieldIndexes, after updating the old page's list; reorderFields then renumbers the order,
     * since the field's position in the flattened walk changes.
     */
    private void moveSelectedFieldToPage(TreeItem<Object> ti, EntryPages.EntryPage page) {
        TreeItem selected = getFieldsTableSelectedItem();
        FieldTemplate template = (FieldTemplate) selected.getValue();
        ((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
        selected.getParent().getChildren().remove(selected);
        ti.getChildren().add(selected);
        page._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * A new field takes a fresh uuid, the type's localized title as its name, and the next free
     * number.
     */
    private void onAddNewField(FieldControllerBase t) {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString(t.getTitle()), t, library.getUuid());
        setNewFieldNumber(template);
        TreeItem fieldTreeItem = new TreeItem<>(template);
        TreeItem selected = getFieldsTableSelectedItem();
        // With nothing or an option row selected, the field goes to the first root child, which
        // setLibrary always makes a page because pages come before the option rows.
        if (selected == null || selected.getValue() instanceof IOptionsTreeItem) {
            TreeItem startPageTreeItem = (TreeItem) fieldsTable.getRoot().getChildren().get(0);
            startPageTreeItem.getChildren().add(fieldTreeItem);
        } else {
            // A selected page receives the field as its last child, and a selected field places
            // the new one at the end of that field's page rather than right after it.
            if (selected.getValue() instanceof EntryPages.EntryPage) {
                selected.getChildren().add(fieldTreeItem);
            } else if (selected.getValue() instanceof FieldTemplate) {
                selected.getParent().getChildren().add(fieldTreeItem);
            } else {
                TreeItem startPageTreeItem = (TreeItem) fieldsTable.getRoot().getChildren().get(0);
                startPageTreeItem.getChildren().add(fieldTreeItem);
            }
        }

        // A collapsed parent has no visible row for the new item yet, so it is expanded first and
        // editing is deferred to the next pulse, once the rows exist.
        if (fieldTreeItem.getParent().isExpanded()) {
            selectAndEditTreeItem(fieldTreeItem);
        } else {
            fieldTreeItem.getParent().setExpanded(true);
            Platform.runLater(() -> selectAndEditTreeItem(fieldTreeItem));
        }

        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * Takes one more than the largest number in use, e.g. numbers 1, 3 and 4 give 5, and an empty
     * library gives 1; a freed highest number is reused, so deleting 4 and adding again yields 4.
     */
    private void setNewFieldNumber(FieldTemplate template) {
        template.setNumber(getAllTemplates().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
    }

    /**
     * Copies the selected field by round-tripping it through JSON, then gives the copy its own
     * identity so it is saved as a new template.
     */
    public void onCopyFieldButton(ActionEvent actionEvent) {
        TreeItem selectedItem = getFieldsTableSelectedItem();
        FieldTemplate sourceField = (FieldTemplate) selectedItem.getValue();
        FieldTemplate copyField = FieldTemplate.create(ModelUtils.gson, sourceField.toJson());
        copyField.setUuid(MyUUIDGenerator.generate());
        copyField.setTitle(copyField.getTitle() + " " + CommonStrings.getString("copy_item_postfix"));
        // The content's field and owner uuids are pointed at the copy, since the JSON still
        // carried the source field's uuid.
        copyField.getContent().setFieldUUID(copyField.getUuid());
        copyField.getContent().setOwnerUUID(copyField.getUuid());
        setNewFieldNumber(copyField);

        TreeItem copyTreeItem = new TreeItem<>(copyField);
        // The copy is appended to the end of the source field's page, recorded in that page's
        // indexes and then renumbered.
        selectedItem.getParent().getChildren().add(copyTreeItem);
        selectAndEditTreeItem(copyTreeItem);
        ((EntryPages.EntryPage)copyTreeItem.getParent().getValue())._fieldIndexes.add(copyField.getNumber());
        reorderFields();
    }

    /**
     * A new page starts with the default localized title, expanded, and opens for renaming at
     * once.
     */
    public void onAddPage(ActionEvent actionEvent) {
        EntryPages.EntryPage page = new EntryPages.EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        TreeItem pageTreeItem = new TreeItem<>(page);
        pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
        pageTreeItem.setExpanded(true);
        // Inserting at size minus five keeps the page ahead of the five option rows; with two
        // pages, seven children give index 2, right after the last page.
        fieldsTable.getRoot().getChildren().add(fieldsTable.getRoot().getChildren().size() - 5, pageTreeItem);
        selectAndEditTreeItem(pageTreeItem);
    }

    /**
     * Selects the row, scrolls to it and forces a layout so that a cell exists for the name column
     * before edit is called on that row; focus is then moved to the same row.
     */
    private void selectAndEditTreeItem(TreeItem ti) {
        fieldsTable.getSelectionModel().select(ti);
        fieldsTable.scrollTo(fieldsTable.getSelectionModel().getSelectedIndex());
        fieldsTable.layout();
        fieldsTable.edit(fieldsTable.getSelectionModel().getSelectedIndex(), fieldNameColumn);
        fieldsTable.getFocusModel().focus(fieldsTable.getSelectionModel().getSelectedIndex());
    }


    private TreeItem getFieldsTableSelectedItem() {
        return (TreeItem) fieldsTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Builds the aggregations editor over the tree's current templates and opens it as the only
     * pane.
     */
    private void buildAggrProperties() {
        FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        TitledPane aggrPropertiesPane = new TitledPane(CommonStrings.getString("aggregation"), loader.getLayout());
        aggrPropertiesPane.setAnimated(false);
        loader.getController().init(getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(aggrPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(aggrPropertiesPane);
    }

    /**
     * Returns the first field flagged as the entry colour, or null when none is flagged.
     */
    private FieldTemplate getEntryColorField() {
        return getTemplatesStream().filter(t -> t.isEntryColor()).findFirst().orElse(null);
    }

    public void setEntryColor(FieldTemplate field) {
        // Sets the flag on the given field and clears it on all others, so at most one field is
        // the colour source; null clears every field.
        getTemplatesStream().forEach(t -> t.setEntryColor(field == t));
    }

    /**
     * Builds the advanced options sheet, whose editors write straight into the templates and this
     * controller's fields; a related-libraries pane is added only when master libraries exist.
     */
    private void buildAdvancedOptionsProperties() {
        FieldTemplate colorField = getEntryColorField();
        ObservableList<ITitledObject> coloredFields = FXCollections.observableArrayList(getTemplatesStream().filter(t -> t.getController() instanceof IColoredField).collect(Collectors.toList()));
        // The none item sits first in the choices and stands for no colour field; only fields
        // whose controllers are IColoredField are offered.
        coloredFields.add(0, SingleChoiceFieldPropertyItem.noneItem);

        // Picking the none item, or anything that isn't a FieldTemplate, passes null and so clears
        // the colour flag on every field.
        SingleChoiceFieldPropertyItem entryColorProperty = new SingleChoiceFieldPropertyItem<>("entry_color", ITitledObject.class, colorField != null ? colorField : SingleChoiceFieldPropertyItem.noneItem,
                af -> setEntryColor(af instanceof FieldTemplate ? (FieldTemplate)af : null), coloredFields, new TitledObjectStringConverter<>());
        // The delimiter and uniqueness setters only update this controller's fields;
        // applyDelimiterOptions later copies the delimiters into the title and hint fields.
        FieldPropertyItem<String> nameDelimiter = new FieldPropertyItem<>("name_delimiter", String.class, nameDelimiterValue, s -> nameDelimiterValue = s);
        FieldPropertyItem<String> descDelimiter = new FieldPropertyItem<>("description_delimiter", String.class, descriptionDelimiterValue, s -> descriptionDelimiterValue = s);
        FieldPropertyItem<Boolean> uniqueName = new FieldPropertyItem<>("unique_names", Boolean.class, uniqueNames, b -> uniqueNames = b);
        PropertySheet advPropertySheet = new PropertySheet(FXCollections.observableArrayList(entryColorProperty, nameDelimiter, descDelimiter, uniqueName));
        advPropertySheet.setSearchBoxVisible(false);
        advPropertySheet.setModeSwitcherVisible(false);
        advPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        TitledPane advancedPropertiesPane = new TitledPane(CommonStrings.getString("advanced"), advPropertySheet);
        advancedPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(advancedPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(advancedPropertiesPane);

        // The related-libraries pane is added after the advanced pane but not expanded, so the
        // advanced sheet stays open.
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        if (relatedLibraries.size() > 0) {
            FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
            TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
            loader.getController().init(getEntryPages(), relatedLibraries);
            fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        }
    }

    /**
     * Shows the incoming-relations editor for the relations row, using the pages from the tree and
     * all master libraries of this library, even when that list is empty.
     */
    private void buildRelationsOptionsProperties() {
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());

        FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
        TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
        loader.getController().init(getEntryPages(), relatedLibraries);
        fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        fieldPropertiesAccordion.setExpandedPane(relatedLibrariesPane);
    }

    private void buildCalendarOptionsProperties() {
        FXMLLoaderHelper<EditCalendarViewOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_calendar_view_options.fxml");
        // Only fields whose controllers implement ICalendarField are offered to the calendar
        // editor.
        loader.getController().init(getTemplatesStream().filter(f -> f.getController() instanceof ICalendarField).collect(Collectors.toList()));
        TitledPane calendarOptionsPane = new TitledPane(CommonStrings.getString("layers.type.calendar"), loader.getLayout());
        fieldPropertiesAccordion.getPanes().add(calendarOptionsPane);
        fieldPropertiesAccordion.setExpandedPane(calendarOptionsPane);
    }

    private void buildFieldProperties(FieldTemplate template) {
        // The shared builder fills the accordion with this field's panes and receives this
        // controller as the ILibraryFieldsGetter, so those editors can read sibling fields.
        FieldPropertiesBuilder.setupAccordion(template, fieldPropertiesAccordion, this);

        FXMLLoaderHelper<EditFieldDependsController> loader = new FXMLLoaderHelper<>("/views/edit_field_depends.fxml");
        TitledPane dependsPane = new TitledPane(CommonStrings.getString("depends"), loader.getLayout());
        dependsPane.setAnimated(false);
        // The depends editor is given every current template, so it can offer other fields as
        // masters; its pane is appended after the builder's panes.
        loader.getController().init(template, getAllTemplates());

        fieldPropertiesAccordion.getPanes().add(dependsPane);
    }

    /**
     * Fills the tree from a library and its stored fields; call once, after initialize, because it
     * appends to the root without clearing it.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;

        libraryIconId.setValue(library.getIconId());
        nameField.setText(library.getTitle());

        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // A library without a stored page layout gets one default page that lists every field's
        // number, so no field is left without a row.
        if (pages.getPages().size() == 0) {
            pages.addPage(EntryPages.createDefaultPage(fields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList())));
        }

        pages.getPages().forEach(p -> {
            TreeItem pageTreeItem = new TreeItem<>(p);
            pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
            pageTreeItem.setExpanded(true);
            fieldsTable.getRoot().getChildren().add(pageTreeItem);

            // Each page takes the fields whose numbers it lists, in FieldTemplate's natural order;
            // a field listed on no page gets no row and so drops out of every template walk.
            fields.stream()
                    .filter(f -> p._fieldIndexes.contains(f.getNumber()))
                    .sorted()
                    .forEach(f -> pageTreeItem.getChildren().add(new TreeItem<>(f)));
        });

        // The five option rows must stay last and in this count, because onAddPage inserts new
        // pages at size minus five.
        TreeItem aggrTreeItem = new TreeItem<>(new AggregationsItem());
        aggrTreeItem.setGraphic(new ImageView("/images/toolbar/Sigma-16.png"));
        fieldsTable.getRoot().getChildren().add(aggrTreeItem);

        rootAutofillTreeItem = new TreeItem<>(new AutofillOptionsRootItem());
        rootAutofillTreeItem.setExpanded(true);
        rootAutofillTreeItem.setGraphic(new ImageView("/images/toolbar/Autofill-16.png"));
        fieldsTable.getRoot().getChildren().add(rootAutofillTreeItem);

        // Each string field carrying autofill rules gets its own source row under the autofill
        // root; fields with null rules get none.
        fields.stream().filter(t -> t.getController() instanceof StringFieldController).forEach(t -> {
            AutofillRules autofillRules = ((StringFieldController)t.getController()).getAutofillRules(t);
            if (autofillRules != null) {
                rootAutofillTreeItem.getChildren().add(new TreeItem<>(new AutofillSourceItem(t, autofillRules)));
            }
        });

        TreeItem calendarTreeItem = new TreeItem<>(new CalendarOptionsItem());
        calendarTreeItem.setGraphic(new ImageView("/images/toolbar/calendar-11-16.png"));
        fieldsTable.getRoot().getChildren().add(calendarTreeItem);

        TreeItem relationsTreeItem = new TreeItem<>(new RelationsOptionsRootItem());
        relationsTreeItem.setGraphic(new ImageView("/images/toolbar/link-16.png"));
        fieldsTable.getRoot().getChildren().add(relationsTreeItem);

        TreeItem avdTreeItem = new TreeItem<>(new AdvancedOptionsItem());
        avdTreeItem.setGraphic(new ImageView("/images/toolbar/Settings3-16.png"));
        fieldsTable.getRoot().getChildren().add(avdTreeItem);
        // Seeds the default page, so page rows show the default label from the start.
        defaultEntryPage.set(pages.getDefaultPage());
        // Each delimiter is read from the first field in the title or hint role, and stays null
        // when no field has that role.
        nameDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_TITLE).findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        descriptionDelimiterValue = fields.stream().filter(t -> t.getUsage() == FieldUsage.USAGE_IN_HINT).findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        uniqueNames = library.getOptions().mUniqueNames;

        // A brand-new library with model version 0 and no fields gets a title field; it is created
        // on the next pulse so that the tree has rows to select and edit.
        if (library.getModelVersion() == 0 && fields.isEmpty()) {
            Platform.runLater(this::createDefaultField);
        }
    }

    /**
     * Creates the title field numbered 1 on the first page and opens it for renaming; this is safe
     * only because the library has no fields, so number 1 is free.
     */
    private void createDefaultField() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString("title"), new StringFieldController(), library.getUuid());
        template.setUsage(FieldUsage.USAGE_IN_TITLE);
        template.setNumber(1);
        TreeItem fieldTreeItem = new TreeItem<>(template);
        TreeItem defaultPage = (TreeItem) fieldsTable.getRoot().getChildren().get(0);
        defaultPage.getChildren().add(fieldTreeItem);
        selectAndEditTreeItem(fieldTreeItem);
        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    public void onUpFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(-1);
    }

    public void onDownFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(1);
    }

    /**
     * Removes the row and reinserts it at its old index plus delta, e.g. index 2 with delta -1
     * lands at 1; the bound buttons keep the target index in range, and the selection is restored
     * because the removal drops it.
     */
    private void moveSelectedItem(int delta) {
        TreeItem<Object> item = fieldsTable.getSelectionModel().getSelectedItem();
        ObservableList<TreeItem<Object>> children = item.getParent().getChildren();
        int index = children.indexOf(item);
        children.remove(item);
        children.add(index + delta, item);
        fieldsTable.getSelectionModel().select(item);
        reorderFields();
    }

    /**
     * Order follows the flattened tree walk, pages first and then rows within each page: page A
     * with fields x and y and page B with z give orders 0, 1 and 2.
     */
    private void reorderFields() {
        AtomicInteger order = new AtomicInteger(0);
        getTemplatesStream().forEach(f -> f.setOrder(order.getAndIncrement()));
    }

    public String getLibraryTitle() {
        return nameField.getText();
    }

    public String getLibraryIconId() {
        return libraryIconId.get();
    }

    /**
     * Builds a new container from the current page rows in tree order, so each call reflects the
     * tree's state at that moment.
     */
    public EntryPages getEntryPages() {
        EntryPages pages = new EntryPages();
        getEntryPageStream().forEach(ti -> {
            pages.addPage((EntryPages.EntryPage)ti.getValue());
        });
        return pages;
    }

    private Stream<TreeItem<Object>> getEntryPageStream() {
        return fieldsTable.getRoot().getChildren().stream().filter(getEntryPageFilter());
    }

    /**
     * Delimiters are written into the templates first, so that delimiter edits show up in the JSON
     * comparison with the stored fields.
     */
    public List<FieldTemplate> getChangedTemplates() {
        applyDelimiterOptions();
        Map<String, FieldTemplate> oldFields = ModelUtils.getFieldsMap(library.getUuid());
        return getTemplatesStream().filter(t -> isChangedFieldTemplate(oldFields, t)).collect(Collectors.toList());
    }

    private void applyDelimiterOptions() {
        // Title fields take the name delimiter, hint fields the description delimiter, and every
        // other field has its delimiter set to null.
        getTemplatesStream().forEach(t -> t.getController().saveJsonOptions(t,
                t.getController().getJsonOptions(t).setFieldDelimiter(t.getUsage() == FieldUsage.USAGE_IN_TITLE ?
                        nameDelimiterValue : (t.getUsage() == FieldUsage.USAGE_IN_HINT ? descriptionDelimiterValue : null))));
    }

    public List<FieldTemplate> getAllTemplates() {
        return getTemplatesStream().collect(Collectors.toList());
    }

    /**
     * Every child of a page row is cast to FieldTemplate, so page rows must only ever hold field
     * rows.
     */
    private Stream<FieldTemplate> getTemplatesStream() {
        return getEntryPageStream()
                .flatMap(ti -> ti.getChildren().stream())
                .map(ti -> (FieldTemplate)ti.getValue());
    }

    /**
     * A field is changed when its uuid is new, which covers added and copied fields, or when its
     * JSON differs from the stored field's JSON.
     */
    private boolean isChangedFieldTemplate(Map<String, FieldTemplate> oldFields, FieldTemplate field) {
        FieldTemplate oldField = oldFields.get(field.getUuid());
        return oldField == null || !oldField.toJson().equals(field.toJson());
    }

    public boolean isChangedEntryPages(EntryPages pages) {
        // Compares the stored layout and the given one through their JSON strings;
        // StringUtils.equals also treats two nulls as equal.
        return !StringUtils.equals(EntryPages.fromJson(library.getOptions().mEntryPages).toJsonString(), pages.toJsonString());
    }

    public void onSelectLibraryIcon(ActionEvent actionEvent) {
        // The picked icon id replaces the current one and refreshes the button image through the
        // binding; cancelling leaves it unchanged.
        new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48).showAndWait().ifPresent(libraryIconId::set);
    }

    public boolean isUniqueNames() {
        return uniqueNames;
    }

    /**
     * Asks for confirmation and deletes by row kind; only OK applies the change.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem selected = getFieldsTableSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if (selected.getValue() instanceof FieldTemplate) {
            FieldTemplate template = (FieldTemplate)selected.getValue();
            alert.setTitle(CommonStrings.getString("field.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("field.delete_confirmation"), template.getTitle()));
            // A field deletion also drops its number from the page indexes and then strips it from
            // autofill rules and dependencies.
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
                deleteItem(selected);
                onDeleteField(template);
            }
        } else if (selected.getValue() instanceof AutofillSourceItem) {
            AutofillSourceItem sourceItem = (AutofillSourceItem)selected.getValue();
            alert.setTitle(CommonStrings.getString("autofill.delete.confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("autofill.delete.confirmation"), sourceItem.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((StringFieldController)sourceItem.template.getController()).setAutofillRules(sourceItem.template, null);
                deleteItem(selected);
            }
        } else {
            // Only a page can reach this branch, because the delete binding allows no other kind,
            // and it is always an empty page.
            EntryPages.EntryPage page = (EntryPages.EntryPage)selected.getValue();
            alert.setTitle(CommonStrings.getString("page.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("page.delete_confirmation"), page.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                deleteItem(selected);
            }
        }
    }

    /**
     * Removes the deleted field's number from every autofill source and every dependent field,
     * saving each one only when something was actually removed.
     */
    private void onDeleteField(FieldTemplate template) {
        //remove from autofill
        for (Object item : rootAutofillTreeItem.getChildren()) {
            AutofillSourceItem autofillSourceItem = (AutofillSourceItem) ((TreeItem)item).getValue();
            if (autofillSourceItem.rules.removeFieldNumber(template.getNumber())) {
                autofillSourceItem.save();
            }
        }

        //remove from depends
        getTemplatesStream().filter(FieldTemplate::isHaveDepend).forEach(t -> {
            FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(t);
            // Drops each dependency whose master is the deleted field, matched by number.
            if (fieldDependOptions.getOptions().removeIf(o -> o.getMasterTemplateIndex() == template.getNumber())) {
                fieldDependOptions.save(t);
            }
        });
    }

    private void deleteItem(TreeItem selected) {
        // Only the tree row is removed; callers update page indexes and related rules themselves.
        selected.getParent().getChildren().remove(selected);
    }

    public BooleanBinding getSaveDisableBinding() {
        // Saving is blocked while the library name is empty.
        return nameField.textProperty().isEmpty();
    }

    /**
     * Tree value for one autofill source; every mutator writes the changed rules back onto the
     * owning string field at once.
     */
    public static class AutofillSourceItem implements ITitledObject, IOptionsTreeItem {
        DesktopAutoFillSourceBase source;
        FieldTemplate template;
        AutofillRules rules;

        public AutofillSourceItem(FieldTemplate template, AutofillRules rules) {
            // The source is resolved from the rules and may be null, in which case the title and
            // the editor pane fall back to unknown.
            this.source = DesktopAutoFillSourceBase.getSource(rules);
            this.template = template;
            this.rules = rules;
        }

        /**
         * Each mutator below changes the rules and then calls save, so the field's stored rules
         * never lag behind the editor.
         */
        public void setRulesOptions(String options) {
            this.rules.setOptionsJson(options);
            save();
        }

        public void add(String key, int fieldNumber) {
            rules.addAutoFillField(key, fieldNumber);
            save();
        }

        public void remove(String key) {
            rules._autoFillMap.remove(key);
            save();
        }

        public void setLang(String lang) {
            this.rules.lang = lang;
            save();
        }

        private void save() {
            ((StringFieldController)template.getController()).setAutofillRules(template, rules);
        }

        @Override
        public String getTitle() {
            // Without a resolved source, the localized unknown label is shown.
            return source != null ? source.getTitle(rules) : CommonStrings.getString("unknown");
        }
    }

    /**
     * Name cell that lets only field and page rows be renamed.
     */
    private static class FieldNameColumnCell extends AutoCommitTextTreeTableCell<Object, String> {

        public FieldNameColumnCell() {
            super(new DefaultStringConverter());
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Editability is decided per row on every update, because a cell is reused for
            // different rows as the table scrolls.
            if (getTreeTableRow() != null) {
                TreeItem treeItem = getTreeTableRow().getTreeItem();
                setEditable(treeItem != null && (treeItem.getValue() instanceof FieldTemplate || treeItem.getValue() instanceof EntryPages.EntryPage));
            }
        }

        @Override
        public void commitEdit(String item) {
            super.commitEdit(item);
            // Sets the text straight after the commit, so the new name shows at once without
            // waiting for the cell to update.
            setText(item);
        }
    }

    /**
     * Marker row for the incoming-relations editor; selecting it opens
     * buildRelationsOptionsProperties.
     */
    public static class RelationsOptionsRootItem implements ITitledObject, IOptionsTreeItem {
        @Override
        public String getTitle() {
            return CommonStrings.getString("relations");
        }
    }

    /**
     * Marker root for autofill sources; selecting it opens the add-source form.
     */
    public static class AutofillOptionsRootItem implements ITitledObject, IOptionsTreeItem {
        @Override
        public String getTitle() {
            return CommonStrings.getString("autofill");
        }
    }

    /**
     * Marker row that opens the calendar options editor.
     */
    public static class CalendarOptionsItem implements ITitledObject, IOptionsTreeItem {
        @Override
        public String getTitle() {
            return CommonStrings.getString("layers.type.calendar");
        }
    }

    /**
     * Marker row that opens the advanced options sheet.
     */
    public static class AdvancedOptionsItem implements ITitledObject, IOptionsTreeItem {
        @Override
        public String getTitle() {
            return CommonStrings.getString("advanced");
        }
    }

    /**
     * Marker row that opens the aggregations editor.
     */
    public static class AggregationsItem implements ITitledObject, IOptionsTreeItem {
        @Override
        public String getTitle() {
            return CommonStrings.getString("aggregation");
        }
    }

    /**
     * Marks the option rows: they can't be moved up, the row before one can't move down onto it,
     * and a new field added while one is selected goes to the first page.
     */
    public interface IOptionsTreeItem {
    }
}
