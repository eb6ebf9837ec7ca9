/*
 * Shared base for contributors that mirror EA-only values as EAnnotations under one source URI and
 * write user edits back to the database. createEAnnotation attaches an adapter that forwards each
 * detail change or removal to annotationChanged or annotationDeleted, which subclasses override to
 * persist through saveCell or savePattern. preSave collects every annotation under the base URI so
 * it can be left out of the save. The remaining helpers convert booleans and read or rewrite
 * semicolon-separated key=value strings.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.internal.adapters.EAnnotationEAAdapter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;

abstract class AbstractAnnotationElementContributor implements IElementContributor {

	/**
	 * Group 2 is the text between "alias=" and the next ";". The greedy first group makes the last
	 * occurrence win, so "a=1;alias=X;b=2;" gives "X".
	 */
	protected static final Pattern PATTERN_ALIAS = Pattern.compile("(.*)alias=([^;]*);(.*)");

	public String getCategoryLabel() {
		return "Annotations for EA-specific properties";
	}

	/**
	 * For example, ("Classifier", "Alias") yields "EA Classifiers own properties that are not
	 * supported in UML:" followed by the joined names and a full stop.
	 */
	protected String buildEASpecificDescription(String elementType, String ... properties) {
		return new StringBuilder()
			.append("EA ").append(elementType).append("s own properties that are not supported in UML:\n")
			.append(JoinStr.join(properties)).append(".\n")
			.append("This extension creates an EAnnotation with the respective values.")
			.toString();
	}

	public boolean isDefaultEnabled() {
		return false;
	}

	public IPostProcessor getPostProcessor() {
		return null;
	}

	public Set<EObject> preSave(EObject element, IContext context) {
		// A non-model element gives an empty set. Matching is by prefix, so postfixed sources such
		// as the ProvidedInterface ones are collected too, while annotations without a source are
		// skipped.
		final Set<EObject> blacklist = new HashSet<>();
		if (!(element instanceof EModelElement)) {
			return blacklist;
		}

		// annotations for this listener have to be removed before saving
		EModelElement melement = (EModelElement) element;
		for (EAnnotation annotation : melement.getEAnnotations()) {
			if (annotation.getSource() == null) {
				continue;
			}
			if (annotation.getSource().startsWith(getAnnotationSourceUri())) {
				blacklist.add(annotation);
			}
		}

		return blacklist;
	}

	protected String getAnnotationSourceUri() {
		return "http://com.syvilia.bridges.ea.uml/EA-specifics";
	}
	
	protected String getAnnotationSourceUri(String sourcePostfix) {
		// The postfix is URI-encoded as one segment, so "ProvidedInterface" yields the base URI
		// plus "/ProvidedInterface". A null postfix yields the base URI alone.
		String postfix = sourcePostfix == null ? null : URI.encodeSegment(sourcePostfix, true);
		return getAnnotationSourceUri() + (postfix == null ? "" : "/" + postfix);
	}

	protected EAnnotation createEAnnotation(final IContext context, final EModelElement element, String sourcePostfix, String ... details) {
		final String source = getAnnotationSourceUri(sourcePostfix);
		// Reusing an annotation with the same source keeps repeated loads from duplicating it; new
		// details are merged into the existing map.
		EAnnotation eAnnotation = element.getEAnnotation(source);
		if (eAnnotation == null) {
			eAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			eAnnotation.setSource(source);
			element.getEAnnotations().add(eAnnotation);
		}

		if (details != null) {
			// Details are key/value pairs, so an odd count throws. A pair with a null key is
			// skipped, and a null value is stored as "".
			if (details.length % 2 == 1) {
				throw new IllegalArgumentException("Argument 'details' must have an even number of values: " + Arrays.toString(details));
			}
			for (int i = 0; i < details.length; i += 2) {
				if (details[i] != null) {
					eAnnotation.getDetails().put(details[i], details[i + 1] == null ? "" : details[i + 1]);
				}
			}
		}

		// A new adapter is added on every call, including when an existing annotation was reused.
		eAnnotation.eAdapters().add(new EAnnotationEAAdapter(null, eAnnotation) {
			protected void setPair(final String key, final String value) {
				annotationChanged(element, context, key, value);
			}

			protected void removePair(String key) {
				annotationDeleted(element, context, key);
			}

			protected boolean isChangeable() {
				// A value is only changeable if:
				// the model is currently loaded
				// and the model is not in read-only mode
				return context != null && context.getEAResource().isLoaded() && !context.isReadOnly();
			}
		});
		return eAnnotation;
	}

	@SuppressWarnings("unused")
	protected void annotationChanged(EObject element, IContext context, String key, String value) {
		// to override
	}

	@SuppressWarnings("unused")
	protected void annotationDeleted(EObject element, IContext context, String key) {
		// to override
		annotationChanged(element, context, key, "");
	}

	public EAElement postSave(EObject element, IContext context) {
		return null;
	}

	/**
	 * Convert object to 'true' or 'false' as string.<br>
	 * Actually Value of type {boolean, String, Integer} can be converted.
	 * 
	 * @throws UnsupportedOperationException
	 *             for an unsupported bool string value
	 */
	protected String convertBoolToString(Object object) {
		// Strings are trimmed first, so " 1 " gives "true" and "yes" throws. Any non-zero Integer,
		// such as -1, gives "true". Types not handled here fall through to toString, so a Long 1
		// gives "1" rather than "true".
		if (object == null) {
			return "false";
		}

		if (object instanceof Boolean) {
			return object.toString();
		}

		if (object instanceof String) {
			// but object could be 0, 1 or -1 or their string representation
			String str = ((String) object).trim();

			if (str.equals("0") || str.equalsIgnoreCase("false") || str.isEmpty()) {
				return "false";
			} else {
				if (str.equals("1") || str.equals("-1") || str.equalsIgnoreCase("true")) {
					return "true";
				}
				throw new UnsupportedOperationException("Please add convertion logic for boolean value as string: " + str);
			}
		}

		if (object instanceof Integer) {
			if (((Integer) object).intValue() != 0) {
				return "true";
			} else {
				return "false";
			}
		}
		// any other type: fall back to its string representation
		return object.toString();
	}

	/**
	 * Convert string to bool.
	 */
	protected boolean convertStringToBool(String value) {
		if (value == null) {
			return false;
		} else {
			// Only "true", in any case and with any surrounding whitespace, gives true, so "1"
			// gives false, unlike convertBoolToString.
			return "true".equalsIgnoreCase(value.trim());
		}
	}

	/**
	 * Extracts a value from a given pattern.
	 */
	protected String extractFromPattern(String source, Pattern pattern, int group) {
		// Null, empty and non-matching input all return "", so callers cannot tell a missing entry
		// from an empty one. matches requires the whole string to fit the pattern.
		if ((source == null) || (source.isEmpty())) {
			// nothing to do
			return "";
		}

		Matcher matcher = pattern.matcher(source);
		if (matcher.matches()) {
			return matcher.group(group);
		} else {
			return "";
		}
	}

	/**
	 * Save value in a special cell.
	 */
	protected void saveCell(IContext context, String table, String where, String column, Object value) {
		// An empty string is still written; only null leaves the cell untouched.
		if (value == null) {
			// null values are not written
			return;
		}
		try {
			// The where argument is a raw condition string, such as "Object_ID=12", and only the
			// one column is updated.
			context.update(table, where, Collections.singletonMap(column, value));
		} catch (SQLException e) {
			// The failure is printed and passed on to the caller.
			e.printStackTrace();
			throw new IllegalStateException("Could not update " + table + "." + column, e);
		}
	}

	/**
	 * Saves a property pattern.
	 */
	protected void savePattern(IContext context, String table, String where, String column, String pattern, String value) {
		if (value == null) {
			// null value is not currently allowed for pattern
			// Don't write anything
			return;
		}
		
		// An empty value yields "", which removes the entry; pattern "alias" with value "X" yields
		// "alias=X;".
		String newStr = value.isEmpty() ? "" : pattern + "=" + value + ";";

		try {
			String style = (String) context.selectSingle(table, where, column);

			// The whole cell is replaced when it is blank or holds only this one entry, for
			// example "alias=Y;".
			if ((style == null) || (style.trim().isEmpty()) || (style.matches(pattern + "=[^;]+;"))) {
				saveCell(context, table, where, column, newStr);
			} else {
				// The key is used as a raw regex. "a=1;alias=Y;b=2;" with value "X" becomes
				// "a=1;alias=X;b=2;".
				Pattern aliasPattern = Pattern.compile("(.*)" + pattern + "=([^;]*);(.*)");
				Matcher aliasMatcher = aliasPattern.matcher(style);
				if (aliasMatcher.matches()) {
					String aliasStr = aliasMatcher.group(1) + newStr + aliasMatcher.group(3);
					saveCell(context, table, where, column, aliasStr);
				} else {
					// Without an existing entry, the new one is appended, so "a=1;" becomes
					// "a=1;alias=X;".
					String aliasStr = style + newStr;
					saveCell(context, table, where, column, aliasStr);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// This catch covers the read; a failed write already leaves saveCell as an
			// IllegalStateException.
			throw new IllegalStateException("Could not read " + table + "." + column, e);
		}
	}

}
