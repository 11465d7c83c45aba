/*
 * Binds two choice boxes to one aggregation item of a table report: the boxes list the allowed
 * calculations and positions, show them through localized strings, and write every new choice back
 * into the item, while the delete button hands its click to the caller.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

/**
 * Edits one aggregation of a table report column: what is calculated and where the result is
 * printed. Choices are written straight into the aggregation item.
 */
public class ReportColumnAggregationController extends VBox {
    public Label columnTitle;
    public ChoiceBox<Calculation> calculation;
    public ChoiceBox<SubtotalPosition> position;
    public Button deleteButton;

    public void init(FieldTemplate fieldTemplate, TableReportTemplate.AggregationItem aggregationItem, EventHandler<ActionEvent> deleteCallback) {
        columnTitle.setText(fieldTemplate.getTitle());

        // Only these five calculations are offered, whatever else the report library defines.
        calculation.setItems(FXCollections.observableArrayList(
                Calculation.SUM, Calculation.AVERAGE, Calculation.COUNT, Calculation.LOWEST, Calculation.HIGHEST));
        // The text key is built from the constant name; for example, SUM reads
        // report.aggregation.calculation.SUM.
        calculation.setConverter(TextUtils.creteStringConverter(c -> CommonStrings.getString("report.aggregation.calculation." + c.name())));
        // The current value is selected before the listener is added, so the initial selection
        // does not write back into the item.
        calculation.getSelectionModel().select(aggregationItem.getCalculation());
        calculation.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                aggregationItem.setCalculation(newValue));

        position.setItems(FXCollections.observableArrayList(SubtotalPosition.SUMMARY, SubtotalPosition.PAGE_FOOTER));
        position.setConverter(TextUtils.creteStringConverter(p -> CommonStrings.getString("report.aggregation.position." + p.name())));
        position.getSelectionModel().select(aggregationItem.getPosition());
        position.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                aggregationItem.setPosition(newValue));

        // The handler is passed on as it is; this class does nothing else on delete.
        deleteButton.setOnAction(deleteCallback);
    }
}
