package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Resolves primitive types by language and name to proxy URIs. The EA project's t_datatypes table
 * is searched first, then registered primitive type libraries. Also detects types that live in
 * such library files.
 */
public final class EAPrimitiveTypes {
	
	/**
	 * Key under which the per-import language map is kept in the context data.
	 */
	private static final String EA_TYPES_MAP = "EA_TYPES_MAP"; //$NON-NLS-1$
	
	/**
	 * Set of canonicalized URIs to internal UML library files which come from UML2 sources.
	 */
	private static final Set<Object> INTERNAL_PRIMITIVE_TYPE_LIB_URIS = new HashSet<Object>() {
		{
			// Each library is stored as URI and as String, both raw and normalised. A URI never
			// equals a String, so both kinds are needed for contains() to match whichever form is
			// passed.
			addUriVariants("pathmap://UML_LIBRARIES/JavaPrimitiveTypes.library.uml"); //$NON-NLS-1$
			addUriVariants("pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml"); //$NON-NLS-1$
		}
		private void addUriVariants(String uriString) {
			org.eclipse.emf.common.util.URI umlUri = org.eclipse.emf.common.util.URI.createURI(uriString);
			org.eclipse.emf.common.util.URI umlUriNormalized = org.eclipse.emf.ecore.resource.URIConverter.INSTANCE.normalize(umlUri);
			add(umlUri);
			add(uriString);
			add(umlUriNormalized);
			add(umlUriNormalized.toString());
		}
	};
	
	/**
	 * Cache of primitive type name to {@link URI} maps per language, loaded from the registered primitive type libraries.
	 */
	private static final Map<String, Map<String, URI>> PRIMITIVE_TYPE_LIB_EXTENSIONS = new HashMap<>();
	
