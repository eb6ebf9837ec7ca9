/*
 * Reads and writes two extra properties of UML parameters in t_operationparams, with each row
 * keyed by its ea_guid. "Fixed Value" comes from the Const column, and the alias is an "alias"
 * entry inside the StyleEx text. load collects the guids of the bound parameters, reads the
 * matching rows and annotates each parameter. computeDataHash hashes the same rows. postSave and
 * annotationChanged write the values back through saveFixedValue and saveAlias.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.EASpecifics;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Additional properties defined for a {@link Parameter}.
 * 
 */
public final class ParameterElementContributor extends AbstractAnnotationElementContributor {

	@Override
	public String getLabel() {
		return "Parameters: Alias, Fixed Value";
	}

	@Override
	public String getDescription() {
		return buildEASpecificDescription("Parameter", "Alias", "Fixed Value");
	}

	@Override
	public IElementContributor.ElementContribution registerForType() {
		return new IElementContributor.ElementContribution(UMLPackage.Literals.PARAMETER, 0);
	}

	@Override
	public int computeDataHash(Set<Integer> excludedPackages, Set<String> guids, List<Integer> packages, List<Integer> elements, List<Integer> attributes, List<Integer> operations,
			List<Integer> connectors, IDatabaseAccess access) {
		// Only the guids set matters here, and the id lists are ignored. The hash is 0 when guids
		// is null or the query throws.
		if (guids == null) {
			// no calculation required
			return 0;
		}
		try {
			List<Map<String, Object>> queryRawData = runQuery(access, guids);
			return queryRawData.hashCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public List<IElementContributor.EAElement> load(List<EObject> boundUMLElements, IContext context) {
		// A set removes duplicate guids, and elements that are not Parameters are skipped.
		Set<String> parameterGuids = new HashSet<String>(boundUMLElements.size());
		for (EObject modelElement : boundUMLElements) {
			if (modelElement instanceof Parameter) {
				String parameterGuid = context.getGuidForObject((Element) modelElement);
				if (parameterGuid != null) {
					parameterGuids.add(parameterGuid);
				}
			}
		}

		if (!parameterGuids.isEmpty()) {
			try {
				List<Map<String, Object>> predefinedValues = runQuery(context, parameterGuids);
				for (Map<String, Object> predefinedValue : predefinedValues) {
					String parameterGuid = (String) predefinedValue.get("ea_guid");
					Element parameterElement = context.getObjectForGuid(parameterGuid);

					// Const is normalised by EAFactoryHelper.convertBooleanFlag and then turned
					// into a string for the annotation.
					String fixedValue = String.valueOf(EAFactoryHelper.convertBooleanFlag(predefinedValue.get("Const")));
					// The alias is group 2 of PATTERN_ALIAS, matched against the StyleEx text.
					String alias = extractFromPattern((String) predefinedValue.get("StyleEx"), PATTERN_ALIAS, 2);
					createEAnnotation(context, parameterElement, null, "Fixed Value", fixedValue, "Alias", alias);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess access, Set<String> parameterGuids) throws SQLException {
		// Every row of t_operationparams is read without a condition, then filtered in memory by
		// guid. So the returned list, and the hash built from it, holds only the requested
		// parameters, and an empty guid set yields an empty list.
		List<Map<String, Object>> result = access.select("t_operationparams", (String) null, new String[] { "ea_guid", "Const", "StyleEx" }); //$NON-NLS-1$
		// keep only the rows of the requested parameters
		result.removeIf(res -> !parameterGuids.contains(res.get("ea_guid")));
		return result;
	}

	@Override
	public IElementContributor.EAElement postSave(EObject modelElement, IContext context) {
		saveFixedValue(modelElement, context, EASpecifics.isParameterFixedValue((Parameter) modelElement));
		saveAlias(modelElement, context, EASpecifics.getParameterAlias((Parameter) modelElement));
		return null;
	}

	@Override
	protected void annotationChanged(EObject modelElement, IContext context, String annotationKey, String annotationValue) {
		if ("Fixed Value".equals(annotationKey)) {
			// A value that convertStringToBool turns into null is ignored by saveFixedValue.
			saveFixedValue(modelElement, context, convertStringToBool(annotationValue));
		} else if ("Alias".equals(annotationKey)) {
			saveAlias(modelElement, context, annotationValue);
		}
	}

	private void saveFixedValue(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			String guid = context.getGuidForObject((Element) modelElement);
			// The guid is placed between single quotes to form the row condition, e.g. ea_guid='X'
			// for a guid X.
			saveCell(context, "t_operationparams", "ea_guid='" + guid + "'", "Const", annotationValue);
		}
	}

	private void saveAlias(EObject modelElement, IContext context, String annotationValue) {
		String guid = context.getGuidForObject((Element) modelElement);
		// savePattern receives the StyleEx column and the key "alias", so the alias lives as an
		// entry in that column's text rather than in a column of its own.
		savePattern(context, "t_operationparams", "ea_guid='" + guid + "'", "StyleEx", "alias", annotationValue);
	}

}
