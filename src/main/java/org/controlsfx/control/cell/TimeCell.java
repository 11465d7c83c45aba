/*
 * Holds a LocalTime and leaves all drawing to TimeCellSkin; updateItem only hands the time and
 * empty flag to Cell.
 */
package org.controlsfx.control.cell;

import impl.org.controlsfx.skin.TimeCellSkin;

import java.time.LocalTime;

import javafx.scene.control.Cell;
import javafx.scene.control.Skin;

public class TimeCell extends Cell<LocalTime> {

	public TimeCell() {

	}

	@Override
	public void updateItem(LocalTime time, boolean empty) {
		// updates item and empty state
		super.updateItem(time, empty);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		// JavaFX calls this when no skin has been set.
		return new TimeCellSkin(this);
	}

}
