/*
 * Resolves the settings used when loading EA content: each option is taken from the caller's
 * options map first, then from Eclipse preferences, then from a built-in default. GUID providers
 * and proxy creators are collected once, when the class is initialized, from extension points and
 * sorted by their comparators; providers with a label are also indexed by label so a constructor
 * can select one from preferences. Each instance reads its boolean settings, GUID provider and
 * transaction runner eagerly in the constructor, and the static helpers can be used without an
 * instance.
 */
package com.syvilia.bridges.ea.core.internal.extensions;

import com.syvilia.bridges.ea.core.IGuidProvider;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyCreator;
import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

public final class EAExtensionManager {
	public static final String DATA_KEY = EAExtensionManager.class.getSimpleName();

	/**
	 * Public and not final; the static block assigns it either the unmodifiable sorted list from
	 * the registry or an empty list when the platform is not running.
	 */
	public static List<IGuidProvider> ALL_GUID_PROVIDERS;
	private static List<IEAProxyCreator> ALL_PROXY_CREATORS;

	private static final String TRANSACTION_RUNNER = "TRANSACTION_RUNNER";
	/**
	 * Must stay declared above the static block: static initializers run in source order, and
	 * loadGuidProviders writes into this map.
	 */
	private static final Map<String, IGuidProvider> GUID_PROVIDER_MAP = new HashMap<String, IGuidProvider>();

	static {
		// Outside a running platform both lists stay empty, so getProxyCreator throws and only a
		// GUID provider passed as a load option can satisfy the constructor.
		if (Platform.isRunning()) {
			try {
				ALL_GUID_PROVIDERS = loadGuidProviders();
				ALL_PROXY_CREATORS = loadProxyCreators();
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			} 
		} else {
			ALL_GUID_PROVIDERS = Collections.emptyList();
			ALL_PROXY_CREATORS = Collections.emptyList();
		}
	}

	private static List<IGuidProvider> loadGuidProviders() {
		List<IGuidProvider> guidProviders = ExtensionLoader.loadJavaExtensions("com.syvilia.bridges.ea.core.guidProvider", "guid_provider",
				IGuidProvider.class, IGuidProvider.COMPARATOR);
		// Providers without a label stay in the returned list but cannot be selected through
		// preferences; if two share a label, the later one in sorted order replaces the earlier
		// one in the map.
		for (IGuidProvider provider : guidProviders) {
			if (provider.getLabel() == null) {
				EABridgeActivator.log("Ignoring GUID provider because it does not provide a label: " + provider, IStatus.WARNING, null, false, false);
				continue;
			}
			GUID_PROVIDER_MAP.put(provider.getLabel(), provider);
		}
		// An empty result is only logged here; the failure surfaces later, when a constructor
		// cannot resolve a provider unless one is passed as a load option.
		if (guidProviders.isEmpty()) {
			EABridgeActivator.log("No IGuidProvider found! Please provide an extension for it!", IStatus.ERROR, null, false, false);
		}

		return guidProviders;
	}

	private static List<IEAProxyCreator> loadProxyCreators() {
		List<IEAProxyCreator> proxyCreators = ExtensionLoader.loadJavaExtensions("com.syvilia.bridges.ea.core.proxyCreator", "proxy_creator",
				IEAProxyCreator.class, IEAProxyCreator.COMPARATOR);
		if (proxyCreators.isEmpty()) {
			EABridgeActivator.log("No IEAProxyCreator found! Please provide an extension for it!", IStatus.ERROR, null, false, false);
		}

		return proxyCreators;
	}

	/**
	 * Primitive-only entries are held strongly. Complex entries are read from the caller's options
	 * map, which is only weakly referenced, so they stay available while the caller holds that map.
	 */
	private final Map<?, ?> simpleOptions;
	/**
	 * Points to the whole caller map, simple entries included, and is the only source of
	 * non-primitive values for getOption.
	 */
	private final WeakReference<Map<?, ?>> complexOptions;

	// these are the ones that may have defaults from preferences
	private final Boolean abortOnFirstError;
	private final Boolean reloadOnlyOnHashChange;
	private final Boolean loadingErrorsToErrorLog;
	private final Boolean loadingErrorsAsResourceMarker;
	private final Boolean loadTaggedValueNotes;
	private final Boolean loadDuplicateTaggedValueKeys;

