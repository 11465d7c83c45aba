/*
 * Implements a single-choice field type that stores the chosen item's code as the field's integer
 * content, with null or -1 meaning nothing is chosen. Every read path (text, color, sorting,
 * depend values, icons, table cells) resolves that code to an item through listItems on the
 * template and getByCode, then treats a null result as no selection. The card editor is an HBox
 * whose first child is a ComboBox, and getComboBox relies on that position for saving, validation,
 * listeners and depend values. Other ways to change the value are a radio menu in the list view,
 * an editable table column and CSV parsing, and each writes the same integer content.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.ChoiceContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.SingleChoiceFieldFilter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.SingleChoiceTableCell;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

public class SingleChoiceFieldController extends ChoiceFieldControllerBase implements IColoredField {
	/**
	 * Sentinel kept in the integer content when no item is selected; save, default content,
	 * parsing and table edits all write it for "nothing chosen".
	 */
	public static final int EMPTY_VALUE = -1;

	@Override
	public String getTitle() {
		return "field.type.singlechoice";
	}
	
	@Override
	public String getCode() {
		return "ft_str_list";
	}
	
	@Override
	public String getStringValue(EntryField field) {
		// A code with no matching item resolves to null here and shows as an empty string.
		ChoiceItem item = getSelectedItem(field);
		return item != null ? item.title : "";
	}

	@Override
	public boolean isEmptyValue(EntryField field) {
		// Only null and -1 count as empty, so a stored code that matches no item is still reported
		// as non-empty.
		return field.getContent().getIntContent() == null || 
 			   (field.getContent().getIntContent() != null && field.getContent().getIntContent() == EMPTY_VALUE);
	}
	
	@Override
	public int compare(EntryField o1, EntryField o2) {
		// Sorts by the displayed titles, so unselected fields compare as empty strings.
		return TextUtils.compareWithCollator(getStringValue(o1), getStringValue(o2));
	}
	
	protected int getSelectedItemCode(EntryField field) {
		// Folds null content into EMPTY_VALUE so callers can compare plain ints.
		return field.getContent().getIntContent() != null ? field.getContent().getIntContent() : EMPTY_VALUE;
	}
	
	public ChoiceItem getSelectedItem(EntryField field) {
		// Callers in this class treat a null result as no selection.
		return listItems(field.getTemplate()).getByCode(getSelectedItemCode(field));
	}
	
	
	@Override
	protected ObservableList<ChoiceItem> addUIControlsToCardEdit(HBox editBox, EntryField field, Pane cardScrollPane) {
		final ChoiceItems choiceItems = listItems(field.getTemplate());

		// The combo gets its own copy of the items, and that list is returned so later additions
		// through addItemToCardEdit show up in it.
		final ComboBox<ChoiceItem> choiceBox = new ComboBox<ChoiceItem>(FXCollections.<ChoiceItem>observableArrayList(choiceItems.list()));
		choiceBox.setCellFactory(listView -> new ChoiceItemCell());
		choiceBox.getSelectionModel().select(choiceItems.getByCode(getSelectedItemCode(field)));

		// Must stay the first child, because getComboBox reads index 0.
		editBox.getChildren().add(choiceBox);
		choiceBox.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(choiceBox, Priority.ALWAYS);
		return choiceBox.getItems();
	}

	@Override
	public void saveCardEdit(Node cardEdit, EntryField field) {
		ComboBox<ChoiceItem> choiceBox = getComboBox(cardEdit);
		ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
		// A cleared combo saves as EMPTY_VALUE instead of leaving the old code.
		field.getContent().setIntContent(selectItem != null ? selectItem.code : EMPTY_VALUE);
	}

	@Override
	public IFieldFilter getFilter() {
		return new SingleChoiceFieldFilter();
	}

	@Override
	public FieldContent createDefaultEmptyContent(FieldTemplate editFieldTemplate) {
		// Starts empty; only the first item flagged defaultValue replaces it, and any later
		// flagged items are ignored.
		FieldContent content = new FieldContent();
		content.setIntContent(EMPTY_VALUE);

		listItems(editFieldTemplate).list().stream()
				.filter(c -> c.defaultValue)
				.findFirst()
				.ifPresent(c -> content.setIntContent(c.code));

		return content;
	}

	@Override
	public Set<String> getEditDependMasterValues(Node editView, FieldTemplate dependMasterFieldTemplate) {
		ComboBox<ChoiceItem> choiceBox = getComboBox(editView);
		ChoiceItem selectItem = choiceBox.getSelectionModel().getSelectedItem();
		// Depend values are item codes as strings, one element at most, or an empty set when
		// nothing is selected.
		return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.<String>emptySet();
	}

	@Override
	public Set<String> getViewDependMasterValues(EntryField dependMasterField) {
		ChoiceItem selectItem = getSelectedItem(dependMasterField);
		return selectItem != null ? Collections.singleton(String.valueOf(selectItem.code)) : Collections.<String>emptySet();
	}

	@Override
	public void setEditFieldChangeListener(Node editView, EntryField field, final Callback<EntryField, Void> listener) {
		ComboBox<ChoiceItem> choiceBox = getComboBox(editView);
		// Fires on each change of the selected item, including clearSelection in setCardEditValue.
		choiceBox.getSelectionModel().selectedItemProperty().addListener(o -> listener.call(field));
	}

	@Override
	public Integer getColor(EntryField field) {
		ChoiceItem item = getSelectedItem(field);
		return item != null ? item.color : null;
	}

	@Override
	protected void addItemToCardEdit(Node cardEdit, ChoiceItem item) {
		ComboBox<ChoiceItem> comboBox = getComboBox(cardEdit);
		comboBox.getItems().add(item);
		// A newly added item is selected at once, replacing the previous choice.
		comboBox.getSelectionModel().select(item);
	}

	@Override
	public Node createCardView(EntryField field, Pane cardScrollPane) {
		Label node = (Label) super.createCardView(field, cardScrollPane);
		// The card view shows the item's icon, while the list status view passes false and only
		// recolors the text.
		applyLabelChoiceItemColor(field, node, true);
		return node;
	}

	private void applyLabelChoiceItemColor(EntryField field, Label node, boolean applyIcon) {
		ChoiceItem selectItem = getSelectedItem(field);
		if (selectItem != null) {
			// Text is recolored only when the item opts in and also has a color.
			if (selectItem.useColorForText && selectItem.color != null) {
				node.setTextFill(ColorUtils.colorFromInt(selectItem.color));
			}

			if(applyIcon && selectItem.isHaveIcon()) {
				node.setGraphic(new ImageView(selectItem.getIcon(16)));
			}
		}
	}

	@Override
	public Node createListStatusView(EntryField field) {
		Label node = (Label) super.createListStatusView(field);
		applyLabelChoiceItemColor(field, node, false);
		return node;
	}

	@Override
	public IFieldParser getFieldParser() {
		return new ChoiceFieldParser(false, (editField, selectedItems) -> {
			// Only the first parsed item is kept, e.g. "A,B" stores A's code; no items stores
			// EMPTY_VALUE.
			int code = selectedItems.size() > 0 ? selectedItems.get(0).code : EMPTY_VALUE;
			editField.getContent().setIntContent(code);
		});
	}

	@Override
	protected ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions() {
		return new ChoiceItemsListController.ChoiceItemsListOptions(false, true, true);
	}

	@Override
	public TemplateContent createDefaultTemplateContent(String uuid) {
		TemplateContent tc = super.createDefaultTemplateContent(uuid);
		tc.setIntContent(0);
		return tc;
	}

	@Override
	public List<IFieldDependType> getSupportDepends() {
		return Arrays.<IFieldDependType>asList(new VisibleFieldDependType(), new ChoiceContentDependType());
	}

	@Override
	protected List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field, MenuButton menuButton) {
		ChoiceItem selected = getSelectedItem(field);
		ToggleGroup toggleGroup = new ToggleGroup();
		// One radio item for each choice that passes filterItemsByDepends, all in one toggle group
		// so checking one unchecks the rest; the user data holds the code that the revert callback
		// searches for.
		return filterItemsByDepends(entry, field, listItems(field.getTemplate()).list())
				.map(choiceItem -> {
                    RadioMenuItem menuItem = new RadioMenuItem(choiceItem.title);
                    menuItem.setUserData(choiceItem.code);
                    menuItem.setToggleGroup(toggleGroup);
                    menuItem.setMnemonicParsing(false);

                    if(choiceItem.isHaveIcon()) {
                        menuItem.setGraphic(new ImageView(choiceItem.getIcon(16)));
                    }

                    // The initial check is set before the listener is attached, so it triggers no
                    // edit.
                    menuItem.setSelected(selected != null && selected.code == choiceItem.code);
                    menuItem.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // The toggle group also fires for the item being unchecked, and only the
                        // newly checked item should start an edit.
                        if(!newValue) {
                            return;
                        }

                        final int oldValueCode = getSelectedItemCode(field);
                        // Choosing the already stored code would make an edit with no change, so
                        // it stops here.
                        if(oldValueCode == choiceItem.code) {
                            return;
                        }

                        // oldValueCode is captured before the edit; the last callback, when
                        // called, re-checks the menu item whose user data equals it, putting the
                        // check mark back on the prior choice.
                        entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, newValue,
                                (b, inst) -> inst.getContent().setIntContent(choiceItem.code),
                                () -> menuButton.getItems().stream()
                                        .filter(i -> ((int) i.getUserData()) == oldValueCode)
                                        .findFirst().ifPresent(i -> ((RadioMenuItem) i).setSelected(true)));
                    });
                    return (MenuItem) menuItem;
                } ).collect (Collectors.toList ());
	}

	@Override
	protected String getEditInListButtonIconId(EntryField field) {
		ChoiceItem selected = getSelectedItem(field);
		// Falls back to the base icon when nothing is selected or the item has no icon.
		if(selected != null && selected.isHaveIcon()) {
			return selected.icon;
		}
		return super.getEditInListButtonIconId(field);
	}

	@Override
	public boolean bindEditValidator(Node cardEdit, BooleanProperty enableOkButton) {
		// Bound, not set once, so OK follows the selection and stays disabled while the combo is
		// empty.
		enableOkButton.bind(getComboBox(cardEdit)
				.getSelectionModel().selectedItemProperty().isNotNull());
		return true;
	}


	public ComboBox<ChoiceItem> getComboBox(Node cardEdit) {
		// Assumes the HBox built by addUIControlsToCardEdit, with the combo at index 0.
		return (ComboBox<ChoiceItem>) ((HBox) cardEdit).getChildren().get(0);
	}

	@Override
	public void setCardEditValue(EntryField field, Node editScrollPane, Object value) {
		ComboBox<ChoiceItem> comboCardEdit = getComboBox(editScrollPane);

		//clear
		comboCardEdit.getSelectionModel().clearSelection();
		// Clearing first means a null value leaves the combo with no selection.
		if (value == null) return;

		try {
			// Values are split on commas; items the parser reports as added go into the combo's
			// list, and only the first selected item is chosen, so "X,Y" selects X.
			new ChoiceFieldParser(false, (editField, selectedItems) -> {
                        if(selectedItems.size() > 0) {
                            comboCardEdit.getSelectionModel().select(selectedItems.get(0));
                        }
                    })
					.setItemAddListener(item -> comboCardEdit.getItems().add(item))
					.parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
		} catch (IFieldParser.FieldParseException e) {
			// On a parse failure the selection stays cleared.
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSupportInnerExportValueFrom(FieldControllerBase targetFieldController) {
		// instanceof also accepts subclasses of this controller.
		return targetFieldController instanceof SingleChoiceFieldController;
	}


	@Override
	public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary readOnlyLibrary) {
		FieldTableColumn<ChoiceItem> column = new FieldTableColumn<>(field);
		final ChoiceItems choiceItems = listItems(field);

		// Each cell gets its own copy of the item list captured when the column is built, so items
		// added later are not in it.
		column.setCellFactory(param ->
				new SingleChoiceTableCell<Entry>(FXCollections.<ChoiceItem>observableArrayList(choiceItems.list())));
		// Each row shows the item matching that entry's field for this template, or null.
		column.setCellValueFactory(param -> new SimpleObjectProperty<>(getSelectedItem(param.getValue().getField(field.getUuid()))));
		column.setOnEditCommit(TableUtils.createOnEditHandler(readOnlyLibrary, field, (val, inst) -> {
			// A null edit is stored as EMPTY_VALUE, matching saveCardEdit.
			inst.getContent().setIntContent(val != null ? val.code : EMPTY_VALUE);
		}));
		return column;
	}


	public static class ChoiceItemCell extends ListCell<ChoiceItem> {
		@Override
		protected void updateItem(ChoiceItem item, boolean empty) {
			super.updateItem(item, empty);

			// Cells are reused, so an empty one must drop the text and icon from its previous
			// item.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				setText(item.title);
				setGraphic(item.isHaveIcon() ? new ImageView(item.getIcon(16)) : null);
			}
		}
	}
}
