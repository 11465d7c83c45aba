/*
 * Shows a colour-code field as a solid box in the report instead of as text. createColumn wraps
 * the field in ColorBoxExpression, which paints a one-pixel image in the decoded colour. The image
 * component then stretches that pixel with FILL_FRAME to the stored width and height. The box size
 * is edited through a property sheet and saved to and restored from JSON under matching keys.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.expression.AbstractComplexExpression;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * A column showing a colour field as a filled box of the given size instead of its colour code.
 */
public class ColorColumnProperties extends ColumnPropertiesBase {
    /**
     * The default box is 32 by 16. Both values go straight into setFixedDimension.
     */
    private int colorWidth = 32;
    private int colorHeight = 16;

    public int getColorWidth() {
        return colorWidth;
    }

    public void setColorWidth(int colorWidth) {
        this.colorWidth = colorWidth;
    }

    public int getColorHeight() {
        return colorHeight;
    }

    public void setColorHeight(int colorHeight) {
        this.colorHeight = colorHeight;
    }

    @Override
    public Collection<PropertySheet.Item> createPropertySheetItems() {
        return Arrays.asList(
                BeanUtils.createBeanProperty(this, "colorWidth", CommonStrings.getString("report.property.width")),
                BeanUtils.createBeanProperty(this, "colorHeight", CommonStrings.getString("report.property.height")));
    }

    @Override
    public ColumnBuilder<?, ?> createColumn(String title, String fieldName, IFieldReportFormatter formatter, StyleBuilder cellStyle) {
        // Unlike the barcode and image columns, no fixed column width is set here, so the report
        // decides the column's width.
        return DynamicReports.col.componentColumn(title,
                DynamicReports.cmp.image(new ColorBoxExpression(fieldName, formatter.getType()))
                        .setFixedDimension(colorWidth, colorHeight)
                        .setImageScale(ImageScale.FILL_FRAME)
                        .setStyle(cellStyle));
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("color_width", colorWidth);
        jsonObject.put("color_height", colorHeight);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) {
        // Both keys are required: getInt throws JSONException when either one is missing.
        colorWidth = jsonObject.getInt("color_width");
        colorHeight = jsonObject.getInt("color_height");
    }

    /**
     * A one-colour image from the field's colour code ("#RRGGBB"), or null when it is empty.
     */
    private static class ColorBoxExpression extends AbstractComplexExpression<Image> {
        @SuppressWarnings("unchecked")
        ColorBoxExpression(String fieldName, DRIDataType type) {
            addExpression(DynamicReports.field(fieldName, type));
        }

        @Override
        public Image evaluate(List<?> values, ReportParameters reportParameters) {
            Object code = values.get(0);
            if (code == null || StringUtils.isEmpty(code.toString())) {
                return null;
            }
            // A single pixel is enough because FILL_FRAME scales it to fill the whole box, for
            // example to 32 by 16 with the defaults.
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            // Color.decode parses the text as a number, so "#FF0000" gives red. Text it cannot
            // parse throws NumberFormatException, which makes the evaluation fail.
            graphics.setColor(Color.decode(code.toString()));
            graphics.fillRect(0, 0, 1, 1);
            // Disposing the graphics context releases it, and the image keeps the pixel already
            // painted.
            graphics.dispose();
            return image;
        }
    }
}
