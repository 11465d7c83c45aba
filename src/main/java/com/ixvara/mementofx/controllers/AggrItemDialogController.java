/*
 * Dialog that edits one aggregation item tied to a field: the field, the function, a displayed
 * title and an optional result format. init loads the item into the controls and wires bindings so
 * the function list follows the chosen field and the format controls appear only for fields that
 * support a result format. getAggrItem writes the controls back into the same item object and
 * returns it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.IAggrField;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class AggrItemDialogController extends GridPane {

	public ChoiceBox<IAggrFunction> functionChoice;
	public TextField prefixField;
	public ChoiceBox<FieldTemplate> fieldChoice;
	public ChoiceBox<Integer> resultTypeChoice;
	public ChoiceBox<Integer> resultRealScaleChoice;
	public Label resultTypeTitle;

	private AggrBuilder.FieldAggrItem item;

	public void init(List<FieldTemplate> templates, AggrBuilder.FieldAggrItem item) {
		this.item = item;

		// Only templates whose controller implements IAggrField are offered, which the cast in the
		// result type visibility binding relies on.
		fieldChoice.setItems(FXCollections.observableArrayList(templates.stream()
					.filter(t -> t.getController() instanceof IAggrField)
					.collect(Collectors.toList())));
		fieldChoice.setConverter(new TitledObjectStringConverter<>());
		fieldChoice.getSelectionModel().select(item.getTemplate());

		functionChoice.setItems(FXCollections.observableArrayList(AggrBuilder.listSupportedFunctions(item.getTemplate())));
		functionChoice.getSelectionModel().select(AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode()));
		functionChoice.setConverter(new TitledObjectStringConverter<>());
		// Changing the field refills the function list with what AggrBuilder supports for the new
		// field.
		fieldChoice.valueProperty().addListener((observable, oldValue, newValue) -> {
			functionChoice.getItems().setAll(FXCollections.observableArrayList(AggrBuilder.listSupportedFunctions(newValue)));
		});

		prefixField.setText(item.getAggrItem().getDisplayableTitle());

		// Visible only when a field is chosen and its controller supports a result format.
		resultTypeChoice.visibleProperty().bind(Bindings.createBooleanBinding(() ->
				fieldChoice.getValue() != null && ((IAggrField)fieldChoice.getValue().getController()).isSupportAggregationResultFormat(),
					fieldChoice.valueProperty()));

		// Managed follows visible, so the hidden scale choice leaves no gap in the grid.
		resultRealScaleChoice.managedProperty().bind(resultRealScaleChoice.visibleProperty());
		// The scale is offered only while the format controls are visible and the first result
		// type, index 0, is selected.
		resultRealScaleChoice.visibleProperty().bind(Bindings.and(resultTypeChoice.visibleProperty(),
				resultTypeChoice.getSelectionModel().selectedIndexProperty().isEqualTo(0)));
		resultTypeTitle.visibleProperty().bind(resultTypeChoice.visibleProperty());

		// Types are the integers 0 to 4, labelled by keys "field.calc.result.0" to
		// "field.calc.result.4"; an item without a result format starts on type 0.
		resultTypeChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 5).boxed().collect(Collectors.toList())));
		resultTypeChoice.setConverter(TextUtils.creteStringConverter(i -> CommonStrings.getString("field.calc.result." + i)));
		resultTypeChoice.getSelectionModel().select(Integer.valueOf(item.getAggrItem().getResultFormat() != null ? item.getAggrItem().getResultFormat().getType() : 0));

		resultRealScaleChoice.setItems(FXCollections.observableArrayList(IntStream.range(0, 10).boxed().collect(Collectors.toList())));
		resultRealScaleChoice.setConverter(TextUtils.creteStringConverter(i -> String.format(CommonStrings.getString("result.real.scale"), i)));
		// Scales run 0 to 9 in order, so selecting by index picks the same number; an item without
		// a result format starts at 4.
		resultRealScaleChoice.getSelectionModel().select(item.getAggrItem().getResultFormat() != null ? item.getAggrItem().getResultFormat().getScale() : 4);

	}

	public BooleanBinding disableSaveProperty() {
		// Saving is blocked only while no function is chosen; getAggrItem relies on that
		// selection.
		return functionChoice.getSelectionModel().selectedItemProperty().isNull();
	}

	public AggrBuilder.FieldAggrItem getAggrItem() {
		item.getAggrItem().setDisplayableTitle(prefixField.getText());
		item.getAggrItem().setFunctionCode(functionChoice.getSelectionModel().getSelectedItem().getCode());
		// A result format is stored only when the format controls are visible, otherwise cleared
		// to null; the scale is read as an index, which equals its value, e.g. index 4 gives scale
		// 4.
		item.getAggrItem().setResultFormat(resultTypeChoice.isVisible()
				? new AggrItem.ResultFormat(resultTypeChoice.getValue(), resultRealScaleChoice.getSelectionModel().getSelectedIndex())
				: null);
		item.setTemplate(fieldChoice.getValue());

		return item;
	}
}
