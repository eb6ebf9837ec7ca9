/*
 * Constants for the t_xref table. The column names are collected in TABLE_COLUMNS, followed by
 * groups of string values under the NAME__, TYPE__, BEHAVIOR__ and PROP__ prefixes. Only the
 * TYPE__ group is also gathered into a set, TYPES, which is built once when the interface is
 * initialized; the other groups stay loose constants. Apart from building that set, nothing here
 * runs logic or holds changing state.
 */
package com.syvilia.bridges.ea.uml.internal.rows;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings({ "javadoc" })
public interface IXrefRow {

	final static String TABLE = "t_xref"; //$NON-NLS-1$
	final static String COL_BEHAVIOR = "Behavior"; //$NON-NLS-1$
	final static String COL_CLIENT = "Client"; //$NON-NLS-1$
	// The value carries its own double quotes, making it a delimited identifier in standard SQL,
	// since CONSTRAINT is a reserved word.
	final static String COL_CONSTRAINT = "\"Constraint\""; //$NON-NLS-1$
	final static String COL_DESCRIPTION = "Description"; //$NON-NLS-1$
	final static String COL_LINK = "Link"; //$NON-NLS-1$
	final static String COL_NAME = "Name"; //$NON-NLS-1$
	final static String COL_NAMESPACE = "Namespace"; //$NON-NLS-1$
	final static String COL_PARTITION = "Partition"; //$NON-NLS-1$
	final static String COL_REQUIREMENT = "Requirement"; //$NON-NLS-1$
	final static String COL_SUPPLIER = "Supplier"; //$NON-NLS-1$
	final static String COL_TYPE = "Type"; //$NON-NLS-1$
	final static String COL_VISIBILITY = "Visibility"; //$NON-NLS-1$
	final static String COL_XREFID = "XrefID"; //$NON-NLS-1$

	// All 13 column constants, sorted alphabetically by constant name, with the quoted Constraint
	// name in its place.
	final static String[] TABLE_COLUMNS = { COL_BEHAVIOR, COL_CLIENT, COL_CONSTRAINT, COL_DESCRIPTION, COL_LINK,
			COL_NAME, COL_NAMESPACE, COL_PARTITION, COL_REQUIREMENT, COL_SUPPLIER, COL_TYPE, COL_VISIBILITY,
			COL_XREFID };

	// Plain string values rather than column names; none of them appears in TABLE_COLUMNS.
	final static String NAME__CUSTOM_PROPERTIES = "CustomProperties"; //$NON-NLS-1$
	final static String NAME__MOF_PROPS = "MOFProps"; //$NON-NLS-1$
	final static String NAME__PARTITIONS = "Partitions"; //$NON-NLS-1$
	final static String NAME__STEREOTYPES = "Stereotypes"; //$NON-NLS-1$

	// Seven TYPE__ values. Each must also be listed in TYPES below, or a membership check through
	// that set will not recognise it.
	final static String TYPE__ELEMENT_PROPERTY = "element property"; //$NON-NLS-1$
	final static String TYPE__ATTRIBUTE_PROPERTY = "attribute property"; //$NON-NLS-1$
	final static String TYPE__OPERATION_PROPERTY = "operation property"; //$NON-NLS-1$
	final static String TYPE__PARAMETER_PROPERTY = "parameter property"; //$NON-NLS-1$
	final static String TYPE__CONNECTOR_PROPERTY = "connector property"; //$NON-NLS-1$
	final static String TYPE__CONNECTOR_SRC_END_PROPERTY = "connectorSrcEnd property"; //$NON-NLS-1$
	final static String TYPE__CONNECTOR_DEST_END_PROPERTY = "connectorDestEnd property"; //$NON-NLS-1$
	// Stream.of collects the seven TYPE__ constants into a set with no guaranteed iteration order,
	// then wraps it as unmodifiable, so add or remove calls throw UnsupportedOperationException.
	// contains is an exact, case-sensitive match: for example, "element property" is found, while
	// "Element property" is not.
	final static Set<String> TYPES = Collections
			.unmodifiableSet(Stream
					.of(TYPE__ELEMENT_PROPERTY, TYPE__ATTRIBUTE_PROPERTY, TYPE__OPERATION_PROPERTY,
							TYPE__PARAMETER_PROPERTY, TYPE__CONNECTOR_PROPERTY, TYPE__CONNECTOR_SRC_END_PROPERTY,
							TYPE__CONNECTOR_DEST_END_PROPERTY).collect(Collectors.toSet()));

