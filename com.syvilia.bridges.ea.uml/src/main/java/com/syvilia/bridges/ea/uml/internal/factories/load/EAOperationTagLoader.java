package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationtagRow;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Tags attach to operations looked up by their ids in the context, so operations must already be
 * registered by EAOperationLoader.
 */
class EAOperationTagLoader extends AbstractEATagLoader implements IOperationtagRow {

	EAOperationTagLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences, "t_operationtag", TABLE_COLUMNS, "PropertyID", "ElementID",
				"Property", "VALUE", "NOTES");
	}

	@Override
	protected EObject getObjectForId(Integer id) {
		return context.getOperationForId(id);
	}

	@Override
	protected Integer getIdForObject(EObject element) {
		return context.getIdForOperation(element);
	}
}
