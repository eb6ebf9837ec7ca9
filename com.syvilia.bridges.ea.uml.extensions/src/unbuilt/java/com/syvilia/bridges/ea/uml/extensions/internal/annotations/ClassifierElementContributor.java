/*
 * Mirrors EA-specific classifier columns of the t_object table (alias, author, version, phase,
 * keywords, status, complexity, root) as details of one EAnnotation with the base source URI. load
 * selects the rows for the given elements and creates the annotation, mapping PDATA5 to
 * "Keywords", IsRoot to "Root" and numeric complexity codes to words. Later edits to those details
 * reach annotationChanged, which routes each key to a save method that updates one column of the
 * element's row. postSave writes every value read from EASpecifics, while computeDataHash hashes
 * the same query result so changes in the database can be detected.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.EASpecifics;
import com.syvilia.bridges.ea.uml.extensions.IEASpecificExtensions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public final class ClassifierElementContributor extends AbstractAnnotationElementContributor {
	@Override
	public String getLabel() {
		return "Classifiers: Alias, Author, Complexity, Keywords, Phase, Root, Status, Version";
	}
	
	@Override
	public String getDescription() {
		return buildEASpecificDescription("Classifier", "Alias", "Author", "Complexity", "Keywords",
						"Phase", "IsRoot", "Status", "Version");
	}
	
	@Override
	public ElementContribution registerForType() {
		// Registers for UML Classifier and, through the metamodel, its subtypes.
		return new ElementContribution(UMLPackage.Literals.CLASSIFIER, 0);
	}
	
	@Override
	public int computeDataHash(Set<Integer> excludedPackageIds, Set<String> guids,
			List<Integer> packageIds, List<Integer> elementIds, List<Integer> attributeIds,
			List<Integer> operationIds, List<Integer> connectorIds, IDatabaseAccess databaseAccess) {
		if (elementIds != null) {
			try {
				// The hash comes from the list of row maps, so any changed column value in the
				// selected rows changes it; an empty id list gives the empty list's hash, 1.
				return runQuery(databaseAccess, elementIds).hashCode();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// A null id list or a failed query both yield 0.
		return 0;
	}

	@Override
	public List<EAElement> load(List<EObject> elements, IContext context) {
		List<Integer> elementIDs = new ArrayList<>(elements.size());
		
		for (EObject element : elements) {
			// Elements without a database id are left out of the query and get no annotation.
			Integer id = context.getIdForElement((Element) element);
			if (id != null) {
				elementIDs.add(id);
			}
		}

		if (!elementIDs.isEmpty()) {
			try {
				List<Map<String, Object>> rows = runQuery(context, elementIDs);
				for (Map<String, Object> map : rows) {
					// Rows are matched back to model elements through Object_ID, as the query does
					// not return rows in the order of the input list.
					EObject element = context.getElementForId((Integer)map.get("Object_ID"));
					String alias      = (String) map.get("Alias");
					String author     = (String) map.get("Author");
					String version    = (String) map.get("Version");
					String phase      = (String) map.get("Phase");
					String keywords   = (String) map.get("PDATA5");
					String status     = (String) map.get("Status");
					// Stored codes become words here, e.g. "2" becomes "Medium"; an unknown code
					// throws.
					String complexity = convertComplexity((String) map.get("Complexity"));
					String root       = convertBoolToString(map.get("IsRoot"));
					createEAnnotation(context, (EModelElement) element, null, "Alias", alias,  "Author", author,
							"Version", version,  "Phase", phase, "Status", status,  "Keywords", keywords, "Root",
							root, "Complexity", complexity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess db, List<Integer> elementIDs) throws SQLException {
		// An empty id list returns without a database call, which also avoids building an empty IN
		// clause.
		return elementIDs.isEmpty() ? Collections.<Map<String, Object>>emptyList() :
				db.select("t_object", 
				new IDatabaseAccess.Where("Object_ID IN (%s)", elementIDs, ","), 
				new String[] { "Object_ID", "Alias", "Author", "Version",
				"Phase", "PDATA5", "Status", "Complexity",
				"IsRoot" });
	}
	
	/**
	 * Keys match those written in load; any other key is ignored.
	 */
	@Override
	protected void annotationChanged(EObject element, IContext context, String key, String value) {
		if ("Alias".equals(key)) {
			saveAlias(element, context, value);
		} else if ("Author".equals(key)) {
			saveAuthor(element, context, value);
		} else if ("Complexity".equals(key)) {
			saveComplexity(element, context, value);
		} else if ("Status".equals(key)) {
			saveStatus(element, context, value);
		} else if ("Root".equals(key)) {
			// Root arrives as text and is read as true only for "true" in any case, ignoring
			// surrounding spaces.
			saveRoot(element, context, convertStringToBool(value));
		} else if ("Version".equals(key)) {
			saveVersion(element, context, value);
		} else if ("Phase".equals(key)) {
			savePhase(element, context, value);
		} else if ("Keywords".equals(key)) {
			saveKeywords(element, context, value);
		}
	}
	
	/**
	 * A getter returning null leaves its column unchanged, because saveCell skips null values.
	 */
	@Override
	public EAElement postSave(EObject element, IContext context) {
		saveAlias(element, context, EASpecifics.getClassifierAlias((Classifier) element));
		saveAuthor(element, context, EASpecifics.getClassifierAuthor((Classifier) element));
		saveComplexity(element, context, EASpecifics.getClassifierComplexity((Classifier) element));
		saveKeywords(element, context, EASpecifics.getClassifierKeywords((Classifier) element));
		savePhase(element, context, EASpecifics.getClassifierPhase((Classifier) element));
		saveStatus(element, context, EASpecifics.getClassifierStatus((Classifier) element));
		saveVersion(element, context, EASpecifics.getClassifierVersion((Classifier) element));
		saveRoot(element, context, EASpecifics.isClassifierRoot((Classifier) element));
		return null;
	}

	private void saveRoot(EObject element, IContext context, Boolean root) {
		Integer id = context.getIdForElement((Element) element);
		// The Boolean is passed as is, so the database layer decides how IsRoot is stored.
		saveCell(context, "t_object", "Object_ID=" + id, "IsRoot", root);
	}

	private void saveAlias(EObject element, IContext context, String alias) {
		Integer id = context.getIdForElement((Element) element);
		saveCell(context, "t_object", "Object_ID=" + id, "Alias", alias);
	}
	
	private void saveAuthor(EObject element, IContext context, String author) {
		Integer id = context.getIdForElement((Element) element);
		saveCell(context, "t_object", "Object_ID=" + id, "Author", author);
	}
	
	private void savePhase(EObject element, IContext context, String phase) {
		Integer id = context.getIdForElement((Element) element);
		saveCell(context, "t_object", "Object_ID=" + id, "Phase", phase);
	}
	
	private void saveVersion(EObject element, IContext context, String version) {
		Integer id = context.getIdForElement((Element) element);
		saveCell(context, "t_object", "Object_ID=" + id, "Version", version);
	}

	private void saveKeywords(EObject element, IContext context, String keywords) {
		Integer id = context.getIdForElement((Element) element);
		// Keywords are kept in the PDATA5 column of t_object, the same column load reads them
		// from.
		saveCell(context, "t_object", "Object_ID=" + id, "PDATA5", keywords);
	}
	
	/**
	 * Null is skipped; a value not in the supported set throws InEANotSupportedException listing
	 * the allowed values; an accepted value is converted before storing, e.g. "Medium" is written
	 * as "2".
	 */
	private void saveComplexity(EObject element, IContext context, String complexity) {
		if (IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES.contains(complexity)) {
			Integer id = context.getIdForElement((Element) element);
			saveCell(context, "t_object", "Object_ID=" + id, "Complexity",
					convertComplexity(complexity));
		} else if (complexity != null) {
			throw new InEANotSupportedException(
					new StringBuilder("Invalid complexity: '").append(complexity)
					.append("'\nSupport values are: ")
					.append(JoinStr.join(IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES))
					.toString());
		}
	}

	/**
	 * Unlike complexity, status is stored as given once it is in the supported set; null is
	 * skipped.
	 */
	private void saveStatus(EObject element, IContext context, String status) {
		if (IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_STATUS_VALUES.contains(status)) {
			Integer id = context.getIdForElement((Element) element);
			saveCell(context, "t_object", "Object_ID=" + id, "Status", status);
		} else if (status != null) {
			throw new InEANotSupportedException(new StringBuilder("Invalid status: '").append(status)
					.append("'\nSupport values are: ")
					.append(JoinStr.join(IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_STATUS_VALUES)).toString());
		}
	}

	/**
	 * Converts in both directions: "Difficult", "Medium" and "Easy" map to "3", "2" and "1", and
	 * those codes map back to the words. Null gives "" and any other text throws
	 * IllegalArgumentException.
	 */
	private String convertComplexity(String complexity) {
		if (complexity != null) {
			if ("Difficult".equals(complexity)) {
				return "3";
			} else if ("Medium".equals(complexity)) {
				return "2";
			} else if ("Easy".equals(complexity)) {
				return "1";
			} else if ("3".equals(complexity)) {
				return "Difficult";
			} else if ("2".equals(complexity)) {
				return "Medium";
			} else if ("1".equals(complexity)) {
				return "Easy";
			}
			throw new IllegalArgumentException(
					new StringBuilder("Invalid complexity: ").append(complexity).toString());
		}
		return "";
	}
}