	/**
	 * Searches for proxy {@link URI} to {@link org.eclipse.uml2.uml.PrimitiveType} with specified name and language.
	 * 
	 * @param context the {@link EAFactoryContext} of the current import, may be <code>null</code>
	 * @param language the language of the primitive type
	 * @param type the UML name of the {@link PrimitiveType}, <code>null</code> for the library package
	 * @param ignorePrimitiveTypeCase if <code>true</code>, then type case can differ
	 * @return a proxy {@link URI} for the primitive type, <code>null</code> if the primitive type was not found
	 * @see #getPrimitiveTypeProxy(EAFactoryContext, String, String, boolean)
	 */
	private static URI getPrimitiveTypeProxyUri(final EAFactoryContext context, String language, final String type, final boolean ignorePrimitiveTypeCase) {
		if (language == null) {
			return null;
		}
		if (language.isEmpty()) {
			language = "<none>";
		}
		
		Map<String, URI> primitiveTypeNameToUriMap;
		URI uri;
		
		// try to get existing entry from EA library file
		if (context != null) {
			primitiveTypeNameToUriMap = getEAPrimitiveTypes(context, language);
			if (primitiveTypeNameToUriMap != null) {
				if (type == null) {
					uri = primitiveTypeNameToUriMap.get(null); // return the package instead
					if (uri != null) {
						return uri;
					}
					
				} else {
					uri = primitiveTypeNameToUriMap.get(type);
					if (uri != null) {
						return uri;
					}
					// The case-insensitive fallback returns the first match in HashMap order. With
					// keys that differ only in case, which one is returned is not fixed.
					if (ignorePrimitiveTypeCase) {
						// try ignore case comparison
						for (String key : primitiveTypeNameToUriMap.keySet()) {
							// The null key holds the package entry and is skipped.
							if (key != null && key.equalsIgnoreCase(type)) {
								return primitiveTypeNameToUriMap.get(key);
							}
						}
					}
				}
			}
		}

		
		// try to get data type from preregistered standard primitive types
		primitiveTypeNameToUriMap = getExtensionPrimitiveTypes(language);
		// Extension libraries are consulted only when the EA table gave no entry for this language
		// and name.
		if (primitiveTypeNameToUriMap != null) {
			if (type == null) {
				uri = primitiveTypeNameToUriMap.get(null); // return the package instead
				if (uri != null) {
					return uri;
				}
				
			} else {
				uri = primitiveTypeNameToUriMap.get(type);
				if (uri != null) {
					return uri;
				}
				if (ignorePrimitiveTypeCase) {
					// try ignore case comparison
					for (String key : primitiveTypeNameToUriMap.keySet()) {
						if (key != null && key.equalsIgnoreCase(type)) {
							return primitiveTypeNameToUriMap.get(key);
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Loads all datatypes from {@code t_datatypes} table and builds datatype resolution map for given {@code lang} in the current {@link EAFactoryContext}.<br>
	 * <br>
	 * Future invocation of this method returns the fully initialized map from the context instead of loading the datatypes again.
	 *   
	 * @param context the {@link EAFactoryContext} containing the current import.
	 * @param lang the language of the datatypes
	 * @return the map of type names to URIs for the language, <code>null</code> if there is none
	 */
	private static Map<String, URI> getEAPrimitiveTypes(final EAFactoryContext context, final String lang) {
		
		@SuppressWarnings("unchecked")
		Map<String, Map<String, URI>> eaTypes = (Map<String, Map<String, URI>>) context.getData(EA_TYPES_MAP);
		// The map is stored before loading, so a failed query is not retried for this context.
		// Languages read before the failure stay; all others then return null.
		if (eaTypes == null) {
			eaTypes = new HashMap<>();
			context.addData(EA_TYPES_MAP, eaTypes);
			
			try {
				Map<String, Set<String>> types = getDataTypesFromEA(context);
				for (String language : types.keySet()) {
					Map<String, URI> typesToUriMap = new HashMap<>();
					for (String type : types.get(language)) {
						typesToUriMap.put(type, createTypeUri(context.getUri(), language, type));
					}
					// The null key maps to the library package itself.
					typesToUriMap.put(null, createTypeUri(context.getUri(), language, null)); // special null entry represents the resource itself
					eaTypes.put(language, typesToUriMap);
				}
				
			} catch (final Exception e) {
				LoadErrorHandler.reportLoadIssue(e, true, "Failed to load EA data types from t_datatypes", context);
			}
		}
		
		Map<String, URI> languageTypes = eaTypes.get(lang);
		return languageTypes;
	}
	
	private static URI createTypeUri(final org.eclipse.emf.common.util.URI eaResourceUri, String lang, String type) {
		String fragment = getEAPrimitiveTypeResourceId(lang, type);
		org.eclipse.emf.common.util.URI baseUri = getEADatatypesResourceUri(eaResourceUri);
		return baseUri.appendFragment(fragment);
	}

	/**
	 * Builds URI to datatypes library file, given eaFileUri is URI to EA model file.
	 *  
	 * @param eaResourceUri URI of EAP file containing EA model
	 * @return URI of the datatypes library containing {@link PrimitiveType}
	 */
	public static org.eclipse.emf.common.util.URI getEADatatypesResourceUri(final org.eclipse.emf.common.util.URI eaResourceUri) {
		// For example "model.eap" becomes "model.library.eap"; only the last extension is
		// replaced.
		return eaResourceUri.trimFileExtension().appendFileExtension("library.eap"); 
	}
	
	/**
	 * Builds uri fragment of the {@link PrimitiveType} in EA datatypes library based on language name and type name.
	 * 
	 * @param languageName name of the primitive type language
	 * @param typeName type name, use null if resource uri is desired instead of a type
	 * @return URL-encoded ID for given language and primitive type name.
	 */
	public static String getEAPrimitiveTypeResourceId(final String languageName, final String typeName) {
		// Language "C#" and type "unsigned int" give "C#__unsigned_int", encoded as
		// "C%23__unsigned_int". Spaces are replaced first so they don't become '+'. A null type
		// yields just the language.
		String id = languageName + (typeName == null ? "" : "__" + typeName);
		try {
			return URLEncoder.encode(id.replace(" ", "_"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is required on every Java platform, so this is not expected to be reached.
			throw new RuntimeException("Failed to encode id: " + id, e);
		}
	}
	
	/**
	 * Retrieves all data types from the given context to create a lookup table
	 * @param context the {@link EAFactoryContext} whose database is queried
	 * @return the lookup table of language names to data type names
	 * @throws SQLException
	 */
	protected static Map<String, Set<String>> getDataTypesFromEA(final EAFactoryContext context) throws SQLException {
		final Map<String, Set<String>> types = new HashMap<>();

		// Reads all rows with no where clause, taking only the type name and its language
		// (ProductName).
		List<Map<String, Object>> rows = context.db.select("t_datatypes", (String) null, new String[] { "DataType", "ProductName" });
		for (Map<String, Object> row : rows) {
			String datatype = (String) row.get("DataType");
			String lang = (String) row.get("ProductName");
			MapUtils.addToSetMap(types, lang, datatype);
		}

		return types;
	}
	
	protected static Map<String, URI> getExtensionPrimitiveTypes(final String language) {
		// try cache first
		Map<String, URI> primitiveTypeNameToUriMap = PRIMITIVE_TYPE_LIB_EXTENSIONS.get(language);
		// The cache is static and shared by all imports. Only successful loads are cached, so a
		// language without a registered library is looked up again on every call.
		if (primitiveTypeNameToUriMap != null) {
			return primitiveTypeNameToUriMap;
		}
		
		String langUri = EAUMLExtensionManager.ALL_PRIMITIVE_TYPE_LIBS.get(language);
		if (langUri != null) {
			// get resource
			URI uri = URI.createURI(langUri);
			// A separate resource set is used only to read URI fragments. Only the URIs are kept,
			// not the loaded objects.
			Resource typeResource = new ResourceSetImpl().getResource(uri, true);
			if (typeResource != null) {
				Map<String, URI> newPrimitiveTypeNameToUriMap = new HashMap<>();
				for (EObject root : typeResource.getContents()) {
					if (root instanceof Model) {
						for (PackageableElement child : ((Model) root).getPackagedElements()) {
							// Only primitive types directly under a root Model are indexed. If a
							// name repeats, the last one wins.
							if (child instanceof PrimitiveType) {
								String uriFragment = typeResource.getURIFragment(child);
								URI childUri = uri.appendFragment(uriFragment);
								newPrimitiveTypeNameToUriMap.put(child.getName(), childUri);
							}
						}
						
						// add resource package entry
						String packageFragment = typeResource.getURIFragment(root);
						URI packageUri = uri.appendFragment(packageFragment);
						newPrimitiveTypeNameToUriMap.put(null, packageUri);
					}
				}
				
				// put to cache and return
				PRIMITIVE_TYPE_LIB_EXTENSIONS.put(language, newPrimitiveTypeNameToUriMap);
				return newPrimitiveTypeNameToUriMap;
			}
		}
		
		return null;
	}
	
	/**
	 * Creates proxy {@link PrimitiveType} for given language and type UML name.
	 * 
	 * @param context the {@link EAFactoryContext} used for looking up the EA datatypes
	 * @param language the language of the primitive type
	 * @param type the UML name of the {@link PrimitiveType}
	 * @param ignorePrimitiveTypeCase if <code>true</code>, then type case can differ
	 * @return a proxy for the primitive type, <code>null</code> if the primitive type was not found
	 */
	public static PrimitiveType getPrimitiveTypeProxy(final EAFactoryContext context, final String language, final String type, final boolean ignorePrimitiveTypeCase) {
		
		URI uri = getPrimitiveTypeProxyUri(context, language, type, ignorePrimitiveTypeCase);
		if (uri == null) {
			return null;
		}
		
		// create proxy with found URI
		InternalEObject proxy = (InternalEObject) EcoreUtil.create(UMLPackage.Literals.PRIMITIVE_TYPE);
		// Nothing is loaded here; EMF resolves the proxy from its URI when it is accessed.
		proxy.eSetProxyURI(uri);
		return (PrimitiveType) proxy;
	}

	/**
	 * Creates proxy {@link org.eclipse.uml2.uml.Package} for given primitive type language.
	 * 
	 * @param context the {@link EAFactoryContext} used for looking up the EA datatypes
	 * @param language the language name of the primitive types library
	 * @return a proxy for the lib, <code>null</code> if the primitive type was not found
	 */
	public static org.eclipse.uml2.uml.Package getPrimitiveTypeLibPackageProxy(final EAFactoryContext context, final String language) {
		
		URI uri = getPrimitiveTypeProxyUri(context, language, null, false);
		if (uri == null) {
			return null;
		}
		
		// create proxy with found URI
		InternalEObject proxy = (InternalEObject) EcoreUtil.create(UMLPackage.Literals.PACKAGE);
		proxy.eSetProxyURI(uri);
		return (org.eclipse.uml2.uml.Package) proxy;
	}

	/**
	 * Takes the language from the package annotation of a library file first, then from the
	 * extension manager's registry keyed by resource URI string. Returns null if neither knows the
	 * type.
	 */
	public static String getLanguageForPrimitiveType(final EAFactoryContext context, final PrimitiveType type) {
		
		if (context == null || type == null) {
			return null;
		}
		
		Resource resource = type.eResource();
		if (resource != null) {
			org.eclipse.emf.common.util.URI uri = resource.getURI();
			
			if (isExternalPrimitiveTypeUri(uri)) {
				// get annotation
				Element owner = type.getOwner();
				String name;
				if (owner instanceof org.eclipse.uml2.uml.Package) {
					name = EcoreUtil.getAnnotation(owner, "http://com.syvilia.bridges.ea.uml/TaggedValue", "name");
				} else {
					name = null;
				}
				if (name != null) {
					return name;
				}
			}
			
			// custom URI
			if (uri != null) {
				// Requires an EAUMLExtensionManager stored in the context under DATA_KEY.
				EAUMLExtensionManager mgr = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
				String extLibName = (String) mgr.getPrimitiveTypeLibraries().get(uri.toString());
				if (extLibName != null) {
					return extLibName;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Tries to detect external UML library file, based on its name.
	 * 
	 * @param uri the {@link URI} of the file to examine
	 * @return <code>true</code> if this file is a UML library file importable from EA datatypes library
	 */
	public static boolean isExternalPrimitiveTypeUri(final org.eclipse.emf.common.util.URI uri) {
		if (uri == null) {
			return false;
		}
		String lastSegment = uri.lastSegment().toLowerCase();
		
		// ".library.eap" and ".library.uml" are 12 characters, so at least one character must
		// precede the suffix. The segment is lower-cased, which makes the test case-insensitive.
		if (lastSegment.length() > 12 && (lastSegment.endsWith(".library.eap") || lastSegment.endsWith(".library.uml"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tries to detect external UML library file, based on its name.
	 * 
	 * @param file the {@link IFile} to examine
	 * @return <code>true</code> if this file is a UML library file importable from EA datatypes library
	 */
	public static boolean isExternalPrimitiveTypeFile(final IFile file) {
		if (file != null && file.getFileExtension() != null) {
			// The whole file name is checked, not only the extension. The extension test above
			// only ensures there is one.
			String fileExtension = file.getName().toLowerCase();
			
			if (fileExtension.length() > 12 && (fileExtension.endsWith(".library.eap") || fileExtension.endsWith(".library.uml"))) {
				return true;
			}
			return false;
			
		} else {
			return false;
		}
	}
	
	/**
	 * Tries to detect external UML library file, based on its name.
	 *
	 * @param context the {@link EAFactoryContext} that is used as extension manager container
	 * @param type type to be checked - only {@link PrimitiveType}s can be external!
	 * @return <code>true</code> if this type is a UML primitive type in external library file importable from EA datatypes library
	 */
	public static boolean isExternalPrimitiveType(final EAFactoryContext context, final Element type) {
		// Only primitive types in a UMLResource with a URI can qualify. The checks run in order:
		// library file name, the built-in UML2 primitive type libraries, then the extension
		// registry by raw and normalised URI string.
		if (type instanceof PrimitiveType) {
			Resource resource = type.eResource();
			if (resource != null && (resource instanceof UMLResource) && resource.getURI() != null) {
				org.eclipse.emf.common.util.URI uri = resource.getURI();
				
				// check URI
				if (isExternalPrimitiveTypeUri(uri)) {
					return true;
				}
				// as a backup - check internal UML libs
				if (INTERNAL_PRIMITIVE_TYPE_LIB_URIS.contains(uri)) {
					return true;
				}
				// last resort - look it up in the extensions
				if (context != null) {
					// resolve URI
					EAUMLExtensionManager umlExtensionMgr = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
					// Requires an EAUMLExtensionManager stored in the context under DATA_KEY.
					String language = (String) umlExtensionMgr.getPrimitiveTypeLibraries().get(uri.toString());
					if (language != null) {
						return true;
					}
					// test normalized
					org.eclipse.emf.common.util.URI normalizedUri = org.eclipse.emf.ecore.resource.URIConverter.INSTANCE.normalize(uri);
					// The registry may hold the normalised form of the URI rather than the raw
					// one.
					String language2 = (String) umlExtensionMgr.getPrimitiveTypeLibraries().get(normalizedUri.toString());
					if (language2 != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
