/*
 * Extends the combo-box behavior so that, when the popup auto-hides, the skin first brings the
 * picker's showing state in line with the popup, and the inherited auto-hide handling runs only
 * once the picker has stopped showing.
 */
package impl.org.controlsfx.behavior;

import com.sun.javafx.scene.control.behavior.ComboBoxBaseBehavior;

import impl.org.controlsfx.skin.TimePickerSkin;

import java.time.LocalTime;

import javafx.scene.control.PopupControl;

import org.controlsfx.control.TimePicker;

/**
 * Defines the behavior of the TimePicker.
 */
public class TimePickerBehavior extends ComboBoxBaseBehavior<LocalTime> {

    public TimePickerBehavior(TimePicker timePicker) {
        super(timePicker);
    }

    @Override
    public void onAutoHide(PopupControl popup) {
        TimePickerSkin timePickerSkin = (TimePickerSkin) getNode().getSkin();
        timePickerSkin.hideTimePickerOnPopupHiding();
        if (!timePickerSkin.getSkinnable().isShowing()) {
            super.onAutoHide(popup);
        }
    }

}
