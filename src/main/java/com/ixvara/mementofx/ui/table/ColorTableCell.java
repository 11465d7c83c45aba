/*
 * Table cell for Color values. Outside editing it shows the colour as a hex code next to a 16×16
 * swatch. While editing it shows a ColorPicker, which is built on the first edit and reused for
 * later ones. The picker's action commits its value only when the validator accepts it.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.utils.ColorUtils;

import javafx.application.Platform;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * ячейка для редактирования цвета
 */
public class ColorTableCell<E> extends FieldTableCell<E, Color> {
    private ColorPicker colorPicker;

    @Override
    public void startEdit() {
        // Editing starts only when the cell, its table and its column are all editable; otherwise
        // the cell stays in display mode.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) return;

        // A null item is loaded into the picker as transparent.
        Color color = getItem() != null ? getItem() : Color.TRANSPARENT;
        if (colorPicker == null) {
            colorPicker = new ColorPicker(color);
            validator(colorPicker);
            colorPicker.setMinWidth(getWidth() - getGraphicTextGap() * 2.0);
            // The picker's action handler is attached once, when the picker is built, so it is not
            // stacked up on repeated edits.
            colorPicker.setOnAction(event -> Platform.runLater(() -> {
                if (isValid(colorPicker)) { //Пока слушатель не сработал - значение не обновилось, запустим в очередь
                    commitEdit(colorPicker.getValue());
                }
            }));
        } else {
            colorPicker.setValue(color);
        }

        super.startEdit();
        setText(null);
        setGraphic(colorPicker);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Replaces the picker with the hex text and swatch for the current item.
        updateColor();
    }

    @Override
    public void updateItem(Color item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (colorPicker != null) {
                colorPicker.setValue(getItem() != null ? getItem() : Color.TRANSPARENT);
            }
            setText(null);
            setGraphic(colorPicker);
        } else {
            updateColor();
        }
    }

    private void updateColor() {
        // A null or transparent item shows neither text nor swatch, so committing transparent from
        // the picker leaves the cell blank.
        if (getItem() == null || getItem().equals(Color.TRANSPARENT)) {
            setText(null);
            setGraphic(null);
            return;
        }

        // The mask keeps the low 24 bits of ColorUtils' int, printed as six upper-case hex digits
        // with leading zeros; for example, a low part of 0x00FF80 prints as #00FF80.
        String rgb = String.format("#%06X", ColorUtils.colorToInt(getItem()) & 0xFFFFFF);
        setText(rgb);

        //Сделаем квадратик
        Rectangle colorRect = new Rectangle();
        colorRect.setFill(getItem());
        colorRect.setWidth(16.0);
        colorRect.setHeight(16.0);
        setGraphic(colorRect);


    }
}
