/*
 * Each constant carries its length in milliseconds, its DurationFormatUtils token and its short
 * sign; the lengths grow by factors of 1000, 60, 60 and 24.
 */
package com.ixvara.units;

/**
 * Units of a duration, from the smallest to the largest. The order is relied on: ordinals index
 * the array of DateUtils.splitDurationByUnits, and ranges of units are walked by ordinal.
 */
public enum TimeUnits {
    MILLISECOND(1L, "SSS", "ms"),
    SECOND(1000L, "ss", "s"),
    MINUTE(60000L, "mm", "min"),
    HOUR(3600000L, "HH", "h"),
    /**
     * 86400000 = 24 × 3600000, so one DAY is exactly 24 HOUR.
     */
    DAY(86400000L, "d", "d");

    /**
     * All three fields are final and set only by the constructor.
     */
    private final long roundValue;
    private final String formatSymbol;
    private final String symbol;

    TimeUnits(long roundValue, String formatSymbol, String symbol) {
        this.roundValue = roundValue;
        this.formatSymbol = formatSymbol;
        this.symbol = symbol;
    }

    /**
     * Length of one unit in milliseconds.
     */
    public long getRoundValue() {
        return roundValue;
    }

    /**
     * The DurationFormatUtils token of the unit. Every unit but DAY is zero padded, so 1 h 5 min
     * shows as 1:05 and not 1:5.
     */
    public String getFormatSymbol() {
        return formatSymbol;
    }

    /**
     * Short unit sign, for example "min".
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * The value followed by the unit sign, for example "5 min".
     */
    public String formatLong(int value) {
        // No plural form or localization: formatLong(1) on HOUR gives "1 h".
        return value + " " + symbol;
    }
}
