/*
 * Holds the identity of an EA element as a GUID, an integer ID and an object type, and acts as a
 * value object through equals and hashCode. The public constructor rejects ID 0 and a null or
 * empty GUID, while EMPTY and the GUID subclass go through the private constructor and skip those
 * checks. Extra IDs can be attached to one instance, and the subclasses add exposed interfaces or
 * the matching EObject; none of those extras take part in equality or hashing.
 */
package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;

public class IDs {
	/**
	 * Built by the private constructor, so it carries ID 0, no GUID and no type, and
	 * isValidId(EMPTY.id) is false.
	 */
	public final static IDs EMPTY = new IDs(null, 0);

	public static final int INVALID_ID = 0;

	public final String guid;
	public final int id;
	public final EAObjectType eaElementType;

	private List<IDs> additionalIDs = null;

	/**
	 * A GUID-only identity whose ID is INVALID_ID and whose type is null, so two instances are
	 * equal exactly when their GUIDs are equal.
	 */
	public static class GUID extends IDs {
		public GUID(String guid) {
			super(guid, IDs.INVALID_ID);
		}
	};

	private IDs(String guid, int id) {
		this.guid = guid;
		this.id = id;
		this.eaElementType = null;
	}

	public IDs(String guid, int id, EAObjectType eaElementType) {
		if (isValidId(id)) {
			this.id = id;
		} else {
			throw new IllegalArgumentException("invalid id: " + id);
		}

		if (guid != null && !guid.isEmpty()) {
			this.guid = guid;
		} else {
			throw new IllegalArgumentException("invalid guid: " + guid);
		}

		this.eaElementType = eaElementType;
	}

	/**
	 * The list is created before the checks run, so after a rejected first call getAdditionalIDs
	 * returns an empty list instead of null.
	 */
	public void addAdditionalId(IDs additionalID) {
		if (additionalIDs == null) {
			additionalIDs = new ArrayList<IDs>(1);
		}

		if (!isValidId(additionalID.id)) {
			throw new IllegalArgumentException("Invalid additional id: " + additionalID.id);
		}
		if (additionalID.eaElementType == null) {
			throw new IllegalArgumentException("Additional ID type must not be null");
		}

		additionalIDs.add(additionalID);
	}

	public void addAdditionalId(String guid, int id, EAObjectType eaElementType) {
		addAdditionalId(new IDs(guid, id, eaElementType));
	}

	/**
	 * Returns null while no add has been attempted, so callers must check for null before
	 * iterating.
	 */
	public List<IDs> getAdditionalIDs() {
		return additionalIDs;
	}

	/**
	 * IDs extended by the exposed interfaces of an element.
	 */
	public static class IDsWithExposedInterfaces extends IDs {
		private List<IEAExposedInterfaceAdapter.ExposedInterface> exposedInterfaces;

		/**
		 * Passes only GUID, ID and type to the validating constructor, so additional IDs of the
		 * source are not carried over, and an EMPTY or GUID source throws
		 * IllegalArgumentException.
		 */
		public IDsWithExposedInterfaces(IDs ids) {
			super(ids.guid, ids.id, ids.eaElementType);
		}

		public void addExposedInterface(IEAExposedInterfaceAdapter.ExposedInterface exposedInterface) {
			if (exposedInterfaces == null) {
				exposedInterfaces = new ArrayList<IEAExposedInterfaceAdapter.ExposedInterface>(2);
			}

			exposedInterfaces.add(exposedInterface);
		}

		public List<IEAExposedInterfaceAdapter.ExposedInterface> getExposedInterfaces() {
			if (exposedInterfaces != null) {
				return exposedInterfaces;
			} else {
				return Collections.emptyList();
			}
		}
	}
	
	/**
	 * IDs of an external element, containing the GUID, ID and type of the element together
	 * with the EObject.
	 */
	public static class ExternalIDs extends IDs {
		private final EObject element;
		
		public ExternalIDs(String guid, int id, EAObjectType eaElementType, EObject element) {
			super(guid, id, eaElementType);
			this.element = element;
		}
		
		public EObject getElement() {
			return element;
		}
	}

	/**
	 * Only an Integer counts here; a Long 5 or the String "5" returns false.
	 */
	public static boolean isValidId(Object id) {
		if (id instanceof Integer) {
			if (isValidId(((Integer) id).intValue())) {
				return true;
			}
		}

		return false;
	}

	public static boolean isValidId(int id) {
		if (id != IDs.INVALID_ID) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Requires the exact same class, so an IDsWithExposedInterfaces never equals a plain IDs
		// with the same GUID, ID and type.
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}

		if (this.id != ((IDs) obj).id) {
			return false;
		}

		if (!Objects.equals(this.guid, ((IDs) obj).guid)) {
			return false;
		}

		if (this.eaElementType != ((IDs) obj).eaElementType) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Uses the same fields as equals; for EMPTY the result is 31*(31*(31*1+0)+0)+0 = 29791.
		result = prime * result + ((eaElementType == null) ? 0 : eaElementType.hashCode());
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + id;

		return result;
	}

	@Override
	public String toString() {
		// For EMPTY the output is "IDs [id=0, ]", because the GUID and type parts are left out
		// when null.
		final StringBuilder builder = new StringBuilder();
		builder.append("IDs [");

		if (guid != null) {
			builder.append("guid=").append(guid).append(", ");
		}

		builder.append("id=").append(id).append(", ");

		if (eaElementType != null) {
			builder.append("eaElementType=").append(eaElementType);
		}

		builder.append("]");

		return builder.toString();
	}
}
