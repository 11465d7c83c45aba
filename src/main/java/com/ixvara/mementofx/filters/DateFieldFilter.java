/*
 * Filters entries by a date field over a period chosen from PeriodType. createFilterOption builds
 * a VBox holding a period choice box and two date pickers. saveRule reads these back by id into a
 * DateFieldFilterRule, and the rule's test checks a field's date against the period. The stored
 * type is a PeriodType ordinal, and the choice box lists the types in enum order, so its selected
 * index is the same number as the ordinal. Preset periods are computed at test time from the
 * current clock by static helpers that all reuse one shared Calendar.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DateUtils;

public class DateFieldFilter implements IFieldFilter<DateFieldFilter.DateFieldFilterRule> {

    /**
     * Shared by every preset helper. Each helper resets it to the current time before use, so one
     * call's changes do not carry into the next.
     */
    private static final Calendar c = Calendar.getInstance();


    @Override
    public Node createFilterOption(DateFieldFilterRule rule, FieldTemplate template) {
        // The pickers show the stored range only for CUSTOM rules, and today's date for every
        // other type.
        DatePicker fromDatePicker = new DatePicker(rule.getType() == PeriodType.CUSTOM.ordinal() ?
                getDateByLong(rule.start) :
                LocalDate.now());
        fromDatePicker.setId("from");

        DatePicker toDatePicker = new DatePicker(rule.getType() == PeriodType.CUSTOM.ordinal() ?
                getDateByLong(rule.end) :
                LocalDate.now());
        toDatePicker.setId("to");

        ChoiceBox periodTypeChoice = new ChoiceBox(FXCollections.observableArrayList(
                Arrays.stream(PeriodType.values()).map((a) -> CommonStrings.getString(a.titleId)).collect(Collectors.toList())));
        // Added before the select below so that the initial selection already sets the pickers'
        // visibility. The pickers show only for CUSTOM.
        periodTypeChoice.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            fromDatePicker.setVisible(newValue.intValue() == PeriodType.CUSTOM.ordinal());
            toDatePicker.setVisible(fromDatePicker.isVisible());
        });
        periodTypeChoice.getSelectionModel().select(rule.getType());
        periodTypeChoice.setId("type");

        return new VBox(5, periodTypeChoice, fromDatePicker, toDatePicker);
    }

    private LocalDate getDateByLong(long time) {
        Calendar cal = DateUtils.toCalendar(new Date(time));
        // Calendar months start at 0 and LocalDate months at 1, hence the +1.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE));
    }

    @Override
    public DateFieldFilterRule saveRule(Node node) {
        ChoiceBox periodTypeChoice = (ChoiceBox) node.lookup("#type");
        // Needs a selection, because the index is used directly as the PeriodType ordinal.
        PeriodType type = PeriodType.values()[periodTypeChoice.getSelectionModel().getSelectedIndex()];

        DateFieldFilterRule rule = new DateFieldFilterRule();
        rule.type = type.ordinal();
        if (type == PeriodType.CUSTOM) {
            Date fromDate =  DateFieldController.getDataPickerDate((DatePicker) node.lookup("#from"));
            // The range is widened to whole days: start is 00:00:00.000 of the first day and end
            // is 23:59:59.999 of the last. An empty picker stores 0.
            rule.start = fromDate != null ? startOfDay(DateUtils.toCalendar(fromDate)).getTimeInMillis() : 0;

            Date toDate =  DateFieldController.getDataPickerDate((DatePicker) node.lookup("#to"));
            rule.end = toDate != null ? endOfDay(DateUtils.toCalendar(toDate)).getTimeInMillis() : 0;
        }

        return rule;
    }

    @Override
    public DateFieldFilterRule createDefaultRules() {
        // A new rule has type 0, which is TODAY, with start and end both 0.
        return new DateFieldFilterRule();
    }

    public static class DateFieldFilterRule implements IFilterRules {

        /**
         * Serialized under the short keys t, s and e, so renaming the keys changes the stored
         * form.
         */
        @SerializedName("t")
        private int type;

        @SerializedName("s")
        private long start;

        @SerializedName("e")
        private long end;

        @Override
        public boolean test(EntryField field) {
            // EMPTY and NOT_EMPTY look only at whether the field has a value, never at the date
            // itself.
            if (this.type == PeriodType.EMPTY.ordinal())
                return field.isEmptyValue();

            if (this.type == PeriodType.NOT_EMPTY.ordinal())
                return !field.isEmptyValue();

            // CUSTOM uses the saved bounds, while any other type asks its supplier for a fresh
            // period based on the current time.
            Period period = (this.type == PeriodType.CUSTOM.ordinal()) ?
                new Period(this.start, this.end) : PeriodType.values()[this.type].periodFunction.get();

            // Requires the field's controller to be a DateBaseFieldController.
            Date date = ((DateBaseFieldController) field.getTemplate().getController()).getDateValue(field);
            if (date != null) {
                long time = date.getTime();
                // Both bounds are inclusive, and a field without a date never matches.
                return time >= period.start && time <= period.end;
            }
            return false;
        }

        public int getType() {
            return type;
        }

        public DateFieldFilterRule setType(int type) {
            this.type = type;
            return this;
        }

        @Override
        public String description(FieldTemplate template) {
            // A type outside the enum's range is described as "unknown" instead of failing.
            PeriodType periodType = type >=0 && type < PeriodType.values().length ? PeriodType.values()[type] : null;
            if (periodType == null)
                return "unknown";

            if (type == PeriodType.CUSTOM.ordinal()) {
                // Formats both dates with the default locale's date format and joins them with " -
                // ".
                return DateFormat.getDateInstance().format(new Date(start)) + " - " + DateFormat.getDateInstance().format(new Date(end));
            } else {
                return CommonStrings.getString(periodType.titleId);
            }
        }
    }


    private static class Period {
        private long start;
        private long end;

        public Period(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Order matters here. Ordinals are what rules store and what the choice box index maps to, so
     * reordering or inserting constants changes the meaning of saved rules. CUSTOM, EMPTY and
     * NOT_EMPTY have no supplier and are handled separately in test.
     */
    public enum PeriodType {
        TODAY("period.today", DateFieldFilter::today),
        YESTERDAY("period.yesterday", DateFieldFilter::yesterday),
        THIS_WEEK("period.this_week", DateFieldFilter::thisWeek),
        THIS_MONTH("period.this_month", DateFieldFilter::thisMonth),
        LAST_WEEK("period.last_week", DateFieldFilter::lastWeek),
        LAST_MONTH("period.last_month", DateFieldFilter::lastMonth),
        CUSTOM("period", null),
        EMPTY("filter.empty", null),
        NOT_EMPTY("filter.not_empty", null),
        THIS_YEAR("period.this_year", DateFieldFilter::thisYear);


        public final String titleId;
        /**
         * Produces the period for preset types, and is null for the types that test handles
         * itself.
         */
        Supplier<Period> periodFunction;

        PeriodType(String titleId, Supplier<Period> periodFunction) {
            this.titleId = titleId;
            this.periodFunction = periodFunction;
        }
    }


    public static Period today() {
        c.setTimeInMillis(System.currentTimeMillis());
        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }
    public static Period yesterday() {
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, -1);
        long start = startOfDay(c).getTimeInMillis();
        long end = endOfDay(c).getTimeInMillis();
        return new Period(start, end);
    }

    // Weeks run from Monday to Sunday
    public static Period thisWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        long start, end;
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            // Steps back to Monday. DAY_OF_WEEK counts Sunday as 1 and Monday as 2, so Wednesday
            // (4) moves back 2 days and Sunday moves back 6. Adding 6 days then gives the Sunday
            // that ends the week.
            c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek-2));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }


    public static Period lastWeek() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Moves to the same weekday one week ago, then finds that week's Monday to Sunday exactly
        // as thisWeek does.
        c.add(Calendar.DAY_OF_YEAR, -7);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        long start, end;
        if (dayOfWeek == Calendar.MONDAY) {
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        } else {
            c.add(Calendar.DAY_OF_MONTH, -(dayOfWeek == Calendar.SUNDAY ? 6 : dayOfWeek-2));
            start = startOfDay(c).getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 6);
            end = endOfDay(c).getTimeInMillis();
        }
        return new Period(start, end);
    }

    public static Period thisYear() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Jumps to January 1. From there, setting month 11 gives December 1, and adding 30 days
        // gives December 31.
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, 0);

        long start = startOfDay(c).getTimeInMillis();
        c.set(Calendar.MONTH, 11);
        c.add(Calendar.DATE, 30);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    public static Period thisMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        // Start is the 1st. Adding a month and stepping back a day lands on the month's last day;
        // for example, February 1 becomes March 1 and then February 28 or 29.
        c.set(Calendar.DATE, 1);
        long start = startOfDay(c).getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    public static Period lastMonth() {
        c.setTimeInMillis(System.currentTimeMillis());
        // The month is stepped back before the day is set to 1. On March 31, the calendar first
        // clamps to the end of February and then moves to February 1.
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DATE, 1);
        long start = startOfDay(c).getTimeInMillis();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        long end = endOfDay(c).getTimeInMillis();

        return new Period(start, end);
    }

    /**
     * Mutates and returns the same Calendar, so calls chain straight into getTimeInMillis.
     */
    public static Calendar startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Calendar endOfDay(Calendar c) {
        // Sets the last millisecond of the day, which matches the inclusive end check in test.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }


}
