package com.syvilia.bridges.ea.uml.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.factories.EADatatypesResourceFactory;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileIndexer;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLHelperImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLSaveImpl;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Exports/Copies EA UML Resources to a standard UML {@link Resource}
 *
 */
public class EAResourceUMLExporter {

	// constants
	private static final String MODEL_LIBRARY_NAME = "ModelLibrary";

	// ordering a list of model content:
	// 1. models (the EA datatypes library model after the other models)
	// 2. profiles
	// 3. other packages
	// 4. all remaining elements
	private static final Comparator<EObject> ROOT_LIST_COMPARATOR = (o1, o2) -> {
		if (o1 == o2)
			return 0;
		if (o1 instanceof Model) {
			if (o2 instanceof Model) {
				// If both models are named EADataTypes, o1 is still sorted after o2.
				boolean o1IsLib = "EADataTypes".equals(((Model) o1).getName());
				if (o1IsLib)
					return 1;
				boolean o2IsLib = "EADataTypes".equals(((Model) o2).getName());
				if (o2IsLib)
					return -1;
				return 0; // equal
			} else {
				return -1;
			}
		} else if (o1 instanceof Profile) {
			if (o2 instanceof Model) {
				return 1;
			} else if (o2 instanceof Profile) {
				return 0;
			} else {
				return -1;
			}
		} else if (o1 instanceof org.eclipse.uml2.uml.Package) {
			if (o2 instanceof Model || o2 instanceof Profile)
				return 1;
			else if (o2 instanceof org.eclipse.uml2.uml.Package)
				return 0;
			else
				return -1;
		} else {
			if (o2 instanceof org.eclipse.uml2.uml.Package)
				return 1;
			else {
				return 0;
			}
		}
	};

	// ============================================
	// === Methods
	// ============================================
	public EAResourceUMLExporter() {

	}

	// -------------------------
	// -- Export / Copy to UML Resource
	// -------------------------
	static UMLResource exportEapToUmlResource(EAResource eaResource, URI umlResourceUri, IProgressMonitor monitor,
			EcoreUtil.Copier copier) {
		// The URI is checked before anything is created, so a null URI never adds a resource to
		// the resource set.
		if (umlResourceUri == null)
			throw new IllegalArgumentException("URI must not be null");

		// Registers the UML resource factories on the EA resource set, so that createResource
		// below can yield a UMLResource for a .uml URI.
		UMLUtil.init(eaResource.getResourceSet());

		// create a new Resource for the UML contents and register it with given
		// URI
		Resource umlResource = eaResource.getResourceSet().createResource(umlResourceUri);
		if (!(umlResource instanceof UMLResource))
			throw new IllegalArgumentException("Could not create UML resource for URI: " + umlResourceUri.toString());

		// do the copy
		copyContents(eaResource, (UMLResource) umlResource, copier);

		// check for dangling references
		DanglingReferences danglingReferences = checkForDanglingReferences(umlResource.getContents());
		// The new resource stays in the resource set even when this throws. The message lists
		// every dangling reference; beyond 150 it lists only the first 100.
		if (danglingReferences.isEmpty() == false) {
			throw new RuntimeException(danglingReferences.toString());
		}

		return (UMLResource) umlResource;
	}

	// --------------
	// -- helpers
	// --------------

	private static void copyContents(EAResource eaResource, UMLResource umlResource, EcoreUtil.Copier copier) {

		// copyAll only copies containment trees here. Cross references are set later by
		// copyReferences, once all libraries and profiles are also in the copier map.
		List<EObject> copy = (List<EObject>) copier.copyAll(eaResource.getContents());

		// Both library and profile copies must be made before copyReferences. Otherwise references
		// to them would keep pointing at the originals and show up as dangling.
		copyPrimitiveLibraries(eaResource, copy, copier);

		// Must run after the copyAll above, because it looks up the already made copies of the
		// stereotype applications in the copier.
		Collection<DynamicEObjectImpl> stereotypeApplications = copyXmlProfiles(eaResource, copy, copier);

		// copy all internal references
		copier.copyReferences();
		// fix cross references in stereotype applications, that may have been
		// copied before the target they point to:
		// re-set underlying stereotype to new generated EClass and make
		// non-containment cross-reference point to new copied objects
		fixStereotypeApplications(stereotypeApplications, copier);

		// sort the roots
		Collections.sort(copy, ROOT_LIST_COMPARATOR);
		// The roots are sorted before adding, so models come first, the EA datatypes model comes
		// after the other models, and profiles follow. Collections.sort is stable, so roots that
		// compare equal keep their copy order.
		umlResource.getContents().addAll(copy);

		// some fixes...
		fixUmlModelCopy(umlResource);
	}


