/*
 * Gives each TimeCell the standard cell skin and keeps a TimeCellBehavior for it, whose input map
 * carries no key bindings.
 */
package impl.org.controlsfx.skin;

import javafx.scene.control.skin.CellSkinBase;

import impl.org.controlsfx.behavior.TimeCellBehavior;

import org.controlsfx.control.cell.TimeCell;

/**
 * Default skin implementation for the {@link TimeCell} control.
 */
public class TimeCellSkin extends CellSkinBase<TimeCell> {

    private final TimeCellBehavior behavior;

    public TimeCellSkin(TimeCell timeCell) {
        super(timeCell);
        behavior = new TimeCellBehavior(timeCell);
    }

}