	// BEHAVIOR__ values, which, unlike the TYPE__ group, have no collecting set.
	final static String BEHAVIOR__EFFECT = "effect"; //$NON-NLS-1$
	final static String BEHAVIOR__EVENT = "event"; //$NON-NLS-1$
	final static String BEHAVIOR__REDEFINED_OPERATION = "redefinedOperation"; //$NON-NLS-1$
	final static String BEHAVIOR__REDEFINED_PROPERTY = "redefinedProperty"; //$NON-NLS-1$
	final static String BEHAVIOR__SUBSETTED_PROPERTY = "subsettedProperty"; //$NON-NLS-1$
	final static String BEHAVIOR__TRIGGER = "trigger"; //$NON-NLS-1$
	final static String BEHAVIOR__CONVEYED = "conveyed"; //$NON-NLS-1$

	// PROP__ values, mostly lower camel case. OwningRegion and URI start with an upper-case
	// letter; keep them as given, because any string comparison against them is case-sensitive.
	final static String PROP__DEFAULT = "default"; //$NON-NLS-1$
	final static String PROP__DIRECTION = "direction"; //$NON-NLS-1$
	final static String PROP__FILE_NAME = "fileName"; //$NON-NLS-1$
	final static String PROP__IS_ACTIVE = "isActive"; //$NON-NLS-1$
	final static String PROP__IS_BEHAVIOR = "isBehavior"; //$NON-NLS-1$
	final static String PROP__IS_CONJUGATED = "isConjugated"; //$NON-NLS-1$
	final static String PROP__IS_DERIVED = "isDerived"; //$NON-NLS-1$
	final static String PROP__IS_ID = "isID"; //$NON-NLS-1$
	final static String PROP__IS_INDIRECTLY_INSTANTIATED = "isIndirectlyInstantiated"; //$NON-NLS-1$
	final static String PROP__IS_MULTICAST = "isMulticast"; //$NON-NLS-1$
	final static String PROP__IS_MULTIRECEIVE = "isMultireceive"; //$NON-NLS-1$
	final static String PROP__IS_ORDERED = "isOrdered"; //$NON-NLS-1$
	final static String PROP__IS_ORTHOGONAL = "isOrthogonal"; //$NON-NLS-1$
	final static String PROP__IS_READ_ONLY = "isReadOnly"; //$NON-NLS-1$
	final static String PROP__IS_REFERENCE = "isReference"; //$NON-NLS-1$
	final static String PROP__IS_SERVICE = "isService"; //$NON-NLS-1$
	final static String PROP__IS_SIMPLE = "isSimple"; //$NON-NLS-1$
	final static String PROP__IS_SINGLE_EXECUTION = "isSingleExecution"; //$NON-NLS-1$
	final static String PROP__IS_STATIC = "isStatic"; //$NON-NLS-1$
	final static String PROP__IS_SUBMACHINE_STATE = "isSubmachineState"; //$NON-NLS-1$
	final static String PROP__IS_SUBSTITUTABLE = "isSubstitutable"; //$NON-NLS-1$
	final static String PROP__IS_UNIQUE = "isUnique"; //$NON-NLS-1$
	final static String PROP__KIND = "kind"; //$NON-NLS-1$
	final static String PROP__LOWER = "lower"; //$NON-NLS-1$
	final static String PROP__OWNING_REGION = "OwningRegion"; //$NON-NLS-1$
	final static String PROP__SPECIFICATION = "specification"; //$NON-NLS-1$
	final static String PROP__UPPER = "upper"; //$NON-NLS-1$
	final static String PROP__URI = "URI"; //$NON-NLS-1$
	final static String PROP__JOIN_SPEC = "joinSpec"; //$NON-NLS-1$
	// These last two follow the same pattern and also belong to no set.
	final static String PROP__IS_DIMENSION = "isDimension"; //$NON-NLS-1$
	final static String PROP__IS_EXTERNAL = "isExternal";  //$NON-NLS-1$
}
