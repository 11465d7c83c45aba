/*
 * Reuses the argument parsing of secToDate but formats the seconds as a duration, converting them
 * to milliseconds for DurationFieldController with units from SECOND up to DAY.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.units.TimeUnits;

/**
 * Implements secToDuration(seconds): the duration in words, from days down to seconds, the way
 * duration fields show their long format.
 */
public class SecToDurationFunction extends SecToDateFunction {
    @Override
    protected String format(long seconds) {
        return DurationFieldController.formatDurationLong(seconds * 1000, TimeUnits.SECOND, TimeUnits.DAY);
    }

    @Override
    public String getName() {
        return "secToDuration";
    }
}
