/*
 * Opens a JavaFX file chooser limited to .jrxml files, starting in the user's home directory, and
 * returns the file the user picks as a Jasper report design.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.resources.CommonStrings;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Picks the JasperReports design file (.jrxml) of a Jasper report template.
 */
public class JasperTemplateHelper {

    /**
     * Returns null when the user cancels the chooser.
     */
    public static File showChooserTemplateDialog(Window window) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("report.jasper.select_template"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("JasperReports", "*.jrxml")
        );
        return fileChooser.showOpenDialog(window);
    }
}
