package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Toggle;
import javafx.scene.layout.Pane;

/**
 * Shows only the checkboxes of a dependent checkboxes field that the master values switch on. The
 * states are the codes of the dependent field's items. RadioButtonsContentDependType does the same
 * for the buttons of a radio field.
 */
public class CheckBoxesContentDependType implements IFieldDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.CheckBoxesContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.checkboxes_content");
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slaveTemplate) {
        // The cast needs the slave field's controller to be a master-capable type; its master
        // values, that is its own item codes, become the states the user can pick.
        return ((IDependMasterField) slaveTemplate.getController()).getDependMasterValues(slaveTemplate);
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // Every checkbox or radio button carries its ChoiceItem as user data.
        for (Node child : ((Pane) editNode).getChildren()) {
            // Each child's item code is turned into a string to match the stored states; an item
            // with code 3 is allowed only when the set contains "3".
            boolean allowed = slaveStates.contains(String.valueOf(((ChoiceFieldControllerBase.ChoiceItem) child.getUserData()).code));
            child.setVisible(allowed);
            // Unmanaged children take no room in the pane, so hidden ones leave no gap.
            child.setManaged(allowed);
            // A hidden choice is also unselected, so the value never keeps an option the user
            // cannot see; a child that is not a checkbox must be a Toggle, as radio buttons are,
            // or the cast throws.
            if (!allowed && child instanceof CheckBox) {
                ((CheckBox) child).setSelected(false);
            } else if (!allowed) {
                ((Toggle) child).setSelected(false);
            }
        }
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
        // The card shows the stored value as it is; only the buttons offered while editing are
        // limited.
    }
}
