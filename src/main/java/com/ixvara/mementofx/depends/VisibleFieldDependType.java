/*
 * Has a single state, "visible". Both the edit and the view sides show or hide the slave field's
 * whole row, depending on whether that state is switched on.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * Shows the dependent field only while the master values switch its "visible" state on.
 */
public class VisibleFieldDependType implements IFieldDependType {

    /**
     * The one state code; a row is shown only while slaveStates contains it.
     */
    public static final String STATE_VISIBLE = "visible";

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.VisibleFieldDependType";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.visible");
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate slaveTemplate) {
        // The title comes from the string resources; the code is the constant above.
        return Collections.singletonList(new DependValue(CommonStrings.getString("depends.state.visible"), STATE_VISIBLE));
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // An empty state set hides the row.
        setFieldRowVisible(editNode, slaveStates.contains(STATE_VISIBLE));
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
        setFieldRowVisible(viewNode, slaveStates.contains(STATE_VISIBLE));
    }

    /**
     * The parent is the whole field row (title and value), so both disappear and take no space.
     */
    private void setFieldRowVisible(Node fieldNode, boolean visible) {
        // The node must already sit inside its row, or getParent returns null and this throws;
        // unmanaged rows take no room in the layout.
        fieldNode.getParent().setVisible(visible);
        fieldNode.getParent().setManaged(visible);
    }
}