	/**
	 * Each application's EClass comes from the original profile's definition. It is swapped for
	 * the copied EClass, which copyXmlProfiles made by copying the profile. Feature values are
	 * read and written by index, so the copied EClass must keep the same feature order.
	 */
	private static void fixStereotypeApplications(Collection<DynamicEObjectImpl> stereotypeApplications,
			EcoreUtil.Copier copier) {
		for (DynamicEObjectImpl stApp : stereotypeApplications) {
			EClass oldEClass = stApp.eClass();
			EClass newEClass = (EClass) copier.get(oldEClass);
			if (newEClass != null) {
				// re-set underlying stereotype to (copied) newEClass
				stApp.eSetClass(newEClass);
				// fix non-containment cross-references to copied objects
				for (int i = 0; i < oldEClass.getFeatureCount(); i++) {
					Object oldValue = stApp.dynamicGet(i);
					if (oldValue instanceof EObject) {
						// Only values that still live in a resource, i.e. originals, are remapped.
						// Values without a copy in the copier stay as they are.
						if (((EObject) oldValue).eResource() != null) {
							Object newValue = copier.get(oldValue);
							if (newValue != null) {
								// trigger update of dynamic property
								stApp.dynamicSet(i, newValue);
							}
						}
					}
				}
			}
		}
	}

	private static void fixUmlModelCopy(UMLResource umlResource) {
		// find Dependencies with target (supplier / client) specified twice
		// (some problem on EA model)
		List<Dependency> dependenciesWithDupSuppliers = new LinkedList<Dependency>();
		List<Dependency> dependenciesWithDupClients = new LinkedList<Dependency>();
		// Dependencies are only collected during the traversal. Changing their target lists while
		// getAllContents iterates could disturb the iterator.
		var iter = umlResource.getAllContents();
		while (iter.hasNext()) {
			var obj = iter.next();
			if (obj instanceof Dependency) {
				List<NamedElement> suppliers = ((Dependency) obj).getSuppliers();
				List<NamedElement> clients = ((Dependency) obj).getClients();
				// Only the case of exactly two entries that are the same object is handled. Three
				// or more entries are left alone.
				if (suppliers.size() == 2) {
					if (suppliers.get(0) == suppliers.get(1)) {
						dependenciesWithDupSuppliers.add((Dependency) obj);
					}
				}
				if (clients.size() == 2) {
					if (clients.get(0) == clients.get(1)) {
						dependenciesWithDupClients.add((Dependency) obj);
					}
				}
			}
			if (obj instanceof Comment) {
				checkCommentBody((Comment) obj);
			}
		}
		// fix dups...
		dependenciesWithDupSuppliers.stream().forEach(dep -> fixDepDups(dep, dep.getSuppliers()));
		dependenciesWithDupClients.stream().forEach(dep -> fixDepDups(dep, dep.getClients()));

	}

	private static void checkCommentBody(Comment obj) {
		String body = obj.getBody();
		if(body != null && !body.isEmpty()) {
			// A null result means the body is valid, or nothing could be removed.
			String fixedString = XMLCharacterValidator.INSTANCE.validateStringWithEscape(body);
			if(fixedString != null) {
				// apply fixed string without notification
				doWithoutNotify(obj, () -> obj.setBody(fixedString));
			}
		}
	}

