/*
 * Static helpers that changer code uses to write UML model changes into the EA database tables. A
 * UML element is resolved through EAFactoryContext to its EA object type, numeric id or GUID, the
 * new values are collected in an UpdateMap or InsertionMap, and the change is sent to context.db.
 * The class covers plain column updates, t_xref rows (custom properties and MOFProps
 * redefinitions), order-column shifting, GenType for primitive types, and broken-reference
 * tracking. That tracking shares one map in the context data under BROKEN_REFERENCES_DATA, which
 * reportBrokenEAReference fills and reportFixedEAReferenceIfValid drains. SQLExceptions are passed
 * to handleSqlException or turned into a returned message, and are not rethrown.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.rows.IXrefRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * All members are static, so subclasses and other callers use them without an instance; no state
 * is kept in the class itself, only in the passed EAFactoryContext.
 */
public class AbstractChanger implements IChangeMessages {

	/**
	 * Context data key for a Map from element GUID to the list of broken-reference errors reported
	 * for that element; the map is created lazily by reportBrokenEAReference and entries are
	 * removed by reportFixedEAReferenceIfValid.
	 */
	protected static final String BROKEN_REFERENCES_DATA = "BROKEN_REFERENCES";

	/**
	 * Column order for rows passed to performXrefInserts; every row list must hold exactly these
	 * eight values in this order, or the whole batch is rejected.
	 */
	private static final List<String> BATCH_COLUMNS_XREF = Arrays.asList("Client", "Name", "Description", "Visibility",
			"Type", "Supplier", "Behavior", "XrefID");

	private static final Pattern XREF_PROPERTY_PATTERN = Pattern
			.compile("(@PROP=@NAME=(.+?)@ENDNAME;@TYPE=.+?@ENDTYPE;@VALU=.+?@ENDVALU;@PRMT=@ENDPRMT;@ENDPROP;)");

