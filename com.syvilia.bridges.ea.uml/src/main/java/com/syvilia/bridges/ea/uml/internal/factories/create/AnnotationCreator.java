package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAnnotationEAAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipChanger;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.TaggedValueGuidCreator;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;

/**
 * Creator class to create tagged values for all the different
 * {@link EModelElement#getEAnnotations()}s.
 */
public class AnnotationCreator extends AbstractCreator {

	/**
	 * Use this constant instead of <code>null</code> for the <code>value</code>
	 * parameter of
	 * {@link #insertTaggedValue(EAFactoryContext, Element, String, String, String, String)}
	 * if you want to update the notes but not change the tagged value itself.
	 */
	public static final String ONLY_UPDATE = new String();

	/**
	 * Set of {@link EAnnotation#getSource()} values that should be ignored.
	 */
	private static final Set<String> IGNORED_ANNOTATION_SOURCE_URIS = new HashSet<>(Arrays.asList(
			"http://com.syvilia.bridges.ea.uml/LoadInfo", //$NON-NLS-1$
			"http://www.eclipse.org/uml2/2.0.0/UML")); //$NON-NLS-1$

	private static final String TAGGED_VALUE_EXTENDED_COLUMNS_OPTION = "The database schema can be changed to hold larger tagged values, if you have the 'Development Tools' feature installed:\n" //$NON-NLS-1$
			+ "Right-click the eap-file and select 'SYVILIA EA-Bridge' - 'Change Tagged Value Length Limit'"; //$NON-NLS-1$

	/**
	 * Insert a tagged value <code>(key, value)</code> for the given
	 * <code>annotation</code>.
	 * 
	 * @see #insertOrUpdateTaggedValue(EAFactoryContext, EAnnotation, String,
	 *      String, boolean)
	 */
	public static void insertTaggedValue(EAFactoryContext context, EAnnotation annotation, String key, String value) {
		// false means insert: with duplicate keys enabled, a new row is always added.
		insertOrUpdateTaggedValue(context, annotation, key, value, false);
	}

	/**
	 * Update or insert the tagged value <code>(key, value)</code> to the given
	 * <code>annotation</code>. If the given tagged value already exists in
	 * database, it is replaced with the given input.
	 * 
	 * @see #insertOrUpdateTaggedValue(EAFactoryContext, EAnnotation, String,
	 *      String, boolean)
	 */
	public static void updateTaggedValue(EAFactoryContext context, EAnnotation annotation, String key, String value) {
		// true means update: an existing row with this key is replaced rather than duplicated.
		insertOrUpdateTaggedValue(context, annotation, key, value, true);
	}

	/**
	 * Creates or updates a tagged value on the container element of the given
	 * <code>annotation</code>. Annotations with an ignored source are skipped.
	 * For tagged value notes annotations, only the notes of the tagged value
	 * are updated.
	 * 
	 * @param annotation
	 *            The annotation whose container holds the tagged value.
	 * @param key
	 *            The tagged value key; nothing is done if it is
	 *            <code>null</code> or empty.
	 * @param value
	 *            The tagged value value, may be <code>null</code> or empty.
	 * @param updateOrDelete
	 *            <code>true</code> to update existing tagged values,
	 *            <code>false</code> to insert.
	 */
	private static void insertOrUpdateTaggedValue(EAFactoryContext context, EAnnotation annotation, String key,
			String value, boolean updateOrDelete) {
		if (EAFactoryHelper.nullOrEmpty(key)) {
			// this is probably a validation error, ignore it
			return;
		} else if (IGNORED_ANNOTATION_SOURCE_URIS.contains(annotation.getSource())) {
			return;
		}
		Element element = (Element) annotation.eContainer();

		// For a notes annotation, the detail value becomes the notes of the tagged value with the
		// same key. ONLY_UPDATE keeps that tagged value's own value.
		if ("http://com.syvilia.bridges.ea.uml/TaggedValueNotes".equals(annotation.getSource())) { //$NON-NLS-1$
			// The extension manager must be present in the context under DATA_KEY; it is cast and
			// used without a null check.
			EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
			if (extensionManager.isLoadTaggedValueNotes()) {
				// this is an EA tagged value for notes! Need to update the EA
				// element with the new notes; do
				insertOrUpdateTaggedValue(context, element, key, ONLY_UPDATE, null, value, true);
			} else {
				// With notes loading off, the change is only reported and nothing is written.
				SaveErrorHandler.reportSaveIssue(null, element,
						EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, true,
						"Tagged values notes are disabled.", //$NON-NLS-1$
						context);
			}
		} else {
			boolean deleteTaggedValue = value == null || value.isEmpty();
			// keep existing notes unless the value is removed
			String note = deleteTaggedValue ? null : ONLY_UPDATE;
			// An empty or null value counts as a delete. It always takes the update path, and null
			// notes clear the notes. Otherwise ONLY_UPDATE keeps the existing notes.
			insertOrUpdateTaggedValue(context, element, key, value, null, note, updateOrDelete || deleteTaggedValue);
		}

	}

