/*
 * Loads the constraint rows attached to objects through the shared constraint loader, passing it
 * this loader's column sets.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectconstraintRow;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;

import java.util.List;
import java.util.Map;

class EAObjectConstraintsLoader extends AbstractConstraintLoader implements IObjectconstraintRow
{
    public EAObjectConstraintsLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds)
    {
        super(context, crossReferences, hiddenIds, CONSTRAINT_COLUMNS, TABLE_COLUMNS);
    }

    @Override
    protected boolean belongsToHiddenElement(Map<String, Object> row)
    {
        // Rows whose Object_ID belongs to a hidden element are skipped; the column must hold an
        // Integer for this cast.
        return hiddenIds.isHiddenElement((Integer)row.get("Object_ID"));
    }
}
