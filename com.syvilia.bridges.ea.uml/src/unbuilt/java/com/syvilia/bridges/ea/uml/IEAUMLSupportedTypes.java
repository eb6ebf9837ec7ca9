/*
 * Declares three fixed catalogues of what the bridge can map: Eclipse UML2 meta classes as EClass
 * literals, EA element type names and EA connector type names. Each name catalogue comes in three
 * forms: an enum, an unmodifiable Set of the enum constants' name() strings, and a single-quoted,
 * comma-separated string. Each Set is filled once in the instance initializer of an anonymous
 * HashSet subclass and then wrapped with Collections.unmodifiableSet, so callers get a read-only
 * view on which add or remove throws UnsupportedOperationException. The quoted strings are written
 * as literals and are not built from the enums.
 */
package com.syvilia.bridges.ea.uml;

import org.eclipse.uml2.uml.UMLPackage;

/**
 * Supported UML meta classes and supported EA element and connector types.
 */
public interface IEAUMLSupportedTypes {

	/** The Set of supported UML Meta Classes. */
	public static final java.util.Set<org.eclipse.emf.ecore.EClass> SUPPORTED_UML_META_CLASSES = java.util.Collections.unmodifiableSet(new java.util.HashSet<org.eclipse.emf.ecore.EClass>() {{
		// Entries are UMLPackage.Literals EClass objects, listed alphabetically, but the HashSet
		// keeps no order, so iteration will not follow this listing; contains only finds a meta
		// class whose own literal is listed here and does not look at its supertypes.
		add(UMLPackage.Literals.ABSTRACTION);
		add(UMLPackage.Literals.ACTIVITY);
		add(UMLPackage.Literals.ACTIVITY_FINAL_NODE);
		add(UMLPackage.Literals.ACTIVITY_PARTITION);
		add(UMLPackage.Literals.ACTOR);
		add(UMLPackage.Literals.ARTIFACT);
		add(UMLPackage.Literals.ASSOCIATION);
		add(UMLPackage.Literals.CALL_BEHAVIOR_ACTION);
		add(UMLPackage.Literals.CALL_EVENT);
		add(UMLPackage.Literals.CHANGE_EVENT);
		add(UMLPackage.Literals.CLASS);
		add(UMLPackage.Literals.COMMENT);
		add(UMLPackage.Literals.COMPONENT);
		add(UMLPackage.Literals.COMPONENT_REALIZATION);
		add(UMLPackage.Literals.CONNECTOR);
		add(UMLPackage.Literals.CONNECTOR_END);
		add(UMLPackage.Literals.CONSTRAINT);
		add(UMLPackage.Literals.CONTROL_FLOW);
		add(UMLPackage.Literals.DATA_TYPE);
		add(UMLPackage.Literals.DECISION_NODE);
		add(UMLPackage.Literals.DEPENDENCY);
		add(UMLPackage.Literals.DESTRUCTION_OCCURRENCE_SPECIFICATION);
		add(UMLPackage.Literals.DEVICE);
		add(UMLPackage.Literals.DURATION);
		add(UMLPackage.Literals.DURATION_CONSTRAINT);
		add(UMLPackage.Literals.DURATION_OBSERVATION);
		add(UMLPackage.Literals.ELEMENT_IMPORT);
		add(UMLPackage.Literals.ENUMERATION);
		add(UMLPackage.Literals.ENUMERATION_LITERAL);
		add(UMLPackage.Literals.EXECUTION_ENVIRONMENT);
		add(UMLPackage.Literals.EXTENSION);
		add(UMLPackage.Literals.EXTENSION_END);
		add(UMLPackage.Literals.FINAL_STATE);
		add(UMLPackage.Literals.FLOW_FINAL_NODE);
		add(UMLPackage.Literals.FORK_NODE);
		add(UMLPackage.Literals.FUNCTION_BEHAVIOR);
		add(UMLPackage.Literals.GATE);
		add(UMLPackage.Literals.GENERALIZATION);
		add(UMLPackage.Literals.INFORMATION_FLOW);
		add(UMLPackage.Literals.INITIAL_NODE);
		add(UMLPackage.Literals.INSTANCE_SPECIFICATION);
		add(UMLPackage.Literals.INSTANCE_VALUE);
		add(UMLPackage.Literals.INTERACTION);
		add(UMLPackage.Literals.INTERFACE);
		add(UMLPackage.Literals.INTERFACE_REALIZATION);
		add(UMLPackage.Literals.JOIN_NODE);
		add(UMLPackage.Literals.LIFELINE);
		add(UMLPackage.Literals.MANIFESTATION);
		add(UMLPackage.Literals.MERGE_NODE);
		add(UMLPackage.Literals.MESSAGE);
		add(UMLPackage.Literals.MESSAGE_OCCURRENCE_SPECIFICATION);
		add(UMLPackage.Literals.MODEL);
		add(UMLPackage.Literals.NODE);
		add(UMLPackage.Literals.OBJECT_FLOW);
		add(UMLPackage.Literals.OPAQUE_BEHAVIOR);
		add(UMLPackage.Literals.OPERATION);
		add(UMLPackage.Literals.PACKAGE);
		add(UMLPackage.Literals.PACKAGE_IMPORT);
		add(UMLPackage.Literals.PACKAGE_MERGE);
		add(UMLPackage.Literals.PARAMETER);
		add(UMLPackage.Literals.PART_DECOMPOSITION);
		add(UMLPackage.Literals.PORT);
		add(UMLPackage.Literals.PRIMITIVE_TYPE);
		add(UMLPackage.Literals.PROFILE);
		add(UMLPackage.Literals.PROPERTY);
		add(UMLPackage.Literals.PSEUDOSTATE);
		add(UMLPackage.Literals.REALIZATION);
		add(UMLPackage.Literals.RECEPTION);
		add(UMLPackage.Literals.REGION);
		add(UMLPackage.Literals.SIGNAL);
		add(UMLPackage.Literals.SIGNAL_EVENT);
		add(UMLPackage.Literals.SLOT);
		add(UMLPackage.Literals.STATE);
		add(UMLPackage.Literals.STATE_MACHINE);
		add(UMLPackage.Literals.STEREOTYPE);
		add(UMLPackage.Literals.TIME_CONSTRAINT);
		add(UMLPackage.Literals.TIME_EVENT);
		add(UMLPackage.Literals.TIME_EXPRESSION);
		add(UMLPackage.Literals.TIME_OBSERVATION);
		add(UMLPackage.Literals.TRANSITION);
		add(UMLPackage.Literals.TRIGGER);
		add(UMLPackage.Literals.USAGE);
		add(UMLPackage.Literals.USE_CASE);
	}});


