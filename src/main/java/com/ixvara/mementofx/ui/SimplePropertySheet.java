/*
 * PropertySheet that adds a minimum title width property, defaulting to 100, and uses
 * SimplePropertySheetSkin as its default skin.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.ui.skins.SimplePropertySheetSkin;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Skin;

import org.controlsfx.control.PropertySheet;

public class SimplePropertySheet extends PropertySheet{

    private SimpleIntegerProperty minimumTitleWidth = new SimpleIntegerProperty(this, "minimumTitleWidth", 100);

    public SimplePropertySheet() {
        // Delegates to the items constructor with a null item list.
        this((ObservableList)null);
    }

    public SimplePropertySheet(ObservableList<Item> items) {
        super(items);
    }

    public void setMinimumTitleWidth(int minimumTitleWidth){
        this.minimumTitleWidth.set(minimumTitleWidth);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new SimplePropertySheetSkin(this);
    }

    public int getMinimumTitleWidth(){
        return minimumTitleWidth.get();
    }
}
