/*
 * A tree-table row that differs from the standard row only in building its default skin as a
 * CenterTreeTableRowSkin.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.ui.skins.CenterTreeTableRowSkin;

import javafx.scene.control.Skin;
import javafx.scene.control.TreeTableRow;

public class CenterTreeTableRow<T> extends TreeTableRow<T> {

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CenterTreeTableRowSkin<>(this);
    }
}
