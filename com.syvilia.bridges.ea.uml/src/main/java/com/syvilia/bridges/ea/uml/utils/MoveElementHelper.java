package com.syvilia.bridges.ea.uml.utils;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;
import com.syvilia.bridges.ea.uml.internal.utils.load.StereotypeApplicationHelperGetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EClassImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Moves UML content between resources, possibly across resource sets. It keeps stereotype
 * applications and their tagged values, which sit in resource contents rather than under the
 * element, so they would otherwise stay behind.
 */
class MoveElementHelper {
	
	/**
	 * The order is required. Cross references are redirected first, stereotype data is captured
	 * while applications are still reachable, then contents move, then applications are rebuilt in
	 * the target.
	 */
	static void moveUMLContentsToEAResource(Resource fromResource, Resource toResource) {
		// make sure source resource is in the same resource set as the target
		redirectSourceExternalCrossReferencesToTargetResourceSet(fromResource, toResource);	
		
		// prepare list of model elements to move
		List<Element> elements = new ArrayList<Element>();
		// Only Package roots feed the stereotype scan. Every root is still moved by the addAll
		// below.
		for (EObject root : fromResource.getContents()) {
			if (root instanceof org.eclipse.uml2.uml.Package) {
				elements.add((Element) root);
			}
		}

		// collect stereotype applications to restore later
		Map<Element, Map<Stereotype, Map<String, Object>>> stApps = collectStereotypedElementsAndApplications(elements);
		
		// move elements to new resource
		toResource.getContents().addAll(fromResource.getContents());
		
		// restore stereotype applications
		restoreStereotypeApplications(toResource, stApps);		
	}

	/**
	 * Redirect external cross references to the resource set of the target resource.
	 * Usually external resources get loaded in a separate resource set. Re-linking of
	 * elements to a different resource set breaks several things, in particular the 
	 * inheritance hierarchy. This method replaces the elements in the source
	 * resource which external cross references with the respective elements loaded in the
	 * target resource set. 
	 * 
	 * <b>WARNING: this breaks the containment hierarchy and leads to a corrupted source resource!</b>
	 * This method should only be called when source elements are about to be added to the
	 * target resource, which is being added to the resource set.
	 * 
	 * @param sourceResource
	 * @param targetResource
	 * @return map of redirected elements (may contain null mappings for unresolved external references)
	 */
	static Map<EObject, EObject> redirectSourceExternalCrossReferencesToTargetResourceSet(
			Resource sourceResource, 
			Resource targetResource) {
		
		// A null target resource fails the same way as one outside any resource set.
		ResourceSet targetResourceSet = targetResource == null ? null : targetResource.getResourceSet();
		if (targetResourceSet == null) {
			throw new IllegalArgumentException("Target resource must be contained in a resource set");
		}
		
		//  make sure no element in the source resource references an element in a different resource/resource set
		Map<EObject,EObject> redirections = new HashMap<EObject,EObject>();
		
		// If both resources already share the resource set, references resolve there already and
		// an empty map is returned.
		if (targetResourceSet == null || sourceResource.getResourceSet() == targetResourceSet) {
			return redirections;
		}
		
		// Every element in the source is visited. The shared map ensures each distinct external
		// target is resolved only once.
		TreeIterator<EObject> iter = sourceResource.getAllContents();
		while (iter.hasNext()) {
			EObject element = iter.next();
			redirectExternalCrossReferencesToTargetResourceSet(element, sourceResource, targetResource, redirections);
		}
		return redirections;
	}
	
	
	private static void redirectExternalCrossReferencesToTargetResourceSet(
			EObject sourceElement,
			Resource sourceResource,
			Resource targetResource,
			Map<EObject, EObject> redirections) {
		
		// crossReferences() yields the class's non-containment, non-container references. A null
		// result means the class has none.
		EStructuralFeature[] xrefFeatures = ((EClassImpl.FeatureSubsetSupplier)sourceElement.eClass().getEAllStructuralFeatures()).crossReferences();
		
		if (xrefFeatures == null) {
			return;
		}
			
		for (EStructuralFeature ref : xrefFeatures) {
			// Derived or unchangeable features cannot be written through EcoreUtil.replace, so
			// they are left alone.
			if (ref.isDerived() || !ref.isChangeable()) {
				continue;
			}
			
			Object value = sourceElement.eGet(ref);
			if (ref.isMany() && value instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<Object> value1 = (List<Object>)value;
				for (Object target: value1) {					
					replaceTargetFromOtherResourceSetIfNeeded(
							sourceResource,
							sourceElement, ref, target, 
							targetResource,
							redirections);					
				}
			} else if (!ref.isMany() && value != null) {
				replaceTargetFromOtherResourceSetIfNeeded(
						sourceResource,
						sourceElement, ref, value, 
						targetResource,
						redirections);		
			}			
		}
	}

