/*
 * Maps between seven integer unit codes, their localized names and abbreviations, and numeric
 * values. Names come from a Strings bundle for the instance's locale. When a lookup finds nothing
 * usable, the instance retries through the shared english instance, and only english itself throws
 * IllegalArgumentException. Value conversion is static and passes through a pixel count at a given
 * resolution, so any pair of units converts in two steps.
 */
package com.t4l.math;

import com.t4l.util.Strings;

import java.util.Locale;

public class UnitConversion {
	//--> Static Fields
	public static final UnitConversion english = new UnitConversion();
	/**
	 * Not final, so callers may replace it; it starts as a separate instance built the same way as
	 * english.
	 */
	public static UnitConversion global = new UnitConversion();
	
	public static final String UNITS_KEY = "units";
	
	/**
	 * Unit codes 0 to 6, accepted by convert and isUnitSupported.
	 */
	public static final int PIXELS = 0;
	public static final int INCHES = 1;
	public static final int CENTIMETERS = 2;
	public static final int POINTS = 3;
	public static final int MILLIMETERS = 4;
	public static final int PICAS = 5;
	public static final int PERCENTAGE = 6;
	
	private Strings strings;
	
	private UnitConversion() { this(null); }
	
	/**
	 * A null locale uses the Strings bundle without an explicit locale; otherwise the given locale
	 * selects the bundle.
	 */
	public UnitConversion(Locale locale) {
		if (locale == null)
			strings = new Strings("com/t4l/math/UnitConversions");
		else
			strings = new Strings("com/t4l/math/UnitConversions", locale);
	}
	
	/**
	 * Keys into the UnitConversions bundle, three per unit: singular, plural and abbreviated.
	 */
	private static final String TEXT_PC_SINGULAR = "picasSingular";
	private static final String TEXT_PE_SINGULAR = "percentSingular";
	private static final String TEXT_IN_SINGULAR = "inchesSingular";
	private static final String TEXT_CM_SINGULAR = "centimetersSingular";
	private static final String TEXT_PX_SINGULAR = "pixelsSingular";
	private static final String TEXT_PT_SINGULAR = "pointsSingular";
	private static final String TEXT_MM_SINGULAR = "millimetersSingular";
	private static final String TEXT_PC_PLURAL = "picasPlural";
	private static final String TEXT_IN_PLURAL = "inchesPlural";
	private static final String TEXT_PE_PLURAL = "percentPlural";
	private static final String TEXT_CM_PLURAL = "centimetersPlural";
	private static final String TEXT_PX_PLURAL = "pixelsPlural";
	private static final String TEXT_PT_PLURAL = "pointsPlural";
	private static final String TEXT_MM_PLURAL = "millimetersPlural";
	private static final String TEXT_PC_ABBR = "picasAbbreviated";
	private static final String TEXT_PE_ABBR = "percentAbbreviated";
	private static final String TEXT_IN_ABBR = "inchesAbbreviated";
	private static final String TEXT_CM_ABBR = "centimetersAbbreviated";
	private static final String TEXT_PX_ABBR = "pixelsAbbreviated";
	private static final String TEXT_PT_ABBR = "pointsAbbreviated";
	private static final String TEXT_MM_ABBR = "millimetersAbbreviated";
	
