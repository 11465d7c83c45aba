/*
 * Keeps a checklist as a JSON array of items, each holding a text and a checked flag. getItems
 * decodes the decrypted content for the read-only card view, the plain-text value and the script
 * value. The edit card is a VBox with one row per item, each row a text field with a checkbox in
 * its left slot plus a delete button, and an add button always as the last child. getCardEditText,
 * the add button, bindEditValidator and deleteListItem all rely on that order of rows first and
 * button last. Edits made in the table go through DynamicListFieldParser.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.parsers.DynamicListFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.CustomTextField;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class DynamicListFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.dynamic_list";
    }

    @Override
    public String getCode() {
        return "ft_dynamic_list";
    }

    /**
     * Returns a new empty ArrayList when the content is empty or is not valid JSON. Otherwise it
     * returns Arrays.asList over the decoded array, which is fixed-size, so callers can change
     * items but cannot add or remove them.
     */
    public List<ListItem> getItems(final EntryField field){
        try {
            String json = getDecryptedStringContent(field);
            return CommonUtils.isEmpty(json) ? new ArrayList<>() : Arrays.asList(ModelUtils.gson.fromJson(json, ListItem[].class));
        } catch (JsonSyntaxException ex){
            return new ArrayList<>();
        }
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public Node createCardView(final EntryField field, Pane parent) {
        VBox container = new VBox();

        // Each item becomes a disabled checkbox so the card view cannot toggle it. The
        // "-fx-opacity: 1" style overrides the faded look JavaFX gives disabled controls.
        getItems(field).forEach(i -> {
            CheckBox checkBox = new CheckBox();
            checkBox.setSelected(i.checked);
            checkBox.setDisable(true);
            checkBox.setText(i.text);
            checkBox.setStyle("-fx-font-size:14;" +
                    "-fx-opacity: 1");
            checkBox.setWrapText(true);
            container.getChildren().add(checkBox);
        });
        return container;
    }

    @Override
    public Node createCardEdit(final EntryField field, Pane parent) {
        VBox container = new VBox(5);

        final List<ListItem> items = getItems(field);
        // With nothing stored, one blank row is added so the editor always opens with an input
        // above the add button.
        if (items.isEmpty()){
            container.getChildren().add(createListItemNode(container, field, new ListItem("", false)));
        }
        else {
            items.forEach(i -> container.getChildren().add(createListItemNode(container, field, i)));
        }

        Button newListItemButton = new Button(CommonStrings.getString("field.type.dynamic_list.add"));
        // The size is read when the button is clicked, and size - 1 is the button's own index, so
        // the new row lands just before the button. For example, with two rows and the button the
        // size is 3, the row goes in at 2 and the button moves to 3.
        newListItemButton.setOnAction(event -> addNewListItem(field, container, container.getChildren().size() - 1));
        newListItemButton.setMinWidth(110);
        container.getChildren().add(newListItemButton);

        setEditWidth(field, container);
        return container;
    }

    @Override
    protected String getCardEditText(Node node) {
        // Reads children 0 to size - 2, skipping the trailing add button, and drops rows with
        // empty text. If no rows remain it returns null rather than "[]". For example, rows "milk"
        // (checked) and "" give [{"t":"milk","c":true}].
        Pane root = (Pane)node;
        Object[] items = IntStream.range(0, root.getChildren().size() - 1)
                .mapToObj(i -> root.getChildren().get(i))
                .map(this::createFromNode)
                .filter(i -> StringUtils.isNotEmpty(i.getText()))
                .toArray();

        return items.length > 0 ? ModelUtils.gson.toJson(items) : null;
    }

    private ListItem createFromNode(Node node) {
        // Finds the text field by the id "text" and takes the checkbox from its left slot, which
        // is the layout createListItemNode builds.
        CustomTextField textField = (CustomTextField)node.lookup("#text");
        CheckBox checkBox = (CheckBox)textField.getLeft();
        return new ListItem(textField.getText(), checkBox.isSelected());
    }

    /**
     * Focus is deferred with Platform.runLater so it is requested after the current event finishes
     * and the new row is part of the container.
     */
    private void addNewListItem(EntryField field, VBox container, int index){
        Node node = createListItemNode(container, field, new ListItem("", false));
        container.getChildren().add(index, node);

        Platform.runLater(() -> node.lookup("#text").requestFocus());
    }

    private Node createListItemNode(VBox container, EntryField field, ListItem item){
        // The row keeps its item as user data. The checkbox and the delete button are not
        // focus-traversable, so Tab moves only between text fields.
        HBox hbox = new HBox(3);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setUserData(item);

        final CheckBox checkBox = new CheckBox();
        checkBox.setSelected(item.checked);
        checkBox.setFocusTraversable(false);
        checkBox.setCursor(Cursor.HAND);
        checkBox.setTooltip(new Tooltip("Ctrl + Enter"));

        CustomTextField customTextField = new CustomTextField();
        customTextField.setLeft(checkBox);
        customTextField.setId("text");
        customTextField.setText(item.text);
        // Ctrl+Enter toggles this row's checkbox, matching its tooltip. A plain Enter inserts a
        // blank row directly after this row, at its current index plus one.
        customTextField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER){
                if (event.isControlDown()) {
                    checkBox.setSelected(!checkBox.isSelected());
                }
                else {
                    addNewListItem(field, container, container.getChildren().indexOf(hbox) + 1);
                }
            }
        });
        hbox.getChildren().add(customTextField);
        HBox.setHgrow(customTextField, Priority.ALWAYS);

        Button deleteButton = new Button("", new ImageView("/images/toolbar/delete-16.png"));
        deleteButton.getStyleClass().add("transparent-button");
        deleteButton.setOnAction(event -> deleteListItem(hbox));
        deleteButton.setFocusTraversable(false);
        hbox.getChildren().add(deleteButton);

        setEditWidth(field, hbox);

        return hbox;
    }

    private void deleteListItem(HBox listItemNode){
        // After removal, focus goes to the child that moved into the removed row's index. With the
        // add button kept last, that is the next row, or the button when the last row was removed.
        Pane parent = (Pane)listItemNode.getParent();

        int index = parent.getChildren().indexOf(listItemNode);
        parent.getChildren().remove(index);

        //give a focus to neighbour item
        Node nextLastItem = parent.getChildren().get(index < parent.getChildren().size() ? index : 0);
        nextLastItem.requestFocus();
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ((VBox)node).getChildren().forEach(n -> watchListItem(n, field, listener));
        ((VBox)node).getChildren().addListener((ListChangeListener<Node>)c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(n -> watchListItem(n, field, listener));
            }
            listener.call(field);
        });
    }

    private void watchListItem(Node node, EntryField field, Callback<EntryField, Void> listener) {
        // Only nodes that contain a CustomTextField with the id "text" are watched, so the add
        // button is skipped. Both text edits and checkbox toggles report the change.
        Node text = node.lookup("#text");
        if (text instanceof CustomTextField) {
            ((CustomTextField)text).textProperty().addListener((o, a, b) -> listener.call(field));
            ((CheckBox)((CustomTextField)text).getLeft()).selectedProperty().addListener((o, a, b) -> listener.call(field));
        }
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid while the container has more than one child, meaning at least
        // one row besides the add button, even if its text is empty.
        property.bind(Bindings.size(((VBox)node).getChildren()).greaterThan(1));
        return true;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public String getStringValue(EntryField field) {
        // Gives one line per item in the form built by ListItem.toString. For example, a checked
        // "milk" and an unchecked "eggs" give "* milk\n- eggs".
        return getItems(field).stream().map(ListItem::toString).collect(Collectors.joining("\n"));
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Each item becomes a JSListItem carrying its text and checked flag, with its prototype
        // and parent set from the given scope. The items are wrapped in a ScriptableList.
        ScriptableList list = new ScriptableList(scope, getItems(field).stream().map(item -> {
            JSListItem jsItem = new JSListItem();
            jsItem.init(item.getText(), item.isChecked());
            ScriptRuntime.setObjectProtoAndParent(jsItem, scope);
            return jsItem;
        }).collect(Collectors.toList()));

        return list;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new DynamicListFieldParser();
    }

    /**
     * The table edits the text the cell shows, one item a line ("*" marks a checked item); the
     * text is turned back into the stored list by the field's parser.
     */
    @Override
    @SuppressWarnings("unchecked")
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The cast relies on the base column being a String column that shows getStringValue text.
        FieldTableColumn<String> column = (FieldTableColumn<String>) super.createTableColumn(field, library);
        // The committed text v is parsed into inst by a new DynamicListFieldParser. A
        // FieldParseException is rethrown unchecked.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> {
            try {
                getFieldParser().parse(inst, v, null);
            } catch (IFieldParser.FieldParseException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }));
        return column;
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    /**
     * The JSON keys "t" and "c" are the stored format, so renaming them would stop getItems from
     * reading lists already saved. The setters return this so calls can be chained.
     */
    public static class ListItem implements Serializable {

        @SerializedName("t")
        private String text;
        @SerializedName("c")
        private boolean checked;

        public ListItem(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }

        public String getText() {
            return text;
        }

        public ListItem setText(String text) {
            this.text = text;
            return this;
        }

        public boolean isChecked() {
            return checked;
        }

        public ListItem setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        @Override
        public String toString() {
            // Marks checked items with "*" and unchecked items with "-", followed by a space and
            // the text.
            return (this.checked ? "*" : "-") + " " + this.text;
        }
    }

}
