/*
 * Turns the provided and required interfaces already held by an element's
 * IEAExposedInterfaceAdapter into EAnnotations, without reading the database. Each interface
 * becomes a detail mapping its name to its id, under a source ending in ProvidedInterface or
 * RequiredInterface. When the context can resolve the interface element, the annotation also
 * references it. Edits to these annotations are not written back, because annotationChanged is not
 * overridden.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.contributors.IContext;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class ExposedInterfaceContributor extends AbstractAnnotationElementContributor {

	public String getLabel() {
		return "Parts, Ports, StructuredClassifiers: Exposed Interfaces";
	}

	public String getDescription() {
		return "EA provided/required interfaces are redundant elements not supported in UML.\n" +
				"This extension creates a EAnnotations with the respective information on their owners.";
	}

	public ElementContribution registerForType() {
		return new ElementContribution(UMLPackage.Literals.NAMED_ELEMENT, 0);
	}

	public int computeDataHash(
		Set<Integer> excludedPackageIds,
		Set<String> guids,
		List<Integer> packageIds,
		List<Integer> elementIds,
		List<Integer> attributeIds,
		List<Integer> operationIds,
		List<Integer> connectorIds,
		IDatabaseAccess db) {
		// The hash is constant, since nothing here is read from the database.
		return 0;
	}

	public List<EAElement> load(List<EObject> elements, IContext context) {
		for (final EObject element : elements) {
			for (Adapter adapter : element.eAdapters()) {
				if (adapter instanceof IEAExposedInterfaceAdapter) {
					for (IEAExposedInterfaceAdapter.ExposedInterface interfaze : ((IEAExposedInterfaceAdapter) adapter).getExposedInterfaces()) {
						addAnnotation(context, element, interfaze);
					}
					// only the first exposed interface adapter is used
					break;
				}
			}
		}
		// Always returns null; the results live in the attached annotations.
		return null;
	}

	private void addAnnotation(IContext context, EObject element, IEAExposedInterfaceAdapter.ExposedInterface interfaze) {
		final String source = interfaze.isProvidedInterface() ? "ProvidedInterface" : "RequiredInterface";

		// createEAnnotation reuses an annotation with the same source, so all provided interfaces
		// of one element share one annotation with a detail each. For example, exposed id 42 is
		// stored as "42" under the interface name, and a repeated name keeps only the last id.
		final EAnnotation annotation = createEAnnotation(context, (Element) element, source, interfaze.name,
			String.valueOf(interfaze.exposedInterfaceId));
		if (interfaze.referencedInterfaceGuid != null) {
			// The reference is looked up by referencedInterfaceId, only when a GUID is present,
			// and is skipped if no element has that id.
			Element referencedInterface = context.getElementForId(interfaze.referencedInterfaceId);
			if (referencedInterface != null) {
				annotation.getReferences().add(referencedInterface);
			}
		}
	}
}
