package com.syvilia.bridges.ea.core.factories;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.extensions.ExtensionLoader;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * A {@link Resource.Factory} to create {@link EAResource}
 * instances.
 * 
 */
public class EAResourceFactory extends ResourceFactoryImpl {
	
	/**
	 * Both lists are read once, when the class initialises. They come from the same extension
	 * point and are told apart by element name.
	 */
	private static final List<Adapter> RESOURCE_ADAPTERS;
	private static final List<Resource.Factory> RESOURCE_FACTORIES;
	
	static{
		RESOURCE_ADAPTERS =
				ExtensionLoader.loadJavaExtensions(
						EAResource.EA_RESOURCE_ADAPTER_EXTENSION_ID,
						"resource_adapter",
						Adapter.class);
		RESOURCE_FACTORIES =
				ExtensionLoader.loadJavaExtensions(
						EAResource.EA_RESOURCE_ADAPTER_EXTENSION_ID,
						"resource_factory",
						Resource.Factory.class);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl#createResource(org.eclipse.emf.common.util.URI)
	 */
	@Override
	public Resource createResource(URI uri) {
		Resource resource = null;
		// Every factory is asked, even after one has answered. More than one non-null result for a
		// URI is rejected.
		for(Resource.Factory factory : RESOURCE_FACTORIES){
			Resource newResource = factory.createResource(uri);
			if(newResource != null && resource != null){
				throw new IllegalStateException(
						"There are multiple resource factories registered; " +
						"make sure that only one creates a resource for this uri: " + uri);
			}else if(newResource != null){
				resource = newResource;
			}
		}
		// A contributed resource is returned as is and does not receive the registered adapters.
		if(resource != null){
			return resource;
		}else{
			resource = new EAResourceImpl(uri);
			if(!RESOURCE_ADAPTERS.isEmpty()){
				// The same adapter instances are attached to every default resource this factory
				// creates.
				resource.eAdapters().addAll(RESOURCE_ADAPTERS);
			}
			return resource;
		}
	}
}
