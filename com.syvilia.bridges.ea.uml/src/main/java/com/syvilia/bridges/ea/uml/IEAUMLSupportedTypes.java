/*
 * Declares what EA-to-UML loading supports: a set of UML2 meta classes, plus the EA element and
 * connector type names. Each group of EA names appears three ways: as an enum, as an unmodifiable
 * set of that enum's names, and as a hand-written quoted list. The sets give case-sensitive
 * membership checks on type names, while the strings hold the same names joined with commas. Every
 * collection is built once, when the interface is initialized, and cannot be modified afterwards.
 */
package com.syvilia.bridges.ea.uml;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.UMLPackage;

public interface IEAUMLSupportedTypes {

	/**
	 * UML2 Tool meta classes that are currently supported
	 */
	public static final Set<EClass> SUPPORTED_UML_META_CLASSES = Collections.unmodifiableSet(new HashSet<EClass>() {{
		// The double-brace initializer makes an anonymous HashSet subclass whose instance block
		// adds these entries. The result is wrapped with Collections.unmodifiableSet, so any add
		// or remove through SUPPORTED_UML_META_CLASSES throws UnsupportedOperationException.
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
		// MODEL is listed besides PACKAGE because HashSet.contains matches the exact EClass object
		// and never walks supertypes. A Model, though a subclass of Package, would otherwise test
		// false. The same holds for DEVICE next to NODE.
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

	/**
	 * Enum of EA UML element types that are mapped to UML meta classes
	 */
	public static enum SUPPORTED_EA_ELEMENT_TYPES {
		  /**
		   * The constant names are the EA type strings themselves, because name() turns them into
		   * set entries. Activity matches exactly the text Activity, so renaming or recasing a
		   * constant changes which EA types are accepted.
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
		  UseCase
	};
	/**
	 * Built by iterating values() in declaration order inside a double-brace initializer. Lookups
	 * are case-sensitive: contains("UseCase") is true but contains("usecase") is false.
	 */
	public static final Set<String> SUPPORTED_EA_ELEMENT_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>() {{
		for (SUPPORTED_EA_ELEMENT_TYPES type : SUPPORTED_EA_ELEMENT_TYPES.values()) {
			add(type.name());
		}
	}});
	/**
	 * Written by hand, not generated from the enum. It holds the same names in declaration order,
	 * each in single quotes and joined by commas without spaces. Adding an enum constant therefore
	 * leaves this text unchanged until it is edited as well.
	 */
	public static final String SUPPORTED_EA_ELEMENT_TYPES_STRING = "'Activity','ActivityPartition','Actor','Artifact','Class','Comment','Component','Constraint','DataType','Decision','Device'," +
			"'EntryPoint','Enumeration','ExecutionEnvironment','ExitPoint','Interaction','Interface','MergeNode','MessageEndpoint','Node'," +
			"'Note','Object','Package','Part','Port','PrimitiveType','ProvidedInterface','ProxyConnector','RequiredInterface','Sequence','Signal','State','StateMachine'," +
			"'StateNode','Synchronization','Trigger','UseCase'";

	/**
	 * Enum of EA UML connector types that are mapped to UML meta classes
	 */
	public static enum SUPPORTED_EA_CONNECTOR_TYPES {
		/**
		 * Package and Sequence also appear in the element enum, but the two enums and their sets
		 * are separate, so each name is tested independently as an element type or as a connector
		 * type. Realisation keeps this spelling, so a lookup with Realization finds nothing.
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
		Usage
	};
	/**
	 * Built the same way as the element set, from this enum's values().
	 */
	public static final Set<String> SUPPORTED_EA_CONNECTOR_TYPES_SET = Collections.unmodifiableSet(new HashSet<String>() {{
		for (SUPPORTED_EA_CONNECTOR_TYPES type : SUPPORTED_EA_CONNECTOR_TYPES.values()) {
			add(type.name());
		}
	}});
	/**
	 * Also maintained by hand: it lists the connector names in the enum's order, with the same
	 * single quotes and comma joining.
	 */
	public static final String SUPPORTED_EA_CONNECTOR_TYPES_STRING = "'Abstraction','Aggregation','Assembly','Association','Connector','ControlFlow','Delegate'," +
			"'Dependency','Extension','Generalization','InformationFlow','Manifest','NoteLink','ObjectFlow','Package','Realisation','Sequence','StateFlow','Usage'";

}
