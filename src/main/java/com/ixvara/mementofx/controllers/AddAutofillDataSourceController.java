/*
 * Backs a form where the user picks an autofill data source and a string input field, with the add
 * button disabled until both are chosen and the source's optional settings node reports itself
 * ready. init fills both choice boxes, binds the button and installs a listener that swaps the
 * selected source's settings node into configContainer. getResult and getConfigNode then read the
 * choices back.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillDataSourceController extends VBox {

	public ChoiceBox<DesktopAutoFillSourceBase> dataSource;
	public ChoiceBox<FieldTemplate> inputField;
	public Button addSourceButton;
	public VBox configContainer;
	/**
	 * Shared with the current source's settings node, which can set or bind it to keep adding
	 * disabled; the listener unbinds it and resets it to false on each source change, so a
	 * previous node can no longer hold the button disabled.
	 */
	public SimpleBooleanProperty configDisableProperty = new SimpleBooleanProperty(false);

	public void init(List<FieldTemplate> templates) {
		dataSource.setItems(FXCollections.observableArrayList(DesktopAutoFillSourceBase.listSources()));
		dataSource.setConverter(TextUtils.creteStringConverter(s -> s.getFullTitle(" / ")));

		// Only templates whose controller is a StringFieldController and that have no autofill
		// rules yet are offered, so a field already fed by autofill cannot be picked a second
		// time.
		inputField.setItems(FXCollections.observableArrayList(templates.stream()
						.filter(t -> t.getController() instanceof StringFieldController
								&& ((StringFieldController)t.getController()).getAutofillRules(t) == null)
				.collect(Collectors.toList())));
		inputField.setConverter(new TitledObjectStringConverter<>());

		addSourceButton.disableProperty().bind(getDisableBinding());

		dataSource.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			configContainer.getChildren().clear();
			configDisableProperty.unbind();
			configDisableProperty.set(false);

			// If the source supplies no config builder, or the builder returns no node, the
			// container stays empty and getConfigNode returns null.
			IAddAutofillDataSourceConfig configBuilder = newValue.getDataSourceConfigBuilder();
			if (configBuilder != null) {
				Node configNode = configBuilder.createConfigNode(configDisableProperty);
				if (configNode != null)
					configContainer.getChildren().add(configNode);
			}
		});
		// Selected once the listener is in place, so the first source shows its settings too.
		dataSource.getSelectionModel().select(0);
	}

	public BooleanBinding getDisableBinding() {
		// True, meaning disabled, when no source is chosen, no input field is chosen, or the
		// settings node has set configDisableProperty.
		return Bindings.or(dataSource.valueProperty().isNull(), Bindings.or(inputField.valueProperty().isNull(), configDisableProperty));
	}

	public Pair<DesktopAutoFillSourceBase, FieldTemplate> getResult() {
		return new Pair<>(dataSource.getValue(), inputField.getValue());
	}

	public Button getAddSourceButton() {
		return addSourceButton;
	}

	public Node getConfigNode() {
		// Only the first child is returned; the listener clears the container before adding at
		// most one node.
		return configContainer.getChildren().size() > 0 ? configContainer.getChildren().get(0) : null;
	}

}
