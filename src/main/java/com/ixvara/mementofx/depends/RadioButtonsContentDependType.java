package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.Pane;

/**
 * Shows only the radio buttons of a dependent radio field that the master values switch on. The
 * states are the codes of the dependent field's items.
 */
public class RadioButtonsContentDependType implements IFieldDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.RadioButtonsContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.radio_content");
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slaveTemplate) {
        return ((IDependMasterField) slaveTemplate.getController()).getDependMasterValues(slaveTemplate);
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // Every button carries its ChoiceItem as user data.
        for (Node child : ((Pane) editNode).getChildren()) {
            RadioButton button = (RadioButton) child;
            boolean allowed = slaveStates.contains(String.valueOf(((ChoiceFieldControllerBase.ChoiceItem) button.getUserData()).code));
            button.setVisible(allowed);
            button.setManaged(allowed);
            if (!allowed) {
                button.setSelected(false);
            }
        }
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
        // The card shows the stored value as it is; only the buttons offered while editing are
        // limited.
    }
}
