package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Profile;
import org.osgi.framework.Bundle;

/**
 * Case-insensitive index from profile name to the URIs that define it, each tagged with the scope
 * it was found in.
 */
public final class UMLProfileIndexer {

	// ============================== Implementation of UMLProfileIndexer ================================

	/**
	 * Use a ProfileIndexWithLowercaseKeys which keys are used case-insensitive.
	 */
	private final ProfileIndexWithLowercaseKeys profileIndex = new ProfileIndexWithLowercaseKeys();
	/**
	 * Last seen timestamp per file. A later indexing pass skips a URI whose timestamp is unchanged.
	 */
	private final Map<URI,Long> profileFilesWithLastTimestamp = new HashMap<>();

	/**
	 * Set of indexer scopes which were already added.
	 */
	private final Set<Scope> indexedScopes = new HashSet<>();

	/**
	 * Created lazily and reused for every .uml load; each loaded resource is unloaded once its
	 * profiles are collected.
	 */
	private ResourceSet resourceSetForIndexing;

	List<URI> getProfiles(String aProfileName, Scope scope) {
		// An empty index answers every name with an empty list before any lookup happens.
		if (profileIndex.isEmpty()) {
			return Collections.emptyList();
		}

		// Each scope maps to a filter, and the InProject scopes include their Sibling entries. For
		// example, UmlOrEapInProject returns both UmlOrEapInProject and UmlOrEapSibling URIs. A
		// null scope throws.
		if (SCOPE_PREDICATE_MAP.containsKey(scope)) {
			return get(aProfileName, SCOPE_PREDICATE_MAP.get(scope));
		} else {
			throw new IllegalArgumentException("Unexpected scope: " + scope);
		}
	}

	private List<URI> get(String aProfileName, Predicate<? super URIScope> predicate) {
		List<URIScope> urisByScopes = profileIndex.get(aProfileName);
		if (EAFactoryHelper.nullOrEmpty(urisByScopes)) {
			return Collections.emptyList();
		}

		List<URI> uris = urisByScopes.stream().filter(predicate).map(p -> p.uri).collect(Collectors.toList());
		return uris == null ? Collections.emptyList() : uris;
	}

	/**
	 * Indexes the profiles found in the provided files for the given scope and marks the scope as indexed.
	 */
	void addProfiles(List<URI> aFileList, Scope aScope) {

		// keep scope, so we know already indexed ones.
		indexedScopes.add(aScope);

		// The scope is marked before this check, so isIndexed is true even for an empty or null
		// file list.
		if (aFileList == null || aFileList.isEmpty()) {
			// sadly, no profiles
			return;
		}

		collectProfilesOfFiles(aFileList, aScope);
	}

	boolean isIndexed(Scope scope) {
		return indexedScopes.contains(scope);
	}

	private void collectProfilesOfFiles(List<URI> profileFiles, Scope aScope) {
		for (URI uri : profileFiles) {
			// hasUpdatedTimestamp records the current timestamp as a side effect.
			if (!hasUpdatedTimestamp(uri)) {
				continue;
			}

			if (EAResourceUtils.isEaUri(uri)) {
				addProfileURIsFromEapFileToIndex(uri, aScope);
			} else if(uri.fileExtension().equalsIgnoreCase("xml")) {
				addProfileURIsFromXMLFilesToIndex(uri, aScope);
			} else {
				addProfileURIsFromUMLFilesToIndex(uri, aScope);
			}
		}
	}

	/**
	 * Returns true when no stamp was stored or the stamp differs. Workspace and file URIs store
	 * the current stamp here. Plug-in URIs are never stored here, so they count as updated until
	 * something else records them. All other URIs always count as updated.
	 */
	private boolean hasUpdatedTimestamp(URI uri) {

		if (uri.isPlatformResource()) {
			IFile iFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(uri.toPlatformString(true));
			long currentTimeStamp = iFile.getLocalTimeStamp();
			Long oldTimeStamp = profileFilesWithLastTimestamp.get(uri);
			profileFilesWithLastTimestamp.put(uri,currentTimeStamp);
			return !(oldTimeStamp != null && oldTimeStamp.equals(currentTimeStamp));
		}
		if (uri.isPlatformPlugin()) {
			Long oldTimeStamp = profileFilesWithLastTimestamp.get(uri);
			return oldTimeStamp == null;
		}
		if (uri.isFile()) {
			File file = new File(uri.path());
			long currentTimeStamp = file.lastModified();
			Long oldTimeStamp = profileFilesWithLastTimestamp.get(uri);
			profileFilesWithLastTimestamp.put(uri,currentTimeStamp);
			return !(oldTimeStamp != null && oldTimeStamp.equals(currentTimeStamp));
		}

		return true;
	}

