/*
 * Loads EA attribute rows for a given set of element IDs and turns them into UML Properties or
 * EnumerationLiterals owned by parent elements already known to the context. setElementIds must be
 * called first. loadDataFromDatabase then queries the attribute table ordered by Pos, records the
 * IDs and GUIDs of the loaded rows for getAttributeIds and getAttributeGuids, and registers
 * attributes of hidden elements with hiddenIds. createModelFromData builds one model object per
 * row, registers it with the context and queues its type as a CrossReference. Properties given
 * such a type reference are collected in typedAttributes.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AttributeOwner;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

class EAAttributeLoader extends AbstractEALoaderWithHash  implements IAttributeRow {
	
	/**
	 * Null until setElementIds; loading before that throws IllegalStateException.
	 */
	private List<Integer> elementIds;
	/**
	 * Empty until a load succeeds, then replaced by a list aligned index by index with
	 * attributeGuids and the loaded rows.
	 */
	private List<Integer> attributeIds = Collections.emptyList();
	private List<String> attributeGuids = Collections.emptyList();
	
	/**
	 * Holds properties that received a type cross reference, except those typed by name as "void".
	 */
	private final Set<Property> typedAttributes = new HashSet<>();
	
	
	EAAttributeLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}
	
	
	// PRECONDITION
	void setElementIds(List<Integer> elementIds) {
		this.elementIds = elementIds;
	}
	
	// POSTCONDITION
	List<Integer> getAttributeIds() {
		return attributeIds;
	}
	
	// POSTCONDITION
	List<String> getAttributeGuids() {
		return attributeGuids;
	}
	
	
	@Override
	protected List<Map<String,Object>> loadDataFromDatabase() {
		if (elementIds == null) throw new IllegalStateException("Element IDs must be set first");
		try {
			List<Map<String,Object>> data = loadAttributeData();
			final List<Map<String,Object>>
				hiddenData = loadHiddenAttributeData();
			
			// Sized to the row count; both lists keep the rows' Pos order.
			attributeIds = new ArrayList<>(data.size());
			attributeGuids = new ArrayList<>(data.size());
			for (Map<String,Object> row : data) {
				Integer id = (Integer) row.get("ID");
				String guid = (String) row.get("ea_guid");
				attributeIds.add(id);
				attributeGuids.add(guid);
			}
			// Hidden rows never become model objects; only their ID, GUID and owning element ID
			// are recorded.
			for (Map<String,Object> row : hiddenData) {
				Integer id = (Integer) row.get("ID");
				Integer elementId = (Integer) row.get("Object_ID"); 
				String guid = (String) row.get("ea_guid");
				hiddenIds.addHiddenAttribute(id, guid, elementId);
			}
			
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			final String msg = "Loading attribute data from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
		return Collections.emptyList();
	}
	
	private List<Map<String,Object>> loadAttributeData() throws SQLException {
		// An empty ID list returns no rows rather than building an empty IN clause.
		if (elementIds.isEmpty()) {
			return Collections.emptyList();
		}
		// attributes are loaded ordered by Pos
		try {
			// For element IDs 3 and 7 this gives "Object_ID IN (3,7)".
			String where = "Object_ID IN (" + JoinStr.join(",", elementIds) + ")";
			List<Map<String,Object>> rows = context.db.selectOrdered("t_attribute", where, new String[] {"Pos"}, TABLE_COLUMNS);
			return rows;
		} catch (SQLException e) {
			// If the database rejects the IN list as too complex, the whole table is read in Pos
			// order and filtered in memory, keeping the order; any other SQLException reaches
			// loadDataFromDatabase, which reports it and returns an empty list.
			if (context.db.isSqlExceptionTooComplexQuery(e)) {
				List<Map<String,Object>> rows = context.db.selectOrdered("t_attribute", null, new String[] {"Pos"}, TABLE_COLUMNS);
				rows.removeIf(row -> !elementIds.contains(row.get("Object_ID")));
				return rows;
			}
			throw e;
		}
		
	}
	
	private List<Map<String,Object>> loadHiddenAttributeData() throws SQLException {
		Set<Integer> hiddenElementIds = hiddenIds.getHiddenElementIds();
		// No hidden elements means no query at all.
		if (hiddenElementIds.isEmpty()) return Collections.emptyList();
		IDatabaseAccess.Where where = new IDatabaseAccess.Where("Object_ID IN (%s)", hiddenElementIds, ",");
		return context.db.select("t_attribute", where, new String[]{"ID", "Object_ID", "ea_guid"});
	}
	
	
	
	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			for (Map<String, Object> row : data) {
				// A failing row is reported with its ID, and the loop goes on with the next one.
				try {
					createAttribute(row);
				}
				catch (Exception e) {
					final String msg = "Failed to create attribute with ID " + row.get("ID");
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			final String msg = "Creating attributes aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}
	
	private void createAttribute(Map<String,Object> row) {
		Integer id = (Integer) row.get("ID");
		Integer parentId = (Integer) row.get("Object_ID");
		EObject parent = context.getElementForId(parentId);
		// Rows whose parent element is unknown to the context are skipped without a report.
		if (parent == null) return;
		String style = (String) row.get("StyleEx");
		// The literal flag comes only from the StyleEx text containing "IsLiteral=1;".
		boolean isLiteral = style != null && style.contains("IsLiteral=1;");
		// Enumerations are checked first: flagged rows become literals and the rest become
		// properties; any other AttributeOwner gets a property even for a flagged row.
		if (parent instanceof Enumeration) {
			if (isLiteral) {
				final EnumerationLiteral literal = createEnumerationLiteral(row);
				((Enumeration)parent).getOwnedLiterals().add(literal);
			}
			else {
				final Property attribute = createProperty((NamedElement)parent, row);
				((AttributeOwner)parent).getOwnedAttributes().add(attribute);
			}
		}
		else if (parent instanceof AttributeOwner) {
			final Property attribute = createProperty((NamedElement)parent, row);
			((AttributeOwner)parent).getOwnedAttributes().add(attribute);
		}
		else if (!isAttributeToIgnore(row, parent)) {
			if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("EAAttributeLoader.createAttribute()"
						+ " unhandled attribute (id=" + id + ")"
						+ " parent: " + parent);
			}
		}
	}
	
	private boolean isAttributeToIgnore(Map<String,Object> row, EObject parent) {
		if (parent instanceof ElementImport) {
			return true;
		}
		return false;
	}
	
	
	private EnumerationLiteral createEnumerationLiteral(final Map<String,Object> row) {
		EnumerationLiteral it = initNamedElement(UMLFactory.eINSTANCE.createEnumerationLiteral(),
				(String) row.get("Name"),
				(String) row.get("Scope"),
				(String) row.get("Notes"),
				true);
		
		// The row key carries the quotes of the quoted Default column name.
		final String defaultValue = (String) row.get("\"Default\"");
		if (defaultValue != null && !defaultValue.isEmpty()) {
			LiteralString value = UMLFactory.eINSTANCE.createLiteralString();
			value.setValue(defaultValue);
			it.setSpecification(value);
		}
		
		Integer id = (Integer) row.get("ID");
		String guid = (String) row.get("ea_guid");
		// Registered under the row's ID and GUID like properties, so later lookups find literals
		// too.
		context.addAttribute(it, id, guid);
		
		return it;
	}
	
	private Property createProperty(final NamedElement parent, final Map<String,Object> row) {
		Property it = initNamedElement(UMLFactory.eINSTANCE.createProperty(),
				(String) row.get("Name"),
				(String) row.get("Scope"),
				(String) row.get("Notes"),
				true);
		
		it.setIsStatic(EAFactoryHelper.convertBooleanFlag(row.get("IsStatic")));
		it.setIsReadOnly(EAFactoryHelper.convertBooleanFlag(row.get("Const")));
		it.setIsOrdered(EAFactoryHelper.convertBooleanFlag(row.get("IsOrdered")));
		it.setIsDerived(EAFactoryHelper.convertBooleanFlag(row.get("Derived")));
		// A missing value or 0 makes the property unique; any other number allows duplicates.
		final Integer allowDuplicates = (Integer) row.get("AllowDuplicates");
		it.setIsUnique(allowDuplicates == null || allowDuplicates.intValue() == 0);
		
		it.setAggregation(EAFactoryHelper.convertAggregationKind(row.get("Containment")));
		
		final String defaultValue = (String) row.get("\"Default\"");
		if (defaultValue != null && !defaultValue.isEmpty()) {
			it.setDefault(defaultValue);
		}
		
		EABounds.apply(context, it, row.get("LowerBound"), row.get("UpperBound"));
		
		final String type = (String) row.get("Type");
		final String classifier = (String) row.get("Classifier");
		// The parent's EA language goes into the cross reference; the cast needs the parent's
		// adapter to be an AbstractEAElementAdapter.
		final String eaLang = ((AbstractEAElementAdapter)adapt(parent)).getEALang();
		// An optionally negative integer other than "0", such as "42", points to element 42, with
		// the type name kept alongside; "0" or non-numeric text falls back to a reference by type
		// name alone.
		if (!EAFactoryHelper.nullOrEmpty(classifier) && !String.valueOf(0).equals(classifier)
				&& classifier.matches("\\-?\\d+")) { // classifier may be non-numeric
			Integer id = Integer.valueOf(classifier);
			addXref(new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, type, EAObjectType.ELEMENT, id, type, eaLang));
			typedAttributes.add(it);
		}
		else if (!EAFactoryHelper.nullOrEmpty(type)) {
			addXref(new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, null, type, eaLang));
			if (!"void".equals(type)) typedAttributes.add(it);
		}
		
		// Registration happens after the cross references are queued, under the row's ID and GUID.
		Integer id = (Integer) row.get("ID");
		String guid = (String) row.get("ea_guid");
		context.addAttribute(it, id, guid);
		
		return it;
	}
	
	
}
