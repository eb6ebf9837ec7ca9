/*
 * Adapts a UML resource for Enterprise Architect saves. It decides which objects count as roots,
 * filters profile applications out of batch additions, sends additions to EAAdder and root
 * deletions to EAEraser, and reports failures through SaveErrorHandler. The context given to the
 * constructor goes to every helper call.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAResourceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAAdder;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.ProfileApplication;

public class EAResourceUMLAdapter extends EAResourceAdapter {

	public EAResourceUMLAdapter(EAFactoryContext context) {
		super(context);
	}
	
	@Override
	protected boolean isRootElement(Object object) {
		return object instanceof Model
			|| UMLProfileHelper.isStereotypeApplication(object); // FIXME this is not really a root element
	}

	protected boolean ignoreElementToBeAdded(Object element) {
		return element instanceof ProfileApplication;
	}

	@Override
	protected void doAddMultipleElements(Map<EObject, EStructuralFeature.Setting> children) {
		// Removing through keySet drops whole entries from the caller's own map; for example, a
		// map holding a ProfileApplication and a Class keeps only the Class.
		children.keySet().removeIf(child -> ignoreElementToBeAdded(child));
		// A batch made only of profile applications never reaches EAAdder.
		if (children.isEmpty()) {
			return;
		}
		EAAdder.addMultipleElementsToModel(children, context);
	}

	@Override
	protected void doAddRootElements(List<EObject> roots) {
		EAAdder.add(roots, context);		
	}
	
	@Override
	protected void doDeleteRootElements(List<EObject> roots) {
		for (EObject root : roots) {
			if (UMLProfileHelper.isStereotypeApplication(root)) {
				// The returned adapter is not used, and a stereotype application is not erased
				// here; in debug mode only a trace is printed.
				EAStereotypeApplicationAdapter.adapt(root);
				if (EABridgeActivator.DEBUG_MODE) {
					System.err.println("EAResourceUMLAdapter.doDeleteRootElements() stereotype application -> handled by EAStereotypeApplicationAdapter?");
				}
				
			} else if (root instanceof Element) {
				// Elements the eraser fails on are reported with true as the flag, while the
				// unknown object kinds below pass false.
				if (!EAEraser.delete((Element)root, context)) {
					SaveErrorHandler.reportDeleteIssue(null, root, true, "Root model failed to be deleted", context);
				}
				
			} else {
				String msg = new StringBuilder("Unknown root element for deletion: ").append(root).toString();
				SaveErrorHandler.reportDeleteIssue(null, root, false, msg, context);
			}
		}
	}
}