	/** Supported EA element types */
	public static final java.util.Set<java.lang.String> SUPPORTED_EA_ELEMENT_TYPES_SET = java.util.Collections.unmodifiableSet(new java.util.HashSet<java.lang.String>() {{
		// values() returns the constants in declaration order and name() yields each identifier
		// exactly as written, so the set holds case-sensitive strings: contains("UseCase") is
		// true, contains("usecase") is false.
		for (SUPPORTED_EA_ELEMENT_TYPES type : SUPPORTED_EA_ELEMENT_TYPES.values()) {
			add(type.name());
		}
	}});
	/* Supported EA element types as quoted, comma separated list */
	public static final java.lang.String SUPPORTED_EA_ELEMENT_TYPES_STRING = "'Activity','ActivityPartition','Actor','Artifact','Class','Comment','Component','Constraint','DataType','Decision','Device','EntryPoint','Enumeration','ExecutionEnvironment','ExitPoint','Interaction','Interface','MergeNode','MessageEndpoint','Node','Note','Object','Package','Part','Port','PrimitiveType','ProvidedInterface','ProxyConnector','RequiredInterface','Sequence','Signal','State','StateMachine','StateNode','Synchronization','Trigger','UseCase'"; //$NON-NLS-1$
	
	/** Enumeration of supported EA element types */
	public enum SUPPORTED_EA_ELEMENT_TYPES {
		/**
		 * The constant identifiers are the EA type strings themselves; renaming, adding or
		 * removing one changes SUPPORTED_EA_ELEMENT_TYPES_SET at once, but
		 * SUPPORTED_EA_ELEMENT_TYPES_STRING only changes when edited by hand, and it currently
		 * lists the same 37 names in this same order.
		 */
		Activity,
		ActivityPartition,
		Actor,
		Artifact,
		Class,
		Comment,
		Component,
		Constraint,
		DataType,
		Decision,
		Device,
		EntryPoint,
		Enumeration,
		ExecutionEnvironment,
		ExitPoint,
		Interaction,
		Interface,
		MergeNode,
		MessageEndpoint,
		Node,
		Note,
		Object,
		Package,
		Part,
		Port,
		PrimitiveType,
		ProvidedInterface,
		ProxyConnector,
		RequiredInterface,
		Sequence,
		Signal,
		State,
		StateMachine,
		StateNode,
		Synchronization,
		Trigger,
		UseCase;
	}
	
	/** Supported EA connector types */
	public static final java.util.Set<java.lang.String> SUPPORTED_EA_CONNECTOR_TYPES_SET = java.util.Collections.unmodifiableSet(new java.util.HashSet<java.lang.String>() {{
		// Built the same way as the element type set: one entry per connector enum constant, taken
		// from name(), so lookups must match the identifier exactly, including case.
		for (SUPPORTED_EA_CONNECTOR_TYPES type : SUPPORTED_EA_CONNECTOR_TYPES.values()) {
			add(type.name());
		}
	}});
	/* Supported EA connector types as quoted, comma separated list */
	public static final java.lang.String SUPPORTED_EA_CONNECTOR_TYPES_STRING = "'Abstraction','Aggregation','Assembly','Association','Connector','ControlFlow','Delegate','Dependency','Extension','Generalization','InformationFlow','Manifest','NoteLink','ObjectFlow','Package','Realisation','Sequence','StateFlow','Usage'"; //$NON-NLS-1$
	
	/** Enumeration of supported EA connector types */
	public enum SUPPORTED_EA_CONNECTOR_TYPES {
		/**
		 * Identifiers are used verbatim as connector type strings, so spellings such as
		 * Realisation must stay exactly as written; the 19 constants appear in the same order in
		 * SUPPORTED_EA_CONNECTOR_TYPES_STRING, which is not derived from this enum.
		 */
		Abstraction,
		Aggregation,
		Assembly,
		Association,
		Connector,
		ControlFlow,
		Delegate,
		Dependency,
		Extension,
		Generalization,
		InformationFlow,
		Manifest,
		NoteLink,
		ObjectFlow,
		Package,
		Realisation,
		Sequence,
		StateFlow,
		Usage;
	}
	
}