	/**
	 * This function can be used to insert the tagged values for the different
	 * <code>element</code>s. Based on the <code>element</code> the
	 * corresponding <code>Object_Type</code> is calculated and an insert or
	 * update is built to set the (key,value) to the database.
	 * 
	 * @param context
	 *            The factory context to resolve guids of elements.
	 * @param element
	 *            The element holds the tagged value.
	 * @param key
	 *            The tagged value key, shall not be <code>null</code> or empty.
	 * @param value
	 *            The tagged value value, may be <code>null</code> or empty.
	 * @param tagGuid
	 *            The EA-guid of the tag, may be <code>null</code>.
	 * @param notes
	 *            Optional notes for the tagged value, may be <code>null</code>.
	 */
	public static void insertTaggedValue(EAFactoryContext context, Element element, String key, String value,
			String tagGuid, String notes) {
		insertOrUpdateTaggedValue(context, element, key, value, tagGuid, notes, false);
	}

	private static void insertOrUpdateTaggedValue(EAFactoryContext context, Element element, String key, String value,
			String tagGuid, String notes, boolean updateOrDelete) {
		// Parameters, association ends and connector ends go to t_taggedvalue with a BaseClass
		// marker. All other elements use their specific tag table.
		if (element instanceof Parameter) {
			// need to use special extra table
			insertGenericTaggedValue(context, element, key, value, notes, tagGuid, "OPERATION_PARAMETER", //$NON-NLS-1$
					updateOrDelete);
		} else if (element instanceof Property && ((Property) element).getAssociation() != null) {
			// need to use special extra table
			int index = ((Property) element).getAssociation().getMembers().indexOf(element);
			// An association end that is not among the members has index -1, and nothing is
			// written.
			if (index >= 0) {
				// if this is the source property it is the first member!
				String baseClass = index == 0 ? "ASSOCIATION_SOURCE" : "ASSOCIATION_TARGET"; //$NON-NLS-1$ //$NON-NLS-2$
				insertGenericTaggedValue(context, ((Property) element).getAssociation(), key, value, notes, tagGuid,
						baseClass, updateOrDelete);
			}
		} else if (element instanceof ConnectorEnd) {
			// need to use special extra table
			RelationshipChanger.EAConnectorEnd end = RelationshipChanger.EAConnectorEnd.get((ConnectorEnd) element);
			// Every end that is not START is stored as the target. The row is attached to the
			// owner of the end, not to the end itself.
			String baseClass = end == RelationshipChanger.EAConnectorEnd.START ? "ASSOCIATION_SOURCE" //$NON-NLS-1$
					: "ASSOCIATION_TARGET"; //$NON-NLS-1$
			insertGenericTaggedValue(context, element.getOwner(), key, value, notes, tagGuid, baseClass,
					updateOrDelete);
		} else {
			insertSpecificTaggedValue(context, element, key, value, tagGuid, notes, updateOrDelete);
		}
	}

