/*
 * Lets a field type declare which calendar roles it can fill for the calendar view.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calendar.CalendarRoles;

import java.util.List;

/**
 * A field type that can feed the calendar view, in the roles it lists.
 */
public interface ICalendarField {
    List<CalendarRoles> getSupportCalendarRoles();
}
