/*
 * Holds one connector's end GUIDs, end element types, the navigability of each end and, for
 * transitions, its trigger GUIDs, on top of the common name, notes, alias, stereotype and tagged
 * value fields kept by the superclass. New values come from the nested builder:
 * createNewWorkingCopy starts an empty one for a connector type, and createWorkingCopy seeds one
 * from an existing instance, which build then passes on as the base of the working copy. The query
 * class in this package builds instances directly through the package-private constructor, which
 * sets no base. equals and hashCode compare the same fields, and neither looks at triggerGuids.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.List;
import java.util.Map;

/**
 * Connector information for loading from and saving to the database.
 * Create instances by the EAConnectorInformationBuilder class.
 */
public class EAConnectorInformation extends AbstractEAInformation<EAConnectorInformation> {

	/** source element GUID */
	public final String sourceGuid;
	/** target element GUID */
	public final String targetGuid;
	/** source element type (may be null if unknown) */
	public final String sourceElementMetaType;
	/** target element type (may be null if unknown) */
	public final String targetElementMetaType;
	/** if the source end is navigable */
	public final boolean sourceIsNavigable;
	/** if the target end is navigable */
	public final boolean targetIsNavigable;
	/** a list of trigger GUIDs (only defined for transitions) */
	public final List<String> triggerGuids;

	/**
	 * Keeps only the end GUIDs and navigability beyond the common fields, so build always passes
	 * null for the end types and the trigger list, even when the copy was seeded from a loaded
	 * connector.
	 */
	public static final class EAConnectorInformationBuilder extends AbstractEAInformation.AbstractEAInformationBuilder
	<EAConnectorInformationBuilder, EAConnectorInformation> {

		private String sourceGuid;
		private String targetGuid;
		/**
		 * With these defaults a connector is navigable toward its target only, unless withSource
		 * or withTarget changes a flag.
		 */
		private boolean sourceIsNavigable = false;
		private boolean targetIsNavigable = true;

		/**
		 * eaConnectorType becomes the meta type that the creator writes into Connector_Type.
		 */
		EAConnectorInformationBuilder(String eaConnectorType) {
			super(eaConnectorType, "Connector");
		}

		/**
		 * Copies the ends and both flags; the base instance is handed back by build as the base of
		 * the working copy.
		 */
		EAConnectorInformationBuilder(EAConnectorInformation base) {
			super(base);
			this.sourceGuid = base.sourceGuid;
			this.targetGuid = base.targetGuid;
			this.sourceIsNavigable = base.sourceIsNavigable;
			this.targetIsNavigable = base.targetIsNavigable;
		}

		/**
		 * Define the source end.
		 * @param sourceGuid source element GUID
		 * @param sourceIsNavigable is source navigable
		 * @return this builder for further definition
		 */
		public EAConnectorInformationBuilder withSource(String sourceGuid, boolean sourceIsNavigable) {
			this.sourceGuid = sourceGuid;
			this.sourceIsNavigable = sourceIsNavigable;
			return this;
		}

		/**
		 * Define the target end.
		 * @param targetGuid target element GUID
		 * @param targetIsNavigable is target navigable
		 * @return this builder for further definition
		 */
		public EAConnectorInformationBuilder withTarget(String targetGuid, boolean targetIsNavigable) {
			this.targetGuid = targetGuid;
			this.targetIsNavigable = targetIsNavigable;
			return this;
		}

		/**
		 * Create the connector information.
		 * @return the connector information
		 */
		@Override
		public EAConnectorInformation build() {
			// Both end meta types and the trigger list are passed as null here.
			return new EAConnectorInformation(eaMetaType, guid, name, appliedStereotypes, taggedValues, notes, alias,
					sourceGuid, targetGuid, null, null, sourceIsNavigable, targetIsNavigable, null, (EAConnectorInformation) base);
		}
	}

	/**
	 * Used when loading rows; such an instance has no base of a working copy.
	 */
	EAConnectorInformation(String eaMetaType, String guid, String name, List<String> appliedStereotypes,
			Map<String, EATaggedValue> taggedValues, String notes, String alias, String startGuid,
			String endGuid, String sourceObjectType, String targetObjectType, boolean sourceIsNavigable,
			boolean targetIsNavigable, List<String> triggerGuids) {
		this(eaMetaType, guid, name, appliedStereotypes, taggedValues, notes, alias, startGuid,
				endGuid, sourceObjectType, targetObjectType, sourceIsNavigable, targetIsNavigable,
				triggerGuids, null);
	}

