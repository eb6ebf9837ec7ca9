package com.syvilia.bridges.ea.core.internal.factories;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Comparator;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;

/**
 * Factory to create proxy EA elements for an EA data source, in case the
 * referenced element is not loaded.
 *
 */
public interface IEAProxyCreator {

	/**
	 * The id of this extension point.
	 */
	public static final String EXTENSION_POINT_ID = "com.syvilia.bridges.ea.core.proxyCreator"; //$NON-NLS-1$

	/**
	 * 
	 * @param ctx
	 * @param proxyEClass
	 * @param uriFragment
	 * @return a proxy object or null if none has been created
	 */
	InternalEObject createProxy(EAFactoryContext ctx, EClass proxyEClass, String uriFragment);

	/**
	 * @return the priority of this proxy creator. See {@link #COMPARATOR}
	 */
	int getPriority();

	/**
	 * Higher priorities first.
	 */
	public static final Comparator<? super IEAProxyCreator> COMPARATOR = (s1, s2) -> s2.getPriority()
			- s1.getPriority();

}
