/*
 * Extends the call-behavior-action adapter so that the action reports the EA connection state and
 * IDs of the behavior it calls. It falls back to the inherited answers when no behavior is set.
 * Both overrides read the behavior the same way, so the two answers stay aligned.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallBehaviorAction;
import org.eclipse.uml2.uml.Element;

public class EAExtendedCallBehaviorActionAdapter extends EACallBehaviorActionAdapter {
	
	public static EAExtendedCallBehaviorActionAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAExtendedCallBehaviorActionAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedCallBehaviorActionAdapter.class);
	}
	
	public EAExtendedCallBehaviorActionAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
	
	// Delegates to the adapter of the called behavior, if one is set
	@Override
	public boolean isEAConnected() {
		// The cast assumes the adapted element is a CallBehaviorAction.
		Behavior associatedBehavior = ((CallBehaviorAction)adaptedElement).getBehavior();
		if (associatedBehavior != null) {
			return EAAdapterImpl.adapt(associatedBehavior).isEAConnected();
		}
		return super.isEAConnected();
	}
	
	/**
	 * Mirrors isEAConnected: the called behavior's IDs win, and the base IDs are used only when no
	 * behavior is set.
	 */
	@Override
	public IDs getIDs() {
		Behavior associatedBehavior = ((CallBehaviorAction)adaptedElement).getBehavior();
		if (associatedBehavior != null) {
			return EAAdapterImpl.adapt(associatedBehavior).getIDs();
		}
		return super.getIDs();
	}
}
