package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Element information (packages, elements, attributes and operations) for loading from and saving
 * to the database. Create instances by the EAElementInformationBuilder class. The name is the last
 * segment of the qualified name.
 */
public class EAElementInformation extends AbstractEAInformation<EAElementInformation> {

	/** qualified name, from the root package down to this element (the last segment) */
	public final List<EANameSegment> qualifiedNameSegments;
	/** the names of the qualified name's segments */
	public final List<String> qualifiedNameAsList;
	/** qualified name of the package that holds the element (the package itself for packages) */
	public final List<EANameSegment> packageQualifiedNameSegments;
	/** project archive fields (elements and packages only; null otherwise) */
	public final String author;
	public final String version;
	public final String phase;
	public final String keywords;
	public final String status;
	public final String difficulty;
	public final String priority;
	/** name and GUID of the element's type (classifier, type of a part or port; may be null) */
	public final String typeName;
	public final String typeGuid;
	/** kind and event of a trigger (null for other elements) */
	public final Map.Entry<String, String> triggerKindAndEvent;
	/** GUID of the part or port a part or port is based on (may be null) */
	public final String basePartOrPortGuid;

	/**
	 * Starts empty for a new element or from the values of an existing one (a working copy, whose
	 * changes {@link EAQuery#updateElement(EAElementInformation)} writes back).
	 */
	public static final class EAElementInformationBuilder extends AbstractEAInformation.AbstractEAInformationBuilder
	<EAElementInformationBuilder, EAElementInformation> {

		private final List<EANameSegment> qualifiedNameSegments = new ArrayList<>();
		private List<EANameSegment> packageQualifiedNameSegments;
		private String author;
		private String version;
		private String phase;
		private String keywords;
		private String status;
		private String difficulty;
		private String priority;
		private String typeName;
		private String typeGuid;
		private Map.Entry<String, String> triggerKindAndEvent;
		private String basePartOrPortGuid;

		EAElementInformationBuilder(String eaMetaType) {
			super(eaMetaType, EAObjectType.ELEMENT.name);
		}

		/**
		 * Copies all values of the base, including its name and qualified name.
		 */
		EAElementInformationBuilder(EAElementInformation base) {
			super(base);
			this.name = base.name;
			this.qualifiedNameSegments.addAll(base.qualifiedNameSegments);
			this.packageQualifiedNameSegments = base.packageQualifiedNameSegments;
			this.author = base.author;
			this.version = base.version;
			this.phase = base.phase;
			this.keywords = base.keywords;
			this.status = base.status;
			this.difficulty = base.difficulty;
			this.priority = base.priority;
			this.typeName = base.typeName;
			this.typeGuid = base.typeGuid;
			this.triggerKindAndEvent = base.triggerKindAndEvent;
			this.basePartOrPortGuid = base.basePartOrPortGuid;
		}

		/**
		 * Define the qualified name by the names of its segments, from the root package down to
		 * the element; the last one is the element's name. The GUIDs of the segments are those of
		 * the former qualified name where the names agree.
		 * @param qualifiedName the segment names
		 * @return this builder for further definition
		 */
		public EAElementInformationBuilder withQualifiedName(List<String> qualifiedName) {
			List<EANameSegment> segments = new ArrayList<>(qualifiedName.size());
			for (int i = 0; i < qualifiedName.size(); i++) {
				String segmentName = qualifiedName.get(i);
				String segmentGuid = i < qualifiedNameSegments.size()
						&& segmentName != null && segmentName.equals(qualifiedNameSegments.get(i).getName())
						? qualifiedNameSegments.get(i).getGuid() : null;
				segments.add(new EANameSegmentImpl(segmentGuid, segmentName));
			}
			return withQualifiedNameSegments(segments);
		}

		/**
		 * Define the qualified name; the last segment is the element's name.
		 * @param qualifiedNameSegments the segments from the root package down to the element
		 * @return this builder for further definition
		 */
		public EAElementInformationBuilder withQualifiedNameSegments(List<EANameSegment> qualifiedNameSegments) {
			this.qualifiedNameSegments.clear();
			this.qualifiedNameSegments.addAll(qualifiedNameSegments);
			this.name = qualifiedNameSegments.isEmpty() ? null
					: qualifiedNameSegments.get(qualifiedNameSegments.size() - 1).getName();
			return this;
		}

		public EAElementInformationBuilder withAuthor(String author) {
			this.author = author;
			return this;
		}

		public EAElementInformationBuilder withVersion(String version) {
			this.version = version;
			return this;
		}

		public EAElementInformationBuilder withPhase(String phase) {
			this.phase = phase;
			return this;
		}

		public EAElementInformationBuilder withKeywords(String keywords) {
			this.keywords = keywords;
			return this;
		}

		public EAElementInformationBuilder withStatus(String status) {
			this.status = status;
			return this;
		}

		public EAElementInformationBuilder withDifficulty(String difficulty) {
			this.difficulty = difficulty;
			return this;
		}

		public EAElementInformationBuilder withPriority(String priority) {
			this.priority = priority;
			return this;
		}

		/**
		 * Create the element information. A name set by {@link #withName(String)} replaces the
		 * last segment of the qualified name (keeping its GUID), or is the only segment if there
		 * is no qualified name yet.
		 * @return the element information
		 */
		@Override
		public EAElementInformation build() {
			List<EANameSegment> segments = new ArrayList<>(qualifiedNameSegments);
			if (segments.isEmpty()) {
				if (name != null) {
					segments.add(new EANameSegmentImpl(guid, name));
				}
			} else {
				EANameSegment last = segments.get(segments.size() - 1);
				if (name == null ? last.getName() != null : !name.equals(last.getName())) {
					segments.set(segments.size() - 1, new EANameSegmentImpl(last.getGuid(), name));
				}
			}
			return new EAElementInformation(eaMetaType, guid, segments, packageQualifiedNameSegments,
					appliedStereotypes, taggedValues, notes, alias, author, version, phase, keywords, status,
					difficulty, priority, eaObjectType, typeName, typeGuid, triggerKindAndEvent, basePartOrPortGuid,
					(EAElementInformation) base);
		}
	}