	private void addProfileURIsFromXMLFilesToIndex(URI fileURI, Scope scope) {
		try {
			InputStream inputStream = openInputStream(fileURI);
			if (inputStream != null) {
				String content = EAFileUtils.loadFileContents(inputStream);
				List<String> profiles = XMLProfileAnalyzer.extractProfileNames(content);
				profiles.stream().forEach(profileName -> profileIndex.addToListMap(profileName, fileURI, scope));
			}
		} catch (Exception e) {
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
			// swallow to continue indexing
		}
	}

	private InputStream openInputStream(URI fileURI) throws IOException, CoreException {
		if (fileURI.isFile()) {
			return new FileInputStream(fileURI.toFileString());
		} else if (fileURI.isPlatformResource()) {
			IFile iFile = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(fileURI.toPlatformString(true));
			return iFile.getContents();
		} else if (fileURI.isPlatformPlugin() && fileURI.segmentCount() >= 3) {
			String bundleId = fileURI.segment(1);
			Bundle bundle = Platform.getBundle(bundleId);
			if (bundle != null) {
				// Strips "/<bundleId>" (the platform string leaves out "/plugin") to get the
				// bundle-relative entry path. For example, "/a.b/profiles/p.xml" becomes "/profiles/p.xml".
				String path = fileURI.toPlatformString(true).substring("/".length() + bundleId.length());
				URL entry = bundle.getEntry(path);
				if (entry != null) {
					return entry.openStream();
				}
			}
		}

		// Other URI kinds, unknown bundles and missing entries give null, which the caller treats
		// as nothing to index.
		return null;
	}

