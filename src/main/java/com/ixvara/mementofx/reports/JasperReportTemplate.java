/*
 * Describes a report whose whole layout comes from a user-chosen JasperReports design file, whose
 * path is stored in the template's JSON under "file_path". The data columns are every library
 * field that can hold a value. ReportGenerator asks this template for a builder loaded from that
 * file. It then attaches the data source built by ReportTemplateBase.createDataSource from
 * getReportFieldStream. The config node lets the user edit this same instance.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.controllers.JasperReportConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.exception.DRException;

import org.json.JSONObject;

public class JasperReportTemplate extends ReportTemplateBase {
    private static final Logger log = Logger.getLogger(JasperReportTemplate.class.getName());

    /**
     * Path of the design file handed to setTemplateDesign. It is stored as a property so the
     * config controller can bind to it.
     */
    private SimpleStringProperty templateFile;

    /**
     * Reflection in ReportTemplateBase.fromJson uses this constructor, so templateFile stays null
     * until parseJson runs.
     */
    public JasperReportTemplate() {  }

    public JasperReportTemplate(String title, boolean favorites, String templateFile) {
        super(title, favorites);
        this.templateFile = new SimpleStringProperty(templateFile);
    }

    public SimpleStringProperty templateFileProperty() { return templateFile; }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        FXMLLoaderHelper<JasperReportConfigController> helper = new FXMLLoaderHelper<>("/views/jasper_report.fxml");
        // The controller receives this instance itself, so edits made in the view change this
        // template directly.
        helper.getController().init(scene, library, this);
        return new AnchorPane(helper.getLayout());
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        // The key "file_path" must match the one read back in parseJson.
        jsonObject.put("file_path", templateFile.get());
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(jsonObject);
        // getString throws a JSONException when "file_path" is absent, and that aborts parsing of
        // this template.
        templateFile = new SimpleStringProperty(jsonObject.getString("file_path"));
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        try {
            // The builder is loaded only from the design file; ReportGenerationService sets the
            // data source on it afterwards.
            JasperReportBuilder report = DynamicReports.report().setTemplateDesign(new File(templateFile.get()));
            return report;
        }
        catch (DRException e) {
            log.log(Level.SEVERE, "Can't create report builder", e);
            // Wrapping the checked DRException lets it escape the background task, which moves the
            // service to its failed state.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // Fields are keyed by number, so two fields with the same number make toMap throw
        // IllegalStateException. The returned stream follows the map's order, not the order of
        // getFields.
        Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid())
                .stream()
                    .filter(f -> f.getController().isCanHaveValue())
                    .collect(Collectors.toMap(FieldTemplate::getNumber, f->f));
        return fieldsMap.values().stream();
    }

    @Override
    public String getIconId() {
        return "/images/toolbar/code-16.png";
    }
}
