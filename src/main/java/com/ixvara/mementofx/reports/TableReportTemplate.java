/*
 * Builds a report that prints a library's entries as a table, both as a report on its own and,
 * through createSubreportBuilder, as a subreport inside card reports. addTable creates one column
 * per shown field from the per-field settings in columnPropertiesMap, using type-based defaults
 * where no setting exists. It then adds a group and a sort for each field in groupsFields, and
 * places each AggregationItem as a subtotal at its chosen position. Column settings, group fields
 * and aggregations all refer to fields by number, and getReportFieldStream appends group fields
 * that are not shown, so that the data source still carries their values. toJson and parseJson
 * save and restore all of this together with the style settings.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SimpleReportTableConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.FieldBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.ValueColumnBuilder;
import net.sf.dynamicreports.report.builder.group.GroupBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.builder.subtotal.AggregationSubtotalBuilder;
import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.LineStyle;
import net.sf.dynamicreports.report.constant.SubtotalPosition;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report printing the entries as a table: one column per chosen field, optional grouping by
 * further fields, per-column settings and aggregations (sum, average...) under the columns.
 */
public class TableReportTemplate extends SimpleReportTemplateBase {

    /**
     * Group fields in grouping order. Kept in place (not replaced) because the settings pane edits
     * this list directly.
     */
    private List<Integer> groupsFields = new ArrayList<>();

    /**
     * Column settings keyed by field number.
     */
    private final ObservableMap<Integer, ColumnPropertiesBase> columnPropertiesMap = FXCollections.observableHashMap();

    /**
     * Applied in list order. An item whose field number has no column in the table is skipped when
     * the report is built.
     */
    private final List<AggregationItem> aggregationItems = new ArrayList<>();

    private Font columnTitleFont = Font.font(DEFAULT_FONT_FAMILY, FontWeight.BOLD, 10);
    private Color columnTitleColor = Color.BLACK;
    private Color columnTitleBackground = Color.LIGHTGRAY;
    private LineStyle borderStyle = LineStyle.SOLID;
    private HorizontalTextAlignment horizontalColumnTitleAlignment = HorizontalTextAlignment.CENTER;
    private VerticalTextAlignment verticalColumnTitleAlignment = VerticalTextAlignment.MIDDLE;
    private Font cellFont = Font.font(DEFAULT_FONT_FAMILY, 10);
    private Color cellColor = Color.BLACK;
    private boolean highlightEvenRows = true;
    /**
     * Used only when highlightEvenRows is true.
     */
    private Color evenRowColor = Color.web("#F2F2F2");

    /**
     * Used by fromJson through reflection.
     */
    public TableReportTemplate() {
    }

    public TableReportTemplate(String title, boolean favorites, List<Integer> fields) {
        super(title, favorites, fields);
    }

    /**
     * The fields a new table shows: the visible fields used in the entry title, description or
     * status, in library order. A library without such fields gives all its visible fields that
     * hold a value.
     */
    public static List<FieldTemplate> getDefaultDisplayFields(LocalLibrary library) {
        // Fields are taken in their natural sort order and kept only when they are visible and can
        // hold a value. Example: if A is used in the title, B has no usage and C is used in the
        // status, the result is [A, C]; if none of them had such a usage, it would be [A, B, C].
        final LibraryAccessManager lam = LibraryAccessManager.get(library.getUuid());
        List<FieldTemplate> fields = ModelUtils.getFields(library.getUuid()).stream()
                .sorted()
                .filter(lam::isFieldVisible)
                .filter(t -> t.getController().isCanHaveValue())
                .collect(Collectors.toList());
        List<FieldTemplate> listFields = fields.stream()
                .filter(t -> t.getUsage() == FieldUsage.USAGE_IN_TITLE || t.getUsage() == FieldUsage.USAGE_IN_HINT || t.getUsage() == FieldUsage.USAGE_IN_STATUS)
                .collect(Collectors.toList());
        return listFields.isEmpty() ? fields : listFields;
    }

    /**
     * Returns the list itself, so changes made through it affect the next build and the next
     * toJson.
     */
    public List<Integer> getGroupsFields() {
        return groupsFields;
    }

    public ObservableMap<Integer, ColumnPropertiesBase> getColumnPropertiesMap() {
        return columnPropertiesMap;
    }

