/*
 * Supplies a table cell that shows a button in each non-empty row and, when the button is clicked,
 * passes that row's item to a caller-supplied consumer. The static factory builds these cells for
 * a column's cell factory, and each cell makes its button once and swaps it in or out as the cell
 * is reused.
 */
package com.ixvara.mementofx.ui;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class ActionButtonTableCell<S> extends TableCell<S, Button> {
    private final Button actionButton;

    public ActionButtonTableCell(String label, String hint, String imageResource, Consumer<S> function) {
        this.actionButton = new Button(label);
        this.actionButton.setFocusTraversable(false);
        this.actionButton.getStyleClass().add("transparent-button");
        this.actionButton.setTooltip(new Tooltip(hint));
        // The image is set only when a resource path is given, so a null or empty path leaves a
        // text-only button.
        if (StringUtils.isNotEmpty(imageResource)) {
            this.actionButton.setGraphic(new ImageView(imageResource));

        }
        // The row item is looked up when the button is clicked, not captured here, because the
        // cell is reused for other rows.
        this.actionButton.setOnAction((ActionEvent e) -> {
            function.accept(getCurrentItem());
        });
        this.actionButton.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Reads the item from the table's items at the cell's current index, so it follows whichever
     * row the cell shows right now.
     */
    public S getCurrentItem() {
        return getTableView().getItems().get(getIndex());
    }

    public static <S> Callback<TableColumn<S,Button>, TableCell<S,Button>> forTableColumn(String label, String hint, String imageResource, Consumer<S> function) {
        return param -> new ActionButtonTableCell<S>(label, hint, imageResource, function);
    }

    @Override
    public void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows get no button, so there is nothing to click.
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(actionButton);
        }
    }
}
