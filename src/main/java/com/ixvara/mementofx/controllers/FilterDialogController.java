/*
 * Edits a library filter as a tree of AND/OR group nodes whose leaves are field rules. Every tree
 * item owns an options node that is stacked in `filterOptionsPane` and recorded in
 * `filterOptionsNodes`; only the selected item's node is visible. `setFilter` must run first to
 * build the tree, the add-field menu and all options nodes from a `LibraryFilter`. `getResult`
 * later walks the tree back into a new `LibraryFilter` with the same uuid. It reads each group's
 * type from its radio buttons and each leaf's rules from its field's `IFieldFilter`.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.resources.CommonStrings;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class FilterDialogController extends BorderPane {
    @FXML
    TextField name;
    @FXML
    MenuButton addFilterButton;
    @FXML
    TreeView   filters;
    @FXML
    StackPane  filterOptionsPane;
    public Button deleteFilterButton;
    public CheckBox useAsTabCheckbox;

    /**
     * Keyed by field template uuid; every lookup by a filter item's template uuid goes through
     * this map.
     */
    private Map<String, FieldTemplate> fields;
    /**
     * Holds one options node per tree item, for groups and leaves alike; `getResult` reads group
     * types and rules from here, so every item added to the tree needs an entry.
     */
    private Map<TreeItem, Node> filterOptionsNodes = new HashMap<>();
    private String filterUUID;

    public void setFilter(LibraryFilter filter, Map<String, FieldTemplate> fields){
        this.fields = fields;
        this.filterUUID = filter.getUuid();

        name.setText(filter.getName());
        // The add menu lists only fields whose controller provides a filter, and each menu item
        // appends a leaf to the currently selected group.
        fields.values().stream().filter(f -> f.getController().getFilter() != null).sorted().forEach(f -> {
            MenuItem addField = new MenuItem(f.getTitle());
            addField.setOnAction(event -> {
                addFieldFilter(f);
            });
            addFilterButton.getItems().add(addField);
        });
        // The root gets group options like any nested group, so `getResult` can read its AND/OR
        // choice.
        TreeItem root = new TreeItem(new FilterTreeGroupValue(filter.getRootGroup().getGroupType()));
        root.setExpanded(true);
        populateFilterTree(root, filter.getRootGroup());
        createGroupOptions(root, filter.getRootGroup());

        filters.setRoot(root);
        // The listener is registered before `selectFirst`, so the root's options are shown right
        // away.
        filters.getSelectionModel().selectedItemProperty().addListener((ChangeListener<TreeItem>) (observable, oldValue, newValue) -> showFilterOptions(newValue));
        filters.getSelectionModel().selectFirst();

        // Delete is disabled for the root and when nothing is selected.
        deleteFilterButton.disableProperty().bind(Bindings.createBooleanBinding(() -> filters.getSelectionModel().getSelectedItem() == null || filters.getSelectionModel().getSelectedItem() == filters.getRoot(), filters.getSelectionModel().selectedItemProperty()));

        useAsTabCheckbox.setSelected(filter.isUseAsTab());
    }

    public void hideFilterName(){
        name.setVisible(false);
        name.setManaged(false);
    }

    private void populateFilterTree(TreeItem root, LibraryFilter.FilterGroup group){
        group.getChilds().forEach(c -> {
            if (c instanceof LibraryFilter.FilterItem) {
                LibraryFilter.FilterItem filterItem = (LibraryFilter.FilterItem) c;
                // Items whose template is not in `fields` get no tree node, so `getResult` leaves
                // them out of the saved filter.
                if (fields.containsKey(filterItem.getTemplateUUID())) {
                    TreeItem<FilterTreeItemValue> fieldTreeItem = new TreeItem(new FilterTreeItemValue(filterItem));
                    root.getChildren().add(fieldTreeItem);
                    createFilterOptions(fieldTreeItem);
                }
            }
            // Separate `instanceof` checks: a child is handled as a leaf or as a group, and a
            // group recurses to build its own subtree.
            if (c instanceof LibraryFilter.FilterGroup) {
                LibraryFilter.FilterGroup filtergroup = (LibraryFilter.FilterGroup) c;
                TreeItem groupItem = new TreeItem(new FilterTreeGroupValue(filtergroup.getGroupType()));
                root.getChildren().add(groupItem);
                createGroupOptions(groupItem, filtergroup);

                populateFilterTree(groupItem, filtergroup);
            }
        });
    }

    public LibraryFilter getResult(){
        LibraryFilter filter = new LibraryFilter(filterUUID, name.getText(), getResultFilterGroup(filters.getRoot()));
        filter.setUseAsTab(useAsTabCheckbox.isSelected());
        return filter;
    }

    private LibraryFilter.FilterGroup getResultFilterGroup(TreeItem groupTreeItem){
        // The group type comes from the radio buttons, not from the tree value, so an AND/OR
        // change made in the options counts even if the label were stale.
        LibraryFilter.FilterGroup group  = new LibraryFilter.FilterGroup(getSelectedGroupType(filterOptionsNodes.get(groupTreeItem)));

        groupTreeItem.getChildren().forEach(c -> {
            Object value = ((TreeItem)c).getValue();
            if (value instanceof FilterTreeItemValue){
                LibraryFilter.FilterItem filterItem = ((FilterTreeItemValue) value).filterItem;
                IFieldFilter filter = fields.get(filterItem.getTemplateUUID()).getController().getFilter();

                // Rules are saved from the leaf's options node, so edits made in the options UI
                // are what end up in the result.
                group.getChilds().add(new LibraryFilter.FilterItem(filterItem.getTemplateUUID(), filter.saveRule(filterOptionsNodes.get(c))));
            } else {
                group.getChilds().add(getResultFilterGroup((TreeItem) c));
            }
        });
        return group;
    }

    private int getSelectedGroupType(Node groupOptionsNode){
        // Finds the radio button by the id set in `createGroupOptions`; any state other than AND
        // selected is taken as OR.
        return ((RadioButton)groupOptionsNode.lookup("#and")).isSelected() ? LibraryFilter.FilterGroup.GROUP_BY_AND : LibraryFilter.FilterGroup.GROUP_BY_OR;
    }

    private void createFilterOptions(TreeItem<FilterTreeItemValue> treeItem){
        LibraryFilter.FilterItem filterItem = treeItem.getValue().filterItem;
        IFieldFilter filter = getFilterTemplate(filterItem).getController().getFilter();
        Node node = filter.createFilterOption(filterItem.getRules(), getFilterTemplate(filterItem));
        filterOptionsNodes.put(treeItem, node);
        filterOptionsPane.getChildren().add(node);
    }

    private void createGroupOptions(TreeItem groupTreeItem, LibraryFilter.FilterGroup group){
        ToggleGroup toggleGroup = new ToggleGroup();
        RadioButton groupByAnd = new RadioButton(CommonStrings.getString("filter.group_and"));
        groupByAnd.setToggleGroup(toggleGroup);
        groupByAnd.setId("and");

        RadioButton groupByOr = new RadioButton(CommonStrings.getString("filter.group_or"));
        groupByOr.setToggleGroup(toggleGroup);
        groupByOr.setId("or");

        // Any group type other than AND starts with OR selected.
        toggleGroup.selectToggle(group.getGroupType() == LibraryFilter.FilterGroup.GROUP_BY_AND ? groupByAnd : groupByOr);
        VBox vbox = new VBox(5, groupByAnd, groupByOr);
        filterOptionsPane.getChildren().add(vbox);
        filterOptionsNodes.put(groupTreeItem, vbox);

        // refresh the tree label when the group type changes
        toggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldValue, newValue) -> {
            // Replacing the tree value refreshes the label, because the tree cell text comes from
            // `FilterTreeGroupValue.toString`.
            groupTreeItem.setValue(new FilterTreeGroupValue(getSelectedGroupType(filterOptionsNodes.get(groupTreeItem))));
        });
    }

    private void showFilterOptions(TreeItem item){
        // Hides every options node and then shows the one for the item; an item without a node
        // leaves the pane blank.
        filterOptionsPane.getChildren().stream().forEach(n -> n.setVisible(false));
        Node node = filterOptionsNodes.get(item);
        if (node != null)
            node.setVisible(true);
    }

    /**
     * A new leaf starts with the field filter's default rules and goes under the selected group,
     * or under the parent of a selected leaf. It is then selected so its options appear at once.
     */
    private void addFieldFilter(FieldTemplate f){
        LibraryFilter.FilterItem filterItem = new LibraryFilter.FilterItem(f.getUuid(), f.getController().getFilter().createDefaultRules());
        TreeItem groupTreeItem = getSelectedFilterGroupTreeItem();
        TreeItem<FilterTreeItemValue> fieldTreeItem = new TreeItem(new FilterTreeItemValue(filterItem));
        groupTreeItem.getChildren().add(fieldTreeItem);

        createFilterOptions(fieldTreeItem);
        filters.getSelectionModel().select(fieldTreeItem);
    }

    private TreeItem getSelectedFilterGroupTreeItem(){
        TreeItem item = (TreeItem) filters.getSelectionModel().getSelectedItem();
        // Leaves cannot hold children, so a selected leaf resolves to its parent group.
        return item.getValue() instanceof FilterTreeGroupValue ? item : item.getParent();
    }

    public void onDeleteFilterItem(ActionEvent actionEvent) {
        TreeItem treeItem = (TreeItem)filters.getSelectionModel().getSelectedItem();
        // The root group is kept even if this handler is called while the button is disabled.
        if (filters.getRoot() == treeItem)
            return;
        treeItem.getParent().getChildren().remove(treeItem);
        Node optionNode = filterOptionsNodes.get(treeItem);
        filterOptionsPane.getChildren().remove(optionNode);
        filterOptionsNodes.remove(treeItem);

        // Reselects the root so a set of options stays visible after the deleted item's node is
        // removed.
        filters.getSelectionModel().selectFirst();
    }

    /**
     * Display value of group nodes; the text follows the group type, while the result reads the
     * type from the radio buttons.
     */
    private class FilterTreeGroupValue {
        private int groupType;

        public FilterTreeGroupValue(int groupType){

            this.groupType = groupType;
        }

        @Override
        public String toString(){
            return CommonStrings.getString(groupType == LibraryFilter.FilterGroup.GROUP_BY_AND ? "filter.group_and" : "filter.group_or");
        }
    }

    /**
     * Display value of a leaf: it keeps the `FilterItem` it was built from and shows the field's
     * title.
     */
    public class FilterTreeItemValue {
        private LibraryFilter.FilterItem filterItem;

        public FilterTreeItemValue(LibraryFilter.FilterItem filterItem){
            this.filterItem = filterItem;
        }

        @Override
        public String toString(){
            return getFilterTemplate(filterItem).getTitle();
        }
    }

    /**
     * Returns null when the template uuid is not in `fields`; `populateFilterTree` skips such
     * items before this is reached.
     */
    private FieldTemplate getFilterTemplate(LibraryFilter.FilterItem filterItem){
        return fields.get(filterItem.getTemplateUUID());
    }
}
