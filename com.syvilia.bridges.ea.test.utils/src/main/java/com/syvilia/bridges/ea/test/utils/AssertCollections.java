package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.junit.Assert;

/**
 * Utility assertions to compare collections.
 */
public class AssertCollections {

	/**
	 * The two sets must have a non-null reference and the same content.
	 * If not, the assertion fails and the message shows a detailed comparison including both unmatched entries.
	 * @param expectedSet Set of expected values
	 * @param actualSet Set of values that were actually found
	 */
	public static void assertEqualSets(Set<?> expectedSet, Set<?> actualSet) {
		assertEqualSets(null, expectedSet, actualSet);
	}

	/**
	 * The two sets must have a non-null reference and the same content.
	 * If not, the assertion fails and the message shows a detailed comparison including both unmatched entries.
	 * @param msg optional message that is presented to the user before the comparison details
	 * @param expectedSet Set of expected values
	 * @param actualSet Set of values that were actually found
	 */
	public static void assertEqualSets(String msg, Set<?> expectedSet, Set<?> actualSet) {
		// Both sets are dereferenced: a null actualSet still fails, but with a
		// NullPointerException in the loop below rather than an assertion error.
		if (expectedSet.equals(actualSet)) {
			return;
		}

		// The differences are collected in both directions, so the message lists extra and missing
		// entries even when the sizes match.
		Set<Object> unexpectedValues = new HashSet<>();
		Set<Object> missingValues = new HashSet<>();

		for (Object value : actualSet) {
			if (!expectedSet.contains(value)) {
				unexpectedValues.add(value);
			}
		}

		for (Object value : expectedSet) {
			if (!actualSet.contains(value)) {
				missingValues.add(value);
			}
		}

		String unexpected = prepareForPrinting(unexpectedValues);
		String missing = prepareForPrinting(missingValues);
		String differences = String.format("Unexpected: %s\nMissing: %s", unexpected, missing);
		// A null or empty msg leaves only the differences, so the message never starts with a
		// blank line.
		String message = EAFactoryHelper.nullOrEmpty(msg) ? differences : msg + "\n" + differences;
		Assert.fail(message);
	}

	/**
	 * The collection must either have a null reference
	 * or be non-null but empty.
	 * @param msg optional message that is presented to the user before the collection content
	 * @param collection The collection that needs to be checked
	 */
	public static void assertEmpty(String msg, Collection<?> collection) {
		if (collection == null || collection.isEmpty()) {
			return;
		}

		String values = prepareForPrinting(collection);
		String message = EAFactoryHelper.nullOrEmpty(msg) ? values : msg + "\n" + values;
		Assert.fail(message);
	}

	/**
	 * Creates a string representation of the collection: its size followed by the sorted printed elements.
	 */
	private static String prepareForPrinting(Collection<?> values) {
		if (values == null || values.isEmpty()) {
			// An empty side prints as "0", e.g. "Unexpected: 0".
			return "0";
		}
		
		Collection<String> sortedList = toSortedStringList(values);
		// Example: {"b", "a"} prints as "2\n - a\n - b".
		return(values.size() + "\n - " + JoinStr.join("\n - ", sortedList));
	}

	private static List<String> toSortedStringList(Collection<?> values) {
		List<String> sortedList = new ArrayList<>(values.size());
		for (Object value : values) {
			sortedList.add(toString(value));
		}
		// Sorting the printed forms keeps the failure text stable, whatever the hash iteration
		// order.
		Collections.sort(sortedList);
		return sortedList;
	}

	private static String toString(Object obj) {
		if (obj instanceof EObject) {
			return TestModelHelper.printModelElement((EObject) obj).trim(); // trim() removes trailing newline
		}
		else {
			// Not an EMF, object, so only use the toString() output
			return String.valueOf(obj);
		}
	}

}
