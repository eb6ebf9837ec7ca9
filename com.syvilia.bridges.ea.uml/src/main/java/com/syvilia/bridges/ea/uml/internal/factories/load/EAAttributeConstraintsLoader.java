/*
 * Loads attribute constraint rows through AbstractConstraintLoader, using the column sets from
 * IAttributeconstraintsRow, and treats a row as hidden when its Object_ID belongs to a hidden
 * element.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeconstraintsRow;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;

import java.util.List;
import java.util.Map;

class EAAttributeConstraintsLoader extends AbstractConstraintLoader implements IAttributeconstraintsRow {

	public EAAttributeConstraintsLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds, CONSTRAINT_COLUMNS, TABLE_COLUMNS);
	}

	@Override
	protected boolean belongsToHiddenElement(Map<String, Object> row) {
		// Object_ID is cast to Integer, so a value of any other type would throw
		// ClassCastException.
		return hiddenIds.isHiddenElement((Integer) row.get("Object_ID"));
	}

}
