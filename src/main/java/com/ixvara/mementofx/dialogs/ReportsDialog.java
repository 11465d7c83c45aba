/*
 * Manages one library's report templates and prints reports for the given entries. Templates are
 * loaded from per-library storage into the controller. Print builds a report from the selected
 * template and keeps the dialog open. Save, which is the relabelled OK button, writes the
 * templates back to storage. Closing the window with unsaved changes asks whether to save. In lite
 * mode, Save is disabled and the close check is skipped.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ReportsController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.ReportGenerator;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class ReportsDialog extends DialogFXMLBase<ButtonType, ReportsController> {

    /**
     * Keyed by the library's UUID. The first load, every save and the unsaved-changes check
     * through isEquals all use this one instance.
     */
    private ReportTemplatesStorage templatesStorage;

    public ReportsDialog(LocalLibrary library, List<Entry> entries) {
        super("/views/reports.fxml");
        setTitle(CommonStrings.getString("report_templates") + " - " + library.getTitle());
        UIUtils.setDialogIcon(this, "/images/toolbar/print-16.png");

        templatesStorage = new ReportTemplatesStorage(library.getUuid());
        getController().init(this, library, templatesStorage.load());

        // The label comes from CommonStrings. Its action is taken over by the event filter below.
        ButtonType printButton = new ButtonType(CommonStrings.getString("print"), ButtonBar.ButtonData.OK_DONE);

        getDialogPane().getButtonTypes().addAll(printButton, ButtonType.OK, ButtonType.CANCEL);

        Node printButtonNode = getDialogPane().lookupButton(printButton);
        // Consuming the action keeps the dialog open after printing, so more than one report can
        // be printed in one session.
        printButtonNode.addEventFilter(ActionEvent.ACTION, ae -> {
            generateReport(library, entries);
            ae.consume();
        });

        Button saveButton = ((Button) getDialogPane().lookupButton(ButtonType.OK));
        saveButton.setText(CommonStrings.getString("save"));
        // This filter does not consume the event, so Save writes the templates and then closes the
        // dialog as OK normally would.
        saveButton.addEventFilter(ActionEvent.ACTION, ae -> {
            saveReportTemplates();
        });
        saveButton.setDisable(MementoApp.app.isLite());

        // If the user cancels in SaveChangesDialog, this close event is consumed and the window
        // stays open. Choosing Yes saves before the close goes ahead.
        getDialogPane().getScene().getWindow().setOnCloseRequest(event -> {
            if (MementoApp.app.isLite()) {
                return;
            }

            if (!templatesStorage.isEquals(getController().getReports())) {
                SaveChangesDialog.show(event, this::saveReportTemplates);
            }
        });

        UIUtils.createHelpButton(this, "overview-3", ButtonBar.ButtonData.LEFT);
    }

    private void generateReport(LocalLibrary library, List<Entry> entries) {
        // Uses the template currently selected in the controller, read through get().
        ReportGenerator.generateReport(library, getController().getSelectedTemplate().get(), entries);
    }

    private void saveReportTemplates() {
        templatesStorage.save(getController().getReports());
    }
}
