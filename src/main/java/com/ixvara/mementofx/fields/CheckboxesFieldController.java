/*
 * Implements the checkboxes field type on top of the multiple choice field. Storage, item lists
 * and selection rules come from MultiChoiceFieldController; this class supplies only the checkbox
 * editor. The edit pane is a VBox or a FlowPane whose children are all CheckBoxes, each holding
 * its ChoiceItem. Reading checked codes, validation, change listeners and setting values all walk
 * those children and cast them, so any other node added to the pane breaks them.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.CheckBoxesContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * Multiple choice shown as checkboxes, stored like the multiple choice field. Every checkbox of the
 * edit pane carries its ChoiceItem as user data.
 */
public class CheckboxesFieldController extends MultiChoiceFieldController {

    @Override
    public String getTitle() {
        return "field.type.checkboxes";
    }

    @Override
    public String getCode() {
        return "ft_checkboxes";
    }

    /**
     * The same option flag as the radio buttons: set means a horizontal flow, clear a vertical
     * stack.
     */
    public Orientation getOrientation(FieldTemplate field) {
        // The flag is the one RadioFieldController defines, so both field types read the same
        // option.
        return isExOptionSet(field, RadioFieldController.GROUP_ORIENTATION_HORIZONTAL) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        final Pane group;
        if (getOrientation(field.getTemplate()) == Orientation.VERTICAL) {
            group = new VBox();
        } else {
            // A horizontal layout wraps at the default edit width, with 5 px gaps between boxes.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane) group).setPrefWrapLength(getEditWidthDefault(field));
        }
        // The selected codes are gathered once into a set, then each item is checked against it
        // while the boxes are built in list order.
        Set<Integer> selectedCodes = getSelectedItemCodes(field);
        listItems(field.getTemplate()).list().forEach(i -> addCheckBox(group, i, selectedCodes.contains(i.code)));
        return group;
    }

    private void addCheckBox(Pane group, ChoiceItem choiceItem, boolean selected) {
        CheckBox checkBox = new CheckBox(choiceItem.title);
        checkBox.setUserData(choiceItem);
        // Mnemonic parsing is off, so an underscore in an item title is shown rather than taken as
        // a shortcut marker.
        checkBox.setMnemonicParsing(false);
        checkBox.setSelected(selected);
        group.getChildren().add(checkBox);
    }

    private Stream<CheckBox> getCheckBoxes(Node editNode) {
        // Every child is cast to CheckBox; any other kind of child would throw ClassCastException
        // here.
        return ((Pane) editNode).getChildren().stream().map(n -> (CheckBox) n);
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node editNode) {
        // Yields codes as text, in pane order, one for each checked box.
        return getCheckBoxes(editNode)
                .filter(CheckBox::isSelected)
                .map(c -> String.valueOf(((ChoiceItem) c.getUserData()).code));
    }

    /**
     * Valid while at least one of the checkboxes is checked.
     */
    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty property) {
        // Starts from a constant false so the chain works for any number of boxes: each box adds
        // one OR term, and a field with no items is never valid.
        BooleanBinding anyChecked = Bindings.createBooleanBinding(() -> false);
        for (CheckBox checkBox : getCheckBoxes(editNode).collect(Collectors.toList())) {
            anyChecked = anyChecked.or(checkBox.selectedProperty());
        }
        property.bind(anyChecked);
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> callback) {
        // Each box gets its own listener, so the callback runs whenever any box toggles, always
        // with the same field.
        getCheckBoxes(editNode).forEach(c -> c.selectedProperty().addListener(observable -> callback.call(field)));
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        // Checks are cleared first, so a null value leaves nothing checked.
        getCheckBoxes(editNode).forEach(c -> c.setSelected(false));
        if (value == null) {
            return;
        }

        // Text such as "Red,Blue" is split on commas. The parser's callback then checks the box of
        // each resulting item by code.
        try {
            // Items the parser adds get a new checkbox that starts checked.
            new ChoiceFieldParser(true, (f, choiceItems) -> choiceItems.forEach(c -> check(editNode, c)))
                    .setItemAddListener(item -> addCheckBox((Pane) editNode, item, true))
                    .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            // A parse error is only printed; the editor keeps what was checked before it.
            e.printStackTrace();
        }
    }

    private void check(Node editNode, ChoiceItem item) {
        // Items match by code, not by title; a code with no box changes nothing.
        getCheckBoxes(editNode).filter(c -> ((ChoiceItem) c.getUserData()).code == item.code)
                .forEach(c -> c.setSelected(true));
    }

    @Override
    protected void addItemToCardEdit(Node editNode, ChoiceItem item) {
        // A newly added item starts checked.
        addCheckBox((Pane) editNode, item, true);
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        // Besides visibility, dependent fields can also react to which boxes are checked.
        return Arrays.asList(new VisibleFieldDependType(), new CheckBoxesContentDependType());
    }
}
