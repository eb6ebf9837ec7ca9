/*
 * Extends the class adapter with a lazily created list of exposed interfaces, as
 * IEAExposedInterfaceAdapter requires. The list is null until the first add, and
 * getExposedInterfaces hides that with an empty list. Lookup and creation of provided and required
 * interfaces go through ExposedInterfaceUtils on the same list.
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

public class EAExtendedClassAdapter extends EAClassAdapter implements IEAExposedInterfaceAdapter {
	
	private List<ExposedInterface> exposedInterfaces;
	
	public static EAExtendedClassAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAExtendedClassAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedClassAdapter.class);
	}

	public EAExtendedClassAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
    
	public List<ExposedInterface> getExposedInterfaces() {
		// Before the first add this returns an immutable empty list, and writing to it throws.
		// Afterwards it returns the live field, so callers' changes reach it.
		return exposedInterfaces == null ? Collections.<ExposedInterface>emptyList() : exposedInterfaces;
	}

	@Override
	public void addExposedInterfaces(Collection<ExposedInterface> exposedInterfaces) {
		// Null or empty input leaves the field unchanged. The first batch is copied into a new
		// list, and later batches are appended without removing duplicates, so adding 2 then 3
		// items yields 5.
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
		// Created with room for 4, so the helper receives a non-null list to append to.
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