	protected static EAUMLExtensionManager getExtensionManager(EAFactoryContext context) {
		return (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
	}

	protected static void handleSqlException(SQLException e, String message) {
		ErrorHandler.handleSqlException(e, message);
	}

	/**
	 * Wraps the single column and value into a one-entry map, so both variants share the lookup
	 * and error messages.
	 */
	protected static String setRegularValue(EAFactoryContext context, Element element, Object value, String column) {
		return setRegularValues(context, element, Collections.singletonMap(column, value));
	}

	/**
	 * Resolves the element to its EA object type and id, converts each value with
	 * addValueToUpdateMap and updates the row whose id column equals that id; returns null on
	 * success or a message when the element is not known in the context, while SQL errors go to
	 * handleSqlException instead.
	 */
	protected static String setRegularValues(EAFactoryContext context, Element element, Map<String, Object> values) {
		EAObjectType objectType = context.getObjectType(element);
		if (objectType == null)
			return "Could not find element in context.";

		Integer id = context.getIdFor(element, objectType);
		if (!IDs.isValidId(id))
			return "Could not find element in context.";

		UpdateMap update = new UpdateMap(objectType);

		for (Map.Entry<String, Object> entry : values.entrySet()) {
			addValueToUpdateMap(update, entry.getKey(), entry.getValue());
		}

		// The id is a validated Integer, so it can be concatenated into the where clause without
		// quoting.
		performUpdate(context, objectType.table, objectType.idColumn + "=" + id, update);

		return null;
	}

	/**
	 * Writes the Classifier and Type columns of the row selected by table and where; Classifier is
	 * the EA id of the type's element, or 0 for a null type, an external primitive type or a type
	 * not yet known in EA. Returns null, or a message when the type is not a UML Type.
	 */
	protected static String setClassifierAndType(EAFactoryContext context, Element element, String elementGuid,
			EAObjectType eaObjectType, EStructuralFeature featureForErrorReporting, Object type, String table,
			String where) {

		// A null type passes this check and ends up as Classifier "0" with the type string
		// computed for null.
		if (type != null && !(type instanceof Type))
			return "Type must be a UML Type but is '" + type.getClass().getSimpleName() + "' for element: " + element;

		// The object type is null because the target table and where clause are given explicitly
		// by the caller.
		UpdateMap update = new UpdateMap(null);

		// The lambda is used only if the type is added to EA later: it rewrites just the
		// Classifier column of the row with elementGuid once the real id is known.
		Integer classifierId = getClassifierIdForType(context, (Type) type, element, elementGuid, eaObjectType,
				featureForErrorReporting, table, id -> Collections.singletonMap("Classifier", String.valueOf(id)));
		// Stored as text, e.g. "0" when no classifier could be resolved.
		update.putString("Classifier", String.valueOf(classifierId));
		update.putString("Type", EAFactoryHelper.getTypeStringForType((Type) type));

		// External primitive types get no classifier, so their language has to be recorded in the
		// GenType of the owning object row instead.
		if (EAPrimitiveTypes.isExternalPrimitiveType(context, (Type) type)) {
			ensureGenType(context, element, (Type) type);
		}

		performUpdate(context, table, where, update);

		return null;
	}

	/**
	 * Chooses the typed put method from the runtime type of the value; null clears the column, and
	 * any other type, such as Long, throws UnsupportedOperationException. Returns the same map for
	 * chaining.
	 */
	protected static UpdateMap addValueToUpdateMap(UpdateMap update, String column, Object value) {
		if (value == null) {
			update.putString(column, null);
		} else if (value instanceof Boolean) {
			update.putBoolean(column, (Boolean) value);
		} else if (value instanceof String) {
			update.putString(column, (String) value);
		} else if (value instanceof Integer) {
			update.putInteger(column, (Integer) value);
		} else {
			throw new UnsupportedOperationException(
					"Please implement setting of regular value with this type: " + value.getClass().getSimpleName());
		}
		return update;
	}

	/**
	 * Stores one custom property in the "CustomProperties" xref row whose Client is the element
	 * GUID; a null value removes the property, and the row itself is deleted once it holds no more
	 * properties.
	 */
	protected static String setXrefPropertyValue(EAFactoryContext context, Element element, String property,
			String type, String value) {
		EAObjectType objectType = context.getObjectType(element);
		if (objectType == null)
			return "Could not find element in context.";

		String guid = context.getGuidForElement(element);
		if (guid == null || guid.isEmpty())
			return "Could not find element in context.";

		// Packages share the element xref type, e.g. both PACKAGE and ELEMENT yield ELEMENT.name +
		// " property".
		String xrefType = (EAObjectType.PACKAGE.equals(objectType) ? EAObjectType.ELEMENT.name : objectType.name)
				+ " property";
		performXrefPropertyUpdate(context, guid, property, type, value, "CustomProperties", xrefType);
		return null;
	}

	/**
	 * Keeps a single t_xref row identified by Client, Name and Type in step with description:
	 * insert when no row exists, delete when description is null, replace when the text differs,
	 * and no write when it is equal or both are null.
	 */
	protected static void setXrefValue(EAFactoryContext context, String name, String type, String behavior,
			String description, String client, String supplier) {
		try {
			// Each value is quote-escaped before being placed inside the quoted literals of the
			// where clause.
			String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Client", escapeSqlString(client), "Name",
					escapeSqlString(name), "Type", escapeSqlString(type));
			String existingDescription = (String) context.db.selectSingle("t_xref", where, "Description");

			if (existingDescription == null && description != null) { // INSERT
				performXrefInsert(context, name, type, description, client, supplier, behavior);
			} else if (existingDescription != null && description == null) { // DELETE
				performXrefDelete(context, name, type, client);
			} else if (existingDescription != null && description != null && !existingDescription.equals(description)) {
				// UPDATE
				performXrefReplace(context, name, type, description, client, supplier, behavior);
			}
		} catch (SQLException e) {
			handleSqlException(e, "SQL update t_xref '" + name + "' = '" + description + "' failed: "
					+ e.getMessage());
		}
	}

	/**
	 * Variant of setXrefPropertyValue for parameters, which need no object-type lookup and always
	 * use the "parameter property" xref type.
	 */
	protected static String setParameterXrefValue(EAFactoryContext context, Parameter element, String property,
			String type, String value) {
		String guid = context.getGuidForElement(element);
		if (guid == null || guid.isEmpty())
			return "Could not find element in context.";

		String xref = "CustomProperties";
		String xrefType = "parameter property";
		performXrefPropertyUpdate(context, guid, property, type, value, xref, xrefType);
		return null;
	}

