/*
 * Defines how a column's settings survive a save and load. toJson writes the simple class name
 * under "type" and each subclass adds its own keys. fromJson then loads the class with that name,
 * creates it with its no-argument constructor and lets its parseJson read those keys back.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;

import java.util.Collection;

import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

/**
 * Per-column settings of a table report. Each kind of column (text, image, colour, barcode) has
 * its own subclass, which edits its settings through bean properties, builds the report column
 * and is stored as JSON. Subclasses need a public no-argument constructor and must live in this
 * package, because the stored type is the simple class name.
 */
public abstract class ColumnPropertiesBase {

    /**
     * The items edit this object's own fields, so a change shows up in the next createColumn and
     * toJson call.
     */
    public abstract Collection<PropertySheet.Item> createPropertySheetItems();

    /**
     * Builds the column showing the data source field fieldName, whose values come from
     * formatter. cellStyle is the report's cell style, which the column's style extends.
     */
    public abstract ColumnBuilder<?, ?> createColumn(String title, String fieldName, IFieldReportFormatter formatter, StyleBuilder cellStyle);

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", getClass().getSimpleName());
        return jsonObject;
    }

    protected abstract void parseJson(JSONObject jsonObject);

    public static ColumnPropertiesBase fromJson(JSONObject jsonObject) throws ReflectiveOperationException {
        // An unknown type name throws ClassNotFoundException, and a class without a no-argument
        // constructor throws NoSuchMethodException. A class that is not a ColumnPropertiesBase
        // fails the cast with ClassCastException.
        ColumnPropertiesBase properties = (ColumnPropertiesBase) Class.forName("com.ixvara.mementofx.reports.styles." + jsonObject.getString("type"))
                .getDeclaredConstructor().newInstance();
        // parseJson runs only after construction, so the stored values overwrite the field
        // defaults set by the constructor.
        properties.parseJson(jsonObject);
        return properties;
    }
}
