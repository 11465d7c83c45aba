/*
 * Dialog for adding a field dependency: a type from those the edited field supports, a master
 * field among templates whose controller implements IDependMasterField, and a flag shown only for
 * visibility dependencies. getDependItem packs the choices into a FieldDependOptionItem, while
 * getDisableBinding keeps confirmation off until both choices are set.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

public class AddDependItemDialogController extends VBox implements Initializable {

	public ChoiceBox<IFieldDependType> dependType;
	public ChoiceBox<FieldTemplate> masterField;
	public CheckBox dependOnlyWhenEdit;


	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	public void init(FieldTemplate templateFrom, Collection<FieldTemplate> templateList) {
		dependType.setItems(FXCollections.observableArrayList(templateFrom.getController().getSupportDepends()));
		// The first supported type is preselected, so the type is empty only when the controller
		// supports none.
		dependType.getSelectionModel().select(0);
		dependType.setConverter(new TitledObjectStringConverter<>());

		masterField.setItems(FXCollections.observableArrayList(templateList.stream()
				.filter(t -> t.getController() instanceof IDependMasterField)
				.collect(Collectors.toList())));
		masterField.setConverter(new TitledObjectStringConverter<>());

		// Recomputed on each type change; the checkbox shows only for a VisibleFieldDependType,
		// though getDependItem reads its selected state whatever type is chosen.
		dependOnlyWhenEdit.visibleProperty().bind(Bindings.createBooleanBinding(() ->
				dependType.getSelectionModel().selectedItemProperty().get()instanceof VisibleFieldDependType,
					dependType.getSelectionModel().selectedItemProperty()));
	}

	public BooleanBinding getDisableBinding() {
		return Bindings.or(dependType.valueProperty().isNull(), masterField.valueProperty().isNull());
	}


	public FieldDependOptions.FieldDependOptionItem getDependItem() {
		// Stores the master template's number and the type's code rather than the objects
		// themselves.
		return new FieldDependOptions.FieldDependOptionItem(masterField.valueProperty().get().getNumber(), dependType.valueProperty().get().getCode(), dependOnlyWhenEdit.isSelected());
	}

}
