/*
 * Collects the settings and extension contributions for one UML bridge load into a single object.
 * When the class loads, it builds three static registries once from the Eclipse extension
 * registry: stereotype resolvers, element contributors and primitive type libraries. The library
 * registry starts with a built-in UML primitive types entry. Each constructor call reads every
 * setting from the load options map or the plug-in preferences, filters the static contributors
 * and resolvers by preference, adds any contributors passed in the options, and merges
 * option-supplied primitive libraries over the static ones. Results are held in final fields
 * behind getters, and only the element-contribution index is filled as a side effect during
 * construction.
 */
package com.syvilia.bridges.ea.uml.internal.extensions;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.extensions.ExtensionLoader;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.internal.utils.MapSerializationHelper;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLLoadOptions;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor.ElementContribution;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;

/**
 * @noreference
 */
public final class EAUMLExtensionManager {

	public static final String DATA_KEY = EAUMLExtensionManager.class.getSimpleName();

	/**
	 * Static registries shared by every instance, each wrapped as unmodifiable and built once in
	 * the static block below. Instances read or copy them and never change them.
	 */
	public static final List<IStereotypeResolver> ALL_STEREOTYPE_RESOLVERS;
	public static final List<IElementContributor> ALL_ELEMENT_CONTRIBUTORS;
	public static final Map<String, String> ALL_PRIMITIVE_TYPE_LIBS;

