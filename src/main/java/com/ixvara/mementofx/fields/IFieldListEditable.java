/*
 * Lets a field type be changed in place in the entries list. A per-template on/off setting
 * controls this: isEditInList reads it and saveEditInList writes it.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

/**
 * A field type whose value can be changed straight from the entries list.
 */
public interface IFieldListEditable {

    boolean isEditInList(FieldTemplate template);

    /**
     * Stores the setting on the template; true turns in-list editing on.
     */
    void saveEditInList(FieldTemplate template, boolean value);

    /**
     * The control placed in the list row; it saves the changes itself.
     */
    Node createEditInList(Entry entry, EntryField field);
}
