/*
 * Adapts a UML port and keeps two lazily created maps: one maps derived port ids to a parent id,
 * the other maps port ids to lists of exposed interfaces. A port id becomes a valid key for
 * exposed interfaces only if it is the port's own id or a registered derived id, so derived ids
 * must be added before interfaces are stored under them. Each add method creates the outer map,
 * fetches or creates the list for the chosen id, and passes it to ExposedInterfaceUtils. The
 * overloads without a part port id work on the port's own id.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

public class EAExtendedPortAdapter extends EAPortAdapter implements IEAExposedInterfaceAdapter {

	/*
	 * Derived port ID -> parent ID
	 */
	private Map<Integer, Integer> derivedPortIdToParentIdMap;

	/*
	 * Part port ID -> exposed interfaces; the port's own ID is registered as well.
	 */
	private Map<Integer, List<ExposedInterface>> exposedInterfaces;

	public static EAExtendedPortAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedPortAdapter) EcoreUtil.getAdapter(target.eAdapters(), EAExtendedPortAdapter.class);
	}

	public EAExtendedPortAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	/**
	 * Besides mapping the id to its parent, this registers the id and GUID as a redundant element
	 * id through the inherited addRedundantID. Adding the same id again replaces its earlier
	 * parent.
	 */
	public void addDerivedPortIdToParentId(Integer redundantPortId, String redundantPortGuid, Integer parentId) {
		if (derivedPortIdToParentIdMap == null)
			derivedPortIdToParentIdMap = new HashMap<>(4);

		derivedPortIdToParentIdMap.put(redundantPortId, parentId);

		addRedundantID(redundantPortGuid, redundantPortId, EAObjectType.ELEMENT);
	}

	public Map<Integer, Integer> getDerivedPortIdToParentIdMap() {
		// Returns a read-only view, so callers see later additions but cannot change the map.
		return derivedPortIdToParentIdMap == null ? Collections.emptyMap()
												  : Collections.unmodifiableMap(derivedPortIdToParentIdMap);
	}

	public Collection<Integer> getDerivedPortIds() {
		// Returns the key set wrapped read-only; it stays in step with later calls to
		// addDerivedPortIdToParentId.
		return derivedPortIdToParentIdMap == null ? Collections.emptyList()
												  : Collections.unmodifiableSet(derivedPortIdToParentIdMap.keySet());
	}

	/**
	 * Keeps the map object itself. Derived ids therefore stay valid keys, and their lists are
	 * recreated on the next lookup.
	 */
	public void clearExposedInterfaces() {
		if (exposedInterfaces != null) {
			exposedInterfaces.clear();
		}
	}

	public List<ExposedInterface> getExposedInterfaces() {
		// Throws when the port has no id, instead of returning an empty list.
		Integer id = getId();
		if (id != null) {
			return getExposedInterfaces(id);
		} else {
			throw new IllegalStateException("Adapted element does not have an ID: " + adaptedElement);
		}
	}

	@Override
	public void addExposedInterfaces(Collection<ExposedInterface> exposedInterfaces) {
		// Null or empty input returns early and leaves the map unallocated.
		if (exposedInterfaces == null || exposedInterfaces.isEmpty()) {
			return;
		}

		if (this.exposedInterfaces == null) {
			this.exposedInterfaces = new HashMap<>(4);
		}

		// The map now exists, so the own-id lookup creates and registers the list before the
		// interfaces are appended.
		getExposedInterfaces().addAll(exposedInterfaces);
	}

	public List<ExposedInterface> getExposedInterfaces(Integer partPortId) {
		// Before the map has been allocated, every lookup returns an immutable empty list, even
		// for a null id. Callers that append to the result must allocate the map first, as the add
		// methods do.
		if (exposedInterfaces == null)
			return Collections.emptyList();

		if (partPortId != null) {
			List<ExposedInterface> result = exposedInterfaces.get(partPortId);
			// For an id that is neither the port's own nor a derived one, the result stays null
			// and null is returned. For example, with own id 10 and derived id 11, ids 10 and 11
			// get fresh lists while 12 gives null.
			if (result == null && (partPortId.equals(getId()) || getDerivedPortIdToParentIdMap().containsKey(partPortId))) {
				// Lazy registration, we already know that it's a valid part
				// port
				result = new ArrayList<>(2);
				exposedInterfaces.put(partPortId, result);
			}

			return result;
		} else {
			// A null part port id throws, matching the no-argument getExposedInterfaces.
			throw new IllegalStateException("Adapted element does not have an ID: " + adaptedElement);
		}
	}

	public ExposedInterface getExposedInterface(Integer exposedInterfaceId) {
		return ExposedInterfaceUtils.getExposedInterface(exposedInterfaceId, getExposedInterfaces());
	}

	public ExposedInterface getExposedInterface(Integer partPortId, Integer exposedInterfaceId) {
		return ExposedInterfaceUtils.getExposedInterface(exposedInterfaceId, getExposedInterfaces(partPortId));
	}

	@Override
	public ProvidedInterface addProvidedInterface(Integer providedInterfaceId, String referencedInterfaceGuid,
												  Integer referencedInterfaceId, String referencedInterfaceName) {
		// The map must exist before getExposedInterfaces runs; otherwise the utility would receive
		// the immutable empty list instead of a registered list.
		if (exposedInterfaces == null) {
			exposedInterfaces = new HashMap<>(4);
		}

		return ExposedInterfaceUtils.addProvidedInterface(providedInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, referencedInterfaceName, getExposedInterfaces());
	}

	public ProvidedInterface addProvidedInterface(Integer partPortId, Integer providedInterfaceId,
												  String referencedInterfaceGuid, Integer referencedInterfaceId,
												  String referencedInterfaceName) {
		if (exposedInterfaces == null) {
			exposedInterfaces = new HashMap<>(4);
		}

		// If the part port id is neither the port's own nor a derived id, the utility receives
		// null.
		return ExposedInterfaceUtils.addProvidedInterface(providedInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, referencedInterfaceName, getExposedInterfaces(partPortId));
	}

	@Override
	public RequiredInterface addRequiredInterface(Integer requiredInterfaceId, String referencedInterfaceGuid,
												  Integer referencedInterfaceId, String referencedInterfaceName) {
		if (exposedInterfaces == null) {
			exposedInterfaces = new HashMap<>(4);
		}

		return ExposedInterfaceUtils.addRequiredInterface(requiredInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, referencedInterfaceName, getExposedInterfaces());
	}

	public RequiredInterface addRequiredInterface(Integer partPortId, Integer requiredInterfaceId,
												  String referencedInterfaceGuid,
												  Integer referencedInterfaceId, String referencedInterfaceName) {
		if (exposedInterfaces == null) {
			exposedInterfaces = new HashMap<>(4);
		}

		return ExposedInterfaceUtils.addRequiredInterface(requiredInterfaceId, referencedInterfaceGuid,
				referencedInterfaceId, referencedInterfaceName, getExposedInterfaces(partPortId));
	}
}