	/**
	 * Sets or removes a MOFProps xref entry indicating that the client element
	 * redefines another element.
	 */
	public static void setRedefinedProperty(EAFactoryContext context, RedefinableElement client, String clientGuid, boolean onlyInsertNotUpdate) {
		// With onlyInsertNotUpdate a row is inserted without checking for an existing one and
		// nothing happens when there is no redefined element; otherwise setXrefValue is used, so a
		// missing redefined element (null GUID) deletes an existing MOFProps row.
		if (client == null || clientGuid == null)
			return;

		String guid = getRedefinedElementGuid(context, client);

		if (onlyInsertNotUpdate && EAFactoryHelper.nullOrEmpty(guid))
			return;

		String xrefType = EAFactoryHelper.getXrefType(client);
		// The Behavior column tells operations apart from all other redefinable elements.
		String behavior = (client instanceof Operation) ? "redefinedOperation" : "redefinedProperty";

		if (onlyInsertNotUpdate) {
			// The redefined element's GUID goes into Description and the supplier is the fixed
			// text "<None>".
			performXrefInsert(context, "MOFProps", xrefType, guid, clientGuid, "<None>", behavior);
		} else {
			setXrefValue(context, "MOFProps", xrefType, behavior, guid, clientGuid, "<None>");
		}
	}

	/**
	 * Only the first redefined element is recorded; further ones are ignored.
	 */
	private static String getRedefinedElementGuid(EAFactoryContext context, RedefinableElement client) {
		if (client.getRedefinedElements().isEmpty())
			return null;

		RedefinableElement redefinedElement = client.getRedefinedElements().get(0);
		return getRedefinedOrSubsettedElementGuid(context, client, redefinedElement);
	}

	/**
	 * For a property that is an association end, the association's GUID is returned instead of the
	 * property's, prefixed with "R" when the client sits at a different member-end index; e.g.
	 * client at index 0 of its association and otherElement at index 1 of association A gives "R"
	 * + GUID of A. Other elements give their own GUID, and a null otherElement gives null.
	 */
	public static String getRedefinedOrSubsettedElementGuid(EAFactoryContext context, RedefinableElement client,
			RedefinableElement otherElement) {
		if ((otherElement instanceof Property) && ((Property) otherElement).getAssociation() != null) {
			Association otherAssociation = ((Property) otherElement).getAssociation();
			String guid = context.getGuidForElement(otherAssociation);
			if (guid != null && client instanceof Property && ((Property) client).getAssociation() != null) {
				Association clientAssociation = ((Property) client).getAssociation();
				boolean reverse = clientAssociation.getMemberEnds().indexOf(client) != otherAssociation.getMemberEnds()
						.indexOf(otherElement);
				if (reverse) {
					return "R" + guid;
				}
			}
			// No "R" prefix is added when the association has no GUID or the client is not itself
			// an association end.
			return guid;
		}

		return otherElement == null ? null : context.getGuidForElement(otherElement);
	}

