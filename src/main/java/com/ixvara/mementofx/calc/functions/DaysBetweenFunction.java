/*
 * Computes the calendar-day difference between two Unix times in seconds as a formula function.
 * Both arguments are parsed as doubles and truncated to whole seconds. Each is turned into a date
 * in the JVM's default time zone, and the number of days from the first date to the second is
 * returned as a numeric result.
 */
package com.ixvara.mementofx.calc.functions;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import net.sourceforge.jeval.Evaluator;
import net.sourceforge.jeval.function.Function;
import net.sourceforge.jeval.function.FunctionException;
import net.sourceforge.jeval.function.FunctionHelper;
import net.sourceforge.jeval.function.FunctionResult;

/**
 * Implements daysBetween(date1, date2): the number of calendar days from date1 to date2, both
 * given as Unix time in seconds. The result is negative when date2 is earlier.
 */
public class DaysBetweenFunction implements Function {
    @Override
    public FunctionResult execute(Evaluator evaluator, String arguments) throws FunctionException {
        ArrayList numbers = FunctionHelper.getDoubles(arguments, ',');
        // Any count other than two is rejected before any conversion happens.
        if (numbers.size() != 2) {
            throw new FunctionException("Two arguments are required.");
        }

        // Dates are compared, not durations: two times an hour apart across local midnight give 1,
        // while 00:30 and 23:30 of the same day give 0.
        LocalDate from = toLocalDate((Double) numbers.get(0));
        LocalDate to = toLocalDate((Double) numbers.get(1));
        return new FunctionResult(String.valueOf(ChronoUnit.DAYS.between(from, to)), 0);
    }

    private static LocalDate toLocalDate(Double seconds) {
        // longValue truncates toward zero, so 1.9 seconds becomes 1.
        return Instant.ofEpochSecond(seconds.longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Override
    public String getName() {
        return "daysBetween";
    }
}
