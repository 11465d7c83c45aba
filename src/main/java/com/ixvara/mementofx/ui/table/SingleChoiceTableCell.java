/*
 * Combo box cell for ChoiceItem values: while editing, the dropdown entries are drawn with
 * ChoiceItemCell, and outside editing a non-null item shows its 16px icon, or no graphic when it
 * has none.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.SingleChoiceFieldController.ChoiceItemCell;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;

public class SingleChoiceTableCell<S> extends ComboBoxTableCell<S,ChoiceItem> {

    public SingleChoiceTableCell(ObservableList<ChoiceItem> items) {
        super(items);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // The combo box is the graphic only after super.startEdit installs it, so the cell factory
        // is set afterwards.
        ComboBox<ChoiceItem> choiceBox = (ComboBox<ChoiceItem>)getGraphic();
        if (choiceBox != null) {
            choiceBox.setCellFactory(listView -> new ChoiceItemCell());
        }
    }

    @Override
    public void updateItem(ChoiceItem item, boolean empty) {
        super.updateItem(item, empty);

        if (!isEmpty() && !isEditing()) {
            if (item != null) {
                // An item without an icon gets a null graphic, which clears any icon left from a
                // previously shown item.
                setGraphic(item.isHaveIcon() ? new ImageView(item.getIcon(16)) : null);
            }
        }

    }
}
