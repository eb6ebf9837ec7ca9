/*
 * Adapts a UML operation with two extensions. The connection check falls back to the container
 * when the adapted element is its container's return result. The removal hook treats removal of a
 * return parameter as clearing the operation's type through EASetter, instead of running the
 * inherited removal.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.save.EASetter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLPackage;

public class EAExtendedOperationAdapter extends EAOperationAdapter {

	public static EAExtendedOperationAdapter adapt(EObject it) {
		if (it == null)
			return null;
		return (EAExtendedOperationAdapter) EcoreUtil.getAdapter(it.eAdapters(), EAExtendedOperationAdapter.class);
	}

	public EAExtendedOperationAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		if (super.isEAConnected())
			return true;

		// Reached only when the inherited check fails. The element counts as connected only if it
		// is its containing operation's return result and that operation's adapter reports
		// connected.
		EObject container = adaptedElement.eContainer();
		if (container instanceof Operation && ((Operation) container).getReturnResult() == adaptedElement) {
			// the return result is connected if its owning operation is connected
			EAAdapter adapter = EAAdapterImpl.adapt(adaptedElement.eContainer());
			if (adapter != null && adapter.isEAConnected()) {
				return true;
			}
			return false;
		}

		return false;
	}

	@Override
	protected void doRemove(EObject element, EObject removedElement, int index) {
		// Removing a return parameter means the operation loses its return type, so the type
		// feature is set to null and the inherited removal is skipped.
		if (isOperationReturnParameterRemoval(removedElement, element, index)) {
			EASetter.set(null, (Element) element, UMLPackage.Literals.OPERATION__TYPE, context);
		} else {
			super.doRemove(element, removedElement, index);
		}
	}

	private boolean isOperationReturnParameterRemoval(EObject removedElement, EObject element, int index) {
		if (removedElement instanceof Parameter && element instanceof Operation
				&& ParameterDirectionKind.RETURN_LITERAL == ((Parameter) removedElement).getDirection()) {
			Operation operation = (Operation) element;
			Parameter returnResult = operation.getReturnResult();
			// Example: with the return result at owned index 2, removal index 1 gives true because
			// 1 <= 2, while removal index 3 gives false and the inherited removal runs. Index 0,
			// or an operation with no return result left, always counts as a return parameter
			// removal.
			return index == 0 || returnResult == null || index <= operation.getOwnedParameters().indexOf(returnResult);
		} else {
			return false;
		}
	}
}
