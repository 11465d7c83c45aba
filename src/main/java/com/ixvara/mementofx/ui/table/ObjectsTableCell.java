/*
 * Renders a list-valued table cell as a row of buttons, one per object, each named by the
 * converter; clicking a button passes the row entry, the object and the button to the opener. In
 * editable cells each button gets a context menu with a delete entry. A hidden plus button appears
 * while the pointer is over the buttons and appends whatever the creator returns. Delete and add
 * both copy the current list, put this cell into editing through the table, and then commit the
 * new list, so the list held by the cell is never changed in place.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;

/**
 * E is the row entry type and T the type of one object in the cell's list.
 */
public abstract class ObjectsTableCell<E extends Entry, T> extends FieldTableCell<E, List<T>> {

    /**
     * Gives each object its button text and tooltip.
     */
    private StringConverter<T> nameConverter;
    private IObjectOpener<E,T> objectOpener;
    /**
     * Given this cell, returns the objects to append, or null to add nothing; when the creator
     * itself is null the add button does nothing.
     */
    private Function<ObjectsTableCell<E, T>, List<T>> objectCreator;



    public ObjectsTableCell(StringConverter<T> nameConverter,
                            IObjectOpener<E,T> objectOpener,
                            Function<ObjectsTableCell<E, T>, List<T>> objectCreator) {
        this.nameConverter = nameConverter;
        this.objectOpener = objectOpener;
        this.objectCreator = objectCreator;
    }


    @Override
    protected void updateItem(List<T> item, boolean empty) {
        super.updateItem(item, empty);

        // A non-empty row can still hold a null list; such cells are cleared like empty ones,
        // because updateViewItem iterates the list.
        if (empty || getItem() == null) {
            setGraphic(null);
            setText(null);
        } else {
            updateViewItem();
        }
    }

    /**
     * Rebuilds the graphic from scratch on each call: a new HBox with 3px spacing, one node per
     * object in list order, and the add button last. The row entry is looked up by this cell's
     * index in the table items, so the index must be valid for the table.
     */
    protected void updateViewItem() {
        E row = getTableView().getItems().get(getIndex());
        HBox container = new HBox(3);
        // Computed once per rebuild; it decides both whether context menus are attached and
        // whether the add button is added.
        boolean readonly = isReadonly();
        for (T obj : getItem()) {
            Node button = createObjectNode(row, obj);
            container.getChildren().add(button);
            if (!readonly) {
                setItemContextMenu(obj, button);
            }
        }
        if (isSupportAddObject() && !readonly) {
            Button addObjectButton = createAddObjectButton();
            container.getChildren().add(addObjectButton);
            // The add button starts hidden, and its managed flag follows its visibility, so it
            // takes no layout space until the pointer enters the container.
            container.setOnMouseEntered(event -> addObjectButton.setVisible(true));
            container.setOnMouseExited(event -> addObjectButton.setVisible(false));
        }
        setGraphic(container);
    }

    /**
     * The cell is read-only if the cell or the table is not editable, or if LibraryAccessManager
     * refuses this row under the column's template. The cast requires the column to be a
     * FieldTableColumn, otherwise a ClassCastException is thrown.
     */
    private boolean isReadonly() {
        return !isEditable() || !getTableView().isEditable() ||
                !LibraryAccessManager.isEditable(getTableView().getItems().get(getIndex()),
                        ((FieldTableColumn)getTableColumn()).getTemplate());
    }

