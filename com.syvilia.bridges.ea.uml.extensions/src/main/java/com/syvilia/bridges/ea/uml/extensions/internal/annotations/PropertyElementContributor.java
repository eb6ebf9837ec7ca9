/*
 * Handles extra data of UML properties, which may be backed either by a t_attribute row or by a
 * t_object row (ports and parts). For attributes, the alias is kept in the Style column and
 * "Transient" is a volatile= entry inside StyleEx. For object-backed properties, only the Alias
 * column is read and written. load splits the bound elements by which id the context can resolve,
 * then runs one query per kind. computeDataHash covers the attribute rows only.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.EASpecifics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * @see {@link AbstractAnnotationElementContributor}
 * 
 */
public final class PropertyElementContributor extends AbstractAnnotationElementContributor {

	/**
	 * Group 2 captures the volatile value, and a ';' must follow it. For example,
	 * "a=1;volatile=1;b=2;" gives group 1 "a=1;", group 2 "1" and group 3 "b=2;".
	 */
	private static final Pattern PATTERN_VOLATILE = Pattern.compile("(.*)volatile=([^;]*);(.*)");

	@Override
	public String getLabel() {
		return "Properties: Alias (Attribute), Role (Port/Part), Transient";
	}

	@Override
	public String getDescription() {
		return buildEASpecificDescription("Attribute", "Alias (for Attributes)", "Role (for Ports and Parts)", "Transient");
	}

	@Override
	public IElementContributor.ElementContribution registerForType() {
		return new IElementContributor.ElementContribution(UMLPackage.Literals.PROPERTY, 0);
	}

	@Override
	public int computeDataHash(Set<Integer> excludedPackages, Set<String> guids, List<Integer> packages, List<Integer> elements, List<Integer> attributes, List<Integer> operations,
			List<Integer> connectors, IDatabaseAccess access) {
		// Only the attributes list is hashed. Aliases of object-backed properties in t_object do
		// not affect the result, which is 0 when attributes is null or the query throws.
		if (attributes == null) {
			// no calculation required
			return 0;
		}
		try {
			List<Map<String, Object>> queryRawData = runQuery(access, attributes);
			return queryRawData.hashCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public List<IElementContributor.EAElement> load(List<EObject> boundUMLElements, IContext context) {
		List<Integer> attributeIDs = new ArrayList<Integer>(boundUMLElements.size());

		List<Integer> elementIDs = new ArrayList<Integer>();

		// The attribute id is tried first, and the element id is looked up only when the context
		// has no attribute id. Elements with neither id are skipped.
		for (EObject modelElement : boundUMLElements) {
			Integer attributeId = context.getIdForAttribute((Element) modelElement);
			if (attributeId != null) {
				attributeIDs.add(attributeId);
			} else {
				Integer elementId = context.getIdForElement((Element) modelElement);
				if (elementId != null) {
					elementIDs.add(elementId);
				}
			}
		}

		if (!attributeIDs.isEmpty()) {
			try {
				List<Map<String, Object>> attributeDatas = runQuery(context, attributeIDs);
				for (Map<String, Object> attributeData : attributeDatas) {
					Element attributeElement = context.getAttributeForId((Integer) attributeData.get("ID"));
					// With no volatile entry, or no trailing ';' after it, the pattern does not
					// match. What extractFromPattern then returns is left to that method.
					String transientString = extractFromPattern((String) attributeData.get("StyleEx"), PATTERN_VOLATILE, 2);
					String alias = (String) attributeData.get("Style");
					createEAnnotation(context, attributeElement, null, "Transient", convertBoolToString(transientString), "Alias", alias);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		if (!elementIDs.isEmpty()) {
			try {
				// Object-backed properties are read with a separate IN query on t_object that
				// fetches only Object_ID and Alias, so they receive an Alias annotation but no
				// Transient.
				IDatabaseAccess.Where whereClause = new IDatabaseAccess.Where("Object_ID IN (%s)", elementIDs, ",");
				List<Map<String, Object>> elementDatas = context.select("t_object", whereClause, new String[] { "Object_ID", "Alias" });
				for (Map<String, Object> elementData : elementDatas) {
					Element element = context.getElementForId((Integer) elementData.get("Object_ID"));
					String alias = (String) elementData.get("Alias");
					createEAnnotation(context, element, null, "Alias", alias);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess access, List<Integer> attributeIDs) throws SQLException {
		// An empty id list returns an empty result without building a query. This keeps
		// computeDataHash from issuing an IN () with no values.
		if (attributeIDs.isEmpty())
			return Collections.<Map<String, Object>>emptyList();

		IDatabaseAccess.Where whereClause = new IDatabaseAccess.Where("ID IN (%s)", attributeIDs, ",");
		return access.select("t_attribute", whereClause, new String[] { "ID", "StyleEx", "Style" });
	}

	@Override
	protected void annotationChanged(EObject modelElement, IContext context, String annotationKey, String annotationValue) {
		if ("Alias".equals(annotationKey)) {
			saveAlias(modelElement, context, annotationValue);
		} else if ("Transient".equals(annotationKey)) {
			saveTransient(modelElement, context, convertStringToBool(annotationValue));
		}
	}

	@Override
	public IElementContributor.EAElement postSave(EObject modelElement, IContext context) {
		String alias = EASpecifics.getPropertyAlias((Property) modelElement);
		saveAlias(modelElement, context, alias);

		// Transient is saved after the alias. saveTransient does nothing for properties that have
		// no attribute id.
		Boolean annotationValue = EASpecifics.isPropertyTransient((Property) modelElement);
		saveTransient(modelElement, context, annotationValue);
		return null;
	}

	private void saveTransient(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForAttribute((Element) modelElement);
			if (id != null) {
				// The flag is stored as "1" or "0" under the volatile key inside StyleEx, the same
				// entry that load reads through PATTERN_VOLATILE.
				savePattern(context, "t_attribute", "ID=" + id, "StyleEx", "volatile", annotationValue ? "1" : "0");
			}
		}
	}

	private void saveAlias(EObject modelElement, IContext context, String aliasValue) {
		// A null alias leaves the stored alias unchanged.
		if (aliasValue == null) {
			return;
		}
		Integer aId = context.getIdForAttribute((Element) modelElement);
		// An attribute id of 0 is treated like a missing one. For example, an id of 0 falls
		// through to the element id and writes t_object.Alias instead of t_attribute.Style.
		if (aId != null && aId != 0) {
			saveCell(context, "t_attribute", "ID=" + aId, "Style", aliasValue);
		} else {
			Integer eId = context.getIdForElement((Element) modelElement);
			if (eId != null && eId != 0) {
				saveCell(context, "t_object", "Object_ID=" + eId, "Alias", aliasValue);
			}
		}
	}
}
