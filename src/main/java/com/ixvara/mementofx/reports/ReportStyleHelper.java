/*
 * Turns JavaFX font and color settings into DynamicReports styles, and sets the library-wide
 * default formats for dates, date-times and doubles. The defaults come from the default locale's
 * short patterns. ReportGenerationService calls initDefaults before each report is built.
 */
package com.ixvara.mementofx.reports;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.defaults.Defaults;

import org.jetbrains.annotations.NotNull;

import sun.util.locale.provider.LocaleProviderAdapter;
import sun.util.locale.provider.LocaleResources;

public class ReportStyleHelper {

    public static StyleBuilder textStyle(Font font, Color color) {
        StyleBuilder textStyle = DynamicReports.stl.style()
                .setFontSize((int)font.getSize())
                .setFontName(font.getFamily());
        if (color != null) {
            textStyle.setForegroundColor(getAwtColor(color));
        }
        if (font.getStyle() != null) {
            // The font style is matched by substring, so "Bold Italic" sets both bold and italic.
            if (font.getStyle().contains("Bold"))
                textStyle.setBold(true);
            if (font.getStyle().contains("Italic"))
                textStyle.setItalic(true);
        }
        return textStyle;
    }

    @NotNull
    public static java.awt.Color getAwtColor(Color color) {
        // JavaFX components are doubles from 0 to 1, which is the range the float AWT constructor
        // expects. For example, opaque red (1, 0, 0, 1) becomes AWT red with alpha 255.
        return new java.awt.Color((float) color.getRed(), (float) color.getGreen(),
                (float) color.getBlue(), (float) color.getOpacity());
    }

    public static void initDefaults() {
        LocaleProviderAdapter localProviderAdapter = LocaleProviderAdapter.getResourceBundleBased();
        // The patterns come from resource bundles for the default locale, so reports follow the
        // user's regional format.
        LocaleResources lr = localProviderAdapter.getLocaleResources(Locale.getDefault());

        // time style -1: date only, without a time part
        String datePattern = lr.getDateTimePattern(-1, SimpleDateFormat.SHORT, Calendar.getInstance());
        // SHORT for both the date and the time gives a date plus hours and minutes, and that
        // pattern is used for the year-to-minute type.
        String dateTimePattern = lr.getDateTimePattern(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Calendar.getInstance());

        Defaults.getDefaults().getDateType().setPattern(datePattern);
        Defaults.getDefaults().getDateYearToMinuteType().setPattern(dateTimePattern);
        DecimalFormat decimalFormat = new DecimalFormat();
        // Raising the fraction limit to 100 prints doubles with all their significant decimals
        // instead of the default DecimalFormat limit of a few digits.
        decimalFormat.setMaximumFractionDigits(100);
        Defaults.getDefaults().getDoubleType().setPattern(decimalFormat.toPattern());
    }
}
