/*
 * Holds the fixed, shared list of CSV format choices, each a display title paired with a Commons
 * CSV format or, for the last one, no format.
 */
package com.ixvara.mementofx.csv;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.csv.CSVFormat;

/**
 * A named CSV format offered in the CSV dialogs. The last preset is "custom": it has no format,
 * so the dialog builds one from its delimiter and quote editors.
 */
public class CSVFormatPreset {

    public static final ObservableList<CSVFormatPreset> list = FXCollections.observableArrayList(
            new CSVFormatPreset("Default", CSVFormat.DEFAULT),
            new CSVFormatPreset("Excel", CSVFormat.EXCEL),
            new CSVFormatPreset("Excel (;)", CSVFormat.EXCEL.withDelimiter(';')),
            new CSVFormatPreset("RFC 4180", CSVFormat.RFC4180),
            new CSVFormatPreset("Tab-delimited", CSVFormat.TDF),
            new CSVFormatPreset("Custom", null));

    private final String title;
    private final CSVFormat format;

    private CSVFormatPreset(String title, CSVFormat format) {
        this.title = title;
        this.format = format;
    }

    /**
     * Null for the custom preset.
     */
    public CSVFormat getFormat() {
        return format;
    }

    @Override
    public String toString() {
        // The title is what list controls show, since by default they display toString.
        return title;
    }
}
