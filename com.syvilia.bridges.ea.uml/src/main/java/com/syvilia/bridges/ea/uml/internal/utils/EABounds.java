package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Converts between EA multiplicity text such as "1..*" and UML lower/upper value specifications.
 * On the UML side -1 stands for unlimited; on the EA side it is written as '*'.
 */
public class EABounds {
	
	/**
	 * Pre-filter for Integer.decode. Besides "-1" it admits hex forms such as "0x10" or "#10",
	 * both 16. Letter-only text like "abc" also matches, fails to decode and is kept as a string.
	 */
	private static final Pattern PATTERN_NUMBER = Pattern.compile("\\-1|[0-9a-fA-FxX#]+");
	/**
	 * Taken from the UML metamodel, so the default checks in apply(...) and the error text follow
	 * the metamodel's own defaults.
	 */
	private static final Integer DEFAULT_LOWER = (Integer) UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER.getDefaultValue();
	private static final Integer DEFAULT_UPPER = (Integer) UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER.getDefaultValue();
	
	/**
	 * Applies multiplicity values onto given {@link MultiplicityElement} by parsing the value of {@code eaBounds} parameter.<br>
	 * <br>
	 * <code>LOWER</code> part of the bounds can be set explicitly by providing range in format <code>LOWER..UPPER</code> or by including single value as <code>LOWER</code>..<code>LOWER</code><br>
	 * <br>
	 * If <code>eaBounds</code> is a null, empty or whitespace, nothing happens.<br>
	 * 
	 * @param context the {@link EAFactoryContext} used to report multiplicity format problems
	 * @param element the multiplicity element the multiplicity should be applied to
	 * @param eaBounds the multiplicity bounds to be applied
	 */
	public static void apply(final EAFactoryContext context, final MultiplicityElement element, final String eaBounds) {
		
		if (eaBounds == null || eaBounds.trim().isEmpty()) {
			// no multiplicity specified
			return;
		}
		
		// parse the bounds
		int rangeIndex = eaBounds.indexOf("..");
		// Without "..", one value serves as both bounds. "3" gives 3..3, and "*" gives lower 0 and
		// an unlimited upper bound.
		if (rangeIndex == -1) {
			// range specifier not found -> single integer value or String that can be either 'lower' as well as 'upper' bound
			apply(context, element, eaBounds, eaBounds);
			
		} else {
			// given value contains a range specifier -> check for a second range specifier
			int rangeIndex2 = eaBounds.indexOf("..", rangeIndex + 1);
			// Searching from rangeIndex + 1 also catches overlapping dots. In "1...3" the first
			// ".." is at 1 and the next at 2, so the text is rejected and the element is left
			// unchanged.
			if (rangeIndex2 == -1) {
				// a single range specifier -> valid syntax
				String eaLowerBound = eaBounds.substring(0, rangeIndex);
				// In "2.." the upper part is empty and becomes "*" below. An empty lower part, as
				// in "..5", converts to null and leaves the lower bound untouched.
				String eaUpperBound = eaBounds.substring(rangeIndex + 2);
				String checkedUpperBound = eaUpperBound.isEmpty() ? "*" : eaUpperBound;
				apply(context, element, eaLowerBound, checkedUpperBound);
				
			} else {
				// illegal format - add an error
				LoadErrorHandler.reportLoadIssue(
						new ParseException("Illegal second range specifier at position " + rangeIndex2, rangeIndex2), 
						element, null, true, 
						String.format("Unexpected format for multiplicity: '%s', using default values: [%d..%d]", 
								eaBounds, DEFAULT_LOWER, DEFAULT_UPPER),
						context);
			}
		}
	}
	
	/**
	 * Applies multiplicity values onto given {@link MultiplicityElement}.<br>
	 * The actual values of lower and upper bound can be number or string representation, see {@link #convertBound(Object)} for details.<br>
	 * 
	 * @param context the {@link EAFactoryContext} used to report multiplicity format problems
	 * @param element the multiplicity element the multiplicity should be applied to
	 * @param eaLowerBound the lower multiplicity bound to be applied
	 * @param eaUpperBound the upper multiplicity bound to be applied
	 */
	public static void apply(final EAFactoryContext context, final MultiplicityElement element, final Object eaLowerBound, final Object eaUpperBound) {
		
		Object lower = convertBound(eaLowerBound);
		// A bound equal to the metamodel default is written only if the element already has an
		// explicit value. This adds no redundant value specification but still overwrites an
		// existing one. String bounds never equal the default, so they are always written.
		if (lower != null && (!DEFAULT_LOWER.equals(lower) || element.eIsSet(UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER))) {
			element.setLowerValue(createValueSpec(lower, false));
		}
		
		Object upper = convertBound(eaUpperBound);
		if (upper != null && (!DEFAULT_UPPER.equals(upper) || element.eIsSet(UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER))) {
			element.setUpperValue(createValueSpec(upper, true));
		}
	}
	
