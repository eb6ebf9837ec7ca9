/*
 * Adapts a UML property that may be an association end, taking its EA connection from its
 * association. It also tracks two end-role flags that are never both true.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;

public class EAExtendedPropertyAdapter extends EAPropertyAdapter {

	private boolean isSourceEnd;
	private boolean isDestEnd;

	public static EAExtendedPropertyAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedPropertyAdapter) EcoreUtil.getAdapter(target.eAdapters(), EAExtendedPropertyAdapter.class);
	}

	public EAExtendedPropertyAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		// An association end follows only its association's adapter and skips the inherited check.
		// A property without an association uses the inherited check.
		Association assoc = ((Property) adaptedElement).getAssociation();
		if (assoc != null) {
			EAAssociationAdapter assocAdapter = EAAssociationAdapter.adapt(assoc);
			if (assocAdapter != null && assocAdapter.isEAConnected()) {
				return true;
			}
			return false;
		}
		return super.isEAConnected();
	}

	public void setIsSourceEnd(boolean isSourceEnd) {
		// Setting one role to true clears the other. Setting it to false leaves the other alone,
		// so both can be false but never both true.
		this.isSourceEnd = isSourceEnd;
		if (isSourceEnd)
			this.isDestEnd = false;
	}

	public boolean isSourceEnd() {
		return isSourceEnd;
	}

	public void setIsDestEnd(boolean isDestEnd) {
		this.isDestEnd = isDestEnd;
		if (isDestEnd)
			this.isSourceEnd = false;
	}

	public boolean isDestEnd() {
		return isDestEnd;
	}

	/**
	 * True when either flag is set. It reflects only the recorded role, not whether getAssociation
	 * returns an association.
	 */
	public boolean isAssociationEnd() {
		if (isSourceEnd || isDestEnd)
			return true;
		else
			return false;
	}
}
