/*
 * Loads constraint rows for connectors by handing the constraint and table column sets to the
 * shared constraint loader, and marks rows whose connector is hidden.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorconstraintsRow;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;

import java.util.List;
import java.util.Map;

class EAConnectorConstraintsLoader extends AbstractConstraintLoader implements IConnectorconstraintsRow {

	public EAConnectorConstraintsLoader(EAFactoryContext context, List<CrossReference> crossReferences,
			HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds, CONSTRAINT_COLUMNS, TABLE_COLUMNS);
	}

	@Override
	protected boolean belongsToHiddenElement(Map<String, Object> row) {
		// The row's ConnectorID value is cast to Integer and checked in the hidden-ID registry; a
		// true result marks the row as belonging to a hidden connector.
		return hiddenIds.isHiddenConnector((Integer) row.get("ConnectorID"));
	}
}
