/*
 * Resolves a named UML profile for the EA model in the factory context by trying a fixed sequence
 * of sources, each switched on or off by the extension manager. The sources are XML profiles
 * stored in the model database, profiles defined in the model itself, sibling files, files in the
 * same workspace project, custom OS paths, AppData, the EA install folder, and finally the
 * registered profiles. The first hit wins. File-based scopes are listed once through a supplier
 * and indexed by UMLProfileIndexer, and candidates are then loaded, or converted from EA XML, into
 * the context's shared resource set. Resources loaded or generated along the way are tracked so
 * that unloadUnusedProfileResources can drop those whose profile was never returned;
 * setDefinedProfiles must be called before findProfile.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileIndexer.Scope;
import com.syvilia.bridges.ea.uml.internal.profiles.XMLProfileLoader.XMLContainingProfile;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.WindowsEAPaths;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Profile;

public class UMLProfileLoader {
	
	/**
	 * Extensions are compared against lowercased file names, so these constants must stay
	 * lowercase; ".profile.eap" is dropped from the search when the model itself is a profile.eap
	 * file.
	 */
	private static final String[] ALL_PROFILE_FILE_EXTENSIONS = new String[] { ".profile.uml", ".profile.eap" };
	private static final String[] UML_PROFILE_FILE_EXTENSION = new String[] { ".profile.uml" };
	private static final String[] XML_PROFILE_FILE_EXTENSION = new String[] { ".xml" };
	/**
	 * Resource URI prefixes handed to the converter: the MDG prefix is used when the XML came from
	 * an MDG technology, the profile prefix otherwise.
	 */
	private static final String URI_PREFIX_PROFILE = "profiles";
	private static final String URI_PREFIX_MDG = "mdg.technologies";
	
	private final EAFactoryContext context;
	private final EAUMLExtensionManager extensionManager;
	private final UMLProfileIndexer profileIndex;
	private final XMLProfileLoader xmlProfilLoader;
	/**
	 * Created lazily by getProfileConverter on the first conversion.
	 */
	private UMLProfileConverter umlProfileConverter = null;
	/**
	 * Profiles defined in the model itself; it stays null until setDefinedProfiles runs, and
	 * findProfile refuses to work before then.
	 */
	private Collection<Profile> definedProfiles;
	/**
	 * Resources whose profile was actually returned to a caller; it is never cleared, so a profile
	 * handed out once stays protected on every later unload.
	 */
	private final Set<Resource> usedLoadedProfileResources = new HashSet<>();
	/**
	 * Every profile resource loaded or generated by a search, whether or not it was used; the
	 * unload pass walks this set.
	 */
	private final Set<Resource> allLoadedProfileResources = new HashSet<>();
	/**
	 * Conversion cache keyed by XML file URI, with an inner map keyed by the lowercased profile
	 * name, so a second profile from the same MDG file needs no new conversion.
	 */
	private final Map<URI, Map<String, Profile>> loadedExternalProfiles = new HashMap<>();
	/**
	 * Per-scope OS path lists, including empty or null results, so the registry or environment is
	 * queried at most once per scope; the unload pass does not clear it.
	 */
	private final Map<Scope, String[]> eaPathCache = new HashMap<>();
	
	public UMLProfileLoader(EAFactoryContext context, EAUMLExtensionManager extensionManager) {
		this.context = context;
		this.extensionManager = extensionManager;
		this.profileIndex = new UMLProfileIndexer();
		this.xmlProfilLoader = new XMLProfileLoader(context.db);
	}
	
	public void setDefinedProfiles(Collection<Profile> definedProfiles) {
		this.definedProfiles = definedProfiles;
	}
	
	/**
	 * Unloads tracked resources that belong to this context's resource set, are still loaded, are
	 * not the EA model resource and were never returned; afterwards the tracking and the
	 * conversion cache are reset.
	 */
	public void unloadUnusedProfileResources() {
		for (Resource resource : allLoadedProfileResources) {
			if (resource != null
					&& resource != context.getEAResource()
					&& resource.isLoaded()
					&& resource.getResourceSet() == context.getResourceSet()
					&& !usedLoadedProfileResources.contains(resource)) {
				resource.unload();
				// Besides unloading its contents, the resource is detached from the shared
				// resource set.
				context.getResourceSet().getResources().remove(resource);
			}
		}
		allLoadedProfileResources.clear();
		// Cached converted profiles may just have been unloaded, so the cache is dropped with
		// them.
		loadedExternalProfiles.clear();
	}
	
	/**
	 * Returns null for a null or empty name, or when no enabled source has the profile; within
	 * each step the XML variant is tried before the UML one.
	 */
	public Profile findProfile(String profileName) {
		// find the profile with the given profileName in the respective
		// sources, according to the extension manager
		if (definedProfiles == null) {
			throw new IllegalStateException("Please call 'setDefinedProfiles' first!");
		}
		if (EAFactoryHelper.nullOrEmpty(profileName)) {
			return null;
		}
		// Example: a model named "Base.Profile.EAP" lowercases to a name ending in "profile.eap",
		// so only ".profile.uml" files are searched in the folder and project steps.
		final String[] relevantUmlProfileFileExtensions = context.getUri().lastSegment().toLowerCase().endsWith("profile.eap")
				? UML_PROFILE_FILE_EXTENSION : ALL_PROFILE_FILE_EXTENSIONS;
		// 1. Look into the current resource itself
		if (extensionManager.isSearchProfilesInSameResourceAsXML()) {
			Profile xmlProfileInResource = findXMLProfileInResource(profileName);
			if (xmlProfileInResource != null) {
				return xmlProfileInResource;
			}
		}
		if (extensionManager.isSearchProfilesInSameResource()) {
			Profile umlProfileInResource = findUMLProfileInResource(profileName);
			if (umlProfileInResource != null) {
				return umlProfileInResource;
			}
		}
		// 2. Look at sibling files in the same folder
		if (extensionManager.isSearchProfilesInSameFolderAsXML()) {
			Profile xmlProfileInSibling = findXMLProfileInSiblings(profileName);
			if (xmlProfileInSibling != null) {
				return xmlProfileInSibling;
			}
		}
		if (extensionManager.isSearchProfilesInSameFolder()) {
			Profile umlProfileInSibling = findUMLProfileInSiblings(profileName, relevantUmlProfileFileExtensions);
			if (umlProfileInSibling != null) {
				return umlProfileInSibling;
			}
		}
		// 3. Look anywhere inside the current workspace project
		if (extensionManager.isSearchProfilesInSameProjectAsXML()
				&& context.getUri().isPlatformResource()) {
			Profile xmlProfileInProject = findXMLProfileInProject(profileName);
			if (xmlProfileInProject != null) {
				return xmlProfileInProject;
			}
		}
		if (extensionManager.isSearchProfilesInSameProject()
				&& context.getUri().isPlatformResource()) {
			Profile umlProfileInProject = findUMLProfileInProject(profileName, relevantUmlProfileFileExtensions);
			if (umlProfileInProject != null) {
				return umlProfileInProject;
			}
		}
		// 4. Look in custom paths
		if (extensionManager.isSearchProfilesInCustomPathList()) {
			Profile xmlProfileInCustomPaths = findXMLProfileInCustomPathList(profileName);
			if (xmlProfileInCustomPaths != null) {
				return xmlProfileInCustomPaths;
			}
		}
		// 5. Look in the APP_DATA path
		if (extensionManager.isSearchProfilesInAppData()) {
			Profile xmlProfileInAppData = findXMLProfileInAppData(profileName);
			if (xmlProfileInAppData != null) {
				return xmlProfileInAppData;
			}
		}
		// 6. Look in the path where EA is installed
		if (extensionManager.isSearchProfilesInEAInstallPath()) {
			Profile xmlProfileInEAInstallPath = findXMLProfileInEAInstallPath(profileName);
			if (xmlProfileInEAInstallPath != null) {
				return xmlProfileInEAInstallPath;
			}
		}
		// 7. Look at registered profiles
		if (extensionManager.isSearchProfilesInRegisteredProfiles()) {
			// This lookup is an exact map-key match, unlike the case-insensitive name matching
			// used by the other sources.
			Profile registeredUmlProfile = UMLProfilesRegistered.INSTANCE.registeredProfilesByName.get(profileName);
			if (registeredUmlProfile != null) {
				return registeredUmlProfile;
			}
		}
		return null;
	}
	
	// --------------------------------------------------------------------
	// Specialized finder methods
	// --------------------------------------------------------------------
	
	private Profile findXMLProfileInResource(String profileName) {
		// Converts every XML profile in the model database that matches the name and returns the
		// first one converted; entries that fail to convert are logged and removed from the XML
		// loader's map.
		Collection<XMLContainingProfile> profileXmls = xmlProfilLoader.getMatchingEAXmlProfilesFromResource(profileName);
		// convert all profiles that can be converted and return the first non-null one
		Map<XMLContainingProfile, Profile> profiles = new LinkedHashMap<>();
		// Iterates over a copy because removeInvalidProfileFromMap, called in the catch block, may
		// change the collection being looped over.
		for (XMLContainingProfile profileXml : new CopyOnWriteArrayList<>(profileXmls)) {
			try {
				// Example: XML from an MDG technology "Tech" gets prefix "mdg.technologies" and
				// resource name "Tech"; a standalone profile gets prefix "profiles" and the
				// profile name.
				String resourceName = (profileXml.optionalMdgTechnologyName == null)
						? profileName
						: profileXml.optionalMdgTechnologyName;
				String prefix = (profileXml.optionalMdgTechnologyName == null)
						? URI_PREFIX_PROFILE
						: URI_PREFIX_MDG;
				Profile umlProfile = getProfileConverter().convertXmlProfile(profileXml.profileName, profileXml.xmlContent, context.getResourceSet(), prefix, resourceName);
				if (umlProfile != null) {
					profiles.put(profileXml, umlProfile);
					// Each converted resource is tracked for unloading, but only the one returned
					// below is marked as used.
					allLoadedProfileResources.add(umlProfile.eResource());
				}
			} catch (Exception e) {
				String msg = "Failed to convert "
						+ profileXml.sourceDescription
						+ " to a UML profile:\n"
						+ e.getClass().getSimpleName() + ": "
						+ e.getMessage();
				EABridgeUMLActivator.log(msg, IStatus.WARNING, e,
						false, EABridgeActivator.DEBUG_MODE);
				// in case this was caused by an invalid xmi resource, remove it
				// so that it is not opened again
				xmlProfilLoader.removeInvalidProfileFromMap(profileName, profileXml);
			}
		}
		int numberOfProfiles = profiles.size();
		if (numberOfProfiles >= 1) {
			if (numberOfProfiles > 1) {
				// The LinkedHashMap keeps conversion order, so the first value taken below is the
				// first profile converted.
				List<String> profileDescriptions = profiles.keySet().stream().map(p -> p.sourceDescription).collect(Collectors.toList());
				reportMultipleProfileURIs(profileName, profileDescriptions);
			}
			// When several profiles were converted, the first one converted is returned.
			Profile loadedProfile = profiles.values().iterator().next();
			usedLoadedProfileResources.add(loadedProfile.eResource());
			return loadedProfile;
		} else {
			return null;
		}
	}
	
	/**
	 * Matches the defined profiles by name, ignoring case, and returns the first;
	 * reportMultipleProfileURIs only warns when there is more than one match.
	 */
	private Profile findUMLProfileInResource(String profileName) {
		List<Profile> matchingProfiles
			= definedProfiles.stream()
				.filter(p -> p.getName().equalsIgnoreCase(profileName))
				.collect(Collectors.toList());
		if (matchingProfiles.isEmpty()) {
			return null;
		} else {
			List<String> matchingProfileURIs = matchingProfiles
					.stream()
					.map(p -> EcoreUtil.getURI(p).toString())
					.collect(Collectors.toList());
			reportMultipleProfileURIs(profileName, matchingProfileURIs);
			return matchingProfiles.get(0);
		}
	}
	
	private Profile findUMLProfileInSiblings(String profileName, final String[] relevantProfileFileExtensions) {
		// The supplier is evaluated only if this scope has not been indexed yet.
		return(findProfileInScope(
				profileName,
				Scope.UmlOrEapSibling,
				() -> getSiblingFilesWithExtension(context.getUri(), relevantProfileFileExtensions)));
	}
	
	private Profile findXMLProfileInSiblings(String profileName) {
		return(findProfileInScope(
				profileName,
				Scope.XmlSibling,
				() -> getSiblingFilesWithExtension(context.getUri(), XML_PROFILE_FILE_EXTENSION)));
	}
	
	private Profile findUMLProfileInProject(String profileName, String[] relevantProfileFileExtensions) {
		return(findProfileInScope(
				profileName,
				Scope.UmlOrEapInProject,
				() -> getFilesInProjectWithExtension(context.getUri(), relevantProfileFileExtensions)));
	}
	
	private Profile findXMLProfileInProject(String profileName) {
		return(findProfileInScope(
				profileName,
				Scope.XmlInProject,
				() -> getFilesInProjectWithExtension(context.getUri(), XML_PROFILE_FILE_EXTENSION)));
	}
	
	private Profile findXMLProfileInEAInstallPath(String profileName) {
		try {
			// Any exception, whether from reading the path or from the search itself, is reported
			// as a non-fatal load issue, and null is returned.
			String[] paths = getEaPath(Scope.XmlEaInstallPath);
			return
					((paths == null) || (paths.length <= 0))
					? null
					: findProfileInScope(
							profileName,
							Scope.XmlEaInstallPath,
							() -> getProfileFilesInOSPaths(paths, XML_PROFILE_FILE_EXTENSION));
		} catch (Exception e) {
			String msg = "Could not read EA installation folder from Windows registry";
			LoadErrorHandler.reportLoadIssue(e, false, msg, context);
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private Profile findXMLProfileInAppData(String profileName) {
		try {
			String[] paths = getEaPath(Scope.XmlAppData);
			return
					((paths == null) || (paths.length <= 0))
					? null
					: findProfileInScope(
							profileName,
							Scope.XmlAppData,
							() -> getProfileFilesInOSPaths(paths, XML_PROFILE_FILE_EXTENSION));
		} catch (Exception e) {
			String msg = "Could not read user AppData folder from environment variables";
			LoadErrorHandler.reportLoadIssue(e, false, msg, context);
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private Profile findXMLProfileInCustomPathList(String profileName) {
		try {
			String[] paths = getEaPath(Scope.XmlCustomPath);
			return
					((paths == null) || (paths.length <= 0))
					? null
					: findProfileInScope(
							profileName,
							Scope.XmlCustomPath,
							() -> getProfileFilesInOSPaths(paths, XML_PROFILE_FILE_EXTENSION));
		} catch (Exception e) {
			String msg = "Could not read user-specific path list for MDG technologies from Windows registry";
			LoadErrorHandler.reportLoadIssue(e, false, msg, context);
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	// --------------------------------------------------------------------
	// Some more helper methods
	// --------------------------------------------------------------------
	
	private String[] getEaPath(Scope scope) throws IOException, InterruptedException {
		// containsKey rather than a null check, so a cached null or empty result is reused instead
		// of querying the OS again.
		if (eaPathCache.containsKey(scope)) {
			return eaPathCache.get(scope);
		} else if (Scope.XmlEaInstallPath == scope) {
			String path = WindowsEAPaths.getMDGTechnologiesFolderFromEAInstallPath();
			// A missing install folder is cached as an empty array, which the callers treat as
			// nothing to search.
			String[] paths = EAFactoryHelper.nullOrEmpty(path)
					? new String[0]
					: new String[] { path };
			eaPathCache.put(scope, paths);
			return paths;
		} else if (Scope.XmlAppData == scope) {
			String path = WindowsEAPaths.getMDGTechnologiesFolderFromAppData();
			String[] paths = EAFactoryHelper.nullOrEmpty(path)
					? new String[0]
					: new String[] { path };
			eaPathCache.put(scope, paths);
			return paths;
		} else if (Scope.XmlCustomPath == scope) {
			String[] paths = WindowsEAPaths.getMDGTechnologiesFolderFromCustomPathList();
			eaPathCache.put(scope, paths);
			return paths;
		} else {
			throw new IllegalArgumentException("Unsupported scope for path cache: " + scope);
		}
	}
	
	private Profile findProfileInScope(String profileName, Scope scope, Supplier<List<URI>> scopeFileSupplier) {
		// The first call for a scope lists its files and indexes them; later calls use only the
		// index, which loadFirstLegalProfile prunes of files that failed to load.
		if (!profileIndex.isIndexed(scope)) {
			List<URI> profileFiles = scopeFileSupplier.get();
			profileIndex.addProfiles(profileFiles, scope);
		}
		List<URI> profileURIs = profileIndex.getProfiles(profileName, scope);
		if (!profileURIs.isEmpty()) {
			Profile profile = loadFirstLegalProfile(profileName, profileURIs);
			if (profile != null) {
				// The scope adapts only profiles that were actually found.
				scope.adapt(profile);
			}
			return profile;
		} else {
			return null;
		}
	}

	/**
	 * Each non-empty path is treated as a directory whose direct files are collected;
	 * getSiblingFilesWithExtension takes its directory branch for these file URIs.
	 */
	private List<URI> getProfileFilesInOSPaths(String[] paths, String[] profileFileExtensions) {
		if ((paths == null) || (paths.length <= 0)) {
			return Collections.emptyList();
		}
		List<URI> profileFiles = new LinkedList<>();
		for (String path : paths) {
			if (EAFactoryHelper.nullOrEmpty(path)) {
				continue;
			}
			URI uriToDirectory = URI.createFileURI(path);
			profileFiles.addAll(getSiblingFilesWithExtension(uriToDirectory, profileFileExtensions));
		}
		return profileFiles;
	}
	
	private List<URI> getFilesInProjectWithExtension(URI uri, String[] fileExtensions) {
		if (!uri.isPlatformResource()) {
			throw new IllegalArgumentException("This must only be called with platform-resource URIs, not with: " + uri);
		}
		// Resolves the model file in the workspace to get its project; the whole project is then
		// walked.
		IFile eaFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(uri.toPlatformString(true));
		IProject project = eaFile.getProject();
		List<URI> profileFiles = new LinkedList<>();
		try {
			project.accept(resource -> {
				if (resource instanceof IFile) {
					addFileIfExtensionMatches(
							fileExtensions,
							profileFiles,
							resource.getName(),
							() -> URI.createPlatformResourceURI(resource.getFullPath().toString(), true));
				}
				// Returning true for containers makes the visitor descend into folders, while
				// files end the descent.
				return resource instanceof IContainer;
			});
		} catch (Exception e) {
			// A failure while visiting is logged only in debug mode, and the files gathered so far
			// are still returned.
			if (EABridgeActivator.DEBUG_MODE) {
				String msg = "Visitor failed on project: " + project;
				EABridgeUMLActivator.log(msg, IStatus.WARNING, e,	false, false);
			}
		}
		return profileFiles;
	}

	/**
	 * Lists matching files next to the given URI: workspace members for platform URIs, and for
	 * file URIs either the directory itself or the file's parent. Other URI kinds yield an empty
	 * list.
	 */
	private List<URI> getSiblingFilesWithExtension(URI uri, String[] fileExtensions) {
		List<URI> profileFiles = new LinkedList<>();
		if (uri.isPlatformResource()) {
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(uri.toPlatformString(true));
			if ((resource == null) || (!resource.exists())) {
				// A platform URI that cannot be resolved is not caught here, so the exception
				// propagates out through findProfileInScope.
				throw new RuntimeException("URI does unexpectedly not exist: " + uri);
			}
			try {
				for (IResource sibling : resource.getParent().members()) {
					if (sibling instanceof IFile) {
						addFileIfExtensionMatches(
								fileExtensions,
								profileFiles,
								sibling.getName(),
								() -> URI.createPlatformResourceURI(sibling.getFullPath().toString(), true));
					}
				}
			} catch (Exception e) {
				if (EABridgeActivator.DEBUG_MODE) {
					String msg = "Could not access members of: " + resource.getParent();
					EABridgeUMLActivator.log(msg, IStatus.WARNING, e,	false, false);
				}
			}
		} else if (uri.isFile()) {
			File osFile = new File(uri.toFileString());
			if (osFile.exists()) {
				File directory;
				if (osFile.isDirectory()) {
					directory = osFile;
				} else if (osFile.isFile()) {
					directory = osFile.getParentFile();
				} else {
					directory = null;
				}
				if (directory != null) {
					// listFiles is not recursive, so only direct children of the directory are
					// considered.
					for (File file : directory.listFiles()) {
						addFileIfExtensionMatches(
								fileExtensions,
								profileFiles,
								file.getName(),
								() -> URI.createFileURI(file.getAbsolutePath()));
					}
				}
			}
		} else if (EABridgeActivator.DEBUG_MODE) {
			String msg = "Unsupported ea resource uri format for loading profiles: " + uri;
			EABridgeUMLActivator.log(msg, IStatus.WARNING, null, false, false);
		}
		return profileFiles;
	}
	
	/**
	 * Lowercases the file name so that, for example, "Base.PROFILE.UML" matches ".profile.uml";
	 * the URI supplier runs only on a match, and the break adds each file at most once.
	 */
	private void addFileIfExtensionMatches(String[] fileExtensions, List<URI> listOfURIs, String fileName, Supplier<URI> fileURI) {
		for (String fileExtension : fileExtensions) {
			if (fileName.toLowerCase().endsWith(fileExtension)) {
				listOfURIs.add(fileURI.get());
				break;
			}
		}
	}
	
	/**
	 * Tries every candidate instead of stopping at the first, so that invalid URIs are removed
	 * from both the index and the list and the warning below counts only loadable ones. Example:
	 * three URIs, one unloadable, leave two in the list, which triggers the warning, and the first
	 * valid profile is returned.
	 */
	private Profile loadFirstLegalProfile(String profileName, List<URI> profileURIs) {
		Profile firstMatchingProfile = null;
		Iterator<URI> iter = profileURIs.iterator();
		while (iter.hasNext()) {
			URI profileUri = iter.next();
			if (profileUri.fileExtension().equalsIgnoreCase("xml")) {
				// URI points to an XML file. We need to convert it first.
				try {
					List<Profile> matchingProfiles = loadProfilesFromXmlUri(profileName, profileUri);
					if (!matchingProfiles.isEmpty()) {
						if (firstMatchingProfile == null) {
							firstMatchingProfile = matchingProfiles.get(0);
						}
						// mark all generated profiles, including possibly also those not named "profileName", for unloading.
						allLoadedProfileResources.add(matchingProfiles.get(0).eResource());
					} else {
						// An XML file the index listed under this name but that yields no such
						// profile is pruned, so it is not tried again.
						profileIndex.removeUri(profileName, profileUri);
						iter.remove();
						if (EABridgeActivator.DEBUG_MODE) {
							System.err.println("UMLProfileLoader.loadFirstLegalProfile() "
								+ "XML is expected to contain profile '" + profileName + "' but it could not be loaded: "
								+ profileUri);
						}
					}
				} catch (Exception e) {
					profileIndex.removeUri(profileName, profileUri);
					iter.remove();
					if (EABridgeActivator.DEBUG_MODE) {
						System.err.println("UMLProfileLoader.loadFirstLegalProfile() "
							+ "found XML that could not be converted: "
							+ profileUri + "\n"
							+ e.getClass().getSimpleName() + ": "
							+ e.getMessage());
					}
				}
			} else {
				Resource profileResource;
				try {
					// The resource is loaded by document URI; the fragment then selects the
					// profile inside it.
					profileResource = context.getResourceSet().getResource(profileUri.trimFragment(), true);
				} catch (RuntimeException e) {
					// After a failed demand load, the resource may still sit in the resource set,
					// so it is fetched without loading and tracked for unloading; a null here is
					// skipped by the unload pass.
					allLoadedProfileResources.add(context.getResourceSet().getResource(profileUri.trimFragment(), false));
					profileIndex.removeUri(profileName, profileUri);
					iter.remove();
					if (EABridgeActivator.DEBUG_MODE) {
						System.err.println("UMLProfileLoader.loadFirstLegalProfile() "
							+ "found profile file that could not be loaded: "
							+ profileUri + "\n"
							+ e.getClass().getSimpleName() + ": "
							+ e.getMessage());
					}
					continue;
				}
				allLoadedProfileResources.add(profileResource);
				EObject potentialProfile = profileResource == null
						? null
						: profileResource.getEObject(profileUri.fragment());
				// A profile that is not defined is pruned just like a file that could not be
				// loaded.
				if (isValidProfile(potentialProfile)) {
					if (firstMatchingProfile == null) {
						firstMatchingProfile = (Profile) potentialProfile;
					}
				} else {
					profileIndex.removeUri(profileName, profileUri);
					iter.remove();
				}
			}
		}
		// Only URIs that survived pruning are listed in the warning.
		if (profileURIs.size() > 1) {
			reportMultipleProfileURIs(
					profileName,
					profileURIs.stream().map(u -> u.toString()).collect(Collectors.toList()));
		}
		if (firstMatchingProfile != null) {
			// Protects the returned profile's resource from unloadUnusedProfileResources.
			usedLoadedProfileResources.add(firstMatchingProfile.eResource());
		}
		return firstMatchingProfile;
	}
	
	/**
	 * On the first call for an XML URI, the whole file is converted into a resource at the URI
	 * with "profile.uml" appended, e.g. "Tech.xml" becomes "Tech.xml.profile.uml". All profiles
	 * are cached by lowercased name, and those named like profileName are returned. Later calls
	 * answer from the cache.
	 */
	private List<Profile> loadProfilesFromXmlUri(String profileName, URI profileUri) throws IOException {
		Map<String, Profile> loadedProfiles = loadedExternalProfiles.get(profileUri);
		List<Profile> matchingProfiles = new LinkedList<>();
		if (loadedProfiles == null) {
			URI resourceUri = profileUri.appendFileExtension("profile.uml");
			try (InputStream inputStream = URIConverter.INSTANCE.createInputStream(profileUri)) {
				UMLProfileConverter umlProfileConverter = getProfileConverter();
				matchingProfiles.addAll(umlProfileConverter.deriveEclipseProfilesFromEaXml(inputStream, resourceUri));
			}
			for (Profile profile : matchingProfiles) {
				// The cache entry exists only if at least one profile was derived, so a file that
				// yields none is converted again on the next call.
				MapUtils.addToMapMap(loadedExternalProfiles, profileUri, profile.getName().toLowerCase(), profile);
			}
			Resource profileResource = context.getResourceSet().getResource(resourceUri, false);
			//not all profiles may be relevant to the current context (e.g. an MDG Technology may define multiple)
			// - but they will all need to be cleaned up/unloaded if not used in this UMLProfileLoader.
			allLoadedProfileResources.add(profileResource);
			// The filtering happens after caching, so the other profiles of an MDG file stay
			// available for later lookups.
			matchingProfiles.removeIf(p -> !profileName.equalsIgnoreCase(p.getName()));
		} else {
			Profile loadedProfile = loadedProfiles.get(profileName.toLowerCase());
			if (loadedProfile != null) {
				matchingProfiles.add(loadedProfile);
			}
		}
		return matchingProfiles;
	}
	
	/**
	 * One converter is shared by every conversion of this loader.
	 */
	private UMLProfileConverter getProfileConverter() {
		if (umlProfileConverter == null) {
			umlProfileConverter = new UMLProfileConverter(context);
		}
		return umlProfileConverter;
	}
	
	private boolean isValidProfile(EObject profile) {
		// instanceof also rejects null, which occurs when the resource or the fragment could not
		// be resolved.
		if ((profile instanceof Profile) && ((Profile) profile).isDefined()) {
			return true;
		} else {
			return false;
		}
	}
	
	private void reportMultipleProfileURIs(String profileName, List<String> profileDescriptions) {
		// A single match is not worth a warning; the message lists every candidate in the order
		// given.
		if (profileDescriptions.size() > 1) {
			String msg = "Multiple profiles found, using the first: " + JoinStr.join(profileDescriptions);
			LoadErrorHandler.reportLoadIssue(null, false, msg, context);
		}
	}
	
}
