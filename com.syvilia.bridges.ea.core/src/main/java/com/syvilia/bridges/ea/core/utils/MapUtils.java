package com.syvilia.bridges.ea.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MapUtils {

	/**
	 * create am ordered {@link Map map} from a set of keys and values ( {@code
	 * additionalKeysAndValues} is a varargs array in the form {@code [key, value, ...]} )
	 * 
	 * @param <K> key type
	 * @param <V> value type
	 * @param k1
	 * @param v1
	 * @param additionalKeysAndValues
	 * @throws IllegalArgumentException if {@code additionalKeysAndValues} has an odd number of
	 *             elements
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> of(K k1, V v1, Object... additionalKeysAndValues) {
		// A LinkedHashMap keeps the pairs in argument order, with k1 first.
		Map<K, V> result = new LinkedHashMap<K, V>();
		result.put(k1, v1);
		if (additionalKeysAndValues != null && additionalKeysAndValues.length > 0) {
			// An odd count throws before any further pair is added, so the map holding only k1 is
			// dropped.
			if (additionalKeysAndValues.length % 2 == 1) {
				throw new IllegalArgumentException("additionalKeysAndValues must be even-numbered");
			}
			for (int i = 0; i < additionalKeysAndValues.length; i = i + 2) {
				K key = (K) additionalKeysAndValues[i];
				V value = (V) additionalKeysAndValues[i + 1];
				// put returns the previous value, so a key already mapped to a non-null value,
				// including k1, throws here.
				if (result.put(key, value) != null) {
					throw new IllegalArgumentException("Duplicate key (" + key + ") not allowed");
				}
			}
		}
		return result;
	}

	// //////////////////////////////////////////////////////////////////////
	// set equivalents of Map<K,List<V>>
	// //////////////////////////////////////////////////////////////////////

	public static <K, V> boolean isInSetMap(final Map<K, Set<V>> setMap, final K key,
			final V value) {
		Set<V> set = setMap.get(key);
		return set != null && set.contains(value);
	}

	public static <K, V> boolean addToSetMap(final Map<K, Set<V>> setMap, final K key,
			final V value) {
		// Locks on the map itself, so every writer of this map must go through these helpers, or
		// lock the map too, for the check-and-create to be atomic.
		synchronized (setMap) {
			Set<V> set = setMap.get(key);
			if (set == null) {
				set = new HashSet<V>();
				setMap.put(key, set);
			}
			return set.add(value);
		}
	}

	public static <K, K2, V> V addToMapMap(final Map<K, Map<K2, V>> mapMap, final K key,
			final K2 key2, final V value) {
		synchronized (mapMap) {
			Map<K2, V> map = mapMap.get(key);
			if (map == null) {
				map = new HashMap<K2, V>();
				mapMap.put(key, map);
			}
			return map.put(key2, value);
		}
	}

	public static <K, V> boolean removeFromSetMap(final Map<K, Set<V>> setMap, final K key,
			final V value) {
		synchronized (setMap) {
			Set<V> set = setMap.get(key);
			boolean result = (set == null) ? false : set.remove(value);
			// An emptied set is removed along with its key, so a present key always has at least
			// one element unless callers edit the sets directly.
			if (set != null && set.isEmpty()) {
				setMap.remove(key);
			}
			return result;
		}
	}

	public static <K, V> boolean isInListMap(final Map<K, List<V>> listMap, final K key,
			final V value) {
		List<V> list = listMap.get(key);
		return list != null && list.contains(value);
	}

	/** @see #addToListMap(Map, Object, int, Object...) */
	@SafeVarargs
	public static <K, V> boolean addToListMap(final Map<K, List<V>> listMap, final K key,
			final V... values) {
		return addToListMap(listMap, key, 10, values);
	}

	/** @see #addToListMap(Map, Object, int, Object...) */
	@SuppressWarnings("unchecked")
	public static <K, V> boolean addToListMap(final Map<K, List<V>> listMap, final K key,
			final List<V> values) {
		// toArray yields an Object[]; the unchecked cast holds because the array is only read as
		// the varargs of the overload below.
		return addToListMap(listMap, key, 10, (V[]) values.toArray());
	}

	/**
	 * @param listMap is synchronized
	 * @param key
	 * @param initialCapacityForEntryList
	 * @param values
	 * @return whether the list has changed
	 */
	@SafeVarargs
	public static <K, V> boolean addToListMap(final Map<K, List<V>> listMap, final K key,
			final int initialCapacityForEntryList, final V... values) {
		// With no values, an empty list is still stored under the key and false is returned.
		// Otherwise ArrayList.add returns true, so any value makes the result true.
		synchronized (listMap) {
			List<V> list = listMap.get(key);
			if (list == null) {
				list = new ArrayList<V>(initialCapacityForEntryList);
				listMap.put(key, list);
			}
			boolean listChanged = false;
			for (V v : values) {
				listChanged |= list.add(v);
			}
			return listChanged;
		}
	}

	/** @return whether the list has changed */
	@SafeVarargs
	public static <K, V> boolean removeFromListMap(final Map<K, List<V>> listMap, final K key,
			final V... values) {
		synchronized (listMap) {
			List<V> list = listMap.get(key);
			boolean listChanged = false;
			if (list != null) {
				for (V v : values) {
					// remove(Object) drops only the first matching element, so a duplicate needs
					// one argument per copy.
					listChanged |= list.remove(v);
				}
			}
			// Emptied lists are removed along with their key, as in removeFromSetMap.
			if (list != null && list.isEmpty()) {
				listMap.remove(key);
			}
			return listChanged;
		}
	}

	/** iterator over all set elements of the setMap for any key */
	public static <K, V> Iterator<V> allSetElements(final Map<K, Set<V>> setMap) {
		return new MapSetIterator<V, K>(setMap);
	}

	/** iterator over all list elements of the listMap for any key */
	public static <K, V> Iterator<V> allListElements(final Map<K, List<V>> listMap) {
		return new MapListIterator<V, K>(listMap);
	}

	private static final class MapListIterator<V, K> implements Iterator<V> {

		private final Map<K, List<V>> listMap;

		private final Iterator<K> keys;

		private Iterator<V> values;

		private MapListIterator(final Map<K, List<V>> listMap) {
			this.listMap = listMap;
			this.keys = listMap.keySet().iterator();
		}

		/**
		 * Moves through keys until a non-empty list is found, skipping null and empty entries.
		 * This lets next() be called without a prior hasNext(). It holds no lock on the map.
		 */
		public boolean hasNext() {
			while ((this.values == null || !this.values.hasNext())
					&& this.keys.hasNext()) {
				List<V> list = this.listMap.get(this.keys.next());
				if (list != null) {
					this.values = list.iterator();
				}
			}
			return this.values != null && this.values.hasNext();
		}

		public V next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return this.values.next();
		}

		public void remove() {
			throw new UnsupportedOperationException("remove is not yet implemented");
		}

	}

	private static final class MapSetIterator<V, K> implements Iterator<V> {

		private final Map<K, Set<V>> setMap;

		private final Iterator<K> keys;

		private Iterator<V> values;

		private MapSetIterator(final Map<K, Set<V>> setMap) {
			this.setMap = setMap;
			this.keys = setMap.keySet().iterator();
		}

		/**
		 * Moves through keys until a non-empty set is found, skipping null and empty entries. It
		 * holds no lock on the map.
		 */
		public boolean hasNext() {
			while ((this.values == null || !this.values.hasNext())
					&& this.keys.hasNext()) {
				Set<V> list = this.setMap.get(this.keys.next());
				if (list != null) {
					this.values = list.iterator();
				}
			}
			return this.values != null && this.values.hasNext();
		}

		public V next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return this.values.next();
		}

		public void remove() {
			throw new UnsupportedOperationException("remove is not yet implemented");
		}

	}

	/**
	 * @return a linked hash map, or null if keys or values are null.
	 */
	public static <T1, T2> Map<T1, T2> asLinkedHashMap(Iterable<T1> firsts,
			Iterable<T2> secondes) {
		return asMap(firsts, secondes, new LinkedHashMap<T1, T2>());
	}

	/**
	 * @return a hash map, or null if keys or values are null.
	 */
	public static <T1, T2> Map<T1, T2> asHashMap(Iterable<T1> firsts, Iterable<T2> secondes) {
		return asMap(firsts, secondes, new HashMap<T1, T2>());
	}

	/**
	 * @return the given map filled with the pairs, or null if keys or values are null.
	 */
	private static <T1, T2> Map<T1, T2> asMap(Iterable<T1> firsts, Iterable<T2> secondes,
			Map<T1, T2> mapInstance) {
		if (firsts == null || secondes == null) {
			return null;
		}
		Iterator<T1> itFirsts = firsts.iterator();
		Iterator<T2> itSecondes = secondes.iterator();
		// Pairs are taken by position and stop at the shorter iterable. For keys [a, b, c] and
		// values [1, 2] the map is {a=1, b=2}. A repeated key keeps its last value.
		while (itFirsts.hasNext() && itSecondes.hasNext()) {
			mapInstance.put(itFirsts.next(), itSecondes.next());
		}
		return mapInstance;
	}
}
