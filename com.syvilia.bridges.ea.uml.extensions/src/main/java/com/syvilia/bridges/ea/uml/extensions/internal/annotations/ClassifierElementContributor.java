/*
 * Exposes seven EA classifier properties from t_object as one EAnnotation on each UML classifier
 * and writes them back: Alias, Version, Phase, Status, Complexity, IsRoot, and keywords from
 * PDATA5. load queries the rows for the given elements' ids and fills the annotation through the
 * inherited createEAnnotation. The adapter on that annotation later routes each detail edit to
 * annotationChanged, which saves just that column. postSave instead copies all seven values from
 * the model through EASpecifics. Complexity is stored as digits in the database and as names in
 * the annotation, and convertComplexity converts in both directions.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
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

	public String getLabel() {
		return "Classifiers: Alias, Complexity, Keywords, Phase, Root, Status, Version";
	}

	public String getDescription() {
		return buildEASpecificDescription("Classifier",
			"Alias",
			"Complexity",
			"Keywords",
			"Phase",
			"IsRoot",
			"Status",
			"Version");
	}

	public ElementContribution registerForType() {
		return new ElementContribution(UMLPackage.Literals.CLASSIFIER, 0);
	}

	/**
	 * The result is the hash of the list of row maps for elementIds, so it changes when any of the
	 * seven columns of those rows changes; the other id lists, the GUIDs and the excluded packages
	 * play no part. Null elementIds or a SQLException gives 0, the latter after printing the
	 * trace; an empty list gives 1, the hash of an empty list.
	 */
	public int computeDataHash(
		Set<Integer> excludedPackageIds, Set<String> guids,
		List<Integer> packageIds, List<Integer> elementIds, List<Integer> attributeIds,
		List<Integer> operationIds, List<Integer> connectorIds, IDatabaseAccess db) {
		int hash = 0;
		if (elementIds != null) {
			try {
				hash = runQuery(db, elementIds).hashCode();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return hash;
	}

	/**
	 * Elements without an EA id are skipped. A row with an invalid complexity is logged and skipped;
	 * any other exception ends processing of all remaining rows, because the whole loop shares one catch.
	 */
	public List<EAElement> load(List<EObject> elements, IContext context) {
		List<Integer> elementIDs = new ArrayList<Integer>(elements.size());

		for (EObject each : elements) {
			// Every element must be a UML Element, or the cast throws before any query runs.
			Integer eaId = context.getIdForElement((Element) each);
			if (eaId != null) {
				elementIDs.add(eaId);
			}
		}

		if (!elementIDs.isEmpty()) {
			try {
				// The context itself is passed as the IDatabaseAccess, so the rows come from the
				// model's own database.
				List<Map<String, Object>> results = runQuery(context, elementIDs);

				for (Map<String, Object> row : results) {
					// Rows map back to model elements by Object_ID, so their order need not match
					// the input list.
					EObject element = context.getElementForId((Integer) row.get("Object_ID"));
					String alias = (String) row.get("Alias");
					String version = (String) row.get("Version");
					String phase = (String) row.get("Phase");
					String keywords = (String) row.get("PDATA5");
					String status = (String) row.get("Status");

					// The database holds "1" to "3", which becomes "Easy", "Medium" or "Difficult"
					// here. Null becomes "", and any other value throws and skips only this row.
					String complexity;
					try {
						complexity = convertComplexity((String) row.get("Complexity"));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						continue;
					}
					// IsRoot may arrive as a Boolean, Integer or String; for example Integer 1 or
					// String "-1" becomes "true", and null becomes "false".
					String root = convertBoolToString(row.get("IsRoot"));
					// A null postfix puts these details under the base source URI. The keys are
					// the ones annotationChanged recognises, and null values are stored as empty
					// strings.
					createEAnnotation(context, (EModelElement) element, null, "Alias", alias, "Version", version, "Phase", phase,
						"Status", status, "Keywords", keywords, "Root", root, "Complexity", complexity);
				}
			} catch (Exception e) {
				// Any failure surfaces as an unchecked exception, including a SQLException or an
				// IsRoot string that cannot be converted.
				throw new RuntimeException(e);
			}

		}
		// The method always returns null; its effect is the annotations it attaches.
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess db, List<Integer> elementIDs) throws SQLException {
		// An empty id list returns no rows without querying; computeDataHash relies on this
		// because it does not check for emptiness itself.
		if (elementIDs.isEmpty()) {
			return Collections.emptyList();
		}
		return db.select("t_object",
			new IDatabaseAccess.Where("Object_ID IN (%s)", elementIDs, ","),
			new String[] {
				"Object_ID",
				"Alias",
				"Version",
				"Phase",
				"PDATA5",
				"Status",
				"Complexity",
				"IsRoot"
		});
	}

	@Override
	protected void annotationChanged(EObject element, IContext context, String key, String value) {
		// Each key is saved to its own column, and unknown keys are ignored. A deleted detail
		// arrives here with the value "", so deleting Root writes false and deleting Alias writes
		// an empty alias.
		if ("Alias".equals(key)) {
			saveAlias(element, context, value);
		} else if ("Complexity".equals(key)) {
			saveComplexity(element, context, value);
		} else if ("Status".equals(key)) {
			saveStatus(element, context, value);
		} else if ("Root".equals(key)) {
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
	 * The saves run in this order. An invalid complexity or status throws
	 * InEANotSupportedException, which leaves the columns after it unwritten. Any getter that
	 * returns null leaves its column as it was, because saveCell skips null.
	 */
	public EAElement postSave(EObject element, IContext context) {
		saveAlias(element, context, EASpecifics.getClassifierAlias((Classifier) element));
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
		// The Boolean is passed to the update unchanged.
		saveCell(context, "t_object", "Object_ID=" + id, "IsRoot", root);
	}

	private void saveAlias(EObject element, IContext context, String alias) {
		Integer id = context.getIdForElement((Element) element);
		saveCell(context, "t_object", "Object_ID=" + id, "Alias", alias);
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
		// Keywords are kept in PDATA5, the same column load reads.
		saveCell(context, "t_object", "Object_ID=" + id, "PDATA5", keywords);
	}

	private void saveComplexity(EObject element, IContext context, String complexity) {
		// A member of the allowed set is converted before writing, so "Medium" would be stored as
		// "2"; null writes nothing, and any other value throws.
		if (IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES.contains(complexity)) {
			Integer id = context.getIdForElement((Element) element);
			saveCell(context, "t_object", "Object_ID=" + id, "Complexity", convertComplexity(complexity));
		} else if (complexity != null) {
			throw new InEANotSupportedException("Invalid complexity: '" + complexity + "'\nSupport values are: "
				+ JoinStr.join(IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES));
		}
	}

	private void saveStatus(EObject element, IContext context, String status) {
		// Status is written unchanged when it is in the allowed set; null writes nothing, and
		// other values throw.
		if (IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_STATUS_VALUES.contains(status)) {
			Integer id = context.getIdForElement((Element) element);
			saveCell(context, "t_object", "Object_ID=" + id, "Status", status);
		} else if (status != null) {
			throw new InEANotSupportedException("Invalid status: '" + status + "'\nSupport values are: "
				+ JoinStr.join(IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_STATUS_VALUES));
		}
	}

	/**
	 * Maps names to digits for writing, for example "Difficult" to "3", and digits back to names
	 * for reading. Null becomes "", and anything else, such as "4" or lower-case "medium", throws
	 * IllegalArgumentException.
	 */
	private String convertComplexity(String complexity) {
		String ret;
		if (complexity == null) {
			ret = "";
		} else if ("Difficult".equals(complexity)) {
			ret = "3";
		} else if ("Medium".equals(complexity)) {
			ret = "2";
		} else if ("Easy".equals(complexity)) {
			ret = "1";
		} else if ("3".equals(complexity)) {
			ret = "Difficult";
		} else if ("2".equals(complexity)) {
			ret = "Medium";
		} else if ("1".equals(complexity)) {
			ret = "Easy";
		} else {
			throw new IllegalArgumentException("Invalid complexity: " + complexity);
		}
		return ret;
	}
}
