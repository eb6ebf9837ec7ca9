/*
 * Applies the requirement loading of RequirementsElementContributor to UML packages instead of
 * classifiers. Only the registered type, the label and the id filtering in load differ; the
 * queries and annotation creation are inherited.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public final class RequirementsElementPackageContributor extends RequirementsElementContributor {

	@Override
	public String getLabel() {
		return "EAnnotations on packages that realize EA requirements";
	}

	@Override
	public IElementContributor.ElementContribution registerForType() {
		return new IElementContributor.ElementContribution(UMLPackage.Literals.PACKAGE, 5);
	}
	
	@Override
	public List<IElementContributor.EAElement> load(List<EObject> elements, IContext context) {
		List<Integer> elementIDs = new ArrayList<>(elements.size());
		for (EObject element : elements) {
			Integer packageElementId = context.getIdForElement((Element)element);
			// Ids are filtered with IDs.isValidId rather than a null check.
			if(IDs.isValidId(packageElementId)) {
				elementIDs.add(packageElementId);
			}
		}
		// Runs even with an empty id list. Both queries then return empty lists without a database
		// call, and no annotations are made.
		loadRequirementForElements(elementIDs, context);
		return Collections.emptyList();
	}
	
}
