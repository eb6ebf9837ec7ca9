/*
 * Loads tagged values from t_taggedvalue for elements known only by GUID, namely parameters and
 * connectors, and attaches them as annotations or stereotype properties. setGuids must run before
 * loading: it stands in for the numeric-ID path, whose setIds, getObjectForId and getIdForObject
 * all throw. loadTags reads the whole table and keeps the rows whose ElementID is in either GUID
 * set. createModelFromData then resolves each row's element, sends association-end tags to the
 * matching end, and splits the stored value from its embedded notes.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.ITaggedvalueRow;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;

class EAParameterTagLoader extends AbstractEATagLoader implements ITaggedvalueRow {

	/**
	 * Stays null until setGuids runs, and loadTags uses that null to detect the missing call.
	 */
	private Set<String> parameterGuids;
	private Set<String> connectorGuids;

	EAParameterTagLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences, "t_taggedvalue", null, null, null, null, null, null);
	}
	
	/**
	 * Must be called before the load method is called with the guids of previously read parameters
	 */
	void setGuids(Set<String> parameterGuids, Set<String> connectorGuids) {
		this.parameterGuids = parameterGuids;
		this.connectorGuids = connectorGuids;
		// Calls the superclass version directly, because the override below throws; the superclass
		// gets an empty numeric ID list since these rows are matched by GUID.
		super.setIds(Collections.<Integer>emptyList());
	}

	@Override
	void setIds(List<Integer> ids) {
		throw new UnsupportedOperationException("Use setGuids instead");
	}
		
	@Override
	protected EObject getObjectForId(Integer id) {
		throw new UnsupportedOperationException("Must never be called because parameters don't have numeric IDs");
	}
	
	@Override
	protected Integer getIdForObject(EObject element) {
		throw new UnsupportedOperationException("Must never be called because parameters don't have numeric IDs");
	}

	@Override
	protected List<Map<String, Object>> loadTags() throws SQLException {
		if (parameterGuids == null) {
			throw new IllegalStateException("Guids must be set before!");
		}
		// If both sets are empty no row could match, so the table is not read at all.
		if (parameterGuids.isEmpty() && connectorGuids.isEmpty()) {
			return Collections.emptyList();
		}
		// No where clause is used, so every tagged value is fetched and then filtered in memory
		// against both GUID sets.
		List<Map<String, Object>> rows = context.db.select("t_taggedvalue", (String)null, TABLE_COLUMNS);
		rows.removeIf(row -> {
			String guid = (String)row.get("ElementID");
			if (!parameterGuids.contains(guid) && !connectorGuids.contains(guid)) {
				return true; // parameter was not loaded therefore don't try to load tags
			}
			return false;
		});
		return rows;
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		for (Map<String, Object> row : data) {
			String guid = (String)row.get("ElementID");
			try {
				// The TagValue column supplies the key, and the Notes column holds the value with
				// any notes appended to it.
				createTaggedValue(guid, row, "TagValue", "Notes");
			} catch (Exception e) {
				// The error for a single row is reported and the loop goes on with the remaining
				// rows.
				String msg = new StringBuilder("Failed to load tagged value with PropertyID = ").append(row.get("PropertyID")).append(" from ").append("t_taggedvalue").toString();
				LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			}
		}
	}
	
	private void createTaggedValue(String guid, Map<String, Object> row, String colKey, String colValue) {
		String key = (String)row.get(colKey);
		String valueAndNote = (String)row.get(colValue);
		// For example, "abc$ea_notes=hi" gives index 3, value "abc" and notes "hi". Text without
		// the marker becomes the whole value with null notes, and null text stays null.
		int separatorIndex = valueAndNote == null ? -1 : valueAndNote.indexOf("$ea_notes=");
		String value = separatorIndex >= 0? valueAndNote.substring(0, separatorIndex) : valueAndNote;
		String notes = separatorIndex >= 0? valueAndNote.substring(separatorIndex + "$ea_notes=".length()) : null;
		EObject element = getTaggedValueElement(guid, row, key, value);
		
		createAnnotationOrStereotypeProperty(element, key, value, notes, false);
	}
	
	/**
	 * Parameters keep their element. For a Connector or Association, BaseClass ASSOCIATION_SOURCE
	 * selects end 0 and ASSOCIATION_TARGET selects end 1, but only if that many ends exist.
	 * Otherwise the element found by GUID is returned unchanged.
	 */
	public EObject getTaggedValueElement (String guid, Map<String, Object> row, String key, String value) {
		EObject element = context.getElementForGuid(guid);
		if(element instanceof Parameter) {
			// leave as is
		} else if (element instanceof Connector) {
			EList<ConnectorEnd> ends = ((Connector)element).getEnds();

			if ("ASSOCIATION_SOURCE".equals(row.get("BaseClass")) && ends.size() >= 1) {
				element = ends.get(0);
			} else if ("ASSOCIATION_TARGET".equals(row.get("BaseClass")) && ends.size() >= 2) {
				element = ends.get(1);
			}
		} else if (element instanceof Association) {
			EList<Property> memberEnds = ((Association)element).getMemberEnds();
			if ("ASSOCIATION_SOURCE".equals(row.get("BaseClass")) && memberEnds.size() >= 1) {
				element = memberEnds.get(0);
			} else if ("ASSOCIATION_TARGET".equals(row.get("BaseClass")) && memberEnds.size() >= 2) {
				element = memberEnds.get(1);
			}
		}
		
		return element;
	}
}
