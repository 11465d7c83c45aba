/*
 * Configures a report column that shows one image from a field holding a list of image URLs.
 * createColumn wraps the field in FirstImageExpression and places the resulting URL in a
 * DynamicReports image component of the stored size. keepAspectRatio chooses how the image is
 * scaled into that box. Width, height and the ratio flag are edited through a property sheet and
 * saved to and read from JSON under matching keys.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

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

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * A column showing the field's first image at a fixed size. Without keeping the aspect ratio the
 * image fills the whole box (the image URL then asks for a cropped image).
 */
public class ImageColumnProperties extends ColumnPropertiesBase {
    /**
     * The default box is 48 by 48, and the width also sets the column width.
     */
    private int imageWidth = 48;
    private int imageHeight = 48;
    /**
     * False by default, so a new column stretches its images to fill the box.
     */
    private boolean keepAspectRatio;

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    @Override
    public Collection<PropertySheet.Item> createPropertySheetItems() {
        return Arrays.asList(
                BeanUtils.createBeanProperty(this, "imageWidth", CommonStrings.getString("report.property.width")),
                BeanUtils.createBeanProperty(this, "imageHeight", CommonStrings.getString("report.property.height")),
                BeanUtils.createBeanProperty(this, "keepAspectRatio", CommonStrings.getString("report.property.keepAspectRatio")));
    }

    @Override
    public ColumnBuilder<?, ?> createColumn(String title, String fieldName, IFieldReportFormatter formatter, StyleBuilder cellStyle) {
        // RETAIN_SHAPE fits the image inside the box and keeps its proportions, so a 200×100 image
        // in a 48×48 box is drawn at 48×24. FILL_FRAME stretches the same image to 48×48.
        return DynamicReports.col.componentColumn(title,
                DynamicReports.cmp.image(new FirstImageExpression(fieldName, formatter.getType()))
                        .setFixedDimension(imageWidth, imageHeight)
                        .setImageScale(keepAspectRatio ? ImageScale.RETAIN_SHAPE : ImageScale.FILL_FRAME)
                        .setStyle(cellStyle))
                .setFixedWidth(imageWidth);
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("image_width", imageWidth);
        jsonObject.put("image_height", imageHeight);
        jsonObject.put("keep_aspect_ratio", keepAspectRatio);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) {
        imageWidth = jsonObject.getInt("image_width");
        imageHeight = jsonObject.getInt("image_height");
        // All three keys are required: getInt and getBoolean throw JSONException when a key is
        // missing or its value has the wrong type.
        keepAspectRatio = jsonObject.getBoolean("keep_aspect_ratio");
    }

    /**
     * The first URL of the field's image list, or null when there is no image.
     */
    private static class FirstImageExpression extends AbstractComplexExpression<String> {
        @SuppressWarnings("unchecked")
        FirstImageExpression(String fieldName, DRIDataType type) {
            addExpression(DynamicReports.field(fieldName, type));
        }

        @Override
        public String evaluate(List<?> values, ReportParameters reportParameters) {
            // The field value must be a List or null. Only element 0 is used and converted with
            // toString, so a field holding two URLs shows just the first one.
            List<?> urls = (List<?>) values.get(0);
            return urls != null && !urls.isEmpty() ? urls.get(0).toString() : null;
        }
    }
}
