/*
 * Time event adapter that can also hold a Trigger in a plain field, which is set and read
 * directly, plus a static lookup that finds this adapter on an EMF object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Trigger;

public class EAExtendedTimeEventAdapter extends EATimeEventAdapter {

	private Trigger trigger;

	public EAExtendedTimeEventAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	public void setTrigger(Trigger createTrigger) {
		this.trigger = createTrigger;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	/**
	 * Null input gives null; otherwise EcoreUtil scans eAdapters and returns null when no adapter
	 * of this type is attached.
	 */
	public static EAExtendedTimeEventAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAExtendedTimeEventAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedTimeEventAdapter.class);
	}
}
