package com.syvilia.bridges.ea.core.internal.factories;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.utils.EAAdapterFactory;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Factory to create EA contents and related adapters for an EA data source.
 * Factories are registered via an extension point.
 *
 */
public interface IEAContentFactory {

	/**
	 * The id of this extension point.
	 */
	public static final String EXTENSION_POINT_ID = "com.syvilia.bridges.ea.core.contentFactory"; //$NON-NLS-1$

	/**
	 * Identifies this factory among the factories registered under EXTENSION_POINT_ID.
	 */
	public String getContentFactoryId();

	/**
	 * The content types of the EA connections this factory is compatible with.
	 * 
	 * @return a set of content types the receiver can handle.
	 */
	public Set<String> getCompatibleContentTypes();

	/**
	 * Initialize the factory for the given EA resource.
	 * 
	 * @param resource
	 */
	public void staticInitialize(EAResource resource);

	/**
	 * Creates the contents of the resource.
	 * 
	 * @param ctx
	 *            the factory context
	 * @param options
	 *            the load options
	 * @throws Exception
	 */
	public int createContents(EAFactoryContext ctx, Map<?, ?> options) throws Exception;

	/**
	 * Hook for further initialization of the contents after
	 * {@link #createContents(EAFactoryContext, Map)}.
	 * 
	 * @param ctx
	 * @param options
	 * @param contents
	 *            contents that are already in the resource
	 * 
	 * @see #createContents(EAFactoryContext, Map)
	 */
	int initializeContents(EAFactoryContext ctx, Map<?, ?> options, EList<? extends EObject> contents)
			throws Exception;

	/**
	 * Computes a hash value based on the contents of the EA data source.
	 * 
	 * @param options
	 *            the load options
	 */
	public int computeDataHash(EAFactoryContext ctx, Map<?, ?> options);

	public EAAdapterFactory createAdapterFactory();

	public void close(EAFactoryContext ctx);

	/**
	 * Gives the proxy resolver for the given factory context, see IEAProxyResolver.
	 */
	public IEAProxyResolver getProxyResolver(EAFactoryContext ctx);

}
