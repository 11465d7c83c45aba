/*
 * Overrides only format and the name; the same truncated seconds are shown with the default
 * locale's combined date and time format.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

/**
 * Implements secToDateTime(seconds): the date and time of a Unix time in seconds, as text in the default locale's
 * format.
 */
public class SecToDateTimeFunction extends SecToDateFunction {
    @Override
    protected String format(long seconds) {
        return DateFormat.getDateTimeInstance().format(new Date(seconds * 1000));
    }

    @Override
    public String getName() {
        return "secToDateTime";
    }
}
