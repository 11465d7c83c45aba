/*
 * Lists the roles in their stored order. Appending a role keeps existing ordinals valid; inserting
 * one does not.
 */
package com.ixvara.mementofx.calendar;

/**
 * The part a field plays in the calendar view of a library. Templates store the ordinal, so the
 * order must not change; NONE (0) is the stored value of a field with no role.
 */
public enum CalendarRoles {
    NONE,
    START_EVENT,
    END_EVENT,
    DURATION_HOUR,
    DURATION_MIN,
    DURATION_TIME
}
