package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

/**
 * Adapter that wraps an UML {@link Property}.
 */
public class EAPartAdapter extends AbstractEAElementAdapter implements IEAExposedInterfaceAdapter {
	/**
	 * Stays null until the first derived part is recorded. Read it through the getter, which
	 * substitutes an empty map.
	 */
	private Map<Integer, Integer> derivedPartIdToParentIdMap; // POJO!
	/**
	 * Stays null until the first add. The getter then returns an immutable empty list, so callers
	 * must not add to it.
	 */
	private List<ExposedInterface> exposedInterfaces; // POJO!

	/**
	 * @see org.eclipse.emf.ecore.util.EcoreUtil#getAdapter(org.eclipse.emf.common.notify.impl.NotifierImpl.EAdapterList,
	 *      java.lang.Object)
	 * @param notifier
	 *            the {@link Notifier} assumed to have an {@link EAPartAdapter}.
	 * @return the {@link EAPartAdapter} or <code>null</code> if not found.
	 */
	public static EAPartAdapter adapt(EObject notifier) {
		if (notifier == null) {
			return null;
		}
		return (EAPartAdapter) EcoreUtil.getAdapter(notifier.eAdapters(), EAPartAdapter.class);
	}

	/**
	 * @param adaptedElement
	 *            the adapted {@link Element}
	 */
	public EAPartAdapter(EAFactoryContext ctx, Element adaptedElement) {
		// Listens to the same feature set as the property adapter instead of keeping one of its
		// own.
		super(ctx, adaptedElement, EAPropertyAdapter.LISTENER_FEATURES);
	}

	/**
	 * Records the ID of the parent element of a derived part.
	 * 
	 * @param derivedPartId
	 *            the ID of the part
	 * @param parentId
	 *            the ID of the parent element
	 */
	public void addDerivedPartIdToParentId(Integer derivedPartId, Integer parentId) {
		if (derivedPartIdToParentIdMap == null) {
			// A small initial capacity, since a part is expected to record few derived ids.
			derivedPartIdToParentIdMap = new HashMap<>(4);
		}
		// A second call with the same part id replaces its parent id.
		derivedPartIdToParentIdMap.put(derivedPartId, parentId);
	}

	/**
	 * Returns a collection of derived part IDs and their respective parent
	 * element's IDs.
	 * 
	 * @return the recorded map, or an empty map if nothing was recorded
	 */
	public Map<Integer, Integer> getDerivedPartIdToParentIdMap() {
		// Once filled, this returns the live map, so later records show through it. Before that it
		// returns an immutable empty map.
		return derivedPartIdToParentIdMap == null ? Collections.emptyMap() : derivedPartIdToParentIdMap;
	}

	public List<ExposedInterface> getExposedInterfaces() {
		// Returns the live list once created. Before the first add it returns an immutable empty
		// list.
		return exposedInterfaces == null ? Collections.emptyList() : exposedInterfaces;
	}

	@Override
	public void addExposedInterfaces(Collection<ExposedInterface> exposedInterfaces) {
		// Null or empty input leaves the field untouched, possibly still null.
		if (exposedInterfaces == null || exposedInterfaces.isEmpty()) {
			return;
		}
		if (this.exposedInterfaces == null) {
			// Copies the argument, so later changes to the caller's collection do not reach this
			// list.
			this.exposedInterfaces = new ArrayList<>(exposedInterfaces);
		} else {
			this.exposedInterfaces.addAll(exposedInterfaces);
		}
	}

	public ExposedInterface getExposedInterface(Integer exposedInterfaceId) {
		// The field may still be null here when nothing was added yet.
		return ExposedInterfaceUtils.getExposedInterface(exposedInterfaceId, exposedInterfaces);
	}

	@Override
	public ProvidedInterface addProvidedInterface(Integer providedInterfaceId, String referencedInterfaceGuid,
			Integer referencedInterfaceId, String name) {
		// The list must exist before delegating, because the new entry is added into it.
		if (exposedInterfaces == null) {
			exposedInterfaces = new ArrayList<>(4);
		}
		return ExposedInterfaceUtils.addProvidedInterface(providedInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, name, exposedInterfaces);
	}

	@Override
	public RequiredInterface addRequiredInterface(Integer requiredInterfaceId, String referencedInterfaceGuid,
			Integer referencedInterfaceId, String name) {
		if (exposedInterfaces == null) {
			exposedInterfaces = new ArrayList<>(4);
		}
		return ExposedInterfaceUtils.addRequiredInterface(requiredInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, name, exposedInterfaces);
	}
}
