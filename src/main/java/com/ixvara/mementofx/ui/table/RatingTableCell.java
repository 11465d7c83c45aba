/*
 * Shows a numeric cell as a ControlsFX Rating; each cell owns one Rating and wraps it in a new
 * Pane on every update. When the column's cell value is a DoubleProperty, the Rating is bound to
 * it in both directions, so changing the stars writes back to the row. Because a cell is reused
 * across rows, the old binding is undone before the new row is bound.
 */
package com.ixvara.mementofx.ui.table;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Pane;

import org.controlsfx.control.Rating;

public class RatingTableCell<E> extends TableCell<E, Number> {

    private Rating rating;
    /**
     * The property the Rating is currently bound to, kept so the binding can be removed when the
     * cell shows another row.
     */
    private ObservableValue<Number> ratingProperty;

    public RatingTableCell(int maxRating) {
        rating = new Rating(maxRating);
        setGraphic(null);
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            // The Pane caps the rating's height at 20.
            Pane pane = new Pane(rating);
            pane.setMaxHeight(20);
            setGraphic(pane);

            if (ratingProperty instanceof DoubleProperty) {
                rating.ratingProperty().unbindBidirectional((DoubleProperty) ratingProperty);
            }
            // If the value is not a DoubleProperty, no binding is made, so changes to the stars
            // are not written back to the row.
            ObservableValue<?> obsValue = getTableColumn().getCellObservableValue(getIndex());
            if (obsValue instanceof DoubleProperty) {
                ratingProperty = (ObservableValue<Number>) obsValue;
                rating.ratingProperty().bindBidirectional((DoubleProperty) ratingProperty);
            }

            // the rating is only editable in the selected row of an editable table and column
            rating.disableProperty().bind(Bindings.not(
                    getTableView().editableProperty()
                            .and(getTableColumn().editableProperty())
                            .and(this.editableProperty())
                            .and(getTableView().getSelectionModel().selectedIndexProperty().isEqualTo(getIndex()))
            ));
        }
    }
}
