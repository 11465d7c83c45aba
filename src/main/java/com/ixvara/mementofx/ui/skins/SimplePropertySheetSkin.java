/*
 * Lays out a SimplePropertySheet as a two-column grid: item names on the left and editors from the
 * sheet's factory on the right. rebuild clears the grid and creates every row again. It runs once
 * at construction and again whenever the item list or the editor factory changes.
 */
package com.ixvara.mementofx.ui.skins;

import com.ixvara.mementofx.ui.SimplePropertySheet;

import javafx.collections.ListChangeListener;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * A property sheet without toolbar, categories or search: one row per item, the name on the left
 * (at least the sheet's minimum title width wide) and the editor on the right, in item order.
 */
public class SimplePropertySheetSkin extends SkinBase<SimplePropertySheet> {

    /**
     * The skin's only child; every row is added to it.
     */
    private final GridPane grid = new GridPane();

    public SimplePropertySheetSkin(SimplePropertySheet control) {
        super(control);
        grid.setHgap(5);
        grid.setVgap(5);
        getChildren().add(grid);

        // Any change to the list, even a single added item, rebuilds all rows and creates new
        // editors.
        control.getItems().addListener((ListChangeListener<PropertySheet.Item>) c -> rebuild());
        control.propertyEditorFactory().addListener((observable, oldValue, newValue) -> rebuild());
        rebuild();
    }

    private void rebuild() {
        SimplePropertySheet control = getSkinnable();
        grid.getChildren().clear();
        // The minimum title width is read only here, so a later change to it shows only after the
        // next rebuild.
        grid.getColumnConstraints().setAll(
                new ColumnConstraints(control.getMinimumTitleWidth(), GridPane.USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.NEVER, HPos.LEFT, true),
                new ColumnConstraints(GridPane.USE_COMPUTED_SIZE, GridPane.USE_COMPUTED_SIZE, Double.MAX_VALUE, Priority.ALWAYS, HPos.LEFT, true));

        int row = 0;
        for (PropertySheet.Item item : control.getItems()) {
            Label title = new Label(item.getName());
            if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                // The description, when present, is shown as a tooltip on the name.
                title.setTooltip(new Tooltip(item.getDescription()));
            }
            grid.add(title, 0, row);
            grid.add(createEditor(control, item), 1, row);
            row++;
        }
    }

    /**
     * The editor comes from the sheet's factory; a read-only item gets a disabled editor.
     */
    @SuppressWarnings("unchecked")
    private Node createEditor(SimplePropertySheet control, PropertySheet.Item item) {
        // The factory's editor type is cast unchecked to Object, so item.getValue() can be passed
        // in.
        PropertyEditor<Object> editor = (PropertyEditor<Object>) control.getPropertyEditorFactory().call(item);
        // The editor starts with the item's current value.
        editor.setValue(item.getValue());
        Node node = editor.getEditor();
        // Editability is read once, at rebuild time.
        node.setDisable(!item.isEditable());
        return node;
    }
}