	// these are simple objects that do not have defaults from preferences	
	private final IGuidProvider guidProvider;
	private final TransactionRunner transactionRunner;

	/**
	 * Reads every setting once, so later changes to the options map or to preferences do not
	 * affect the boolean getters, while getOption still sees the caller's map. A null options map
	 * is accepted and leaves every setting to preferences or defaults; IllegalStateException is
	 * thrown when no GUID provider can be resolved.
	 */
	public EAExtensionManager(Map<?, ?> options) {
		// initialize options here for default values
		this.simpleOptions = filterLoadOptions(options, true);
		this.complexOptions = new WeakReference<Map<?, ?>>(options);

		this.abortOnFirstError = initBooleanOption(options, "OPTION_ABORT_ON_FIRST_ERROR", "OPTION_ABORT_ON_FIRST_ERROR", IEAPreferencesConstants.ABORT_ON_FIRST_ERROR_VALUE);
		this.reloadOnlyOnHashChange = initBooleanOption(options, "OPTION_RELOAD_ONLY_ON_HASH_CHANGE", "OPTION_RELOAD_ONLY_ON_HASH_CHANGE", IEAPreferencesConstants.RELOAD_ONLY_ON_HASH_CHANGE_VALUE);
		this.loadingErrorsToErrorLog = initBooleanOption(options, "OPTION_REPORT_TO_ERROR_LOG", "OPTION_REPORT_TO_ERROR_LOG", IEAPreferencesConstants.REPORT_ERROR_TO_ERROR_LOG_VALUE);
		this.loadingErrorsAsResourceMarker = initBooleanOption(options, "OPTION_REPORT_AS_RESOURCE_MARKERS", "OPTION_REPORT_AS_RESOURCE_MARKERS", IEAPreferencesConstants.REPORT_ERROR_AS_RESOURCE_MARKER_VALUE);
		// The only setting whose default is a literal rather than a preference constant.
		this.loadTaggedValueNotes = initBooleanOption(options, "TAGGED_VALUE_NOTES", "TAGGED_VALUE_NOTES", true);
		this.loadDuplicateTaggedValueKeys = initBooleanOption(options, "DUPLICATE_TAGGED_VALUE_KEYS", "DUPLICATE_TAGGED_VALUE_KEYS", IEAPreferencesConstants.DUPLICATE_TAGGED_VALUE_KEYS_DEFAULT_VALUE);

		this.guidProvider = loadGuidProvider(options);
		this.transactionRunner = loadTransactionRunner(options);
	}