	/**
	 * Used when loading from the database, so the instance has no base working copy.
	 */
	EAElementInformation(String eaMetaType, String guid, List<EANameSegment> qualifiedName,
			List<EANameSegment> packageQualifiedName, List<String> appliedStereotypes,
			Map<String, EATaggedValue> taggedValues, String notes, String alias, String author, String version,
			String phase, String keywords, String status, String difficulty, String priority,
			EAObjectType eaObjectType, String typeName, String typeGuid,
			Map.Entry<String, String> triggerKindAndEvent, String basePartOrPortGuid) {
		this(eaMetaType, guid, qualifiedName, packageQualifiedName, appliedStereotypes, taggedValues, notes, alias,
				author, version, phase, keywords, status, difficulty, priority, eaObjectType, typeName, typeGuid,
				triggerKindAndEvent, basePartOrPortGuid, null);
	}

	private EAElementInformation(String eaMetaType, String guid, List<EANameSegment> qualifiedName,
			List<EANameSegment> packageQualifiedName, List<String> appliedStereotypes,
			Map<String, EATaggedValue> taggedValues, String notes, String alias, String author, String version,
			String phase, String keywords, String status, String difficulty, String priority,
			EAObjectType eaObjectType, String typeName, String typeGuid,
			Map.Entry<String, String> triggerKindAndEvent, String basePartOrPortGuid,
			EAElementInformation baseOfWorkingCopy) {
		super(eaMetaType, guid, lastName(qualifiedName), appliedStereotypes, taggedValues, notes, alias,
				eaObjectType, baseOfWorkingCopy);

		this.qualifiedNameSegments = qualifiedName == null ? Collections.<EANameSegment> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(qualifiedName));
		List<String> names = new ArrayList<>(this.qualifiedNameSegments.size());
		for (EANameSegment segment : this.qualifiedNameSegments) {
			names.add(segment.getName());
		}
		this.qualifiedNameAsList = Collections.unmodifiableList(names);
		this.packageQualifiedNameSegments = packageQualifiedName == null ? Collections.<EANameSegment> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(packageQualifiedName));
		this.author = author;
		this.version = version;
		this.phase = phase;
		this.keywords = keywords;
		this.status = status;
		this.difficulty = difficulty;
		this.priority = priority;
		this.typeName = typeName;
		this.typeGuid = typeGuid;
		this.triggerKindAndEvent = triggerKindAndEvent;
		this.basePartOrPortGuid = basePartOrPortGuid;
	}

	private static String lastName(List<EANameSegment> qualifiedName) {
		return qualifiedName == null || qualifiedName.isEmpty() ? null
				: qualifiedName.get(qualifiedName.size() - 1).getName();
	}

	@Override
	public EAElementInformationBuilder createWorkingCopy() {
		return new EAElementInformationBuilder(this);
	}

	/**
	 * A new element (object type 'Element') of the given meta type, e.g. "Class", with a new GUID.
	 */
	public static EAElementInformationBuilder createNewWorkingCopy(String eaMetaType) {
		return new EAElementInformationBuilder(eaMetaType);
	}

	@Override
	public String toString() {
		return super.toString() + "in " + qualifiedNameAsList
				+ (typeName == null ? "" : " of type '" + typeName + "'");
	}

	/**
	 * Covers the same fields as equals; the qualified name is compared by its segments, the
	 * trigger kind and event like the connector's trigger GUIDs are left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + qualifiedNameSegments.hashCode();
		result = prime * result + packageQualifiedNameSegments.hashCode();
		result = prime * result + ((author == null) ? 0 : author.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((phase == null) ? 0 : phase.hashCode());
		result = prime * result + ((keywords == null) ? 0 : keywords.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((difficulty == null) ? 0 : difficulty.hashCode());
		result = prime * result + ((priority == null) ? 0 : priority.hashCode());
		result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
		result = prime * result + ((typeGuid == null) ? 0 : typeGuid.hashCode());
		result = prime * result + ((basePartOrPortGuid == null) ? 0 : basePartOrPortGuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		EAElementInformation other = (EAElementInformation) obj;
		return qualifiedNameSegments.equals(other.qualifiedNameSegments)
				&& packageQualifiedNameSegments.equals(other.packageQualifiedNameSegments)
				&& equal(author, other.author) && equal(version, other.version) && equal(phase, other.phase)
				&& equal(keywords, other.keywords) && equal(status, other.status)
				&& equal(difficulty, other.difficulty) && equal(priority, other.priority)
				&& equal(typeName, other.typeName) && equal(typeGuid, other.typeGuid)
				&& equal(basePartOrPortGuid, other.basePartOrPortGuid);
	}

	private static boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
