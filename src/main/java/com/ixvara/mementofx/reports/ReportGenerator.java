/*
 * Runs report generation off the JavaFX thread and shows the outcome. generateReport wraps the
 * library, template and entries in a ReportGenerationService and shows a progress dialog bound to
 * it. It then starts the service and registers success and failure handlers. The background task
 * sets number and date defaults, runs the script calculations over the entries, builds the report
 * and fills it into a JasperPrint. On success the print opens in a JasperViewer; on failure an
 * error dialog is shown.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import org.controlsfx.dialog.ProgressDialog;

public class ReportGenerator {
    private static final Logger log = Logger.getLogger(ReportGenerator.class.getName());

    public static void generateReport(final LocalLibrary library,
                                      final ReportTemplateBase reportTemplate,
                                      final List<Entry> entries) {

        // A JavaFX Service has to be created and started on the FX application thread, so
        // generateReport must be called from that thread.
        ReportGenerationService reportGenerationService = new ReportGenerationService(library, reportTemplate, entries);

        // The dialog is bound to the service before it starts, so its progress and message track
        // the task from the first update.
        showProgressDialog(reportGenerationService);

        reportGenerationService.start();

        // Service event handlers run on the FX application thread.
        reportGenerationService.setOnSucceeded(event -> {
            showReport(reportGenerationService);
        });
        reportGenerationService.setOnFailed(event -> {
            Platform.runLater(() -> showErrorDialog(reportTemplate, reportGenerationService));
        });
    }

    private static void showErrorDialog(ReportTemplateBase reportTemplate, ReportGenerationService reportGenerationService) {
        Throwable exception = reportGenerationService.getException();
        log.log(Level.WARNING, "Can't generate report", exception);

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, reportTemplate.getTitle());
        String errorText = exception.getMessage();
        // A generation that fails with a wrapped OutOfMemoryError shows the localized
        // out-of-memory text instead of the wrapper's message.
        if (exception.getCause() instanceof OutOfMemoryError) {
            errorText = CommonStrings.getString("report.out_memory");
        }
        alert.setContentText(CommonStrings.getString("report.error") + "\n" + errorText);
        // A null header leaves only the graphic and the content text in the alert.
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private static void showProgressDialog(ReportGenerationService reportGenerationService) {
        ProgressDialog progressDialog = new ProgressDialog(reportGenerationService);
        progressDialog.setHeaderText(null);
        progressDialog.show();
        ImageView imageView = new ImageView("/images/libs_icons/field_business_flat/report.png");
        // The icon is scaled to 86 pixels high, and the width follows its aspect ratio.
        imageView.setFitHeight(86);
        imageView.setPreserveRatio(true);
        progressDialog.getDialogPane().setGraphic(imageView);
    }

    public static void showReport(ReportGenerationService reportGenerationService) {
        Platform.runLater(() -> {
            // The false argument is isExitOnClose, so closing the viewer window does not exit the
            // application.
            JasperViewer.viewReport(reportGenerationService.getValue(), false, Locale.getDefault());
        });
    }

    public static PageType getDefaultPageType() {
        String defaultCountry = Locale.getDefault().getCountry();
        // A country of "US" or "CA" gives LETTER; any other country gives A4, for example "GB" or
        // an empty country code.
        return defaultCountry != null
                && (defaultCountry.equals(Locale.US.getCountry()) || defaultCountry.equals(Locale.CANADA.getCountry()))
                ? PageType.LETTER : PageType.A4;
    }

    public static class ReportGenerationService extends Service<JasperPrint> {

        /**
         * The task reads these fields, so a restart of the service reuses the same library,
         * template and entries.
         */
        LocalLibrary library;
        ReportTemplateBase reportTemplate;
        List<Entry> entries;

        public ReportGenerationService(LocalLibrary library,
                                       ReportTemplateBase reportTemplate, List<Entry> entries) {
            this.library = library;
            this.reportTemplate = reportTemplate;
            this.entries = entries;
        }

        @Override
        protected Task<JasperPrint> createTask() {

            return new Task<JasperPrint>() {

                @Override
                protected JasperPrint call() throws Exception {
                    // This message is what the bound progress dialog displays.
                    this.updateMessage(CommonStrings.getString("report.generation"));

                    // The default patterns must be set before the report is built, because the
                    // builder takes its date and number formats from them.
                    ReportStyleHelper.initDefaults();

                    ScriptHelper scriptHelper = new ScriptHelper();
                    // The script calculation runs over the entries first, so the rows built below
                    // reflect its results.
                    scriptHelper.calc(entries);

                    JasperReportBuilder report = reportTemplate.createReportBuilder(library, entries);
                    // The same ordered field list supplies both the column names and the
                    // formatters, so column i always holds field i.
                    report.setDataSource(reportTemplate.createDataSource(
                            reportTemplate.getReportFieldStream(library)
                                    .collect(Collectors.toList()),
                            entries));
                    return report.toJasperPrint();
                }
            };
        }
    }
}
