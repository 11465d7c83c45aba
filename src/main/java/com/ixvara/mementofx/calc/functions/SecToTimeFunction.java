/*
 * Reuses the argument parsing of secToDate and formats the seconds with the default locale's
 * time-only format, in the JVM's default time zone.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

/**
 * Implements secToTime(seconds): the time of day of a Unix time in seconds, as text in the default locale's
 * format.
 */
public class SecToTimeFunction extends SecToDateFunction {
    @Override
    protected String format(long seconds) {
        return DateFormat.getTimeInstance().format(new Date(seconds * 1000));
    }

    @Override
    public String getName() {
        return "secToTime";
    }
}