	/**
	 * remove one of the duplicate dependency targets (supplier / client) and add
	 * the owner information if required
	 */
	private static void fixDepDups(Dependency dep, EList<NamedElement> targets) {
		if (targets.size() == 2) {
			if (targets.get(0) == targets.get(1)) {
				NamedElement target = targets.get(0);

				doWithoutNotify(dep, () -> {
					// first we need to store the owner and containing feature
					Element owner = dep.getOwner();
					// Owner and containing feature are taken before the removal, because the
					// removal may detach the dependency from its owner. In that case it is
					// re-added to that same feature.
					EStructuralFeature feature = dep.eContainingFeature();

					// --- remove duplicate target info
					targets.remove(1);
					// if list is empty now, we have to add it again
					if (targets.isEmpty())
						targets.add(target);

					// now, if owner is null, set it again
					if (dep.getOwner() == null) {
						@SuppressWarnings("unchecked")
						List<Object> list = ((List<Object>) owner.eGet(feature));
						list.add(dep);
					}
				});
			}
		}
	}

	/**
	 * The deliver flag is turned back on only if it was on before.
	 */
	private static void doWithoutNotify(EObject obj, Runnable op) {
		boolean wasDeliver = obj.eDeliver();
		if (wasDeliver)
			obj.eSetDeliver(false);
		// execute operation
		op.run();
		// reset deliver state
		if (wasDeliver)
			obj.eSetDeliver(true);
	}

	/**
	 * Internal helper: Uses the "hack" to trigger
	 * {@link #escape.convertText(value)} to check for invalid XML characters;
	 * to be used without notification.
	 */
	private static class XMLCharacterValidator extends XMLSaveImpl {

		/**
		 * Matches the message of the exception that EMF's escape raises for a disallowed
		 * character. Group 1 is the hex code of that character.
		 */
		private static final Pattern INVALID_CHAR_PATTERN = Pattern.compile(
				"An invalid XML character \\(Unicode: 0x([0-9a-fA-F]+)\\) was found.*",
				Pattern.MULTILINE | Pattern.DOTALL);
		
		public static XMLCharacterValidator INSTANCE = new XMLCharacterValidator();

		public XMLCharacterValidator() {
			super(null);
		}

		public String validateStringWithEscape(String s) {
			// Lazy one-time setup. The protected helper and escape of XMLSaveImpl exist only after
			// init. Control characters are disallowed, so convertText throws on them.
			if(helper == null) {
				super.helper = new XMLHelperImpl(); 
				init(null, Collections.emptyMap());
				escape.setAllowControlCharacters(false);
			}
			try {
				escape.convertText(s);
				return null;
			} catch (Exception e) {
				if(e.getMessage() != null) {
					var matcher = INVALID_CHAR_PATTERN.matcher( e.getMessage());
					if(matcher.matches()) {
						// assume match in group 1 
						String invalidChar = matcher.group(1);
						int invalidCharCode = Integer.parseInt(invalidChar, 16);
						String invalidCharSequence = String.valueOf( (char) invalidCharCode);
						
						// Only the character named in the first exception is removed, though in
						// all its occurrences. Any other invalid character stays in the result.
						String fixed = s.replace(invalidCharSequence, "");
						
						if(!fixed.equals(s)) {
							return fixed;
						}
					}
				}
				return null;
			}
		}
	}

	/**
	 * copy contained library elements and imported libraries to fully support
	 * EA model primitive types
	 */
	private static void copyPrimitiveLibraries(EAResource eaResource, Collection<EObject> copy,
			EcoreUtil.Copier copier) {
		// collect external libraries
		Set<ProfileApplication> libProfileApps = new HashSet<>(1);
		Map<PackageableElement, EObject> externalLibsWithStApps = collectPrimitiveTypeLibraries(eaResource,
				libProfileApps);
		if (!externalLibsWithStApps.isEmpty()) {
			// copy these libraries, add to copy list
			Collection<EObject> externalLibsCopy = copier.copyAll(externalLibsWithStApps.keySet());
			Collection<EObject> externalLibStAppsCopy = copier.copyAll(externalLibsWithStApps.values());
			Collection<EObject> libProfileAppsCopy = copier.copyAll(libProfileApps);
			// create a new empty UML Model as "container" for all libraries
			org.eclipse.uml2.uml.Package externalLibContainer = EADatatypesResourceFactory.createRootModel();
			for (EObject type : externalLibsCopy) {
				EList<PackageableElement> packagedElements = externalLibContainer.getPackagedElements();
				packagedElements.add((PackageableElement) type);
			}
			copy.add(externalLibContainer);
			copy.addAll(externalLibStAppsCopy);
			copy.addAll(libProfileAppsCopy);
		}
	}