    private void setItemContextMenu(T obj, Node button) {
        button.setOnContextMenuRequested((e)-> {
            //маленький хак, если меню открывает поверх уже открытого, то запрещаем его открывать
            if (button.getStyleClass().contains("table-cell-object-selected")) return;


            //захватываем запись и выбираем ее
            getTableView().getSelectionModel().clearAndSelect(getIndex());

            // A new menu is built on every request, so the delete state always reflects the
            // current list size.
            MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));

            deleteMenuItem.setOnAction(event -> deleteItem(obj));

            // A required template keeps at least one object: a list of 2 gives canDelete true, a
            // list of 1 gives false and disables the entry. For an optional template delete is
            // always enabled.
            boolean canDelete  = ((FieldTableColumn)getTableColumn()).getTemplate().isRequired() ? getItem().size() > 1 : true;
            deleteMenuItem.setDisable(!canDelete);
            final ContextMenu contextMenu = new ContextMenu(deleteMenuItem);
            contextMenu.show(button, e.getScreenX(), e.getScreenY());

            // The marker class is added once the menu is shown and removed when it hides; while it
            // is present, the early return above ignores further requests on this button.
            button.getStyleClass().add("table-cell-object-selected");

            contextMenu.setOnHidden(event -> {
                button.getStyleClass().remove("table-cell-object-selected");
            });

            // Consumed so the request does not also reach the cell or the table.
            e.consume();
        } );
    }

    /**
     * Removes only the first element equal to obj from a copy, so later duplicates stay. The table
     * edit call comes before commitEdit because commitEdit has no effect on a cell that is not
     * editing.
     */
    private void deleteItem(T obj) {
        ArrayList<T> newItems = new ArrayList<T>(getItem());
        newItems.remove(obj);
        getTableView().edit(getIndex(), getTableColumn());
        commitEdit(newItems);
    }

    /**
     * Appends the items in order to a copy of the current list and commits that copy; an empty
     * items list still commits an unchanged copy.
     */
    protected void addItems(List<T> items) {
        getTableView().edit(getIndex(), getTableColumn());
        ArrayList<T> newItems = new ArrayList<T>(getItem());
        newItems.addAll(items);
        commitEdit(newItems);
    }


    /**
     * Selects this row before calling the creator, which receives this cell; a null result adds
     * nothing.
     */
    protected void onAddObject() {
        if (objectCreator != null) {
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            List<T> newItems = objectCreator.apply(this);
            if (newItems != null) {
                addItems(newItems);
            }
        }
    }


    /**
     * Subclasses return false to leave out the add button entirely.
     */
    protected boolean isSupportAddObject() {
        return true;
    }


    @NotNull
    private Button createAddObjectButton() {
        Button addObjectButton = new Button();
        addObjectButton.setGraphic(new ImageView("/images/toolbar/bootstrap/plus_grey_18dp.png"));
        // Binding managed to visible makes the hidden button drop out of the HBox layout instead
        // of leaving a gap.
        addObjectButton.managedProperty().bind(addObjectButton.visibleProperty());
        addObjectButton.setVisible(false);
        addObjectButton.setFocusTraversable(false);
        addObjectButton.setOnAction(event -> {
            onAddObject();
        });
        addObjectButton.setPadding(new Insets(0,5,0,5));
        addObjectButton.setContentDisplay(ContentDisplay.CENTER);
        addObjectButton.setMinHeight(31);
        return addObjectButton;
    }


    /**
     * The default adds no icon; any non-null result becomes the object button's graphic.
     */
    protected Node createObjectNodeGraphics(E row, T obj) {
        return null;
    }


    /**
     * The default delegates to objectOpener, passing the clicked button as the node.
     */
    protected void open(E row, T obj, Node node) {
        objectOpener.open(row, obj, node);
    }


    /**
     * Each object becomes a left-aligned button styled table-cell-object that never takes focus,
     * with its name as both the text and the tooltip.
     */
    @NotNull
    protected Node createObjectNode(E row, T obj) {
        String name = nameConverter.toString(obj);
        Button button = new Button(name);
        button.getStyleClass().add("table-cell-object");
        Node nodeGraphics = createObjectNodeGraphics(row, obj);
        if (nodeGraphics != null) {
            button.setGraphic(nodeGraphics);
        }
        button.setFocusTraversable(false);
        button.setAlignment(Pos.CENTER_LEFT);
        button.setOnAction((e) -> open(row, obj, button));
        button.setTooltip(new Tooltip(name));
        return button;
    }



    /**
     * Callback for a click on an object button, given the row entry, the object and that button.
     */
    public interface IObjectOpener<E,T> {
        void open(E row, T obj, Node node);
    }
}
