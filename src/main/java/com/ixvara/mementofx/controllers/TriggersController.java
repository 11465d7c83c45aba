/*
 * Edits a library's scripts (event triggers, user-run actions and shared scripts) and the
 * permissions those scripts get, in a tree with a detail pane. init parses the library's stored
 * trigger JSON into tree items, each wrapping a TriggerTreeItemValue. While an item is selected,
 * its observable properties are bound to the name, enabled, event, moment, script and JS-library
 * controls, and they are unbound when the selection moves. Edits live only in those wrapper
 * objects; getTriggers and getCurrentPermissions rebuild fresh Trigger and TriggersPermissions
 * objects from the current state. The run button executes the selected script on the
 * TriggersManager executor, and its log records are streamed into the console list, newest first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RatingFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.FilterPropertyItem;
import com.ixvara.mementofx.fields.properties.IconPropertyItem;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * A BorderPane whose public control fields and argumentsListPaneController must be populated
 * before init is called, because init and every handler dereference them.
 */
public class TriggersController extends BorderPane {
    public TreeView triggersTree;
    public TextField triggerName;
    public CheckBox triggerEnabled;
    public BorderPane triggerOptions;
    public CodeArea script;
    public ChoiceBox triggerAction;
    public ChoiceBox triggerMoment;
    public Button runButtonToolbar;
    public Button deleteTriggerButton;
    public ListView consoleList;
    public ListView<String> javaScriptLibraries;
    public TreeView permissionsTree;
    public VBox permissionsOptions;
    public Label triggerActionLabel;
    public VBox argumentsPane;
    public Button deleteJsButton;

    public PropertySheet viewPropertySheet;

    /**
     * Folder node for plain event triggers; getTriggers reads its children first, then
     * actionsRoot, then commonsRoot.
     */
    private TreeItem triggersRoot;

    private LocalLibrary library;

    /**
     * Console lines shown in consoleList; logHandler inserts at index 0, so the most recent record
     * is on top.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    /**
     * Tree node whose selection shows permissionsOptions; it holds a String, so the detail pane
     * stays hidden for it.
     */
    private TreeItem permissions;

    private CheckBoxTreeItem permissionNetTreeItem;
    private CheckBoxTreeItem permissionFileWriteTreeItem;
    private CheckBoxTreeItem permissionFileReadTreeItem;
    /**
     * Per-library permission check boxes keyed by library UUID; insertion order follows
     * listEnabledLibraries, so getCurrentPermissions emits ids in that order.
     */
    private Map<String,CheckBoxTreeItem> permissionLibraries = new LinkedHashMap<>();
    private TreeItem actionsRoot;
    private TreeItem commonsRoot;

    @FXML
    private SimpleFieldTemplatesListController argumentsListPaneController;
    /**
     * The list view owned by argumentsListPaneController; bindTrigger swaps its items to the
     * selected action's arguments or to an empty list.
     */
    private ListView<FieldTemplate> argumentsList;

    private IconPropertyItem actionIconProperty;
    private FilterPropertyItem actionFilterProperty;

    /**
     * Field types offered when adding an action argument, passed to the arguments list controller
     * in this order.
     */
    private FieldControllerBase[] argumentsTypes = {
            new StringFieldController(),
            new IntFieldController(),

            new RealFieldController(),
            new MoneyFieldController(),

            new SingleChoiceFieldController(),
            new MultiChoiceFieldController(),

            new RadioFieldController(),
            new CheckboxesFieldController(),

            new BooleanFieldController(),
            new BarcodeFieldController(),

            new DateFieldController(),
            new DateTimeFieldController(),

            new RatingFieldController(),
            new IntListFieldController(),

            new DurationFieldController()
    };

    /**
     * Events offered in the event chooser for ordinary triggers; ACTION and COMMON are not in it,
     * so a plain trigger cannot be switched into an action or shared script from the chooser.
     */
    private static TriggerEvents[] triggerEvents = new TriggerEvents[]{TriggerEvents.CREATE_ENTRY,
            TriggerEvents.MODIFY_ENTRY,
            TriggerEvents.DELETE_ENTRY,

            TriggerEvents.MODIFY_FIELD,
            TriggerEvents.OPEN_ENTRY_CARD,

            TriggerEvents.ADD_FAVORITES,
            TriggerEvents.REMOVE_FAVORITES,

            TriggerEvents.OPEN_LIBRARY,

            TriggerEvents.LINK_ENTRY,
            TriggerEvents.UNLINK_ENTRY
    };

