/*
 * Joins items into one string, rendering each with String.valueOf so null items appear as "null";
 * separators go only between items, a null separator joins them with nothing in between, and the
 * single-argument overloads use ", ".
 */
package com.syvilia.bridges.ea.core.utils;

import java.util.Collection;
import java.util.Iterator;

public class JoinStr {

	public static <T> String join(final String separator, final Iterable<T> items) {
		if (items == null) {
			return ""; //$NON-NLS-1$
		}
		// Only a Collection reports its size up front, so sizes zero to two skip the
		// StringBuilder; other iterables always take the loop below.
		if (items instanceof Collection<?>) {
			final Collection<?> col = (Collection<?>) items;
			switch (col.size()) {
			case 0:
				return ""; //$NON-NLS-1$
			case 1: {
				return String.valueOf(items.iterator().next());
			}
			case 2: {
				final Iterator<T> it = items.iterator();
				final String a = String.valueOf(it.next());
				final String b = String.valueOf(it.next());
				if (separator == null) {
					return a + b;
				} else {
					return a + separator + b;
				}
			}
			}
		}
		final StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (T item : items) {
			// The isFirst flag keeps a separator off the front: items a, b, c with "-" give
			// "a-b-c".
			if (isFirst == false && separator != null) {
				sb.append(separator);
			}
			isFirst = false;
			String str = String.valueOf(item);
			sb.append(str);
		}
		return sb.toString();
	}

	public static <T> String join(final Iterable<T> items) {
		return join(", ", items); //$NON-NLS-1$
	}

	public static <T> String join(final String separator, final T[] items) {
		// A null or empty array yields "" rather than throwing.
		if (items == null || items.length == 0) {
			return ""; //$NON-NLS-1$
		}

		final StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (T item : items) {
			if (isFirst == false && separator != null) {
				sb.append(separator);
			}
			isFirst = false;
			String str = String.valueOf(item);
			sb.append(str);
		}
		return sb.toString();
	}

	public static <T> String join(final T[] items) {
		return join(", ", items); //$NON-NLS-1$
	}

}
