package com.syvilia.bridges.ea.core.utils;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.EAResourceAdapter;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.internal.utils.ReflectionUtil;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.interop.enterprise.architect.EAConnectionString;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.impl.EcoreFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Util class for EA resources.
 */
public class EAResourceUtils {

	/**
	 * Loads an EA resource from the specified file without logging warnings and
	 * errors.
	 * <p/>
	 * The resource is loaded into a new resource set.
	 *
	 * @param file         the existing EA file.
	 * @param readOnly     if the file should be opened as read-only or not.
	 * @param monitor      the progress monitor
	 * @return an EA resource associated to the specified {@link IFile} or null if
	 *         the loaded resource is not an EA resource
	 * @throws IllegalArgumentException if the specified {@link IFile} is null.
	 * @throws FileNotFoundException if the specified {@link IFile} does not exist.
	 */
	public static EAResource loadEAResourceSilent(IFile file, boolean readOnly, IProgressMonitor monitor)
			throws FileNotFoundException {
		// Reject null before building the URI, since getFullPath() needs a file handle.
		if (file == null) {
			throw new IllegalArgumentException("File must not be null");
		}
		// The workspace path becomes a platform resource URI, with encoding enabled, so the URI
		// overload can resolve it through the platform.
		final URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		return loadEAResourceSilent(uri, readOnly, monitor);
	}

	/**
	 * Loads an EA resource from the specified {@link URI} without logging warnings
	 * and errors.
	 * <p/>
	 * The resource is loaded into a new resource set.
	 *
	 * @param uri          the URI of the existing EA file.
	 * @param readOnly     if the file should be opened as read-only or not.
	 * @param monitor      the progress monitor
	 * @return an EA resource associated to the specified {@link URI} or null if
	 *         the loaded resource is not an EA resource
	 * @throws IllegalArgumentException if the specified {@link URI} is null or has
	 *                                  no EA file extension.
	 * @throws FileNotFoundException if the specified {@link URI} does not exist.
	 */
	public static EAResource loadEAResourceSilent(URI uri, boolean readOnly, IProgressMonitor monitor)
			throws FileNotFoundException {
		if (uri == null) {
			throw new IllegalArgumentException("URI must not be null");
		}
		// Existence is checked before the extension, so a missing file with a wrong extension
		// reports FileNotFoundException, not IllegalArgumentException.
		if (!URIConverter.INSTANCE.exists(uri, null)) {
			throw new FileNotFoundException(uri.toString());
		}
		if (!isEaUri(uri)) {
			throw new IllegalArgumentException(
					"File extension must be 'eap': " + uri);
		}

		// Each call uses a new resource set, so the returned resource shares nothing with
		// resources loaded elsewhere.
		final ResourceSetImpl set = new ResourceSetImpl();
		set.getLoadOptions().put("OPTION_READONLY", readOnly);
		// Both reporting options are off; this is what makes the load silent.
		set.getLoadOptions().put("OPTION_REPORT_AS_RESOURCE_MARKERS", false);
		set.getLoadOptions().put("OPTION_REPORT_TO_ERROR_LOG", false);
		set.getLoadOptions().put("PROGRESS_MONITOR", monitor);
		set.getLoadOptions().put("SKIP_SPHINX_INIT", true);

		try {
			// Loading failures from getResource propagate to the caller; they are not caught here.
			final Resource resource = set.getResource(uri, true);
			// A resource of another kind stays loaded in the new set but is not returned.
			if (!(resource instanceof EAResource)) {
				return null;
			}
			return (EAResource) resource;
		} finally {
			// The monitor is dropped from the load options even when loading throws, so the set
			// returned with the resource holds no reference to it.
			set.getLoadOptions().remove("PROGRESS_MONITOR");
		}
	}

