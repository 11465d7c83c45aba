/*
 * Holds a barcode column's symbology and size, lets the user edit them through a property sheet,
 * stores them as JSON and turns them into a DynamicReports component column. createColumn wraps
 * the data source field in CodeExpression and passes it to createBarcode, which picks the
 * generator from barcodeType. It then fixes the component to the stored width and height and sets
 * the column to the same width. toJson and parseJson use the same three keys, so a saved column
 * comes back with identical settings.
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
import net.sf.dynamicreports.report.builder.component.DimensionComponentBuilder;
import net.sf.dynamicreports.report.builder.expression.AbstractComplexExpression;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.definition.ReportParameters;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.definition.expression.DRIExpression;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * A column drawing the field's text as a barcode of the chosen type and size.
 */
public class BarcodeColumnProperties extends ColumnPropertiesBase {

    public enum BarcodeType {
        CODE_128, CODE_39, EAN_13, UPC_A, QR_CODE, DATA_MATRIX, PDF_417
    }

    /**
     * A new column starts as CODE_128, which is also the branch createBarcode falls back to.
     */
    private BarcodeType barcodeType = BarcodeType.CODE_128;
    /**
     * Both sizes go straight into setFixedDimension, and the width also sets the column width, so
     * the defaults give a 120-wide column with 40-high barcodes.
     */
    private int barcodeWidth = 120;
    private int barcodeHeight = 40;

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public void setBarcodeType(BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    public int getBarcodeWidth() {
        return barcodeWidth;
    }

    public void setBarcodeWidth(int barcodeWidth) {
        this.barcodeWidth = barcodeWidth;
    }

    public int getBarcodeHeight() {
        return barcodeHeight;
    }

    public void setBarcodeHeight(int barcodeHeight) {
        this.barcodeHeight = barcodeHeight;
    }

    @Override
    public Collection<PropertySheet.Item> createPropertySheetItems() {
        // Each string names one of the getter/setter pairs above, so renaming a property means
        // changing its string here as well.
        return Arrays.asList(
                BeanUtils.createBeanProperty(this, "barcodeType", CommonStrings.getString("report.property.barcodeType")),
                BeanUtils.createBeanProperty(this, "barcodeWidth", CommonStrings.getString("report.property.width")),
                BeanUtils.createBeanProperty(this, "barcodeHeight", CommonStrings.getString("report.property.height")));
    }

    @Override
    public ColumnBuilder<?, ?> createColumn(String title, String fieldName, IFieldReportFormatter formatter, StyleBuilder cellStyle) {
        // The field is declared with the formatter's data type, so the expression receives the
        // value exactly as that formatter produced it.
        DimensionComponentBuilder<?, ?> barcode = createBarcode(new CodeExpression(fieldName, formatter.getType()));
        barcode.setFixedDimension(barcodeWidth, barcodeHeight);
        barcode.setStyle(cellStyle);
        // The column is fixed to the barcode's width so that the cell is neither narrower nor
        // wider than the drawn code.
        return DynamicReports.col.componentColumn(title, barcode).setFixedWidth(barcodeWidth);
    }

    private DimensionComponentBuilder<?, ?> createBarcode(DRIExpression<String> code) {
        switch (barcodeType) {
            case CODE_39:
                return DynamicReports.bcode.code39(code);
            case EAN_13:
                return DynamicReports.bcode.ean13(code);
            case UPC_A:
                return DynamicReports.bcode.upca(code);
            case QR_CODE:
                return DynamicReports.bcode.qrCode(code);
            case DATA_MATRIX:
                return DynamicReports.bcode.dataMatrix(code);
            case PDF_417:
                return DynamicReports.bcode.pdf417(code);
            // CODE_128 lands here, and so does any enum constant that has no case of its own.
            default:
                return DynamicReports.bcode.code128(code);
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("barcode_type", barcodeType.name());
        jsonObject.put("barcode_width", barcodeWidth);
        jsonObject.put("barcode_height", barcodeHeight);
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) {
        // The "type" key is read by fromJson, not here. valueOf throws IllegalArgumentException
        // for a name that is not in BarcodeType, and getString and getInt throw JSONException when
        // a key is missing, so all three keys written by toJson must be present.
        barcodeType = BarcodeType.valueOf(jsonObject.getString("barcode_type"));
        barcodeWidth = jsonObject.getInt("barcode_width");
        barcodeHeight = jsonObject.getInt("barcode_height");
    }

    /**
     * The field's text, or null when it is empty so that no barcode is drawn.
     */
    private static class CodeExpression extends AbstractComplexExpression<String> {
        @SuppressWarnings("unchecked")
        CodeExpression(String fieldName, DRIDataType type) {
            addExpression(DynamicReports.field(fieldName, type));
        }

        @Override
        public String evaluate(List<?> values, ReportParameters reportParameters) {
            // Element 0 is the single field added in the constructor. Any value is converted with
            // toString, so an Integer 42 is encoded as the code "42".
            Object code = values.get(0);
            return code != null && StringUtils.isNotEmpty(code.toString()) ? code.toString() : null;
        }
    }
}
