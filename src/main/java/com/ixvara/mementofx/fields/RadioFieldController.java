/*
 * Single-choice field rendered as a group of radio buttons. createCardEdit builds either a VBox or
 * a wrapping FlowPane and stores a ToggleGroup in the pane's user data. Validation, saving,
 * dependency values, change listening and value setting all read that group back from there. Each
 * button carries its ChoiceItem as user data, so the selected item's int code can be recovered.
 * Values set from outside go through ChoiceFieldParser, which can also append new buttons.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.RadioButtonsContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class RadioFieldController extends SingleChoiceFieldController {

    /**
     * Bit tested through isExOptionSet; when it is set, buttons flow horizontally instead of
     * stacking vertically.
     */
    public static final int GROUP_ORIENTATION_HORIZONTAL = 16;

    @Override
    public String getTitle() {
        return "field.type.radio";
    }

    @Override
    public String getCode() {
        return "ft_radiobutton";
    }

    public Orientation getOrientation(FieldTemplate field) {
        return isExOptionSet(field, GROUP_ORIENTATION_HORIZONTAL) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }
    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        final ChoiceItems items = listItems(field.getTemplate());
        final Pane group;
        if (getOrientation(field.getTemplate()) == Orientation.VERTICAL) {
            group = new VBox();
        } else {
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(field));
        }
        final ToggleGroup toggleGroup = new ToggleGroup();
        // Later methods cast getUserData back to ToggleGroup, so the node handed to them must be
        // this pane.
        group.setUserData(toggleGroup);
        // The stored code is read once; only a button whose item code matches it starts selected.
        int selectedCode = getSelectedItemCode(field);
        items.list().stream().forEach(i -> addRadioButton(group, toggleGroup, i, selectedCode));

        return group;
    }

    private void addRadioButton(Pane group, ToggleGroup toggleGroup, ChoiceItem choiceItem, int selectedCode) {
        final RadioButton button = new RadioButton(choiceItem.title);
        button.setToggleGroup(toggleGroup);
        button.setUserData(choiceItem);
        // Buttons sharing a ToggleGroup deselect each other, so at most one stays selected.
        button.setSelected(selectedCode == choiceItem.code);
        group.getChildren().add(button);
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty valid) {
        final ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // The field is valid only while a button is selected; a group built with no matching code
        // starts out invalid.
        valid.bind(toggleGroup.selectedToggleProperty().isNotNull());
        return true;
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        final ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // -1 is stored when nothing is selected.
        field.getContent().setIntContent(toggleGroup.getSelectedToggle() != null ? getSelectedItemCode(toggleGroup) : -1);
    }

    private int getSelectedItemCode(ToggleGroup toggleGroup) {
        // Precondition: a toggle must be selected, so callers check for null before calling this.
        return ((ChoiceItem) toggleGroup.getSelectedToggle().getUserData()).code;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editNode, FieldTemplate template) {
        final ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // The selected code becomes the dependency value as text, e.g. code 3 gives {"3"}; with no
        // selection the set is empty.
        return toggleGroup.getSelectedToggle() != null ? Collections.singleton(String.valueOf(getSelectedItemCode(toggleGroup))) : Collections.emptySet();
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> valueChangeListener) {
        final ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // Fires on every selection change, including when the selection is cleared.
        toggleGroup.selectedToggleProperty().addListener(observable -> valueChangeListener.call(field));
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new RadioButtonsContentDependType());
    }

    /**
     * The casts assume every child of the pane is a RadioButton carrying a ChoiceItem in its user
     * data.
     */
    private void check(Node editNode, ChoiceItem code) {
        ((Pane)editNode).getChildren().stream().filter(t -> ((ChoiceItem)t.getUserData()).code == code.code)
                .forEach(t -> ((RadioButton)t).setSelected(true));
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        final ToggleGroup toggleGroup = (ToggleGroup) editNode.getUserData();
        // Clearing first means a null value, or a value matching no item, leaves nothing selected.
        toggleGroup.selectToggle(null); //reset

        if (value == null) {
            return;
        }

        try {
            // The value is parsed as a comma-separated list, and each matched code is checked.
            // Items the parser creates are added as buttons that start selected, because their own
            // code is passed as the selected code.
            new ChoiceFieldParser(true, (_field, _code) -> _code.forEach(c -> check(editNode, c)))
                .setItemAddListener(item -> addRadioButton((Pane)editNode, toggleGroup, item, item.code))
                .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            // Parse failures are only printed, so the group stays cleared.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }
}
