/*
 * Colour field controller that stores a colour as a packed int in the entry field's int content,
 * with null meaning no colour. Values are shown as a "#RRGGBB" label next to a swatch and edited
 * with a ColorPicker, where transparent stands for empty. Imports are parsed with Color.web, and a
 * table column of ColorTableCell commits through a TableUtils handler. Conversions between Color
 * and int all go through ColorUtils.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.ColorTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class ColorFieldController extends FieldControllerBase implements IColoredField, IImportedField {

    @Override
    public String getCode() {
        return "ft_color";
    }

    private String getColorString(int argb){
        // Keeps the low 24 bits, dropping the top byte, and pads to six hex digits: 0xFF336699
        // gives "#336699" and 255 gives "#0000FF".
        return String.format("#%06X", (0xFFFFFF &  argb));
    }

    @Override
    public String getStringValue(EntryField field) {
        // Null content gives a null string rather than a colour text.
        return field.getContent().getIntContent() != null? getColorString(field.getContent().getIntContent()): null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label colorTitleLabel = new Label(getStringValue(field));
        colorTitleLabel.setTextAlignment(TextAlignment.JUSTIFY);
        colorTitleLabel.setStyle("-fx-font-size:14;");

        Rectangle colorRect = new Rectangle();
        // An empty field gives a null fill, so no swatch colour is drawn.
        colorRect.setFill(getColorValue(field));
        colorRect.setWidth(16.0);
        colorRect.setHeight(16.0);

        HBox hBox = new HBox(5,colorRect, colorTitleLabel);
        hBox.setAlignment(Pos.CENTER_LEFT);
        return hBox;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field){
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Color color = getColorValue(field);
        // Transparent stands in for empty, which matches saveCardEdit storing null for
        // transparent.
        ColorPicker colorPicker = new ColorPicker(color != null ? color : Color.TRANSPARENT);
        setEditWidth(field, colorPicker);
        return colorPicker;
    }

    @Override
    public void saveCardEdit(Node edit, EntryField field) {
        ColorPicker colorPicker = (ColorPicker) edit;
        Color color = colorPicker.getValue();
        // Transparent is stored as null, so clearing the colour round-trips; any other colour is
        // packed through ColorUtils.
        field.getContent().setIntContent(color.equals(Color.TRANSPARENT)? null: ColorUtils.colorToInt(color));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty validateProperty) {
        ColorPicker colorPicker = (ColorPicker) node;
        // The validation property stays true while the picker holds anything other than
        // transparent.
        validateProperty.bind(Bindings.notEqual(Color.TRANSPARENT, colorPicker.valueProperty()));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField editedValue, Callback<EntryField, Void> callback){
        ColorPicker colorPicker = (ColorPicker) node;
        // Fires on every value change with the same EntryField; the new colour is not saved here.
        colorPicker.valueProperty().addListener((observableValue, oldColor, newColor) -> {
            callback.call(editedValue);
        });
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Hint, required, unique and readonly only; there is no edit-in-list option.
        FieldPropertiesBuilder propertiesBuilder =  new FieldPropertiesBuilder()
                .addHint(template)
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);

        return propertiesBuilder.build();
    }

    public Color getColorValue(EntryField field){
        return isEmptyValue(field)? null: ColorUtils.colorFromInt(field.getContent().getIntContent());
    }

    @Override
    public int compare(EntryField o1, EntryField o2) {
        // Every pair of values compares as equal.
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.choice.color";
    }

    @Override
    public Integer getColor(EntryField field){
        // The raw packed int, which may be null.
        return field.getContent().getIntContent();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Only strings are applied, parsed by Color.web, such as "#FF0000"; other types are
        // ignored and a malformed string throws IllegalArgumentException.
        if(value instanceof String){
            ((ColorPicker) node).setValue(Color.web(value.toString()));
        }
    }

    @Override
    public IFieldParser getFieldParser(){
        // Null or empty text clears the value, otherwise Color.web parses it, such as "#00FF00";
        // any exception is wrapped in FieldParseException.
        return (IFieldParser) (entryField, value, metaData) -> {
            try {
                if(StringUtils.isEmpty(value)) {
                    entryField.getContent().setIntContent(null);
                } else {
                    Color fxColor = Color.web(value);
                    entryField.getContent().setIntContent(ColorUtils.colorToInt(fxColor));
                }
            } catch (Exception e){
                throw new IFieldParser.FieldParseException(e);
            }
        };
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library){
        FieldTableColumn<Color> column = new FieldTableColumn<>(field);
        column.setCellFactory(param -> new ColorTableCell<>());

        column.setCellValueFactory(
                (Callback<TableColumn.CellDataFeatures<Entry, Color>, ObservableValue<Color>>) param -> {
                // Each row's field is looked up by template UUID and wrapped in a new property, so
                // the cell does not track later model changes.
                EntryField f = param.getValue().getField(field.getUuid());
                return new SimpleObjectProperty(getColorValue(f));
        });

        // On commit, transparent becomes null and any other colour is packed; TableUtils builds
        // the handler for this library and field.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field,  (value, fieldToSet) ->
            fieldToSet.getContent().setIntContent(value.equals(Color.TRANSPARENT) ? null: ColorUtils.colorToInt(value))
        ));

        return column;
    }

}
