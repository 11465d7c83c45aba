/*
 * Recomputes the item list of a dependent single choice field each time the master values change.
 * The edit side reads the field's combo box, keeps only items whose code is among the allowed
 * states, and restores the earlier selection when it is still allowed. The view side leaves the
 * card unchanged.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

/**
 * Limits the items of a dependent single choice field to those the master values switch on. The
 * states are the codes of the dependent field's items.
 */
public class ChoiceContentDependType implements IFieldDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.ChoiceContentDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.choice_content");
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slaveTemplate) {
        // The cast needs the slave field's controller to be a master-capable type; the slave's own
        // item codes become its selectable states.
        return ((IDependMasterField) slaveTemplate.getController()).getDependMasterValues(slaveTemplate);
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // The cast needs the template to be a single choice field; any other controller throws
        // here.
        SingleChoiceFieldController controller = (SingleChoiceFieldController) template.getController();
        ComboBox<ChoiceFieldControllerBase.ChoiceItem> comboBox = controller.getComboBox(editNode);
        // Read before the items are replaced, since replacing them can change the selection.
        ChoiceFieldControllerBase.ChoiceItem selected = comboBox.getSelectionModel().getSelectedItem();

        // Filters the field's full item list, not the combo's current items, so items removed by
        // an earlier call come back once their code is allowed again.
        List<ChoiceFieldControllerBase.ChoiceItem> allowed = controller.listItems(template).list().stream()
                .filter(item -> slaveStates.contains(String.valueOf(item.code)))
                .collect(Collectors.toList());
        // With items coded 1, 2 and 3 and states {"1", "3"}, the combo now holds items 1 and 3; if
        // item 2 was selected, the selection is cleared below.
        comboBox.getItems().setAll(allowed);
        // A selection that is no longer allowed is dropped.
        if (selected != null && allowed.contains(selected)) {
            comboBox.getSelectionModel().select(selected);
        } else {
            comboBox.getSelectionModel().clearSelection();
        }
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
        // The card shows the stored value as it is; only the choices offered while editing are
        // limited.
    }
}
