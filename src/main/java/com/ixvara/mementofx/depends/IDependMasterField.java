package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

/**
 * A field type other fields can depend on. Its values are compared by their codes.
 */
public interface IDependMasterField {

    /**
     * Every value the master field can take.
     */
    List<DependValue> getDependMasterValues(FieldTemplate template);

    /**
     * Codes of the values currently chosen in the edit node.
     */
    Set<String> getEditDependMasterValues(Node editNode, FieldTemplate template);

    /**
     * Codes of the values stored in the field.
     */
    Set<String> getViewDependMasterValues(EntryField field);
}
