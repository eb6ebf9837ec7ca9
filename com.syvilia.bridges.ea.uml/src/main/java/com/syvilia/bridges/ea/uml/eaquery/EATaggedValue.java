package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tagged values are <i>mutable</i> by creating new instances and copying the old data where necessary.
 */
public class EATaggedValue {

	/**
	 * The tagged value's key.
	 */
	public final String key;
	/**
	 * The list of values. The size is equal to the {@code notes} list's size. Never {@code null} but empty if the
	 * unit contains no value.
	 */
	public final List<String> values;
	/**
	 * The list of nullable notes. The size is equal to the {@code values} list's size. Never {@code null} but empty if
	 * the unit contains no value.
	 */
	public final List<String> notes;

	/**
	 * A null array yields a tagged value with no values; every value from this constructor gets a
	 * null note.
	 */
	public EATaggedValue(String key, String... values) {
		this(key, values == null ? Collections.<String> emptyList() : Arrays.asList(values), null);
	}

	/**
	 * The values list must not be null. Notes may be null or shorter than values, and missing
	 * positions get null notes. The key is not checked here.
	 */
	public EATaggedValue(String key, List<String> values, List<String> notes) {
		if (notes != null) {
			// Notes beyond the last value could not be paired with any value, so they are
			// rejected.
			if (notes.size() > values.size()) {
				throw new IllegalArgumentException("notes list must not be larger than values list");
			}
		}
		this.key = key;
		// Both lists are copied, so later changes to the caller's lists do not affect this
		// instance.
		this.values = Collections.unmodifiableList(new ArrayList<String>(values));

		// Pads notes to the values' length, e.g. values [a,b,c] with notes [x] give notes
		// [x,null,null].
		List<String> notesList = new ArrayList<String>(values.size());
		for (int i = 0; i < values.size(); i++) {
			String note = notes != null && notes.size() > i ? notes.get(i) : null;
			notesList.add(note);
		}
		this.notes = Collections.unmodifiableList(notesList);
	}

