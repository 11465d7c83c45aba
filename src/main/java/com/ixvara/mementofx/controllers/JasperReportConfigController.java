/*
 * Edits a Jasper report template's title, favorites flag and template file path by binding the
 * controls two-way to the template's properties, so edits reach the template with no separate save
 * step. init must run before onChangeFilePath, because the file chooser is owned by the stored
 * scene's window.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.JasperReportTemplate;
import com.ixvara.mementofx.reports.JasperTemplateHelper;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class JasperReportConfigController extends AnchorPane {


    public TextField reportName;
    public CheckBox reportFavorites;
    public TextField filePath;

    private Scene scene;


    public JasperReportConfigController() {
    }

    public void init(Scene scene, LocalLibrary library, JasperReportTemplate reportTemplate) {
        reportName.textProperty().bindBidirectional(reportTemplate.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional(reportTemplate.favoritesProperty());
        filePath.textProperty().bindBidirectional(reportTemplate.templateFileProperty());

        this.scene = scene;
    }

    public void onChangeFilePath(ActionEvent actionEvent) {
        File file = JasperTemplateHelper.showChooserTemplateDialog(scene.getWindow());
        if (file != null) {
            // Setting the text flows through the binding into the template's file property; a
            // cancelled chooser returns null and leaves the path unchanged.
            filePath.setText(file.getPath());
        }
    }
}
