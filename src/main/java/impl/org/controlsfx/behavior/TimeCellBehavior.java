package impl.org.controlsfx.behavior;

import com.sun.javafx.scene.control.behavior.BehaviorBase;

import org.controlsfx.control.cell.TimeCell;

/**
 * Base TimeCell behavior without key bindings.
 */
public class TimeCellBehavior extends BehaviorBase<TimeCell> {
    
    public TimeCellBehavior(TimeCell timeCell) {
        // Passing null key bindings leaves the cell without keyboard handling.
        super(timeCell, null);
    }
    
}
