/*
 * Edits how one field template depends on other master templates. init loads the template's
 * dependency options, keeps only those whose master number appears in the given templates, and
 * lists them. Selecting an option builds a tree of the slave states, each with a checkbox for
 * every master value. Any change is written back through save, which rebuilds the whole option set
 * from the list: adding or removing a dependency, toggling a checkbox, changing the group type or
 * flipping the edit-only flag. The group-type choice is shown only when there are at least two
 * dependencies.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.dialogs.AddDependItemDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditFieldDependsController extends VBox implements Initializable {
    public ListView<FieldDependOptions.FieldDependOptionItem> dependsList;
    public Button deleteDependButton;

    public Map<Integer, FieldTemplate> templatesMap;
    public VBox dependContent;
    public TreeView<DependValue> dependContentTree;
    public ChoiceBox groupTypeChoice;

    private FieldTemplate template;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        deleteDependButton.disableProperty().bind(Bindings.isNull(dependsList.getSelectionModel().selectedItemProperty()));
        // The tree panel is visible only while a dependency is selected.
        dependContent.visibleProperty().bind(Bindings.isNotNull(dependsList.getSelectionModel().selectedItemProperty()));
        groupTypeChoice.visibleProperty().bind(Bindings.size(dependsList.getItems()).greaterThan(1));
        // Index 0 means AND and index 1 means OR. save stores the selected index, so this order is
        // significant.
        groupTypeChoice.setItems(FXCollections.observableArrayList(CommonStrings.getString("filter.group_and"), CommonStrings.getString("filter.group_or")));
    }

    public void init(FieldTemplate template, List<FieldTemplate> templates) {
        this.template = template;
        // The map is keyed by template number. Collectors.toMap throws IllegalStateException if
        // two templates share a number.
        this.templatesMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, t -> t));
        FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(template);

        // Options whose master is not in templatesMap are left out of the list. Because save
        // rebuilds from the list, they are also dropped from the stored options on the next save.
        dependsList.getItems().setAll(fieldDependOptions.getOptions().stream()
                .filter(d -> templatesMap.containsKey(d.getMasterTemplateIndex()))
                .collect(Collectors.toList()));

        dependsList.setCellFactory(listView -> new DependListItem());

        // The tree is rebuilt on every selection change, including a change to no selection.
        dependsList.getSelectionModel().selectedItemProperty().addListener((ChangeListener<FieldDependOptions.FieldDependOptionItem>) (observable, oldValue, newValue) -> buildDependContent(newValue));

        dependContentTree.setCellFactory(treeView -> new DependContentTreeItemCell());

        dependsList.getItems().addListener((ListChangeListener<FieldDependOptions.FieldDependOptionItem>) observable -> save());

        // The stored group type is selected before the listener is attached, so loading it does
        // not trigger a save.
        groupTypeChoice.getSelectionModel().select(fieldDependOptions.getGroupType());
        groupTypeChoice.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> save());
    }

    private void buildDependContent(FieldDependOptions.FieldDependOptionItem item) {
        // Clearing first means a null selection, an unknown type code or a missing master all
        // leave the tree empty.
        dependContentTree.getRoot().getChildren().clear();
        if (item == null)
            return;
        IFieldDependType dependType = FieldDependOptions.types.get(item.getTypeCode());
        if (dependType == null)
            return;

        FieldTemplate master = templatesMap.get(item.getMasterTemplateIndex());
        if (master == null)
            return;

        //go through slave states
        dependType.getSlaveStateValues(template).forEach(slaveValue -> {
            // These are the master codes already checked for this slave state.
            Set<String> checkedMasterCodes = item.getMasterValuesBySlave(slaveValue.getCode());
            TreeItem<DependValue> slaveValueTreeItem = new TreeItem<>(slaveValue);
            slaveValueTreeItem.setExpanded(true);
            dependContentTree.getRoot().getChildren().add(slaveValueTreeItem);
            //Create tree item for every master's value
            ((IDependMasterField)master.getController()).getDependMasterValues(master).forEach(masterValue -> {
                CheckBoxTreeItem<DependValue> masterValueTreeItem = new CheckBoxTreeItem<>(masterValue);
                //Independ value state
                masterValueTreeItem.setIndependent(true);
                // The initial state is set before the listener is added, so building the tree does
                // not save.
                masterValueTreeItem.setSelected(checkedMasterCodes.contains(masterValue.getCode()));
                masterValueTreeItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    // Records or clears this pairing of slave code and master code according to
                    // the new checkbox state, then saves everything.
                    item.set(slaveValue.getCode(), masterValue.getCode(), newValue);
                    save();
                });
                slaveValueTreeItem.getChildren().add(masterValueTreeItem);
            });
        });
    }

    public void onAddDepend(ActionEvent actionEvent) {
        new AddDependItemDialog(template, templatesMap.values()).showAndWait().ifPresent(d -> {
            // Adding the item fires the list listener, which saves. Selecting it builds its tree
            // right away.
            dependsList.getItems().add(d);
            dependsList.getSelectionModel().select(d);
        });
    }

    public void onDeleteDepend(ActionEvent actionEvent) {
        dependsList.getItems().removeAll(dependsList.getSelectionModel().getSelectedItems());
    }

    private void save() {
        // The options are rebuilt in current list order. The group type is the selected index,
        // which is -1 when nothing is selected.
        FieldDependOptions dependOptions = new FieldDependOptions(dependsList.getItems());
        dependOptions.setGroupType(groupTypeChoice.getSelectionModel().getSelectedIndex());
        dependOptions.save(template);
    }


    private class DependListItem extends ListCell<FieldDependOptions.FieldDependOptionItem> {
        @Override
        protected void updateItem(FieldDependOptions.FieldDependOptionItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setContextMenu(null);
            } else {
                Label title = new Label(String.format(CommonStrings.getString("depends.title"), templatesMap.get(item.getMasterTemplateIndex()).getTitle()));
                // "E" marks visible-type dependencies flagged to apply only when editing.
                Label type = new Label(item.isVisibleDependType() && item.isOnlyWhenEdit() ? "E" : "");
                Pane spacer = new Pane();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                spacer.setMinSize(10, 1);
                setGraphic(new HBox(5, title, spacer, type));
                // Only visible-type dependencies get the edit-only menu.
                setContextMenu(item.isVisibleDependType() ? createContextMenu(item) : null);
            }
        }

        private ContextMenu createContextMenu(FieldDependOptions.FieldDependOptionItem item) {
            CheckMenuItem dependOnlyWhenEdit = new CheckMenuItem(CommonStrings.getString("dependOnlyWhenEdit"));
            dependOnlyWhenEdit.setSelected(item.isOnlyWhenEdit());
            dependOnlyWhenEdit.selectedProperty().addListener((observable, oldValue, newValue) -> {
                item.setOnlyWhenEdit(newValue);
                // Calling updateItem again redraws the "E" marker at once, without waiting for the
                // list to refresh.
                updateItem(item, false);
                save();
            });
            return new ContextMenu(dependOnlyWhenEdit);
        }
    }

    private class DependContentTreeItemCell extends TreeCell<DependValue>{

        @Override
        public void updateItem(DependValue item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                TreeItem<DependValue> treeItem = getTreeItem();

                // The bidirectional binding lets a click on the cell's checkbox set the tree
                // item's selected property. That fires the listener added in buildDependContent.
                if(treeItem instanceof CheckBoxTreeItem) {
                    CheckBoxTreeItem<DependValue> cbTreeItem = (CheckBoxTreeItem<DependValue>) treeItem;
                    setText(item.toString());
                    CheckBox cb = new CheckBox();
                    cb.indeterminateProperty().bindBidirectional(cbTreeItem.indeterminateProperty());
                    cb.selectedProperty().bindBidirectional(cbTreeItem.selectedProperty());
                    setGraphic(cb);
                } else {
                    setText(item.toString());
                    setGraphic(null);
                }
            }
        }

    }

}
