package com.syvilia.bridges.ea.uml.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Repairs the Classifier column of attributes, operations and parameters in the EA database, based
 * on the types resolved in the loaded model.
 */
class TypeReferenceRepairHelper {

	/**
	 * Find, fix and return a list of broken type references to form e.g. 
	 * TypedElement to Type.
	 * Type references may be missing or point to unresolved elements in case
	 * the EA Library was not resolved and some types have not been loaded.
	 * 
	 * @param resource uml resource 
	 * @param dryRun dry run mode: do not yet apply fix (may be called again with dryRun=false);  resource must not be set to readOnly loading mode!
	 * @return map of GUIDs of elements with unresolved type reference to the fixed type id (null if the reference is cleared)
	 */
	static Map<String,Integer> repairMissingTypeReferences(EAResource resource, boolean dryRun) {
		EAFactoryContext context = (EAFactoryContext) ((EAResourceImpl)resource).adapt(EAFactoryContext.class, null);
		
		// A dry run only reads, so it is allowed on a read-only resource.
		if (context.isReadonly() && !dryRun) {
			throw new IllegalArgumentException("Resource must not be loaded read-only for fixing type references.");
		}
		
		// Hint: we can assume if a type was not found the type is either missing or the referenced element is not of the correct type.
		// Any other broken references are either derived, read-only or leaving them there is better than reverting to "null".

		Map<String,Integer> attributeGuidToFixedTypeIdMap, operationGuidToFixedTypeIdMap, parameterGuidToFixedTypeIdMap;
		try {
			attributeGuidToFixedTypeIdMap = getResolvedBrokenIDs(context, "t_attribute");
			operationGuidToFixedTypeIdMap = getResolvedBrokenIDs(context, "t_operation");
			parameterGuidToFixedTypeIdMap = getResolvedBrokenIDs(context, "t_operationparams");
		} catch (SQLException e) {
			throw new RuntimeException("Failed to access database to find broken type references.", e);
		}
		// A GUID found in several tables keeps the value from the table merged last.
		Map<String, Integer> guidToFixedTypeIdMap  = new HashMap<String, Integer>(attributeGuidToFixedTypeIdMap);
		guidToFixedTypeIdMap.putAll(operationGuidToFixedTypeIdMap);
		guidToFixedTypeIdMap.putAll(parameterGuidToFixedTypeIdMap);

		if (guidToFixedTypeIdMap.isEmpty()) {
			// nothing to fix!
			return Collections.emptyMap();
		}
				
		if (!dryRun) {	
			// Statements are built per table so each UPDATE targets the table its GUID came from.
			List<String> fixSqlStmts = fixTypesAsSql(attributeGuidToFixedTypeIdMap, "t_attribute");
			fixSqlStmts.addAll(fixTypesAsSql(operationGuidToFixedTypeIdMap, "t_operation"));
			fixSqlStmts.addAll(fixTypesAsSql(parameterGuidToFixedTypeIdMap, "t_operationparams"));
			
			try {
				context.db.executeSql(fixSqlStmts.toArray(new String [fixSqlStmts.size()]), new String[0]);
			} catch (SQLException e) {
				throw new RuntimeException("Failed to update database to fix "+fixSqlStmts.size()+" type references.", e);
			}			
		}
		return guidToFixedTypeIdMap;
	}
	
	private static List<String> fixTypesAsSql(Map<String, Integer> guidToTypeMap, String table) {
		List<String> list = new ArrayList<String>(guidToTypeMap.size());
		for (Map.Entry<String, Integer> entry: guidToTypeMap.entrySet()) {
			// Null becomes SQL NULL, clearing the reference. Example: t_attribute with id 42 gives
			// UPDATE t_attribute SET Classifier='42' WHERE ea_guid='<guid>'.
			String value = entry.getValue() == null ? "NULL" : "'"+entry.getValue()+"'";
			list.add(String.format("UPDATE %s SET Classifier=%s WHERE ea_guid='%s'", table, value, entry.getKey()));
		}
		return list;
	}
	
	// TODO refactor to use more specific information (e.g., uml metaclass)
	private static Map<String,Integer> getResolvedBrokenIDs(EAFactoryContext context, String table) throws SQLException {
		Map<String, Integer> fixedTypeIDs = new HashMap<String, Integer>();
		// Broken means no Classifier (NULL, '' or '0') but a non-empty Type name other than void
		// or VOID.
		List<Map<String, Object>> rows = context.db.select(table, "(Classifier IS NULL OR Classifier IN ('','0')) AND LEN(Type)>0 AND Type<>'void' AND Type<>'VOID'", "ea_guid");
		for (Map<String, Object> row : rows) {
			String guid = (String) row.get("ea_guid");
			EObject element = context.getElementForGuid(guid);
			if (element != null) {
				Type type = getTypeFromElement(element);
				// A proxy type gets no id and no entry, so it is neither fixed nor cleared. Only a
				// null type is cleared.
				Integer resolvedTypeId = (type instanceof Type && !type.eIsProxy()) ? context.getIdForElement(type) : null;
				if (resolvedTypeId != null) {
					fixedTypeIDs.put(guid, resolvedTypeId);
				} else if (type == null) {
					// in case the type was not found, we can nullify the type reference!
					fixedTypeIDs.put(guid, null);
				}
			}
		}
		return fixedTypeIDs;
	}

	private static Type getTypeFromElement(EObject element) {
		if (element instanceof TypedElement) {
			// resolve=false returns an unresolved proxy as-is, so the caller's eIsProxy check can
			// see it.
			return (Type)element.eGet(UMLPackage.Literals.TYPED_ELEMENT__TYPE, false);
		} else if (element instanceof Operation) {
			return (Type)element.eGet(UMLPackage.Literals.OPERATION__TYPE, false);
		} else if (element instanceof Reception) {
			return (Type)element.eGet(UMLPackage.Literals.RECEPTION__SIGNAL, false);
		}
		// TODO handle additional types of elements with type references here?
		System.err.println("TypeReferenceRepairHelper.getTypeFromElement() implement type retrievel for: " + element);
		// Unhandled element kinds return null, which the caller treats as a missing type and
		// clears.
		return null;
	}
}
