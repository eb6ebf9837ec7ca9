/*
 * Adapts a UML slot that relies entirely on its container for its EA connection and skips value
 * specifications when elements are added.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ValueSpecification;

public class EAExtendedSlotAdapter extends EASlotAdapter {

	public EAExtendedSlotAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {

		// The inherited connection check is not used. A slot whose container has no adapter, or an
		// unconnected one, reports false whatever its own state.
		EAAdapter adapter = EAAdapterImpl.adapt(adaptedElement.eContainer());
		if (adapter != null && adapter.isEAConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Value specifications added to a slot are ignored.
	 */
	@Override
	protected boolean ignoreElementToBeAdded(Object element) {
		return element instanceof ValueSpecification;
	}

}
