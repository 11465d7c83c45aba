package impl.org.controlsfx.skin;

import com.sun.javafx.scene.control.skin.CellSkinBase;

import impl.org.controlsfx.behavior.TimeCellBehavior;

import org.controlsfx.control.cell.TimeCell;

/**
 * Default skin implementation for the {@link TimeCell} control.
 */
public class TimeCellSkin extends CellSkinBase<TimeCell, TimeCellBehavior> {

    public TimeCellSkin(TimeCell timeCell) {
        // Each skin creates its own behavior, bound to the same cell.
        super(timeCell, new TimeCellBehavior(timeCell));
    }

}
