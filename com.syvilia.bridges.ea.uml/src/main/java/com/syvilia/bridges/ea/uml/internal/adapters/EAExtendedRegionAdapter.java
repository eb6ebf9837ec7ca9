/*
 * Adapts a UML region whose connection, when the inherited check fails, follows the element that
 * contains it.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

public class EAExtendedRegionAdapter extends EARegionAdapter {

	public static EAExtendedRegionAdapter adapt(EObject it) {
		if (it == null)
			return null;
		return (EAExtendedRegionAdapter) EcoreUtil.getAdapter(it.eAdapters(), EAExtendedRegionAdapter.class);
	}

	public EAExtendedRegionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	/**
	 * Regions are also connected if the state or state machine containing them is connected to EA.
	 */
	@Override
	public boolean isEAConnected() {
		if (super.isEAConnected())
			return true;

		// The container is cast to NamedElement, so a region must sit in a named element. A region
		// with no container reports false.
		NamedElement stateOrStateMachine = (NamedElement) adaptedElement.eContainer();
		if (stateOrStateMachine != null) {
			return EAUMLAdapterImpl.adapt(stateOrStateMachine).isEAConnected();
		}

		return false;
	}
}
