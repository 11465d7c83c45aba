/*
 * Builds a dialog for choosing which fields to sort by, their order, and ascending or descending
 * for each, and returns the result as a SortOptions on OK. The constructor puts unused sortable
 * fields in the source list, and the current sort keys plus a creation-time entry in the target
 * list. It keeps each field's direction in a map keyed by uuid. Because the selection view's skin
 * exists only later, the target list's selection listener is attached once the skin appears;
 * selecting an item syncs the radio buttons, and toggling them writes back to the map. Choosing
 * manual sort disables the lists and reduces the result to a single sort_manually entry.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.controlsfx.control.ListSelectionView;

public class SortDialog extends DialogFXMLBase<SortOptions, SortDialog.SortDialogController> {

    /**
     * Ascending and descending buttons placed in the target list footer, enabled only while a
     * target item is selected.
     */
    private RadioButton sortOrderAsc;
    private RadioButton sortOrderDesc;

    /**
     * Root node loaded from the FXML, whose controls are injected into these fields by name.
     */
    public static class SortDialogController extends VBox {
        @FXML
        ListSelectionView<FieldTemplate> listSelectionView;
        @FXML
        RadioButton sortByField;
        @FXML
        RadioButton sortManually;
    }

    private final ListSelectionView<FieldTemplate> listSelectionView;
    /**
     * Set once the target selection listener is attached, so repeated calls from the constructor
     * loop and the skin listener add it only once.
     */
    private boolean initTargetList = false;
    /**
     * Target item whose direction the radio buttons edit; null while nothing in the target list is
     * selected.
     */
    private FieldTemplate selectTargetField;
    /**
     * Direction per field uuid, 1 for ascending and any other value treated as descending; a
     * missing entry counts as ascending both in the cells and in getSortOptions.
     */
    private Map<String, Integer> sortOrderByField = new HashMap<>();
    /**
     * True while the selection listener selects a radio button itself, so the toggle listener does
     * not store that change.
     */
    private boolean sortOrderToggleSkip;

    public SortDialog(Map<String, FieldTemplate> fields, SortOptions defaultSortOptions){
        super("/views/sort_dialog.fxml");
        setTitle(CommonStrings.getString("sort"));
        UIUtils.setDialogIcon(this, "/images/toolbar/asort-16.png");

        listSelectionView = getController().listSelectionView;

        // Runs after listSelectionView is assigned because it installs the footer on that view.
        optionSortOrderButtons();

        //add sortable fields that are not sorted yet
        fields.values().stream().filter(f -> f.getController().isSorted() && !defaultSortOptions.isExists(f)).sorted()
                .forEach(f -> listSelectionView.getSourceItems().add(f));

        // Existing sort keys that name a known field move to the target list in their stored order
        // with their direction; other keys such as sort_by_date are skipped here, and
        // optionTargetListView returns early if no skin exists yet.
        defaultSortOptions.getSort().stream().filter(so -> fields.containsKey(so.getKey())).forEach(so -> {
            optionTargetListView();
            listSelectionView.getTargetItems().add(fields.get(so.getKey()));
            sortOrderByField.put(so.getKey(), so.getValue());
        });

        // Creation time is offered as an extra entry, whose direction is stored under the key
        // sort_by_date.
        FieldTemplate createDateFakeField = new FieldTemplate("sort_by_date", CommonStrings.getString("sort.creation_time"));
        if (!defaultSortOptions.isExists(createDateFakeField)) {
            listSelectionView.getSourceItems().add(createDateFakeField);
        }
        else {
            listSelectionView.getTargetItems().add(createDateFakeField);
            sortOrderByField.put("sort_by_date", defaultSortOptions.getSortOrder(createDateFakeField));
        }

        // One factory serves both lists, so membership in the target list decides whether an arrow
        // is shown, e.g. order 2 gives "Title ↓" and null or 1 gives "Title ↑"; empty cells are
        // cleared so reused cells drop old text.
        listSelectionView.setCellFactory(listView -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    if (listSelectionView.getTargetItems().contains(item)) {
                        Integer order = sortOrderByField.get(item.getUuid());
                        String orderSymbol = order == null || order == 1 ? "\u2191" : "\u2193";
                        setText(item.getTitle() + " " + orderSymbol);

                    } else {
                        setText(item.getTitle());
                    }
                }
                else {
                    setText("");
                }

            }
        });

        // The skin is created when the view is shown, which is the first point where the target
        // ListView can be reached.
        listSelectionView.skinProperty().addListener(observable -> optionTargetListView());


        getController().sortManually.setSelected(defaultSortOptions.isSortManually());
        // Both lists stay disabled for as long as manual sort is selected.
        listSelectionView.disableProperty().bind(getController().sortManually.selectedProperty());

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        setResultConverter(param -> param == ButtonType.OK ? getSortOptions() : null);
    }

    /**
     * Builds the result from the current controls: one sort_manually entry, or each target item in
     * displayed order with its direction defaulting to 1; an empty target list gives an empty sort
     * list.
     */
    public SortOptions getSortOptions(){
        SortOptions sortOptions = new SortOptions();
        if (getController().sortManually.isSelected()) {
            sortOptions.getSort().add(new Pair<>("sort_manually", 1));
        }
        else {
            listSelectionView.getTargetItems().forEach(f -> sortOptions.getSort().add(new Pair<>(f.getUuid(),
                    sortOrderByField.getOrDefault(f.getUuid(), 1))));
        }
        return sortOptions;
    }

    private void optionSortOrderButtons() {
        ToggleGroup sortOrderToggle = new ToggleGroup();
        sortOrderAsc = new RadioButton(CommonStrings.getString("sort.asc"));
        sortOrderAsc.setToggleGroup(sortOrderToggle);
        sortOrderDesc = new RadioButton(CommonStrings.getString("sort.desc"));
        sortOrderDesc.setToggleGroup(sortOrderToggle);
        setSortOrderGroupDisabled(true);

        sortOrderToggle.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Ignores changes with no target selected and changes made while the selection
            // listener syncs the buttons.
            if (selectTargetField == null || sortOrderToggleSkip) return;
            sortOrderByField.put(selectTargetField.getUuid(), newValue == sortOrderAsc ? 1 : 2);
            // re-set the item so its cell shows the new order symbol
            listSelectionView.getTargetItems().set(listSelectionView.getTargetItems().indexOf(selectTargetField), selectTargetField);
        });

        listSelectionView.setTargetFooter(new HBox(15, sortOrderAsc, sortOrderDesc));
    }


    private void optionTargetListView(){
        if (initTargetList) return;
        // The target ListView is reachable only through the skin; with no skin the flag stays
        // false, so a later call retries.
        ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin)listSelectionView.getSkin();
        if (selectionViewSkin == null) return;
        ListView<FieldTemplate> listView = selectionViewSkin.getTargetListView();
        listView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    selectTargetField = newValue;
                    if (selectTargetField == null) {
                        setSortOrderGroupDisabled(true);
                    }
                    else {
                        setSortOrderGroupDisabled(false);
                        Integer sortOrder = sortOrderByField.get(selectTargetField.getUuid());
                        // selecting the radio button here must not change the stored order
                        sortOrderToggleSkip = true;
                        // Null or 1 selects ascending, matching the arrow rule in the cell
                        // factory.
                        if (sortOrder == null || sortOrder == 1) {
                            sortOrderAsc.setSelected(true);
                        }
                        else {
                            sortOrderDesc.setSelected(true);
                        }
                        sortOrderToggleSkip = false;
                    }
                }
        );

        initTargetList = true;
    }

    private void setSortOrderGroupDisabled(boolean disabled) {
        sortOrderDesc.setDisable(disabled);
        sortOrderAsc.setDisable(disabled);
    }
}