	private void addProfileURIsFromEapFileToIndex(URI fileURI, Scope aScope) {
		String eaFilePath = URIToOSPathConverter.getFileFromURI(fileURI);

		EAModelDB db = null;
		try {
			db = new EAModelDB(eaFilePath, true, null, null, null, null);

			// this is pretty simple: find all profiles by name
			String where = String.format("%s='profile' AND %s='%s'", "Stereotype", "Object_Type",
					IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name());

			// Profiles are Package objects with the stereotype "profile"; each profile's name and
			// ea_guid are read.
			List<Map<String, Object>> profileNamesToGuid = db.select("t_object",
					where, new String[] { "Name", "ea_guid" });

			for (Map<String, Object> row : profileNamesToGuid) {
				String profileName = (String) row.get("Name");
				String guid = (String) row.get("ea_guid");

				// The profile URI is the EAP file URI plus this fragment, e.g.
				// "com.syvilia.bridges.ea.uml_" followed by the profile's ea_guid.
				String fragment = "com.syvilia.bridges.ea.uml_" + guid;

				URI profileURI = fileURI.appendFragment(fragment);
				profileIndex.addToListMap(profileName, profileURI, aScope);
			}

		} catch (Exception e) {
			if (EABridgeActivator.DEBUG_MODE) {
				e.printStackTrace();
			}
			// continue, don't attempt retries etc. - just skip the URI
		} finally {
			// Errors while closing are ignored so they do not replace the outcome of indexing.
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					// close on best effort
				}
			}
		}
	}

	private void addProfileURIsFromUMLFilesToIndex(URI fileURI, Scope aScope) {
		Resource fileResource = getOrCreateResourceSet().getResource(fileURI, true);
		collectProfiles(fileResource, aScope);
		// Only the URIs computed above are kept in the index, so the model can be unloaded right
		// away.
		fileResource.unload();
	}

	private void collectProfiles(Resource aResource, Scope aScope) {
		TreeIterator<EObject> iter = aResource.getAllContents();
		while (iter.hasNext()) {
			EObject obj = iter.next();

			// Only packages are descended into; every other element has its subtree pruned.
			// Profile URIs come from EcoreUtil.getURI, so nested profiles keep a fragment that
			// addresses them.
			if (obj instanceof Profile) {
				URI profileUri = EcoreUtil.getURI(obj);
				String profileName = ((Profile) obj).getName();

				profileIndex.addToListMap(profileName, profileUri, aScope);
			} else if (obj instanceof org.eclipse.uml2.uml.Package) {
				// we found a package, but it's not a profile, but profiles may be nested into packages. So continue
				// walking over the children of this package
			} else {
				// neither a profile nor a package, so its children can't contain profiles
				iter.prune();
			}
		}
	}

	private ResourceSet getOrCreateResourceSet() {
		if (resourceSetForIndexing == null) {
			resourceSetForIndexing = new ResourceSetImpl();
		}
		return resourceSetForIndexing;
	}

	/**
	 * Prints each lowercase profile name followed by its scoped URIs.
	 */
	private void printIndexToConsole() {
		for (String profileName : profileIndex.keySet()) {
			System.out.println("Output of URIs containing profile <" + profileName + ">");
			for (URIScope uriScope : profileIndex.get(profileName)) {
				System.out.println("\t" + uriScope.scope.toString() + ":" + uriScope.uri);
			}
		}
	}

	void removeUri(String profileName, URI aURI) {
		if (profileName == null) {
			return;
		}
		if(aURI == null) {
			return;
		}
		if (profileIndex.isEmpty()) {
			return;
		}

		List<URIScope> uriScopes = profileIndex.get(profileName);
		if (uriScopes != null) {
			// Removes every entry for the URI under that name, whatever its scope. The timestamp
			// map is left unchanged, so collectProfilesOfFiles indexes that file again only once it
			// has changed.
			uriScopes.removeIf(uriScope -> uriScope.uri.equals(aURI));
		}
	}

	/**
	 * Predicates for scope types
	 */
	private static final Map<Scope, Predicate<URIScope>> SCOPE_PREDICATE_MAP;

	static {
		Map<Scope, Predicate<URIScope>> map = new HashMap<>();
		map.put(Scope.UmlOrEapSibling, (Predicate<URIScope>) p -> p.scope == Scope.UmlOrEapSibling);
		map.put(Scope.UmlOrEapInProject, (Predicate<URIScope>) p -> p.scope == Scope.UmlOrEapInProject
				|| p.scope == Scope.UmlOrEapSibling);
		map.put(Scope.XmlSibling, (Predicate<URIScope>) p -> p.scope == Scope.XmlSibling);
		map.put(Scope.XmlInProject, (Predicate<URIScope>) p -> p.scope == Scope.XmlInProject
				|| p.scope == Scope.XmlSibling);
		map.put(Scope.XmlCustomPath, (Predicate<URIScope>) p -> p.scope == Scope.XmlCustomPath);
		map.put(Scope.XmlAppData, (Predicate<URIScope>) p -> p.scope == Scope.XmlAppData);
		map.put(Scope.XmlEaInstallPath, (Predicate<URIScope>) p -> p.scope == Scope.XmlEaInstallPath);

		SCOPE_PREDICATE_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * For retrieving the {@link URI}'s of a profile file we need to define the scopes, where profiles may be located.
	 */
	@SuppressWarnings("javadoc")
	public enum Scope {
		UmlOrEapSibling,
		UmlOrEapInProject,
		XmlSibling,
		XmlInProject,
		XmlCustomPath,
		XmlAppData,
		XmlEaInstallPath;

		public boolean isXmlScope() {
			return this == XmlSibling ||
					this == XmlInProject ||
					this == XmlCustomPath ||
					this == XmlAppData ||
					this == XmlEaInstallPath;
		}

		/**
		 * Attaches a scope adapter to a profile, which later can be queried. See the following method.
		 */
		void adapt(Profile profile) {
			// A profile keeps at most one ScopeAdapter. The first scope attached wins, and later
			// calls with another scope do nothing.
			for (Adapter adapter : profile.eAdapters()) {
				if (adapter instanceof ScopeAdapter) {
					// already adapted
					return;
				}
			}
			profile.eAdapters().add(new ScopeAdapter(this));
		}

		private class ScopeAdapter extends AdapterImpl {
			public final Scope scope;

			public ScopeAdapter(Scope scope) {
				this.scope = scope;
			}
		}

		/**
		 * For a profile returns the scope it was found in, or <code>null</code> if it was not adapted to a scope.
		 */
		public static Scope getScope(Profile profile) {
			for (Adapter adapter : profile.eAdapters()) {
				if (adapter instanceof ScopeAdapter) {
					// adapt allows only one ScopeAdapter, so the first one found is the only one.
					return ((ScopeAdapter) adapter).scope;
				}
			}
			return null;
		}
	}

	/**
	 * Tuple type which associates an {@link URI} to a {@link Scope}.
	 */
	private class URIScope {
		public final URI uri;
		public final Scope scope;

		public URIScope(URI aURI, Scope aScope) {
			this.scope = aScope;
			this.uri = aURI;
		}
	}

	/**
	 * Profile index which use lowercase keys. This index works case-insensitive.
	 */
	private class ProfileIndexWithLowercaseKeys {
		/**
		 * Keys are stored lowercased and get() lowercases its argument, so "MyProfile" and
		 * "myprofile" reach the same list. keySet returns the lowercase forms.
		 */
		private final Map<String, List<URIScope>> index = new HashMap<>();

		private boolean isEmpty() {
			return index.isEmpty();
		}

		private List<URIScope> get(String key) {
			return index.get(key.toLowerCase());
		}

		private void addToListMap(String key, URI aUri, Scope aScope) {
			URIScope uriScope = new URIScope(aUri, aScope);
			MapUtils.addToListMap(index, key.toLowerCase(), uriScope);
		}

		private Set<String> keySet() {
			return index.keySet();
		}
	}
}
