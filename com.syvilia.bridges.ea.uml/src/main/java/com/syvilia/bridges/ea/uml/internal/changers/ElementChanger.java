/*
 * Static setters that turn changes on UML model elements (classifiers, components, ports, instance
 * specifications, element imports) into updates of EA database rows, mainly in t_object, and also
 * in t_attribute, t_operation, t_operationparams and t_diagram. Each public method checks the
 * incoming value, converts it to a column or cross-reference property form, and hands it to
 * inherited helpers such as setRegularValue, setXrefPropertyValue, performUpdate and reorder. Each
 * returns null on success or an error message. Several port changes are copied to the part ports
 * whose PDATA3 holds the port's GUID, and some also refresh exposed interfaces. A type that is not
 * yet in EA is applied later through an adapter that runs once the type is added.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Holds no state: every method is static and works only through the EAFactoryContext passed in.
 * The context supplies database access and maps model elements to EA IDs and GUIDs.
 */
public final class ElementChanger extends AbstractChanger implements IObjectRow {

	//@formatter:off
	public static String setElementAbstract(EAFactoryContext context, Classifier element, Object value) {
		// Null and non-Boolean values produce an error message instead of an exception; true is
		// stored as "1" and false as "0" in the Abstract column.
		if (value == null || !(value instanceof Boolean))
			return ("Abstract property must not be null for element: " + element);
		return setRegularValue(context, element, ((boolean) value) ? "1" : "0", "Abstract");
	}

	public static String setElementActive(EAFactoryContext context, org.eclipse.uml2.uml.Class element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Active property must not be null for element: " + element);
		// Unlike the abstract flag, the Boolean object itself goes to setRegularValue for the
		// IsActive column, so that helper decides how it is written.
		return setRegularValue(context, element, value, "IsActive");
	}

	public static String setElementLeaf(EAFactoryContext context, Classifier element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Leaf property must not be null for element: " + element);
		return setRegularValue(context, element, value, "IsLeaf");
	}

	public static String setElementIndirectlyInstantiated(EAFactoryContext context, Component element, Object value) {
		// Here null is allowed and means false; only a non-Boolean value is an error. Example:
		// null gives "0" and Boolean.TRUE gives "1".
		if (value != null && !(value instanceof Boolean))
			return ("IsIndirectelyInstantiated value must be a boolean value but is '"
					+ value.getClass().getSimpleName() + "' for component: " + element);
		
		String newValue = ((value != null) && (boolean) value) ? "1" : "0";
		// The flag is kept as a cross-reference property named isIndirectlyInstantiated of type
		// Boolean, not as a t_object column.
		return setXrefPropertyValue(context, element, "isIndirectlyInstantiated", "Boolean", newValue);
	}

	public static String setElementVisibility(EAFactoryContext context, NamedElement element, Object value) {
		if (value == null || !(value instanceof VisibilityKind))
			return ("Visibility property must not be null for element: " + element);
		// The VisibilityKind's string form, its literal, is what lands in the Scope column.
		return setRegularValue(context, element, value.toString(), "Scope");
	}

	public static String setPortVisibility(EAFactoryContext context, Port port, Object value) {
		// The port's own row is updated first, and the same Scope is copied to its part ports only
		// when that update succeeded.
		String error = setElementVisibility(context, port, value);
		if (error != null)
			return error;
		return setPartPortProperties(context, port, "Scope", value.toString());
	}
	
