/*
 * Loads tagged values for attributes from the t_attributetag table. It gives the shared
 * tag-loading base its table and column names, and maps between database IDs and model objects
 * through the factory context's attribute registry.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributetagRow;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

class EAAttributeTagLoader extends AbstractEATagLoader implements IAttributetagRow {

	EAAttributeTagLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences, "t_attributetag", TABLE_COLUMNS, "PropertyID", "ElementID",
				"Property", "VALUE", "NOTES");
	}

	@Override
	protected EObject getObjectForId(Integer id) {
		return context.getAttributeForId(id);
	}

	@Override
	protected Integer getIdForObject(EObject element) {
		return context.getIdForAttribute(element);
	}
}
