package com.ixvara.mementofx.ui.controls;

/**
 * A text field holding one number that can be stepped up or down.
 */
public interface INumericTextField {

    /**
     * Adds delta to the current number; an empty field counts as 0. A negative delta decreases it.
     */
    void inc(double delta);
}
