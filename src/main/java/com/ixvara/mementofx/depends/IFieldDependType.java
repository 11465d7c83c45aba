/*
 * A dependency type is picked by its code. It lists the states a slave field can be in, and it
 * applies the allowed states separately to the slave's edit node and to its view node.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * A kind of dependency: which states the dependent (slave) field has, and how its node changes
 * for the states the master values switch on.
 */
public interface IFieldDependType extends ITitledObject {

    /**
     * Stored as the "type_class" of a dependency, so it must never change.
     */
    String getCode();

    /**
     * The states a user can switch on for the slave field; their codes are what slaveStates holds.
     */
    List<DependValue> getSlaveStateValues(FieldTemplate slaveTemplate);

    /**
     * Called with the codes of the states switched on by the current master values.
     */
    void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template);

    /**
     * The view counterpart; it may leave the node unchanged.
     */
    void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template);
}
