/*
 * Lets the user pick a colour for one choice item and decide whether that colour also applies to
 * the item's text. On OK both choices come back as a pair; on Cancel the result is null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class ChoiceItemColorPickerDialog extends Dialog<Pair<Color, Boolean>> {

    public ChoiceItemColorPickerDialog(ChoiceFieldControllerBase.ChoiceItem item){
        setTitle(item.title);

        // The stored colour is an int that is converted to a Color; an item with no colour starts
        // from ALICEBLUE.
        ColorPicker colorPicker = new ColorPicker(item.color != null ? ColorUtils.colorFromInt(item.color) : Color.ALICEBLUE);

        HBox box = new HBox(10, new Label(CommonStrings.getString("field.choice.item.color")), colorPicker);
        box.setAlignment(Pos.CENTER_LEFT);

        CheckBox colorForTextCheck = new CheckBox(CommonStrings.getString("field.choice.item.color.for_text"));
        colorForTextCheck.setSelected(item.useColorForText);

        getDialogPane().setContent(new VBox(5, box, colorForTextCheck));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // The pair holds the picker value and the checkbox state read when the dialog closes, so
        // the item itself is not changed here.
        setResultConverter(param -> {
            if(param == ButtonType.OK){
                return new Pair<>(colorPicker.getValue(), colorForTextCheck.isSelected());
            }
            return null;
        });
    }
}
