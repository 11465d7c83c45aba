/*
 * Row skin for tree tables that runs the standard layout and then moves the row's graphic
 * vertically so that it sits centred within the row height.
 */
package com.ixvara.mementofx.ui.skins;

import javafx.scene.control.skin.TreeTableRowSkin;

import javafx.scene.Node;
import javafx.scene.control.TreeTableRow;

/**
 * центрирует иконку по высоте
 */
public class CenterTreeTableRowSkin<T> extends TreeTableRowSkin<T> {
    public CenterTreeTableRowSkin(TreeTableRow<T> control) {
        super(control);
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        if (graphicProperty() == null) return;
        Node graphic = graphicProperty().get();
        if (graphic != null) {
            final double graphicWidth = graphic.prefWidth(-1) + 3.0f;
            final double ph = graphic.prefHeight(graphicWidth);
            // The height is measured for the preferred width plus 3. For example, with a row
            // height of 24 and a graphic height of 16, layoutY becomes 12 - 8 = 4, minus the
            // graphic's own layout-bounds minY offset.
            graphic.setLayoutY((h / 2) - ph / 2 - graphic.getLayoutBounds().getMinY());
        }
    }

}