    /**
     * The settings of the field's column if they are of the given class. Otherwise null, or with
     * create new default settings of that class, which replace any others for that column.
     */
    public <T extends ColumnPropertiesBase> T getColumnProperty(Class<T> propertiesClass, FieldTemplate template, boolean create) {
        // A missing entry also fails the isInstance test, because isInstance(null) is false.
        // Example: field 3 holds TextColumnProperties and ImageColumnProperties is requested; with
        // create=false the result is null, and with create=true a new default
        // ImageColumnProperties replaces the text settings.
        ColumnPropertiesBase properties = columnPropertiesMap.get(template.getNumber());
        if (propertiesClass.isInstance(properties)) {
            return propertiesClass.cast(properties);
        }
        if (!create) {
            return null;
        }
        try {
            // The settings class needs a no-argument constructor; a reflection failure is rethrown
            // unchecked.
            T newProperties = propertiesClass.getDeclaredConstructor().newInstance();
            columnPropertiesMap.put(template.getNumber(), newProperties);
            return newProperties;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public List<AggregationItem> getAggregationItems() {
        return aggregationItems;
    }

    public Font getColumnTitleFont() {
        return columnTitleFont;
    }

    public void setColumnTitleFont(Font columnTitleFont) {
        this.columnTitleFont = columnTitleFont;
    }

    public Color getColumnTitleColor() {
        return columnTitleColor;
    }

    public void setColumnTitleColor(Color columnTitleColor) {
        this.columnTitleColor = columnTitleColor;
    }

    public Color getColumnTitleBackground() {
        return columnTitleBackground;
    }

    public void setColumnTitleBackground(Color columnTitleBackground) {
        this.columnTitleBackground = columnTitleBackground;
    }

    public LineStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(LineStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public HorizontalTextAlignment getHorizontalColumnTitleAlignment() {
        return horizontalColumnTitleAlignment;
    }

    public void setHorizontalColumnTitleAlignment(HorizontalTextAlignment horizontalColumnTitleAlignment) {
        this.horizontalColumnTitleAlignment = horizontalColumnTitleAlignment;
    }

    public VerticalTextAlignment getVerticalColumnTitleAlignment() {
        return verticalColumnTitleAlignment;
    }

    public void setVerticalColumnTitleAlignment(VerticalTextAlignment verticalColumnTitleAlignment) {
        this.verticalColumnTitleAlignment = verticalColumnTitleAlignment;
    }

    public Font getCellFont() {
        return cellFont;
    }

    public void setCellFont(Font cellFont) {
        this.cellFont = cellFont;
    }

    public Color getCellColor() {
        return cellColor;
    }

    public void setCellColor(Color cellColor) {
        this.cellColor = cellColor;
    }

    public boolean isHighlightEvenRows() {
        return highlightEvenRows;
    }

    public void setHighlightEvenRows(boolean highlightEvenRows) {
        this.highlightEvenRows = highlightEvenRows;
    }

    public Color getEvenRowColor() {
        return evenRowColor;
    }

    public void setEvenRowColor(Color evenRowColor) {
        this.evenRowColor = evenRowColor;
    }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The settings pane is loaded from its FXML view, given this template and wrapped in a new
        // AnchorPane.
        FXMLLoaderHelper<SimpleReportTableConfigController> helper = new FXMLLoaderHelper<>("/views/simple_report_table.fxml");
        helper.getController().init(library, this);
        return new AnchorPane(helper.getLayout());
    }

    /**
     * The shown fields, then the group fields that are not shown, so the data source also holds
     * the values the groups need.
     */
    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // Example: with shown fields [1, 2] and groups [2, 5], the stream holds fields 1, 2 and
        // then 5, and field 5 gets no column.
        List<FieldTemplate> displayFields = super.getReportFieldStream(library).collect(Collectors.toList());
        Set<Integer> displayNumbers = displayFields.stream().map(FieldTemplate::getNumber).collect(Collectors.toSet());
        List<FieldTemplate> groupFields = getGroupFieldTemplates(library).stream()
                .filter(t -> !displayNumbers.contains(t.getNumber()))
                .collect(Collectors.toList());
        return Stream.concat(displayFields.stream(), groupFields.stream());
    }

    private List<FieldTemplate> getGroupFieldTemplates(LocalLibrary library) {
        final LibraryAccessManager lam = LibraryAccessManager.get(library.getUuid());
        // Only visible fields are mapped, so a group number whose field is hidden or gone is
        // dropped below. The remaining groups keep the order of groupsFields.
        final Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid()).stream()
                .filter(lam::isFieldVisible)
                .collect(Collectors.toMap(FieldTemplate::getNumber, f -> f));
        return groupsFields.stream().map(fieldsMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        // The full report gets the base settings and a styled title before the table is added.
        JasperReportBuilder report = super.createReportBuilder(library, entries);
        report.title(DynamicReports.cmp.text(getTitle()).setStyle(createTitleStyle()));
        addTable(report, library);
        return report;
    }

    /**
     * The table without title and page footer, as printed inside another report (the linked
     * entries of a card report).
     */
    JasperReportBuilder createSubreportBuilder(LocalLibrary library) {
        // Starts from a bare report, so none of the settings that the base createReportBuilder
        // applies are present here.
        JasperReportBuilder report = DynamicReports.report();
        addTable(report, library);
        return report;
    }

    @SuppressWarnings("unchecked")
    private void addTable(JasperReportBuilder report, LocalLibrary library) {
        // A 0.5 pen in the chosen line style with padding 2, which serves as the parent of both
        // the cell style and the column title style.
        StyleBuilder borderStyleBuilder = DynamicReports.stl.style()
                .setBorder(DynamicReports.stl.pen(0.5f, borderStyle))
                .setPadding(2);
        StyleBuilder cellStyle = ReportStyleHelper.textStyle(cellFont, cellColor)
                .setParentStyle(borderStyleBuilder);
        StyleBuilder columnTitleStyle = ReportStyleHelper.textStyle(columnTitleFont, columnTitleColor)
                .setParentStyle(borderStyleBuilder)
                .setBackgroundColor(ReportStyleHelper.getAwtColor(columnTitleBackground))
                .setTextAlignment(horizontalColumnTitleAlignment, verticalColumnTitleAlignment);

        report.setColumnTitleStyle(columnTitleStyle);
        // Subtotals use the cell font and colour in bold, without the border style.
        report.setSubtotalStyle(ReportStyleHelper.textStyle(cellFont, cellColor).setBold(true).setPadding(2));
        if (highlightEvenRows) {
            report.highlightDetailEvenRows();
            report.setDetailEvenRowStyle(DynamicReports.stl.simpleStyle().setBackgroundColor(ReportStyleHelper.getAwtColor(evenRowColor)));
        }

        Map<Integer, ColumnBuilder<?, ?>> columns = new HashMap<>();
        Map<Integer, IFieldReportFormatter> formatters = new HashMap<>();
        Map<Integer, String> fieldNames = new HashMap<>();
        // Columns come from the base field stream, which holds only the shown fields, so
        // group-only fields get no column. The three maps are keyed by field number for the
        // grouping and aggregation steps below.
        for (FieldTemplate t : super.getReportFieldStream(library).collect(Collectors.toList())) {
            IFieldReportFormatter formatter = t.getController().getReportFormatter(t);
            ColumnPropertiesBase properties = columnPropertiesMap.get(t.getNumber());
            if (properties == null) {
                properties = createDefaultColumnProperties(t.getController());
            }
            // The field title is passed as both of the first two arguments. Grouping and subtotals
            // on non-value columns also refer to the data source field by the field title.
            ColumnBuilder<?, ?> column = properties.createColumn(t.getTitle(), t.getTitle(), formatter, cellStyle);
            report.addColumn(column);
            columns.put(t.getNumber(), column);
            formatters.put(t.getNumber(), formatter);
            fieldNames.put(t.getNumber(), t.getTitle());
        }

        List<GroupBuilder<?>> groups = new ArrayList<>();
        for (FieldTemplate t : getGroupFieldTemplates(library)) {
            // The column is null for a group field that is not shown. That case, like a non-value
            // column, groups by a data source field named after the field title.
            ColumnBuilder<?, ?> column = columns.get(t.getNumber());
            DRIDataType type = t.getController().getReportFormatter(t).getType();
            GroupBuilder<?> group = column instanceof ValueColumnBuilder
                    ? DynamicReports.grp.group((ValueColumnBuilder<?, ?>) column)
                    : DynamicReports.grp.group(DynamicReports.field(t.getTitle(), type));
            report.groupBy(group);
            groups.add(group);
            // Entries are sorted by the group values, so that each group is printed once.
            if (Comparable.class.isAssignableFrom(type.getValueClass())) {
                report.sortBy(DynamicReports.asc(t.getTitle(), type.getValueClass()));
            }
        }

        for (AggregationItem item : aggregationItems) {
            // Aggregations on fields that are not shown have no column and are skipped.
            ColumnBuilder<?, ?> column = columns.get(item.getFieldNumber());
            if (column == null) {
                continue;
            }
            addSubtotal(report, item, column, fieldNames.get(item.getFieldNumber()), formatters.get(item.getFieldNumber()), groups);
        }
    }

    @SuppressWarnings("unchecked")
    private void addSubtotal(JasperReportBuilder report, AggregationItem item, ColumnBuilder<?, ?> column, String fieldName, IFieldReportFormatter formatter, List<GroupBuilder<?>> groups) {
        // Image, colour and barcode columns have no value of their own: the subtotal then reads
        // the data source field and is printed under the column.
        AggregationSubtotalBuilder<?> subtotal = column instanceof ValueColumnBuilder
                ? DynamicReports.sbt.aggregate((ValueColumnBuilder<?, ?>) column, item.getCalculation())
                : DynamicReports.sbt.aggregate((FieldBuilder<?>) DynamicReports.field(fieldName, formatter.getType()), column, item.getCalculation());
        // The item title is printed as the subtotal label.
        subtotal.setLabel(item.getTitle());
        // Totals other than counts print as the column prints its values.
        if (formatter.getValueFormatter() != null && item.getCalculation() != Calculation.COUNT && item.getCalculation() != Calculation.DISTINCT_COUNT) {
            subtotal.setValueFormatter((DRIValueFormatter) formatter.getValueFormatter());
        }

        // Maps each position onto the builder call that places the subtotal there. GROUP_HEADER
        // and GROUP_FOOTER act as their FIRST_ variants, and every group position moves to the
        // report summary when the table has no groups.
        switch (item.getPosition()) {
            case TITLE:
                report.addSubtotalAtTitle(subtotal);
                break;
            case PAGE_HEADER:
                report.addSubtotalAtPageHeader(subtotal);
                break;
            case PAGE_FOOTER:
                report.addSubtotalAtPageFooter(subtotal);
                break;
            case COLUMN_HEADER:
                report.addSubtotalAtColumnHeader(subtotal);
                break;
            case COLUMN_FOOTER:
                report.addSubtotalAtColumnFooter(subtotal);
                break;
            case LAST_PAGE_FOOTER:
                report.addSubtotalAtLastPageFooter(subtotal);
                break;
            case GROUP_HEADER:
            case FIRST_GROUP_HEADER:
                if (groups.isEmpty()) report.addSubtotalAtSummary(subtotal);
                else report.addSubtotalAtFirstGroupHeader(subtotal);
                break;
            case LAST_GROUP_HEADER:
                if (groups.isEmpty()) report.addSubtotalAtSummary(subtotal);
                else report.addSubtotalAtLastGroupHeader(subtotal);
                break;
            case GROUP_FOOTER:
            case FIRST_GROUP_FOOTER:
                if (groups.isEmpty()) report.addSubtotalAtSummary(subtotal);
                else report.addSubtotalAtFirstGroupFooter(subtotal);
                break;
            case LAST_GROUP_FOOTER:
                if (groups.isEmpty()) report.addSubtotalAtSummary(subtotal);
                else report.addSubtotalAtLastGroupFooter(subtotal);
                break;
            // SUMMARY, and any position not listed above, prints at the end of the report.
            default:
                report.addSubtotalAtSummary(subtotal);
        }
    }

    /**
     * Settings used for a column the user has not set up, by field type, as in the settings pane.
     */
    private static ColumnPropertiesBase createDefaultColumnProperties(FieldControllerBase controller) {
        // Checked in this order, and any other field type gets text column settings.
        if (controller instanceof ImageFieldController) return new ImageColumnProperties();
        else if (controller instanceof ColorFieldController) return new ColorColumnProperties();
        else if (controller instanceof BarcodeFieldController) return new BarcodeColumnProperties();
        return new TextColumnProperties();
    }

    @Override
    public String getIconId() {
        // Classpath path of the icon for this report type.
        return "/images/toolbar/table-16.png";
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        // The group field numbers, in grouping order.
        jsonObject.put("groups", (Object) groupsFields);

        JSONObject columnProperties = new JSONObject();
        // JSON object keys are strings, so field numbers are written with String.valueOf and read
        // back with Integer.valueOf.
        columnPropertiesMap.forEach((n, p) -> columnProperties.put(String.valueOf(n), p.toJson()));
        jsonObject.put("column_properties", columnProperties);

        JSONArray aggregations = new JSONArray();
        // Aggregations are written as an array so that their order is kept.
        aggregationItems.forEach(a -> aggregations.put(a.toJson()));
        jsonObject.put("aggregations", aggregations);

        jsonObject.put("column_title_font", JsonUtils.fontToJson(columnTitleFont));
        jsonObject.put("column_title_color", ColorUtils.colorToInt(columnTitleColor));
        jsonObject.put("column_title_background", ColorUtils.colorToInt(columnTitleBackground));
        jsonObject.put("border_style", borderStyle.name());
        jsonObject.put("column_title_horizontal_alignment", horizontalColumnTitleAlignment.name());
        jsonObject.put("column_title_vertical_alignment", verticalColumnTitleAlignment.name());
        jsonObject.put("cell_font", JsonUtils.fontToJson(cellFont));
        jsonObject.put("cell_color", ColorUtils.colorToInt(cellColor));
        jsonObject.put("highlight_even_rows", highlightEvenRows);
        jsonObject.put("even_row_color", ColorUtils.colorToInt(evenRowColor));
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        super.parseJson(jsonObject);
        // groupsFields is given a new list before the stored numbers are added to it.
        groupsFields = new ArrayList<>();
        JsonUtils.jsonArrayToIntArray(jsonObject.getJSONArray("groups"), groupsFields);

        JSONObject columnProperties = jsonObject.getJSONObject("column_properties");
        for (String key : columnProperties.keySet()) {
            try {
                // A key that is not a number throws NumberFormatException. A reflection failure
                // while restoring the settings is rethrown as ClassNotFoundException to fit the
                // method's throws clause.
                columnPropertiesMap.put(Integer.valueOf(key), ColumnPropertiesBase.fromJson(columnProperties.getJSONObject(key)));
            } catch (ReflectiveOperationException e) {
                throw new ClassNotFoundException("Unknown column properties", e);
            }
        }

        JSONArray aggregations = jsonObject.getJSONArray("aggregations");
        for (int i = 0; i < aggregations.length(); i++) {
            // Items are appended to the existing final list.
            aggregationItems.add(AggregationItem.fromJson(aggregations.getJSONObject(i)));
        }

        columnTitleFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("column_title_font"));
        columnTitleColor = ColorUtils.colorFromInt(jsonObject.getInt("column_title_color"));
        columnTitleBackground = ColorUtils.colorFromInt(jsonObject.getInt("column_title_background"));
        borderStyle = LineStyle.valueOf(jsonObject.getString("border_style"));
        horizontalColumnTitleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("column_title_horizontal_alignment"));
        verticalColumnTitleAlignment = VerticalTextAlignment.valueOf(jsonObject.getString("column_title_vertical_alignment"));
        cellFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("cell_font"));
        cellColor = ColorUtils.colorFromInt(jsonObject.getInt("cell_color"));
        highlightEvenRows = jsonObject.getBoolean("highlight_even_rows");
        evenRowColor = ColorUtils.colorFromInt(jsonObject.getInt("even_row_color"));
    }

    /**
     * One calculation over a column's values (sum, average...), printed with a label at the chosen
     * place of the report.
     */
    public static class AggregationItem {
        /**
         * The field number cannot change after construction, and the title has no setter.
         */
        private final int fieldNumber;
        private String title;
        private Calculation calculation;
        private SubtotalPosition position;

        public AggregationItem(int fieldNumber, String title, Calculation calculation, SubtotalPosition position) {
            this.fieldNumber = fieldNumber;
            this.title = title;
            this.calculation = calculation;
            this.position = position;
        }

        public int getFieldNumber() {
            return fieldNumber;
        }

        public String getTitle() {
            return title;
        }

        public Calculation getCalculation() {
            return calculation;
        }

        public void setCalculation(Calculation calculation) {
            this.calculation = calculation;
        }

        public SubtotalPosition getPosition() {
            return position;
        }

        public void setPosition(SubtotalPosition position) {
            this.position = position;
        }

        JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            // The keys match those read by fromJson, with the calculation and the position stored
            // by enum name.
            jsonObject.put("field", fieldNumber);
            jsonObject.put("title", title);
            jsonObject.put("calculation", calculation.name());
            jsonObject.put("position", position.name());
            return jsonObject;
        }

        static AggregationItem fromJson(JSONObject jsonObject) {
            // valueOf throws IllegalArgumentException when a stored calculation or position name
            // is not one of the enum's constants.
            return new AggregationItem(jsonObject.getInt("field"), jsonObject.getString("title"),
                    Calculation.valueOf(jsonObject.getString("calculation")),
                    SubtotalPosition.valueOf(jsonObject.getString("position")));
        }
    }
}
