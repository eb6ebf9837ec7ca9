/*
 * Holds one immutable qualified-name segment: a name and a guid that may be null. Equality and the
 * hash code cover both fields. listEqualsSpecialGuid compares whole paths more loosely, treating a
 * null guid on either side as matching any guid.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class EANameSegmentImpl implements EANameSegment {

	private final String guid;
	private final String name;

	public EANameSegmentImpl(String guid, String name) {
		this.guid = guid;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(guid, name);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		EANameSegmentImpl other = (EANameSegmentImpl)obj;
		if(!Objects.equals(name, other.name)) {
			return false;
		}
		// Two null guids count as equal here, but a null guid and a non-null one do not.
		if(Objects.equals(guid, other.guid)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Gives "Foo - {A}" for name "Foo" and guid "{A}", "Foo" when the guid is null, and "null"
		// when the name is null.
		return new StringBuilder(String.valueOf(name)).append(guid == null ? "" : new StringBuilder(" - ").append(guid).toString())
				.toString();
	}

	/**
	 * Equality check only for the names; but inequality if both elements have guids
	 * but they are unequal.
	 */
	static boolean listEqualsSpecialGuid(List<EANameSegment> list1, List<EANameSegment> list2) {
		if(list1 == list2) {
			return true;
		}
		if(list1 == null || list2 == null) {
			return false;
		}
		if(list1.size() != list2.size()) {
			return false;
		}
		Iterator<EANameSegment> iterator1 = list1.iterator();
		Iterator<EANameSegment> iterator2 = list2.iterator();
		while(iterator1.hasNext() && iterator2.hasNext()) {
			EANameSegment segment1 = iterator1.next();
			EANameSegment segment2 = iterator2.next();
			if (!Objects.equals(segment1.getName(), segment2.getName())){
				return false;
			}
			// Only two differing guids that are both non-null fail the check. For example, "{A}"
			// against null passes, but "{A}" against "{B}" returns false.
			if (!Objects.equals(segment1.getGuid(), segment2.getGuid())
					&& segment1.getGuid() != null && segment2.getGuid() != null){
				return false;
			}
		}
		// Equal sizes normally exhaust both iterators together; this check still catches lists
		// whose iteration yields a different count.
		return !iterator1.hasNext() && !iterator2.hasNext();
	}
}