	/** search for primitive types in the given EA Resource */
	private static Map<PackageableElement, EObject> collectPrimitiveTypeLibraries(EAResource eaResource,
			Set<ProfileApplication> libProfileApplications) {
		// search for primitive types from the EA datatypes resource
		Map<PackageableElement, EObject> externalLibsWithStApps = new HashMap<>();
		URI eaDatatypesUri = EAPrimitiveTypes.getEADatatypesResourceUri(eaResource.getURI());
		TreeIterator<EObject> iter = eaResource.getAllContents();
		while (iter.hasNext()) {
			var element = iter.next();
			if (isIgnoreElement(element)) {
				// prune skips the whole subtree of an ignored element, not just the element
				// itself.
				iter.prune();
				continue;
			}
			for (EReference ref : element.eClass().getEAllReferences()) {
				if (ref.isContainment() || ref.isContainer() || ref.isDerived() || ref.isVolatile())
					continue;
				// eGet with resolve true resolves proxies, which may load the EA datatypes
				// resource.
				Object target = element.eGet(ref, true);
				if (ref.isMany() && target != null) {
					for (Object aTarget : ((Collection<?>) target)) {
						if (isPrimitiveLibType(aTarget, eaDatatypesUri)) {
							addExternalLib(externalLibsWithStApps, ((Element) aTarget).getNearestPackage(),
									libProfileApplications);
						}
					}
				} else if (isPrimitiveLibType(target, eaDatatypesUri)) {
					addExternalLib(externalLibsWithStApps, ((Element) target).getNearestPackage(),
							libProfileApplications);
				}
			}
		}
		return externalLibsWithStApps;
	}

	/** collect the resolved external library with ModelLibrary stereotype */
	private static void addExternalLib(Map<PackageableElement, EObject> externalLibs,
			org.eclipse.uml2.uml.Package lib, Set<ProfileApplication> libProfileApplications) {
		// A library is collected only if it has a ModelLibrary stereotype application. Without one
		// it is not collected at all.
		if (!externalLibs.containsKey(lib)) {
			var stApp = getStereotypeApplication(lib, MODEL_LIBRARY_NAME);
			if (stApp != null) {
				externalLibs.put(lib, stApp.getKey());
				// dedicated profile used by this library:
				Profile standardProfile = stApp.getValue().getProfile();
				// find the applications of the profile to this library
				Element libOwner = lib.getOwner();
				// Profile applications are taken from the library's owner package, and only those
				// of the profile that defines the ModelLibrary stereotype.
				if (libOwner instanceof org.eclipse.uml2.uml.Package) {
					for (ProfileApplication profileApp : ((org.eclipse.uml2.uml.Package) libOwner)
							.getProfileApplications()) {
						if (profileApp.getAppliedProfile() == standardProfile) {
							libProfileApplications.add(profileApp);
						}
					}
				}
			}
		}
		// else nothing to do, already collected
	}

	private static Map.Entry<EObject, Stereotype> getStereotypeApplication(org.eclipse.uml2.uml.Package lib,
			String stereotypeName) {
		// Returns the first application whose stereotype has the given name, or null if none
		// matches.
		for (EObject stApp : lib.getStereotypeApplications()) {
			Stereotype stereotype = UMLUtil.getStereotype(stApp);
			if (stereotypeName.equals(stereotype.getName())) {
				return new AbstractMap.SimpleImmutableEntry<>(stApp, stereotype);
			}
		}
		return null;
	}

