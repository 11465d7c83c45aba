/*
 * Controls a field whose value is an ordered list of entry UUIDs from another library, called the
 * slave library, whose UUID is kept in the field template's string content; the relation type and
 * the attribute templates live in the template's JSON options. The card editor builds a VBox
 * holding a ListView with id "list" and, when attribute templates exist, a button with id
 * "edit_attributes" whose user data is the AttributeSource. saveCardEdit, trigger,
 * bindEditValidator, setEditFieldChangeListener and setCardEditValue find these nodes by id, so
 * they need a node built by createCardEdit. While editing, per-link attribute values sit in
 * AttributeSource keyed by Entry; on save they are written into RelationAttributes under keys made
 * from the link's position and the attribute template UUID. Item changes in the list feed a
 * RelationTriggersHelper stored in the list's properties, which trigger later runs for the master
 * entry.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SimpleFieldTemplatesListController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.LinkToEntryFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LinkAttributesDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.EntryFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.script.JavaScriptFieldEvaluator;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.RelationTriggersHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.LinkedEntriesListViewBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.LinkToEntryTableCell;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.LibraryHelper;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LinkToEntryFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField,
                                                                              IFieldPropertiesEx {
    /**
     * Relation type codes stored in LibraryEntryFieldJsonOptions.relationType; a fresh options
     * object holds 0, many-to-many. ONE_TO_MANY and ONE_TO_ONE both cap a field at one link
     * through getMaxValuesCount, and ONE_TO_ONE also hides entries already linked from any master
     * entry.
     */
    public static int RELATION_TYPE_MANY_TO_MANY = 0;
    public static int RELATION_TYPE_ONE_TO_MANY = 1;
    public static int RELATION_TYPE_ONE_TO_ONE = 2;

    /**
     * Controllers passed to the attribute templates list in createPropertiesExNode as the choices
     * for new attribute templates.
     */
    private FieldControllerBase[] attributesTypes = new FieldControllerBase[]{
            new StringFieldController(), new IntFieldController(), new RealFieldController(),
            new MoneyFieldController(),
            new SingleChoiceFieldController(), new MultiChoiceFieldController(),
            new RadioFieldController(), new CheckboxesFieldController(),
            new BooleanFieldController(), new BarcodeFieldController(), new DateFieldController(),
            new DateTimeFieldController(), new RatingFieldController(), new IntListFieldController(),
            new DurationFieldController()};

    @Override
	public String getTitle() {
		// A resource key, not display text.
		return "field.type.entry";
	}

	/**
	 * Read-only view: linked entries go to LinkedEntriesListViewBuilder with a non-editable
	 * AttributeSource, so links without stored attribute values show none instead of defaults. The
	 * node returned is the list view itself, which is why onChangeEntry accepts a ListView
	 * directly.
	 */
	@Override
	public Node createCardView(final EntryField field, Pane parent) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());

        List<Entry> entries = getEntries(field, slaveLibraryUUID);
        return new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, getSlaveLibraryAccessManager(slaveLibraryUUID),
                new AttributeSource(field, entries, false))
                .defaultContextMenu(true, false)
                .build(entries);
    }

    /**
     * Resolves refs in stored order against the slave library and drops UUIDs that
     * ModelUtils.getEntry can't find, so the result can be shorter than the ref list and list
     * indices need not match ref positions. Null refs give a new empty list.
     */
    public List<Entry> getEntries(final EntryField field, String slaveLibraryUUID) {
        return ((field.getContent().getRefs() != null) ?
                getSlaveEntryUUIDs(field).stream()
                        .map(uuid -> ModelUtils.getEntry(slaveLibraryUUID, uuid)).filter(Objects::nonNull)
                        .collect(Collectors.toList())
                : new ArrayList<>());
    }

    /**
     * Static so callers can check a link without a controller instance; false when refs were never
     * set.
     */
    public static boolean isHaveLink(EntryField field, String entryUUID) {
        return (field.getContent().getRefs() != null) && (field.getContent().getRefs().contains(entryUUID));
    }

    /**
     * Counts stored refs, including ones whose entry no longer resolves; addDefaultAttributes uses
     * it to find the position of the ref just appended.
     */
    public int getRefsCount(EntryField field) {
        return (field.getContent().getRefs() != null) ? field.getContent().getRefs().size() : 0;
    }

    /**
     * Hidden when the template names no slave library, the library is not in the database, or its
     * access manager reports no read right.
     */
    @Override
    public boolean isVisible(EntryField field) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibraryUUID == null) {
            return false;
        }

        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
        return (slam != null) && slam.canRead().get();
    }

    /**
     * Items for the editable list's context menu: move selection up, move it down, and, only when
     * attribute templates exist, edit the attributes of one selected link. Moving rows changes the
     * order that saveCardEdit writes into refs, and with it the positions attributes are stored
     * under.
     */
    private List<MenuItem> createEntryListContextMenuItems(ListView<Entry> listView, EntryField field, AttributeSource attributesSource) {
        List<MenuItem> menuItems = new ArrayList<>();

        // Moves the whole selection as one block to start one row above its first selected row.
        // Example: items A,B,C,D with C,D selected give first index 2 and insert index 1; after
        // removal A,B, inserting gives A,C,D,B, and rows 1 to 2 are reselected because
        // selectRange's end is exclusive. The binding passed along is true whenever row 0 is
        // selected.
        MenuItem upMenuItem = UIUtils.createMenuItem("edit_library.field.up",null, event -> {
            ObservableList<Entry> items = listView.getItems();
            // Copies are taken because removing items changes the live selection lists.
            List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
            List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
            if (selectedIndices.isEmpty()) return;
            List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
            Collections.sort(sortedSelectedIndices);
            int firstSelectionIndex = sortedSelectedIndices.get(0);
            int indexToInsertAtAfterRemoval = (firstSelectionIndex <= 0) ?
                    firstSelectionIndex : firstSelectionIndex - 1;
            items.removeAll(selectedItems);
            items.addAll(indexToInsertAtAfterRemoval, selectedItems);
            listView.getSelectionModel().clearSelection();
            listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval + selectedItems.size());
        }, Bindings.createBooleanBinding(()-> listView.getSelectionModel().getSelectedIndices().contains(0),
                listView.getSelectionModel().getSelectedIndices()), null);
        menuItems.add(upMenuItem);

        // Moves the selection block to start one row below its first selected row; szRest counts
        // rows that would follow a contiguous block, and with none left the insert index stays.
        // Example: A,B,C,D with B selected gives szRest 4-1-1=2 and insert index 2; after removal
        // A,C,D the result is A,C,B,D. A scattered selection is gathered: A and C selected give
        // insert index 1 and B,A,C,D.
        MenuItem downMenuItem = UIUtils.createMenuItem("edit_library.field.down",null, event -> {
            ObservableList<Entry> items = listView.getItems();
            List<Entry> selectedItems = new ArrayList<>(listView.getSelectionModel().getSelectedItems());
            List<Integer> selectedIndices = new ArrayList<>(listView.getSelectionModel().getSelectedIndices());
            if (selectedIndices.isEmpty()) return;
            List<Integer> sortedSelectedIndices = new ArrayList<>(selectedIndices);
            Collections.sort(sortedSelectedIndices);
            int firstSelectionIndex = sortedSelectedIndices.get(0);
            int szRest = items.size() - firstSelectionIndex - selectedIndices.size();
            int indexToInsertAtAfterRemoval = (szRest <= 0) ?
                    firstSelectionIndex : firstSelectionIndex + 1;
            items.removeAll(selectedItems);
            items.addAll(indexToInsertAtAfterRemoval, selectedItems);
            listView.getSelectionModel().clearSelection();
            listView.getSelectionModel().selectRange(indexToInsertAtAfterRemoval, indexToInsertAtAfterRemoval + selectedItems.size());
        }, Bindings.createBooleanBinding(()-> listView.getSelectionModel().getSelectedIndices()
                .contains(listView.getItems().size() - 1), listView.getSelectionModel().getSelectedIndices()), null);
        menuItems.add(downMenuItem);

        // openEditAttributesDialog works on getSelectedItem, so the binding given here is true
        // whenever the selection count differs from one.
        if (attributesSource.isHaveAttributes()) {
            MenuItem editAttributesMenuItem = UIUtils.createMenuItem("edit_attributes",null,
                    event -> {
                        openEditAttributesDialog(field, attributesSource, listView);
                    }, Bindings.size(listView.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null);
            menuItems.add(editAttributesMenuItem);
        }

        return menuItems;
    }

    /**
     * Builds the editable card: the list with id "list", Create and Select buttons, and an Edit
     * attributes button when attribute templates exist. The AttributeSource is editable, so links
     * lacking stored values get defaults, and the same instance serves the list cells, the context
     * menu, the dialog and, through the button's user data, saveCardEdit and trigger.
     */
    @Override
    public Node createCardEdit(final EntryField field, Pane parent) {
	    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LibraryAccessManager slam = getSlaveLibraryAccessManager(slaveLibraryUUID);
        List<Entry> entries = getEntries(field, slaveLibraryUUID);

        AttributeSource attributesSource = new AttributeSource(field, entries, true);
        ListView<Entry> entryListView = new LinkedEntriesListViewBuilder(slaveLibraryUUID, 3, slam, attributesSource)
                .defaultContextMenu(true, true, listView -> createEntryListContextMenuItems(listView, field, attributesSource))
                .dragAndDropAllowed(true)
                .build(entries);
        entryListView.setId("list");
        // The list takes no layout space while it has no items.
        entryListView.visibleProperty().bind(Bindings.size(entryListView.getItems()).isNotEqualTo(0));
        entryListView.managedProperty().bind(entryListView.visibleProperty());

        VBox container = new VBox(5);
        container.getChildren().add(entryListView);

        Button selectButton = new Button(CommonStrings.getString("select"));
        // Each press builds a new selection filter, so a one-to-one filter sees links as stored at
        // that moment. Multiple selection is asked for only when the relation is many-to-many; a
        // null result adds nothing.
        selectButton.setOnAction(event -> {
            List<Entry> selectedEntries = MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field.getTemplate()),
                    ((Node)event.getSource()).getScene().getWindow(), createSelectionFilter(field.getTemplate()),
                    !isRelationTypeOne(field.getTemplate()));
            if (selectedEntries != null) {
                entryListView.getItems().addAll(selectedEntries);
                // New links get default attribute values so saveCardEdit writes a value for every
                // attribute at their positions.
                if (attributesSource.isHaveAttributes()) {
                    attributesSource.addDefaultAttributes(selectedEntries);
                }
            }
        });
        selectButton.setMinWidth(110);

        Button createButton = new Button(CommonStrings.getString("create"));
        createButton.setOnAction(event -> createEntry(field, entryListView, attributesSource));
        // Create is offered only when the slave library exists and grants create access; the right
        // is read once, here.
        createButton.setVisible((slam != null) && slam.canCreate().get());
        createButton.setManaged(createButton.isVisible());
        createButton.setMinWidth(110);

        HBox buttons = new HBox(5, createButton, selectButton);
        container.getChildren().add(buttons);

        Button editAttrButton = null;
        if (attributesSource.isHaveAttributes()) {
            editAttrButton = new Button(CommonStrings.getString("edit_attributes"));
            editAttrButton.setMinWidth(110);
            editAttrButton.setId("edit_attributes");
            editAttrButton.setOnAction(event -> openEditAttributesDialog(field, attributesSource, entryListView));
            editAttrButton.setUserData(attributesSource);
            buttons.getChildren().add(editAttrButton);
            // canCreate is captured before visibleProperty is bound, after which the access check
            // lives only in the binding. With attributes the button bar itself stays shown, so
            // Edit attributes stays reachable after the link limit hides Create and Select.
            boolean canCreate = createButton.isVisible();
            createButton.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView)
                    .and(Bindings.createBooleanBinding(() -> canCreate)));
            createButton.managedProperty().bind(createButton.visibleProperty());
            selectButton.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
            selectButton.managedProperty().bind(selectButton.visibleProperty());
        } else {
            // Without attributes the whole bar hides once the limit is reached, which for a
            // one-type relation is after the first link.
            buttons.visibleProperty().bind(createVisibleEditButtonBinding(field, entryListView));
            buttons.managedProperty().bind(buttons.visibleProperty());
        }

        //Слушатель смены списка ссылок
        RelationTriggersHelper relationTriggersHelper = new RelationTriggersHelper(field.getTemplate());
        // Stored in the list's properties so the instance method trigger can find the helper from
        // the card node later.
        entryListView.getProperties().put("relation_trigger_helper", relationTriggersHelper);

        // Items present when the list was built are not reported here, since the listener is
        // attached after build; trigger adds them for new entries. Removed entries go to the
        // helper together with the AttributeSource.
        entryListView.getItems().addListener((ListChangeListener<Entry>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    relationTriggersHelper.add(change.getAddedSubList());
                } else if (change.wasRemoved()) {
                    relationTriggersHelper.deleted(change.getRemoved(), attributesSource);
                }
            }
        });

        //установка кнопок в зависимости от выбранного
        final Button finalEditAttrButton = editAttrButton;
        // Select is disabled while more than one row is selected; Edit attributes is enabled only
        // with exactly one row selected. The listener ignores its argument, so it is called once
        // with null to set the initial state before any selection change.
        ListChangeListener<Integer> listChangeListener = change -> {
            boolean disabled = entryListView.getSelectionModel().getSelectedIndices().size() > 1;
            selectButton.setDisable(disabled);
            if (finalEditAttrButton != null) {
                finalEditAttrButton.setDisable(disabled || entryListView.getSelectionModel().getSelectedIndices().isEmpty());
            }
        };
        listChangeListener.onChanged(null);
        entryListView.getSelectionModel().getSelectedIndices().addListener(listChangeListener);
        entryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        return container;
    }

    /**
     * True while the link count is below the relation's limit, which is Integer.MAX_VALUE for
     * many-to-many. Example: one-to-many with one link gives 1 < 1, false, so the bound buttons
     * hide; removing the link shows them again.
     */
    public BooleanBinding createVisibleEditButtonBinding(EntryField field, ListView<Entry> entryListView) {
        return Bindings.size(entryListView.getItems()).lessThan(getMaxValuesCount(field.getTemplate()));
    }

    /**
     * Runs relation triggers for one field's card node, which must come from createCardEdit since
     * "#list" and the stored helper are looked up. For a new master entry the initial items, which
     * the items listener never saw, are added first. Returns the helper so the caller can read
     * isCanceled.
     */
    public RelationTriggersHelper trigger(Node node, Entry masterItem, TriggerMoments moment, boolean newEntry) {
        ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
        RelationTriggersHelper relationTriggersHelper = (RelationTriggersHelper) entryListView.getProperties().get("relation_trigger_helper");

        if (newEntry) {
            relationTriggersHelper.add(entryListView.getItems());
        }

        relationTriggersHelper.trigger(masterItem, moment, getAttributesSource(node));
        return relationTriggersHelper;
    }

    /**
     * Runs relation triggers for every link field of the entry whose node the layout builder
     * holds, skipping fields without a node. It doesn't stop at the first cancellation: all fields
     * run, and the result is false when any of them was canceled.
     */
    public static boolean trigger(Entry entry, EntryLayoutBuilder entryLayoutBuilder, TriggerMoments moment, boolean newEntry) {
        AtomicBoolean canceled = new AtomicBoolean(false);
        getLinkToEntryFieldsStream(entry).forEach(f -> {
            Node fieldNode = entryLayoutBuilder.getFieldNode(f);
            if (fieldNode != null) {
                if (((LinkToEntryFieldController)f.getTemplate().getController()).trigger(fieldNode, entry, moment, newEntry).isCanceled()) {
                    canceled.set(true);
                }
            }
        });
        return !canceled.get();
    }

    /**
     * Returns the AttributeSource kept as user data on the Edit attributes button, or null when
     * the node has no such button, which createCardEdit adds only when attribute templates exist.
     */
    private AttributeSource getAttributesSource(Node node) {
        Node editAttrButton = node.lookup("#edit_attributes");
        return (editAttrButton != null) ? (AttributeSource) editAttrButton.getUserData() : null;
    }

    /**
     * Edits the attributes of the selected link in a LinkAttributesDialog. On confirmation a copy
     * of the returned fields replaces the map value, and setting the entry onto its own slot
     * raises a list change so the row is redrawn and the items listeners, including edit-change
     * listeners, are notified.
     */
    private void openEditAttributesDialog(EntryField field, AttributeSource attributesSource, ListView<Entry> entryListView) {
        Entry entry = entryListView.getSelectionModel().getSelectedItem();
        List<EntryField> attrFields = attributesSource.call(entry);

        LinkAttributesDialog attributesDialog = new LinkAttributesDialog(LibraryHelper.getLocalLibrary(field.getTemplate()), attrFields);
        attributesDialog.setTitle(String.format(CommonStrings.getString("edit_attributes_dialog_title"), entry.getTitle()));
        attributesDialog.showAndWait().ifPresent(entryFields -> {
            attributesSource.attributesMap.put(entry, new ArrayList<>(entryFields));
            entryListView.getItems().set(entryListView.getItems().indexOf(entry), entry);
        });
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
        // The edit value counts as valid while at least one entry is linked.
        property.bind(Bindings.size(entryListView.getItems()).isNotEqualTo(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ListView<Entry> entryListView = (ListView<Entry>) node.lookup("#list");
        // Any change to the items, including moves from the context menu and the replace done
        // after editing attributes, calls the listener with the field.
        entryListView.getItems().addListener((ListChangeListener<Entry>) c -> listener.call(field));
    }

    /**
     * One-to-one relations exclude entries already linked by some entry of the master library;
     * other types accept every entry. The controller is read from the template rather than taken
     * as this instance.
     */
    private Predicate<Entry> createSelectionFilter(FieldTemplate template) {
        LinkToEntryFieldController templateController = (LinkToEntryFieldController)template.getController();
        if (templateController.isRelationTypeOneToOne(template)) {
            return new RelationOneToOneFilter(template);
        }
        return (e) -> true;
    }

	@Override
	public IFieldParser getFieldParser() {
		return new LinkToEntryFieldParser();
	}

	/**
	 * Builds a new manager on each call over an empty observable list; null when the slave library
	 * is not in the database.
	 */
	private LibraryAccessManager getSlaveLibraryAccessManager(String slaveLibraryUUID) {
		LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
		return (slaveLibrary != null) ? new LibraryAccessManager(slaveLibrary, FXCollections.observableArrayList()) : null;
	}

    /**
     * Creates an entry in the slave library through a window-modal edit stage owned by the list's
     * window and blocks until it closes. The entry is linked only if it was saved, detected by its
     * UUID now being among the slave library's entries; closing without saving links nothing.
     */
    public void createEntry(EntryField field, ListView<Entry> entryListView, AttributeSource attributesSource) {
        String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        LocalLibrary slaveLibrary = Database.DB.libraries().get(slaveLibraryUUID);
        if (slaveLibrary == null) {
            new Alert(Alert.AlertType.ERROR, CommonStrings.getString("error.linked_library_not_found"), ButtonType.CLOSE).showAndWait();
            return;
        }

        Entry entry = Entry.createEmpty(ModelUtils.getFields(slaveLibraryUUID), slaveLibraryUUID);
        Stage editStage = MementoApp.app.createEditEntryStage(slaveLibrary, entry);
        editStage.initOwner(entryListView.getScene().getWindow());
        editStage.initModality(Modality.WINDOW_MODAL);
        editStage.showAndWait();

        if (Database.DB.entries(slaveLibraryUUID).containsKey(entry.getUUID())) {
            entryListView.getItems().add(entry);
            if (attributesSource.isHaveAttributes()) {
                attributesSource.addDefaultAttributes(entry);
            }
        }
    }

    public void onChangeEntry(Node node, ChangeEntryEvent e) {
        // The node is either the ListView returned by createCardView or the container from
        // createCardEdit, which is searched for "#list".
        ListView<Entry> listView = (ListView<Entry>)((node instanceof ListView) ? node : node.lookup("#list"));
        e.applyToListView(listView);
    }

    /**
     * Writes the list's current order into refs, replacing earlier refs. The string content gets a
     * random UUID only when empty. Attributes are rebuilt from the AttributeSource by list
     * position, so saving after a reorder stores each link's values under its new position;
     * without an Edit attributes button they are not touched.
     */
    @Override
	public void saveCardEdit(Node node, EntryField field) {
		ObservableList<Entry> entries = ((ListView<Entry>)node.lookup("#list")).getItems();
        field.getContent().setRefs(entries.stream().map(Entry::getUUID).collect(Collectors.toList()));
        if (StringUtils.isEmpty(field.getContent().getStringContent())) {
		    field.getContent().setStringContent(UUID.randomUUID().toString());
		}

        AttributeSource attrSource = getAttributesSource(node);
        if (attrSource != null) {
            setAttributes(field.getContent(), attrSource.createAttributes(entries));
        }
	}

	/**
	 * Appends one ref outside the card editor, as the table column's edit commit does, then gives
	 * the new link default attribute values at its position.
	 */
	public void addEntry(EntryField field, String entryUUID) {
        field.getContent().addRef(entryUUID);
        if (StringUtils.isEmpty(field.getContent().getStringContent())) {
            field.getContent().setStringContent(UUID.randomUUID().toString());
        }

        addDefaultAttributes(field);
    }

    /**
     * Writes a default content for every attribute template at the position of the last ref, which
     * addEntry has just appended. Example: with two refs, adding a third gives index 2 and keys
     * "2_" followed by each attribute template UUID. Values at other positions are kept; a missing
     * attributes object is created.
     */
    private void addDefaultAttributes(EntryField field) {
        List<FieldTemplate> attrTemplates = getAttributeTemplates(field.getTemplate());
        if (attrTemplates.size() > 0) {
            RelationAttributes attributes = (RelationAttributes) getAttributes(field.getContent());
            if (attributes == null) {
                attributes = new RelationAttributes();
            }

            int index = getRefsCount(field) - 1;
            for (FieldTemplate t : attrTemplates) {
                attributes.put(index, t.getUuid(), t.getController().createDefaultEmptyContent(t));
            }

            setAttributes(field.getContent(), attributes);
        }
    }

    @Override
	public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
		return FieldTitlePosition.ABOVE;
	}

	@Override
	public String getCode() {
		return "ft_lib_entry";
	}

	/**
	 * Joins linked entry titles with ", " in ref order, using the slave library's entries cache;
	 * null refs or no slave library give "", and unresolved refs are skipped. Example: refs
	 * u1,u2,u3 with u2 gone from the cache give the titles of u1 and u3, such as "T1, T3".
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getStringValue(EntryField field) {
        if (field.getContent().getRefs() == null) {
            return "";
        }

	    String slaveLibraryUUID = getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibraryUUID == null) {
            return "";
        }

	    Map<String, Entry> slaveEntries = ModelCache.INSTANCE.getEntriesCache().getUnchecked(slaveLibraryUUID);
        return getSlaveEntryUUIDs(field).stream()
                .filter(Objects::nonNull)
                .map(slaveEntries::get)
                .filter(Objects::nonNull)
                .map(Entry::getTitle)
                .collect(Collectors.joining(", "));
	}

    @Override
	public boolean isEmptyValue(EntryField field) {
		return (field.getContent().getRefs() == null) || field.getContent().getRefs().isEmpty();
	}

    @Override
    public int compare(EntryField o1, EntryField o2) {
        return TextUtils.compareWithCollator(getStringValue(o1), getStringValue(o2));
    }

    /**
     * The template's string content holds the slave library UUID; setSlaveLibraryUUID stores null
     * when given no library.
     */
    public static String getSlaveLibraryUUID(FieldTemplate template) {
        return template.getContent().getStringContent();
	}

    public void setSlaveLibraryUUID(FieldTemplate template, LocalLibrary library) {
        template.getContent().setStringContent((library != null) ? library.getUuid() : null);
    }

    /**
     * Returns the stored refs with no null check; getEntries and getStringValue test for null
     * first, and getInnerExporter wraps the result with emptyIfNull.
     */
    public List<String> getSlaveEntryUUIDs(EntryField field) {
	    return field.getContent().getRefs();
	}

	@Override
	public IFieldFilter getFilter() {
		return new EntryFieldFilter();
	}

	/**
	 * Exposes linked entries to scripts as a ScriptableList in resolved ref order. Inside a
	 * trigger scope the scope itself is the master JSEntry, and each linked JSEntry gets an
	 * attribute source whose write-back rebuilds all attributes by position and then calls
	 * saveIfPersist on the master. In other scopes entries are read-only wrappers whose attribute
	 * source has no write-back. The AttributeSource is editable, so missing attribute values
	 * appear as defaults.
	 */
	@Override
	public Object getJavaScriptValue(EntryField field, Scriptable scope) {
	    List<Entry> entries = getEntries(field, getSlaveLibraryUUID(field.getTemplate()));
	    AttributeSource attributeSource = new AttributeSource(field, entries, true);
		return new ScriptableList(scope, entries.stream().map(e -> {
            if (ScriptableObject.getTopLevelScope(scope) instanceof TriggerScriptScope) {
                JSEntry masterEntry = (JSEntry)scope;
                JSEntry jse = new JSEntry();
                jse.init(e);
                if (attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, (f, s) -> {
                        field.getTemplate().getController().setAttributes(field.getContent(), ((AttributeSource)s).createAttributes(entries));
                        masterEntry.saveIfPersist();
                    }));
                }
                // Gives each object the scope as prototype and parent so Rhino can resolve its
                // properties.
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return jse;
            } else {
                JavaScriptFieldEvaluator.JSEntryReadOnly jse = new JavaScriptFieldEvaluator.JSEntryReadOnly();
                if (attributeSource.isHaveAttributes()) {
                    jse.setAttributesScriptSource(new RelationAttributesScriptSource(attributeSource, null));
                }
                jse.option(e);
                ScriptRuntime.setObjectProtoAndParent(jse, scope);
                return jse;
            }
		}).collect(Collectors.toList()));
	}

    /**
     * Properties sheet: slave library chosen from enabled libraries, relation type chosen from the
     * three constants with labels from the key "relation_type." plus the code, then required,
     * unique and read-only. The setters write into the template's string content or JSON options.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        String slaveLibUUID = getSlaveLibraryUUID(template);
        return new FieldPropertiesBuilder()
                    .add(new SingleChoiceFieldPropertyItem<>("library", LocalLibrary.class,
                            (slaveLibUUID != null) ? Database.DB.libraries().get(slaveLibUUID) : null,
                            o -> setSlaveLibraryUUID(template, o),
                            FXCollections.observableArrayList(Database.DB.listEnabledLibraries()),
                            new TitledObjectStringConverter<>()))
                    .add(new SingleChoiceFieldPropertyItem<>("relation_type", int.class,
                            getRelationType(template),
                            (t)-> saveJsonOptions(template, getLibraryEntryJsonOptions(template).setRelationType(t)),
                            FXCollections.observableArrayList(
                                    RELATION_TYPE_MANY_TO_MANY, RELATION_TYPE_ONE_TO_MANY, RELATION_TYPE_ONE_TO_ONE),
                            TextUtils.creteStringConverter(s->CommonStrings.getString("relation_type." + s))))

                    .addRequired(template).addUnique(template).addReadonly(template)
                    .build();
    }

    private LibraryEntryFieldJsonOptions getLibraryEntryJsonOptions(FieldTemplate template) {
        return (LibraryEntryFieldJsonOptions) getJsonOptions(template);
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return LibraryEntryFieldJsonOptions.class;
    }

    public int getRelationType(FieldTemplate template) {
        return getLibraryEntryJsonOptions(template).relationType;
    }

    public boolean isRelationTypeOne(FieldTemplate template) {
        int relationType = getRelationType(template);
        return ((relationType == RELATION_TYPE_ONE_TO_MANY) || (relationType == RELATION_TYPE_ONE_TO_ONE));
    }

    public boolean isRelationTypeOneToOne(FieldTemplate template) {
        return (getRelationType(template) == RELATION_TYPE_ONE_TO_ONE);
    }

    /**
     * One link for one-to-many and one-to-one, otherwise no practical limit.
     */
    protected int getMaxValuesCount(FieldTemplate template) {
        return isRelationTypeOne(template) ? 1 : Integer.MAX_VALUE;
    }

    /**
     * Forwards an entry-change event to the node of every link field in the layout so their lists
     * update.
     */
    public static void processOnChangeEntryEvent(ChangeEntryEvent event, Entry entry, EntryLayoutBuilder entryLayoutBuilder) {
        getLinkToEntryFieldsStream(entry).forEach(f -> ((LinkToEntryFieldController)f.getTemplate().getController()).
                onChangeEntry(entryLayoutBuilder.getFieldNode(f), event));
    }

    /**
     * Link fields are recognised by the type of their template's controller.
     */
    private static Stream<EntryField> getLinkToEntryFieldsStream(Entry entry) {
        return entry.getFields().stream().filter(f -> f.getTemplate().getController() instanceof LinkToEntryFieldController);
    }

    @Override
    protected Class<?> getAttributesClass() {
        return RelationAttributes.class;
    }

    /**
     * Attribute values for all links of one field in one flat map: the key is the link's position,
     * an underscore and the attribute template UUID; the value is the FieldContent as Gson JSON.
     * Keys hold positions, not entry UUIDs, so the whole map is rewritten when links are reordered
     * and saved.
     */
    public static class RelationAttributes implements Serializable {
        private HashMap<String, String> attrContent = new HashMap<>();

        public void put(int index, String attrUUID, FieldContent content) {
            attrContent.put(index+"_"+attrUUID, ModelUtils.gson.toJson(content));
        }

        /**
         * Returns the parsed content for that position and template, or defaultContent when the
         * key is absent; callers pass null there to skip missing values.
         */
        public FieldContent getAttributeContent(int index, FieldTemplate attrTemplate, FieldContent defaultContent) {
            try {
                String key = index+"_"+ attrTemplate.getUuid();
                        return attrContent.containsKey(key)
                        ? ModelUtils.gson.fromJson(attrContent.get(key), FieldContent.class) : defaultContent;
            } catch (JSONException e) {
                return defaultContent;
            }
        }
    }

    /**
     * Template options: the relation type code and the attribute templates, each as a JSON string
     * written by saveAttributeTemplates. setRelationType returns this so getFieldProperties can
     * hand the result straight to saveJsonOptions.
     */
    public static class LibraryEntryFieldJsonOptions extends FieldJsonOptionBase {
        public int relationType;
        public List<String> attrJsonTemplates = new ArrayList<>();  //json for templates

        public LibraryEntryFieldJsonOptions setRelationType(int relationType) {
            this.relationType = relationType;
            return this;
        }
    }


    /**
     * Selection filter for one-to-one relations: rejects slave entries already referenced by this
     * field in any master-library entry with status 0. The set is built on the first test and kept
     * for the filter's life, and createSelectionFilter makes a new filter per selection.
     */
    private static class RelationOneToOneFilter implements Predicate<Entry> {
        private Set<String> refs;
        private FieldTemplate masterTemplate;

        public RelationOneToOneFilter(FieldTemplate masterTemplate) {
            this.masterTemplate = masterTemplate;
        }

        @Override
        public boolean test(Entry entry) {
            if (refs == null) {
                // Reads each stored entry's raw field by the template's number, wraps it as an
                // EntryField, and gathers every ref into one set.
                refs = Database.DB.entries(masterTemplate.getLibUUID()).values().stream().filter(e -> e.getStatus() == 0)
                        .map(e -> e.getFieldByNumber(masterTemplate.getNumber())).filter(Objects::nonNull)
                        .map(fm -> EntryField.create(masterTemplate, fm))
                        .filter(f -> f.getContent().getRefs() != null)
                        .flatMap(f -> f.getContent().getRefs().stream())
                        .collect(Collectors.toSet());
            }
            return !refs.contains(entry.getUUID());
        }
    }

    /**
     * Attribute fields per link for one card or script call, keyed by Entry. As an inner class it
     * uses the controller's getAttributeTemplates and getAttributes. It is a Callback from Entry
     * to its attribute fields, the form the list view builder takes; entries without a map value
     * yield an empty list.
     */
    public class AttributeSource implements Callback<Entry, List<EntryField>> {
        List<FieldTemplate> attrTemplates;
        Map<Entry, List<EntryField>> attributesMap = new HashMap<>();

        /**
         * With stored attributes, editable mode fills missing values with defaults while view mode
         * leaves them out. With no stored attributes at all, editable mode gives every entry
         * defaults and view mode maps nothing.
         */
        public AttributeSource(EntryField field, List<Entry> entries, boolean editable) {
            attrTemplates = getAttributeTemplates(field.getTemplate());
            RelationAttributes attributes = (RelationAttributes) getAttributes(field.getContent());
            if (attrTemplates.size() > 0) {
                // Attributes are read at the entry's position in the stored ref list, which is the
                // position createAttributes writes under when saving.
                List<String> refs = getSlaveEntryUUIDs(field);
                for (int i=0; i < entries.size(); i++) {
                    List<EntryField> attrFields = new ArrayList<>();
                    if (attributes != null) {
                        // Example: refs u1,u2,u3 with u2 no longer found give entries u1 and u3;
                        // u3 is at list index 1 but reads keys starting "2_". indexOf takes the
                        // first match, so a UUID linked twice reads the first position's values;
                        // with null refs the list index is used.
                        int refIndex = (refs != null) ? refs.indexOf(entries.get(i).getUUID()) : i;
                        for (FieldTemplate t : attrTemplates) {
                            FieldContent attrContent = attributes.getAttributeContent(
                                    refIndex, t, editable ? t.getController().createDefaultEmptyContent(t) : null);
                            if (attrContent != null) {
                                attrFields.add(new EntryField(t, attrContent));
                            }
                        }
                        attributesMap.put(entries.get(i), attrFields);
                    } else if (editable) {
                        addDefaultAttributes(entries.get(i));
                    }
                }
            }
        }

        /**
         * Builds a new RelationAttributes whose positions come from forEntries, so the caller's
         * order becomes the stored order. Example: entries C,A with C mapped write keys "0_" plus
         * each attribute template UUID for C.
         */
        RelationAttributes createAttributes(List<Entry> forEntries) {
            RelationAttributes attributes = new RelationAttributes();
            for (int i=0; i < forEntries.size(); i++) {
                //если вдруг какие-то аттрихуты не посмотрели, то новые они же не изменяли
                List<EntryField> attrFields = attributesMap.get(forEntries.get(i));
                if (attrFields != null) {
                    for (EntryField f : attrFields) {
                        attributes.put(i, f.getTemplate().getUuid(), f.getContent());
                    }
                }
            }
            return attributes;
        }

        void addDefaultAttributes(List<Entry> entries) {
            for (Entry e : entries) {
                addDefaultAttributes(e);
            }
        }

        /**
         * Replaces any earlier values for the entry with one new default content per attribute
         * template, in template order.
         */
        void addDefaultAttributes(Entry entry) {
            attributesMap.put(entry, attrTemplates.stream()
                    .map(t -> new EntryField(t, t.getController().createDefaultEmptyContent(t)))
                    .collect(Collectors.toList()));
        }

        @Override
        public List<EntryField> call(Entry entry) {
            return attributesMap.containsKey(entry) ? attributesMap.get(entry) : Collections.emptyList();
        }

        public int countAttributes() {
            return attrTemplates.size();
        }

        boolean isHaveAttributes() {
            return attrTemplates.size() > 0;
        }
    }

    /**
     * Numbers the passed templates 0, 1, 2 in list order through setOrder, serializes each, and
     * replaces the whole stored list before saving the options.
     */
    public void saveAttributeTemplates(FieldTemplate template, List<FieldTemplate> attrTemplates) {
        LibraryEntryFieldJsonOptions jsonOptions = getLibraryEntryJsonOptions(template);
        AtomicInteger order = new AtomicInteger();
        jsonOptions.attrJsonTemplates = attrTemplates.stream()
                .peek(t -> t.setOrder(order.getAndIncrement()))
                .map(FieldTemplate::toJson)
                .collect(Collectors.toList());
        saveJsonOptions(template, jsonOptions);
    }

    /**
     * Parses new FieldTemplate objects from the stored JSON on each call and gives them the master
     * template's library UUID; a null or empty list yields Collections.emptyList. Changes to the
     * returned objects stay local unless passed to saveAttributeTemplates.
     */
    public List<FieldTemplate> getAttributeTemplates(FieldTemplate template) {
        LibraryEntryFieldJsonOptions jsonOptions = getLibraryEntryJsonOptions(template);
        if ((jsonOptions.attrJsonTemplates == null) || jsonOptions.attrJsonTemplates.isEmpty()) {
            return Collections.emptyList();
        }
        return jsonOptions.attrJsonTemplates.stream()
                .map(t -> FieldTemplate.create(ModelUtils.gson, t))
                .peek(t -> t.setLibUUID(template.getLibUUID()))
                .collect(Collectors.toList());
    }

    @Override
    public String getPropertiesExTitle() {
        return "attributes";
    }

    /**
     * Attribute editor for the properties dialog: loads the templates list view, offers
     * attributesTypes for new templates created with a generated UUID and an empty title, and
     * shows the current attribute templates. Every list change saves the full list again and
     * renumbers the orders.
     */
    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<SimpleFieldTemplatesListController> loader = new FXMLLoaderHelper<>("/views/simple_field_templates_list.fxml");
        SimpleFieldTemplatesListController controller = loader.getController();
        controller.init(attributesTypes, (t) -> new FieldTemplate(MyUUIDGenerator.generate(), "", t, ""));
        ObservableList<FieldTemplate> attributes = FXCollections.observableArrayList(getAttributeTemplates(template));
        controller.getTemplateListView().setItems(attributes);
        attributes.addListener((ListChangeListener<FieldTemplate>) c -> {
            saveAttributeTemplates(template, attributes);
        });
        controller.setCreateDialogTitleId("attributes.add")
                .setEditDialogTitleId("attributes.edit")
                .setDeleteConfirmationMessageId("attributes.delete.confirmation")
                .setDialogCustomizer(dc -> {
                    dc.titleLabel.setText(CommonStrings.getString("attribute.name"));
                });

        return loader.getLayout();
    }

    @Override
    public boolean isExpandedExNode() {
        return false;
    }

    @Override
    public IFieldExporter getInnerExporter() {
        // Exports refs as comma-joined UUIDs, "" when refs are null; setCardEditValue reads the
        // same form back.
        return (field, options) -> {
            return ListUtils.emptyIfNull(getSlaveEntryUUIDs(field))
                    .stream().collect(Collectors.joining(","));
        };
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ListView<Entry> entriesListView = (ListView<Entry>)node.lookup("#list");
        entriesListView.getItems().clear();
        if (value instanceof String) {
            String slaveLibUUID = getSlaveLibraryUUID(field.getTemplate());
            List<Entry> entries = Arrays.stream(value.toString().split(","))
                    .map(uuid -> ModelUtils.getEntry(slaveLibUUID, uuid))
                    .filter(Objects::nonNull)
                    .peek(e -> entriesListView.getItems().add(e))
                    .collect(Collectors.toList());

            AttributeSource attrSource = getAttributesSource(node);
            if (attrSource != null) {
                attrSource.addDefaultAttributes(entries);
            }
        }
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        String slaveLibUUID = getSlaveLibraryUUID(field);
        FieldTableColumn<List<Entry>> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(getEntries(cellData.getValue().getField(field.getUuid()), slaveLibUUID));
        });

        column.setCellFactory(tableColumn -> new LinkToEntryTableCell<>(TextUtils.creteStringConverter(Entry::getTitle),
                (entry, linkedEntry, anchor) ->
                        MementoApp.app.openViewEntry(Database.DB.libraries().get(slaveLibUUID), linkedEntry),
                cell -> MementoApp.app.openSelectEntry(getSlaveLibraryUUID(field), cell.getScene().getWindow(), createSelectionFilter(field))));
        // On commit the row's refs are cleared and each chosen entry is appended through addEntry,
        // which also writes default attributes at each new position.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (entries, inst)-> {
            inst.getContent().clearRef();
            entries.forEach(entry -> addEntry(inst, entry.getUUID()));
        }));
        return column;
    }
}