    /**
     * Renders a record as its formatted message; when it carries a throwable, a newline and the
     * full stack trace are appended, so console entries can span several lines.
     */
    public static Formatter logFormatter = new Formatter() {
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                message.append(sw.toString());
            }
            return message.toString();
        }
    };

    /**
     * Attached to TriggerScriptScope.log only while onRunButton's task runs; publish may be called
     * off the FX thread, so the insertion into logs is posted with Platform.runLater.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(() -> logs.add(0, logFormatter.format(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };

    /**
     * Tree icons for enabled and disabled items; each TriggerTreeItemValue.icon binding picks one
     * of them from its enabled flag.
     */
    private Image enabledTriggerImage = new Image("/images/toolbar/Code-File-16.png");
    private Image disabledTriggerImage = new Image("/images/toolbar/Code-File-16-disabled.png");

    public TriggersController() {
    }

    /**
     * Stores the library, builds the trees, and wires the bindings between the selection and the
     * panes. The trees are built first because the visibility bindings below reference
     * triggersTree's selection and the permissions node.
     */
    public void init(LocalLibrary library) {
        this.library = library;


        List<Trigger> triggers = Trigger.fromJson(library.getOptions().mTriggers);
        optionTriggersTree(triggers);
        optionPermissionsTree();
        optionJavaScriptLibrariesList();

        // The detail pane appears only when the selected node holds a TriggerTreeItemValue; folder
        // and permissions nodes hold Strings, so they hide it.
        triggerOptions.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            Object obj = triggersTree.getSelectionModel().selectedItemProperty().get();
            return obj != null && (((TreeItem) obj).getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));

        permissionsOptions.visibleProperty().bind(Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), permissions));

        triggerAction.setConverter(new TitledObjectStringConverter<>());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        // Whenever the event changes, the moment chooser is refilled with that event's moments and
        // the first one is preselected. bindTrigger relies on this order: it selects the stored
        // event first and only then the stored moment.
        triggerAction.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TriggerEvents event = (TriggerEvents) newValue;
            triggerMoment.setItems(event != null ? FXCollections.observableArrayList(event.getMoments()) : FXCollections.emptyObservableList());
            if (triggerMoment.getItems().size() > 0) {
                triggerMoment.getSelectionModel().select(0);
            }
        });

        triggerMoment.setConverter(new TitledObjectStringConverter<>());

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));

        // Reacts only when inserted and removed content differ, and then recomputes highlighting
        // for the whole text from offset 0.
        script.richChanges().filter(ch -> !ch.getInserted().equals(ch.getRemoved())).
                                    subscribe(change -> script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText())));

        // Delete, and Run through the binding below, are enabled only while a trigger, action or
        // shared script is selected; onDeleteButton, onRunButton and handleKeyPressed rely on this
        // when they cast the selection.
        deleteTriggerButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem item = (TreeItem) triggersTree.getSelectionModel().getSelectedItem();
            return item == null || !(item.getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));


        runButtonToolbar.disableProperty().bind(deleteTriggerButton.disabledProperty());

        consoleList.setItems(logs);
        // With managed bound to visible, hidden panes and choosers release their layout space
        // instead of leaving gaps.
        argumentsPane.managedProperty().bind(argumentsPane.visibleProperty());

        optionsArgumentsList();
        optionViewPropertySheet();

        triggerMoment.managedProperty().bind(triggerMoment.visibleProperty());
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());

        // The event/action label follows the moment chooser, so for shared scripts (moment hidden)
        // both disappear together.
        triggerActionLabel.visibleProperty().bind(triggerMoment.visibleProperty());
        triggerActionLabel.managedProperty().bind(triggerMoment.visibleProperty());

    }

    private void optionJavaScriptLibrariesList() {
        // Cells display only the file name of each library path or URL, while the list keeps the
        // full string.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(item -> FilenameUtils.getName(item))));
    }

    /**
     * Builds the permission check tree from the library's saved permissions. A library entry
     * starts checked when all libraries are allowed or its UUID is in the saved id list.
     */
    private void optionPermissionsTree() {
        TriggersPermissions perm = TriggersManager.INSTANCE.getPermissions(library.getUuid());
        TreeItem root = new TreeItem();
        permissionsTree.setRoot(root);
        permissionsTree.setCellFactory(CheckBoxTreeCell.forTreeView());

        CheckBoxTreeItem<String> librariesRoot = new CheckBoxTreeItem<>(CommonStrings.getString("trigger.permission.libraries"), null, perm.isLibraries());
        root.getChildren().add(librariesRoot);
        Database.DB.listEnabledLibraries().forEach(l -> {
            CheckBoxTreeItem<String> treeItem = new CheckBoxTreeItem<>(l.getTitle(), null, perm.isLibraries() || perm.getLibrariesIds().contains(l.getUuid()));
            permissionLibraries.put(l.getUuid(), treeItem);
            librariesRoot.getChildren().add(treeItem);
        });
        
        permissionFileReadTreeItem = new CheckBoxTreeItem(CommonStrings.getString("trigger.permission.files.read"), null, perm.isFileRead());
        root.getChildren().add(permissionFileReadTreeItem);
        permissionFileWriteTreeItem = new CheckBoxTreeItem(CommonStrings.getString("trigger.permission.files.write"), null, perm.isFileWrite());
        root.getChildren().add(permissionFileWriteTreeItem);
        permissionNetTreeItem = new CheckBoxTreeItem(CommonStrings.getString("trigger.permission.files.net"), null, perm.isNetwork());
        root.getChildren().add(permissionNetTreeItem);
    }

    /**
     * Splits the triggers into three folders: neither action nor common goes to triggers, isAction
     * goes to actions, and isCommon goes to shared scripts. A permissions node comes last.
     */
    private void optionTriggersTree(List<Trigger> triggers) {
        TreeItem root = new TreeItem();
        triggersTree.setRoot(root);

        triggersRoot = new TreeItem(CommonStrings.getString("library.triggers"), new ImageView("/images/toolbar/Folder-16.png"));
        triggersRoot.setExpanded(true);
        root.getChildren().add(triggersRoot);
        triggersRoot.getChildren().addAll(
                triggers.stream().filter(t -> !t.isAction() && !t.isCommon()).map(t -> createTriggerTreeItem(t)).collect(Collectors.toList())
        );

        actionsRoot = new TreeItem(CommonStrings.getString("library.actions"), new ImageView("/images/toolbar/Folder-16.png"));
        actionsRoot.setExpanded(true);
        root.getChildren().add(actionsRoot);
        actionsRoot.getChildren().addAll(
                triggers.stream().filter(t -> t.isAction()).map(t -> createTriggerTreeItem(t)).collect(Collectors.toList())
        );

        commonsRoot = new TreeItem(CommonStrings.getString("scripts.shared"), new ImageView("/images/toolbar/Folder-16.png"));
        commonsRoot.setExpanded(true);
        root.getChildren().add(commonsRoot);
        commonsRoot.getChildren().addAll(
                triggers.stream().filter(Trigger::isCommon).map(this::createTriggerTreeItem).collect(Collectors.toList())
        );

        permissions = new TreeItem(CommonStrings.getString("library.permissions"), new ImageView("/images/toolbar/Approval-16.png"));
        root.getChildren().add(permissions);

        // The old item is unbound before the new one is bound, so control updates made while
        // rebinding, such as setItems and select, cannot leak into the previously edited trigger.
        triggersTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null){
                Object oldVal = ((TreeItem) oldValue).getValue();
                if (oldVal instanceof TriggerTreeItemValue){
                    unbindTrigger((TriggerTreeItemValue) oldVal);
                }
            }

            Object val = newValue != null ? ((TreeItem) newValue).getValue() : null;
            if (val instanceof TriggerTreeItemValue) {
                bindTrigger((TriggerTreeItemValue) val);
            }
        });
    }

    /**
     * Each added argument gets a fresh UUID, an empty name, the chosen field type and this
     * library's UUID. The list view is fetched after init because the controller provides it.
     */
    private void optionsArgumentsList() {
        argumentsListPaneController.init(argumentsTypes, fieldType -> new FieldTemplate(MyUUIDGenerator.generate(), "", fieldType, library.getUuid()));

        argumentsList = argumentsListPaneController.getTemplateListView();
    }

    /**
     * Both property editors write straight into whatever trigger is selected when they change, so
     * they only make sense while an action is selected. bindTrigger loads their values when an
     * action is bound.
     */
    private void optionViewPropertySheet() {
        viewPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        actionIconProperty = new IconPropertyItem("action_icon", null, s -> getSelectedTriggerItem().actionIcon.set(s), "nova:video-control-play.png");
        viewPropertySheet.getItems().add(actionIconProperty);
        actionFilterProperty = new FilterPropertyItem("action_filter", null, ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values()), f -> getSelectedTriggerItem().filter.set(f));
        viewPropertySheet.getItems().add(actionFilterProperty);
    }

    /**
     * The dialog starts from the current list, and its result replaces the selected trigger's
     * jsLibraries. That is the same list bindTrigger set on javaScriptLibraries, so the view
     * updates without rebinding.
     */
    public void onAddJS(ActionEvent actionEvent) {
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent(libs -> getSelectedTriggerItem().jsLibraries.setAll(libs));
    }

    /**
     * Only entries starting with "http" are re-downloaded; local file entries are left alone.
     */
    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        javaScriptLibraries.getItems().stream().filter(l -> l.startsWith("http")).forEach(scriptDownloader::refresh);
    }

    /**
     * Builds new Trigger objects in folder order (triggers, actions, shared). Because the selected
     * item is bound to the editor, the result includes unsaved edits to it.
     */
    public List<Trigger> getTriggers() {
        return (List) Stream.concat(Stream.concat(triggersRoot.getChildren().stream(), actionsRoot.getChildren().stream()), commonsRoot.getChildren().stream()).map(t -> ((TriggerTreeItemValue)((TreeItem) t).getValue()).createTrigger()).collect(Collectors.toList());
    }

    /**
     * The item's graphic is bound to the wrapper's icon, so toggling enabled swaps the tree image
     * immediately.
     */
    private TreeItem<TriggerTreeItemValue> createTriggerTreeItem(Trigger t) {
        TriggerTreeItemValue treeItemValue = new TriggerTreeItemValue(t);
        ImageView graphic = new ImageView();
        graphic.imageProperty().bind(treeItemValue.icon);
        return new TreeItem(treeItemValue, graphic);
    }

    /**
     * Undoes every binding made by bindTrigger except the list items, which are simply replaced on
     * the next bind.
     */
    private void unbindTrigger(TriggerTreeItemValue oldVal) {
        triggerName.textProperty().unbindBidirectional(oldVal.name);
        triggerEnabled.selectedProperty().unbindBidirectional(oldVal.enabled);
        oldVal.script.unbind();
        oldVal.event.unbind();
        oldVal.moment.unbind();
    }

    /**
     * Reconfigures the shared editor for the kind of script, then binds it to the wrapper. For
     * ACTION, the event chooser is hidden and the moment chooser moves to grid column 1 under the
     * action label, with arguments and view properties shown. COMMON hides all choosers and
     * arguments. Other events show the full event list with the moment in column 2.
     */
    private void bindTrigger(TriggerTreeItemValue val) {
        if (val.event.get() == TriggerEvents.ACTION){
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.ACTION));
            triggerAction.setVisible(false);

            GridPane.setColumnIndex(triggerMoment,1);

            triggerActionLabel.setText(CommonStrings.getString("trigger.action"));
            argumentsPane.setVisible(true);
            argumentsList.setItems(val.arguments);
            triggerMoment.setVisible(true);
            actionIconProperty.setValue(val.actionIcon.get());
            actionFilterProperty.setValue(val.filter.get());
        } else if (val.event.get() == TriggerEvents.COMMON) {
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.COMMON));
            triggerAction.setVisible(false);
            triggerMoment.setVisible(false);
            argumentsPane.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
        } else {
            triggerAction.setItems(FXCollections.observableArrayList(triggerEvents));
            triggerAction.setVisible(true);

            GridPane.setColumnIndex(triggerMoment,2);

            triggerActionLabel.setText(CommonStrings.getString("trigger.event"));
            argumentsPane.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
            triggerMoment.setVisible(true);
        }

        triggerName.textProperty().bindBidirectional(val.name);
        triggerEnabled.selectedProperty().bindBidirectional(val.enabled);

        // The stored event is selected before binding; binding first would overwrite val.event
        // with whatever the chooser held. The selection listener then refills the moment list,
        // which is why the moment is selected afterwards.
        triggerAction.getSelectionModel().select(val.event.get());
        val.event.bind(triggerAction.getSelectionModel().selectedItemProperty());

        triggerMoment.getSelectionModel().select(val.moment.get());
        val.moment.bind(triggerMoment.getSelectionModel().selectedItemProperty());

        // The stored text is copied into the editor before binding for the same reason; a null
        // script becomes empty text.
        script.replaceText(0, script.getLength(), val.script.get() == null ? "" : val.script.get());
        val.script.bind(script.textProperty());

        javaScriptLibraries.setItems(val.jsLibraries);
    }



    /**
     * Renumbers the shown arguments 0..n-1 in list order. For example, moving the third of three
     * arguments to the top gives orders 0, 1, 2 with the moved one at 0.
     */
    private void updateArgumentsOrder() {
        int i = 0;
        for (FieldTemplate t : argumentsList.getItems()){
            t.setOrder(i++);
        }
    }

    /**
     * Asks for confirmation using the trigger's name and removes the item from whichever folder
     * holds it. Removal only affects what getTriggers returns later.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem item = (TreeItem) triggersTree.getSelectionModel().getSelectedItem();

        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("trigger.delete.confirmation"), ((TriggerTreeItemValue) item.getValue()).name.get()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            item.getParent().getChildren().remove(item);
        }
    }

    /**
     * New shared scripts use the COMMON event with the LIBRARY_CONTEXT moment. The default name
     * counts existing children, so with two shared scripts the new one is "Shared 3"; names can
     * repeat after deletions. Selecting the item binds it into the editor.
     */
    public void onAddCommonButton(ActionEvent actionEvent){
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.COMMON.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        trigger.setName("Shared " + (commonsRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        commonsRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    /**
     * Same pattern for actions: ACTION with LIBRARY_CONTEXT, named "Action n+1".
     */
    public void onAddActionButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.ACTION.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        trigger.setName("Action " + (actionsRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        actionsRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    /**
     * Plain triggers start as CREATE_ENTRY with that event's first moment, which matches what the
     * moment chooser preselects.
     */
    public void onAddTriggerButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.CREATE_ENTRY.name());
        trigger.setMoment(TriggerEvents.CREATE_ENTRY.getMoments().get(0).name());
        trigger.setName("Trigger " + (triggersRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        triggersRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    /**
     * Runs a snapshot of the selected script against an empty entry of this library, using the
     * permissions currently ticked in the tree rather than saved ones. Actions get an
     * ActionScriptScope.
     */
    public void onRunButton(ActionEvent actionEvent) {
        Trigger trigger = getSelectedTrigger();

        TriggerScriptScope scriptScope = trigger.isAction() ? new ActionScriptScope(library) : new TriggerScriptScope(library);
        Entry emptyEntry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        scriptScope.setEntry(emptyEntry, false).setPermissions(getCurrentPermissions());

        // The arguments shown belong to the selected action (empty for other kinds), so only
        // actions with arguments prompt. Cancelling the dialog aborts the run.
        if (argumentsList.getItems().size() > 0){
            Optional<Collection<EntryField>> argumentFields = new ActionArgumentsDialog(library, trigger, argumentsList.getItems()).showAndWait();
            if (!argumentFields.isPresent()){
                return;
            } else {
                scriptScope.addArgs(argumentFields.get());
            }
        }

        // Enabled shared scripts are collected on the FX thread, before handing off, and passed to
        // the run along with the selected script.
        List<Trigger> commonTriggers = getTriggers().stream().filter(Trigger::isCommon).filter(Trigger::isEnabled).collect(Collectors.toList());

        // The handler is attached only for the duration of this run, so records logged by
        // TriggerScriptScope.log during it reach the console.
        TriggersManager.INSTANCE.triggerExecutor.execute(() -> {
            TriggerScriptScope.log.addHandler(logHandler);
            TriggersManager.INSTANCE.run(scriptScope, trigger, null, commonTriggers);
            TriggerScriptScope.log.removeHandler(logHandler);
        });
    }

    private Trigger getSelectedTrigger() {
        return getSelectedTriggerItem().createTrigger();
    }

    /**
     * Assumes the selected node is a script item; callers are reached only while delete and run
     * are enabled or a script item is bound.
     */
    private TriggerTreeItemValue getSelectedTriggerItem() {
        return (TriggerTreeItemValue) ((TreeItem) triggersTree.getSelectionModel().getSelectedItem()).getValue();
    }

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    @FXML
    private void handleKeyPressed(KeyEvent ke)
    {
        // F5 runs the script only when the run button is enabled, which means a script item is
        // selected.
        if (ke.getCode().equals(KeyCode.F5) && !runButtonToolbar.isDisable())
        {
            onRunButton(null);
        }
    }

    /**
     * Builds permissions from the current check states. Each ticked library contributes its UUID
     * to the id list and, through peek, a UUID to title entry. For example, ticking one of two
     * libraries yields one id and one title.
     */
    public TriggersPermissions getCurrentPermissions(){
        TriggersPermissions permission = new TriggersPermissions();
        permission.setFileRead(permissionFileReadTreeItem.isSelected());
        permission.setFileWrite(permissionFileWriteTreeItem.isSelected());
        permission.setNetwork(permissionNetTreeItem.isSelected());
        permission.getLibrariesIds().addAll(
                permissionLibraries.entrySet().stream()
                        .filter(e -> e.getValue().isSelected())
                        .peek(e -> permission.getLibrariesTitles().put(e.getKey(), e.getValue().getValue().toString()))
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList())
        );
        return permission;
    }

    /**
     * Observable, editable state for one tree item, seeded from a parsed Trigger. The editor binds
     * to it, and createTrigger turns it back into a new Trigger.
     */
    public class TriggerTreeItemValue {
        private Trigger trigger;
        private StringProperty name;
        private BooleanProperty enabled;
        private StringProperty script;
        private ObjectProperty<TriggerEvents> event;
        private ObjectProperty<TriggerMoments> moment;
        private ObjectProperty<Image> icon;
        private ObservableList<String> jsLibraries;
        private ObservableList<FieldTemplate> arguments;
        private ObjectProperty<String> actionIcon;
        private ObjectProperty<LibraryFilter> filter;

        public TriggerTreeItemValue(Trigger trigger){
            this.trigger = trigger;
            name = new SimpleStringProperty(trigger.getName());
            enabled = new SimpleBooleanProperty(trigger.isEnabled());
            script = new SimpleStringProperty(trigger.getScript());

            // Event and moment come from the getSafe helpers rather than the raw stored names.
            event = new SimpleObjectProperty(TriggerEvents.getSafe(trigger));
            moment = new SimpleObjectProperty(TriggerMoments.getSafe(trigger));
            icon = new SimpleObjectProperty<>();
            icon.bind(Bindings.createObjectBinding(() -> enabled.get() ? enabledTriggerImage : disabledTriggerImage, enabled));
            jsLibraries = FXCollections.observableArrayList(trigger.getJsLibs());
            arguments = FXCollections.observableArrayList(ActionScriptAttributes.get(trigger).getArgumentsTemplates());
            // Any change to the argument list renumbers the argument orders through
            // updateArgumentsOrder.
            arguments.addListener((ListChangeListener<FieldTemplate>) c -> updateArgumentsOrder());
            actionIcon = new SimpleObjectProperty<>(trigger.getIcon());
            // The action filter is rebuilt from the trigger against this library's current fields
            // map; it needs the outer controller's library, so wrappers are only created after
            // init sets it.
            filter = new SimpleObjectProperty<>(LibraryFilter.scriptFilter(trigger, ModelUtils.getFieldsMap(library.getUuid())));
        }

        /**
         * Creates a new Trigger from the current property values instead of modifying the one
         * passed in. Only actions carry argument templates, an icon and a filter; a null filter is
         * stored as null.
         */
        public Trigger createTrigger(){
            Trigger trigger = new Trigger();
            trigger.setName(name.get());
            trigger.setEnabled(enabled.get());
            trigger.setScript(script.get());
            trigger.setEvent(event.get().name());
            trigger.setMoment(moment.get().name());
            trigger.setJsLibs(new ArrayList<>(jsLibraries));
            if (trigger.isAction()) {
                new ActionScriptAttributes().setArgumentsTemplates(arguments).save(trigger);
                trigger.setIcon(actionIcon.get());
                trigger.setFilter(filter.get() == null ? null : filter.get().toScriptFilterJSON());
            }
            return trigger;
        }

        @Override
        public String toString() {
            return name.get();
        }
    }
}