	private static boolean isPrimitiveLibType(Object target, URI eaDatatypesUri) {
		if (target instanceof PrimitiveType) {
			// compare resource URI of that type with the EA datatypes resource URI
			Resource resource = ((PrimitiveType) target).eResource();
			if (resource instanceof UMLResource) {
				// A type counts as a library type only if its resource URI equals the EA datatypes
				// URI exactly.
				if (eaDatatypesUri.equals(resource.getURI())) {
					return true;
				}
			}
		}
		return false;
	}

	/** copies underlying profiles from external XML sources */
	private static Collection<DynamicEObjectImpl> copyXmlProfiles(EAResource eaResource, Collection<EObject> copy,
			EcoreUtil.Copier copier) {
		Set<Profile> xmlProfiles = new HashSet<>();
		List<DynamicEObjectImpl> stApps = new ArrayList<>();
		for (EObject stApp : eaResource.getContents()) {
			// is applied stereotype?
			if (stApp instanceof Element)
				continue;

			Stereotype stereotype = UMLUtil.getStereotype(stApp);
			if (stereotype == null)
				continue;

			Profile profile = stereotype.getProfile();
			if (isExternalXmlProfile(profile)) {
				// The set makes sure each profile is copied only once, however many applications
				// use it.
				xmlProfiles.add(profile);
				if (stApp instanceof DynamicEObjectImpl) {
					EObject newStApp = copier.get(stApp);
					if (newStApp != null) {
						stApps.add((DynamicEObjectImpl) newStApp);
					}
				} // else nothing to do here
			}
		}
		if (!xmlProfiles.isEmpty()) {
			Collection<EObject> profileCopies = copier.copyAll(xmlProfiles);
			copy.addAll(profileCopies);
		}
		return stApps;
	}

	private static boolean isExternalXmlProfile(Profile profile) {
		UMLProfileIndexer.Scope scope = UMLProfileIndexer.Scope.getScope(profile);
		if (scope != null) {
			return scope.isXmlScope();
		}
		return false;
	}

	// ===========================================
	// === Helper Classes
	// ===========================================
	public static class DanglingReferences {

		static class ESetting {
			final EObject obj;
			final EStructuralFeature feature;

			public ESetting(EObject obj, EStructuralFeature feature) {
				this.obj = obj;
				this.feature = feature;
			}
		}

		static class StereotypeSetting {
			final EObject obj;
			final Property property;

			public StereotypeSetting(EObject obj, Property property) {
				this.obj = obj;
				this.property = property;
			}
		}

		/**
		 * ESetting and StereotypeSetting use identity equality, so every add creates its own
		 * entry. A setting with several dangling targets therefore appears several times.
		 */
		private final Map<ESetting, Object> danglingEReferences = new HashMap<>();
		private final Map<StereotypeSetting, Object> danglingStereotypeReferences = new HashMap<>();

		void addDanglingEReference(EObject obj, EReference ref, Object target) {
			this.danglingEReferences.put(new ESetting(obj, ref), target);
		}

		void addDanglingStereotypeReference(EObject obj, Property prop, Object target) {
			this.danglingStereotypeReferences.put(new StereotypeSetting(obj, prop), target);
		}

		/**
		 * @return the danglingEReferences
		 */
		public Map<ESetting, Object> getDanglingEReferences() {
			return danglingEReferences;
		}

		public Map<StereotypeSetting, Object> getDanglingStereotypeReferences() {
			return danglingStereotypeReferences;
		}

		public boolean isEmpty() {
			if (danglingEReferences.isEmpty() && danglingStereotypeReferences.isEmpty())
				return true;
			else
				return false;
		}

