package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.internal.factories.IEAProxyCreator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The default {@link IEAProxyCreator}: plain EMF proxies whose proxy URI is the URI of the resource
 * with the given fragment, resolved later through the resource's getEObject. Contributed with
 * priority 0, so a contribution of higher priority wins.
 */
public class EAProxyCreator implements IEAProxyCreator {

    /**
     * The instance used where no proxy creator is registered (outside a running platform).
     */
    public static final EAProxyCreator DEFAULT = new EAProxyCreator();

    /**
     * Creates a proxy of the given class for the element with the given fragment in the resource
     * with the given URI.
     */
    public static InternalEObject createProxy(EClass proxyEClass, URI resourceUri, String uriFragment) {
        if (proxyEClass == null || resourceUri == null) {
            throw new IllegalArgumentException("EClass and URI must not be null: " + proxyEClass + ", " + resourceUri);
        }
        final InternalEObject proxy = (InternalEObject) EcoreUtil.create(proxyEClass);
        proxy.eSetProxyURI(resourceUri.trimFragment().appendFragment(uriFragment));
        return proxy;
    }

    @Override
    public InternalEObject createProxy(EAFactoryContext ctx, EClass proxyEClass, String uriFragment) {
        return createProxy(proxyEClass, ctx.getUri(), uriFragment);
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
