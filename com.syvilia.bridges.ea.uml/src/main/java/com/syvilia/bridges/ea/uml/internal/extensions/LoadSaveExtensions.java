/*
 * Looks up the IElementContributor instances that apply to a given EClass and creates one
 * LoadSaveContext per EAFactoryContext. Both results are stored in the factory context's data, so
 * repeated calls with the same context reuse them. When a type is first requested, contributions
 * registered for its supertypes are merged into a sorted entry for that type. That entry is
 * written into the extension manager's own contribution map, and the resolved contributor list
 * goes into a per-context cache.
 */
package com.syvilia.bridges.ea.uml.internal.extensions;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * Utility methods for extension contribution.
 */
public final class LoadSaveExtensions {

	private static final String DATA_ELEMENT_CONTRIBUTOR_CACHE = "LoadExtensions";
	private static final String DATA_LOAD_SAVE_CONTEXT = "LoadSaveContext";
	/**
	 * Not final, and read only in getOrCreateLoadSaveContext, so changing it affects only contexts
	 * created afterwards.
	 */
	private static boolean DEBUG_PRINT_QUERIES = false;

	/**
	 * Returns all extension contributors for a certain element type.
	 *
	 * @param eClass Element type for which extensions are requested
	 * @param context The context from which to retrieve the extension manager
	 * @return A list of relevant extension contributors
	 */
	public static List<IElementContributor> getElementContributors(EClass eClass, EAFactoryContext context) {
		// The cache is keyed by EClass and lives in the factory context, so each context resolves
		// a type at most once.
		Map<EClass, List<IElementContributor>> cache = getContextDataMap(context, DATA_ELEMENT_CONTRIBUTOR_CACHE);
		List<IElementContributor> cachedContributors = cache.get(eClass);
		if (cachedContributors != null) {
			return cachedContributors;
		}
		// The extension manager is cast and used without a null check, so a context lacking it
		// fails with NullPointerException.
		EAUMLExtensionManager extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
		Map<EClass, List<IElementContributor.ElementContribution>> elementContributions = extensionManager
				.getElementContributions();
		if (elementContributions.isEmpty()) {
			// Empty results are cached as the shared immutable list, so callers cannot add to it.
			cache.put(eClass, EMPTY_CONTRIBUTOR_LIST);
			return EMPTY_CONTRIBUTOR_LIST;
		}
		// checkType guarantees an entry for eClass, so the following get does not return null.
		checkType(eClass, elementContributions);
		List<IElementContributor.ElementContribution> contributions = elementContributions.get(eClass);
		if (contributions.isEmpty()) {
			cache.put(eClass, EMPTY_CONTRIBUTOR_LIST);
			return EMPTY_CONTRIBUTOR_LIST;
		}
		Map<IElementContributor.ElementContribution, IElementContributor> elementContributors = extensionManager
				.getElementContributors();
		List<IElementContributor> contributors = new ArrayList<>(contributions.size());
		for (IElementContributor.ElementContribution contribution : contributions) {
			// A contribution with no matching contributor instance is skipped, so the list may be
			// shorter than contributions.
			IElementContributor contributor = elementContributors.get(contribution);
			if (contributor != null) {
				contributors.add(contributor);
			}
		}
		cache.put(eClass, contributors);
		return contributors;
	}

	private static final List<IElementContributor> EMPTY_CONTRIBUTOR_LIST = Collections.emptyList();

	/**
	 * Registers the contributions of all super types for the given type, unless it is already registered.
	 */
	private static void checkType(EClass elementType,
								  Map<EClass, List<IElementContributor.ElementContribution>> elementContributions) {
		// Any type that already has an entry keeps it unchanged, including directly registered
		// types, which get no supertype contributions merged in.
		if (elementContributions.keySet().contains(elementType)) {
			return;
		}
		// A set removes duplicates: a contribution registered under both A and B, where both are
		// supertypes of C, appears once in C's entry, ordered by COMPARATOR.
		Set<IElementContributor.ElementContribution> set = new HashSet<>();
		for (EClass type : new ArrayList<>(elementContributions.keySet())) {
			if (type.isSuperTypeOf(elementType)) {
				set.addAll(elementContributions.get(type));
			}
		}
		List<IElementContributor.ElementContribution> list = new ArrayList<>(set);
		Collections.sort(list, IElementContributor.COMPARATOR);
		elementContributions.put(elementType, list);
	}

	/**
	 * Creates and registers an empty HashMap on first use. The unchecked cast assumes the key
	 * always maps to a map of the caller's types.
	 */
	private static <K, V> Map<K, V> getContextDataMap(EAFactoryContext context, String key) {
		@SuppressWarnings("unchecked")
		Map<K, V> map = (Map<K, V>) context.getData(key);
		if (map != null) {
			return map;
		}
		Map<K, V> newMap = new HashMap<>();
		context.addData(key, newMap);
		return newMap;
	}

	public static IContext getOrCreateLoadSaveContext(EAFactoryContext context) {
		// Only the first call per factory context constructs a LoadSaveContext; later calls return
		// the stored instance with its original printQueries setting.
		IContext loadSaveContext = (IContext) context.getData(DATA_LOAD_SAVE_CONTEXT);
		if (loadSaveContext != null) {
			return loadSaveContext;
		}
		IContext newLoadSaveContext = new LoadSaveContext(context, DEBUG_PRINT_QUERIES);
		context.addData(DATA_LOAD_SAVE_CONTEXT, newLoadSaveContext);
		return newLoadSaveContext;
	}
}
