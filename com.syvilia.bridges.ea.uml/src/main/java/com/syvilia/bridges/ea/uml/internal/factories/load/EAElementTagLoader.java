package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectpropertiesRow;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Extracts t_objectproperties from an EA-model and adds new elements to sourcemodels for each tag definition listed in
 * the table.
 */
class EAElementTagLoader extends AbstractEATagLoader implements IObjectpropertiesRow {

	/**
	 * Reads tags from t_objectproperties. The column names are passed in the order the base class
	 * constructor expects.
	 */
	EAElementTagLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences, "t_objectproperties", TABLE_COLUMNS, "PropertyID", "Object_ID", "Property",
				"Value", "Notes");
	}

	/**
	 * Tag owners are resolved only through element ids.
	 */
	@Override
	protected EObject getObjectForId(Integer id) {
		return context.getElementForId(id);
	}

	@Override
	protected Integer getIdForObject(EObject element) {
		return context.getIdForElement(element);
	}

}