	/**
	 * Returns the number of updated rows as reported by db.update, and 0 when the map is empty (no
	 * database call) or when the update failed.
	 */
	protected static int performUpdate(EAFactoryContext context, String table, String whereCondition,
			UpdateMap updateMap) {
		Map<String, Object> map = updateMap.map();
		if (map.isEmpty())
			return 0;
		try {
			return context.db.update(table, whereCondition, map);
		} catch (SQLException e) {
			handleSqlException(e, "SQL update in " + table + " failed: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * One xref row holds several properties concatenated in its Description; this splits them by
	 * name, adds, replaces or removes the entry for propName and writes the joined text back. An
	 * xrefType outside IXrefRow.TYPES throws IllegalArgumentException before any SQL runs.
	 */
	protected static void performXrefPropertyUpdate(EAFactoryContext context, String clientGuid, String propName,
			String propType, String propValue, String xrefName, String xrefType) {
		if (!IXrefRow.TYPES.contains(xrefType))
			throw new IllegalArgumentException("Invalid XREF type: " + xrefType);

		try {
			String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Client", escapeSqlString(clientGuid),
					"Name", escapeSqlString(xrefName), "Type", escapeSqlString(xrefType));
			String existingDescription = (String) context.db.selectSingle("t_xref", where, "Description");

			if (existingDescription == null && propValue != null) { // INSERT

				// No existing row: a new one is created with just this property and no supplier or
				// behavior.
				String description = buildXrefProperty(propName, propType, propValue);
				performXrefInsert(context, xrefName, xrefType, description, clientGuid, null, null);

			} else if (existingDescription != null && propValue == null) { // DELETE

				Map<String, String> entries = splitDescription(existingDescription, XREF_PROPERTY_PATTERN);
				// remove returns null when propName is not present, in which case nothing is
				// written.
				if (entries.remove(propName) != null) {
					if (entries.isEmpty()) {
						// The removed property was the last one, so the whole row goes instead of
						// keeping an empty Description.
						performXrefDelete(context, xrefName, xrefType, clientGuid);
					} else {
						// The entries come from a HashMap, so the rejoined order of properties
						// need not match their previous order in the Description.
						String newDescription = JoinStr.join("", entries.values());
						performXrefReplace(context, xrefName, xrefType, newDescription, clientGuid, null, null);
					}
				}

			} else if (existingDescription != null && propValue != null) { // UPDATE

				Map<String, String> entries = splitDescription(existingDescription, XREF_PROPERTY_PATTERN);
				String description = buildXrefProperty(propName, propType, propValue);
				// put replaces any entry with the same name, so each property name occurs at most
				// once after the rewrite.
				entries.put(propName, description);
				String newDescription = JoinStr.join("", entries.values());
				performXrefReplace(context, xrefName, xrefType, newDescription, clientGuid, null, null);
			}
		} catch (SQLException e) {
			handleSqlException(e, "SQL update t_xref property '" + propName + "'='" + propValue + "' failed: "
					+ e.getMessage());
		}
	}

	/**
	 * Inserts a t_xref row with Visibility fixed to "Public"; Supplier and Behavior are only set
	 * when non-null. Throws IllegalArgumentException for an unknown xref type or a null client
	 * before touching the database.
	 */
	protected static void performXrefInsert(EAFactoryContext context, String name, String xrefType, String description,
			String client, String supplier, String behavior) {
		if (!IXrefRow.TYPES.contains(xrefType))
			throw new IllegalArgumentException("Invalid XREF type: " + xrefType);

		if (client == null)
			throw new IllegalArgumentException("Client must not be null");

		InsertionMap insertion = new InsertionMap(null, null, "XrefID", null, context);
		insertion.putString("Client", client);
		insertion.putString("Name", name);
		insertion.putString("Visibility", "Public");
		insertion.putString("Description", description);
		insertion.putString("Type", xrefType);
		if (supplier != null)
			insertion.putString("Supplier", supplier);
		if (behavior != null)
			insertion.putString("Behavior", behavior);
		try {
			context.db.insert("t_xref", null, insertion.map());
		} catch (SQLException e) {
			handleSqlException(e, "SQL insert t_xref '" + name + "' = '" + description + "' failed: "
					+ e.getMessage() + "\nInsertion map: " + insertion.map());
		}
	}

	/**
	 * Checks the size of every row before inserting any, so one wrong-sized row aborts the whole
	 * batch with an IllegalArgumentException naming its index.
	 */
	protected static void performXrefInserts(EAFactoryContext context, List<List<Object>> values) {
		if (values == null || values.isEmpty())
			return;

		for (int i = 0; i < values.size(); i++) {
			List<Object> v = values.get(i);
			if (v.size() != BATCH_COLUMNS_XREF.size())
				throw new IllegalArgumentException("Value list size must be " + BATCH_COLUMNS_XREF.size() + ", not "
						+ v.size() + " (list index " + i + ")!");
		}
		try {
			context.db.insert("t_xref", null, BATCH_COLUMNS_XREF, values);
		} catch (SQLException e) {
			handleSqlException(e, "SQL batch insert t_xref of " + values.size() + " entries failed: "
					+ e.getMessage());
		}
	}

	/**
	 * Description is always overwritten; Supplier and Behavior keep their stored values when the
	 * new ones are null.
	 */
	private static void performXrefReplace(EAFactoryContext context, String name, String type, String newDescription,
			String client, String newSupplier, String newBehavior) {
		UpdateMap update = new UpdateMap("Description", newDescription);
		if (newSupplier != null)
			update.putString("Supplier", newSupplier);
		if (newBehavior != null)
			update.putString("Behavior", newBehavior);
		String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Client", escapeSqlString(client), "Name",
				escapeSqlString(name), "Type", escapeSqlString(type));
		try {
			context.db.update("t_xref", where, update.map());
		} catch (SQLException e) {
			handleSqlException(e, "SQL update t_xref '" + name + "' = '" + newDescription + "' failed: "
					+ e.getMessage());
		}
	}

	protected static void performXrefDelete(EAFactoryContext context, String name, String type, String client) {
		String where = String.format("%s='%s' AND %s='%s' AND %s='%s'", "Client", escapeSqlString(client), "Name",
				escapeSqlString(name), "Type", escapeSqlString(type));
		try {
			context.db.delete("t_xref", where);
		} catch (SQLException e) {
			handleSqlException(e, "SQL delete t_xref '" + name + "' failed: " + e.getMessage());
		}
	}

	/**
	 * Doubles single quotes so values fit inside SQL string literals, e.g. O'Neil becomes O''Neil;
	 * null stays null and String.format then writes it as the text null.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Maps each match's group 2 (the name) to its group 1 (the whole entry); the pattern must have
	 * at least two groups, and when a name occurs twice the later entry wins.
	 */
	public static Map<String, String> splitDescription(String existingDescription, Pattern pattern) {
		Map<String, String> result = new HashMap<>();
		Matcher matcher = pattern.matcher(existingDescription);
		while (matcher.find()) {
			result.put(matcher.group(2), matcher.group(1));
		}
		return result;
	}

	/**
	 * Moves one row from oldPosition to newPosition among its siblings: park it at tmpIndex, shift
	 * the siblings in between by one, then set it to newPosition. E.g. old 2, new 5: siblings at
	 * 3..5 become 2..4; old 5, new 2: siblings at 2..4 become 3..5. Returns null or an error
	 * message.
	 */
	protected static String reorder(EAFactoryContext context, String table, String orderColumn, String moveElementWhere,
			String siblingWhere, int oldPosition, int newPosition) {
		try {
			// temporary position outside the normal range while the siblings
			// are shifted
			int tmpIndex = 100_000;

			String[] move = incOrDecPositionsSql(table, orderColumn, siblingWhere, oldPosition, newPosition);

			String[] sql = new String[move.length + 2];
			// Slot 0 and the last slot are left free for the park and final updates around the
			// shift statements.
			System.arraycopy(move, 0, sql, 1, move.length);

			// Parking first keeps the moved row out of the sibling shift, which works only while
			// real positions stay below tmpIndex.
			sql[0] = String.format("UPDATE %s SET %s=%d WHERE %s", table, orderColumn, tmpIndex, moveElementWhere);
			sql[sql.length - 1] = String.format("UPDATE %s SET %s=%d WHERE %s", table, orderColumn, newPosition,
					moveElementWhere);

			// When oldPosition equals newPosition the shift array is empty, and only the park and
			// restore statements run.
			context.db.executeSql(sql, new String[0]);
		} catch (SQLException e) {
			e.printStackTrace();
			return "Failed to update order: " + e.getMessage();
		}

		return null;
	}

	/**
	 * Makes fromPosition free: if some row already holds it, every row from fromPosition up to the
	 * current maximum moves up by one. E.g. positions 0, 1, 2 with fromPosition 1: max is 2, the
	 * rows with 1 <= pos < 3 become 2 and 3. Returns null or an error message.
	 */
	protected static String increasePositions(EAFactoryContext context, String table, String orderColumn, String where,
			int fromPosition) {
		try {
			String existsWhere = String.format("%s AND %s=%d", where, orderColumn, fromPosition);

			Number existing = (Number) context.db.selectSingle(table, existsWhere,
					"COUNT(" + orderColumn + ") as count");

			if (existing.intValue() > 0) { // position is taken: shift the following entries

				// The max+1 bound passed below makes the shift cover every row from fromPosition
				// to max inclusive.
				Object max = context.db.selectSingle(table, where, "MAX(" + orderColumn + ") as max");
				if (max instanceof Number && fromPosition <= ((Number) max).intValue()) {
					String[] sql = incOrDecPositionsSql(table, orderColumn, where, ((Number) max).intValue() + 1,
							fromPosition);
					context.db.executeSql(sql, new String[0]);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "Failed to update positions: " + e.getMessage();
		}

		return null;
	}

	/**
	 * Builds the shift statement: from > to increments positions in [to, from), from < to
	 * decrements positions in (from, to], and equal positions give no statement. The format's
	 * plain %s and %d take the arguments in sequence, unaffected by the explicit %2$s uses of
	 * orderColumn.
	 */
	private static String[] incOrDecPositionsSql(String table, String orderColumn, String where, int fromPosition,
			int toPosition) {
		if (fromPosition > toPosition) { // +1 for toPosition...fromPosition-1

			return new String[] {
					String.format("UPDATE %s SET %s=%2$s+1 WHERE %2$s<%d AND %2$s>=%d AND %s", table, orderColumn,
							fromPosition, toPosition, where) };
		} else if (fromPosition < toPosition) { // -1 for fromPosition+1...toPosition

			return new String[] {
					String.format("UPDATE %s SET %s=%2$s-1 WHERE %2$s>%d AND %2$s<=%d AND %s", table, orderColumn,
							fromPosition, toPosition, where) };
		} else {
			return new String[] {};
		}
	}

	protected static String buildXrefProperty(String name, String type, String value) {
		return String.format("@PROP=@NAME=%s@ENDNAME;@TYPE=%s@ENDTYPE;@VALU=%s@ENDVALU;@PRMT=@ENDPRMT;@ENDPROP;", name,
				type, value);
	}

	/**
	 * This and the following id getters only print a warning for an invalid id and still return
	 * it, so callers have to check the result themselves.
	 */
	protected static Integer getElementId(EAFactoryContext context, Element element) {
		Integer id = context.getIdForElement(element);
		if (!IDs.isValidId(id))
			System.err.println("AbstractChanger: invalid id (" + id + ") for EA element: " + element);
		return id;
	}

	protected static Integer getAttributeId(EAFactoryContext context, Element element) {
		Integer id = context.getIdForAttribute(element);
		if (!IDs.isValidId(id))
			System.err.println("AbstractChanger: invalid id (" + id + ") for EA attribute: " + element);
		return id;
	}

	protected static Integer getPackageId(EAFactoryContext context, org.eclipse.uml2.uml.Package element) {
		Integer id = context.getIdForPackage(element);
		if (!IDs.isValidId(id))
			System.err.println("AbstractChanger: invalid id (" + id + ") for EA package: " + element);
		return id;
	}

	protected static Integer getConnectorId(EAFactoryContext context, Element element) {
		Integer id = context.getIdForConnector(element);
		if (!IDs.isValidId(id))
			System.err.println("AbstractChanger: invalid id (" + id + ") for EA connector: " + element);
		return id;
	}

	protected static Integer getOperationId(EAFactoryContext context, Element element) {
		Integer id = context.getIdForOperation(element);
		if (!IDs.isValidId(id))
			System.err.println("AbstractChanger: invalid id (" + id + ") for EA operation: " + element);
		return id;
	}

	/**
	 * Sets the GenType of the given element to the language of the given
	 * primitive type, if that language is known.
	 * <p>
	 * If the GenType is already set but has a different value, a change issue
	 * is reported before it is overwritten.
	 * <p>
	 * Throws an exception if the element ID is null.
	 */
	public static void ensureGenType(EAFactoryContext context, Integer elementId, Type type) {
		if (elementId == null)
			throw new IllegalArgumentException("Element ID must not be null!");

		if (!(type instanceof PrimitiveType))
			return;
		String language = EAPrimitiveTypes.getLanguageForPrimitiveType(context, ((PrimitiveType) type));
		if (language == null)
			return;
		try {
			Object genType = context.db.selectSingle("t_object", "Object_ID=" + elementId, "GenType");
			// A null or empty GenType is not a conflict; it is filled in without reporting an
			// issue.
			if (genType != null && !((String) genType).isEmpty() && !genType.equals(language)) {
				String message = "The current element has primitive types set for '" + genType + "' but a new type "
						+ "reference requires '" + language + "'.\n"
						+ "Please change the language for primitive types to '" + language + "' before "
						+ "using one of its types (either via context menu in the UI or " + "programmatically via "
						+ "EAResourceUMLUtils" + ").";
				SaveErrorHandler.reportChangeIssue(null, context.getElementForId(elementId), null, false, message,
						context);
			}
			// The language is also written after a conflicting value was reported, and the
			// database is left untouched when the value already matches.
			if (!language.equals(genType)) {
				Map<String, Object> update = Collections.singletonMap("GenType", language);
				context.db.update("t_object", "Object_ID=" + elementId, update);
			}
		} catch (SQLException e) {
			handleSqlException(e,
					"SQL update t_object 'GenType' = '" + language + "' failed: " + e.getMessage());
		}
	}

	/**
	 * See {@link #ensureGenType(EAFactoryContext, Integer, Type)}.
	 */
	public static void ensureGenType(EAFactoryContext context, Element element, Type type) {
		// A parameter's GenType lives on the classifier that owns its operation, so the lookup
		// starts at the parameter's owner.
		if (element instanceof Parameter) {
			element = ((Parameter) element).getOwner();
		}

		EAObjectType objectType = context.getObjectType(element);
		Integer elementId = context.getIdFor(element, objectType);

		switch (objectType) {
		case PACKAGE:
		case CONNECTOR:
			throw new UnsupportedOperationException("Not needed?! If so, implement it!");
		// Attributes and operations have their own tables, so the GenType is written to the
		// t_object row of their owning element.
		case ATTRIBUTE:
		case OPERATION:
			elementId = context.getIdForElement(element.getOwner());
			break;
		default:
			break;
		}

		// A null id, e.g. for an owner not known in EA, leaves GenType unchanged instead of
		// reaching the throwing overload.
		if (elementId != null) {
			ensureGenType(context, elementId, type);
		}
	}

	protected static String validateName(EAFactoryContext context, Object value, Element elementForErrorReporting) {
		return validateName(context, value, elementForErrorReporting, UMLPackage.Literals.NAMED_ELEMENT__NAME, false);
	}

	/**
	 * Normalizes a name: non-strings become String.valueOf(value) and line breaks are removed,
	 * each with a reported issue when elementForErrorReporting is non-null; e.g. "a\r\nb" becomes
	 * "ab". Unless allowEmptyName is set, a null or empty name becomes "" for connectors and " "
	 * for other elements.
	 */
	protected static String validateName(EAFactoryContext context, Object value, Element elementForErrorReporting,
			EStructuralFeature feature, boolean allowEmptyName) {

		if (value != null && !(value instanceof String)) {
			String strValue = String.valueOf(value);
			if (elementForErrorReporting != null) {
				String msg = "Invalid name of type '" + value.getClass().getName()
						+ "', implicitly converting it to '" + strValue + "'.";
				SaveErrorHandler.reportChangeIssue(null, elementForErrorReporting, feature, false, msg, context);
			}
			value = strValue;
		}
		if (value instanceof String && (((String) value).contains("\n") || ((String) value).contains("\r"))) {
			value = ((String) value).replace("\n", "").replace("\r", "");
			if (elementForErrorReporting != null) {
				String msg = "Name must not contain line breaks, implicitly removing line breaks: " + value;
				SaveErrorHandler.reportChangeIssue(null, elementForErrorReporting, feature, false, msg, context);
			}
		}

		// With allowEmptyName set, a null value is returned unchanged as null.
		if (!allowEmptyName && (value == null || ((String) value).isEmpty())) {
			if (context.getIdForConnector(elementForErrorReporting) != null) {
				return "";
			} else {
				// non-connector elements get a blank name instead of an empty one
				return " ";
			}
		}

		return (String) value;
	}

	/**
	 * Returns the EA id of the type's element, or 0 when the type is null, an external primitive
	 * type or not known in EA. In the last case a broken reference is reported, and the row
	 * identified by elementGuid in table is updated through updateMap once the type is later added
	 * to EA. featureForErrorReporting must be non-null because its name is used in the message.
	 */
	protected static Integer getClassifierIdForType(EAFactoryContext context, Type type, Element contextElement,
			String elementGuid, EAObjectType eaObjectType, EStructuralFeature featureForErrorReporting, String table,
			Function<Integer, Map<String, Object>> updateMap) {
		if (type == null)
			return 0;
		// External primitive types have no classifier; the element's GenType
		// carries their language instead.
		if (EAPrimitiveTypes.isExternalPrimitiveType(context, type)) {
			return 0;
		}

		Integer id = context.getIdForElement(type);

		if (IDs.isValidId(id))
			return id;

		String msg = String.format("Could not set <%s>%s.%s because classifier ID could not be found for %s<%s> %s.",
				contextElement.eClass().getName(),
				contextElement instanceof NamedElement ? ((NamedElement) contextElement).getName() : "",
				featureForErrorReporting.getName(), type.eContainer() == null ? "dangling " : "",
				type.eClass().getName(), type.getName());

		/*
		 * The type is not known in EA: report a broken reference and, if the
		 * type is not yet in any resource, update the reference as soon as the
		 * type gets added to EA.
		 */

		reportBrokenEAReference(context, contextElement, elementGuid, eaObjectType, null, featureForErrorReporting,
				msg, true);

		// The adapter is only attached for a type outside any resource and not connected to EA,
		// and only when a table is given to update.
		if (!EAResourceUtils.isEAConnectedElement(type) && type.eResource() == null && table != null) {
			type.eAdapters().add(new AddedToEAAdapter() {

				@Override
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					// The row is only updated after a valid id arrives, and true is returned only
					// when that update succeeded, which also clears the earlier broken-reference
					// report through reportFixedEAReferenceIfValid.
					if (IDs.isValidId(id) && elementGuid != null) {
						Map<String, Object> update = updateMap.apply(id);
						try {
							context.db.update(table, String.format("ea_guid='%s'", escapeSqlString(elementGuid)),
									update);
							reportFixedEAReferenceIfValid(context, true, elementGuid, featureForErrorReporting, false,
									true);
							return true;
						} catch (SQLException e) {
							String msg = String.format("Failed to update type reference %s of %s to: %s",
									featureForErrorReporting.getName(), UMLUtil.getQualifiedText(contextElement),
									update);
							EABridgeUMLActivator.log(msg, 2, e, false, true);
						}
					}
					return false;
				}
			});
		}

		return 0;
	}

	/**
	 * Reports the issue through SaveErrorHandler and records it under elementGuid so a later fix
	 * can recall it; nothing is recorded when the handler returns null, and a reported issue
	 * without a GUID throws IllegalArgumentException.
	 */
	protected static void reportBrokenEAReference(EAFactoryContext context, Element element, String elementGuid,
			EAObjectType elementType, Integer elementId, EStructuralFeature feature, String message, boolean isError) {
		ErrorHandler.EAUmlModelError issue = SaveErrorHandler.reportChangeIssue(null, element, elementGuid,
				elementType, elementId, feature, isError, message, context);
		if (issue == null)
			return;

		if (elementGuid == null)
			throw new IllegalArgumentException(
					"We cannot properly report a broken reference without a GUID! Make sure to pass a valid GUID!");

		@SuppressWarnings("unchecked")
		Map<String /* guid */, List<ErrorHandler.EAUmlModelError>> issues = (Map<String, List<ErrorHandler.EAUmlModelError>>) context
				.getData(BROKEN_REFERENCES_DATA);
		// The shared map is created on the first broken reference and kept in the context for
		// later calls.
		if (issues == null) {
			issues = new HashMap<>();
			context.addData(BROKEN_REFERENCES_DATA, issues);
		}

		MapUtils.addToListMap(issues, elementGuid, new ErrorHandler.EAUmlModelError[] { issue });
	}

	/**
	 * Keeps the recorded issues for guid in step with valid: an invalid reference is reported only
	 * if no issue is recorded yet, so it is not reported twice, and a valid one recalls and
	 * forgets all recorded issues. The result always equals valid.
	 */
	protected static boolean reportFixedEAReferenceIfValid(EAFactoryContext context, boolean valid, String guid,
			EStructuralFeature feature, boolean isConnector, boolean isError) {
		// The message is only needed when the reference is invalid; connectors get their own text
		// about missing ends.
		String msg = valid ? null
				: isConnector ? "Connector is not connected to two elements (required in EA models)"
						: "Reference target '" + feature.getName() + "' invalid";
		@SuppressWarnings("unchecked")
		Map<String, List<ErrorHandler.EAUmlModelError>> allIssues = (Map<String, List<ErrorHandler.EAUmlModelError>>) context
				.getData(BROKEN_REFERENCES_DATA);

		if (allIssues != null) { // we have issues...
			List<ErrorHandler.EAUmlModelError> issues = allIssues.get(guid);

			if (!valid) {
				if (issues == null || issues.isEmpty()) { // new issue instance
					// The element, type and id are looked up from the GUID because this method is
					// only given the GUID.
					Element element = (Element) context.getElementForGuid(guid);
					EAObjectType type = context.getObjectType(element);
					Integer id = context.getIdFor(element, type);
					reportBrokenEAReference(context, element, guid, type, id, feature, msg, isError);
				} // else issue already present
				return false;
			} else {
				if (issues != null) {
					// Recalling before removing the entry keeps the issues withdrawn from the
					// handler and from the shared map together.
					SaveErrorHandler.recallIssues(context, issues);
					allIssues.remove(guid);
					return true;
				}
			}
		} else { // no issues
			if (!valid) { // new issue instance
				Element element = (Element) context.getElementForGuid(guid);
				EAObjectType type = context.getObjectType(element);
				Integer id = context.getIdFor(element, type);
				reportBrokenEAReference(context, element, guid, type, id, feature, msg, isError);
				return false;
			} // else: valid - no issue and no previous issue
		}
		return true;
	}

}
