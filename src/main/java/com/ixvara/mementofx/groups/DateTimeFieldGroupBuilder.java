/*
 * Extends date grouping for date-time fields with "day_and_time" and "hour" types. "day" and
 * "hour" use the field's own full display date format, the hour type appending an hour range
 * through a wrapping DateFormat. Month and year fall back to the parent patterns, and
 * "day_and_time", unmapped here, groups by the stored string value.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class DateTimeFieldGroupBuilder extends DateFieldGroupBuilder {
  @Override
  protected List<String> getDateGroupTypes() {
    // "day_and_time" comes first, so it is the default option.
    return Arrays.asList("day_and_time", "hour", "day", "month", "year");
  }

  @Override
  protected int getTruncateCalendarField(String groupType) {
    if("hour".equals(groupType)) {
      return Calendar.HOUR;
    }
    if("day".equals(groupType)) {
      return Calendar.DATE;
    }
    return super.getTruncateCalendarField(groupType);
  }

  @Override
  protected DateFormat getDateFormatter(int truncateCalendarField, FieldTemplate field) {
    // Fetched before the branch, so the controller is asked for the display format for every
    // option, even month and year.
    DateFormat dateFormatter = ((DateBaseFieldController)field.getController()).getDisplayDateFormatFull(field);
    if(truncateCalendarField == Calendar.HOUR) {
      return new DateTimeGroupHourFormatter(dateFormatter);

    } else  if(truncateCalendarField == Calendar.DATE) {
      return dateFormatter;
    } else {
      return super.getDateFormatter(truncateCalendarField, field);
    }
  }

  public static class DateTimeGroupHourFormatter extends DateFormat
  {
    private DateFormat dateFormat;

    /**
     * Private, so only the enclosing builder creates instances.
     */
    private DateTimeGroupHourFormatter(DateFormat dateFormat) {
      this.dateFormat = dateFormat;
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
      dateFormat.format(date, toAppendTo, fieldPosition);
      Calendar cal = DateUtils.toCalendar(date);
      int hour = cal.get(Calendar.HOUR_OF_DAY);
      // HOUR_OF_DAY runs from 0 to 23; an entry at hour 9 gets " 09:00 - 09:59" appended after the
      // formatted date.
      toAppendTo.append(String.format(" %02d:00 - %02d:59", hour, hour));
      return toAppendTo;
    }

    @Override
    public Date parse(String text, ParsePosition position) {
      // Group labels only need formatting, so parsing always throws.
      throw new UnsupportedOperationException();
    }
  }
}