	public static String setElementName(EAFactoryContext context, NamedElement element, Object value) {
		// The value goes through validateName before it is stored, and a non-null result from
		// setRegularValue returns before any propagation.
		String result = setRegularValue(context, element, validateName(context, value, element), "Name");
		if (result != null)
			return result;
		
		// propagate the new name to attributes, operations and parameters typed by this element
		Integer elementId = context.getIdForElement(element);
		// Propagation needs a valid EA ID and a non-empty name. The Classifier column in all three
		// tables is matched against the ID as a quoted string, and each matching row's Type text
		// is overwritten with the new name.
		if (IDs.isValidId(elementId) && !EAFactoryHelper.nullOrEmpty(value)) {
			performUpdate(context, "t_attribute", 
					"Classifier='" + elementId + "'", 
					new UpdateMap("Type", (String) value));
			
			performUpdate(context, "t_operation", 
					"Classifier='" + elementId + "'", 
					new UpdateMap("Type", (String) value));
			
			performUpdate(context, "t_operationparams", 
					"Classifier='" + elementId + "'", 
					new UpdateMap("Type", (String) value));
		}
		return null;
	}
	
	public static String setMetaclassName(EAFactoryContext context, ElementImport element, Object value) {
		// Accepts either a String or a UML Class, whose name is used; any other value reaches
		// validateName as null.
		String name = validateName(context,
				(value instanceof String) ? value : (value instanceof org.eclipse.uml2.uml.Class) ? ((org.eclipse.uml2.uml.Class) value).getName() : null,
				element);
		return setRegularValue(context, element, name, "Name");
	}
	
	public static String setPortName(EAFactoryContext context, Port port, Object value) {
		String error = setElementName(context, port, value);
		if (error != null)
			return error;
		// Part ports get the validated name rather than the raw value, so they match what
		// setElementName stored for the port itself.
		return setPartPortProperties(context, port, "Name", validateName(context, value, port));
	}
	
	private static String setPartPortProperties(EAFactoryContext context, Port port, String column, String value) {
		Map<Integer, Integer> partPortIds = getPartPortIds(context, port);
		// A null map means the query failed; it is passed on as null so the overload below reports
		// the error.
		return setPartPortProperties(context, port, column, value, partPortIds == null ? null : partPortIds.keySet());
	}
	
	private static String setPartPortProperties(EAFactoryContext context, Port port, String column, String value, Collection<Integer> partPortIds) {
		// An empty ID collection is not an error: nothing is updated and null is returned.
		// Example: IDs 12 and 15 give the condition "<idColumn> IN (12,15)".
		if (partPortIds == null)
			return "Could not retrieve part port IDs (see console for full stacktrace)";
		String ids;
		if (!partPortIds.isEmpty()) {
			ids = "(" + JoinStr.join(",", partPortIds) + ")";
			performUpdate(context, EAObjectType.ELEMENT.table, EAObjectType.ELEMENT.idColumn + " IN " + ids, 
					addValueToUpdateMap(new UpdateMap(EAObjectType.ELEMENT), column, value));
		}
		return null;
	}
	
