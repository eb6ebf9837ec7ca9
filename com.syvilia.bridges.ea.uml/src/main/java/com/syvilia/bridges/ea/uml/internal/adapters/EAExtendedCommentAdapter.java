/*
 * Treats a comment as EA-connected when its own adapter reports so, or when the EA adapter of its
 * containing element does. A null container adapter counts as not connected.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.uml2.uml.Element;

public class EAExtendedCommentAdapter extends EACommentAdapter {
	
	public EAExtendedCommentAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
	
	@Override
	public boolean isEAConnected() {
		if (super.isEAConnected())
			return true;
		EAAdapter adapter = EAAdapterImpl.adapt(adaptedElement.eContainer());
		if (adapter != null && adapter.isEAConnected())
			return true;
		return false;
	}
}