	/**
	 * Creates a new tagged value with the given {@code key} and set {@code value} and {@code note}. If the
	 * {@code value} is {@code null} the created tagged value contains an empty list of values and notes. If only
	 * {@code note} is {@code null} the created tagged value contains the {@code value} and a {@code null} note.
	 *
	 * @param key
	 *            the tagged value's key. Must not be {@code null}.
	 * @param value
	 *            the tagged value's value. May be {@code null}.
	 * @param note
	 *            the optional note to the value. May be {@code null}.
	 * @throws IllegalArgumentException
	 *             if the {@code key} is {@code null}
	 */
	public EATaggedValue(String key, String value, String note) {
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null");
		}
		this.key = key;
		// A null value makes both lists empty, so the note is dropped.
		this.values = value == null ? Collections.<String> emptyList()
				: Collections.unmodifiableList(Collections.singletonList(value));
		this.notes = value == null ? Collections.<String> emptyList()
				: Collections.unmodifiableList(Collections.singletonList(note));
	}

	/**
	 * Creates an immutable new tagged value as a copy of {@code other} but with an additionally <i>added</i>
	 * {@code value} and {@code note}. If a tagged value with the same {@code value} already exists and {@code note}
	 * is not {@code null} then the created copy of {@code other} has only its note updated with the given
	 * {@code note}. A {@code null} {@code value} removes an existing {@code null} value.
	 *
	 * @param other
	 *            the tagged value to copy. Must not be {@code null}.
	 * @param value
	 *            the value to add. May be {@code null}.
	 * @param note
	 *            the optional note to the value. May be {@code null}.
	 * @throws IllegalArgumentException
	 *             if {@code other} is {@code null}
	 */
	public EATaggedValue(EATaggedValue other, String value, String note) {
		// A null value is passed on as a one-element list, so it reaches the removal branch of the
		// list constructor.
		this(other, Collections.singletonList(value), Collections.singletonList(note));
	}

	/**
	 * Creates an immutable new tagged value as a copy of {@code other} but with lists of the additionally
	 * <i>added</i> {@code values} and {@code notes}. If a value from {@code values} already exists the created copy
	 * keeps it; if the according note from {@code notes} at the same position is not {@code null}, the existing note
	 * is replaced by it. The {@code notes} list must be at least as long as the {@code values} list.
	 *
	 * @param other
	 *            the tagged value to copy. Must not be {@code null}.
	 * @param values
	 *            the values to add. Must not be {@code null}.
	 * @param notes
	 *            the notes to the values, entries may be {@code null}. Must not be {@code null}.
	 * @throws IllegalArgumentException
	 *             if {@code other} is {@code null}
	 */
	public EATaggedValue(EATaggedValue other, List<String> values, List<String> notes) {
		if (other == null) {
			throw new IllegalArgumentException("Other must not be null");
		}
		List<String> valuesList = new ArrayList<String>(other.values);
		List<String> notesList = new ArrayList<String>(other.notes);
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// Throws IndexOutOfBoundsException if notes is shorter than values.
			String note = notes.get(i);
			// Only the first equal entry is matched; later duplicates in other stay unchanged.
			int index = valuesList.indexOf(value);
			if (index < 0) {
				// A null value that is not already present is never added.
				if (value != null) {
					valuesList.add(value);
					notesList.add(note);
				}
			} else {
				if (index >= 0) {
					// A null value removes only the first null entry together with its note.
					if (value == null) {
						valuesList.remove(index);
						notesList.remove(index);
					} else {
						// A null note keeps the existing note instead of clearing it.
						if (note != null) {
							notesList.set(index, note);
						}
					}
				}
			}
		}

		this.key = other.key;
		this.values = Collections.unmodifiableList(valuesList);
		this.notes = Collections.unmodifiableList(notesList);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (key == null ? 0 : key.hashCode());
		// Notes are part of the hash, so instances equal under the ignoring variants may still
		// hash differently.
		result = prime * result + (notes == null ? 0 : notes.hashCode());
		result = prime * result + (values == null ? 0 : values.hashCode());
		return result;
	}

	/**
	 * Not symmetric. This key must not be null. It checks that other holds every value of this,
	 * ignoring duplicates. It also checks that each non-null note of this appears on an equal
	 * value in other, while null notes of this match anything.
	 */
	public boolean containsAllIgnoreSelfNullNotes(EATaggedValue other) {
		if (other != null && key.equals(other.key)) {
			if (other == this) {
				return true;
			}
			if (!other.values.containsAll(values)) {
				return false;
			}
			for (int i = 0; i < notes.size(); i++) {
				String note = notes.get(i);
				if (note != null) {
					String value = values.get(i);
					if (!other.contains(value, note)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs equalsIgnoreNotes first. Then every non-null note of this must appear on an equal
	 * value of other, so it is not symmetric.
	 */
	public boolean equalsIgnoreSelfNullNotes(Object obj) {
		if (this == obj) {
			return true;
		} else if (!equalsIgnoreNotes(obj)) {
			return false;
		} else {
			EATaggedValue other = (EATaggedValue) obj;
			for (int i = 0; i < notes.size(); i++) {
				String note = notes.get(i);
				if (note != null) {
					String value = values.get(i);
					if (!other.contains(value, note)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * A null note matches any note of an equal value; all positions holding that value are
	 * searched.
	 */
	private boolean contains(String value, String note) {
		for (int i = 0; i < values.size(); i++) {
			if (value == null ? values.get(i) == null : value.equals(values.get(i))) {
				if (note == null) {
					return true;
				} else if (note.equals(notes.get(i))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean equalsIgnoreOrder(Object obj) {
		if (!equalsIgnoreNotes(obj)) {
			return false;
		}
		Map<String, Set<String>> valueToNotes = getValueToNotes(this);
		// equalsIgnoreNotes has already ensured that obj is a non-null instance of this class.
		Map<String, Set<String>> otherValueToNotes = getValueToNotes((EATaggedValue) obj);
		return valueToNotes.equals(otherValueToNotes);
	}

	/**
	 * Duplicate values collapse into one map key, so only the set of notes per value is compared.
	 */
	private static Map<String, Set<String>> getValueToNotes(EATaggedValue eaTaggedValue) {
		if (eaTaggedValue.values == null || eaTaggedValue.values.isEmpty()) {
			return Collections.emptyMap();
		} else {
			Map<String, Set<String>> valuesToNotes = new HashMap<String, Set<String>>(eaTaggedValue.values.size());
			for (int i = 0; i < eaTaggedValue.values.size(); i++) {
				MapUtils.addToSetMap(valuesToNotes, eaTaggedValue.values.get(i), eaTaggedValue.notes.get(i));
			}
			return valuesToNotes;
		}
	}

	public boolean equalsIgnoreNotes(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			EATaggedValue other = (EATaggedValue) obj;
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			if (values == null) {
				if (other.values != null) {
					return false;
				}
			} else if (!values.equals(other.values)) {
				// With equal sizes, values are compared as sets, so order is ignored and
				// multiplicity only partly counts. For example, [a,a,b] equals [a,b,b].
				if (values.size() != other.values.size()) {
					return false;
				} else if (!values.isEmpty() && !new HashSet<String>(values).equals(new HashSet<String>(other.values))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EATaggedValue other = (EATaggedValue) obj;
		if (key == null) {
			if (other.key != null) {
				return false;
			}
		} else if (!key.equals(other.key)) {
			return false;
		}
		if (values == null) {
			if (other.values != null) {
				return false;
			}
		} else if (!values.equals(other.values)) {
			return false;
		}
		if (notes == null) {
			if (other.notes != null) {
				return false;
			}
		} else if (!notes.equals(other.notes)) {
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The returned {@code String} contains the key, values and their notes of the tagged value.
	 * </p>
	 */
	@Override
	public String toString() {
		// For key k, values [a,b] and notes [n,null] this gives "EATaggedValue: k = 'a' (n),'b'".
		// A null value prints as empty.
		StringBuffer result = new StringBuffer(getClass().getSimpleName());
		result.append(": ");
		result.append(key);
		result.append(" = '");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				result.append(",'");
			}
			String value = values.get(i);
			String note = notes.get(i);
			if (value != null) {
				result.append(value);
			}
			if (note != null) {
				result.append("' (");
				result.append(note);
				result.append(")");
			} else {
				result.append("'");
			}
		}
		return result.toString();
	}
}
