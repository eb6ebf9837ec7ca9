/*
 * Adapts a UML signal event and remembers one trigger set from outside. Within this class, only
 * its getter reads that trigger.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Trigger;

public class EAExtendedSignalEventAdapter extends EASignalEventAdapter {

	/**
	 * Null until setTrigger is called; each later call replaces the stored trigger.
	 */
	private Trigger trigger;

	public EAExtendedSignalEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public static EAExtendedSignalEventAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedSignalEventAdapter) EcoreUtil.getAdapter(target.eAdapters(), EAExtendedSignalEventAdapter.class);
	}
}
