package impl.org.controlsfx.behavior;

import com.sun.javafx.scene.control.behavior.BehaviorBase;
import com.sun.javafx.scene.control.inputmap.InputMap;

import org.controlsfx.control.cell.TimeCell;

/**
 * Base TimeCell behavior without key bindings.
 */
public class TimeCellBehavior extends BehaviorBase<TimeCell> {
    
    public TimeCellBehavior(TimeCell timeCell) {
        super(timeCell);
    }

    @Override
    public InputMap<TimeCell> getInputMap() {
        // An empty map leaves the cell without keyboard handling.
        return new InputMap<>(getNode());
    }
    
}