	/**
	 * Keeps an entry only when both key and value pass isPrimitive, so {"A" -> "true"} is kept and
	 * {"GUID_PROVIDER" -> provider} is dropped; passing false keeps the complement instead. The
	 * result is a new map, so later additions or removals in the caller's map do not change it.
	 */
	private Map<?, ?> filterLoadOptions(Map<?, ?> options, boolean onlyPrimitiveValues) {
		if (options == null || options.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<Object, Object> filteredMap = new HashMap<Object, Object>(options.size());
		for (Map.Entry<?, ?> entry : options.entrySet()) {
			boolean isPrimitiveEntry = isPrimitive(entry.getKey()) && isPrimitive(entry.getValue());
			if (onlyPrimitiveValues != isPrimitiveEntry) {
				continue;
			}
			filteredMap.put(entry.getKey(), entry.getValue());
		}
		return filteredMap;
	}

	/**
	 * A null key or value counts as primitive, so entries with null values are kept.
	 */
	private boolean isPrimitive(Object value) {
		return value == null ? true : isPrimitive(value.getClass());
	}

	/**
	 * Wrapper types, String and Void count; arrays are judged by their component type, so int[]
	 * and String[][] pass while Object[] does not.
	 */
	private boolean isPrimitive(Class<?> c) {
		if (c.isPrimitive()) {
			return true;
		}
		if (c.equals(String.class) || 
				c.equals(Boolean.class) || 
				c.equals(Character.class) || c.equals(Byte.class) || 
				c.equals(Short.class) || c.equals(Integer.class) || 
				c.equals(Long.class) || 
				c.equals(Float.class) || c.equals(Double.class) || 
				c.equals(Void.class)) {
			return true;
		}
		if (c.isArray()) {
			return isPrimitive(c.getComponentType());
		}
		return false;
	}

	/**
	 * An entry stored with a null value is not found in the simple map and is looked up in the
	 * weak map instead; once the caller's map has been collected, only simple values remain.
	 */
	public Object getOption(String option) {
		// simple values are directly stored in the options map
		Object simpleValue = this.simpleOptions.get(option);
		if (simpleValue != null) {
			return simpleValue;
		}

		// complex values are only weakly referenced
		final Map<?, ?> complexOptions = this.complexOptions.get();
		return complexOptions == null ? null : complexOptions.get(option);
	}

	/**
	 * Every caller in this class passes the same string as load-option key and preference key.
	 */
	private boolean initBooleanOption(Map<?, ?> options, String option, String prefKey, Boolean defaultValue) {
		return getLoadOptionOrPreferenceBoolean(options, "com.syvilia.bridges.ea.core", option, prefKey, defaultValue);
	}

	/**
	 * A load option is used only if it is an IGuidProvider instance; any other value, such as a
	 * label string, is ignored in favour of the preference label. Without that preference the
	 * label is null, no map entry matches because unlabeled providers were skipped, and the
	 * message reads "Invalid GUID provider configured: null!...".
	 */
	private IGuidProvider loadGuidProvider(Map<?, ?> options) {
		// check if there was a guid provider contributed as load options
		Object loadOptionGuidProvider = options == null ? null : options.get("GUID_PROVIDER");
		if (loadOptionGuidProvider instanceof IGuidProvider) {
			return (IGuidProvider) loadOptionGuidProvider;
		}

		// fall back to looking up guid provider in preferences
		String guidLabel = getPreferenceString("com.syvilia.bridges.ea.core", "com.syvilia.bridges.ea.core.guidProvider", null);
		IGuidProvider guidProvider = GUID_PROVIDER_MAP.get(guidLabel);
		if (guidProvider != null) {
			return guidProvider;
		}

		throw new IllegalStateException("Invalid GUID provider configured: " + guidLabel + "! Please check EA-Bridge UML preferences!");
	}

	/**
	 * Returns null unless the options carry a TransactionRunner under TRANSACTION_RUNNER, so
	 * callers of getTransactionRunner must handle null.
	 */
	private TransactionRunner loadTransactionRunner(Map<?, ?> options) {
		Object transactionRunner = options == null ? null : options.get(TRANSACTION_RUNNER);
		if (transactionRunner instanceof TransactionRunner) {
			return (TransactionRunner) transactionRunner;
		}
		return null;
	}

	public IGuidProvider getGuidProvider() {
		return guidProvider;
	}

	public TransactionRunner getTransactionRunner() {
		return transactionRunner;
	}

	/**
	 * Returns the entry ranked first by IEAProxyCreator.COMPARATOR; the other creators are never
	 * handed out.
	 */
	public IEAProxyCreator getProxyCreator() {
		if (ALL_PROXY_CREATORS.isEmpty()) {
			throw new IllegalStateException("No proxy creator found");
		}

		return ALL_PROXY_CREATORS.get(0);
	}

	// Convenience getters ------------------------------------------------

	public boolean isLoadingAbortOnFirstError() {
		// Unboxes a field that initBooleanOption always fills from a primitive boolean, so it
		// cannot be null.
		return abortOnFirstError;
	}

	public boolean isReportLoadingErrorsToEclipseErrorLog() {
		return loadingErrorsToErrorLog;
	}

	public boolean isReportLoadingErrorsAsResourceMarkers() {
		return loadingErrorsAsResourceMarker;
	}

	public boolean isLoadTaggedValueNotes() {
		return loadTaggedValueNotes;
	}

	public boolean isLoadDuplicateTaggedValueKeys() {
		return loadDuplicateTaggedValueKeys;
	}

	public boolean isReloadOnlyOnHashChange() {
		return reloadOnlyOnHashChange;
	}

	/**
	 * Precedence is load option, then preference, then default. The Boolean default is unboxed
	 * when passed on, so a null default throws NullPointerException whenever the option is absent.
	 */
	public static boolean getLoadOptionOrPreferenceBoolean(Map<?, ?> options, String prefNode, String option, String prefKey, Boolean defaultValue) {
		Boolean optionBoolean = getLoadOptionBoolean(options, option);
		if (optionBoolean != null) {
			return optionBoolean;
		}

		return getPreferenceBoolean(prefNode, prefKey, defaultValue);
	}

	public static int getLoadOptionOrPreferenceInteger(Map<?, ?> options, String prefNode, String option, String prefKey, Integer defaultValue) {
		Integer optionInteger = getLoadOptionInteger(options, option);
		if (optionInteger != null) {
			return optionInteger;
		}

		return getPreferenceInteger(prefNode, prefKey, defaultValue);
	}

	public static String getLoadOptionOrPreferenceString(Map<?, ?> options, String prefNode, String option, String prefKey, String defaultValue) {
		String optionString = getLoadOptionString(options, option);
		if (optionString != null) {
			return optionString;
		}

		return getPreferenceString(prefNode, prefKey, defaultValue);
	}

	/**
	 * Accepts a Boolean, or a String equal to true or false after trimming and ignoring case: "
	 * TRUE " gives true, while "yes" gives null, so the caller falls back to preferences.
	 */
	public static Boolean getLoadOptionBoolean(Map<?, ?> options, String option) {
		Object loadOption = options == null ? null : options.get(option);

		if (loadOption instanceof Boolean) {
			return (Boolean) loadOption;
		}

		if (loadOption instanceof String) {
			String trimmedLoadOption = ((String) loadOption).trim();
			if (Boolean.TRUE.toString().equalsIgnoreCase(trimmedLoadOption)) {
				return true;
			} 
			if (Boolean.FALSE.toString().equalsIgnoreCase(trimmedLoadOption)) {
				return false;
			}
		}

		return null;
	}

	/**
	 * Accepts an Integer or a trimmed decimal String: " 42 " gives 42, while "4.2" or a Long value
	 * gives null; the parse error is printed only in debug mode.
	 */
	public static Integer getLoadOptionInteger(Map<?, ?> options, String option) {
		Object loadOption = options == null ? null : options.get(option);

		if (loadOption instanceof Integer) {
			return (Integer) loadOption;
		}

		if (loadOption instanceof String) {
			String trimmedLoadOption = ((String) loadOption).trim();
			if (!trimmedLoadOption.isEmpty()) {
				try {
					return Integer.parseInt(trimmedLoadOption);
				} catch (NumberFormatException e) {
					if (EABridgeActivator.DEBUG_MODE) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Any String value, even a blank one, is returned untrimmed and takes precedence over the
	 * preference.
	 */
	public static String getLoadOptionString(Map<?, ?> options, String option) {
		Object loadOption = options == null ? null : options.get(option);

		if (loadOption instanceof String) {
			return (String) loadOption;
		}

		return null;
	}

	/**
	 * Loads a boolean from the preferences. If the preferences cannot be
	 * accessed, the default value is returned.
	 */
	public static boolean getPreferenceBoolean(String prefNode, String key, boolean defaultValue) {
		IPreferencesService preferencesService = Platform.getPreferencesService();
		if (preferencesService == null) {
			return defaultValue;
		}

		// A null scope array makes the service search its default scope order.
		return preferencesService.getBoolean(prefNode, key, defaultValue, null);
	}

	/**
	 * Loads an integer from the preferences. If the preferences cannot be
	 * accessed, the default value is returned.
	 */
	public static int getPreferenceInteger(String prefNode, String key, int defaultValue) {
		IPreferencesService preferencesService = Platform.getPreferencesService();
		if (preferencesService == null) {
			return defaultValue;
		}

		return preferencesService.getInt(prefNode, key, defaultValue, null);
	}

	/**
	 * Loads a String from the preferences. If the preferences cannot be
	 * accessed, the default value is returned.
	 */
	public static String getPreferenceString(String prefNode, String key, String defaultValue) {
		IPreferencesService preferencesService = Platform.getPreferencesService();
		if (preferencesService == null) {
			return defaultValue;
		}

		return preferencesService.getString(prefNode, key, defaultValue, null);
	}
}
