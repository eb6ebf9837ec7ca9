/*
 * Adapts a UML opaque behavior whose EA connection is borrowed from a behavioral feature assigned
 * through setBehavioralFeature, not from the behavior itself.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Element;

public class EAExtendedOpaqueBehaviorAdapter extends EAOpaqueBehaviorAdapter {

	private BehavioralFeature behavioralFeature;

	public static EAExtendedOpaqueBehaviorAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedOpaqueBehaviorAdapter) EcoreUtil.getAdapter(target.eAdapters(),
				EAExtendedOpaqueBehaviorAdapter.class);
	}

	public EAExtendedOpaqueBehaviorAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		// Until a feature has been set, the behavior reports unconnected.
		if (behavioralFeature == null) {
			return false;
		}
		// Takes whatever EAAdapter is on the feature's own adapter list. A feature without one
		// also makes the behavior unconnected, so the feature must be adapted before this can
		// return true.
		EAAdapter ownerAdapter = (EAAdapter) EcoreUtil.getAdapter(behavioralFeature.eAdapters(), EAAdapter.class);
		if (ownerAdapter == null) {
			return false;
		}
		return ownerAdapter.isEAConnected();
	}

	public void setBehavioralFeature(BehavioralFeature behavioralFeature) {
		this.behavioralFeature = behavioralFeature;
	}

	public BehavioralFeature getBehavioralFeature() {
		return behavioralFeature;
	}

}