	// part ports refer to their port via PDATA3; maps each part port ID to its package ID
	private static Map<Integer, Integer> getPartPortIds(EAFactoryContext context, Port port) {
		String portGuid = context.getGuidForElement(port);
		// The GUID is compared with "=" for the driver named here and with " LIKE " for any other.
		// The operator carries its own spacing because it is pasted directly between the column
		// and the quoted GUID.
		String guidCompareOperator = "HXTT JET database driver".equals(context.db.getCurrentDriver()) ? "=" : " LIKE ";
		// Example: for port GUID g on the LIKE branch, the condition reads Object_Type='Port' AND
		// PDATA3 LIKE 'g'.
		String where = String.format("%s='%s' AND %s%s'%s'", 
				"Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name(),
				"PDATA3", guidCompareOperator, portGuid);
		try {
			List<Map<String, Object>> rows = context.db.select("t_object", where,
					new String[] { "Object_ID", "Package_ID" });
			// Keys are part port Object_IDs and values their Package_IDs. No matching rows gives
			// an empty map, while a SQL failure prints the stack trace and returns null.
			Map<Integer, Integer> partPortToPackageIds = new HashMap<Integer, Integer>(rows.size());
			for (Map<String, Object> row : rows)
				partPortToPackageIds.put(
						(Integer) row.get("Object_ID"),
						(Integer) row.get("Package_ID"));
			return partPortToPackageIds;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String setInstanceSpecificationType(EAFactoryContext context, InstanceSpecification element, Object target) {
		// Any classifier that is not a Component, null included, sets the row's Object_Type to
		// Object.
		String objectType = (target instanceof Component) ? 
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Component.name()
					: IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Object.name();
		// The classifier feature is what broken-reference reports name, while the public overload
		// below uses the typed-element type feature.
		return setElementType(context, element, target, UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER, objectType);
	}
	
	public static String setElementType(EAFactoryContext context, NamedElement element, Object value) {
		return setElementType(context, element, value, UMLPackage.Literals.TYPED_ELEMENT__TYPE, null);
	}
	
	private static String setElementType(
			final EAFactoryContext context, final NamedElement element, Object value, 
			final EReference feature, final String objectType) {
		
		// Clearing the type writes ID 0 and a null GUID directly, without any reporting.
		if (value == null)
			return doSetElementType(context, element, 0, null, objectType);
		
		if (!(value instanceof Type))
			return "Type must be a UML Type but is '" + value.getClass().getSimpleName()
					+ "' for element: " + element;
		
		String typeGuid = context.getGuidForElement((EObject) value);
		final Integer typeId = context.getIdForElement((EObject) value);
		// The type is written at once only when it is connected to EA and already has a GUID;
		// otherwise the element is first reported as having a broken reference.
		if (EAResourceUtils.isEAConnectedElement((EObject) value) && typeGuid != null)
			return doSetElementType(context, element, typeId, typeGuid, objectType);
		
		// the type is not in EA yet: report it and set the type once it has been added
		String msg = "Type must be added to EA model before setting it!";
		String guid = context.getGuidForElement(element);
		Integer id = context.getIdForElement(element);
		reportBrokenEAReference(context, element, guid, EAObjectType.ELEMENT, id, feature, msg, true);
		((EObject) value).eAdapters().add(new AddedToEAAdapter() {
			@Override
			protected boolean notifyAdded(EObject addedElement, EAObjectType eaType, Integer newTypeId, String newTypeGuid) {
				reportFixedEAReferenceIfValid(context, true, guid, feature, false, true);
				if (EAResourceUtils.isEAConnectedElement(element)) {
					String result = doSetElementType(context, element, newTypeId, newTypeGuid, objectType);
					if (result != null)
						reportBrokenEAReference(context, element, guid, EAObjectType.ELEMENT, id, feature, result, true);
				}
				return true;
			}
		});
		
		// Returns null in the deferred case too, so callers see success while the type write is
		// still pending.
		return null;
	}
	
	private static String doSetElementType(
			EAFactoryContext context, NamedElement element, Integer id, String guid, String objectType) {
		Map<String, Object> values = new HashMap<String, Object>();
		// PDATA1 always receives the type GUID, for parts and ports as well.
		values.put("PDATA1", guid);
		// Parts and ports keep Classifier at 0 with no classifier GUID, so their type lives only
		// in PDATA1; other elements get both the type's ID and its GUID.
		if (isPartOrPort(element)) {
			values.put("Classifier", 0); 
			values.put("Classifier_guid", null);
		} else {
			values.put("Classifier", id);
			values.put("Classifier_guid", guid);
		}
		// Object_Type is rewritten only when a caller supplies one, as
		// setInstanceSpecificationType does.
		if (objectType != null)
			values.put("Object_Type", objectType);
		return setRegularValues(context, element, values);
	}
	
	/**
	 * A Property counts when it is a Port or is composite; other properties and all non-properties
	 * return false.
	 */
	private static boolean isPartOrPort(NamedElement element) {
		if (!(element instanceof Property))
			return false;
		if (element instanceof Port)
			return true;
		if (((Property) element).isComposite())
			return true;
		return false;
	}

	public static String setPortType(EAFactoryContext context, Port port, Object value) {
		String error = setElementType(context, port, value);
		if (error != null)
			return error;
		
		// A null type clears PDATA1 on the part ports as well.
		String typeGuid = (value == null) ? null : context.getGuidForElement((EObject) value);
		Map<Integer, Integer> partPortIds = getPartPortIds(context, port);
		error = setPartPortProperties(context, port, "PDATA1", typeGuid, partPortIds == null ? null : partPortIds.keySet());
		if (error != null)
			return error;
		
		// partPortIds cannot be null here, because setPartPortProperties returns an error in that
		// case. The port itself is added with its package ID, so exposed interfaces are refreshed
		// for the port and for each of its part ports.
		partPortIds.put(context.getIdForElement(port), context.getIdForPackage(port.getNearestPackage()));
		ExposedInterfaceChanger.updatedExposedInterfaces(context, port, partPortIds);
		return null;
	}

	public static String setPortLower(EAFactoryContext context, Port element, Object value) {
		// Multiplicity holds both bounds in one column, so the new lower value is combined with
		// the port's current upper value. A non-null value that cannot be formatted is an error,
		// while null is passed on as the column value.
		String stringValue = EABounds.prepareBoundsForEA(value, element.getUpperValue());
		if (value != null && stringValue == null)
			return "Invalid value for lower bound of port: " + UMLUtil.getQualifiedText(element) + ", value: " + value;
		return setRegularValue(context, element, stringValue, "Multiplicity");
	}
	
	public static String setPortUpper(EAFactoryContext context, Port element, Object value) {
		// Mirrors the lower bound: the current lower value is combined with the new upper value.
		String stringValue = EABounds.prepareBoundsForEA(element.getLowerValue(), value);
		if (value != null && stringValue == null)
			return "Invalid value for upper bound of port: " + UMLUtil.getQualifiedText(element) + ", value: " + value;
		return setRegularValue(context, element, stringValue, "Multiplicity");
	}
	
	public static String setPortDefault(EAFactoryContext context, Port element, Object value) {
		// Integers and Booleans are first turned into strings, e.g. 5 becomes "5" and true becomes
		// "true"; null is allowed and stored as null.
		if (value != null && value instanceof Integer)
			value = String.valueOf(((Integer) value).intValue());
		if (value != null && value instanceof Boolean)
			value = String.valueOf(((Boolean) value).booleanValue());
		
			if (value != null && !(value instanceof String))
				return ("Default property must be of type String for port: " + element);
		return setXrefPropertyValue(context, element, "default", "String", (String) value);
	}
	
	public static String setPortDerived(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Derived property must not be null for port: " + element);
		// True is stored as "-1", as for isService, isBehavior, isStatic, isID and isConjugated,
		// while isReadOnly, isOrdered and isUnique use "1".
		return setXrefPropertyValue(context, element, "isDerived", "Boolean",
				((boolean) value) ? "-1" : "0");
	}
	
	public static String setPortReadOnly(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("ReadOnly property must not be null for port: " + element);
		return setXrefPropertyValue(context, element, "isReadOnly", "Boolean",
				((boolean) value) ? "1" : "0");
	}

	public static String setPortService(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Service property must not be null for port: " + element);
		return setXrefPropertyValue(context, element, "isService", "Boolean",
				((boolean) value) ? "-1" : "0");
	}
	
	public static String setPortBehavior(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Behavior property must not be null for port: " + element);
		return setXrefPropertyValue(context, element, "isBehavior", "Boolean",
				((boolean) value) ? "-1" : "0");
	}
	
	public static String setPortStatic(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Static property must not be null for port: " + element);
		return setXrefPropertyValue(context, element, "isStatic", "Boolean",
				((boolean) value) ? "-1" : "0");
	}
	
	public static String setPortIsId(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("IsId property must not be null for port: " + element);
		return setXrefPropertyValue(context, element, "isID", "Boolean",
				((boolean) value) ? "-1" : "0");
	}
	
	public static String setPortOrdered(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Ordered property must not be null for element: " + element);
		return setXrefPropertyValue(context, element, "isOrdered", "Boolean",
				((boolean) value) ? "1" : "0");
	}
	
	public static String setPortIsConjugated(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("IsConjugated property must not be null for port: " + element);
		String result = setXrefPropertyValue(context, element, "isConjugated",
				"Boolean", ((boolean) value) ? "-1" : "0");
		// Exposed interfaces are refreshed only after the conjugation flag has been stored. The
		// map covers the port and all its part ports, keyed by element ID and holding package IDs.
		if (result == null) {
			Map<Integer, Integer> partPortIds = getPartPortIds(context, element);
			if (partPortIds == null)
				return "Could not retrieve part port IDs (see console for full stacktrace)";
			partPortIds.put(context.getIdForElement(element), context.getIdForPackage(element.getNearestPackage()));
			ExposedInterfaceChanger.updatedExposedInterfaces(context, element, partPortIds);
		}
		return result;
	}
	
	public static String setPortUnique(EAFactoryContext context, Port element, Object value) {
		if (value == null || !(value instanceof Boolean))
			return ("Unique property must not be null for element: " + element);
		return setXrefPropertyValue(context, element, "isUnique", "Boolean",
				((boolean) value) ? "1" : "0");
	}
	
	/**
	 * Moves the element within the TPos ordering of the siblings selected by siblingWhere, using
	 * the inherited reorder helper.
	 */
	public static String reorderElement(NamedElement element, int oldPosition, int newPosition, EAFactoryContext context) {
		String table = "t_object";
		String orderColumn = "TPos";
		String moveElementWhere = "Object_ID=" + context.getIdForElement(element);
		String siblingWhere;
		EObject parent = element.eContainer();
		// Directly inside a package, the siblings are all rows with that Package_ID. Under another
		// packageable element, they are the rows in the nearest package whose ParentID is that
		// parent's ID. Any other container throws UnsupportedOperationException.
		if (parent instanceof org.eclipse.uml2.uml.Package)
			siblingWhere = "Package_ID=" + context.getIdForPackage(parent);
		else if (parent instanceof PackageableElement)
			siblingWhere = String.format("%s=%d AND %s=%d", 
					"Package_ID", context.getIdForPackage(element.getNearestPackage()),
					"ParentID", context.getIdForElement(parent));
		else
			throw new UnsupportedOperationException("Please implement re-ordering of '"
				+ element.eClass().getName() + "' for this parent: " + parent.eClass());
			
		return reorder(context, table, orderColumn, moveElementWhere, siblingWhere, oldPosition, newPosition);
	}
	
	public static String moveElement(EAFactoryContext context, NamedElement toMove, NamedElement newParent) {
		// Both the element and the target's nearest package need valid IDs before anything is
		// written; a failed check returns a message instead of throwing.
		Integer id = getElementId(context, toMove);
		if (!IDs.isValidId(id))
			return "Could not find element in context.";
		
		final Integer newPackageId = getPackageId(context, newParent.getNearestPackage());
		if (!IDs.isValidId(newPackageId))
			return "Element move target must have nearest package that is connected to EA but apparently it is not: " 
					+ newParent;
		try {
			// The old package is read before the update, because nested elements and diagrams are
			// later found by it.
			Integer oldPackageId = (Integer) context.db.selectSingle("t_object", 
					"Object_ID"+"="+id, "Package_ID");
			
			UpdateMap update = new UpdateMap(EAObjectType.ELEMENT);
			update.putInteger("Package_ID", newPackageId);
			// ParentID becomes 0 for a package parent and the parent's ID for an element parent.
			// It becomes null, after a report, when that parent is not connected. Any other parent
			// type throws.
			update.putInteger("ParentID", setParentElementIdForMove(context, toMove, newParent));
			performUpdate(context, 
					EAObjectType.ELEMENT.table, 
					EAObjectType.ELEMENT.idColumn + "=" + id, update);
			
			// nested elements and diagrams have to follow into the new package
			if (oldPackageId != null && !oldPackageId.equals(newPackageId)) {
				// Children are searched only within the old package, so this step depends on
				// oldPackageId having been read before the move.
				Collection<Integer> childrenIds = collectChildrenIds(context, Collections.singletonList(id), oldPackageId);
				if (childrenIds == null)
					return "Could not retrieve child element IDs (see console for full stacktrace)";
				if (!childrenIds.isEmpty()) {
					UpdateMap update2 = new UpdateMap(EAObjectType.ELEMENT);
					update2.putInteger("Package_ID", newPackageId);
					String where = EAObjectType.ELEMENT.idColumn + " IN (" + JoinStr.join(",", childrenIds) + ")";
					performUpdate(context, 
							EAObjectType.ELEMENT.table, where, 
							update2);
				}
				
				// The moved element's own ID is added so that diagrams it owns move too. Example:
				// old package 7 and IDs 3,4 give Package_ID='7' AND ParentID IN (3,4) AND
				// ParentID<>0, so diagrams with ParentID 0 stay put.
				childrenIds.add(id);
				String where = String.format("%s='%d' AND %s IN (%s) AND %3$s<>0",
						"Package_ID",
						oldPackageId,
						"ParentID",
						JoinStr.join(",", childrenIds));
				Map<String, Object> update2 = Collections.singletonMap("Package_ID", (Object) newPackageId);
				context.db.update("t_diagram", where, update2);
			}
			
		} catch (SQLException e) {
			// A SQL failure becomes a message such as "Class 'A' to Package 'B': SQLException:
			// ...", naming both metaclasses and names plus the exception type and message.
			return String.format("%s '%s' to %s '%s': %s: %s",
					toMove.eClass().getName(), toMove.getName(), 
					newParent.eClass().getName(), newParent.getName(),
					e.getClass().getSimpleName(), e.getMessage());
		}
		return null;
	}
	
	// recursively collects the IDs of all elements nested below the given ones within the package
	private static Collection<Integer> collectChildrenIds(EAFactoryContext context, List<Integer> ids, Integer packageId) {
		// The escaped %%s survives formatting as a %s placeholder, and it is handed to Where
		// together with the ID list and the comma separator.
		IDatabaseAccess.Where where = new IDatabaseAccess.Where(String.format("%s=%d AND %s IN (%%s)",
				"Package_ID", packageId,
				"ParentID"), ids, ",");
		try {
			List<Integer> list = context.db.selectList("t_object", where, "Object_ID");
			// Each query returns the direct children of the given IDs, and an empty result ends
			// the recursion. Example: if A owns B and B owns C, then [A] gives [B], [B] gives [C],
			// and the result is [B, C]. A failure at any depth makes the whole result null.
			if (!list.isEmpty()) {
				Collection<Integer> nested = collectChildrenIds(context, list, packageId);
				if (nested == null)
					return null;
				list.addAll(nested);
			}
			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static Integer setParentElementIdForMove(EAFactoryContext context, NamedElement toMove, NamedElement newParent) {
		// Moving under a package sets ParentID to 0.
		if (EAFactoryHelper.getEAElementType(newParent) == EAObjectType.PACKAGE)
			return 0;
		if (EAFactoryHelper.getEAElementType(newParent) != EAObjectType.ELEMENT)
			throw new UnsupportedOperationException("Unsupported new parent type for movement: " + newParent);
		
		Integer newParentId = getElementId(context, newParent);
		// An element parent without a valid ID is reported through SaveErrorHandler, and null is
		// returned instead of an error message.
		if (!IDs.isValidId(newParentId)) {
			String message = "New parent of element to be moved must be connected to EA but apparently it is not: " + newParent;
			SaveErrorHandler.reportChangeIssue(null, toMove, null, true, message, context);
			return null;
		}
		return newParentId;
	}
	
}
