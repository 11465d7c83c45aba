/*
 * Edits a library's list of report templates inside a dialog. The list shows each template with
 * its live title and icon, and selecting one replaces the options pane with that template's config
 * node. The add actions create table, card or imported Jasper templates named by getNextReportName
 * and select them; copy clones through JSON, and delete asks for confirmation first. The caller
 * reads the result through getReports, which is the list view's own item list, and can follow the
 * selection through getSelectedTemplate. init must run once before any action.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.reports.CardReportTemplate;
import com.ixvara.mementofx.reports.JasperReportTemplate;
import com.ixvara.mementofx.reports.JasperTemplateHelper;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ReportsController extends BorderPane {
    public ListView<ReportTemplateBase>   reportsList;
    public StackPane  reportOptionsContainer;
    public Button     upReportButton;
    public Button     downReportButton;
    public Button     deleteReportButton;
    public Button     copyReportButton;
    public Label     freeLimitLabel;
    private LocalLibrary library;
    private Dialog dialog;

    public ReportsController() {
    }

    public void init(Dialog dialog, LocalLibrary library, List<ReportTemplateBase> templates) {
        this.library = library;
        this.dialog = dialog;

        reportsList.setCellFactory(listView -> new ReportListItemCell());
        reportsList.getItems().addAll(templates);

        reportsList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // The pane is cleared first, so a null selection leaves it empty.
            reportOptionsContainer.getChildren().clear();
            if(newValue != null){
                reportOptionsContainer.getChildren().setAll(newValue.createReportConfigNode(library, dialog.getDialogPane().getScene()));
            }
        });
        // Selecting the first report fires the listener above, so the options pane is already
        // filled when the dialog opens.
        if(templates.size() > 0) reportsList.getSelectionModel().select(0);

        BindingUtils.bindingMoveButtonsToList(upReportButton, downReportButton, reportsList);

        // Delete and copy act on the selected item, and their handlers rely on these bindings to
        // keep them disabled when nothing is selected.
        deleteReportButton.disableProperty().bind(Bindings.isNull(reportsList.getSelectionModel().selectedItemProperty()));
        copyReportButton.disableProperty().bind(Bindings.isNull(reportsList.getSelectionModel().selectedItemProperty()));

        // The lite flag is read once into a constant property, so the label shows only in lite
        // mode and only while at least one report exists.
        freeLimitLabel.visibleProperty().bind(Bindings.and(new SimpleBooleanProperty(MementoApp.app.isLite()), Bindings.isNotEmpty(reportsList.getItems())));
        freeLimitLabel.managedProperty().bind(freeLimitLabel.visibleProperty());
    }

    public void onDeleteReportButton(ActionEvent actionEvent) {
        ReportTemplateBase selectedItem = reportsList.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("report.delete.confirmation"), selectedItem.getTitle()));

        if(alert.showAndWait().get() == ButtonType.OK){
            reportsList.getItems().remove(selectedItem);
        }
    }

    public void onAddSimpleReportTableButton(ActionEvent actionEvent) {
        ReportTemplateBase reportItem = new TableReportTemplate(getNextReportName(), false, getDisplayFieldNumbers());
        addReport(reportItem);
    }

    /**
     * Counts up from size + 1 until it reaches an unused "Report N" title. Example: titles "Report
     * 1" and "Report 3" give a start of 3; "Report 3" is taken, so "Report 4" is returned.
     */
    private String getNextReportName() {
        Set<String> names = reportsList.getItems().stream().map(ReportTemplateBase::getTitle).collect(Collectors.toSet());

        int index = reportsList.getItems().size() + 1;
        String name;
        do {
            name = "Report " + index++;
        }
        while(names.contains(name));

        return name;
    }

    private List<Integer> getDisplayFieldNumbers() {
        return TableReportTemplate.getDefaultDisplayFields(library).stream().map(FieldTemplate::getNumber).collect(Collectors.toList());
    }

    private List<Integer> getAllFieldNumbers() {
        // Fields come in their natural sort order, and only those whose controller can hold a
        // value are kept, so card reports list every value field, while table reports use the
        // library's default display fields.
        return ModelUtils.getFields(library.getUuid()).stream().sorted().filter(t -> t.getController().isCanHaveValue()).map(FieldTemplate::getNumber).collect(Collectors.toList());
    }

    public void onAddSimpleReportCardsButton(ActionEvent actionEvent) {
        ReportTemplateBase reportItem = new CardReportTemplate(getNextReportName(), false, getAllFieldNumbers());
        addReport(reportItem);
    }

    private void addReport(ReportTemplateBase reportItem) {
        reportsList.getItems().add(reportItem);
        reportsList.getSelectionModel().select(reportItem);
    }

    public void onAddJasperReportImportButton(ActionEvent actionEvent) {
        File file = JasperTemplateHelper.showChooserTemplateDialog(dialog.getDialogPane().getScene().getWindow());
        // A null file means the chooser was cancelled, and nothing is added.
        if (file != null) {
            JasperReportTemplate reportItem = new JasperReportTemplate(getNextReportName(), false, file.getPath());
            addReport(reportItem);
        }
    }

    public void onCopyReportButton(ActionEvent actionEvent) {
        try {
            // Serializing to JSON and parsing it back builds a new template object from the
            // selected one's serialized form; any failure is rethrown unchecked.
            ReportTemplateBase copyItem = ReportTemplateBase.fromJson(new JSONObject(reportsList.getSelectionModel().getSelectedItem().toJson().toString()));
            copyItem.titleProperty().set(copyItem.getTitle() + " " + CommonStrings.getString("copy_item_postfix"));
            addReport(copyItem);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ReadOnlyObjectProperty<ReportTemplateBase> getSelectedTemplate() {
        return reportsList.getSelectionModel().selectedItemProperty();
    }

    public List<ReportTemplateBase> getReports() {
        // This is the live item list, so the caller sees every addition, deletion and move-button
        // reorder.
        return reportsList.getItems();
    }

    /**
     * Cells are reused across items, so the previous title binding is dropped before a new one is
     * made. A bound text property cannot be set directly, which is why unbinding also has to come
     * before setText(null).
     */
    private static class ReportListItemCell extends ListCell<ReportTemplateBase> {

        @Override
        protected void updateItem(ReportTemplateBase item, boolean empty) {
            super.updateItem(item, empty);

            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            }
            else {
                textProperty().bind(item.titleProperty());
                // The icon id is passed as the image URL.
                setGraphic(new ImageView(item.getIconId()));
            }
        }
    }
}
