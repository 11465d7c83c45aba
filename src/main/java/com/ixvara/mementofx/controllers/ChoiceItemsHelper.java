/*
 * Helpers for editing choice-field items: one appends a new item with the next free code, and the
 * other builds the themed text dialog used to enter an item title.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.resources.CommonStrings;

import javafx.collections.ObservableList;
import javafx.scene.control.TextInputDialog;

public class ChoiceItemsHelper {
    public static void addItem(String title, ObservableList<ChoiceItem> items) {
        ChoiceItem choiceItem = new ChoiceItem();
        choiceItem.title = title;
        // The new code is one more than the highest existing code, so codes 1, 4 and 2 give 5, and
        // an empty list gives 1.
        choiceItem.code = items.stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
        items.add(choiceItem);
    }

    public static TextInputDialog createEditChoiceItemDialog(String defaultValue) {
        TextInputDialog dialog = new TextInputDialog(defaultValue);
        MementoApp.app.initTheme(dialog);
        // Removes the header, so the dialog shows only its content text and the input field.
        dialog.setHeaderText(null);
        dialog.setContentText(CommonStrings.getString("field.choice.add_item.text"));
        return dialog;
    }
}
