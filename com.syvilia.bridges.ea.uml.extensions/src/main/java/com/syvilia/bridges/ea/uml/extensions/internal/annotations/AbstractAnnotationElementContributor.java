/*
 * Base for contributors that copy EA-only properties of model elements into EAnnotations and write
 * edits back to the EA database. createEAnnotation finds or adds an annotation under a source URI
 * rooted at getAnnotationSourceUri, fills its detail pairs and attaches an adapter that passes
 * later detail edits to annotationChanged or annotationDeleted, which subclasses override to
 * persist them. preSave gathers every annotation under that root so the caller gets them as a set.
 * The helpers convert boolean representations, pull values out of "name=value;" strings and write
 * single cells through the context, wrapping SQLException in IllegalStateException.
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

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;

abstract class AbstractAnnotationElementContributor implements IElementContributor {
	/**
	 * Group 2 captures the value of the last "alias=...;" entry, because the leading greedy group
	 * takes as much of the text as it can.
	 */
	protected static final Pattern PATTERN_ALIAS = Pattern.compile("(.*)alias=([^;]*);(.*)");

	public AbstractAnnotationElementContributor() {
		super();
	}

	@Override
	public String getCategoryLabel() {
		return "Annotations for EA-specific properties";
	}

	protected String buildEASpecificDescription(String elementType, String... properties) {
		return new StringBuilder("EA ")
				.append(elementType).append("s own properties that are not supported in UML:\n")
				.append(JoinStr.join(properties)).append(".\n")
				.append("This extension creates an EAnnotation with the respective values.").toString();
	}

	@Override
	public boolean isDefaultEnabled() {
		return false;
	}

	@Override
	public IPostProcessor getPostProcessor() {
		return null;
	}

	/**
	 * The prefix test on the base URI covers both the plain source and every postfixed source that
	 * getAnnotationSourceUri(String) builds.
	 */
	@Override
	public Set<EObject> preSave(EObject element, IContext context) {
		Set<EObject> blacklist = new HashSet<EObject>();
		if (element instanceof EModelElement) {
			EList<EAnnotation> eAnnotations = ((EModelElement) element).getEAnnotations();
			for (EAnnotation annotation : eAnnotations) {
				if (annotation.getSource() != null && annotation.getSource().startsWith(getAnnotationSourceUri())) {
					blacklist.add(annotation);
				}
			}
		}
		return blacklist;
	}

	protected String getAnnotationSourceUri() {
		return "http://com.syvilia.bridges.ea.uml/EA-specifics";
	}

	/**
	 * A null postfix gives the base URI itself; otherwise the postfix is escaped as one URI
	 * segment and appended after a "/".
	 */
	protected String getAnnotationSourceUri(String sourcePostfix) {
		String encodedPostfix = sourcePostfix == null ? null : URI.encodeSegment(sourcePostfix, true);
		return new StringBuilder(String.valueOf(getAnnotationSourceUri()))
				.append(encodedPostfix == null ? "" : ("/" + encodedPostfix)).toString();
	}

	/**
	 * Reuses an annotation with the same source, so repeated calls merge their details into one
	 * annotation.
	 */
	protected EAnnotation createEAnnotation(final IContext context, final EModelElement element, String sourcePostfix,
			String... details) {
		final String source = getAnnotationSourceUri(sourcePostfix);
		EAnnotation eAnnotation = element.getEAnnotation(source);
		if (eAnnotation == null) {
			eAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			eAnnotation.setSource(source);
			element.getEAnnotations().add(eAnnotation);
		}
		if (details != null) {
			// Details are key/value pairs in sequence, e.g. "Alias", "x", "Author", null; an odd
			// count would leave a key with no value.
			if (details.length % 2 == 1) {
				throw new IllegalArgumentException(
						new StringBuilder("Argument 'details' must have an even number of values: ")
								.append(Arrays.toString(details)).toString());
			}
			for (int i = 0; i < details.length; i += 2) {
				if (details[i] != null) {
					// Pairs with a null key are skipped and a null value is stored as "".
					eAnnotation.getDetails().put(details[i], details[i + 1] == null ? "" : details[i + 1]);
				}
			}
		}
		// The details above are written before this call's adapter is attached, so this adapter
		// sees only later edits.
		eAnnotation.eAdapters().add(new EAnnotationEAAdapter(null, eAnnotation) {
			@Override
			protected void doInsertValue(String key, String value) {
				annotationChanged(element, context, key, value);
			}

			@Override
			protected void doChangeValue(String key, String value) {
				annotationChanged(element, context, key, value);
			}

			@Override
			protected void removePair(String key) {
				annotationDeleted(element, context, key);
			}

			@Override
			protected boolean isChangeable() {
				// Reports true only when there is a context whose EA resource is loaded and not
				// read-only.
				return context != null && context.getEAResource().isLoaded() && !context.isReadOnly();
			}
		});
		return eAnnotation;
	}

	protected void annotationChanged(EObject element, IContext context, String key, String value) {}

	/**
	 * A removed detail is handed on as a change to the empty string.
	 */
	protected void annotationDeleted(EObject element, IContext context, String key) {
		annotationChanged(element, context, key, "");
	}

	@Override
	public EAElement postSave(EObject element, IContext context) {
		return null;
	}

	/**
	 * Normalises to "true" or "false" for the known cases: null, "0", "false" or blank give
	 * "false"; "1", "-1" or "true" give "true"; an Integer is "true" when non-zero, e.g. 5. Other
	 * strings throw; other types fall back to toString.
	 */
	protected String convertBoolToString(final Object object) {
		String value;
		if (object == null) {
			value = "false";
		} else if (object instanceof Boolean) {
			value = object.toString();
		} else if (object instanceof String) {
			final String str = ((String) object).trim();
			if (str.equals("0") || str.equalsIgnoreCase("false") || str.isEmpty()) {
				value = "false";
			} else if (str.equals("1") || str.equals("-1") || str.equalsIgnoreCase("true")) {
				value = "true";
			} else {
				throw new UnsupportedOperationException(
						new StringBuilder("Please add convertion logic for boolean value as string: ")
								.append(str).toString());
			}
		} else if (object instanceof Integer) {
			if (0 != ((Integer) object).intValue()) {
				value = "true";
			} else {
				value = "false";
			}
		} else {
			value = object.toString();
		}
		return value;
	}

	protected boolean convertStringToBool(String value) {
		return value == null ? false : "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * The whole text must match; null, empty or non-matching text yields "". With PATTERN_ALIAS
	 * and group 2, "a=1;alias=x;b=2;" yields "x".
	 */
	protected String extractFromPattern(final String text, final Pattern p, final int matchGroup) {
		String s = "";
		if (text == null || text.isEmpty()) {
			return s;
		}
		final Matcher matcher = p.matcher(text);
		if (matcher.matches()) {
			s = matcher.group(matchGroup);
		}
		return s;
	}

	protected void saveCell(final IContext context, final String table, final String where, final String column,
			final Object value) {
		// A null value leaves the cell untouched. SQL errors are passed to the caller.
		if (value != null) {
			try {
				context.update(table, where, Collections.singletonMap(column, value));
			} catch (final SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected void savePattern(IContext context, String table, String where, String column, String name, String value) {
		if (value == null) {
			return;
		}
		// An empty value yields an empty entry, so the replacement below drops the pair rather
		// than writing "name=;".
		String newValue = value.isEmpty() ? "" : new StringBuilder(String.valueOf(name)).append("=").append(value).append(";").toString(); 
		try {
			final String existingValue = (String) context.selectSingle(table, where, column);
			/*
			 * get the style from EA and check if it has a defined label, if not
			 * append it to style. if a label already exists, replace it with the
			 * new one
			 */
			if (existingValue == null || existingValue.trim().isEmpty()
					|| existingValue.matches(new StringBuilder(String.valueOf(name)).append("=[^;]+;").toString())) {
				saveCell(context, table, where, column, newValue);
			} else {
				// Replaces the existing entry in place: for name "alias", value "y" and stored
				// "a=1;alias=x;b=2;", groups 1 and 3 are "a=1;" and "b=2;", giving
				// "a=1;alias=y;b=2;".
				final Matcher matcher = Pattern.compile("(.*)" + name + "=([^;]*);(.*)").matcher(existingValue);
				if (matcher.matches()) {
					String newStyle = new StringBuilder().append(matcher.group(1)).append(newValue).append(matcher.group(3)).toString();
					saveCell(context, table, where, column, newStyle);
				} else {
					// No entry for this name yet, so the new pair is appended to the stored text.
					String newStyle = new StringBuilder().append(existingValue).append(newValue).toString();
					saveCell(context, table, where, column, newStyle);
				}
			}
		} catch (final SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
