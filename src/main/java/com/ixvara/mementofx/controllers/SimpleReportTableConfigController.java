/*
 * Configures a table-style report template on top of the base setup. It adds a second selector for
 * group fields, limited to groupable ones, sheets for column-title and cell styling, and two menus
 * that add per-column property panels and aggregation panels. Each panel is loaded from FXML into
 * its container. The panel's remove callback takes it out of the container and deletes its data
 * from the template. Column properties and aggregations already stored in the template are rebuilt
 * as panels during init, skipping any whose field number matches no field.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.functions.IAggrField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;

import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.SubtotalPosition;

import org.controlsfx.control.PropertySheet;

public class SimpleReportTableConfigController extends SimpleReportConfigControllerBase {
    public FieldSelectorController fieldGroupsController;
    public PropertySheet columnProperties;
    public PropertySheet cellProperties;
    public MenuButton addColumnProperty;
    public VBox columnsPropertiesContainer;
    public MenuButton addAggregation;
    public VBox columnsAggregationsContainer;

    public void init(LocalLibrary library, TableReportTemplate reportListItem) {
        super.init(library, reportListItem);
        fieldGroupsController.init(library, reportListItem.getGroupsFields(), "sort.available_fields", "report.fields.groups", f -> f.getController().isGrouped());

        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "columnTitleFont", CommonStrings.getString("report.property.font")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "columnTitleColor", CommonStrings.getString("report.property.color")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "columnTitleBackground", CommonStrings.getString("report.property.background")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "borderStyle", CommonStrings.getString("report.property.borderStyle")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "horizontalColumnTitleAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
        columnProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "verticalColumnTitleAlignment", CommonStrings.getString("report.property.verticalAlignment")));

        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "cellFont", CommonStrings.getString("report.property.font")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "cellColor", CommonStrings.getString("report.property.color")));

        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "highlightEvenRows", CommonStrings.getString("report.property.highlightEvenRows")));
        cellProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "evenRowColor", CommonStrings.getString("report.property.evenRowColor")));

        {
            // Each field gets a menu item that is visible only while the field is among the
            // selected fields and has no column properties yet. Both bindings recompute when the
            // selection or the properties map changes. Adding a panel therefore hides its item,
            // and removing the panel shows the item again.
            ObservableList<FieldTemplate> selectedFields = fieldSelectionController.fieldSelection.getTargetItems();
            fieldSelectionController.getFields().forEach(f -> {
                MenuItem menuItem = new MenuItem(f.getTitle());
                menuItem.visibleProperty().bind(Bindings.and(Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields),
                        Bindings.createBooleanBinding(() -> !reportListItem.getColumnPropertiesMap().containsKey(f.getNumber()), reportListItem.getColumnPropertiesMap())));
                menuItem.setOnAction(event -> onAddColumnProperties(f, reportListItem));
                addColumnProperty.getItems().addAll(menuItem);
            });

            // Entries whose field number matches no field stay in the map but get no panel.
            reportListItem.getColumnPropertiesMap().forEach((n, properties) -> {
                FieldTemplate t = getFieldByNumber(n);
                if (t != null) {
                    onAddColumnProperties(t, reportListItem);
                }
            });
        }

        {
            // Only fields whose controller implements IAggrField are offered. Unlike the
            // column-properties menu, an item stays visible after use, so one field can get
            // several aggregations. Each click creates a SUM at the SUMMARY position and adds it
            // to the template before its panel is built.
            fieldSelectionController.getFields().stream().filter(f -> f.getController() instanceof IAggrField).forEach(f -> {
                ObservableList<FieldTemplate> selectedFields = fieldSelectionController.fieldSelection.getTargetItems();
                MenuItem menuItem = new MenuItem(f.getTitle());
                menuItem.visibleProperty().bind(Bindings.createBooleanBinding(() -> selectedFields.contains(f), selectedFields));
                menuItem.setOnAction(event -> {
                    TableReportTemplate.AggregationItem aggregationItem = new TableReportTemplate.AggregationItem(f.getNumber(), f.getTitle(), Calculation.SUM, SubtotalPosition.SUMMARY);
                    reportListItem.getAggregationItems().add(aggregationItem);
                    onAddAggregation(f, aggregationItem, reportListItem);
                });
                addAggregation.getItems().addAll(menuItem);
            });

            // Stored aggregations are rebuilt the same way, and those whose field is gone are
            // skipped.
            reportListItem.getAggregationItems().forEach(a -> {
                FieldTemplate t = getFieldByNumber(a.getFieldNumber());
                if (t != null) {
                    onAddAggregation(t, a, reportListItem);
                }
            });
        }
    }

    /**
     * Loads a fresh panel on every call. The remove callback closes over this node and this
     * aggregation item, so deleting the panel removes that item from the template's list.
     */
    private void onAddAggregation(FieldTemplate f, TableReportTemplate.AggregationItem aggregationItem, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnAggregationController> loaderHelper = new FXMLLoaderHelper<>("/views/report_column_aggregation.fxml");
        Parent node = loaderHelper.getLayout();
        loaderHelper.getController().init(f, aggregationItem, event -> {
            columnsAggregationsContainer.getChildren().remove(node);
            reportListItem.getAggregationItems().remove(aggregationItem);
        });
        columnsAggregationsContainer.getChildren().add(node);
    }

    /**
     * The properties object comes from the template's getColumnProperty, in the class that
     * getColumnPropertiesClass picks for the field's controller. Removal deletes the map entry by
     * field number, which makes the field's menu item visible again through the binding in init.
     */
    private void onAddColumnProperties(FieldTemplate f, TableReportTemplate reportListItem) {
        FXMLLoaderHelper<ReportColumnPropertyController> loaderHelper = new FXMLLoaderHelper<>("/views/report_column_properties.fxml");
        Parent node = loaderHelper.getLayout();
        loaderHelper.getController().init(f, reportListItem.getColumnProperty(getColumnPropertiesClass(f.getController()), f, true), event -> {
            columnsPropertiesContainer.getChildren().remove(node);
            reportListItem.getColumnPropertiesMap().remove(f.getNumber());
        });
        columnsPropertiesContainer.getChildren().add(node);
    }

    /**
     * Image, color and barcode fields get their own column property classes; any other controller
     * falls back to text properties.
     */
    private Class<? extends ColumnPropertiesBase> getColumnPropertiesClass(FieldControllerBase controller) {
        if (controller instanceof ImageFieldController) return ImageColumnProperties.class;
        else if (controller instanceof ColorFieldController) return ColorColumnProperties.class;
        else if (controller instanceof BarcodeFieldController) return BarcodeColumnProperties.class;

        return TextColumnProperties.class;
    }
}