	/**
	 * Returns whether the given {@link EObject} is EA-connected.
	 *
	 * @param object the EObject
	 * @return true if the EObject is EA-connected, false otherwise
	 */
	public static boolean isEAConnectedElement(EObject object) {
		final EAAdapter adapter = EAAdapterImpl.adapt(object);
		// A null adapter means the object is not EA-connected.
		if (adapter != null && adapter.isEAConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves the {@link EObject} with the given EA GUID within the given
	 * {@link Resource}.
	 * <p/>
	 * Will return {@code null} if the {@link Resource} does not contain an
	 * {@link EObject} with that GUID.
	 *
	 * @param resource the EA {@link Resource}
	 * @param guid     the EA element's GUID
	 * @return the corresponding {@link EObject} or null
	 * @throws IllegalArgumentException if the {@link Resource} is not an EA
	 *                                  resource or the GUID is null or empty
	 */
	public static EObject getElementForGuid(Resource resource, final String guid) {
		if (!(resource instanceof EAResource)) {
			throw new IllegalArgumentException("Resource must be of type EAResource");
		}
		// Whitespace-only GUIDs are rejected, but a valid GUID is used untrimmed when building the
		// fragment.
		if (guid == null || guid.trim().isEmpty()) {
			throw new IllegalArgumentException("Guid must not be null or empty.");
		}
		final EAResourceImpl eaResource = (EAResourceImpl) resource;
		final IEAContentFactory contentFactory = eaResource.adapt(IEAContentFactory.class, null);
		if (contentFactory == null) {
			throw new IllegalStateException("For some unknown reason, the given EAResource does not have an EA content factory.");
		}
		// The fragment is the factory id, an underscore and the GUID: id F and GUID G give "F_G".
		final String uriFragment = contentFactory.getContentFactoryId() + "_" + guid; //$NON-NLS-1$
		return resource.getEObject(uriFragment);
	}

	/**
	 * Resolves the EA GUID of the given {@link EObject}.
	 * <p/>
	 * Will return {@code null} if the element is not an EA element or if the
	 * element's resource does not represent an EA resource
	 *
	 * @param element the EA element
	 * @return the EA element's GUID or null
	 */
	public static String getGuidForElement(EObject element) {
		final EAFactoryContext context = getContextForElement(element);
		if (context == null) {
			return null;
		}
		return context.getGuidForElement(element);
	}

	private static EAFactoryContext getContextForElement(EObject element) {
		if (element == null) {
			return null;
		}
		final Resource res = element.eResource();
		if (!(res instanceof EAResourceImpl)) {
			return null;
		}
		final EAResourceImpl eaResource = (EAResourceImpl) res;
		// Resources of any other type yield no context, so every public lookup below returns null
		// for them.
		return eaResource.adapt(EAFactoryContext.class, element);
	}

	/**
	 * Resolves the element's ID.
	 * <p/>
	 * Will return {@code null} if the object is not an EA element or if the
	 * element's resource does not represent an EA resource
	 *
	 * @param element the EA element
	 * @return the EA element's ID or null
	 */
	public static Integer getIdForElement(EObject element) {
		final EAFactoryContext context = getContextForElement(element);
		if (context == null) {
			return null;
		}
		final EAObjectType objectType = context.getObjectType(element);
		// The id can only be looked up per object type, so an element of unknown type has no id.
		if (objectType == null) {
			return null;
		}
		return context.getIdFor(element, objectType);
	}

	/**
	 * Resolves the element's object type
	 *
	 * @param element the EA element
	 * @return the name of the EA element's object type or null
	 */
	public static String getObjectTypeForElement(EObject element) {
		final EAFactoryContext context = getContextForElement(element);
		if (context == null) {
			return null;
		}
		final EAObjectType objectType = context.getObjectType(element);
		return objectType == null ? null : objectType.name;
	}

	/**
	 * Checks whether the given {@link IFile} denotes a file that represents a local
	 * EA database.
	 *
	 * @param file the file
	 * @return true if the file represents a local EA database, false otherwise
	 */
	public static boolean isLocalEaFile(IFile file) {
		if (!isEaFile(file)) {
			return false;
		}
		// A file with no OS path counts as local.
		final String osPath = URIToOSPathConverter.getFileFromIFile(file);
		if (osPath == null) {
			return true;
		}
		return isLocalEaFile(osPath);
	}

	/**
	 * Checks whether the given {@link File} denotes a file that represents a local
	 * EA database.
	 *
	 * @param file the file
	 * @return true if the file represents a local EA database, false otherwise
	 */
	public static boolean isLocalEaFile(File file) {
		if (!isEaFile(file)) {
			return false;
		}
		// A file that does not exist yet counts as local; only existing files are parsed as
		// connection strings.
		if (!file.exists()) {
			return true;
		}
		return isLocalEaFile(file.getAbsolutePath());
	}

	/**
	 * Checks whether the given {@link URI} denotes an EA resource.
	 * <p/>
	 * Note: This check does not depend on the URI being a platform uri.
	 *
	 * @param uri the uri
	 * @return true if the file represents an EA resource, false otherwise
	 */
	public static boolean isEaUri(URI uri) {
		if (uri == null) {
			return false;
		}
		final String fileExtension = uri.fileExtension();
		if (fileExtension == null) {
			return false;
		}
		// The extension is lower-cased first, so "EAP" matches; FILE_EXTENSIONS must therefore
		// hold lower-case entries.
		return EAResource.FILE_EXTENSIONS.contains(fileExtension.toLowerCase());
	}

	/**
	 * Checks whether the {@link IFile} denotes an EA resource.
	 * <p/>
	 * Note: This check will not consider whether the {@link IFile} actually exists.
	 *
	 * @param file the file
	 * @return true if the file represents an EA resource, false otherwise
	 */
	public static boolean isEaFile(IFile file) {
		if (file == null) {
			return false;
		}
		final String fileExtension = file.getFileExtension();
		if (fileExtension == null) {
			return false;
		}
		return EAResource.FILE_EXTENSIONS.contains(fileExtension.toLowerCase());
	}

	/**
	 * Checks whether the file has an EA file extension (i.e. ends with ".eap").
	 *
	 * @param file the file
	 * @return true if the file has an EA file extension, or false otherwise
	 */
	public static boolean isEaFile(File file) {
		if (file == null || file.getName() == null) {
			return false;
		}
		// This check is case-insensitive but only accepts the ".eap" suffix; it does not consult
		// FILE_EXTENSIONS.
		return file.getName().toLowerCase().endsWith(".eap");
	}

	/**
	 * Checks whether the given {@link URI} denotes a file that represents a local
	 * EA database.
	 *
	 * @param uri the uri
	 * @return true if the uri represents a local EA database, false otherwise
	 */
	public static boolean isLocalEaUri(URI uri) {
		if (!isEaUri(uri)) {
			return false;
		}
		// A null OS path reaches the private check below and counts as local.
		final String osPath = URIToOSPathConverter.getFileFromURI(uri);
		return isLocalEaFile(osPath);
	}

	/**
	 * Checks whether the given {@link Resource} denotes an EA resource which is
	 * connected to a local EA database.
	 * <p/>
	 * Note: Will return <code>false</code> for any Resource that is not a valid EA
	 * Resource.
	 *
	 * @param resource the resource
	 * @return true if the resource represents a local EA resource, false otherwise
	 */
	public static boolean isLocalEaResource(Resource resource) {
		if (!(resource instanceof EAResourceImpl)) {
			return false;
		}
		final EAResourceImpl eaResource = (EAResourceImpl) resource;
		final IDatabaseAccess db = eaResource.adapt(IDatabaseAccess.class, null);
		if (db != null) {
			// a database opened with the HXTT driver counts as local
			final String currentDriver = db.getCurrentDriver();
			// A null driver name also counts as local; any other named driver means remote.
			return currentDriver == null || "HXTT pure Java database driver".equals(currentDriver);
		} else {
			// Without database access, the decision falls back to the resource URI.
			return isLocalEaUri(resource.getURI());
		}
	}

	private static boolean isLocalEaFile(final String file) {
		// Null or blank paths count as local.
		if (file == null || file.trim().isEmpty()) {
			// no path given: treated as local
			return true;
		}
		try {
			final EAConnectionString ecs = new EAConnectionString(file);
			return ecs.isFile();
		} catch (Exception e) {
			// Any failure to parse the path as a connection string means not local.
			return false;
		}
	}

	/**
	 * Checks whether the given {@link Resource} denotes an EA resource which is
	 * connected to an online EA database.
	 *
	 * @param resource the resource
	 * @return true if the resource represents an online EA resource, false
	 *         otherwise
	 */
	public static boolean isRemoteEaResource(Resource resource) {
		if (!(resource instanceof EAResource)) {
			return false;
		}
		// Only EA resources are negated; anything else is neither local nor remote.
		return !isLocalEaResource(resource);
	}

	/**
	 * Checks whether the given {@link IFile} denotes a file that represents an
	 * online EA database.
	 *
	 * @param file the file
	 * @return true if the file represents an online EA database, false otherwise
	 */
	public static boolean isRemoteEaFile(IFile file) {
		if (!isEaFile(file)) {
			return false;
		}
		final String osPath = URIToOSPathConverter.getFileFromIFile(file);
		if (osPath == null) {
			// Unlike the local check, a missing OS path here means not remote.
			return false;
		}
		// Exceptions from parsing the connection string propagate here, unlike in the private
		// local check.
		final EAConnectionString ecs = new EAConnectionString(osPath);
		return ecs.isRemoteDatabase();
	}

	/**
	 * Checks whether the given {@link File} denotes a file that represents an
	 * online EA database.
	 *
	 * @param file the file
	 * @return true if the file represents an online EA database, false otherwise
	 */
	public static boolean isRemoteEaFile(File file) {
		if (!isEaFile(file)) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		final EAConnectionString ecs = new EAConnectionString(file.getAbsolutePath());
		return ecs.isRemoteDatabase();
	}

	/**
	 * Checks whether the given {@link URI} denotes a file that represents an online
	 * EA database.
	 *
	 * @param uri the file
	 * @return true if the uri represents an online EA database, false otherwise
	 */
	public static boolean isRemoteEaUri(URI uri) {
		if (!isEaUri(uri)) {
			return false;
		}
		// The URI must exist; a missing file is never reported as remote.
		if (!URIConverter.INSTANCE.exists(uri, null)) {
			return false;
		}
		final String osPath = URIToOSPathConverter.getFileFromURI(uri);
		if (osPath == null) {
			return false;
		}
		final EAConnectionString ecs = new EAConnectionString(osPath);
		return ecs.isRemoteDatabase();
	}

	/**
	 * Collects all {@link EAModelError} issues of the {@link Resource}.
	 *
	 * @param resource the {@link Resource}
	 * @return the list of all errors and warnigns (never null)
	 */
	public static List<EAModelError> getEAModelErrors(Resource resource) {
		// The resource must not be null. The count is only an upper bound for the capacity,
		// because diagnostics that are not EAModelError are skipped.
		final int totalIssues = resource.getErrors().size() + resource.getWarnings().size();
		if (totalIssues == 0) {
			// The empty result is a shared immutable list; callers must not add to it.
			return Collections.emptyList();
		}
		final List<EAModelError> issues = new ArrayList<>(totalIssues);
		// Errors come first in the result, followed by warnings.
		for (final Resource.Diagnostic error : resource.getErrors()) {
			if (error instanceof EAModelError) {
				issues.add((EAModelError) error);
			}
		}
		for (final Resource.Diagnostic warning : resource.getWarnings()) {
			if (warning instanceof EAModelError) {
				issues.add((EAModelError) warning);
			}
		}
		return issues;
	}

	/**
	 * Interface providing a runnable that optimizes adding many elements at once.
	 * This interface should be used in conjunction with the method
	 * {@link EAResourceUtils#addElements(AddElementsRunnable)}
	 */
	public interface AddElementsRunnable {
		/**
		 * Returns all parents of all elements that should be added. Must not be null.
		 * <p/>
		 * Parents that are EA Connected Elements also notify their {@link Resource}
		 * that multiple elements are being added at once.
		 *
		 * @see #addElements()
		 */
		Collection<EObject> getParents();

		/**
		 * Adds all elements to their parent.
		 * <p/>
		 * The key of the map is the element that is added to the model. The value is
		 * the {@link Setting} of the parent where the element should be inserted.
		 * <p/>
		 * Note that the parent of the {@link Setting} must be included in the
		 * collection returned by {@link #getParents()}.
		 */
		Map<EObject, Setting> addElements();
	}

	/**
	 * Adds all elements that are specified in the collection.
	 * <p/>
	 * The key of the map is the element that is added to the model. The value is the
	 * {@link Setting} of the parent where the element should be inserted.
	 * <p/>
	 * Elements that could not be added are logged and skipped.
	 *
	 * @param elementsToParentAndFeatureMap
	 *                                      the map of all elements that are added.
	 * @return the collection of all elements that were added. Never null
	 */
	public static Collection<EObject> addElements(Map<EObject, Setting> elementsToParentAndFeatureMap) {
		// The map is copied, keeping insertion order, so removing failed elements below never
		// changes the caller's map.
		final Map<EObject, Setting> mapCopy = new LinkedHashMap<>(elementsToParentAndFeatureMap);
		final Collection<EObject> addedElements = new ArrayList<>();
		boolean notificationRequired = false;
		for (final Iterator<EObject> iter = mapCopy.keySet().iterator(); iter.hasNext();) {
			final EObject element = iter.next();
			final Setting setting = mapCopy.get(element);
			// A missing setting aborts the loop; elements added before it stay in the model, and
			// no notification is sent.
			if (setting == null) {
				throw new IllegalArgumentException("Parent setting is missing for: " + element); //$NON-NLS-1$
			}
			final EObject parent = setting.getEObject();
			// Only EA-connected parents have their per-element add notification suppressed; a
			// single batch notification replaces it after the loop.
			final EAAdapterImpl adapter = isEAConnectedElement(parent) ? getAdapterOfType(parent, EAAdapterImpl.class) : null;
			if (adapter != null) {
				adapter.disableAddNotification();
			}
			try {
				setting.set(element); // Add the element to its parent
				addedElements.add(element);
				// One element with an EA-connected parent is enough to require the batch
				// notification.
				notificationRequired |= (adapter != null);
			} catch (Exception e) {
				// Catch everything and go on
				EABridgeActivator.log("Failed to add element to model: " + element, IStatus.ERROR, e, false, true); //$NON-NLS-1$
				// Failed elements are dropped from the copy so the batch notification only covers
				// elements that were added.
				iter.remove();
			} finally {
				if (adapter != null) {
					// Notifications are re-enabled in finally, so a failed add never leaves the
					// adapter muted.
					adapter.enableAddNotification();
				}
			}
		} // for loop
		if (notificationRequired) {
			// The whole copy is passed, including elements whose parents are not EA-connected.
			notifyAddElements(mapCopy);
		}
		return addedElements;
	}

	/**
	 * Adds multiple elements using the given runnable.
	 * <p/>
	 * For each EA-connected parent returned by
	 * {@link AddElementsRunnable#getParents()}, the add notification of its
	 * {@link EAAdapterImpl} is disabled while the runnable adds the elements and
	 * enabled again afterwards. If any such adapter was found, the
	 * {@link EAResourceAdapter} of the resource is then notified about all added
	 * elements at once.
	 *
	 * @param runnable the {@link AddElementsRunnable}. Must not be null.
	 */
	public static void addElements(final AddElementsRunnable runnable) {
		final Collection<EObject> parents = runnable.getParents();
		final List<EAAdapterImpl> adapters = new ArrayList<>(parents.size());
		boolean notificationRequired = false;
		for (final EObject parent : parents) {
			if (isEAConnectedElement(parent)) {
				final EAAdapterImpl adapter = getAdapterOfType(parent, EAAdapterImpl.class);
				if (adapter != null) {
					adapter.disableAddNotification();
					// Adapters are remembered so each one can be re-enabled, even when the
					// runnable throws.
					adapters.add(adapter);
					notificationRequired = true;
				}
			}
		}
		final Map<EObject, Setting> elementsToParentAndFeatureMap = new LinkedHashMap<>(parents.size());
		try {
			// If the runnable throws, the adapters are re-enabled and the exception propagates
			// with no batch notification.
			final Map<EObject, Setting> addedElements = runnable.addElements();
			elementsToParentAndFeatureMap.putAll(addedElements);
		} finally {
			for (final EAAdapterImpl tc : adapters) {
				tc.enableAddNotification();
			}
		}
		// Notification depends only on the parents: an empty result map is skipped inside
		// notifyAddElements.
		if (notificationRequired) {
			notifyAddElements(elementsToParentAndFeatureMap);
		}
	}

	private static void notifyAddElements(Map<EObject, Setting> elementsToParentAndFeatureMap) {
		if (elementsToParentAndFeatureMap.isEmpty()) {
			return;
		}
		// The resource is taken from the parent in the first entry; all entries are expected to
		// share that resource.
		final Resource resource = elementsToParentAndFeatureMap.values().iterator().next().getEObject().eResource();
		final EAResourceAdapter adapter = getAdapterOfType(resource, EAResourceAdapter.class);
		if (adapter != null) {
			adapter.notifyAddMultipleElements(elementsToParentAndFeatureMap);
		} else {
			// A batch of EA elements cannot be announced without the resource adapter, so its
			// absence fails loudly.
			throw new IllegalStateException("Could not find EA Resource Adapter which is required to add multiple elements in resource: " + resource);
		}
	}

	/**
	 * Returns the first matching adapter in the notifier's list, or null for a null notifier.
	 */
	private static <T extends Adapter> T getAdapterOfType(Notifier notifier, Class<T> adapterClass) {
		if (notifier != null) {
			for (Adapter a : notifier.eAdapters()) {
				if (adapterClass.isInstance(a)) {
					return adapterClass.cast(a);
				}
			}
		}
		return null;
	}

	/**
	 * Creates a {@link Setting} for the given {@link EObject} and
	 * {@link EReference}. For a many-valued reference, setting a value adds it to
	 * the list.
	 * 
	 * @param element the {@link EObject}. Must not be null.
	 * @param feature the {@link EReference}. Must not be null.
	 * 
	 * @throws IllegalArgumentException if the specified {@link EReference} is not a feature of the specified {@link EObject}'s type
	 */
	public static Setting createSetting(final EObject element, final EReference feature) {
		if (element == null || feature == null) {
			throw new IllegalArgumentException("Arguments must not be null");
		}
		// Inherited features count, because getEAllStructuralFeatures includes supertype features.
		if (!element.eClass().getEAllStructuralFeatures().contains(feature)) {
			throw new IllegalArgumentException("Element's type '" + element.eClass().getName() +
					"' does not know feature '" + feature.getName() + "'");
		}
		// This setting supports addElements: for a many-valued feature set() appends instead of
		// replacing, and unset() is unsupported.
		return new Setting() {

			EObject object = element;
			EStructuralFeature structuralFeature = feature;

			@Override
			public void unset() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void set(Object newValue) {
				if (structuralFeature.isMany()) {
					@SuppressWarnings("unchecked")
					final List<Object> list = (List<Object>) object.eGet(structuralFeature);
					list.add(newValue);
				} else {
					object.eSet(structuralFeature, newValue);
				}
			}

			@Override
			public boolean isSet() {
				return object.eIsSet(structuralFeature);
			}

			@Override
			public EStructuralFeature getEStructuralFeature() {
				return structuralFeature;
			}

			@Override
			public EObject getEObject() {
				return object;
			}

			@Override
			public Object get(boolean resolve) {
				return object.eGet(structuralFeature, resolve);
			}
		};
	}

	/**
	 * Adds a TaggedValue annotation to an EModelElement.
	 * <p/>
	 * Does not allow null keys, but allows null values.
	 * 
	 * @param element               the EModelElement. Must not be null.
	 * @param key                   the tagged value key. Must not be null.
	 * @param value                 the tagged value's value
	 * @param insertAsFirstElement  indicates whether the key-value mapping should be
	 * 								put as first element or as last element. Only applies when
	 * 								a duplicate key is added.
	 * @return true if the Tagged Value is part of the model after the method has
	 *         finished, false if the value is not part of the model
	 * @throws IllegalArgumentException if the element is null
	 * @throws IllegalArgumentException if the key is null
	 */
	public static boolean addTaggedValue(final EModelElement element, final String key, final String value, final boolean insertAsFirstElement) {
		if (element == null) {
			throw new IllegalArgumentException("element must not be null");
		}
		if (key == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		final EAnnotation existingAnnotation = element.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValue");
		if (existingAnnotation == null) {
			// With no annotation yet, one is created that holds this single entry.
			EcoreUtil.setAnnotation(element, "http://com.syvilia.bridges.ea.uml/TaggedValue", key, value);
			return true;
		}
		final EMap<String, String> details = existingAnnotation.getDetails();
		if (!details.containsKey(key)) {
			details.put(key, value);
			return true;
		}
		// we need to compare value; if value is equal, its fine
		for (Entry<String, String> existingEntry : details) {
			if (Objects.equals(existingEntry.getKey(), key) 
				&& Objects.equals(existingEntry.getValue(), value)) {
				return true;
			}
		}
		// the key is already there with another value: add a duplicate only if allowed
		if (duplicateKeysAllowed(element.eResource())) {
			@SuppressWarnings("unchecked")
			final BasicEMap.Entry<String, String> entry = (BasicEMap.Entry<String, String>) ((EcoreFactoryImpl) EcoreFactoryImpl.eINSTANCE).createEStringToStringMapEntry();
			entry.setKey(key);
			entry.setValue(value);
			if (insertAsFirstElement) {
				details.add(0, entry);
				// This is an identity comparison: if a lookup by key does not return this very
				// value, the entry is moved to the front of its hash bucket.
				if (details.get(key) != value) {
					moveToFrontReflectively(details, entry);
				}
			} else {
				details.add(entry);
			}
			return true;
		}
		// Duplicates are not allowed, so the value is not stored and the caller gets false.
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void moveToFrontReflectively(EMap<String, String> details, final BasicEMap.Entry<String, String> entry) {
		// This reads the private hash buckets of the EMap. If the field is missing or is not a
		// List array, nothing is moved.
		final Object data = ReflectionUtil.getPrivateFieldValue(details, "entryData");
		if (data instanceof List[]) {
			final List<?>[] dataArray = (List<?>[]) data;
			for (int i=0; i< dataArray.length; i++) {
				final List<?> list = dataArray[i];
				if (list != null) {
					for (int j=0; j< list.size(); j++) {
						if (entry == list.get(j)) {
							// Moving the entry to index 0 of its bucket makes get(key) find it
							// before the older entry with the same key.
							if (j > 0) {
								if (list instanceof BasicEList<?>) {
									((BasicEList<?>)list).move(j, 0);
								}
							}
							return;
						}
					}
				}
			}
		}
	}

	private static boolean duplicateKeysAllowed(Resource resource) {
		// Resources that are not EA resources always accept duplicate keys.
		if (!(resource instanceof EAResource)) {
			return true;
		}
		final EAResourceImpl eaResource = (EAResourceImpl) resource;
		final EAFactoryContext context = eaResource.adapt(EAFactoryContext.class, null);
		if (context != null) {
			final EAExtensionManager extensionManager = (EAExtensionManager) context.getData(EAExtensionManager.DATA_KEY);
			if (extensionManager != null) {
				return extensionManager.isLoadDuplicateTaggedValueKeys();
			}
		}
		// An EA resource without a context or an extension manager rejects duplicates.
		return false;
	}

	/**
	 * Returns the column type of the tagged value VALUE column per table, see
	 * {@link TaggedValueHelper#getTaggedValueColumnType(IFile)}.
	 */
	public static Map<String, String> getTaggedValueColumnType(IFile file) throws FileNotFoundException {
		return TaggedValueHelper.getTaggedValueColumnType(file);
	}

	/**
	 * Writes a copy of the EA file with changed tagged value lengths, see
	 * {@link TaggedValueHelper#setExtendedTaggedValueLength(IFile, IFile, Map)}.
	 */
	public static void setExtendedTaggedValueLength(IFile file, IFile changedFile, Map<String, Integer> newLength)
			throws FileNotFoundException {
		TaggedValueHelper.setExtendedTaggedValueLength(file, changedFile, newLength);
	}
}
