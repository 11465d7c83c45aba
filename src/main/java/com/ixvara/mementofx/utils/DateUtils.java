/*
 * Millisecond constants and a helper that splits a duration into day, hour, minute, second and
 * millisecond parts, skipping units the caller hides.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.units.TimeUnits;

import java.util.function.Function;

public class DateUtils {

    public static final long MILLIS_PER_DAY = 24 * 3600000;
    public static final long MILLIS_PER_HOUR = 3600000;
    public static final long MILLIS_PER_MINUTE = 60000;
    public static final long MILLIS_PER_SECOND = 1000;


    /**
     * Разбивает период времени на составные единицы измерения времени.
     *
     * @param duration кол-во милисекунд.
     * @return массив: милисекунды, секунды, минуты, часы, дни.
     */
    public static int[] splitDurationByUnits(long duration, Function<TimeUnits, Boolean> unitVisibleFunction) {

        // A hidden unit stays 0, and its share is carried down to the next visible smaller unit.
        int days = 0, hours = 0, minutes = 0, seconds = 0, milliSeconds = 0;

        // Example with all units visible: 90,061,001 ms gives 1 day, then the remaining 3,661,001
        // ms gives 1 hour, 1 minute, 1 second and 1 ms; with DAY hidden it gives 25 hours instead.
        if (unitVisibleFunction.apply(TimeUnits.DAY)) {
            days = (int) (duration / MILLIS_PER_DAY);
            duration -= (days * MILLIS_PER_DAY);
        }
        if (unitVisibleFunction.apply(TimeUnits.HOUR)) {
            hours = (int) (duration / MILLIS_PER_HOUR);
            duration -= (hours * MILLIS_PER_HOUR);
        }
        if (unitVisibleFunction.apply(TimeUnits.MINUTE)) {
            minutes = (int) (duration / MILLIS_PER_MINUTE);
            duration -= (minutes * MILLIS_PER_MINUTE);
        }
        if (unitVisibleFunction.apply(TimeUnits.SECOND)) {
            seconds = (int) (duration / MILLIS_PER_SECOND);
            duration -= (seconds * MILLIS_PER_SECOND);
        }
        // If milliseconds are hidden, the remainder below the smallest visible unit is dropped.
        if (unitVisibleFunction.apply(TimeUnits.MILLISECOND)) {
            milliSeconds = (int) (duration);
        }

        // The order runs smallest unit first, the reverse of the computation order.
        return new int[]{milliSeconds, seconds, minutes, hours, days};
    }
}
