/*
 * A column for one field template of a library. Its cells call the static validator to attach an
 * empty-value check to their editor controls when the field is required. The ValidationSupport is
 * stored in the control's properties, and isValid reads it back from there.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

/**
 * Table column of one library field. The cells of the column validate their editors against the
 * field: a required field can't be committed empty.
 */
public class FieldTableColumn<T> extends TableColumn<Entry, T> {

    /**
     * Key of the control property holding the control's ValidationSupport.
     */
    private static final String VALIDATION_SUPPORT_KEY = "field_table_column_validation_support";

    private FieldTemplate template;

    public FieldTableColumn(FieldTemplate template) {
        // The field title becomes the column header.
        super(template.getTitle());
        this.template = template;
    }

    public FieldTemplate getTemplate() {
        return template;
    }

    /**
     * Attaches validation to an editor control of the cell. Only required fields are checked.
     * Results come through Platform.runLater, so a check of isValid right after a value change has
     * to be queued the same way.
     */
    public static void validator(TableCell<?, ?> cell, Control control) {
        // Cells placed in any other column get no validation.
        if (!(cell.getTableColumn() instanceof FieldTableColumn)) {
            return;
        }
        FieldTemplate template = ((FieldTableColumn<?>) cell.getTableColumn()).getTemplate();
        if (template.isRequired()) {
            // A new ValidationSupport is made on every call; the property key keeps only the
            // latest one.
            ValidationSupport validationSupport = new ValidationSupport();
            validationSupport.registerValidator(control, true,
                    Validator.createEmptyValidator(CommonStrings.getString("field.property.required")));
            control.getProperties().put(VALIDATION_SUPPORT_KEY, validationSupport);
        }
    }

    /**
     * True when the control has no validation attached or its value passes it.
     */
    public static boolean isValid(TableCell<?, ?> cell, Control control) {
        Object validationSupport = control.getProperties().get(VALIDATION_SUPPORT_KEY);
        // isInvalid may return null before the first result arrives. Boolean.TRUE.equals counts
        // that as valid, and so does a control with no support stored.
        return !(validationSupport instanceof ValidationSupport) || !Boolean.TRUE.equals(((ValidationSupport) validationSupport).isInvalid());
    }
}
