/*
 * Adds to the call-event adapter a trigger reference that callers store and read back. It is null
 * until setTrigger is called, and the getter returns only what was last stored.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Trigger;

public class EAExtendedCallEventAdapter extends EACallEventAdapter {
	
	/**
	 * Private and touched only by the setter and getter below, so each setTrigger call replaces
	 * the previous trigger.
	 */
	private Trigger trigger;
	
	public EAExtendedCallEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
	
	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
	
	public Trigger getTrigger() {
		return trigger;
	}
	
	public static EAExtendedCallEventAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAExtendedCallEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedCallEventAdapter.class);
	}
}