	static {
		// A runtime failure while reading extensions is printed and rethrown. The JVM then wraps
		// it in an ExceptionInInitializerError, and any later access to this class fails with
		// NoClassDefFoundError.
		try {
			ALL_STEREOTYPE_RESOLVERS = Collections.unmodifiableList(loadStereotypeResolvers());
			ALL_ELEMENT_CONTRIBUTORS = Collections.unmodifiableList(loadElementContributors());
			ALL_PRIMITIVE_TYPE_LIBS = Collections.unmodifiableMap(loadPrimitiveTypeLibExtensions());
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private static List<IStereotypeResolver> loadStereotypeResolvers() {
		// Resolvers come back ordered by the resolver comparator, and the per-instance filter
		// keeps that order.
		return ExtensionLoader.loadJavaExtensions(
				"com.syvilia.bridges.ea.uml.stereotypeResolutionStrategy",
				"stereotype_resolution", IStereotypeResolver.class,
				IStereotypeResolver.COMPARATOR);
	}

	private static List<IElementContributor> loadElementContributors() {
		// No comparator is passed here, so contributors keep the loader's order. Sorting happens
		// later, per EClass list, in the instance loader.
		return ExtensionLoader.loadJavaExtensions(
				"com.syvilia.bridges.ea.uml.elementContributor",
				"element_contributor", IElementContributor.class);
	}
	
	private static Map<String, String> loadPrimitiveTypeLibExtensions() {
		Map<String, String> primitiveTypeLibs = new HashMap<String, String>();
		addPrimitiveTypeLanguage(primitiveTypeLibs, "<none>", "pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml", true);
		// Without a running platform there is no extension registry to read, so only the built-in
		// entry is returned.
		if (Platform.isRunning()) {
			IConfigurationElement[] config = 
					Platform.getExtensionRegistry().getConfigurationElementsFor("com.syvilia.bridges.ea.uml.primitiveTypesLibrary");
			for (IConfigurationElement e : config) {
				String name = e.getAttribute("primitivetype_lib_name");
				String uri = e.getAttribute("primitivetype_lib_uri");
				String def = e.getAttribute("primitivetype_lib_default");
				// The reverse mapping is skipped only for the text "false" after trimming and
				// lowercasing. For example, a missing attribute or "no" adds it, while " FALSE "
				// becomes "false" and does not.
				boolean addReverse = def == null || !def.trim().toLowerCase().equals("false");
				addPrimitiveTypeLanguage(primitiveTypeLibs, name, uri, addReverse);
			}
			return primitiveTypeLibs;
		}
		return primitiveTypeLibs;
	}

	private final boolean isShowHiddenPackages;
	private final boolean isSupportInteraction;
	private final boolean isSupportStateMachine;
	private final boolean isSupportActivity;
	private final boolean isAssociationOwnesNavigableEnds;
	private final boolean isIgnorePrimitiveTypeCase;
	private final boolean isPortAddExposedInterfaces;
	private final boolean isPortProvidedRequiredInterfaceIgnoreConjugated;
	private final boolean isLoadingStatisticsAsInfoStatus;
	private final boolean isLoadingStatisticsInConsole;
	private final boolean isLoadingStatisticsInOptionsMap;
	private final boolean isLoadWarningForSlowExtensions;
	private final boolean isIgnoreUnknownProfiles;
	private final boolean isSearchProfilesInSameResourceAsXML;
	private final boolean isSearchProfilesInSameResource;
	private final boolean isSearchProfilesInSameFolderAsXML;
	private final boolean isSearchProfilesInSameFolder;
	private final boolean isSearchProfilesInSameProject;
	private final boolean isSearchProfilesInSameProjectAsXML;
	private final boolean isSearchProfilesInRegisteredProfiles;
	private final boolean isSearchProfilesInCustomPathList;
	private final boolean isSearchProfilesInAppData;
	private final boolean isSearchProfilesInEAInstallPath;
	private final int loadConcurrentThreads;
	private final Map<String, String> primitiveTypeLibraries;
	/**
	 * Index from EClass to the contributions registered for it and, after construction, for any of
	 * its supertypes. addElementContributor fills it, so it must be initialized here, before the
	 * constructor body calls loadElementContributors.
	 */
	private final Map<EClass, List<ElementContribution>> elementContributions = new HashMap<>();

	/**
	 * Maps each contribution back to the contributor that produced it. A later contributor
	 * returning an equal contribution replaces the earlier one in this map.
	 */
	private final Map<ElementContribution, IElementContributor> elementContributors;
	private final List<IStereotypeResolver> stereotypeResolvers;

	/**
	 * EAExtensionManager resolves each setting from the options map, the plug-in preferences and
	 * the given default. The local lookups in this class accept a null options map.
	 */
	public EAUMLExtensionManager(Map<?, ?> options) {
		isSupportInteraction = initBooleanOption(options, "UML_SUPPORT_INTERACTIONS", "UML_SUPPORT_INTERACTIONS", IEAUMLPreferencesConstants.UML_SUPPORT_INTERACTIONS_VALUE);
		isSupportStateMachine = initBooleanOption(options, "UML_SUPPORT_STATE_MACHINES", "UML_SUPPORT_STATE_MACHINES", IEAUMLPreferencesConstants.UML_SUPPORT_STATE_MACHINES_VALUE);
		isSupportActivity = initBooleanOption(options, "UML_SUPPORT_ACTIVITIES", "UML_SUPPORT_ACTIVITIES", IEAUMLPreferencesConstants.UML_SUPPORT_ACTIVITIES_VALUE);
		isShowHiddenPackages = initBooleanOption(options, "UML_SHOW_HIDDEN_PACKAGES", "UML_SHOW_HIDDEN_PACKAGES", IEAUMLPreferencesConstants.UML_SHOW_HIDDEN_PACKAGES_VALUE);
		isAssociationOwnesNavigableEnds = initBooleanOption(options, "UML_ASSOCIATION_ENDS_AT_ASSOCIATION", "UML_ASSOCIATION_ENDS_AT_ASSOCIATION", IEAUMLPreferencesConstants.UML_ASSOCIATION_OWNS_ENDS_VALUE);
		isIgnorePrimitiveTypeCase = initBooleanOption(options, "UML_PRIMITIVE_TYPE_CASE", "UML_PRIMITIVE_TYPE_CASE", IEAUMLPreferencesConstants.UML_IGNORE_PRIMITIVE_TYPE_CASE_VALUE);
		isPortAddExposedInterfaces = initBooleanOption(options, "UML_PORT_ADD_EXPOSED_INTERFACES", "UML_PORT_ADD_EXPOSED_INTERFACES", IEAUMLPreferencesConstants.UML_PORT_ADD_EXPOSED_INTERFACES_VALUE);
		isPortProvidedRequiredInterfaceIgnoreConjugated = initBooleanOption(options, "UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED", "UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED", IEAUMLPreferencesConstants.UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_VALUE);
		isLoadWarningForSlowExtensions = initBooleanOption(options, "UML_LOAD_WARNING_SLOW_EXTENSIONS", "UML_LOAD_WARNING_SLOW_EXTENSIONS", IEAUMLPreferencesConstants.UML_LOAD_WARNING_SLOW_EXTENSIONS_VALUE);
		isIgnoreUnknownProfiles = initBooleanOption(options, "UML_IGNORE_UNKNOWN_PROFILES", "UML_IGNORE_UNKNOWN_PROFILES", IEAUMLPreferencesConstants.UML_IGNORE_UNKNOWN_PROFILES_VALUE);
		isSearchProfilesInSameResourceAsXML = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML", "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_VALUE);
		isSearchProfilesInSameResource = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE", "UML_PROFILE_LOOKUP_IN_SAME_RESOURCE", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_VALUE);
		isSearchProfilesInSameFolderAsXML = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", "UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_VALUE);
		isSearchProfilesInSameFolder = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_FOLDER", "UML_PROFILE_LOOKUP_IN_SAME_FOLDER", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_FOLDER_VALUE);
		isSearchProfilesInSameProjectAsXML = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML", "UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_VALUE);
		isSearchProfilesInSameProject = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_SAME_PROJECT", "UML_PROFILE_LOOKUP_IN_SAME_PROJECT", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_SAME_PROJECT_VALUE);
		isSearchProfilesInRegisteredProfiles = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES", "UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_VALUE);
		isSearchProfilesInCustomPathList = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST", "UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_VALUE);
		isSearchProfilesInAppData = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_APPDATA", "UML_PROFILE_LOOKUP_IN_APPDATA", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_APPDATA_VALUE);
		isSearchProfilesInEAInstallPath = initBooleanOption(options, "UML_PROFILE_LOOKUP_IN_INSTALLPATH", "UML_PROFILE_LOOKUP_IN_INSTALLPATH", IEAUMLPreferencesConstants.UML_PROFILE_LOOKUP_IN_INSTALLPATH_VALUE);
		
		// Loading statistics arrive as one serialized map string, defaulting to empty. Each flag
		// is true only when its entry is Boolean.TRUE, so a missing or non-true entry means false.
		String loadingStatistics = initStringOption(options, "UML_LOADING_STATISTICS", "UML_LOADING_STATISTICS", "");
		Map<String, Boolean> loadingStatisticsMap = MapSerializationHelper.<Boolean>parseMap(loadingStatistics);
		isLoadingStatisticsAsInfoStatus = Boolean.TRUE.equals(loadingStatisticsMap.get("UML_LOADING_STATISTICS_STATUS"));
		isLoadingStatisticsInConsole = Boolean.TRUE.equals(loadingStatisticsMap.get("UML_LOADING_STATISTICS_CONSOLE"));
		isLoadingStatisticsInOptionsMap = Boolean.TRUE.equals(loadingStatisticsMap.get("UML_LOADING_STATISTICS_OPTIONS_MAP"));
		
		loadConcurrentThreads = initIntegerOption(options, "UML_LOAD_CONCURRENT_THREADS", "UML_LOAD_CONCURRENT_THREADS", IEAUMLLoadOptions.UML_LOAD_CONCURRENT_THREADS_DEFAULT);

		primitiveTypeLibraries = initPrimitiveTypeLibraries(options);

		// Besides returning the contributor map, this call fills elementContributions as a side
		// effect.
		elementContributors = loadElementContributors(options);
		
		stereotypeResolvers = loadStereotypeResolvers(options);
	}

	private Map<String, String> initPrimitiveTypeLibraries(Map<?, ?> options) {
		// Starts from a copy of the static map, so option entries can override names for this
		// instance only.
		Map<String, String> libMap = new HashMap<>(ALL_PRIMITIVE_TYPE_LIBS);
		Object optionsLibs = (options == null) ? null : options.get("UML_PRIMITIVE_TYPE_LIBRARY");
		// A non-map option value is ignored, and only String-to-String entries are used. These are
		// always added with their reverse mapping, unlike extension entries, which can opt out.
		if (optionsLibs instanceof Map<?,?>) {
			for (Object key : ((Map<?,?>)optionsLibs).keySet()) {
				if (key instanceof String) {
					Object value = ((Map<?,?>)optionsLibs).get(key);
					if (value instanceof String) {
						String name = (String) key;
						String uriS = (String) value;
						addPrimitiveTypeLanguage(libMap, name, uriS, true);
					}
				}
			}
		}
		return Collections.unmodifiableMap(libMap);
	}

	/**
	 * The option key and the preference key are passed separately, even though every caller here
	 * uses the same text for both. All preference lookups are scoped to the plug-in id
	 * "com.syvilia.bridges.ea.uml".
	 */
	private boolean initBooleanOption(Map<?, ?> options, String option, String prefKey, Boolean defaultValue) {
		return EAExtensionManager.getLoadOptionOrPreferenceBoolean(options, "com.syvilia.bridges.ea.uml", option, prefKey, defaultValue);
	}

	private int initIntegerOption(Map<?, ?> options, String option, String prefKey, Integer defaultValue) {
		return EAExtensionManager.getLoadOptionOrPreferenceInteger(options, "com.syvilia.bridges.ea.uml", option, prefKey, defaultValue);
	}

	private String initStringOption(Map<?, ?> options, String option, String prefKey,	String defaultValue) {
		return EAExtensionManager.getLoadOptionOrPreferenceString(options, "com.syvilia.bridges.ea.uml", option, prefKey, defaultValue);
	}
	
	private Map<ElementContribution, IElementContributor> loadElementContributors(Map<?, ?> options) {
		Map<ElementContribution, IElementContributor> contributors = new HashMap<ElementContribution, IElementContributor>();
		// Labelled extension contributors are enabled only if the preference key derived from the
		// label is set, defaulting to false. Contributors without a label are always enabled.
		for (IElementContributor elementContributor : ALL_ELEMENT_CONTRIBUTORS) {
			String label = elementContributor.getLabel();
			String key = label == null ? null : IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER.convert(label);
			if (label == null || getPreferenceBoolean(key, false)) {
				addElementContributor(contributors, elementContributor);
			}
		}
		// Option contributors are read under the extension point id and may be a single
		// contributor or a collection. They bypass the preference check and are added only if
		// isDefaultEnabled returns true. Any other kind of value is ignored.
		Object optionContributors = options == null ? null : options.get("com.syvilia.bridges.ea.uml.elementContributor");
		if (optionContributors instanceof IElementContributor) {
			IElementContributor elementContributor = (IElementContributor) optionContributors;
			if (elementContributor.isDefaultEnabled()) {
				addElementContributor(contributors, elementContributor);
			}
		} else if (optionContributors instanceof Collection) {
			for (Object optionContributor : ((Collection<?>)optionContributors)) {
				if (optionContributor instanceof IElementContributor) {
					IElementContributor elementContributor = (IElementContributor) optionContributor;
					if (elementContributor.isDefaultEnabled()) {
						addElementContributor(contributors, elementContributor);
					}
				}
			}
		}
		// contributions registered for a supertype also apply to its subtypes
		List<EClass> keys = new ArrayList<EClass>(elementContributions.keySet());
		// Each unordered pair of keys is visited once, and isSuperTypeOf also covers indirect
		// supertypes, so a single pass reaches whole chains. Example: if Classifier holds [c1] and
		// Class holds [c2], the pair copies c1 into Class, giving [c2, c1], while Classifier stays
		// [c1].
		for (int i = 0; i < keys.size(); i++) {
			for (int j = i+1; j < keys.size(); j++) {
				EClass key1 = keys.get(i), key2 = keys.get(j);
				if (key1.isSuperTypeOf(key2)) {
					addAllIfNotExists(elementContributions.get(key1), elementContributions.get(key2));
				} else if (key2.isSuperTypeOf(key1)) {
					addAllIfNotExists(elementContributions.get(key2), elementContributions.get(key1));
				}
			}
		}
		// Sorting runs after propagation, so inherited contributions are ordered among the direct
		// ones by the contributor comparator instead of staying at the end.
		for (List<ElementContribution> list : elementContributions.values()) {
			Collections.<ElementContribution>sort(list, IElementContributor.COMPARATOR);
		}
		// Only the contributor map is wrapped here. elementContributions keeps its own mutable
		// HashMap and lists.
		return Collections.unmodifiableMap(contributors);
	}
	
	private void addElementContributor(Map<ElementContribution, IElementContributor> contributors, IElementContributor elementContributor) {
		// The EClass of the returned contribution decides which index list receives it.
		ElementContribution elementContribution = elementContributor.registerForType();
		contributors.put(elementContribution, elementContributor);
		MapUtils.<EClass, ElementContribution>addToListMap(elementContributions, elementContribution.eClass, elementContribution);
	}

	private static void addAllIfNotExists(List<ElementContribution> source, List<ElementContribution> target) {
		// contains uses equals, so a contribution already present in the subtype's list is not
		// copied twice.
		for (ElementContribution e : source) {
			if (!target.contains(e)) {
				target.add(e);
			}
		}
	}

	private List<IStereotypeResolver> loadStereotypeResolvers(Map<?, ?> options) {
		List<IStereotypeResolver> enabled = new ArrayList<IStereotypeResolver>();
		// Iterates the static list, which is already in comparator order, so the enabled list
		// stays sorted.
		for (IStereotypeResolver resolver : ALL_STEREOTYPE_RESOLVERS) {
			String label = resolver.getLabel();
			String key = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER.convert(label);
			// Same rule as for element contributors: a resolver without a label is always enabled,
			// and a labelled one needs its preference set.
			if (label == null || getPreferenceBoolean(key, false)) {
				enabled.add(resolver);
			}
		}
		return Collections.unmodifiableList(enabled);
	}
	
	private boolean getPreferenceBoolean(String key, boolean defaultValue) {
		return EAExtensionManager.getPreferenceBoolean("com.syvilia.bridges.ea.uml", key, defaultValue);
	}

	private static void addPrimitiveTypeLanguage(Map<String, String> map, String name, String uri, boolean addReverse) {
		List<String> messages = new ArrayList<String>();
		URI realUri = EAFileUtils.createRealUri(uri);
		// If the URI cannot be resolved, nothing is stored and only a warning is produced.
		if (realUri != null) {
			String replacedUri = map.put(name, uri);
			// Registering the same name again with the same URI is silent. A different URI
			// overwrites the earlier one and adds a warning, so the last registration wins.
			if (replacedUri != null && !replacedUri.equals(uri)) {
				messages.add("Name clash for primitive type library '" + name + "', two URIs registered: " + uri + " and " + replacedUri);
			}
			if (addReverse) {
				String replacedName = map.put(uri, name);
				if (replacedName != null && !replacedName.equals(name)) {
					messages.add("URI clash for primitive type library '" + uri + 
							"'; it is registered twice: " + name + " and " + replacedName + 
							"; if you want to use multiple EA primitive type libraries with a single Eclipse UML library, " +
							"use the extension point attribute 'primitivetype_lib_default'.");
				}
				// The normalized form is stored only when its text differs from the given URI, so
				// a lookup by either spelling finds the name.
				if (!realUri.toString().equals(uri)) {
					String replacedName2 = map.put(realUri.toString(), name);
					if (replacedName2 != null && !replacedName2.equals(name)) {
						messages.add("Normalized URI clash for primitive type library '" + uri + 
								"'; it is registered twice: " + name + " and " + replacedName2 + 
							"; if you want to use multiple EA primitive type libraries with a single Eclipse UML library, " +
							"use the extension point attribute 'primitivetype_lib_default'.");
					}
				}
			}
		} else {
			messages.add("Could not resolve primitive type library URI: " + uri);
		}
		// All warnings from one call are joined with "; " and reported once. With no running
		// platform they go to stderr only in debug mode and are otherwise dropped.
		if (!messages.isEmpty()) {
			String message = JoinStr.join("; ", messages);
			if (Platform.isRunning()) {
				EABridgeUMLActivator.log(message, 2, null, false, false);
			} else if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("EAUMLExtensionManager.addPrimitiveTypeLanguage() Warning: " + message);
			}
		}
	}

	/**
	 * Unmodifiable, and ordered by the resolver comparator.
	 */
	public List<IStereotypeResolver> getStereotypeResolvers() {
		return stereotypeResolvers;
	}
	
	/**
	 * Returns the map built during construction, neither copied nor wrapped. Its lists are sorted
	 * by the contributor comparator and include contributions inherited from supertypes.
	 */
	public Map<EClass, List<ElementContribution>> getElementContributions() {
		return elementContributions;
	}
	
	/**
	 * Unmodifiable map from each enabled contribution to its contributor.
	 */
	public Map<ElementContribution, IElementContributor> getElementContributors() {
		return elementContributors;
	}

	public boolean isAssociationOwnesNavigableEnds() {
		return isAssociationOwnesNavigableEnds;
	}

	public boolean isPortProvidedRequiredInterfaceIgnoreConjugated() {
		return isPortProvidedRequiredInterfaceIgnoreConjugated;
	}
	
	public boolean isPortAddExposedInterfaces() {
		return isPortAddExposedInterfaces;
	}
	
	public boolean isLoadingStatisticsAsInfoStatus() {
		return isLoadingStatisticsAsInfoStatus;
	}
	
	public boolean isLoadingStatisticsInConsole() {
		return isLoadingStatisticsInConsole;
	}
	
	public boolean isLoadingStatisticsInOptionsMap() {
		return isLoadingStatisticsInOptionsMap;
	}

	public boolean isLoadWarningForSlowExtensions() {
		return isLoadWarningForSlowExtensions;
	}
	
	public boolean isIgnorePrimitiveTypeCase() {
		return isIgnorePrimitiveTypeCase;
	}
	
	public boolean isShowHiddenPackages() {
		return isShowHiddenPackages;
	}
	
	public boolean isSupportInteraction() {
		return isSupportInteraction;
	}
	
	public boolean isSupportStateMachine() {
		return isSupportStateMachine;
	}
	
	public boolean isSupportActivity() {
		return isSupportActivity;
	}

	public boolean isIgnoreUnknownProfiles() {
		return isIgnoreUnknownProfiles;
	}

	public boolean isSearchProfilesInSameResourceAsXML() {
		return isSearchProfilesInSameResourceAsXML;
	}
	
	public boolean isSearchProfilesInSameResource() {
		return isSearchProfilesInSameResource;
	}
	
	public boolean isSearchProfilesInSameFolderAsXML() {
		return isSearchProfilesInSameFolderAsXML;
	}
	
	public boolean isSearchProfilesInSameFolder() {
		return isSearchProfilesInSameFolder;
	}
	
	public boolean isSearchProfilesInSameProjectAsXML() {
		return isSearchProfilesInSameProjectAsXML;
	}
	
	public boolean isSearchProfilesInSameProject() {
		return isSearchProfilesInSameProject;
	}
	
	public boolean isSearchProfilesInRegisteredProfiles() {
		return isSearchProfilesInRegisteredProfiles;
	}
	
	public boolean isSearchProfilesInCustomPathList() {
		return isSearchProfilesInCustomPathList;
	}
	
	public boolean isSearchProfilesInAppData() {
		return isSearchProfilesInAppData;
	}
	
	public boolean isSearchProfilesInEAInstallPath() {
		return isSearchProfilesInEAInstallPath;
	}
	
	/**
	 * Returned as read from the options or preferences, falling back to the default in
	 * IEAUMLLoadOptions.
	 */
	public int getLoadConcurrentThreads() {
		return loadConcurrentThreads;
	}
	
	/**
	 * Unmodifiable, with library names and URIs as keys in the same map, so callers can look up
	 * either direction.
	 */
	public Map<String, String> getPrimitiveTypeLibraries() {
		return primitiveTypeLibraries;
	}

}
