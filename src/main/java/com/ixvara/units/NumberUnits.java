/*
 * Lists the units of measure a user can pick. Each constant pairs a javax.measure Unit with a
 * NumberUnitsCategories group, so callers can limit choices to one category and convert between
 * units of that category. The data-amount units from kilo upward are built by scaling bit or byte
 * with a RationalConverter. Their constructor also registers a short label in the shared
 * UnitFormat while the enum class is being initialized. Display titles come from CommonStrings
 * through a key derived from the constant name, and getSafe turns a stored name back into a
 * constant.
 */
package com.ixvara.units;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import javax.measure.converter.RationalConverter;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

public enum NumberUnits implements ITitledObject {
    CELSIUS(SI.CELSIUS, NumberUnitsCategories.Temperature),
    FAHRENHEIT(NonSI.FAHRENHEIT, NumberUnitsCategories.Temperature),
    KELVIN(SI.KELVIN, NumberUnitsCategories.Temperature),
    RANKINE(NonSI.RANKINE, NumberUnitsCategories.Temperature),

    YEAR(NonSI.YEAR, NumberUnitsCategories.Time),
    WEEK(NonSI.WEEK, NumberUnitsCategories.Time),
    DAY(NonSI.DAY, NumberUnitsCategories.Time),
    HOUR(NonSI.HOUR, NumberUnitsCategories.Time),
    MINUTE(NonSI.MINUTE, NumberUnitsCategories.Time),
    SECOND(SI.SECOND, NumberUnitsCategories.Time),
    MILLISECOND(SI.MILLI(SI.SECOND), NumberUnitsCategories.Time),
    MICROSECOND(SI.MICRO(SI.SECOND), NumberUnitsCategories.Time),
    NANOSECOND(SI.NANO(SI.SECOND), NumberUnitsCategories.Time),

    PASCAL(SI.PASCAL, NumberUnitsCategories.Pressure),
    ATMOSPHERE(NonSI.ATMOSPHERE, NumberUnitsCategories.Pressure),
    BAR(NonSI.BAR, NumberUnitsCategories.Pressure),

    KILOMETER(SI.KILOMETER, NumberUnitsCategories.Length),
    METER(SI.METER, NumberUnitsCategories.Length),
    CENTIMETER(SI.CENTIMETER, NumberUnitsCategories.Length),
    MILLIMETER(SI.MILLIMETER, NumberUnitsCategories.Length),
    MICROMETER(SI.MICRO(SI.METER), NumberUnitsCategories.Length),
    NANOMETER(SI.NANO(SI.METER), NumberUnitsCategories.Length),
    MILE(NonSI.MILE, NumberUnitsCategories.Length),
    NAUTICAL_MILE(NonSI.NAUTICAL_MILE, NumberUnitsCategories.Length),
    FOOT(NonSI.FOOT, NumberUnitsCategories.Length),
    YARD(NonSI.YARD, NumberUnitsCategories.Length),
    INCH(NonSI.INCH, NumberUnitsCategories.Length),
    ANGSTROM(NonSI.ANGSTROM, NumberUnitsCategories.Length),
    ASTRONOMICAL_UNIT(NonSI.ASTRONOMICAL_UNIT, NumberUnitsCategories.Length),
    LIGHT_YEAR(NonSI.LIGHT_YEAR, NumberUnitsCategories.Length),
    PARSEC(NonSI.PARSEC, NumberUnitsCategories.Length),

    KILOGRAM(SI.KILOGRAM, NumberUnitsCategories.Mass),
    GRAM(SI.GRAM, NumberUnitsCategories.Mass),
    MILLIGRAM(SI.MILLI(SI.GRAM), NumberUnitsCategories.Mass),
    MICROGRAM(SI.MICRO(SI.GRAM), NumberUnitsCategories.Mass),
    TON(NonSI.METRIC_TON, NumberUnitsCategories.Mass),
    TON_UK(NonSI.TON_UK, NumberUnitsCategories.Mass),
    TON_US(NonSI.TON_US, NumberUnitsCategories.Mass),
    POUND(NonSI.POUND, NumberUnitsCategories.Mass),
    OUNCE(NonSI.OUNCE, NumberUnitsCategories.Mass),

    CUBIC_METRE(SI.CUBIC_METRE, NumberUnitsCategories.Volume),
    LITER(NonSI.LITER, NumberUnitsCategories.Volume),
    CUBIC_INCH(NonSI.CUBIC_INCH, NumberUnitsCategories.Volume),
    GALLON_LIQUID_US(NonSI.GALLON_LIQUID_US, NumberUnitsCategories.Volume),
    OUNCE_LIQUID_US(NonSI.OUNCE_LIQUID_US, NumberUnitsCategories.Volume),
    GALLON_UK(NonSI.GALLON_UK, NumberUnitsCategories.Volume),
    OUNCE_LIQUID_UK(NonSI.OUNCE_LIQUID_UK, NumberUnitsCategories.Volume),


