/*
 * Plain enum of thirteen unit categories whose constants carry no fields or methods.
 */
package com.ixvara.units;

/**
 * Groups of NumberUnits: only units of one category convert into each other.
 */
public enum NumberUnitsCategories {
    Temperature,
    Time,
    Pressure,
    Length,
    Mass,
    Volume,
    DataAmount,
    Area,
    Velocity,
    Power,
    Energy,
    Frequency,
    UserDefined
}
