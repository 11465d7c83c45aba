/*
 * Gives every report template kind its shared identity, JSON persistence and data-source building.
 * Subclasses supply the layout builder, the field list and an icon. toJson writes the simple class
 * name as "type", and fromJson uses it to instantiate the matching subclass in this package by
 * reflection before calling parseJson. createDataSource turns each entry into one row, with one
 * formatted value per field.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

import org.json.JSONObject;

public abstract class ReportTemplateBase {
    private static final Logger log = Logger.getLogger(ReportTemplateBase.class.getName());

    /**
     * A random UUID is assigned when a template is created and restored from JSON when loaded.
     * ReportTemplatesStorage.loadById looks templates up by it.
     */
    String id;
	SimpleStringProperty title;
    SimpleBooleanProperty favorites;

    /**
     * Reflection in fromJson needs this constructor, and it leaves every property null until
     * parseJson fills them.
     */
    public ReportTemplateBase() {
    }

    public ReportTemplateBase(String title, boolean favorites) {
        this.title = new SimpleStringProperty(title);
        this.favorites = new SimpleBooleanProperty(favorites);
        this.id = UUID.randomUUID().toString();
    }

    public SimpleStringProperty titleProperty() { return title; }

    public SimpleBooleanProperty favoritesProperty() { return favorites; }

    public String getTitle() { return title.get(); }

    public boolean isFavorites() { return favorites.get(); }

    public String getId() { return id; }

    public abstract Node createReportConfigNode(LocalLibrary library, Scene scene);

    public abstract JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries);

    public abstract Stream<FieldTemplate> getReportFieldStream(LocalLibrary library);

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("title", title.get());
        jsonObject.put("favorite", favorites.get());
        // Only the simple name is stored, so fromJson can resolve only subclasses placed in this
        // package.
        jsonObject.put("type", this.getClass().getSimpleName());
        return jsonObject;
    }

    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Missing "id", "title" or "favorite" keys make these getters throw JSONException, and
        // that rejects the whole template.
        this.id = jsonObject.getString("id");
        this.title = new SimpleStringProperty(jsonObject.getString("title"));
        this.favorites = new SimpleBooleanProperty(jsonObject.getBoolean("favorite"));
    }

    public static ReportTemplateBase fromJson(JSONObject jsonObject) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String type = (String)jsonObject.get("type");
        // For example, "JasperReportTemplate" resolves to
        // com.ixvara.mementofx.reports.JasperReportTemplate. A class that is not a subclass
        // fails the cast.
        ReportTemplateBase t = (ReportTemplateBase)Class.forName("com.ixvara.mementofx.reports." +type).newInstance();
        // parseJson is dispatched to the subclass, which reads its own keys after the base keys.
        t.parseJson(jsonObject);
        return t;
    }

    public JRDataSource createDataSource(List<FieldTemplate> fields, List<Entry> entries) {
        // Field titles become the data-source column names, which a design file can reference by
        // name.
        List<String> fieldNames = fields.stream().map(FieldTemplate::getTitle).collect(Collectors.toList());
        DRDataSource dataSource = new DRDataSource(fieldNames.toArray(new String[fieldNames.size()]));

        // Each formatter sits at the same index as its field, so values[i] below is formatted by
        // the controller of fields.get(i).
        List<IFieldReportFormatter> fieldFormatters = fields.stream()
                .map(f -> f.getController().getReportFormatter(f))
                .collect(Collectors.toList());

        // Each entry becomes one row. An empty entries list yields a data source with its columns
        // but no rows.
        entries.forEach(e -> {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                EntryField field = e.getField(fields.get(i).getUuid());
                // The formatter receives this template as well as the entry's value for the
                // field's UUID.
                values[i] = fieldFormatters.get(i).format(field, this);
            }
            dataSource.add(values);
        });
        return dataSource;
    }

    public abstract String getIconId();
}