    BIT(SI.BIT, NumberUnitsCategories.DataAmount),
    BYTE(NonSI.BYTE, NumberUnitsCategories.DataAmount),
    /**
     * The factors are binary: each step multiplies by 1024, so 1048576 = 1024², 1073741824 =
     * 1024³, and so on up to 1024⁵ for peta. The factors above int range are written as long
     * literals.
     */
    KILOBIT(SI.BIT.transform(new RationalConverter(1024, 1)), NumberUnitsCategories.DataAmount, "kb"),
    /**
     * BYTE.getUnit() works here because BYTE is declared, and therefore constructed, before the
     * byte multiples that use it.
     */
    KILOBYTE(BYTE.getUnit().transform(new RationalConverter(1024, 1)), NumberUnitsCategories.DataAmount, "KB"),
    MEGABIT(SI.BIT.transform(new RationalConverter(1048576, 1)), NumberUnitsCategories.DataAmount, "mb"),
    MEGABYTE(BYTE.getUnit().transform(new RationalConverter(1048576, 1)), NumberUnitsCategories.DataAmount, "MB"),
    GIGABIT(SI.BIT.transform(new RationalConverter(1073741824, 1)), NumberUnitsCategories.DataAmount, "gb"),
    GIGABYTE(BYTE.getUnit().transform(new RationalConverter(1073741824, 1)), NumberUnitsCategories.DataAmount, "GB"),
    TERABIT(SI.BIT.transform(new RationalConverter(1099511627776L, 1)), NumberUnitsCategories.DataAmount, "tb"),
    TERABYTE(BYTE.getUnit().transform(new RationalConverter(1099511627776L, 1)), NumberUnitsCategories.DataAmount, "TB"),
    PETABIT(SI.BIT.transform(new RationalConverter(1125899906842624L, 1)), NumberUnitsCategories.DataAmount, "pb"),
    PETABYTE(BYTE.getUnit().transform(new RationalConverter(1125899906842624L, 1)), NumberUnitsCategories.DataAmount, "PB"),

    SQUARE_METRE(SI.SQUARE_METRE, NumberUnitsCategories.Area),
    ARE(NonSI.ARE, NumberUnitsCategories.Area),
    HECTARE(NonSI.HECTARE, NumberUnitsCategories.Area),

    METERS_PER_SECOND(SI.METERS_PER_SECOND, NumberUnitsCategories.Velocity),
    MILES_PER_HOUR(NonSI.MILES_PER_HOUR, NumberUnitsCategories.Velocity),
    KILOMETERS_PER_HOUR(NonSI.KILOMETERS_PER_HOUR, NumberUnitsCategories.Velocity),
    KNOT(NonSI.KNOT, NumberUnitsCategories.Velocity),
    MACH(NonSI.MACH, NumberUnitsCategories.Velocity),

    WATT(SI.WATT, NumberUnitsCategories.Power),
    KILOWATT(SI.KILO(SI.WATT), NumberUnitsCategories.Power),
    MEGAWATT(SI.MEGA(SI.WATT), NumberUnitsCategories.Power),
    HORSEPOWER(NonSI.HORSEPOWER, NumberUnitsCategories.Power),

    JOULE(SI.JOULE, NumberUnitsCategories.Energy),
    KILOJOULE(SI.KILO(SI.JOULE), NumberUnitsCategories.Energy),

    HERTZ(SI.HERTZ, NumberUnitsCategories.Frequency),
    KILOHERTZ(SI.KILO(SI.HERTZ), NumberUnitsCategories.Frequency),
    MEGAHERTZ(SI.MEGA(SI.HERTZ), NumberUnitsCategories.Frequency),
    GIGAHERTZ(SI.GIGA(SI.HERTZ), NumberUnitsCategories.Frequency),

    /**
     * CUSTOM carries SI.BIT as its unit but belongs to the UserDefined category, which keeps it
     * apart from the DataAmount units.
     */
    CUSTOM(SI.BIT, NumberUnitsCategories.UserDefined);

    private Unit unit;
    private NumberUnitsCategories category;

    /**
     * Besides storing the fields, this constructor labels the unit with the alias in the shared
     * UnitFormat instance. For example, KILOBYTE makes that format show and read its unit as "KB".
     */
    NumberUnits(Unit u, NumberUnitsCategories c, String alias) {
        unit = u;
        category = c;
        UnitFormat.getInstance().label(u, alias);
    }

    NumberUnits(Unit u, NumberUnitsCategories c) {
        unit = u;
        category = c;
    }

    public Unit getUnit() {
        return unit;
    }

    public NumberUnitsCategories getCategory() {
        return category;
    }

    /**
     * The lookup uses the exact constant name, so "METER" gives METER while "meter" or an unknown
     * name gives null instead of an exception.
     */
    public static NumberUnits getSafe(String name) {
        try {
            return NumberUnits.valueOf(name);
        } catch (IllegalArgumentException ignore) {}
        return null;
    }

    @Override
    public String getTitle() {
        // The key is "uom_" plus the lowercased constant name; for example, NAUTICAL_MILE looks up
        // "uom_nautical_mile".
        return CommonStrings.getString("uom_" + name().toLowerCase());
    }

    @Override
    public String toString() {
        // Returns the localized title, so controls that show the constant through toString display
        // it in the user's language.
        return getTitle();
    }
}
