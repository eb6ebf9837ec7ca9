package com.syvilia.bridges.ea.core.internal.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEANotification;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyCreator;
import com.syvilia.bridges.ea.core.internal.lic.LHelper;
import com.syvilia.bridges.ea.core.internal.resource.EAProxyCreator;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * The state of one loaded EA resource that its content factory, loaders and adapters share: the
 * database, the two-way maps between model elements and their EA ids and GUIDs, the adapter
 * factory, the load/unload/read-only flags and a map of further data by key.
 * <p>
 * Each element has at most one primary registration (an {@link EAObjectType} with id, and a
 * GUID) and any number of additional ones (further rows of other tables that belong to the same
 * element, such as the t_object row of a package). Additional ids and GUIDs resolve to the element,
 * but the element's own id and GUID stay the primary ones. The maps and the data are guarded by
 * the context's lock, since loaders may run in parallel.
 * </p>
 */
public class EAFactoryContext {

	/**
	 * The database of the resource; null only for a context without a database.
	 */
	public final IDatabaseAccess db;

	private final EAResource resource;
	private final URI uri;
	private final boolean readonly;
	private final EAAdapterFactory adapterFactory;

	private volatile boolean loading;
	private volatile boolean unloading;
	private Boolean trial;

	/** Per type: id to element, including additional ids. */
	private final Map<EAObjectType, Map<Integer, EObject>> elementsById = new EnumMap<>(EAObjectType.class);
	/** Per type: element to its id of that type. */
	private final Map<EAObjectType, Map<EObject, Integer>> idsByElement = new EnumMap<>(EAObjectType.class);
	/** The primary type of each element registered with a type. */
	private final Map<EObject, EAObjectType> types = new IdentityHashMap<>();
	private final Map<String, EObject> elementsByGuid = new HashMap<>();
	private final Map<EObject, String> guidsByElement = new IdentityHashMap<>();
	/** Additional ids and GUIDs of each element, so that remove finds them. */
	private final Map<EObject, List<Additional>> additionalIds = new IdentityHashMap<>();

	/** One additional registration: type, id and the GUID, which may be null. */
	private static final class Additional {
		final EAObjectType type;
		final Integer id;
		final String guid;

		Additional(EAObjectType type, Integer id, String guid) {
			this.type = type;
			this.id = id;
			this.guid = guid;
		}
	}

	private final Map<String, Object> data = new HashMap<>();

	/**
	 * @param db the database of the resource
	 * @param resource the resource whose contents this context describes
	 * @param uri the URI of the resource
	 * @param readonly whether model changes must not be written to the database
	 * @param adapterFactory the factory for the EA adapters of the elements, or null; it receives
	 *            this context
	 */
	public EAFactoryContext(IDatabaseAccess db, EAResource resource, URI uri, boolean readonly,
			EAAdapterFactory adapterFactory) {
		this.db = db;
		this.resource = resource;
		this.uri = uri;
		this.readonly = readonly;
		this.adapterFactory = adapterFactory;
		for (EAObjectType type : EAObjectType.values()) {
			elementsById.put(type, new HashMap<>());
			idsByElement.put(type, new IdentityHashMap<>());
		}
		if (adapterFactory != null) {
			adapterFactory.setContext(this);
		}
	}

	// State -----------------------------------------------------------------

	public EAResource getEAResource() {
		return resource;
	}

	public ResourceSet getResourceSet() {
		return resource == null ? null : resource.getResourceSet();
	}

	public URI getUri() {
		return uri;
	}

