/*
 * Edits a LibraryFilter property through a label and a button that opens the filter dialog. The
 * editor keeps its own filter property. The ControlsFX editor base pushes the item's value into it
 * and reads changes back from it, so edits reach the item and then its saver.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class FilterPropertyItem extends FieldPropertyItem<LibraryFilter> implements IPropertyEditorCreater {
    /**
     * The field templates are handed to the filter dialog so that its conditions can refer to
     * them.
     */
    private Map<String, FieldTemplate> fields;

    public FilterPropertyItem(String name, LibraryFilter value, Map<String, FieldTemplate> fields, Consumer<LibraryFilter> saver) {
        super(name, LibraryFilter.class, value, saver);
        this.fields = fields;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<LibraryFilter, FilterChoiceEditor>(this, new FilterChoiceEditor(fields)) {
            @Override
            public void setValue(LibraryFilter value) {
                getEditor().filterProperty.set(value);
            }

            @Override
            protected ObservableValue<LibraryFilter> getObservableValue() {
                return getEditor().filterProperty;
            }

        };
    }

    public static class FilterChoiceEditor extends HBox  {
        private SimpleObjectProperty<LibraryFilter> filterProperty = new SimpleObjectProperty<>();
        private Map<String, FieldTemplate> fields;

        public FilterChoiceEditor(Map<String, FieldTemplate> fields) {
            super(10);
            this.fields = fields;
            setAlignment(Pos.CENTER_RIGHT);
            Label label = new Label(getPropertyItemDescription());
            getChildren().add(label);
            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);
            getChildren().add(button);

            // Keeps the label in step with every filter change, including values pushed in from
            // the item.
            filterProperty.addListener((observable, oldValue, newValue) -> {
                label.setText(getPropertyItemDescription());
            });
        }

        /**
         * Shows none when no filter is set; otherwise it shows a plural count of the root group's
         * children, the fields.count text for that number.
         */
        private String getPropertyItemDescription() {
            return (filterProperty.get() == null)
                    ? CommonStrings.getString("none")
                    : TextUtils.plural("fields.count", filterProperty.get().getRootGroup().getChilds().size());
        }

        /**
         * Opens the dialog on the current filter, or on a new one when none is set, with the name
         * input hidden. Cancelling leaves the value as it was. A confirmed filter that uses no
         * field is stored as null, which the label then shows as none.
         */
        protected void edit() {
            FilterDialog filterDialog = new FilterDialog((filterProperty.get() != null) ? filterProperty.get() : LibraryFilter.create(), fields);
            filterDialog.getController().hideFilterName();
            filterDialog.showAndWait().ifPresent(filter -> filterProperty.set(filter.getUsedFieldUUIDs().isEmpty() ? null : filter));
        }
    }
}
