/*
 * Attaches EA element-record data to a UML element. The t_position, ea_lang and genfile values are
 * plain stored fields. The EA object type is either set from its name or derived from the adapted
 * element. Derivation looks up the element's exact EClass in a static table, and code handles
 * fork/join pseudostates and instance specifications separately. setObjectType parses and stores
 * the name and, in debug mode, checks it against the derived type, allowing known mismatches only
 * while the context is loading. The static adapt method finds an adapter already attached to an
 * object.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES;
import com.syvilia.bridges.ea.uml.utils.UMLStatesHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Base class for EAElementDAO adapter. Adds different properties used
 * to obtain data for and from EAElementDAO instances.
 */
public class AbstractEAElementAdapter extends EAUMLAdapterImpl {

	/**
	 * Keyed by exact EClass, so a subclass with no entry of its own is not matched. Several UML
	 * types share an EA type: initial, final, flow-final and activity-final nodes, final states
	 * and pseudostates all become StateNode, fork and join nodes become Synchronization, and
	 * stereotypes become Class. The map cannot be modified after creation.
	 */
	private static final Map<EClass, SUPPORTED_EA_ELEMENT_TYPES> UML_TYPE_TO_EA_TYPE =
			Collections.unmodifiableMap(new HashMap<EClass, SUPPORTED_EA_ELEMENT_TYPES>() {{
				put(UMLPackage.Literals.ACTIVITY, SUPPORTED_EA_ELEMENT_TYPES.Activity);
				put(UMLPackage.Literals.ACTIVITY_FINAL_NODE, SUPPORTED_EA_ELEMENT_TYPES.StateNode);
				put(UMLPackage.Literals.ACTIVITY_PARTITION, SUPPORTED_EA_ELEMENT_TYPES.ActivityPartition);
				put(UMLPackage.Literals.ACTOR, SUPPORTED_EA_ELEMENT_TYPES.Actor);
				put(UMLPackage.Literals.ARTIFACT, SUPPORTED_EA_ELEMENT_TYPES.Artifact);
				put(UMLPackage.Literals.CLASS, SUPPORTED_EA_ELEMENT_TYPES.Class);
				put(UMLPackage.Literals.COMMENT, SUPPORTED_EA_ELEMENT_TYPES.Comment);
				put(UMLPackage.Literals.COMPONENT, SUPPORTED_EA_ELEMENT_TYPES.Component);
				put(UMLPackage.Literals.DATA_TYPE, SUPPORTED_EA_ELEMENT_TYPES.DataType);
				put(UMLPackage.Literals.DECISION_NODE, SUPPORTED_EA_ELEMENT_TYPES.Decision);
				put(UMLPackage.Literals.ENUMERATION, SUPPORTED_EA_ELEMENT_TYPES.Enumeration);
				put(UMLPackage.Literals.FINAL_STATE, SUPPORTED_EA_ELEMENT_TYPES.StateNode);
				put(UMLPackage.Literals.FLOW_FINAL_NODE, SUPPORTED_EA_ELEMENT_TYPES.StateNode);
				put(UMLPackage.Literals.FORK_NODE, SUPPORTED_EA_ELEMENT_TYPES.Synchronization);
				put(UMLPackage.Literals.GATE, SUPPORTED_EA_ELEMENT_TYPES.MessageEndpoint);
				put(UMLPackage.Literals.INITIAL_NODE, SUPPORTED_EA_ELEMENT_TYPES.StateNode);
				put(UMLPackage.Literals.INTERACTION, SUPPORTED_EA_ELEMENT_TYPES.Interaction);
				put(UMLPackage.Literals.INTERFACE, SUPPORTED_EA_ELEMENT_TYPES.Interface);
				put(UMLPackage.Literals.JOIN_NODE, SUPPORTED_EA_ELEMENT_TYPES.Synchronization);
				put(UMLPackage.Literals.MERGE_NODE, SUPPORTED_EA_ELEMENT_TYPES.MergeNode);
				put(UMLPackage.Literals.PACKAGE, SUPPORTED_EA_ELEMENT_TYPES.Package);
				put(UMLPackage.Literals.PROPERTY, SUPPORTED_EA_ELEMENT_TYPES.Part);
				put(UMLPackage.Literals.PORT, SUPPORTED_EA_ELEMENT_TYPES.Port);
				put(UMLPackage.Literals.PRIMITIVE_TYPE, SUPPORTED_EA_ELEMENT_TYPES.PrimitiveType);
				put(UMLPackage.Literals.PSEUDOSTATE, SUPPORTED_EA_ELEMENT_TYPES.StateNode);
				put(UMLPackage.Literals.LIFELINE, SUPPORTED_EA_ELEMENT_TYPES.Sequence);
				put(UMLPackage.Literals.SIGNAL, SUPPORTED_EA_ELEMENT_TYPES.Signal);
				put(UMLPackage.Literals.DEVICE, SUPPORTED_EA_ELEMENT_TYPES.Device);
				put(UMLPackage.Literals.NODE, SUPPORTED_EA_ELEMENT_TYPES.Node);
				put(UMLPackage.Literals.EXECUTION_ENVIRONMENT, SUPPORTED_EA_ELEMENT_TYPES.ExecutionEnvironment);
				put(UMLPackage.Literals.TRIGGER, SUPPORTED_EA_ELEMENT_TYPES.Trigger);
				put(UMLPackage.Literals.STATE, SUPPORTED_EA_ELEMENT_TYPES.State);
				put(UMLPackage.Literals.STATE_MACHINE, SUPPORTED_EA_ELEMENT_TYPES.StateMachine);
				put(UMLPackage.Literals.STEREOTYPE, SUPPORTED_EA_ELEMENT_TYPES.Class);
				put(UMLPackage.Literals.USE_CASE, SUPPORTED_EA_ELEMENT_TYPES.UseCase);
			}});
	
