/*
 * Applies one quick-fix method to the model element named by a URI. run loads the EA resource,
 * resolves the URI fragment to an object and, when it is a UML Element, invokes the method on a
 * fresh instance of its declaring class. Only a Boolean true result saves the resource. Errors are
 * logged with the class and method name rather than rethrown.
 */
package com.syvilia.bridges.ea.examples.runtime.internal.quickfix;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.examples.runtime.internal.EABridgeExamplesRuntimeActivator;

import java.lang.reflect.Method;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.util.UMLUtil;

public class EAMarkerResolution implements IMarkerResolution {
	private final Method method;
	private final String label;
	private final URI uri;

	public EAMarkerResolution(Method method, String label, URI uri) {
		this.method = method;
		this.label = label;
		this.uri = uri;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void run(IMarker marker) {
		try {
			EAResource eaResource = EAResourceUtils.loadEAResourceSilent(uri, false, null);
			EObject eObj = eaResource.getEObject(uri.fragment());
			if (eObj instanceof Element) {
				try {
					Class<?> clazz = method.getDeclaringClass();
					// This needs a no-argument constructor, and each run uses a new instance, so
					// fix classes keep no state between runs.
					Object instance = clazz.newInstance();
					Object result = method.invoke(instance, eObj);
					// A false, null or non-Boolean result leaves the model unsaved.
					if (result instanceof Boolean)
						if ((Boolean) result)
							eaResource.save(null);
				} catch (Exception e) {
					EABridgeExamplesRuntimeActivator
							.logError("Quick fix " + method.getDeclaringClass().getSimpleName() + "#"
									+ method.getName() + " failed on model element: " + UMLUtil.getQualifiedText(eObj),
									e);
				}
				
			}
			// Still reached after a failed invocation because the inner catch absorbs it, but
			// skipped when loading or lookup throws.
			eaResource.unload();
		} catch (Exception e) {
			EABridgeExamplesRuntimeActivator
					.logError("Quick fix " + method.getDeclaringClass().getSimpleName() + "#"
							+ method.getName() + " failed to load model element: " + uri, e);
		}
	}

	
	
}
