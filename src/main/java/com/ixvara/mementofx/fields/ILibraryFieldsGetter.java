/*
 * Supplies a list of field templates and says whether they are library fields.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;

public interface ILibraryFieldsGetter {
    List<FieldTemplate> getFields();
    boolean isLibraryFields();
}