	/**
	 * Creates {@link ValueSpecification} for given {@code value}.<br>
	 * 
	 * @param value the value that is either a number or string represented constant (i.e.: '-1', '*')
	 * @param canBeUnlimitedNatural determines whether we are going to parse Lower or Upper bounds
	 * @return The fully initialized {@link ValueSpecification} ready to be used as {@code lowerBound(upperBound)Value}.
	 */
	private static ValueSpecification createValueSpec(final Object value, final boolean canBeUnlimitedNatural) {
		
		ValueSpecification spec;
		if (value instanceof Integer) {
			// For the upper bound -1 is kept as is, the unlimited value of
			// LiteralUnlimitedNatural.
			if (canBeUnlimitedNatural) {
				spec = UMLFactory.eINSTANCE.createLiteralUnlimitedNatural();
				((LiteralUnlimitedNatural) spec).setValue((Integer) value);
				
			} else {
				spec = UMLFactory.eINSTANCE.createLiteralInteger();
				// A lower bound cannot be unlimited, so -1 becomes 0.
				int checkedValue = ((Integer) value).intValue() == -1 ? 0 : ((Integer) value).intValue();
				((LiteralInteger) spec).setValue(checkedValue);
			}
			
		} else {
			// Non-numeric bounds such as "n" are kept as text.
			spec = UMLFactory.eINSTANCE.createLiteralString();
			((LiteralString) spec).setValue(String.valueOf(value));
		}
		
		return spec;
	}
	
	/**
	 * Converts {@link MultiplicityElement} bound to a {@link Integer}, or leaves it intact for any special format we're not aware of.
	 * Handles specified EA cases of <code>Lower</code> and <code>Upper</code> properties:
	 * <ol>
	 * <li>numbers 0-n</li>
	 * <li>number '-1'</li>
	 * <li>'*'</li>
	 * </ol>
	 *   
	 * @param bound the Lower or Upper multiplicity bound to be parsed
	 * @return The <code>int</code> representation of the <code>bound</code> <br> OR <br> {@code null} if {@code bound} parameter is null, empty, only whitespace characters or of an unexpected type<br> OR <br> leaves the String bound intact
	 */
	private static Object convertBound(final Object bound) {
		
		if (bound == null) {
			return null;
		}
		
		// Integers, including -1, pass through unchanged.
		if (bound instanceof Integer) {
			return bound;
		}
		
		if (bound instanceof String) {
			
			String trimmedBound = ((String) bound).trim();
			if (trimmedBound.isEmpty()) {
				return null;
			}
			
			// "*" and "-1" both stand for unlimited.
			if ("*".equals(trimmedBound) || String.valueOf(-1).equals(trimmedBound)) {
				return -1;
			}
			
			Matcher singleMatcher = PATTERN_NUMBER.matcher(trimmedBound);
			if (singleMatcher.matches()) {
				// number constant format handled by java
				try {
					// Values outside the int range, like "99999999999", throw here. So does text
					// that only matched the pattern, like "abc". Both fall through to the string
					// result.
					return Integer.decode(trimmedBound);
				} catch (NumberFormatException e) {
					// The failure is only printed in debug mode and not reported to the context.
					if (EABridgeActivator.DEBUG_MODE) {
						System.err.println("EABounds.convertBound('" + bound + "') failed: " + e.getMessage());
					}
				}
			}

			// rest of possible formats handled here
			return trimmedBound;
		}
		
		if (EABridgeActivator.DEBUG_MODE) {
			System.err.println("EABounds.convertBound('" + bound + "') unexpected type: " + bound.getClass());
		}
		// Any other type, e.g. a Long, gives null, so the caller leaves that bound unchanged.
		return null;
	}
	
	/**
	 * Converts {@link LiteralUnlimitedNatural} bounds to a java {@link Integer} value.
	 * @param eaBound the value to be parsed.
	 * @return value of {@code eaBound} parameter for valid bounds, or null if provided bounds are invalid.
	 */
	public static Integer convertLiteralUnlimitedNaturalValue(final Object eaBound) {
		Object convertedBound = convertBound(eaBound);
		// Text bounds such as "n" give null here.
		return convertedBound instanceof Integer ? (Integer) convertedBound : null;
	}
	
