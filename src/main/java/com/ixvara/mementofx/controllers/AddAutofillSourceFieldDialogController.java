/*
 * Dialog that maps a field of an autofill source to a destination template, either by picking a
 * listed source field or by typing its key directly. The directKeyInput flag, fixed in init,
 * decides which input is shown, which templates are offered, and how getResult and
 * getDisableBinding read the form, so init must run before either.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialogController extends VBox {

	public ChoiceBox<AutoFillSourceField> sourceField;
	public ChoiceBox<FieldTemplate> destField;
	public TextField sourceFieldKey;
	private DesktopAutoFillSourceBase source;
	private boolean directKeyInput;

	public void init(DesktopAutoFillSourceBase source, AutofillRules rules, List<FieldTemplate> templates, boolean directKeyInput) {
		this.source = source;
		this.directKeyInput = directKeyInput;

		destField.setConverter(new TitledObjectStringConverter<>());
		// In direct-key mode every template whose controller is an IImportedField is offered once;
		// otherwise the destination list is rebuilt from the selected source field's isAllowed
		// check each time that selection changes.
		if (directKeyInput) {
			destField.setItems(FXCollections.observableArrayList(templates.stream()
					.filter(t -> t.getController() instanceof IImportedField)
					.collect(Collectors.toList())));
		} else {
			sourceField.setItems(FXCollections.observableArrayList(source.listDesktopSourceFields(rules)));
			sourceField.setConverter(source.getSourceFieldTitleConverter());
			sourceField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				destField.setItems(FXCollections.observableArrayList(templates.stream()
						.filter(t -> sourceField.getValue().isAllowed(t.getController()))
						.collect(Collectors.toList())));
			});

			// Selecting the first source field after the listener is installed fires it, so
			// destField is filled straight away.
			sourceField.getSelectionModel().select(0);
		}

		// Managed mirrors visible so the hidden input takes no room in the layout.
		sourceField.setVisible(!directKeyInput);
		sourceField.setManaged(!directKeyInput);

		sourceFieldKey.setVisible(directKeyInput);
		sourceFieldKey.setManaged(directKeyInput);
	}

	public Pair<String, Integer> getResult() {
		// Pairs the source's full code for the field, wrapping a typed key in a new
		// AutoFillSourceField, with the number of the chosen destination template.
		return new Pair<>(source.getFieldFullCode(directKeyInput ? new AutoFillSourceField(sourceFieldKey.getText()) : sourceField.getSelectionModel().getSelectedItem()),
							destField.getSelectionModel().getSelectedItem().getNumber());
	}

	public BooleanBinding getDisableBinding() {
		// The source check follows the mode: empty key text in direct-key mode, otherwise no
		// selected source field; a missing destination also disables.
		return Bindings.or(directKeyInput ? sourceFieldKey.textProperty().isEmpty() : sourceField.valueProperty().isNull(), destField.valueProperty().isNull());
	}



}
