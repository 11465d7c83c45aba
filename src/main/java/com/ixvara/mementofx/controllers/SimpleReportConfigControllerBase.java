/*
 * Sets up what every simple report configuration pane shares. The field selector is limited to
 * fields that can hold a value, the report name and favorites controls are two-way bound to the
 * template, and the page and title property sheets are filled. Subclasses call this init before
 * adding their own sheets, and they resolve stored field numbers through getFieldByNumber.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.reports.SimpleReportTemplateBase;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PropertySheet;

public class SimpleReportConfigControllerBase extends AnchorPane {
    public FieldSelectorController fieldSelectionController;
    public TextField reportName;
    public CheckBox reportFavorites;
    public PropertySheet pageProperties;
    public PropertySheet titleProperties;

    public void init(LocalLibrary library, SimpleReportTemplateBase reportListItem) {
        fieldSelectionController.init(library, reportListItem.getFields(), "sort.available_fields", "report.fields.display", f-> f.getController().isCanHaveValue());
        // The raw casts let bindBidirectional accept the template's properties whatever their
        // generic type. Edits flow both ways, so typing a name changes the template directly.
        reportName.textProperty().bindBidirectional((Property) reportListItem.titleProperty());
        reportFavorites.selectedProperty().bindBidirectional((Property) reportListItem.favoritesProperty());

        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageType", CommonStrings.getString("report.property.pageType")));
        pageProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "pageOrientation", CommonStrings.getString("report.property.pageOrientation")));

        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "titleFont", CommonStrings.getString("report.property.font")));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "titleColor", CommonStrings.getString("report.property.color")));
        titleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem,
                "titleAlignment", CommonStrings.getString("report.property.horizontalAlignment")));
    }

    /**
     * Returns null when no field in the selector has that number. Objects.equals compares Integer
     * values rather than references, so 200 matches 200 even outside the small-integer cache, and
     * a null n does not throw.
     */
    public FieldTemplate getFieldByNumber(Integer n) {
        return fieldSelectionController.getFields().stream().filter(f -> Objects.equals(f.getNumber(), n)).findFirst().orElse(null);
    }
}
