package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Creates the {@link EAAdapter}s that tie the elements of one EA resource to their rows in the
 * database. A content factory creates it, and its {@link EAFactoryContext} sets itself as
 * {@link #context} before the first adapter is created. Subclasses override
 * {@link #createAdapter(org.eclipse.emf.common.notify.Notifier)}; this class creates no adapters
 * itself.
 */
public class EAAdapterFactory extends AdapterFactoryImpl {

	/**
	 * The context of the resource whose elements this factory adapts; null until the context is
	 * created.
	 */
	protected EAFactoryContext context;

	public EAAdapterFactory() {
		super();
	}

	/**
	 * Called by the {@link EAFactoryContext} this factory belongs to.
	 */
	public void setContext(EAFactoryContext context) {
		this.context = context;
	}

	public EAFactoryContext getContext() {
		return context;
	}

	/**
	 * Returns the EA adapter of the element, creating and attaching one if it has none. An existing
	 * adapter is found by its class, not by isAdapterForType, because not every EA adapter answers
	 * that question, and asking would attach a second adapter to the same element. Null if the
	 * element is null or no adapter is made for it.
	 */
	public EAAdapter adapt(EObject element) {
		if (element == null) {
			return null;
		}
		for (Adapter adapter : element.eAdapters()) {
			if (adapter instanceof EAAdapter) {
				return (EAAdapter) adapter;
			}
		}
		Adapter adapter = adaptNew(element, EAAdapter.class);
		return adapter instanceof EAAdapter ? (EAAdapter) adapter : null;
	}
}
