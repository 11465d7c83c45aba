/*
 * Describes one report column that shows a field's value as text and turns that description into a
 * DynamicReports column. The property sheet edits the five style values through their bean getters
 * and setters. createColumn reads those values each time it is called, so edits apply to the next
 * report built. toJson and parseJson store and restore the same values under matching keys on top
 * of the base class's JSON.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.reports.ReportStyleHelper;
import com.ixvara.mementofx.reports.SimpleReportTemplateBase;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collection;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * A column showing the field's value as text, with its own font, colours, alignment and width
 * (0 means the width is shared out automatically).
 */
public class TextColumnProperties extends ColumnPropertiesBase {
    /**
     * Used until the user picks another font or parseJson replaces it.
     */
    private Font font = Font.font(SimpleReportTemplateBase.DEFAULT_FONT_FAMILY, 10);
    private Color color = Color.BLACK;
    private Color background = Color.WHITE;
    private HorizontalTextAlignment horizontalAlignment = HorizontalTextAlignment.LEFT;
    private int width;

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public HorizontalTextAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalTextAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public Collection<PropertySheet.Item> createPropertySheetItems() {
        // Each property name must match a getter and setter pair of this class, for example
        // "horizontalAlignment" for getHorizontalAlignment and setHorizontalAlignment.
        return Arrays.asList(
                BeanUtils.createBeanProperty(this, "font", CommonStrings.getString("report.property.font")),
                BeanUtils.createBeanProperty(this, "color", CommonStrings.getString("report.property.color")),
                BeanUtils.createBeanProperty(this, "background", CommonStrings.getString("report.property.background")),
                BeanUtils.createBeanProperty(this, "horizontalAlignment", CommonStrings.getString("report.property.horizontalAlignment")),
                BeanUtils.createBeanProperty(this, "width", CommonStrings.getString("report.property.width")));
    }

    @Override
    @SuppressWarnings("unchecked")
    public ColumnBuilder<?, ?> createColumn(String title, String fieldName, IFieldReportFormatter formatter, StyleBuilder cellStyle) {
        // cellStyle is the parent, so any attribute not set here is inherited from the report's
        // cell style. The JavaFX background colour is converted because the report style takes an
        // AWT colour.
        StyleBuilder style = ReportStyleHelper.textStyle(font, color)
                .setParentStyle(cellStyle)
                .setBackgroundColor(ReportStyleHelper.getAwtColor(background))
                .setHorizontalTextAlignment(horizontalAlignment);
        // The formatter runs after this column's own settings, so whatever it changes overrides
        // them.
        formatter.customizeValueStyle(style);

        // The column builder is raw, which is why the method suppresses unchecked warnings. The
        // value type comes from the formatter.
        TextColumnBuilder column = DynamicReports.col.column(title, fieldName, formatter.getType());
        column.setStyle(style);
        // When the formatter gives no value formatter, the column keeps its default rendering of
        // the value.
        DRIValueFormatter valueFormatter = formatter.getValueFormatter();
        if (valueFormatter != null) {
            column.setValueFormatter(valueFormatter);
        }
        // A width of 0 or less is never set as fixed, so the column shares the free width with
        // other columns.
        if (width > 0) {
            column.setFixedWidth(width);
        }
        return column;
    }

    @Override
    public JSONObject toJson() {
        // The keys written here must stay the same as the ones parseJson reads.
        JSONObject jsonObject = super.toJson();
        jsonObject.put("font", JsonUtils.fontToJson(font));
        jsonObject.put("color", ColorUtils.colorToInt(color));
        jsonObject.put("background", ColorUtils.colorToInt(background));
        jsonObject.put("horizontal_alignment", horizontalAlignment.name());
        jsonObject.put("width", width);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) {
        // Every key is required. org.json throws when a key is missing, and valueOf throws for an
        // alignment name that is not a HorizontalTextAlignment constant.
        font = JsonUtils.jsonToFont(jsonObject.getJSONObject("font"));
        color = ColorUtils.colorFromInt(jsonObject.getInt("color"));
        background = ColorUtils.colorFromInt(jsonObject.getInt("background"));
        horizontalAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("horizontal_alignment"));
        width = jsonObject.getInt("width");
    }
}
