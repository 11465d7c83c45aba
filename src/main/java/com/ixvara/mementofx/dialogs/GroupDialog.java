/*
 * Lets the user choose which fields to group by, and in what order, using a two-list selection
 * view whose target list is the group order. Fields with a group builder also get an option
 * editor. All the editors sit in a footer stack, and only the editor for the field selected in the
 * target list is shown. A uuid-keyed map starts with the default options and is updated by editor
 * callbacks, and on OK getGroupOptions combines it with the target list.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.ListSelectionView;

public class GroupDialog extends Dialog<GroupOptions> {
    private final ListSelectionView<FieldTemplate> listSelectionView;
    /**
     * Set once the target list's selection has been bound, so later skin changes do not bind it
     * again.
     */
    private boolean initTargetList;
    /**
     * The item selected in the target list; each option editor is visible only while this equals
     * its own field.
     */
    private SimpleObjectProperty<FieldTemplate> selectTargetField = new SimpleObjectProperty<>();
    private StackPane stackPane;

    private Map<String, String> fieldsGroupOptions = new HashMap<>();

    public GroupDialog(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        MementoApp.app.initTheme(this);

        setTitle(CommonStrings.getString("group"));
        UIUtils.setDialogIcon(this, "/images/toolbar/group-16.png");

        listSelectionView = new ListSelectionView<>();
        listSelectionView.setPrefSize(500, 400);
        listSelectionView.setSourceHeader(new Label(CommonStrings.getString("sort.available_fields")));
        listSelectionView.setTargetHeader(new Label(CommonStrings.getString("group.group_order")));

        // The source list holds fields whose controller reports isGrouped and which the defaults
        // do not already contain, in FieldTemplate's natural order.
        fields.values().stream()
                .filter(f -> f.getController().isGrouped() && defaultGroupOptions.isExists(f) == false)
                .sorted().forEach(f-> listSelectionView.getSourceItems().add(f));

        // The target list keeps the default order, and default entries with no matching key in
        // fields are dropped.
        defaultGroupOptions.getFields().stream()
                .map(f-> fields.get(f))
                .filter(Objects::nonNull)
                .forEach(field -> listSelectionView.getTargetItems().add(field));

        listSelectionView.setCellFactory(listView -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                setText(item != null ? item.getTitle() : null);
            }
        });

        // The target ListView belongs to the skin, which exists only once the control is skinned,
        // so the binding waits for the skin property to change.
        listSelectionView.skinProperty().addListener((InvalidationListener) observable -> {
                optionTargetListView();
        });

        optionFieldGroupOptions(fields, defaultGroupOptions);

        getDialogPane().setContent(listSelectionView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(param -> {
            if(param == ButtonType.OK){
                return getGroupOptions();
            }
            return null;
        });
    }

    public void optionFieldGroupOptions(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions){
        stackPane = new StackPane();
        fields.values().forEach(f -> {
            IFieldGroupBuilder groupBuilder = f.getController().getGroupBuilder();
            if(groupBuilder != null){
                String option = defaultGroupOptions.getFieldsGroupOptions(f);
                Node node = groupBuilder.createGroupOptionNode(option, value ->  {
                    fieldsGroupOptions.put(f.getUuid(), value);
                });
                stackPane.getChildren().add(node);

                // The default is stored up front so that a field whose editor is never touched
                // still contributes its original option.
                fieldsGroupOptions.put(f.getUuid(), option);

                node.visibleProperty().bind(selectTargetField.isEqualTo(f));
                // Tying managed to visible keeps the hidden editors from taking space in the
                // stack.
                node.managedProperty().bind(node.visibleProperty());
            }
        });

        listSelectionView.setTargetFooter(stackPane);
    }

    private void optionTargetListView() {
        if(initTargetList){
            return;
        }
        ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin) listSelectionView.getSkin();
        // A null skin leaves the flag unset, so a later skin change can try again.
        if(selectionViewSkin == null) return;

        selectTargetField.bind(selectionViewSkin.getTargetListView().getSelectionModel().selectedItemProperty());

        initTargetList = true;
    }

    public GroupOptions getGroupOptions(){
        GroupOptions groupOptions = new GroupOptions();
        // Fields are added in target-list order; a field without a group builder was never put in
        // the map and so gets null.
        listSelectionView.getTargetItems().forEach(f-> groupOptions.addField(f, fieldsGroupOptions.get(f.getUuid())));
        return groupOptions;
    }
}