	/**
	 * Always registers the object type as CONNECTOR with the superclass.
	 */
	private EAConnectorInformation(String eaMetaType, String guid, String name, List<String> appliedStereotypes,
			Map<String, EATaggedValue> taggedValues, String notes, String alias, String startGuid,
			String endGuid, String sourceObjectType, String targetObjectType, boolean sourceIsNavigable,
			boolean targetIsNavigable, List<String> triggerGuids,
			EAConnectorInformation baseOfWorkingCopy) {
		super(eaMetaType, guid, name, appliedStereotypes, taggedValues, notes, alias, EAObjectType.CONNECTOR, baseOfWorkingCopy);

		this.sourceGuid = startGuid;
		this.targetGuid = endGuid;
		this.sourceElementMetaType = sourceObjectType;
		this.targetElementMetaType = targetObjectType;
		this.sourceIsNavigable = sourceIsNavigable;
		this.targetIsNavigable = targetIsNavigable;
		this.triggerGuids = triggerGuids;
	}

	@Override
	public EAConnectorInformationBuilder createWorkingCopy() {
		return new EAConnectorInformationBuilder(this);
	}

	public static EAConnectorInformationBuilder createNewWorkingCopy(String eaConnectorType) {
		return new EAConnectorInformationBuilder(eaConnectorType);
	}

	@Override
	public String toString() {
		// A non-navigable source adds " <" and a non-navigable target adds "> "; for example a
		// non-navigable source and navigable target give "Class S <-- Class T" after the
		// superclass text.
		return super.toString() 
				+ sourceElementMetaType + " " + sourceGuid
				+ (sourceIsNavigable ? " " : " <") + "--"
				+ (targetIsNavigable ? " " : "> ") + targetElementMetaType +
				" " + targetGuid;
	}

	@Override
	public int hashCode() {
		// Folds the same fields that equals compares, so equal objects get equal hashes; 1231 and
		// 1237 are the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((notes == null) ? 0 : notes.hashCode());
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		result = prime * result
				+ ((sourceElementMetaType == null) ? 0 : sourceElementMetaType.hashCode());
		result = prime * result + ((sourceGuid == null) ? 0 : sourceGuid.hashCode());
		result = prime * result + (sourceIsNavigable ? 1231 : 1237);
		result = prime * result
				+ ((targetElementMetaType == null) ? 0 : targetElementMetaType.hashCode());
		result = prime * result + ((targetGuid == null) ? 0 : targetGuid.hashCode());
		result = prime * result + (targetIsNavigable ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass comparison runs first, so fields it checks are not repeated below except
		// name, notes and alias.
		if (!super.equals(obj))
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals an
		// instance of this class.
		if (getClass() != obj.getClass())
			return false;
		EAConnectorInformation other = (EAConnectorInformation) obj;
		// Each field is compared null-safely: two nulls match, one null does not.
		if (sourceElementMetaType == null) {
			if (other.sourceElementMetaType != null)
				return false;
		} else if (!sourceElementMetaType.equals(other.sourceElementMetaType))
			return false;
		if (sourceGuid == null) {
			if (other.sourceGuid != null)
				return false;
		} else if (!sourceGuid.equals(other.sourceGuid))
			return false;
		if (sourceIsNavigable != other.sourceIsNavigable)
			return false;
		if (targetElementMetaType == null) {
			if (other.targetElementMetaType != null)
				return false;
		} else if (!targetElementMetaType.equals(other.targetElementMetaType))
			return false;
		if (targetGuid == null) {
			if (other.targetGuid != null)
				return false;
		} else if (!targetGuid.equals(other.targetGuid))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (notes == null) {
			if (other.notes != null)
				return false;
		} else if (!notes.equals(other.notes))
			return false;
		if (alias == null) {
			if (other.alias != null)
				return false;
		} else if (!alias.equals(other.alias))
			return false;
		if (targetIsNavigable != other.targetIsNavigable)
			return false;
		return true;
	}

}
