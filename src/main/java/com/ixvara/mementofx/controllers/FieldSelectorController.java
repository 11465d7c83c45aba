/*
 * Fills a two-list field picker from the library's fields, keeping only those that are visible and
 * pass the given filter, in sorted order. Fields whose numbers appear in `selected` go to the
 * target side, in `selected`'s order, and the rest go to the source side. A listener then edits
 * the caller's `selected` list in place, so it mirrors every move into or out of the target list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;

import org.controlsfx.control.ListSelectionView;

public class FieldSelectorController {

    public ListSelectionView<FieldTemplate> fieldSelection;
    private List<FieldTemplate> fields;

    public void init(LocalLibrary library, List<Integer> selected, String sourceHeaderTextId, String targetHeaderTextId, Predicate<FieldTemplate> fieldFilter){
        LibraryAccessManager lam = LibraryAccessManager.get(library.getUuid());
        fieldSelection.setSourceHeader(new Label(CommonStrings.getString(sourceHeaderTextId)));
        fieldSelection.setTargetHeader(new Label(CommonStrings.getString(targetHeaderTextId)));

        // Holds only the fields that the access manager shows and that pass `fieldFilter`;
        // `getFields` returns this whole list, not just the chosen fields.
        fields = ModelUtils.getFields(library.getUuid()).stream()
                .filter(lam::isFieldVisible)
                .filter(fieldFilter)
                .sorted()
                .collect(Collectors.toList());
        fieldSelection.getSourceItems().setAll(fields.stream().filter(f -> !selected.contains(f.getNumber())).collect(Collectors.toList()));
        // The target is filled before the listener below is attached, so this initial fill leaves
        // `selected` unchanged; numbers that match no shown field are skipped but stay in
        // `selected`.
        selected.forEach(n -> fields.stream().filter(f -> Objects.equals(f.getNumber(), n)).findFirst().ifPresent(f -> fieldSelection.getTargetItems().add(f)));

        // keep the selected field numbers in step with the target list
        fieldSelection.getTargetItems().addListener((ListChangeListener<FieldTemplate>) c -> {
            while(c.next()){
                if (c.wasRemoved()){
                    c.getRemoved().forEach(t -> selected.remove(t.getNumber()));
                } else if (c.wasAdded()){
                    // Added numbers go in right after the number of the field before them in the
                    // target, since selected may also hold numbers that are not shown.
                    int from = c.getFrom();
                    // Example: the target holds A(3) and B(7), and `selected` is [3, 9, 7]. Adding
                    // C(5) at index 2 gives indexOf(7)+1 = 3, so `selected` becomes [3, 9, 7, 5].
                    // Adding at index 0 inserts at the start.
                    int at = from > 0 ? selected.indexOf(c.getList().get(from - 1).getNumber()) + 1 : 0;
                    for(FieldTemplate t : c.getAddedSubList()){
                        selected.add(at++, t.getNumber());
                    }
                }
            }
        });

        // Cells show the field title, and empty or reused cells clear their text.
        fieldSelection.setCellFactory(listView -> new ListCell<FieldTemplate>(){
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                setText(item != null ? item.getTitle() : null);
            }
        });
    }

    public List<FieldTemplate>getFields(){
        return this.fields;
    }

}
