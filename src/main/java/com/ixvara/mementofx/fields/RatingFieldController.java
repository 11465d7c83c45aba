/*
 * Integer rating field shown with the ControlsFX Rating control. The rating is kept in the entry's
 * int content, while the maximum star count is kept in the template's real content. Card edit and
 * view both wrap the Rating in a VBox, and getRatingNode unwraps its first child; validation,
 * saving, change listening and setCardEditValue all rely on that layout. The same int content
 * drives sorting, number filtering, script values, CSV import through IntFieldParser, int report
 * formatting and the editable table column.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.RatingTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.Rating;
import org.mozilla.javascript.Scriptable;

public class RatingFieldController extends FieldControllerBase implements IFieldDoubleValue, ICalcValue, IImportedField, IValidatedField {
    public static final int DEFAULT_MAX_RATING = 5;

    @Override
    public String getTitle() {
        return "field.type.rating";
    }

    @Override
    public String getCode() {
        return "ft_rating";
    }

    public int getMaxRating(FieldTemplate template) {
        // Null, zero or negative values fall back to the default, e.g. 7.0 gives 7 and 0.0 gives
        // 5.
        Double value = template.getContent().getRealContent();
        return value != null && value.intValue() > 0 ? value.intValue() : DEFAULT_MAX_RATING;
    }

    public void setMaxRating(FieldTemplate template, int maxRating) {
        // The maximum is stored as a double in the template's real content and read back truncated
        // by getMaxRating.
        template.getContent().setRealContent(Integer.valueOf(maxRating).doubleValue());
    }

    @Override
    public String getStringValue(EntryField field) {
        Integer rating = field.getContent().getIntContent();
        // Returns an empty string when no rating is stored, so an unset rating and a rating of 0
        // read differently as text.
        return rating != null ? String.valueOf(rating) : "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    private int getRating(EntryField field) {
        // A missing rating counts as 0 for display and numeric use.
        return field.getContent().getIntContent() != null ? field.getContent().getIntContent() : 0;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));
        // Disabled so the card view cannot change the rating.
        ratingNode.setDisable(true);
        return new VBox(ratingNode);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        return new VBox(new Rating(getMaxRating(field.getTemplate()), getRating(field)));
    }

    @Override
    public Control getControlForValidationDecorator(Node editNode) {
        return getRatingNode(editNode);
    }

    @Override
    public void saveCardEdit(Node editNode, EntryField field) {
        // The Rating control reports a double; the cast truncates any fraction.
        field.getContent().setIntContent((int) getRatingNode(editNode).getRating());
    }

    @Override
    public boolean bindEditValidator(Node editNode, BooleanProperty valid) {
        // Zero stars counts as invalid, so a rating is required before the edit is valid.
        valid.bind(getRatingNode(editNode).ratingProperty().greaterThan(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node editNode, EntryField field, Callback<EntryField, Void> valueChangeListener) {
        getRatingNode(editNode).ratingProperty().addListener((observable, oldValue, newValue) -> valueChangeListener.call(field));
    }

    private Rating getRatingNode(Node editNode) {
        // Assumes the VBox layout built by createCardEdit, with the Rating as its first child.
        return (Rating)((VBox)editNode).getChildren().get(0);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        Rating rating = new Rating(getMaxRating(field.getTemplate()), getRating(field));
        rating.setDisable(true);
        // setAll replaces the control's existing style classes instead of adding to them.
        rating.getStyleClass().setAll("small_rating");
        return rating;
    }

    @Override
    public int compare(EntryField v1, EntryField v2) {
        // ObjectUtils.compare puts null before any value, so unrated entries sort first in
        // ascending order.
        return ObjectUtils.compare(v1.getContent().getIntContent(), v2.getContent().getIntContent());
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // An unrated entry gives 0.0 here, even though isEmptyValue reports it as empty.
        return Double.valueOf(getRating(field));
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate field) {
        return DecimalFormat.getIntegerInstance();
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate field) {
        FieldContent content = new FieldContent();
        // New entries start from the template's int content, which serves as the default value and
        // may be null.
        content.setIntContent(field.getContent().getIntContent());
        return content;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return getDoubleValue(field);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate field, ILibraryFieldsGetter libraryFieldsGetter) {
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem("maxRating", Integer.class, getMaxRating(field),
                                            o -> setMaxRating(field, (Integer) o), FXCollections.observableArrayList(IntStream.range(2, 11).boxed().collect(Collectors.toList())), new IntegerStringConverter()))
                .add(new SingleChoiceFieldPropertyItem("defaultValue", Integer.class, field.getContent().getIntContent(),
                                            o -> field.getContent().setIntContent((Integer) o), FXCollections.observableArrayList(IntStream.range(0, 11).boxed().collect(Collectors.toList())), new IntegerStringConverter()))
                .addRequired(field).addUnique(field).addReadonly(field);
        addValidationProperty(builder, field);
        return builder.build();
    }

    public TemplateContent createDefaultTemplateContent(String valueUUID) {
        TemplateContent content =  super.createDefaultTemplateContent(valueUUID);
        // New templates start with a default rating of 0.
        content.setIntContent(0);
        return content;
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        super.setCardEditValue(field, editNode, value);
        if (value != null) {
            // Numbers are truncated to int, and other values are parsed as text with a fallback of
            // 0, e.g. "4" gives 4 and "abc" gives 0.
            getRatingNode(editNode).setRating(value instanceof Number ? ((Number)value).intValue() :
                                              NumberUtils.toInt(value.toString(), 0));
        } else {
            getRatingNode(editNode).setRating(0);
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate field) {
        return new IntReportFormatter();
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase controller) {
        // Only number, rating and script controllers are accepted as sources for copying values
        // into this field.
        return controller instanceof NumberFieldController
            || controller instanceof RatingFieldController
            || controller instanceof ScriptFieldControllerBase;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(given -> {
            // The property starts from the current rating, or 0 when unset. A change made through
            // RatingTableCell triggers the listener, which writes the int part back to the entry
            // content.
            SimpleDoubleProperty property = new SimpleDoubleProperty(getRating(given.getValue().getField(field.getUuid())) );
            property.addListener(TableUtils.createOnChangeListener(library, given, field, (v,inst) -> inst.getContent().setIntContent(v.intValue())));
            return property;
        });
        // The maximum is read from the template each time a cell is created.
        column.setCellFactory(given -> new RatingTableCell<>(getMaxRating(field)));
        return column;
    }
}