	/**
	 * Returns null for a null object; otherwise the adapter in its adapter list that EcoreUtil
	 * finds to be an adapter for this class, or null if none is attached.
	 */
	public static AbstractEAElementAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}
		else {
			return (AbstractEAElementAdapter) EcoreUtil.getAdapter(object.eAdapters(), AbstractEAElementAdapter.class);
		}
	}

	
	/** EA table field value: not set */
	private Integer tPos;
	/** EA table field value: has no meaning in our context. */
	private String eaLang;
	/** EA table field value: not set */
	private String genFile;
	/** EA table field value: initialized lazily. */
	private SUPPORTED_EA_ELEMENT_TYPES objectType;
	
	
	public AbstractEAElementAdapter(EAFactoryContext context,  Element adaptedElement,
			Set<EStructuralFeature> features) {
		super(context, adaptedElement, features);
	}
	
	/**
	 * Gets value of 't_position' field from underlying EAElement record.
	 */
	public Integer getTPos() {
		return tPos;
	}
	
	/**
	 * Sets value of 't_position' field from underlying EAElement record.
	 */
	public void setTPos(Integer tPos) {
		this.tPos = tPos;
	}
	
	/**
	 * Gets value of 'ea_lang' field from underlying EAElement record.
	 */
	public String getEALang() {
		return eaLang;
	}
	
	/**
	 * Sets value of 'ea_lang' field from underlying EAElement record.
	 */
	public void setEALang(String eaLang) {
		this.eaLang = eaLang;
	}
	
	/**
	 * Gets value of 'genfile' field from underlying EAElement record.
	 */
	public String getGenFile() {
		return genFile;
	}
	
	/**
	 * Sets value of 'genfile' field from underlying EAElement record.
	 */
	public void setGenFile(String genFile) {
		this.genFile = genFile;
	}
	
	/**
	 * Gets value of 'ea_objectType' field from underlying EAElement record.
	 */
	public String getObjectType() {
		// A null result from derivation is not cached, so an unmapped element is derived again,
		// and reported again, on every call.
		if(objectType == null) {
			objectType = deriveObjectType(adaptedElement);
		}
		// Returns the enum constant's name, the same string form that setObjectType accepts.
		return objectType == null ? null : objectType.name();
	}
	
	/**
	 * Sets value of 'ea_objectType' field from underlying EAElement record.
	 */
	public void setObjectType(String objectType) {
 		// Enum.valueOf throws IllegalArgumentException for an unknown name and
 		// NullPointerException for null. Both are caught so that either case leads to the single
 		// exception below, which lists every valid name.
 		SUPPORTED_EA_ELEMENT_TYPES type = null;
		try {
			type = SUPPORTED_EA_ELEMENT_TYPES.valueOf(objectType);
		} catch (IllegalArgumentException e) {
			// reported below
		} catch (NullPointerException e) {
			// reported below
		}
		if(type == null) {
			throw new IllegalArgumentException("Invalid object type: "+objectType+
					"; valid types: "+JoinStr.join(SUPPORTED_EA_ELEMENT_TYPES.values())); 
		}
		// The new type is stored before the debug check, so if that check throws, the field
		// already holds the rejected value.
		this.objectType = type;
		
		if(EABridgeActivator.DEBUG_MODE) {
			selfCheckObjectType(objectType);
		}
	}

	
	/**
	 * Performs some checks on the passed in object type.
	 */
	private void selfCheckObjectType(String objectType) {
		// Any difference from the derived type is an error, except while the context is loading.
		// Then an instance specification may be typed Class, Component, Interface or Object, and
		// an enumeration may be typed Class. A derived null never equals the stored type, so an
		// unmapped element always fails here.
		SUPPORTED_EA_ELEMENT_TYPES derivedObjectType = deriveObjectType(adaptedElement);
		if(!this.objectType.equals(derivedObjectType)) {
			if(adaptedElement instanceof InstanceSpecification) {
				if(context.isLoading() && (
					SUPPORTED_EA_ELEMENT_TYPES.Class.name().equals(objectType) ||
					SUPPORTED_EA_ELEMENT_TYPES.Component.name().equals(objectType) ||
					SUPPORTED_EA_ELEMENT_TYPES.Interface.name().equals(objectType) ||
					SUPPORTED_EA_ELEMENT_TYPES.Object.name().equals(objectType)
				)) {
					return;
				}
			}
			else if(adaptedElement instanceof Enumeration) {
				// Example: an Enumeration derives Enumeration from the table, so a stored Class
				// mismatches and is accepted only during loading.
				if(SUPPORTED_EA_ELEMENT_TYPES.Class.name().equals(objectType) && context.isLoading()) {
					return;
				}
			}
			throw new IllegalArgumentException("EA object type from argument '"+objectType+
				"' does not match object type derived from adapted element: "+adaptedElement); 
		}
	}

	/**
	 * Derives the EA object type from the given UML class.
	 */
	public static SUPPORTED_EA_ELEMENT_TYPES deriveObjectType(EObject obj) {
		// The fork/join check runs before the table lookup so that those pseudostates get
		// Synchronization instead of the PSEUDOSTATE entry's StateNode.
		if(obj == null) {
			return null;
		}
		else if(UMLStatesHelper.isForkOrJoinVertex(obj)) {
			// special entity derivation for UML-PseudoState
			return SUPPORTED_EA_ELEMENT_TYPES.Synchronization;
		}
		else {
			SUPPORTED_EA_ELEMENT_TYPES objectType = UML_TYPE_TO_EA_TYPE.get(obj.eClass());
			if(objectType != null) {
				return objectType;
			}
			else if(obj instanceof InstanceSpecification) {
				List<Classifier> classifiers = ((InstanceSpecification) obj).getClassifiers();
				if(classifiers != null && !classifiers.isEmpty()) {
					Classifier classifier = classifiers.get(0);
					if(classifier instanceof Component) {
						return SUPPORTED_EA_ELEMENT_TYPES.Component;
					}
					else if(classifier instanceof Interface) {
						return SUPPORTED_EA_ELEMENT_TYPES.Interface;
					}
					else if(classifier instanceof org.eclipse.uml2.uml.Class) {
						return SUPPORTED_EA_ELEMENT_TYPES.Class;
					}
				}
				return SUPPORTED_EA_ELEMENT_TYPES.Object;
			}
			else {
				// Any other unmapped EClass is written to standard error and yields null.
				System.err.println("AbstractEAElementAdapter.deriveObjectType("+obj.eClass()+") returns null -> please add this case!");
				return null;
			}
		}
	}
	
}
