/*
 * Gives the component adapter the same lazily created exposed-interface list as
 * EAExtendedClassAdapter, as IEAExposedInterfaceAdapter requires. Until the first add the field is
 * null and getExposedInterfaces returns an immutable empty list. Lookups and new provided or
 * required interfaces are delegated to ExposedInterfaceUtils with that list.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

public class EAExtendedComponentAdapter extends EAComponentAdapter implements IEAExposedInterfaceAdapter {
	
	private List<ExposedInterface> exposedInterfaces;
	
	public static EAExtendedComponentAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAExtendedComponentAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedComponentAdapter.class);
	}
	
	public EAExtendedComponentAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
	
	public List<ExposedInterface> getExposedInterfaces() {
		// Returns the live list once it exists, so callers see later additions and their own
		// changes reach the field. Before that, writing to the empty list throws.
		return exposedInterfaces == null ? Collections.<ExposedInterface>emptyList() : exposedInterfaces;
	}

	@Override
	public void addExposedInterfaces(Collection<ExposedInterface> exposedInterfaces) {
		// Ignores null or empty input, copies the first batch into a fresh list and appends later
		// ones without dropping duplicates: adding 1 then 2 items yields 3.
		if (exposedInterfaces != null && !exposedInterfaces.isEmpty()) {
			if (this.exposedInterfaces == null) {
				this.exposedInterfaces = new ArrayList<>(exposedInterfaces);
			} else {
				this.exposedInterfaces.addAll(exposedInterfaces);
			}
		}
	}

	public ExposedInterface getExposedInterface(Integer exposedInterfaceId) {
		return ExposedInterfaceUtils.getExposedInterface(exposedInterfaceId, exposedInterfaces);
	}

	@Override
	public ProvidedInterface addProvidedInterface(Integer providedInterfaceId, String referencedInterfaceGuid, Integer referencedInterfaceId, String name) {
		// Lazily created with room for 4, so the helper gets a non-null list to add to.
		if (exposedInterfaces == null) {
			exposedInterfaces = new ArrayList<>(4);
		}
		return ExposedInterfaceUtils.addProvidedInterface(providedInterfaceId, referencedInterfaceGuid, referencedInterfaceId, name, exposedInterfaces);
	}

	@Override
	public RequiredInterface addRequiredInterface(Integer requiredInterfaceId, String referencedInterfaceGuid, Integer referencedInterfaceId, String name) {
		if (exposedInterfaces == null) {
			exposedInterfaces = new ArrayList<>(4);
		}
		return ExposedInterfaceUtils.addRequiredInterface(requiredInterfaceId, referencedInterfaceGuid, referencedInterfaceId, name, exposedInterfaces);
	}
}