	/**
	 * Prepares EA multiplicity expression for given {@link MultiplicityElement}.<br>
	 * <br>
	 * Format of represented multiplicity in EA is: <code>LOWER..UPPER</code>, rules specified in {@link #prepareBoundsForEA(Object, Object)}
	 * are applied for the element's lower and upper values.<br>
	 * 
	 * @param element the {@link MultiplicityElement} to be processed
	 * @return the string representation of multiplicity bounds in EA format
	 * @see #prepareBoundsForEA(Object, Object)
	 */
	public static String prepareBoundsForEA(final MultiplicityElement element) {
		return prepareBoundsForEA(element.getLowerValue(), element.getUpperValue());
	}
	
	/**
	 * Prepares EA multiplicity expression for supplied lower and upper values.<br>
	 * <br>
	 * Format of represented multiplicity in EA is: <code>LOWER..UPPER</code><br>                                                     
	 * <br>
	 * A value of <code>-1</code> or <code>'*'</code> is written as <code>'*'</code> for <code>UPPER</code> and as <code>0</code> for <code>LOWER</code>;
	 * other values are used as they are.<br>
	 * <br>
	 * If <code>Lower==Upper</code>, only <code>LOWER</code> is used; <code>0..*</code> is written as <code>'*'</code>.<br>
	 * A missing <code>UPPER</code> is replaced by the UML default upper bound, a missing <code>LOWER</code> by the UML default lower bound.<br>
	 * 
	 * @param umlLowerValue the <code>MultiplicityElement.lower</code>
	 * @param umlUpperValue the <code>MultiplicityElement.upper</code>
	 * @return the string representation of multiplicity bounds in EA format
	 */
	public static String prepareBoundsForEA(final Object umlLowerValue, final Object umlUpperValue) {
		
		String lowerBound = prepareBoundForEA(umlLowerValue, false);
		String upperBound = prepareBoundForEA(umlUpperValue, true);
		
		// Equal bounds collapse to one: "1" and "1" give "1", and two missing bounds give null.
		if (lowerBound == null ? upperBound == null : lowerBound.equals(upperBound)) {
			// Upper and Lower values are equal, output only one: LOWER
			return lowerBound;
		} 
		
		// With only an upper bound, "5" gives DEFAULT_LOWER + "..5". If the upper text equals the
		// default lower, it stands alone.
		if (lowerBound == null && upperBound != null) {
			return upperBound.equals(String.valueOf(DEFAULT_LOWER)) ? upperBound : (DEFAULT_LOWER + ".." + upperBound);
			
		} else if (lowerBound != null && upperBound == null) {
			// With only a lower bound, the default upper is written after it. The default lower is written alone.
			return lowerBound.equals(String.valueOf(DEFAULT_LOWER)) ? lowerBound : (lowerBound + ".." + prepareBoundForEA(DEFAULT_UPPER, true));
		}

		// This round-trips with apply(...): "*" is read back as lower 0 and an unlimited upper
		// bound.
		if (lowerBound.equals("0") && upperBound.equals("*")) {
			// 0..* is written as '*'
			return "*";
		}
		
		return lowerBound + ".." + upperBound;
	}

	/**
	 * Converts {@code umlValue} to String representation which is then used as lower or upper bound
	 * of {@link MultiplicityElement}.
	 *
	 * @param umlValue the EMF present value of Lower or Upper bound
	 * @param canBeUnlimited <code>true</code> for <code>Upper</code> bound<br><code>false</code> for <code>Lower</code> bound
	 * @return The String representation of MultiplicityElement's bound
	 */
	public static String prepareBoundForEA(final Object umlValue, final boolean canBeUnlimited) {
		
		if (umlValue == null) {
			return null;
		}
		
		// process EMF metaclasses
		if (umlValue instanceof ValueSpecification) {
			// Value specifications are reduced to their text and handled like a plain string
			// below.
			return prepareBoundForEA(((ValueSpecification) umlValue).stringValue(), canBeUnlimited);
		}
		
		// handle primitive types
		if (umlValue instanceof String) {
			if (((String) umlValue).isEmpty()) {
				return null;
			}
			// Strings are not trimmed here, so " *" is passed through unchanged.
			if (String.valueOf(-1).equals(umlValue) || "*".equals(umlValue)) {
				return canBeUnlimited ? "*" : "0";
			}
			return (String) umlValue;
		}
		if (umlValue instanceof Number) {
			// Any Number whose int value is -1 counts as unlimited, e.g. a Long -1.
			if (-1 == ((Number) umlValue).intValue()) {
				return canBeUnlimited ? "*" : "0";
			}
			
			return String.valueOf(umlValue);
		}

		// Other types count as a missing bound.
		return null;
	}
	
}
