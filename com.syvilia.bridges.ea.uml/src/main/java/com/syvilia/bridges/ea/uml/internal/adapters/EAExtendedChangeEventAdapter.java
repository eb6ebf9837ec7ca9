/*
 * Gives the change-event adapter a trigger reference that callers store and read back. The getter
 * returns the last stored value, or null if none was set.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Trigger;

public class EAExtendedChangeEventAdapter extends EAChangeEventAdapter {
	
	/**
	 * Private and touched only by the setter and getter below, so each setTrigger call replaces
	 * the previous trigger.
	 */
	private Trigger trigger;
	
	public EAExtendedChangeEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}
	
	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
	
	public Trigger getTrigger() {
		return trigger;
	}
	
	public static EAExtendedChangeEventAdapter adapt(EObject object) {
		if (object == null) 
			return null;
		return (EAExtendedChangeEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedChangeEventAdapter.class);
	}
}