		@Override
		public String toString() {
			if (isEmpty())
				return "No dangling references found.";
			List<String> msg = new LinkedList<>();
			for (var eSetting : danglingEReferences.keySet()) {
				var target = danglingEReferences.get(eSetting);
				String danglingRef = UMLUtil.getQualifiedText(eSetting.obj) + "." + eSetting.feature.getName() + " -> "
						+ String.valueOf(target);
				msg.add(danglingRef);
			}
			for (var stereotypeSetting : danglingStereotypeReferences.keySet()) {
				var target = danglingStereotypeReferences.get(stereotypeSetting);
				String danglingRef = UMLUtil.getQualifiedText(stereotypeSetting.obj) + "."
						+ stereotypeSetting.property.getName() + " -> " + String.valueOf(target);
				msg.add(danglingRef);
			}
			Collections.sort(msg);
			// The header count is taken before the header is inserted. With 200 messages, for
			// example, the header says 200, and subList(0, 101) returns the header plus the first
			// 100 sorted lines. With 101 to 150 messages, all of them are printed.
			if (msg.size() > 150) {
				msg.add(0, msg.size() + " dangling references found (these are the first 100):");
				return JoinStr.join("\n", msg.subList(0, 101));
			} else {
				msg.add(0, msg.size() + " dangling references found:");
				return JoinStr.join("\n", msg);
			}
		}

	}

	// ===========================================
	// === Dangling References
	// ===========================================
	/**
	 * checks for dangling references in collection objects
	 * 
	 * @param input a {@link Collection} objects to check
	 * @return a {@link DanglingReferences} object with a complete list of
	 *         <ul>
	 *         <li>EReference settings to non-containment targets that do not
	 *         have a resource
	 *         <li>StereotypeProperty settings to values that do not have a
	 *         resource
	 *         </ul>
	 */
	static DanglingReferences checkForDanglingReferences(Collection<? extends EObject> input) {
		DanglingReferences danglingReferences = new DanglingReferences();
		for (EObject obj : input) {
			// eAllContents visits only the contents below each root, not the root object itself.
			TreeIterator<EObject> i = obj.eAllContents();
			while (i.hasNext()) {
				EObject element = i.next();
				if (isIgnoreElement(element)) {
					i.prune();
					continue;
				}
				for (EReference ref : element.eClass().getEAllReferences()) {
					if (ref.isContainment() || ref.isContainer() || ref.isDerived() || ref.isVolatile())
						continue;
					Object target = element.eGet(ref, true);
					if (ref.isMany() && target != null) {
						for (Object aTarget : ((Collection<?>) target)) {
							if (isDangling(aTarget)) {
								danglingReferences.addDanglingEReference(element, ref, aTarget);
							}
						}
					} else if (isDangling(target)) {
						danglingReferences.addDanglingEReference(element, ref, target);
					}

				} // EReferences
				if (element instanceof Element) {
					for (Stereotype stereotype : ((Element) element).getAppliedStereotypes()) {
						for (Property prop : stereotype.getAllAttributes()) {
							// base_ properties point back to the extended element itself and are
							// skipped.
							if (prop.getName().startsWith("base_"))
								continue;
							Object target = ((Element) element).getValue(stereotype, prop.getName());
							if (prop.isMultivalued()) {
								// Multivalued stereotype values are taken as collections.
								for (Object aTarget : ((Collection<?>) target)) {
									if (isDangling(aTarget)) {
										danglingReferences.addDanglingStereotypeReference(element, prop, aTarget);
									}
								}
							} else if (isDangling(target)) {
								danglingReferences.addDanglingStereotypeReference(element, prop, target);
							}
						}
					} // StereotypeApplications
				} // Element
			} // object loop
		} // collection loop
		return danglingReferences;
	}

	// --- 
	private static boolean isIgnoreElement(EObject element) {
		// skip EPackages held in an EAnnotation of a profile
		if ( (element instanceof EPackage) &&
				(element.eContainer() instanceof EAnnotation) &&
				(element.eContainer().eContainer() instanceof Profile)
				) {
			return true;
		}
		return false;
	}

	private static boolean isDangling(Object target) {
		if (target instanceof EObject == false)
			return false;
		EObject eTarget = (EObject) target;
		// Proxies and values that are not EObjects never count as dangling. Only a resolved object
		// without a resource does.
		if (eTarget.eResource() == null && !eTarget.eIsProxy())
			return true;
		else
			return false;
	}

}