	/**
	 * Lowercases and trims the input, then compares it with each unit's abbreviated, plural and
	 * singular name, also lowercased, and returns the first match. The order of the checks decides
	 * which unit wins if two share a text, and a null argument throws NullPointerException at
	 * toLowerCase.
	 */
	public int parseUnits(String units) throws IllegalArgumentException {
		units = units.toLowerCase().trim();
		if (units.equals(strings.get(TEXT_CM_ABBR).toLowerCase()))
			return CENTIMETERS;
		else if (units.equals(strings.get(TEXT_CM_PLURAL).toLowerCase()))
			return CENTIMETERS;
		else if (units.equals(strings.get(TEXT_CM_SINGULAR).toLowerCase()))
			return CENTIMETERS;
		if (units.equals(strings.get(TEXT_PE_ABBR).toLowerCase()))
			return PERCENTAGE;
		else if (units.equals(strings.get(TEXT_PE_PLURAL).toLowerCase()))
			return PERCENTAGE;
		else if (units.equals(strings.get(TEXT_PE_SINGULAR).toLowerCase()))
			return PERCENTAGE;
		else if (units.equals(strings.get(TEXT_PC_ABBR).toLowerCase()))
			return PICAS;
		else if (units.equals(strings.get(TEXT_PC_PLURAL).toLowerCase()))
			return PICAS;
		else if (units.equals(strings.get(TEXT_PC_SINGULAR).toLowerCase()))
			return PICAS;
		else if (units.equals(strings.get(TEXT_IN_ABBR).toLowerCase()))
			return INCHES;
		else if (units.equals(strings.get(TEXT_IN_PLURAL).toLowerCase()))
			return INCHES;
		else if (units.equals(strings.get(TEXT_IN_SINGULAR).toLowerCase()))
			return INCHES;
		if (units.equals(strings.get(TEXT_MM_ABBR).toLowerCase()))
			return MILLIMETERS;
		else if (units.equals(strings.get(TEXT_MM_PLURAL).toLowerCase()))
			return MILLIMETERS;
		else if (units.equals(strings.get(TEXT_MM_SINGULAR).toLowerCase()))
			return MILLIMETERS;
		if (units.equals(strings.get(TEXT_PX_ABBR).toLowerCase()))
			return PIXELS;
		else if (units.equals(strings.get(TEXT_PX_PLURAL).toLowerCase()))
			return PIXELS;
		else if (units.equals(strings.get(TEXT_PX_SINGULAR).toLowerCase()))
			return PIXELS;
		else if (units.equals(strings.get(TEXT_PT_ABBR).toLowerCase()))
			return POINTS;
		else if (units.equals(strings.get(TEXT_PT_PLURAL).toLowerCase()))
			return POINTS;
		else if (units.equals(strings.get(TEXT_PT_SINGULAR).toLowerCase()))
			return POINTS;
			
		// No match in this locale: a non-english instance retries with english, so the english
		// instance's spellings are accepted everywhere, while english itself gives up.
		if (this == english)
			throw new IllegalArgumentException("Unsupported unit type \"" + units + "\".  " + 
						"This could not be parsed correctly.");
		
		return english.parseUnits(units);
	}

	/**
	 * Only a value of exactly 1 picks the singular name; 0, 0.5 and 2 all use the plural.
	 */
	public String getUnitsName(int units, double value) {
		return getUnitsName(units, value == 1);
	}
	
	/**
	 * The resolution cancels between the two steps, so 72 is arbitrary: 1 inch becomes 72 pixels,
	 * then 72 / (0.3937 × 72) ≈ 2.54 centimeters.
	 */
	public static double inchesToCentimeters(double inches) {
		return convert(inches, UnitConversion.INCHES, UnitConversion.CENTIMETERS, 72);
	}
	
	public static double centimetersToInches(double inches) {
		return convert(inches, UnitConversion.CENTIMETERS, UnitConversion.INCHES, 72);
	}
	
	/**
	 * Converts a value from one unit to another, going through a
	 * pixel-based equivalent at the given resolution.
	 */
	public static double convert(double value, int oldUnits, int newUnits, double dpi) {
		// Rejects any code outside the seven constants before converting.
		if (newUnits != CENTIMETERS && newUnits != INCHES && newUnits != POINTS && newUnits != MILLIMETERS && 
			newUnits != PICAS && newUnits != PERCENTAGE && newUnits != PIXELS) {
			throw new IllegalArgumentException("The new mode supplied is invalid (" + newUnits + ").  " +
				"It should be PICAS, CENTIMETERS, MILLIMETERS, INCHES, POINTS or PIXELS.");
		} else if (oldUnits != CENTIMETERS && oldUnits != INCHES && oldUnits != POINTS && oldUnits != MILLIMETERS && 
			oldUnits != PICAS && oldUnits != PIXELS && oldUnits != PERCENTAGE) {
			throw new IllegalArgumentException("The old mode supplied is invalid (" + oldUnits + ").  " +
				"It should be PICAS, CENTIMETERS, MILLIMETERS, INCHES, POINTS or PIXELS.");
		}
		// Inches per centimeter, so centimeters times RES times dpi gives pixels.
		final double RES = 0.393700777778;
		
		// Don't create a div by 0 error
		if (dpi == 0)
			dpi = 1;
		
		// Convert to pixel-based equivalent
		switch (oldUnits) {
			// PIXELS and PERCENTAGE fall to default and pass through unchanged in both switches,
			// so a percentage is handled as a pixel count.
			case UnitConversion.INCHES: 
				value *= dpi;
				break;
			case UnitConversion.CENTIMETERS: 
				value *= RES * dpi;
				break;
			case UnitConversion.MILLIMETERS:
				value *= RES * dpi / 10;
				break;
			case UnitConversion.POINTS: 
				value *= (dpi / 72);
				break;
			case UnitConversion.PICAS:
				// One pica is 12 points: 2 picas at 96 dpi give 2 × 12 × 96 / 72 = 32 pixels, and
				// dividing by 96 / 72 for POINTS then gives 24.
				value *= 12 * dpi / 72;
				break;
			default:
		}
		
		/* Convert to output framework */
		switch (newUnits) {
			case UnitConversion.INCHES: 
				// Each output case divides by the same factor its input case multiplied by,
				// undoing the pixel step.
				value /= dpi;
				break;
			case UnitConversion.CENTIMETERS: 
				value /= (RES * dpi);
				break;
			case UnitConversion.MILLIMETERS:
				value /= (RES * dpi / 10);
				break;
			case UnitConversion.POINTS: 
				value /= (dpi / 72);
				break;
			case UnitConversion.PICAS:
				value /= (12 * dpi / 72);
				break;
			default:
		}	
		
		// Return answer
		return value;
	}

