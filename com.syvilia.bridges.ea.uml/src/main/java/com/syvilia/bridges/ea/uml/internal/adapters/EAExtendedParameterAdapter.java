/*
 * Adapts a UML parameter. Besides the inherited connection check, a parameter that is its
 * operation's return result also counts as connected when that operation's adapter reports
 * connected.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;

public class EAExtendedParameterAdapter extends EAParameterAdapter {

	public static EAExtendedParameterAdapter adapt(EObject it) {
		if (it == null)
			return null;

		return (EAExtendedParameterAdapter) EcoreUtil.getAdapter(it.eAdapters(), EAExtendedParameterAdapter.class);
	}

	public EAExtendedParameterAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		if (super.isEAConnected())
			return true;

		// Other parameters fall through to false, and so does the return result of an operation
		// that has no adapter or an unconnected one.
		EObject container = adaptedElement.eContainer();
		if (container instanceof Operation && ((Operation) container).getReturnResult() == adaptedElement) {
			// the return parameter is connected if its owning operation is connected
			EAAdapter adapter = EAAdapterImpl.adapt(adaptedElement.eContainer());
			if (adapter != null && adapter.isEAConnected()) {
				return true;
			}
			return false;
		}

		return false;
	}
}
