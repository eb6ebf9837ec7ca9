/*
 * Looks up EObjects by local GUID and URI fragments by EObject; setMainResolver links a main
 * resolver offering internal variants of both lookups.
 */
package com.syvilia.bridges.ea.core.internal.factories;

import org.eclipse.emf.ecore.EObject;

public interface IEAProxyResolver {
	EObject resolve(String localGUID);

	String getURIFragment(EObject localEObject);

	void setMainResolver(IEAMainProxyResolver mainResolver);

	public interface IEAMainProxyResolver {
		EObject resolve_internal(String localGUID);

		String getURIFragment_internal(EObject localEObject);
	}

}
