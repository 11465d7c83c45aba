/*
 * Supplies image cells as the list of image URLs that the field's ImageFieldController returns for
 * a size pattern chosen from the report's column settings.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class ImageReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // A field whose controller is not an ImageFieldController gives null instead of a failed
        // cast.
        if (! (field.getController() instanceof ImageFieldController))
            return null;

        ImageFieldController ifc = (ImageFieldController)field.getController();

        String sizePattern = null;
        // In table reports the pattern is twice the larger configured side, so height 40 and width
        // 60 give "120", or "96" with no column settings; "-c" is appended unless the aspect ratio
        // is kept, so the default is "96-c". Other templates pass a null pattern.
        if (reportTemplate instanceof TableReportTemplate) {
            ImageColumnProperties columnProperty = ((TableReportTemplate) reportTemplate).getColumnProperty(ImageColumnProperties.class, field.getTemplate(), false);
            if (columnProperty != null) {
                sizePattern = Math.max(columnProperty.getImageHeight(), columnProperty.getImageWidth()) * 2 + "";
            } else {
                sizePattern = "96";
            }
            if (columnProperty == null || !columnProperty.isKeepAspectRatio()) {
                sizePattern += "-c";
            }
        }


        return ifc.getDisplayImageURLs(field, sizePattern);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.listType();
    }
}