	/**
	 * Swaps one reference target for the object at the same URI fragment in the mapped resource,
	 * loaded into the target resource set. Results, including failures, are stored in
	 * redirections.
	 */
	private static void replaceTargetFromOtherResourceSetIfNeeded(
			Resource sourceResource,
			EObject sourceElement, 
			EStructuralFeature ref, 
			Object oldTarget, 
			Resource targetResource,
			Map<EObject, EObject> redirections) {
				
		if (oldTarget instanceof EObject) {	
			
			// A key mapped to null marks an earlier failed attempt. The reference stays unchanged
			// and is not retried.
			if (redirections.containsKey((EObject)oldTarget)) {
				// slight performance gain by caching redirections
				EObject cachedTarget = redirections.get((EObject)oldTarget);
				if (cachedTarget != null) {
					EcoreUtil.replace(sourceElement, ref, oldTarget, cachedTarget);
				}
				return;	
			}
			
			Resource oldExternalResource = ((EObject)oldTarget).eResource();
			
			ResourceSet targetResourceSet = targetResource.getResourceSet();
			// Targets with no resource, inside the source resource, or already in the target set
			// are neither changed nor cached.
			if (oldExternalResource != null 
					&& oldExternalResource != sourceResource 
					&& oldExternalResource.getResourceSet() != targetResourceSet) {
				EObject newTarget = null;
				try {				
					String fragment = oldExternalResource.getURIFragment((EObject)oldTarget);
					URI mappedUri = mapUriToNewResourceSet(oldExternalResource.getURI(),sourceResource.getURI(),targetResource.getURI());
					// Loads the mapped resource into the target set if it is not there yet. Any
					// exception leaves newTarget null.
					Resource newExternalResource = targetResourceSet.getResource(mappedUri,true);
					newTarget = newExternalResource.getEObject(fragment);
					if (newTarget != null) {
						EcoreUtil.replace(sourceElement, ref, oldTarget, newTarget);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Null is stored too, so callers can list unresolved targets;
				// moveUMLPackageInEAResource reports each one as an error.
				redirections.put((EObject)oldTarget, newTarget); // cache unresolvable target to avoid multiple replace attempts
			}
		}
	}


	/**
	 * Only primitive-type library URIs whose base equals the source resource's base are rewritten
	 * to follow the target file name. Example: source .../Model_1.x with lib
	 * .../Model_1.library.vpp and target .../Model_2.y gives .../Model_2.library.vpp.
	 */
	private static URI mapUriToNewResourceSet(URI uriInSourceResourceSet, URI sourceResourceUri, URI targetResourceUri ) {
		// built-in types in old models:   file:/c:/users/.../My Model.lib.vpp
		// built-in types in new models:   file:/c:/users/.../myuriident.uml.resources.complex_types.library.vpp
		if (EAPrimitiveTypes.isExternalPrimitiveTypeUri(uriInSourceResourceSet)) {
	        // e.g., file:/C:/Users/someone/workspace/Project/Model_1.library.vpp 
			// => compute base URI:  file:/C:/Users/someone/workspace/Project/Model_1
			URI uriBase = uriInSourceResourceSet.trimFileExtension().trimFileExtension();
			if (sourceResourceUri.trimFileExtension().equals(uriBase)) {
				    // ensure compatible URIs  (example: the lib URI allways is the same as resource file name)
				    // e.g., architecturelibrary.library.vpp
				    // => last segment  architecturelibrary.library.vpp
					String lastSegment = uriInSourceResourceSet.lastSegment();
				    // => get last 2 segments of lib URI: library.vpp
					int fileExtensionIndex = lastSegment.toLowerCase().lastIndexOf("library.");
					// When reached from replaceTargetFromOtherResourceSetIfNeeded, this exception
					// is caught and the target is cached as unresolved.
					if (fileExtensionIndex < 0) {
						throw new IllegalStateException("Unexpected lib URI: " + uriInSourceResourceSet);
					}
					String newFileExtension = lastSegment.substring(fileExtensionIndex);
					return targetResourceUri.trimFileExtension().appendFileExtension(newFileExtension);	
			}
		}		
		// otherwise don't transform
		return uriInSourceResourceSet;
	}


	/**
	 * Move source elements to target package. Expects that the source packages
	 * are loaded in a resource in a different resource set. Moves the contents
	 * of the packages or the packages themselves to the target package.
	 * Returns an error message in case of problems or null.
	 * 
	 * @param sourcePackages
	 * @param targetPackage
	 * @param onlyPackageContents flag indicating if the package contents or whole packages are moved into target
	 * @return error message or null
	 */
	public static String moveUMLPackageInEAResource(
			Collection<org.eclipse.uml2.uml.Package> sourcePackages,
			org.eclipse.uml2.uml.Package targetPackage, 
			boolean onlyPackageContents) {
								
		if (sourcePackages == null || sourcePackages.isEmpty()) {
			throw new IllegalArgumentException("list of source packages must not be null or empty");
		}
		if (targetPackage == null) {
			throw new IllegalArgumentException("target package must not be null");
		}
		List<String> errors = new ArrayList<String>();
		
		Resource targetResource = targetPackage.eResource();
		
		// HashSet.add is false for repeats, so each distinct source resource is redirected at most
		// once.
		Set<Resource> sourceResources = new HashSet<Resource>();
		for (org.eclipse.uml2.uml.Package pack : sourcePackages) {
			if (sourceResources.add(pack.eResource())) {
				if (pack.eResource().getResourceSet() != targetResource.getResourceSet()) {
					Map<EObject, EObject> redirections = redirectSourceExternalCrossReferencesToTargetResourceSet(
							pack.eResource(), 
							targetResource);
					// Each null value is one unresolved reference. It becomes an error line, but
					// the move still proceeds.
					for (EObject key : redirections.keySet()) {
						if (redirections.get(key) == null) {
							errors.add("Could not redirect cross references in new resource set to: " + EcoreUtil.getURI(key));
						}
					}
				}
			}
		}
		
		List<PackageableElement> elementsToAdd = new ArrayList<PackageableElement>();
		
		for (org.eclipse.uml2.uml.Package pack : sourcePackages) {
			// Profiles are applied to the target first so that moved children can find them on
			// their nearest package during restore.
			if (onlyPackageContents) {
				// copy profiles from movable package to target package
				for (Profile profile : pack.getAppliedProfiles()) {
					if (!targetPackage.isProfileApplied(profile)) {
						targetPackage.applyProfile(profile);
					}
				}				
			}

			if (onlyPackageContents) {
				// add all packaged elements to target (assuming none of the elements is contained elsewhere!)
				elementsToAdd.addAll(pack.getPackagedElements());	
			} else {
				// Root packages are taken out of their resource's contents before being added
				// under the target package.
				elementsToAdd.add(pack);
				if (pack.eContainer() == null) {
					pack.eResource().getContents().remove(pack);
				}				
			}
		}
		
		// Captured before the move, while the applications are still in their original resources.
		Map<Element, Map<Stereotype, Map<String, Object>>> stApps = collectStereotypedElementsAndApplications(elementsToAdd);		
		
		// Adding to the containment list detaches each element from its previous container.
		targetPackage.getPackagedElements().addAll(elementsToAdd);			
				
		// Stereotype errors follow redirection errors. The result is null only if both lists are
		// empty.
		List<String> additionalErrors = restoreStereotypeApplications(targetPackage.eResource(), stApps);
		errors.addAll(additionalErrors);
		
		if (!errors.isEmpty()) {
			return JoinStr.join("\n", errors);
		}
		return null;
	}


	/**
	 * For each collected stereotype, reuses the application if it is still applied, moving it into
	 * toResource if needed. Otherwise it re-applies the stereotype from the nearest package's
	 * profile, then copies back the collected tagged values. Failures add a message and skip to
	 * the next stereotype.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> restoreStereotypeApplications(Resource toResource, Map<Element, Map<Stereotype, Map<String, Object>>> stApps) {
		List<String> errors = new ArrayList<String>();
		// restore stereotype applications
		for (Element element : stApps.keySet()) {				
			Map<Stereotype, Map<String, Object>> stereotypes = stApps.get(element);
			
			for (Stereotype sourceStereotype : stereotypes.keySet()) {
				// Looked up by qualified name because sourceStereotype may come from the old
				// resource set.
				Stereotype stereotype = element.getAppliedStereotype(sourceStereotype.getQualifiedName());
				EObject stereotypeApplication = (stereotype == null) ? null : element.getStereotypeApplication(stereotype);
				
				if (stereotype == null) {
					// stereotype application needs to be restored
					Profile sourceProfile = sourceStereotype.getProfile();
					// TODO only search profile in nearest package if it is applied there
					org.eclipse.uml2.uml.Package nearestPackage = element.getNearestPackage();
					// Only profiles applied directly on the nearest package are found here.
					Profile profile = nearestPackage.getAppliedProfile(sourceProfile.getQualifiedName());
					
					if (profile == null) {					
						// try to load source profiles
						URI uri = sourceStereotype.eResource().getURI();
						Resource profileResource = toResource.getResourceSet().getResource(uri, true);
						if (profileResource == null) {
							errors.add("Could not load profile resource: " + uri);
							continue;
						}
						// try to find loaded original source profile
						for (EObject root : profileResource.getContents()) {
							if (root instanceof Profile) {
								// Matched by simple name only. The first Profile root with that
								// name gets applied.
								if (sourceProfile.getName().equals(((Profile)root).getName())) {
									profile = (Profile)root;
									nearestPackage.applyProfile(profile);
									break;
								}								
							}
						}
					}
					// Re-checked because no root may have matched, or the application may not have
					// taken effect.
					if (profile == null || nearestPackage.getAppliedProfile(profile.getQualifiedName()) == null) {					 
						errors.add("Could not apply '" + sourceStereotype.getName() + "' because profile '" + sourceProfile.getName()+ 
								"' is not applied to nearest package: " + UMLUtil.getQualifiedText(element));
						continue;
					}					
					
					stereotype = profile.getOwnedStereotype(sourceStereotype.getName());
					if (stereotype == null) {
						errors.add("Could not find stereotype '" + sourceStereotype.getQualifiedName() +"' in profile");
						continue;
					}
					stereotypeApplication = element.applyStereotype(stereotype);
					if (stereotypeApplication == null) {
						errors.add("Could not restore stereotype '" + stereotype.getQualifiedName() + "' on element: " + UMLUtil.getQualifiedText(element));
						continue;						
					}
				} else {					
					// add stereotype application to new resource (if not already contained)
					// (this is to prevent the stereotype application being added to the old resource/resource set while the the element holding it is being added to the new resource)
					if (stereotypeApplication.eResource() != toResource) {					
						// add missing stereotype application to new resource
						StereotypeApplicationHelperGetter.getInstance(element).addToContainmentList(element, stereotypeApplication);
					}
				}
								
				Map<String,Object> tags = stereotypes.get(sourceStereotype);
				for (String tag : tags.keySet()) {
					Object value = tags.get(tag);
					// Looked up by the feature name recorded during collection, so both stereotype
					// definitions must use the same names.
					EStructuralFeature attr = stereotypeApplication.eClass().getEStructuralFeature(tag);
					if (attr.isMany()) {
						// fix many references to use same resource set
						if(value instanceof List<?>) {
							List<?> valueList = (List<?>)value;
							List<Object> list = (List<Object>)stereotypeApplication.eGet(attr);
							// Values are appended to the existing list. The size check therefore
							// reports pre-existing entries, or entries a unique list rejected, as
							// a failure.
							list.addAll(valueList);
							if (valueList.size() != ((List<Object>)stereotypeApplication.eGet(attr)).size()) {
								errors.add("Stereotype tagged value '" + tag + "' was not restored on element: " + UMLUtil.getQualifiedText(element));
							}
						} else {
							// A many-valued tag whose collected value is not a List is skipped
							// without an error.
							continue;
						}
					} else if (value instanceof EEnumLiteral) {
						EClassifier type = attr.getEType();
						if (type instanceof EEnum) {
							String literalName = ((EEnumLiteral)value).getName();
							EEnumLiteral literal = ((EEnum)type).getEEnumLiteral(literalName);
							stereotypeApplication.eSet(attr, literal);
							Object newLiteral = stereotypeApplication.eGet(attr);
							if (!literal.equals(newLiteral)) {
								errors.add("Stereotype tagged value '" + tag + "' was not restored on element: " + UMLUtil.getQualifiedText(element));
							}
						} else {
							System.err.println("EAResourceUMLUtils.restoreStereotypeApplications(): Invalid stereotype application tagged value format: "+stereotype.getQualifiedName()+"."+tag+" for element: " + UMLUtil.getQualifiedText(element));
						}
					} else {
						// fix single references to use same resource set
						stereotypeApplication.eSet(attr, value);
						// Catches values the feature rejected or converted.
						if (!value.equals(stereotypeApplication.eGet(attr))) {
							errors.add("Stereotype tagged value '" + tag + "' was not restored on element: " + UMLUtil.getQualifiedText(element));
						}
					}
				}		
			}
		}
		return errors;
	}


	/**
	 * Covers each given element and all its contents. Only Elements with at least one stereotype
	 * application get an entry.
	 */
	private static Map<Element, Map<Stereotype, Map<String, Object>>> collectStereotypedElementsAndApplications(List<? extends Element> elements) {
		// prepare map of stereotype applications and tagged values by element to restore later on
		Map<Element, Map<Stereotype, Map<String, Object>>> stApps = new HashMap<Element, Map<Stereotype, Map<String, Object>>>();
		for (Element obj : elements) {
			collectStereotypeApplications(obj, stApps);						
			TreeIterator<EObject> iter = obj.eAllContents();
			while (iter.hasNext()) {
				Object element = iter.next();
				if (element instanceof Element) {
					collectStereotypeApplications((Element)element, stApps);					
				}
			}
		}
		return stApps;
	}


	@SuppressWarnings("unchecked")
	private static void collectStereotypeApplications(
			Element element,
			Map<Element, Map<Stereotype, Map<String, Object>>> stApps) {
		List<EObject> list = element.getStereotypeApplications();
		if (list == null || list.isEmpty()) {
			return;
		}
		// Keys are the source-side stereotypes; restore resolves them again by name.
		Map<Stereotype, Map<String, Object>> map = new HashMap<Stereotype, Map<String, Object>>();
		stApps.put(element, map);
		for (EObject stApp : list) {	
			Stereotype stereotype = UMLUtil.getStereotype(stApp);
			Map<String, Object> tags = new HashMap<String, Object>();
			map.put(stereotype, tags);
			
			for (EStructuralFeature feature : stApp.eClass().getEAllStructuralFeatures()) {
				// applyStereotype sets the base_ references itself, so their old values are not
				// kept.
				if (feature.getName().startsWith("base_")) {
					// do not need to restore base reference in new stereotype application
					// = the metaclass reference
					continue;
				}				
				if (feature instanceof EReference) {
					// Copying containment values would move them out of the old application.
					// Container and unchangeable references cannot be set.
					if (((EReference)feature).isContainment()
							|| ((EReference)feature).isContainer()
							|| !((EReference)feature).isChangeable()) {
						continue;
					}
				}
				Object value = stApp.eGet(feature);
				if (value == null) {
					continue;
				}
				if (feature.isMany() && value instanceof Collection<?>) {
					if (!((Collection<?>)value).isEmpty()) {
						// Copied so the snapshot outlives later changes to the live list. Null and
						// empty values are skipped, so those tags keep their defaults.
						tags.put(feature.getName(), new ArrayList<Object>((Collection<Object>)value));
					}
				} else {
					tags.put(feature.getName(), value);
				}
			}
		}
	}
	

}