	/**
	 * This function inserts a row to <code>t_taggedvalue</code> with the
	 * header information of <code>element</code> to set
	 * <code>(key, value, notes)</code>. Value and notes are stored together in
	 * the <code>Notes</code> column.
	 * <p>
	 * This function also handles the different insert and update scenarios.
	 * </p>
	 */
	private static void insertGenericTaggedValue(EAFactoryContext context, Element element, String key, String value,
			String notes, String tagGuid, String baseClass, boolean updateOrDelete) {
		String guid = context.getGuidForElement(element);
		if (guid == null) {
			// Without a guid no row can be addressed, so the save fails with an unchecked
			// exception.
			throw new RuntimeException("Could not get guid from context for: " + element); //$NON-NLS-1$
		}

		String table = "t_taggedvalue"; //$NON-NLS-1$

		// Treat empty value as empty string
		String newValue = value == ONLY_UPDATE || !EAFactoryHelper.nullOrEmpty(value) ? value : ""; //$NON-NLS-1$

		// Builds the combined column text. For v "abc" and notes "n" it gives "abc$ea_notes=n". A
		// null v with notes "n" gives "$ea_notes=n".
		Function<String, String> valueWithNotes = v -> {
			return EAFactoryHelper.nullOrEmpty(notes) ? v
					: ((v == null ? "" : v) + "$ea_notes=" + notes); //$NON-NLS-1$ //$NON-NLS-2$
		};
		if (!updateOrDelete) {
			// With duplicate keys enabled, a plain insert never looks up existing rows. It always
			// adds a new row, even if the same key already exists on the element.
			EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
			if (extensionManager.isLoadDuplicateTaggedValueKeys()) {
				// force insert a new value
				InsertionMap insertionMap = new InsertionMap(null, tagGuid, "PropertyID", null, context); //$NON-NLS-1$
				insertionMap.putString("TagValue", key); //$NON-NLS-1$
				insertionMap.putString("ElementID", guid); // Element ID for Elements //$NON-NLS-1$
				insertionMap.putString("BaseClass", baseClass); //$NON-NLS-1$
				insertionMap.putString("Notes", valueWithNotes.apply(newValue)); //$NON-NLS-1$
				performCustomInsert(context, table, null, insertionMap);
				return;
			}
		}

		// Single quotes in the key are doubled for the SQL literal. The key is compared with '='
		// only for the HXTT JET driver and with LIKE otherwise.
		try {
			// choose the comparison operator depending on the database driver
			String comparator = "HXTT JET database driver".equals(context.db.getCurrentDriver()) ? "=" : " LIKE "; //$NON-NLS-1$ //$NON-NLS-2$
			// NEED to select of table to get the primary key which is the row
			// to be updated.
			String where = String.format("%s='%s' AND %s%s'%s' AND %s='%s'", "ElementID", guid, "TagValue", comparator, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					key.replace("'", "''"), "BaseClass", baseClass); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			List<Map<String, Object>> rows = context.db.selectOrdered(table, where, new String[] { "PropertyID" }, //$NON-NLS-1$
					new String[] { "PropertyID", "Notes" }); //$NON-NLS-1$ //$NON-NLS-2$
			// When there are no rows, the empty map yields a null propertyId, which selects the
			// insert path below. If there are several rows, only the one with the lowest
			// PropertyID is used.
			Map<String, Object> row = rows.isEmpty() ? Collections.emptyMap() : rows.get(0);

			String propertyId = (String) row.get("PropertyID"); //$NON-NLS-1$

			String existingValueWithNote = (String) row.get("Notes"); //$NON-NLS-1$
			// get old notes or value if there is any...
			int separatorIndex = existingValueWithNote == null ? -1
					: existingValueWithNote.indexOf("$ea_notes="); //$NON-NLS-1$
			// This is the reverse of valueWithNotes. "abc$ea_notes=n" splits into value "abc" and
			// notes "n". Text without the separator is all value, with null notes.
			String existingValue = separatorIndex >= 0 ? existingValueWithNote.substring(0, separatorIndex)
					: existingValueWithNote;

			String existingNotes = separatorIndex >= 0
					? existingValueWithNote.substring(separatorIndex + "$ea_notes=".length()) : null; //$NON-NLS-1$

			// nothing must be done if the record exists with equal value,
			// notes and stereotype
			boolean belongsToSameStereotype = TaggedValueGuidCreator.belongsToSameStereotype(propertyId, tagGuid);

			boolean equalValue = Objects.equals(newValue, existingValue);
			boolean equalNotes = Objects.equals(notes, existingNotes);

			// ONLY_UPDATE is compared by identity: it is its own String instance, so an empty
			// string passed in by a caller never counts as ONLY_UPDATE. The early return needs an
			// existing row, an equal or kept value, equal or kept notes, and a tagGuid that is
			// null or from the same stereotype.
			if (propertyId != null && (equalValue || newValue == ONLY_UPDATE) && (equalNotes || notes == ONLY_UPDATE)
					&& (tagGuid == null || belongsToSameStereotype)) {
				return; // avoid unnecessary update
			}

			String newValueWithNotes;
			// This table keeps value and notes together in one Notes column, so any change
			// rewrites both. A new value is wrapped with the given notes. A notes-only change
			// re-wraps the existing value. Otherwise null means no Notes change.
			if (newValue != ONLY_UPDATE && !equalValue) {
				newValueWithNotes = valueWithNotes.apply(newValue);
			} else if (notes != ONLY_UPDATE && !equalNotes) {
				// only do something if the notes were changed and we shall not
				// change the original value
				newValueWithNotes = valueWithNotes.apply(existingValue);
			} else {
				newValueWithNotes = null;
			}

			if (propertyId == null) {
				// PropertyId wasn't found - Object does not yet exist -
				// CREATE!
				InsertionMap insertionMap = new InsertionMap(null, tagGuid, "PropertyID", null, context); //$NON-NLS-1$
				insertionMap.putString("TagValue", key); //$NON-NLS-1$
				insertionMap.putString("ElementID", guid); // Element ID for Elements //$NON-NLS-1$
				insertionMap.putString("BaseClass", baseClass); //$NON-NLS-1$
				insertionMap.putString("Notes", newValueWithNotes); //$NON-NLS-1$
				performCustomInsert(context, table, null, insertionMap);
			} else {
				// Just update the existing record; the PropertyID is replaced
				// by the tag guid if it belongs to another stereotype.

				UpdateMap updateMap = new UpdateMap(null);
				// PropertyID carries the tag guid in this table, so a tag from another stereotype
				// swaps the row's PropertyID.
				if (tagGuid != null && !belongsToSameStereotype) {
					updateMap.putString("PropertyID", tagGuid); //$NON-NLS-1$
				}
				if (newValueWithNotes != null) {
					updateMap.putString("Notes", newValueWithNotes); //$NON-NLS-1$
				}
				if (!updateMap.map().isEmpty()) {
					// The row is matched by the old propertyId, so it is still found when the same
					// update replaces PropertyID with tagGuid.
					performUpdate(context, table, "PropertyID='" + propertyId + "'", updateMap); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SaveErrorHandler.reportSaveIssue(null, element, EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, true,
					"Could not save tagged value '" + key + "': " + e.getMessage(), context); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Inserts a value into the specific table for tagged values, like
	 * <code>t_attributetag</code>, <code>t_operationtag</code>, ..
	 * 
	 * @param context
	 *            Factory context.
	 * @param element
	 *            Element to get the ID and the table from.
	 * @param key
	 *            the <code>key</code> becomes the <code>Property</code>
	 * @param value
	 *            the <code>value</code> becomes the <code>VALUE</code>
	 * @param tagGuid
	 *            The value which will be set in the
	 *            <code>ea_guid</code> column.
	 * @param notes
	 *            the <code>notes</code> becomes the <code>NOTES</code>.
	 * @param updateOrDelete
	 *            <code>true</code> to update existing tagged values,
	 *            <code>false</code> to insert.
	 */
	private static void insertSpecificTaggedValue(EAFactoryContext context, Element element, String key, String value,
			String tagGuid, String notes, boolean updateOrDelete) {
		// figure out insertion or update table and the owner ID
		Integer elementId = TaggedValueHelper.getElementIdForTaggedValueElement(context, element);
		if (elementId == null) {
			// Without an owner ID nothing is written; the call only prints a line and returns.
			System.out.println("AnnotationCreator.insertGenericTaggedValue() " //$NON-NLS-1$
					+ "cannot insert anything here because element ID is unknown..."); //$NON-NLS-1$
			return;
		}
		String table = TaggedValueHelper.getTableForTaggedValueElement(element);
		insertTaggedValue(context, element, key, value, tagGuid, notes, elementId, table, updateOrDelete);
	}

	/**
	 * This function inserts a tagged value to the given <code>table</code>.
	 * 
	 * @param context
	 *            Factory context.
	 * @param element
	 *            EMF element.
	 * @param key
	 *            Tagged value key, may not be <code>null</code>.
	 * @param value
	 *            Tagged Value value; <code>null</code> or empty is stored as a
	 *            single space, {@link #ONLY_UPDATE} keeps the existing value.
	 * @param tagGuid
	 *            The value which will be set in the <code>ea_guid</code>
	 *            column.
	 * @param notes
	 *            Tagged value Notes, may be <code>null</code>;
	 *            {@link #ONLY_UPDATE} keeps the existing notes.
	 * @param elementId
	 *            EA identifier for the tagged value owner.
	 * @param table
	 *            Tagged values table name.
	 * @param updateOrDelete
	 *            <code>true</code> to update existing tagged values,
	 *            <code>false</code> to insert.
	 */
	public static void insertTaggedValue(EAFactoryContext context, Element element, String key, String value,
			String tagGuid, String notes, Integer elementId, String table, boolean updateOrDelete) {
		// t_objectproperties names its owner column Object_ID. All other tag tables use ElementID.
		String idColumn = "t_objectproperties".equals(table) ? "Object_ID" : "ElementID"; // check which table to use //$NON-NLS-1$ //$NON-NLS-2$

		String newValue;

		// Treat empty value as a single space
		if (value == ONLY_UPDATE || !EAFactoryHelper.nullOrEmpty(value)) {
			// ONLY_UPDATE is empty, so only real values longer than 255 characters reach the
			// column check.
			if (value.length() > 255) {
				newValue = checkAndReportColumnType(context, element, table, key, value);
			} else {
				newValue = value;
			}
		} else {
			// The specific tables store an empty or null value as a single space. The generic
			// table uses an empty string. A stored " " then compares equal on the next save and
			// causes no update.
			newValue = " "; //$NON-NLS-1$
		}
		if (!updateOrDelete) {
			EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
			// Same forced insert as for the generic table. NOTES is only set when non-empty, so
			// ONLY_UPDATE notes are not written.
			if (extensionManager.isLoadDuplicateTaggedValueKeys()) {
				// force insert a new value
				InsertionMap map = new InsertionMap(null, tagGuid, null, context);
				map.putString("VALUE", newValue); //$NON-NLS-1$
				if (notes != null && notes.length() > 0) {
					map.putString("NOTES", notes); //$NON-NLS-1$
				}
				map.putString("Property", key); //$NON-NLS-1$
				map.putInteger(idColumn, elementId);
				performCustomInsert(context, table, null, map);
				return;
			}
		}

		try {
			// NEED to select of table to get the primary key which is the row
			// to be updated.
			String where = String.format("%s=%d AND %s='%s'", idColumn, elementId, "Property", //$NON-NLS-1$ //$NON-NLS-2$
					key.replace("'", "''")); //$NON-NLS-1$ //$NON-NLS-2$
			List<Map<String, Object>> rows = context.db.selectOrdered(table, where, new String[] { "PropertyID" }, //$NON-NLS-1$
					new String[] { "PropertyID", "VALUE", "NOTES", "ea_guid" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Map<String, Object> row = rows.isEmpty() ? Collections.emptyMap() : rows.get(0);

			Integer propertyId = (Integer) row.get("PropertyID"); //$NON-NLS-1$
			String propertyGuid = (String) row.get("ea_guid"); //$NON-NLS-1$

			String existingValue = (String) row.get("VALUE"); //$NON-NLS-1$
			String existingNotes = (String) row.get("NOTES"); //$NON-NLS-1$
			// nothing must be done if the record exists with equal value,
			// notes and stereotype
			boolean belongsToSameStereotype = TaggedValueGuidCreator.belongsToSameStereotype(propertyGuid, tagGuid);

			boolean equalValue = Objects.equals(newValue, existingValue);
			boolean equalNotes = Objects.equals(notes, existingNotes);

			// Same skip rule as in the generic table. Here value, notes and guid are separate
			// columns, so each is compared and updated on its own.
			if (propertyId != null && //
					(notes == ONLY_UPDATE || equalNotes) && (newValue == ONLY_UPDATE || equalValue)
					&& (tagGuid == null || belongsToSameStereotype)) {
				return; // avoid unnecessary update
			}

			UpdateMap updateMap = new UpdateMap(null);
			if (newValue != ONLY_UPDATE && !equalValue) {
				updateMap.putString("VALUE", newValue); //$NON-NLS-1$
			}
			if (notes != ONLY_UPDATE && !equalNotes) {
				updateMap.putString("NOTES", notes); //$NON-NLS-1$
			}
			if (tagGuid != null && !belongsToSameStereotype) {
				updateMap.putString("ea_guid", tagGuid); //$NON-NLS-1$
			}
			if (propertyId == null) {
				// Object does not yet exist in Database,
				// CREATE!
				updateMap.putString("Property", key); // key/name //$NON-NLS-1$
				updateMap.putInteger(idColumn, elementId); // parent/owner id
				// The insert is built from the update map, so only the changed fields plus key and
				// owner are written. With ONLY_UPDATE as value, no VALUE column is set on insert.
				performCustomInsert(context, table, null, new InsertionMap(updateMap, context));

			} else if (!updateMap.map().isEmpty()) {
				// Just update the existing record

				performUpdate(context, table, "PropertyID=" + propertyId, updateMap); //$NON-NLS-1$
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SaveErrorHandler.reportSaveIssue(null, element, EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, true,
					"Could not save tagged value '" + key + "': " + e.getMessage(), context); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String checkAndReportColumnType(EAFactoryContext context, Element element, String table, String key,
			String value) {
		// A TEXT column takes the value as is. Only other column types are checked for cropping.
		String columnType = ((IDatabaseControl) context.db).getColumnType(table, "VALUE"); //$NON-NLS-1$
		if (!"TEXT".equalsIgnoreCase(columnType)) { //$NON-NLS-1$
			boolean isExtendedColumn = "LONGVARCHAR".equalsIgnoreCase(columnType); //$NON-NLS-1$
			boolean isExtendableColumn = "t_attributetag".equals(table) //$NON-NLS-1$
					|| "t_operationtag".equals(table) //$NON-NLS-1$
					|| "t_connectortag".equals(table); //$NON-NLS-1$
			// An extended LONGVARCHAR column keeps up to 65535 characters. A value of 70000
			// characters is cut to its first 65535 and reported.
			if (value.length() > 65535 && isExtendedColumn) {
				String msg = "Column '" + table + ".Value' is already extended to 4095 characters but the given value for key '" //$NON-NLS-1$ //$NON-NLS-2$
						+ key + "' has " + value.length() + " characters; the value will be cropped to 4095 characters."; //$NON-NLS-1$ //$NON-NLS-2$
				SaveErrorHandler.reportSaveIssue(null, element, EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
						false, msg, context);
				return value.substring(0, 65535);
			} else if (!isExtendedColumn) {
				String msg = "Column '" + table + ".Value' is limited to 255 characters but the given value for key '" //$NON-NLS-1$ //$NON-NLS-2$
						+ key + "' has " + value.length() + " characters; value will be cropped to 255 characters. "; //$NON-NLS-1$ //$NON-NLS-2$
				if (isExtendableColumn) {
					msg += TAGGED_VALUE_EXTENDED_COLUMNS_OPTION;
				}
				SaveErrorHandler.reportSaveIssue(null, element, EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS,
						false, msg, context);
				return value.substring(0, 255);
			}
		}
		return value;
	}

	/**
	 * Creates an {@link EAnnotation} with the tagged value source if not
	 * already present. In case the <code>eaAnnotation</code> exists but has no
	 * adapter yet, the adapter is registered and its tagged values are
	 * inserted.
	 * 
	 * @param context
	 *            The current factory context to get more information from.
	 * @param element
	 *            The <code>element</code> to add the <code>EAnnotation</code> to.
	 * @param eaAnnotation
	 *            Optional existing <code>EAnnotation</code>. If this is
	 *            <code>null</code>, a new annotation is created.
	 * @return the tagged value <code>EAnnotation</code> as described.
	 */
	public static EAnnotation createEAnnotation(EAFactoryContext context, EModelElement element,
			EAnnotation eaAnnotation) {
		// check if annotation exists
		if (eaAnnotation == null) {
			// nope, create
			eaAnnotation = EcoreFactory.eINSTANCE.createEAnnotation();
			element.getEAnnotations().add(eaAnnotation);
			eaAnnotation.eAdapters().add(new EAnnotationEAAdapter(context, eaAnnotation));
		} else if (!hasAnnotationAdapter(eaAnnotation)) {
			// annotation exists but without adapter, need to register adapter
			eaAnnotation.eAdapters().add(new EAnnotationEAAdapter(context, eaAnnotation));
			// Register already present tagged values
			for (Map.Entry<String, String> pair : eaAnnotation.getDetails().entrySet()) {
				// Details added before the adapter existed were never saved, so they are written
				// now.
				insertTaggedValue(context, eaAnnotation, pair.getKey(), pair.getValue());
			}
		}
		String sourceUri = eaAnnotation.getSource();
		// Any source other than tagged value, tagged value notes or an ignored source is replaced
		// with the tagged value source. Ignored sources keep their own.
		if (!"http://com.syvilia.bridges.ea.uml/TaggedValue".equals(sourceUri) //$NON-NLS-1$
				&& !"http://com.syvilia.bridges.ea.uml/TaggedValueNotes".equals(sourceUri) //$NON-NLS-1$
				&& !IGNORED_ANNOTATION_SOURCE_URIS.contains(sourceUri)) {
			eaAnnotation.setSource("http://com.syvilia.bridges.ea.uml/TaggedValue"); //$NON-NLS-1$
		}
		return eaAnnotation;
	}

	/**
	 * The check is by type, so a second EAnnotationEAAdapter is never registered on the same
	 * annotation.
	 */
	private static boolean hasAnnotationAdapter(EAnnotation eaAnnotation) {
		for (Adapter adapter : eaAnnotation.eAdapters()) {
			if (adapter instanceof EAnnotationEAAdapter) {
				return true;
			}
		}
		return false;
	}

}