	public EAAdapterFactory getAdapterFactory() {
		return adapterFactory;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isUnloading() {
		return unloading;
	}

	public void setUnloading(boolean unloading) {
		this.unloading = unloading;
	}

	/**
	 * Whether the license is a trial license; asked once per context.
	 */
	public synchronized boolean isT() {
		if (trial == null) {
			trial = LHelper.isT();
		}
		return trial;
	}

	/**
	 * The proxy creator of highest priority from the {@link EAExtensionManager} in this context's
	 * data. Outside a running platform no creator is registered, and the default
	 * {@link EAProxyCreator} is used.
	 *
	 * @throws IllegalStateException if the context has no extension manager, or no proxy creator is
	 *             registered in the running platform
	 */
	public IEAProxyCreator getProxyCreator() {
		final EAExtensionManager extensionManager = (EAExtensionManager) getData(EAExtensionManager.DATA_KEY);
		if (extensionManager == null) {
			throw new IllegalStateException("No extension manager in the context of: " + uri);
		}
		try {
			return extensionManager.getProxyCreator();
		} catch (IllegalStateException e) {
			if (Platform.isRunning()) {
				throw e;
			}
			return EAProxyCreator.DEFAULT;
		}
	}

	// Data ------------------------------------------------------------------

	public synchronized Object getData(String key) {
		return data.get(key);
	}

	/**
	 * Stores a value under the key; a null value removes the key.
	 *
	 * @return the value stored before, or null
	 */
	public synchronized Object addData(String key, Object value) {
		return value == null ? data.remove(key) : data.put(key, value);
	}

	// Registration ----------------------------------------------------------

	/**
	 * Registers the element under the type, id and GUID of the given ids, and their additional ids
	 * as additional registrations. IDs without a type register the GUID only.
	 *
	 * @return the EA adapter of the element
	 */
	public EAAdapter add(EObject element, IDs ids) {
		if (ids == null) {
			throw new IllegalArgumentException("IDs must not be null for: " + element);
		}
		final EAAdapter adapter;
		if (ids.eaElementType == null) {
			adapter = addGuidElement(element, ids.guid);
		} else {
			adapter = add(element, ids.eaElementType, IDs.isValidId(ids.id) ? ids.id : null, ids.guid);
		}
		if (ids.getAdditionalIDs() != null) {
			for (IDs additional : ids.getAdditionalIDs()) {
				addAdditional(element, additional.eaElementType, additional.guid, additional.id);
			}
		}
		return adapter;
	}

	/**
	 * Registers the element as the row with this id of the table of the type, and under the GUID.
	 * A former registration of the element under another type is dropped, so that an element that
	 * changes its kind (such as an attribute that becomes a part) is found under its new row only.
	 * The registration comes before the adapter is made, because the adapter factory asks for
	 * it. Elements waiting for this one to be added are notified, during a load too.
	 *
	 * @return the EA adapter of the element, or null if there is no adapter factory or none is made
	 */
	public EAAdapter add(EObject element, EAObjectType type, Integer id, String guid) {
		if (element == null || type == null) {
			throw new IllegalArgumentException("Element and type must not be null: " + element + ", " + type);
		}
		synchronized (this) {
			// Without an id the type is not recorded, since an adapter asks for the id of the type.
			if (id != null) {
				final EAObjectType oldType = types.put(element, type);
				if (oldType != null && oldType != type) {
					unregisterId(element, oldType);
				}
				registerId(element, type, id);
			}
			if (guid != null) {
				registerGuid(element, guid);
			}
		}
		final EAAdapter adapter = adapterFactory == null ? null : adapterFactory.adapt(element);
		notifyAddedToEA(element, type, id, guid);
		return adapter;
	}

	public EAAdapter addElement(EObject element, Integer id, String guid) {
		return add(element, EAObjectType.ELEMENT, id, guid);
	}

	public EAAdapter addPackage(EObject element, Integer id, String guid) {
		return add(element, EAObjectType.PACKAGE, id, guid);
	}

	public EAAdapter addAttribute(EObject element, Integer id, String guid) {
		return add(element, EAObjectType.ATTRIBUTE, id, guid);
	}

	public EAAdapter addOperation(EObject element, Integer id, String guid) {
		return add(element, EAObjectType.OPERATION, id, guid);
	}

	public EAAdapter addConnector(EObject element, Integer id, String guid) {
		return add(element, EAObjectType.CONNECTOR, id, guid);
	}

	/**
	 * Registers an element that has a GUID but no row of its own type (such as a parameter or a
	 * region).
	 *
	 * @return the EA adapter of the element
	 */
	public EAAdapter addGuidElement(EObject element, String guid) {
		if (element == null || guid == null) {
			throw new IllegalArgumentException("Element and GUID must not be null: " + element + ", " + guid);
		}
		synchronized (this) {
			registerGuid(element, guid);
		}
		final EAAdapter adapter = adapterFactory == null ? null : adapterFactory.adapt(element);
		notifyAddedToEA(element, null, null, guid);
		return adapter;
	}

	/**
	 * Registers a further row that belongs to an element registered before (note: GUID before id).
	 * The id and GUID resolve to the element; its primary id of that type and its GUID are kept if
	 * it has them. The adapter of the element records the row as a redundant id (if it has a GUID).
	 *
	 * @return the EA adapter of the element
	 */
	public EAAdapter addAdditional(EObject element, EAObjectType type, String guid, Integer id) {
		if (element == null || type == null || id == null) {
			throw new IllegalArgumentException("Element, type and id must not be null: " + element + ", " + type + ", " + id);
		}
		synchronized (this) {
			final EObject former = elementsById.get(type).put(id, element);
			if (former != null && former != element) {
				dropStaleId(former, type, id);
			}
			idsByElement.get(type).putIfAbsent(element, id);
			if (guid != null) {
				elementsByGuid.putIfAbsent(guid, element);
				guidsByElement.putIfAbsent(element, guid);
			}
			additionalIds.computeIfAbsent(element, e -> new ArrayList<>(1)).add(new Additional(type, id, guid));
		}
		final EAAdapter adapter = adapterFactory == null ? null : adapterFactory.adapt(element);
		if (adapter != null && guid != null) {
			adapter.addRedundantID(guid, id, type);
		}
		return adapter;
	}

	/**
	 * Drops every registration of the element and detaches the EA adapters of this context from it.
	 * A null element is ignored.
	 */
	public void remove(EObject element) {
		if (element == null) {
			return;
		}
		unregister(element);
		final List<Adapter> toRemove = new ArrayList<>(1);
		for (Adapter adapter : element.eAdapters()) {
			if (adapter instanceof EAAdapter && ((EAAdapter) adapter).getEAContext() == this) {
				toRemove.add(adapter);
			}
		}
		element.eAdapters().removeAll(toRemove);
	}

	/**
	 * Drops every registration of the element and detaches the given adapter from it.
	 */
	public void remove(EObject element, Adapter adapter) {
		if (element == null) {
			return;
		}
		unregister(element);
		if (adapter != null) {
			element.eAdapters().remove(adapter);
		}
	}

	/**
	 * Tells the element and its adapters that it has been added to EA. The values may be null
	 * where the element has none.
	 */
	public void notifyAddedToEA(EObject element, EAObjectType type, Integer id, String guid) {
		if (element != null && element.eDeliver() && !element.eAdapters().isEmpty()) {
			element.eNotify(new AddedToEANotification(element, type, id, guid));
		}
	}

	private void registerId(EObject element, EAObjectType type, Integer id) {
		final Integer oldId = idsByElement.get(type).put(element, id);
		if (oldId != null && !oldId.equals(id) && elementsById.get(type).get(oldId) == element) {
			elementsById.get(type).remove(oldId);
		}
		final EObject former = elementsById.get(type).put(id, element);
		if (former != null && former != element) {
			dropStaleId(former, type, id);
		}
	}

	/** The id now belongs to another element; the former one loses it. */
	private void dropStaleId(EObject former, EAObjectType type, Integer id) {
		if (id.equals(idsByElement.get(type).get(former))) {
			idsByElement.get(type).remove(former);
		}
	}

	private void registerGuid(EObject element, String guid) {
		final String oldGuid = guidsByElement.put(element, guid);
		if (oldGuid != null && !oldGuid.equals(guid) && elementsByGuid.get(oldGuid) == element) {
			elementsByGuid.remove(oldGuid);
		}
		final EObject former = elementsByGuid.put(guid, element);
		if (former != null && former != element && guid.equals(guidsByElement.get(former))) {
			guidsByElement.remove(former);
		}
	}

	private void unregisterId(EObject element, EAObjectType type) {
		final Integer id = idsByElement.get(type).remove(element);
		if (id != null && elementsById.get(type).get(id) == element) {
			elementsById.get(type).remove(id);
		}
	}

	private synchronized void unregister(EObject element) {
		types.remove(element);
		for (EAObjectType type : EAObjectType.values()) {
			unregisterId(element, type);
		}
		final String guid = guidsByElement.remove(element);
		if (guid != null && elementsByGuid.get(guid) == element) {
			elementsByGuid.remove(guid);
		}
		final List<Additional> additional = additionalIds.remove(element);
		if (additional != null) {
			for (Additional ids : additional) {
				if (elementsById.get(ids.type).get(ids.id) == element) {
					elementsById.get(ids.type).remove(ids.id);
				}
				if (ids.guid != null && elementsByGuid.get(ids.guid) == element) {
					elementsByGuid.remove(ids.guid);
				}
			}
		}
	}

	// Lookups ---------------------------------------------------------------

	/**
	 * Whether the element has a GUID in this context and lies in its resource (or the resource is
	 * being unloaded).
	 */
	public boolean isEAConnected(EObject element) {
		if (element == null || getGuidForElement(element) == null) {
			return false;
		}
		return unloading || element.eResource() == resource;
	}

	public synchronized String getGuidForElement(EObject element) {
		return element == null ? null : guidsByElement.get(element);
	}

	public synchronized EObject getElementForGuid(String guid) {
		return guid == null ? null : elementsByGuid.get(guid);
	}

	/**
	 * The primary type the element is registered with, or null.
	 */
	public synchronized EAObjectType getObjectType(EObject element) {
		return element == null ? null : types.get(element);
	}

	/**
	 * The id of the element's row in the table of the type, or null.
	 */
	public synchronized Integer getIdFor(EObject element, EAObjectType type) {
		return element == null || type == null ? null : idsByElement.get(type).get(element);
	}

	public Integer getIdForElement(EObject element) {
		return getIdFor(element, EAObjectType.ELEMENT);
	}

	public Integer getIdForPackage(EObject element) {
		return getIdFor(element, EAObjectType.PACKAGE);
	}

	public Integer getIdForAttribute(EObject element) {
		return getIdFor(element, EAObjectType.ATTRIBUTE);
	}

	public Integer getIdForOperation(EObject element) {
		return getIdFor(element, EAObjectType.OPERATION);
	}

	public Integer getIdForConnector(EObject element) {
		return getIdFor(element, EAObjectType.CONNECTOR);
	}

	/**
	 * The element registered for the id in the table of the type, or null.
	 */
	public synchronized EObject getObjectForId(EAObjectType type, Integer id) {
		return type == null || id == null ? null : elementsById.get(type).get(id);
	}

	public EObject getElementForId(Integer id) {
		return getObjectForId(EAObjectType.ELEMENT, id);
	}

	public EObject getPackageForId(Integer id) {
		return getObjectForId(EAObjectType.PACKAGE, id);
	}

	public EObject getAttributeForId(Integer id) {
		return getObjectForId(EAObjectType.ATTRIBUTE, id);
	}

	public EObject getOperationForId(Integer id) {
		return getObjectForId(EAObjectType.OPERATION, id);
	}

	public EObject getConnectorForId(Integer id) {
		return getObjectForId(EAObjectType.CONNECTOR, id);
	}

	public Collection<Integer> getAllPackageIDs() {
		return getAllIDs(EAObjectType.PACKAGE);
	}

	public Collection<Integer> getAllElementIDs() {
		return getAllIDs(EAObjectType.ELEMENT);
	}

	public Collection<Integer> getAllAttributeIDs() {
		return getAllIDs(EAObjectType.ATTRIBUTE);
	}

	public Collection<Integer> getAllOperationIDs() {
		return getAllIDs(EAObjectType.OPERATION);
	}

	public Collection<Integer> getAllConnectorIDs() {
		return getAllIDs(EAObjectType.CONNECTOR);
	}

	/** A copy of the registered ids of the type, additional ones included. */
	private synchronized Collection<Integer> getAllIDs(EAObjectType type) {
		return new ArrayList<>(elementsById.get(type).keySet());
	}

	@Override
	public String toString() {
		return "EAFactoryContext [uri=" + uri + ", readonly=" + readonly + ", loading=" + loading + ", unloading="
				+ unloading + ", db=" + db + "]";
	}
}
