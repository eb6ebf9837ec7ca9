/*
 * Adapts a UML constraint so that it counts as connected to EA through an element it constrains.
 * It also carries state that other code sets: the latest constraint text and two condition flags.
 * The pre- and post-condition flags are independent, so both can be true at once.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;

public class EAExtendedConstraintAdapter extends EAConstraintAdapter {

	/**
	 * Holds whatever string the last setLatestConstraint call stored, and stays null until then.
	 */
	private String latestConstraint;
	private boolean isPreCondition;
	private boolean isPostCondition;

	public static EAExtendedConstraintAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedConstraintAdapter) EcoreUtil.getAdapter(target.eAdapters(),
				EAExtendedConstraintAdapter.class);
	}

	public EAExtendedConstraintAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		Constraint constraint = (Constraint) adaptedElement;
		// Only the first constrained element is consulted. A constraint with no constrained
		// elements reports false, and so does one whose first element has no adapter or an
		// unconnected one.
		if (constraint.getConstrainedElements().isEmpty()) {
			return false;
		}
		Element constrainedElement = constraint.getConstrainedElements().get(0);
		EAAdapter adapter = EAAdapterImpl.adapt(constrainedElement);
		if (adapter != null && adapter.isEAConnected()) {
			return true;
		}
		return false;
	}

	public void setLatestConstraint(String latestConstraint) {
		this.latestConstraint = latestConstraint;
	}

	public String getLatestConstraint() {
		return latestConstraint;
	}

	public void setPreCondition(boolean isPreCondition) {
		this.isPreCondition = isPreCondition;
	}

	public boolean isPreCondition() {
		return isPreCondition;
	}

	public void setPostCondition(boolean isPostCondition) {
		this.isPostCondition = isPostCondition;
	}

	public boolean isPostCondition() {
		return isPostCondition;
	}

}
