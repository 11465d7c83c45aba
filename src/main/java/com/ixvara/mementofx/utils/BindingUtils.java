package com.ixvara.mementofx.utils;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

/**
 * Расширенные методы работы с Binding объектами.
 */

public class BindingUtils {

    /**
     * Создать константное значение, которое нельзя изменить, например, для блокировки некоторых событий.
     * @param value значение.
     * @return BooleanBinding.
     */
    public static BooleanBinding createConstantBooleanBinding(boolean value) {
        // The binding has no dependencies, so it is never invalidated and always returns the
        // value.
        return new BooleanBinding() {
            @Override
            protected boolean computeValue() {
                return value;
            }
        };
    }

    /**
     * Привязывает две кнопки для управления перемещения элементов списка вверх и вниз.
     * @param upItemButton кнопка перемещения вверх.
     * @param downItemButton кнопка перемещения вниз.
     * @param itemsList список в котором перемещяются элементы.
     */
    public static void bindingMoveButtonsToList(ButtonBase upItemButton, ButtonBase downItemButton, ListView itemsList) {
        // Up is disabled when nothing is selected (-1) or the first item is selected (0).
        upItemButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return itemsList.getSelectionModel().getSelectedIndex() < 1;
        }, (itemsList.getSelectionModel().selectedItemProperty())));

        // Down is disabled when nothing is selected or the last item is selected. This keeps index
        // plus delta inside the list when a button fires.
        downItemButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return itemsList.getSelectionModel().getSelectedIndex() < 0 || itemsList.getSelectionModel().getSelectedIndex() >= itemsList.getItems().size() - 1;
        }, (itemsList.getSelectionModel().selectedItemProperty())));

        upItemButton.setOnAction(event -> moveSelectedListItem(itemsList, -1));
        downItemButton.setOnAction(event -> moveSelectedListItem(itemsList, 1));
    }


    /**
     * Перемещает выбранный элемент списка в другую позицию.
     * @param itemsList список.
     * @param delta дельта назначения позиции, выбранного элемента списка
     */
    private static void moveSelectedListItem(ListView itemsList, int delta) {
        // The item and index are read before removal, because removing the item changes the
        // selection.
        Object item = itemsList.getSelectionModel().getSelectedItem();
        int index = itemsList.getSelectionModel().getSelectedIndex();

        itemsList.getItems().remove(index);
        // For example, index 2 with delta -1 removes the item at 2 and inserts it at 1.
        itemsList.getItems().add(index + delta, item);
        // The moved item stays selected, so repeated clicks keep moving it.
        itemsList.getSelectionModel().clearAndSelect(index + delta);
    }

    /**
     * Добавляет элементы списков в общий список и синхронизирует его с их изменениями.
     * @param into общий список.
     * @param lists объединяемые списки.
     * @return общий список.
     */
    public static ObservableList<String> mergeList(ObservableList<String> into, ObservableList<String>... lists) {
        ObservableList<String> list = into;
        for (ObservableList<String> l : lists) {
            // The sources' current contents are copied first. After that the listener mirrors only
            // later changes.
            list.addAll(l);
            l.addListener((ListChangeListener<String>) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        // Added items go to the end of the merged list, not to their position in
                        // the source.
                        list.addAll(c.getAddedSubList());
                    }
                    if (c.wasRemoved()) {
                        // removeAll drops every equal string. A value present in two source lists
                        // disappears from the merged list when it is removed from either one.
                        // Permutations and updates are not mirrored.
                        list.removeAll(c.getRemoved());
                    }
                }
            });
        }
        // This is the same instance that was passed as into.
        return list;
    }


}
