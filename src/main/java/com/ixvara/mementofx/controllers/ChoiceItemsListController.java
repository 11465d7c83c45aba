/*
 * Shows and edits the options of a choice field as a list, and reports every change to a
 * caller-supplied saver. setChoiceItems must run before the list is used: it installs the cells,
 * copies the items into an observable list and wires the listeners that call the saver. A change
 * to the list itself, such as adding, removing, sorting or replacing an item, reaches the saver
 * through the list listener. Changing fields inside an item (title, default flag, color, icon)
 * does not change the list, so those edits go through updateItem, which redraws the cells and
 * calls the saver directly.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.dialogs.ChoiceItemColorPickerDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ChoiceItemsListController extends VBox implements Initializable {
	/**
	 * Receives the current item list and whether the sort toggle is on.
	 */
	public interface ChoiceItemSaver extends BiConsumer<List<ChoiceItem>, Boolean> {
	}

	/**
	 * Chooses which features the list offers: whether several items may be default at once, and
	 * whether items can be colored or given icons.
	 */
	public static class ChoiceItemsListOptions {
		public boolean multipleDefault;
		public boolean color;
		public boolean icon;

		public ChoiceItemsListOptions(boolean multipleDefault, boolean color, boolean icon) {
			this.multipleDefault = multipleDefault;
			this.color = color;
			this.icon = icon;
		}
	}

	public ListView<ChoiceItem> itemsList;
	public Button upItemButton;
	public Button downItemButton;
	public Button deleteItemButton;
	public ToggleButton sortItemsButton;
	public HBox moveButtons;

	public void onAddItem(ActionEvent actionEvent) {
		TextInputDialog inputDialog = ChoiceItemsHelper.createEditChoiceItemDialog("");
		inputDialog.setTitle(CommonStrings.getString("field.choice.add_item"));
		Optional<String> add = inputDialog.showAndWait();
		add.ifPresent(this::addItem);
	}

	/**
	 * Adding an item fires the list listener once, and sorting afterwards fires it again. The
	 * saver therefore runs twice and sees the sorted order last.
	 */
	private void addItem(String input) {
		ChoiceItemsHelper.addItem(input, itemsList.getItems());

		if (sortItemsButton.isSelected()) {
			// Sorts by each item's string form, which is the same comparator used when the sort
			// toggle is switched on.
			itemsList.getItems().sort(Comparator.comparing(ChoiceItem::toString));
		}
	}

	public void setChoiceItems(ChoiceItems choiceItems, ChoiceItemSaver itemSaver, ChoiceItemsListOptions options) {
		// Each cell gets its own context menu built from the same options and saver.
		itemsList.setCellFactory(param -> new ChoiceListItem(options, createContextMenu(options, itemSaver)));
		itemsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		itemsList.setItems(FXCollections.observableArrayList(choiceItems.list()));
		// Any structural change to the list calls the saver, including removals from the delete
		// button or menu and sorts.
		itemsList.getItems().addListener((ListChangeListener<ChoiceItem>) c -> itemSaver.accept(itemsList.getItems(), sortItemsButton.isSelected()));

		itemsList.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2 && itemsList.getSelectionModel().getSelectedItem() != null) {
				onEditItem(itemsList.getSelectionModel().getSelectedItem(), itemSaver);
			}
		});
		sortItemsButton.setSelected(choiceItems.isSort());
		// Saves the new sort flag first, then sorts when it was switched on, which saves again
		// with the new order. Switching it off keeps the current order.
		sortItemsButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
			itemSaver.accept(itemsList.getItems(), sortItemsButton.isSelected());
			if (sortItemsButton.isSelected()) {
				itemsList.getItems().sort(Comparator.comparing(ChoiceItem::toString));
			}
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		BindingUtils.bindingMoveButtonsToList(upItemButton, downItemButton, itemsList);
		deleteItemButton.disableProperty().bind(Bindings.isNull(itemsList.getSelectionModel().selectedItemProperty()));
		// Manual up and down moves make no sense while the list is kept sorted. Binding managed to
		// visible also frees the space the hidden buttons would take.
		moveButtons.visibleProperty().bind(sortItemsButton.selectedProperty().not());
		moveButtons.managedProperty().bind(moveButtons.visibleProperty());
	}

	private ContextMenu createContextMenu(ChoiceItemsListOptions options, ChoiceItemSaver itemSaver) {
		CheckMenuItem defaultMenuItem = new CheckMenuItem(CommonStrings.getString("field.choice.default"));
		defaultMenuItem.setOnAction(event -> {
			changeDefaultValue(itemsList.getSelectionModel().getSelectedItem(), defaultMenuItem.isSelected(), options, itemSaver);
		});
		// Default and edit apply to a single item, so they are enabled only when exactly one item
		// is selected.
		defaultMenuItem.disableProperty().bind(Bindings.size(getSelectedItems()).isNotEqualTo(1));
		MenuItem editMenuItem = new MenuItem(CommonStrings.getString("edit"));
		editMenuItem.setOnAction(event -> onEditItem(itemsList.getSelectionModel().getSelectedItem(), itemSaver));
		editMenuItem.disableProperty().bind(Bindings.size(getSelectedItems()).isNotEqualTo(1));
		ContextMenu contextMenu = new ContextMenu(defaultMenuItem, editMenuItem);
		// The check mark is refreshed from the selected item each time the menu opens, because the
		// default flag can change while the menu is closed.
		contextMenu.setOnShowing(event -> {
			ChoiceItem selected = itemsList.getSelectionModel().getSelectedItem();
			defaultMenuItem.setSelected(selected != null && selected.defaultValue);
		});

		if (options.color) {
			MenuItem colorMenuItem = new MenuItem(CommonStrings.getString("field.choice.color"));
			colorMenuItem.setOnAction(event -> {
				openChoiceColorDialog(itemsList, itemSaver);
			});

			contextMenu.getItems().add(colorMenuItem);
		}

		if (options.icon) {
			MenuItem iconMenuItem = new MenuItem(CommonStrings.getString("field.choice.icon"));
			iconMenuItem.setOnAction(event -> {
				openChoiceIconDialog(itemSaver);
			});

			contextMenu.getItems().add(iconMenuItem);
		}


		MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
		deleteMenuItem.setOnAction(event -> {
			// Removes every selected item, not just the one that was clicked.
			itemsList.getItems().removeAll(getSelectedItems());
		});
		contextMenu.getItems().add(deleteMenuItem);

		return contextMenu;
	}

	private ObservableList<ChoiceItem> getSelectedItems() {
		return itemsList.getSelectionModel().getSelectedItems();
	}

	/**
	 * Draws an item as its title, then a default label, an icon and a color square, each shown
	 * only when it applies.
	 */
	private static class ChoiceListItem extends ListCell<ChoiceItem> {

		private final ChoiceItemsListOptions options;
		private final ContextMenu contextMenu;

		public ChoiceListItem(ChoiceItemsListOptions options, ContextMenu contextMenu) {
			this.options = options;
			this.contextMenu = contextMenu;
		}

		@Override
		protected void updateItem(ChoiceItem item, boolean empty) {
			super.updateItem(item, empty);
			// The text is always cleared because the item's content is drawn through the graphic
			// instead.
			setText(null);

			if (isEmpty()) {
				setGraphic(null);
				// An empty row gets no context menu, so right-clicking below the last item shows
				// no item actions.
				setContextMenu(null);
			} else {
				Label titleLabel = new Label(item.title);
				titleLabel.setMaxWidth(Integer.MAX_VALUE);
				HBox.setHgrow(titleLabel, Priority.ALWAYS);

				HBox box = new HBox(5, titleLabel);

				// The title is tinted only when colors are enabled, the item has a color and it is
				// marked to use that color for text. The square at the end is drawn whenever the
				// first two conditions hold.
				if (options.color && item.color != null && item.useColorForText) {
					titleLabel.setTextFill(ColorUtils.colorFromInt(item.color));
				}

				if (item.defaultValue) {
					Label defaultLabel = new Label(CommonStrings.getString("field.choice.default"));
					box.getChildren().add(defaultLabel);
				}

				if (options.icon && item.isHaveIcon()) {
					ImageView iconView = new ImageView(item.getIcon(16));
					box.getChildren().add(iconView);
				}

				if (options.color && item.color != null) {
					Rectangle r = new Rectangle();
					r.setFill(ColorUtils.colorFromInt(item.color));
					r.setWidth(16);
					r.setHeight(16);
					box.getChildren().add(r);
				}

				setGraphic(box);
				setContextMenu(contextMenu);
			}
		}
	}

	/**
	 * The chosen icon goes to every selected item. Cancelling the dialog changes nothing.
	 */
	private void openChoiceIconDialog(ChoiceItemSaver itemSaver) {
		new SelectIconDialog(SelectIconDialog.FIELD_ICONS, 32).showAndWait().ifPresent(icon -> {
			getSelectedItems().forEach(item -> {
				item.icon = icon;
			});
			updateItem(itemSaver);
		});
	}

	/**
	 * The dialog starts from the focused selected item's settings, but the result is applied to
	 * every selected item.
	 */
	private void openChoiceColorDialog(ListView<ChoiceItem> itemsList, ChoiceItemSaver itemSaver) {
		new ChoiceItemColorPickerDialog(itemsList.getSelectionModel().getSelectedItem())
				.showAndWait().ifPresent(result -> {
			setSelectedItemColor(result.getKey(), result.getValue(), itemSaver);
		});
	}

	private void setSelectedItemColor(Color color, boolean useTextColor, ChoiceItemSaver itemSaver) {
		getSelectedItems().forEach(item -> {
			item.color = ColorUtils.colorToInt(color);
			item.useColorForText = useTextColor;
		});

		updateItem(itemSaver);
	}

	/**
	 * Needed after changing fields inside items: refresh redraws the cells, and the saver is
	 * called explicitly because no list change event fires.
	 */
	private void updateItem(ChoiceItemSaver itemSaver) {
		itemsList.refresh();
		itemSaver.accept(itemsList.getItems(), sortItemsButton.isSelected());
	}

	private void changeDefaultValue(ChoiceItem item, Boolean newValue, ChoiceItemsListOptions options, ChoiceItemSaver itemSaver) {
		// When only one default is allowed, any other default is cleared first. For example, if A
		// is default and B is now checked, A loses its flag and B gains it.
		if (newValue && !options.multipleDefault) {
			itemsList.getItems().stream()
					.filter(c -> c.defaultValue && c.code != item.code)
					.forEach(c -> {
						c.defaultValue = false;
						// Replacing the element with itself at its own index fires a list change,
						// so that item's cell is redrawn and the saver is called.
						itemsList.getItems().set(itemsList.getItems().indexOf(c), c);
					});
		}

		item.defaultValue = newValue;
		updateItem(itemSaver);
	}

	/**
	 * Used both for a double-click and for the edit menu entry. Cancelling the dialog leaves the
	 * title unchanged.
	 */
	public void onEditItem(ChoiceItem item, ChoiceItemSaver itemSaver) {
		TextInputDialog inputDialog = ChoiceItemsHelper.createEditChoiceItemDialog(item.title);
		inputDialog.setTitle(CommonStrings.getString("edit"));
		Optional<String> add = inputDialog.showAndWait();
		add.ifPresent(text -> {
			item.title = text;
			updateItem(itemSaver);
		});
	}

	public void onDeleteItemButton(ActionEvent actionEvent) {
		itemsList.getItems().removeAll(getSelectedItems());
	}

}
