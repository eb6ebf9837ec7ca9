/*
 * Moves extra flags of UML operations between the model and the t_operation table, plus a 'native'
 * tagged value kept in t_operationtag. load gathers the operation ids from the context and reads
 * them all with one joined query. It then attaches one annotation per row holding Alias, Const,
 * Native, Pure, ReturnArray and Synchronized. computeDataHash runs the same query, so a change in
 * any of those columns changes the hash. Writes come from postSave, which pushes every value taken
 * from EASpecifics, or from annotationChanged, which pushes one edited key. Both paths use the
 * same per-field save helpers, which address the row by operation id.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.EASpecifics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Additional properties defined for an Operation.
 * 
 */
public final class OperationElementContributor extends AbstractAnnotationElementContributor {

	@Override
	public String getLabel() {
		return "Operations: Alias, Const, Pure, Return Array, Synchronized";
	}

	@Override
	public String getDescription() {
		return buildEASpecificDescription("Operation", "Alias", "Const", "Pure", "Return Array", "Synchronized");
	}

	@Override
	public IElementContributor.ElementContribution registerForType() {
		return new IElementContributor.ElementContribution(UMLPackage.Literals.OPERATION, 0);
	}

	/**
	 * Only the operations list is used and the other id lists are ignored. The result is the
	 * hashCode of the query rows. It is 0 when operations is null or the query throws an
	 * SQLException, and it is the empty-list hash when the id list is empty.
	 */
	@Override
	public int computeDataHash(Set<Integer> excludedPackages, Set<String> guids, List<Integer> packages, List<Integer> elements, List<Integer> attributes, List<Integer> operations,
			List<Integer> connectors, IDatabaseAccess access) {
		if (operations == null) {
			// no calculation required
			return 0;
		}
		try {
			List<Map<String, Object>> queryRawData = runQuery(access, operations);
			return queryRawData.hashCode();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public List<IElementContributor.EAElement> load(List<EObject> boundUMLElements, IContext context) {
		// Ids are collected first so that all bound operations are read with a single IN query.
		// Elements for which the context has no id are skipped.
		List<Integer> operationIDs = new ArrayList<Integer>(boundUMLElements.size());
		for (EObject modelElement : boundUMLElements) {
			Integer operationId = context.getIdForOperation((Element) modelElement);
			if (operationId != null) {
				operationIDs.add(operationId);
			}
		}

		if (!operationIDs.isEmpty()) {
			try {
				List<Map<String, Object>> operationDatas = runQuery(context, operationIDs);
				for (Map<String, Object> operationData : operationDatas) {
					// Each row is mapped back to its model element through the OperationID column
					// selected in runQuery.
					Element operationElement = context.getOperationForId((Integer) operationData.get("OperationID"));
					String constString = convertBoolToString(operationData.get("Const")); //$NON-NLS-1$
		
					String pureString = convertBoolToString(operationData.get("Pure")); //$NON-NLS-1$
					String returnArrayString = convertBoolToString(operationData.get("ReturnArray")); //$NON-NLS-1$
					String synchronizedString = convertBoolToString(operationData.get("Synchronized")); //$NON-NLS-1$
					// "valu" is the alias runQuery gives to the joined tag's VALUE column. Because
					// of the LEFT JOIN, it is null for operations that have no native tag row.
					String nativeString = convertBoolToString(operationData.get("valu")); //$NON-NLS-1$
					String alias = (String) operationData.get("Style");
					// The keys and values are passed as alternating arguments. The keys are the
					// same ones annotationChanged recognises, so an edited annotation can be
					// written back.
					createEAnnotation(context, operationElement, null, "Alias", alias, "Const", constString, "Native", nativeString, "Pure", pureString, "ReturnArray",
							returnArrayString, "Synchronized", synchronizedString);
				}
			} catch (Exception e) {
				// Any failure while reading or annotating is rethrown unchecked, because load
				// declares no checked exceptions.
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess access, List<Integer> operationIDs) throws SQLException {
		if (operationIDs.isEmpty()) {
			return Collections.<Map<String, Object>>emptyList();
		}

		// The Property filter sits inside the ON clause rather than a WHERE clause. This keeps
		// operations without a 'native' tag in the result, with a null VALUE, instead of dropping
		// them.
		String joinMethodWithTagTables = "t_operation o LEFT JOIN t_operationtag x ON (o.OperationID = x.ElementID AND x.Property = 'native')"; //$NON-NLS-1$
		// The id list and the "," separator are handed to Where to fill the %s placeholder.
		// OperationID is selected so that load can resolve each row back to its element.
		return access.select(joinMethodWithTagTables, new IDatabaseAccess.Where("o.OperationID IN (%s)", operationIDs, ","), new String[] { "Const", "Pure", "ReturnArray", "Synchronized", "VALUE as valu",
				"Style", "OperationID" }); //$NON-NLS-1$

	}

	@Override
	public IElementContributor.EAElement postSave(EObject modelElement, IContext context) {
		// All six values are written after a save. Each boolean helper skips a null value, while
		// saveAlias writes whatever alias it receives.
		saveAlias(modelElement, context, EASpecifics.getOperationAlias((Operation) modelElement));
		saveConst(modelElement, context, EASpecifics.isOperationConst((Operation) modelElement));
		savePure(modelElement, context, EASpecifics.isOperationPure((Operation) modelElement));
		saveNative(modelElement, context, EASpecifics.isOperationNative((Operation) modelElement));
		saveSynchronized(modelElement, context, EASpecifics.isOperationSynchronized((Operation) modelElement));
		saveReturnArray(modelElement, context, EASpecifics.isOperationReturnArray((Operation) modelElement));
		return null;
	}

	@Override
	protected void annotationChanged(EObject modelElement, IContext context, String annotationKey, String annotationValue) {
		// Dispatches on the annotation key and ignores unknown keys. For the boolean keys, a value
		// that convertStringToBool turns into null leads to no write.
		if ("Const".equals(annotationKey)) { //$NON-NLS-1$
			saveConst(modelElement, context, convertStringToBool(annotationValue));
		} else if ("ReturnArray".equals(annotationKey)) { //$NON-NLS-1$
			saveReturnArray(modelElement, context, convertStringToBool(annotationValue));
		} else if ("Native".equals(annotationKey)) { //$NON-NLS-1$
			saveNative(modelElement, context, convertStringToBool(annotationValue));
		} else if ("Pure".equals(annotationKey)) { //$NON-NLS-1$
			savePure(modelElement, context, convertStringToBool(annotationValue));
		} else if ("Synchronized".equals(annotationKey)) { //$NON-NLS-1$
			saveSynchronized(modelElement, context, convertStringToBool(annotationValue));
		} else if ("Alias".equals(annotationKey)) {
			saveAlias(modelElement, context, annotationValue);
		}
	}

	/**
	 * Unlike the boolean helpers, this one has no null check, so the alias cell is written even
	 * when newAlias is null.
	 */
	private void saveAlias(EObject modelElement, IContext context, String newAlias) {
		Integer id = context.getIdForOperation((Element) modelElement);
		saveCell(context, "t_operation", "OperationID=" + id, "Style", newAlias);
	}

	private void saveConst(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForOperation((Element) modelElement);
			saveCell(context, "t_operation", "OperationID=" + id, "Const", annotationValue);
		}
	}

	private void saveReturnArray(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForOperation((Element) modelElement);
			// ReturnArray and Synchronized are stored as the strings "1"/"0", whereas Const and
			// Pure hand the Boolean itself to saveCell.
			saveCell(context, "t_operation", "OperationID=" + id, "ReturnArray", annotationValue ? "1" : "0"); //$NON-NLS-1$
		}
	}

	private void saveSynchronized(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForOperation((Element) modelElement);
			saveCell(context, "t_operation", "OperationID=" + id, "Synchronized", annotationValue ? "1" : "0");
		}
	}

	private void saveNative(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForOperation((Element) modelElement);
			try {
				// the native flag is a tagged value: insert it if missing,
				// otherwise update it when it differs
				String whereCondition = "Property='native' AND ElementID=" + id;
				// A null result is treated as "no tag row yet" and leads to an insert with a
				// freshly created guid.
				String nativeValue = (String) context.selectSingle("t_operationtag", whereCondition, "VALUE as native");
				if (nativeValue == null) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("ElementID", id);
					data.put("Property", "native");
					data.put("VALUE", annotationValue.toString());
					data.put("ea_guid", context.createNewGuid(null));
					context.insert("t_operationtag", null, data);
				} else {
					// The comparison ignores case, so a stored "TRUE" is not rewritten when the
					// new value is true.
					if (!nativeValue.equalsIgnoreCase(annotationValue.toString())) {
						saveCell(context, "t_operationtag", whereCondition, "VALUE", annotationValue.toString());
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void savePure(EObject modelElement, IContext context, Boolean annotationValue) {
		if (annotationValue != null) {
			Integer id = context.getIdForOperation((Element) modelElement);
			saveCell(context, "t_operation", "OperationID=" + id, "Pure", annotationValue);
		}
	}

}