	/**
	 * Picks the plural or singular key for the code; an unknown code leaves unitName empty, as
	 * does an empty bundle entry, and both lead to the english fallback.
	 */
	public String getUnitsName(int units, boolean plural) {
		String unitName = "";
		if (plural) {
			if (units == INCHES)
				unitName = strings.get(TEXT_IN_PLURAL);
			else if (units == PIXELS)
				unitName = strings.get(TEXT_PX_PLURAL);
			else if (units == PICAS)
				unitName = strings.get(TEXT_PC_PLURAL);
			else if (units == POINTS)
				unitName = strings.get(TEXT_PT_PLURAL);
			else if (units == CENTIMETERS)
				unitName = strings.get(TEXT_CM_PLURAL);
			else if (units == MILLIMETERS)
				unitName = strings.get(TEXT_MM_PLURAL);
			else if (units == PERCENTAGE)
				unitName = strings.get(TEXT_PE_PLURAL);
			
			if (unitName.length() > 0)
				return unitName;
			
			// Only the english instance throws; others delegate, so a name missing from their
			// bundle still yields one.
			if (this == english)
				throw new IllegalArgumentException("The parameter units should be either INCHES, PIXELS, POINTS, PICAS, MILLIMETERS, PERCENTAGE or CENTIMETERS.");
			
			return english.getUnitsName(units, plural);
		} else {
			if (units == INCHES)
				unitName = strings.get(TEXT_IN_SINGULAR);
			else if (units == PIXELS)
				unitName = strings.get(TEXT_PX_SINGULAR);
			else if (units == POINTS)
				unitName = strings.get(TEXT_PT_SINGULAR);
			else if (units == PERCENTAGE)
				unitName = strings.get(TEXT_PE_SINGULAR);
			else if (units == PICAS)
				unitName = strings.get(TEXT_PC_SINGULAR);
			else if (units == CENTIMETERS)
				unitName = strings.get(TEXT_CM_SINGULAR);
			else if (units == MILLIMETERS)
				unitName = strings.get(TEXT_MM_SINGULAR);
			// A null or empty lookup result falls through to the english fallback.
			if (unitName != null && unitName.length() > 0)
				return unitName;
			
			if (this == english)
				throw new IllegalArgumentException("The argument units should be either INCHES, PIXELS, PERCENTAGE, POINTS, MILLIMETERS or CENTIMETERS.");
			
			return english.getUnitsName(units, plural);
		}
	}
		
	/**
	 * Defaults to the plural name.
	 */
	public String getUnitsName(int units) {
		return getUnitsName(units, true);
	}
	
	/**
	 * Has no PERCENTAGE case, so that code, like any unknown one, gets an empty result and ends in
	 * the english instance's IllegalArgumentException.
	 */
	public String getAbbreviatedUnitsName(int units) {
		String s = "";
		if (units == INCHES)
			s = strings.get(TEXT_IN_ABBR);
		else if (units == PIXELS)
			s = strings.get(TEXT_PX_ABBR);
		else if (units == POINTS)
			s = strings.get(TEXT_PT_ABBR);
		else if (units == CENTIMETERS)
			s = strings.get(TEXT_CM_ABBR);
		else if (units == PICAS)
			s = strings.get(TEXT_PC_ABBR);
		else if (units == MILLIMETERS)
			s = strings.get(TEXT_MM_ABBR);
		if (s != null && s.length() > 0)
			return s;
		
		if (this == english)
			throw new IllegalArgumentException("The argument units should be either INCHES, PIXELS, POINTS, PICAS, MILLIMETERS or CENTIMETERS.");
		
		return english.getAbbreviatedUnitsName(units);
	}
	
	/**
	 * True exactly for the seven codes 0 to 6; any other int, including negatives, gives false.
	 */
	public static boolean isUnitSupported(int unitType) {
		if (unitType == INCHES)
			return true;
		else if (unitType == CENTIMETERS)
			return true;
		else if (unitType == PIXELS)
			return true;
		else if (unitType == PICAS)
			return true;
		else if (unitType == MILLIMETERS)
			return true;
		else if (unitType == POINTS)
			return true;
		else if (unitType == PERCENTAGE)
			return true;
			
		return false;
	}
}
