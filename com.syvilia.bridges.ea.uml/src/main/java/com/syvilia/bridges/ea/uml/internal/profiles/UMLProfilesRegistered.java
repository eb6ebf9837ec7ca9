/*
 * Builds, once per class load, a read-only snapshot of the UML profiles reachable from the profile
 * location map registered with the UML plugin, and answers lookups against it. The private
 * constructor loads those profiles into a fresh resource set and indexes them by name and by
 * location URI. It also splits them into static profiles, which carry a definition package, and
 * dynamic profiles, whose definition URI comes from a UML annotation.
 * getRegisteredProfileDefinition maps a profile, even one loaded separately, back to its
 * registered instance by URI and then returns or loads its definition. getStereotypeDefinition
 * then finds a stereotype class in that definition.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.IEAUMLStandardStereotypes;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UMLProfilesRegistered {

	/**
	 * Eager singleton: every index is filled by the constructor and wrapped as unmodifiable, so
	 * the public fields can be shared without copying.
	 */
	public static final UMLProfilesRegistered INSTANCE = new UMLProfilesRegistered();

	/**
	 * Keyed by profile name, so when two loaded profiles share a name the later one replaces the
	 * earlier, and registeredProfiles can hold fewer profiles than were found.
	 */
	public final Map<String, Profile> registeredProfilesByName;
	/**
	 * Holds both the normalized and the original location URI, each also without its fragment;
	 * fragment-less URIs claimed by different profiles are removed after loading.
	 */
	public final Map<URI, Profile> registeredProfilesByLocationUri;
	public final Map<Profile, EPackage> registeredStaticProfiles;
	public final Map<Profile, URI> registeredDynamicProfileDefinitionUris;
	public final List<Profile> registeredProfiles;
	public final String allProfileNamesAsString;

	/** All location URIs that map to the UML standard profile. */
	public final Set<URI> umlStandardProfileUris;

	private UMLProfilesRegistered() {
		final Map<Profile, EPackage> staticProfiles = new HashMap<>();
		final Map<Profile, URI> dynamicProfiles = new HashMap<>();
		final Map<URI, Profile> profilesByUri = new HashMap<>();

		// getRegisteredProfiles fills the three local maps as out-parameters while returning the
		// name map, so it must run before those maps are wrapped below.
		registeredProfilesByName = Collections.unmodifiableMap(getRegisteredProfiles(staticProfiles, dynamicProfiles, profilesByUri));
		registeredProfiles = Collections.unmodifiableList(new ArrayList<>(registeredProfilesByName.values()));
		registeredStaticProfiles = Collections.unmodifiableMap(staticProfiles);
		registeredDynamicProfileDefinitionUris = Collections.unmodifiableMap(dynamicProfiles);
		registeredProfilesByLocationUri = Collections.unmodifiableMap(profilesByUri);
		// Runs after the URI index is complete, because it collects every key that points to the
		// same instance as the standard profile pathmap entry.
		umlStandardProfileUris = Collections.unmodifiableSet(getStandardProfileUris(profilesByUri));
		final List<String> profileNames = new ArrayList<>(registeredProfiles.size());
		for (Profile profile : registeredProfiles) {
			profileNames.add(profile.getName());
		}
		// Name order follows the iteration order of the name map, not the order in which the
		// profiles were loaded.
		allProfileNamesAsString = JoinStr.join(profileNames);
	}

	/**
	 * The given profile may either be an instance loaded from a resource or the
	 * registered instance itself.
	 */
	public static EPackage getRegisteredProfileDefinition(Profile profile, ResourceSet resourceSetForLoadingProfile) {
		if (profile == null) {
			return null;
		}
		// If the profile is neither a registered instance nor reachable through its URI, this is
		// null, both lookups below miss, and null is returned.
		Profile registeredProfile = INSTANCE.getRegisteredProfileInstance(profile);
		EPackage profileDefinition = INSTANCE.registeredStaticProfiles.get(registeredProfile);
		if (profileDefinition == null) { // dynamic profiles, load definition...
			URI profileDefinitionUri = INSTANCE.registeredDynamicProfileDefinitionUris.get(registeredProfile);
			if (profileDefinitionUri != null) {
				Resource profileResource;

				// With a caller resource set the definition resource is loaded there; otherwise
				// only the fragment is resolved inside the given profile's own resource, so it is
				// found only if the definition sits in that resource.
				if (resourceSetForLoadingProfile != null) {
					profileResource = resourceSetForLoadingProfile.getResource(profileDefinitionUri.trimFragment(), true);
				} else {
					profileResource = profile.eResource();
				}
				profileDefinition = profileResource == null ? null
						: (EPackage) profileResource.getEObject(profileDefinitionUri.fragment());
			}
		}
		return profileDefinition;
	}

	/**
	 * The first check matches a registered instance itself; otherwise the profile's resource URI
	 * plus fragment is looked up, so a copy loaded from an indexed location resolves to the
	 * registered instance, and anything else yields null.
	 */
	private Profile getRegisteredProfileInstance(Profile loadedProfile) {
		if (registeredProfiles.contains(loadedProfile)) {
			return loadedProfile;
		}

		final URI profileUri = EcoreUtil.getURI(loadedProfile);
		final Profile registeredProfileByUri = registeredProfilesByLocationUri.get(profileUri);
		if (registeredProfileByUri != null) {
			return registeredProfileByUri;
		}
		return null;
	}

	/**
	 * 
	 * @param stereotypeName
	 * @param profileDefinition
	 * @return the stereotype definition with the given name or original name, or
	 *         null if none is found
	 */
	public static EClass getStereotypeDefinition(String stereotypeName, EPackage profileDefinition) {
		if (profileDefinition == null) {
			return null;
		}
		final EClass stereotypeDefinition = (EClass) profileDefinition.getEClassifier(stereotypeName);
		if (stereotypeDefinition != null) {
			return stereotypeDefinition;
		}
		// search for dynamic profiles by originalName
		for (EClassifier definition : profileDefinition.getEClassifiers()) {
			if (definition instanceof EClass) {
				// Covers definitions whose Ecore class name differs from the stereotype name, by
				// comparing against the name recorded before the UML-to-Ecore conversion.
				String originalName = UMLUtil.UML2EcoreConverter.getOriginalName(definition);
				if (stereotypeName.equals(originalName)) {
					return (EClass) definition;
				}
			}
		}
		return null;
	}

	/**
	 * If the standard profile URI is absent, for example because it was removed as ambiguous,
	 * standardProfile is null; no indexed value is null, so the result is then empty.
	 */
	private static Set<URI> getStandardProfileUris(Map<URI, Profile> profilesByUri) {
		final Profile standardProfile = profilesByUri.get(URI.createURI("pathmap://UML_PROFILES/Standard.profile.uml"));
		final Set<URI> standardProfileUris = new HashSet<>();
		for (URI uri : profilesByUri.keySet()) {
			if (standardProfile == profilesByUri.get(uri)) {
				standardProfileUris.add(uri);
			}
		}
		return standardProfileUris;
	}

	/**
	 * Loads all profiles from the profile locations registered at
	 * {@link UMLPlugin#getEPackageNsURIToProfileLocationMap()}.
	 * 
	 * @return map name->profile
	 */
	private static Map<String, Profile> getRegisteredProfiles(Map<Profile, EPackage> staticProfiles,
			Map<Profile, URI> dynamicProfiles, Map<URI, Profile> profilesByUri) {
		final Map<String, Profile> registeredProfiles = new HashMap<>();
		final Set<URI> urisContainingMultipleProfiles = new HashSet<>();
		Map<String, URI> map = UMLPlugin.getEPackageNsURIToProfileLocationMap();
		if (!map.isEmpty()) {
			// One resource set is shared by all entries, so a resource named by several nsURIs is
			// loaded only once and yields the same profile instances.
			ResourceSetImpl set = new ResourceSetImpl();
			for (String nsUri : map.keySet()) {
				final URI originalUri = map.get(nsUri);
				// Normalization applies the converter's URI mappings; both this form and the
				// original are indexed later, so lookups by either form succeed.
				final URI normalizedUri = set.getURIConverter().normalize(originalUri);
				try {
					Resource resource = set.getResource(normalizedUri.trimFragment(), true);
					String fragment = normalizedUri.fragment();
					// With a non-empty fragment only the addressed object is taken; without one,
					// or if it is not a Profile, every Profile among the resource's top-level
					// contents is registered.
					if (fragment != null && fragment.length() > 0) {
						EObject profile = resource.getEObject(fragment);
						if (profile instanceof Profile) {
							addToRegisteredProfiles((Profile) profile, registeredProfiles, staticProfiles,
									dynamicProfiles);
							addToProfilesByUri((Profile) profile, profilesByUri, urisContainingMultipleProfiles,
									normalizedUri, originalUri);
							continue;
						}
					}
					Collection<Object> profiles = EcoreUtil.getObjectsByType(resource.getContents(),
							UMLPackage.Literals.PROFILE);
					for (Object profile : profiles) {
						if (profile instanceof Profile) {
							addToRegisteredProfiles((Profile) profile, registeredProfiles, staticProfiles,
									dynamicProfiles);
							addToProfilesByUri((Profile) profile, profilesByUri, urisContainingMultipleProfiles,
									normalizedUri, originalUri);
						}
					}
				} catch (Exception x) {
					// A load failure for one entry is printed and the loop moves on, so that entry
					// adds nothing to any index.
					x.printStackTrace();
				}
			}
		}
		// Done after every entry has been processed, so a later put for an ambiguous resource URI
		// cannot leave it in the index.
		profilesByUri.keySet().removeAll(urisContainingMultipleProfiles);
		return registeredProfiles;
	}

	/**
	 * Example: profiles A and B in resource R at R#a and R#b; R#a maps R to A, R#b then maps R to
	 * B and displaces A, so R is reported and marked ambiguous. The fragment-less key is only
	 * touched when the exact URI was new.
	 */
	private static void addToProfilesByUri(Profile profile, Map<URI, Profile> profilesByUri,
			Set<URI> urisContainingMultipleProfiles, URI... uris) {
		for (URI uri : uris) {
			// The put overwrites even when the key already existed; the flag only decides whether
			// the fragment-less key is considered.
			final boolean uriAlreadyAdded = (profilesByUri.put(uri, profile) != null);
			if (!uriAlreadyAdded && uri.hasFragment()) {
				URI uriWithoutFragment = uri.trimFragment();
				Profile otherProfile = profilesByUri.put(uriWithoutFragment, profile);
				if (otherProfile != null && otherProfile != profile) {
					String msg = "Different profiles with the same resource URI :-(\n- " + profile + "\n- "
							+ otherProfile;
					new Exception(msg).printStackTrace();
					urisContainingMultipleProfiles.add(uriWithoutFragment);
				}
			}
		}
	}

	/**
	 * A profile whose UML annotation contains an EPackage is treated as dynamic, and the URI of
	 * the first such package is stored. Otherwise a non-null getDefinition makes it static; with
	 * neither, the profile is indexed only by name and URI.
	 */
	private static void addToRegisteredProfiles(Profile profile, Map<String, Profile> registeredProfiles,
			Map<Profile, EPackage> staticProfiles, Map<Profile, URI> dynamicProfiles) {
		registeredProfiles.put(profile.getName(), profile);
		EAnnotation eAnnotation = profile.getEAnnotation("http://www.eclipse.org/uml2/2.0.0/UML");
		if (eAnnotation != null) {
			for (Object object : eAnnotation.getContents()) {
				if (object instanceof EPackage) {
					URI uri = EcoreUtil.getURI(((EPackage) object));
					dynamicProfiles.put(profile, uri);
					return;
				}
			}
		}
		EPackage definition = profile.getDefinition();
		if (definition != null) {
			staticProfiles.put(profile, definition);
			return;
		}
	}

	/**
	 * The first non-null lookup wins, so an exact spelling takes precedence over the case-adjusted
	 * ones; null when none of the three spellings is mapped.
	 */
	public static String getEAProfileForStandardStereotype(String stereotypeName) {
		// try the name as is, then with first letter lower case, then upper case
		String eaProfileForThisModelElement = IEAUMLStandardStereotypes.UML_STANDARD_STEREOTYPE_MAPPING_TO_EA_PROFILE
				.get(stereotypeName);
		if (eaProfileForThisModelElement != null) {
			return eaProfileForThisModelElement;
		}
		eaProfileForThisModelElement = IEAUMLStandardStereotypes.UML_STANDARD_STEREOTYPE_MAPPING_TO_EA_PROFILE
				.get(EAFactoryHelper.toFirstLower(stereotypeName));
		if (eaProfileForThisModelElement != null) {
			return eaProfileForThisModelElement;
		}
		eaProfileForThisModelElement = IEAUMLStandardStereotypes.UML_STANDARD_STEREOTYPE_MAPPING_TO_EA_PROFILE
				.get(EAFactoryHelper.toFirstUpper(stereotypeName));
		if (eaProfileForThisModelElement != null) {
			return eaProfileForThisModelElement;
		}

		return null;
	}
}
