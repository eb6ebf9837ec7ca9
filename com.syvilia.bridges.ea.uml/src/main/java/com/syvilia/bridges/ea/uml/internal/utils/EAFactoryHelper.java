package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.resource.EAProxyCreator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPartAdapter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Action;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.CallConcurrencyKind;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.ChangeEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.ExtensionEnd;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralReal;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.Observation;
import org.eclipse.uml2.uml.OccurrenceSpecification;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Relationship;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.TimeEvent;
import org.eclipse.uml2.uml.TimeExpression;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.Vertex;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Helper methods for EA/EMF factories.
 * 
 */
@SuppressWarnings("restriction")
public final class EAFactoryHelper {
	
	/**
	 * Entries must stay lowercase because createValueSpecification lowercases the type name before
	 * lookup.
	 */
	private static final Set<String> PRIMITIVE_BOOLEAN_TYPES = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("boolean", "bool")));
	private static final Set<String> PRIMITIVE_INTEGER_TYPES = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("integer", "int", "uint", "sint", "ulong", "ushort", "short", "long", "byte")));
	private static final Set<String> PRIMITIVE_REAL_TYPES = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("real", "float", "double", "decimal")));
	private static final String PRIMITIVE_NULL_TYPE = "null";

	//-------------------------------------------CONVERTERS-------------------------------------------------
	
	/**
	 * Converts an EA string to a visibility kind.
	 * 
	 * @param visibility
	 *            (Public, Private, Protected)
	 * @return
	 */
	public static VisibilityKind convertVisibility(String visibility) {
		if (visibility == null) {
			return null;
		}

		// Surrounding blanks are ignored, and an empty string maps to PACKAGE rather than null.
		String vis = visibility.trim();
		if (vis.equalsIgnoreCase("public")) {
			return VisibilityKind.PUBLIC_LITERAL;
		} else if (vis.equalsIgnoreCase("private")) {
			return VisibilityKind.PRIVATE_LITERAL;
		} else if (vis.equalsIgnoreCase("protected internal")
				|| vis.equalsIgnoreCase("protected")) {
			return VisibilityKind.PROTECTED_LITERAL;
		} else if (vis.equalsIgnoreCase("package")
				|| vis.equalsIgnoreCase("internal") || vis.isEmpty()) {
			return VisibilityKind.PACKAGE_LITERAL;
		}

		throw new UnsupportedOperationException(
				"Is this a valid visibility? -> " + vis);
	}

	/**
	 * Converts an aggregation kind to the EA aggregation number.
	 * 
	 * @param kind
	 *            (none, shared, composite)
	 * @return 0 for none or null, 1 for shared, 2 for composite
	 */
	public static Integer convertAggregationKind(AggregationKind kind) {
		// Null is exported the same as NONE.
		if (kind == null) {
			return 0;
		}

		switch (kind) {
		case COMPOSITE_LITERAL:
			return 2;
		case NONE_LITERAL:
			return 0;
		case SHARED_LITERAL:
			return 1;
		}
		return 0;
	}
	
	/**
	 * Converts an EA aggregation type string to an aggregation kind.
	 * 
	 * @param aggregationKind
	 *            (not specified, shared, composite)
	 * @return
	 */
	public static AggregationKind convertAggregationKind(Object aggregationKind) {
		// Accepts an AggregationKind as is, EA strings, or EA numbers. Any other type or value
		// throws.
		if (aggregationKind == null) {
			return null;
		}
		if(aggregationKind instanceof AggregationKind) {
			return (AggregationKind) aggregationKind;
		}
		if(aggregationKind instanceof String) {
			// "By Reference", "By Value" and "Not Specified" must match exactly, while the other
			// names ignore case.
			if ("weak".equalsIgnoreCase((String) aggregationKind)
					|| "By Reference".equals(aggregationKind) || "shared".equalsIgnoreCase((String) aggregationKind)) {
				return AggregationKind.SHARED_LITERAL;
			}
			if ("strong".equalsIgnoreCase((String) aggregationKind) || "By Value".equals(aggregationKind) 
					|| "composite".equalsIgnoreCase((String) aggregationKind)) {
				return AggregationKind.COMPOSITE_LITERAL;
			}
			if ("Not Specified".equals(aggregationKind) || "none".equalsIgnoreCase((String) aggregationKind)) {
				return AggregationKind.NONE_LITERAL;
			}
		} else if (aggregationKind instanceof Integer) {
			// Mirrors convertAggregationKind(AggregationKind): 0 none, 1 shared, 2 composite.
			if(((Integer)aggregationKind).intValue() == 0) {
				return AggregationKind.NONE_LITERAL;
			} else if(((Integer)aggregationKind).intValue() == 1) {
				return AggregationKind.SHARED_LITERAL;
			} else if(((Integer)aggregationKind).intValue() == 2) {
				return AggregationKind.COMPOSITE_LITERAL;
			}
		}
		throw new UnsupportedOperationException(
				"Is this a valid aggregation kind? -> " + aggregationKind);
	}

	/**
	 * Converts an EA concurrency type string to a call concurrency kind.
	 * 
	 * @param concurrency
	 *            (Sequential, Synchronous, Guarded)
	 * @return
	 */
	public static CallConcurrencyKind convertConcurrency(String concurrency) {
		// "Synchronous" maps to CONCURRENT, and toEAString writes CONCURRENT back as
		// "Synchronous".
		if (concurrency == null || concurrency.isEmpty()) {
			return null;
		}

		if ("Sequential".equalsIgnoreCase(concurrency)) {
			return CallConcurrencyKind.SEQUENTIAL_LITERAL;
		}
		if ("Synchronous".equalsIgnoreCase(concurrency)) {
			return CallConcurrencyKind.CONCURRENT_LITERAL;
		}
		if ("Guarded".equalsIgnoreCase(concurrency)) {
			return CallConcurrencyKind.GUARDED_LITERAL;
		}
		throw new UnsupportedOperationException(
				"Is this a valid call concurrency kind? -> " + concurrency);
	}

	/**
	 * Converts an EA direction string to a parameter direction kind.
	 * 
	 * @param direction
	 * @return
	 */
	public static ParameterDirectionKind convertParameterDirection(String direction) {
		if (direction == null || direction.isEmpty()) {
			return null;
		}

		if ("in".equalsIgnoreCase(direction)) {
			return ParameterDirectionKind.IN_LITERAL;
		}
		if ("out".equalsIgnoreCase(direction)) {
			return ParameterDirectionKind.OUT_LITERAL;
		}
		if ("inout".equalsIgnoreCase(direction)) {
			return ParameterDirectionKind.INOUT_LITERAL;
		}
		if ("return".equalsIgnoreCase(direction)) {
			return ParameterDirectionKind.RETURN_LITERAL;
		}
		throw new UnsupportedOperationException(
				"Is this a valid parameter direction kind? -> " + direction);
	}

	/**
	 * Converts an EA message sort type string to a message sort.
	 * 
	 * @param synchronous (Synchronous, Asynchronous)
	 * @param kind (Call, Signal)
	 * @param subType (Send, Delete, New, Destroy, Reply)
	 * @return
	 */
	public static MessageSort convertMessageSort(String synchronous, String kind, String isReturn, String subType) {
		// Order matters. New and Delete subtypes win over the return flag, and the return flag
		// wins over the call/signal pair. A synchronous signal, or any unmatched combination,
		// yields null. All comparisons are case-sensitive.
		if("New".equals(subType)) {
			return MessageSort.CREATE_MESSAGE_LITERAL;
		}
		if("Delete".equals(subType)) {
			return MessageSort.DELETE_MESSAGE_LITERAL;
		}
		if("1".equals(isReturn)) {
			return MessageSort.REPLY_LITERAL;
		}

		if("Synchronous".equals(synchronous) && "Call".equals(kind)) {
			return MessageSort.SYNCH_CALL_LITERAL;
		}
		if("Asynchronous".equals(synchronous) && "Call".equals(kind)) {
			return MessageSort.ASYNCH_CALL_LITERAL;
		}
		if("Asynchronous".equals(synchronous) && "Signal".equals(kind)) {
			return MessageSort.ASYNCH_SIGNAL_LITERAL;
		}

		return null;
	}

	/**
	 * Converts a pseudostate kind enum literal to the EA pseudostate number.
	 * 
	 * @param kind
	 *            (initial, deepHistory, shallowHistory, join, fork, junction,
	 *            choice, entryPoint, exitPoint, terminate)
	 * @return
	 */
	public static Integer convertPseudostateKind(PseudostateKind kind) {
		// Fork and join share 0, which convertPseudostateKind(Integer, Boolean) can split only
		// with its join flag.
		if(kind == null) {
			return null;
		}
		
		switch(kind) {
		case INITIAL_LITERAL:
			return 3;
		case DEEP_HISTORY_LITERAL:
			return 15;
		case SHALLOW_HISTORY_LITERAL:
			return 5;
		case JOIN_LITERAL:
		case FORK_LITERAL:
			// no unique mapping available, both fork and join are exported as '0'
			return 0;
		case JUNCTION_LITERAL:
			return 10;
		case CHOICE_LITERAL:
			return 11;
		case ENTRY_POINT_LITERAL:
			return 13;
		case EXIT_POINT_LITERAL:
			return 14;
		case TERMINATE_LITERAL:
			return 12;
		}
		
		return null;
	}

	/** Converts Integers to PseudostateKinds and also takes into account the join/fork flag */
	public static PseudostateKind convertPseudostateKind(Integer kind, Boolean isJoinNotFork) {
		// A non-null join/fork flag wins over the number. Both are written as 0, and 0 has no case
		// below, so reading 0 without the flag throws.
		if(isJoinNotFork != null) {
			return isJoinNotFork.booleanValue() ? PseudostateKind.JOIN_LITERAL : PseudostateKind.FORK_LITERAL;
		}
		
		if (kind == null) {
			return null;
		}

		switch (kind) {
		case 3:
			return PseudostateKind.INITIAL_LITERAL;
		case 15:
			return PseudostateKind.DEEP_HISTORY_LITERAL;
		case 5:
			return PseudostateKind.SHALLOW_HISTORY_LITERAL;
		case 10:
		// 6 is also read as a junction, but junctions are always written as 10, so 6 does not
		// survive a round trip.
		case 6:
			return PseudostateKind.JUNCTION_LITERAL;
		case 11:
			return PseudostateKind.CHOICE_LITERAL;
		case 13:
			return PseudostateKind.ENTRY_POINT_LITERAL;
		case 14:
			return PseudostateKind.EXIT_POINT_LITERAL;
		case 12:
			return PseudostateKind.TERMINATE_LITERAL;
		}

		throw new UnsupportedOperationException(
				"Is this a valid pseudostate kind? -> " + kind);
	}

	/**
	 * Converts an EA transition type string to a transition kind enum literal.
	 * 
	 * @param kind
	 *            (internal, external, local)
	 * @return
	 */
	public static TransitionKind convertTransitionKind(String kind) {
		// Unknown or null kinds give null instead of throwing.
		if (kind != null) {
			if ("external".equalsIgnoreCase(kind)) {
				return TransitionKind.EXTERNAL_LITERAL;
			}
			if ("internal".equalsIgnoreCase(kind)) {
				return TransitionKind.INTERNAL_LITERAL;
			}
			if ("local".equalsIgnoreCase(kind)) {
				return TransitionKind.LOCAL_LITERAL;
			}
		}
		return null;
	}
	
	/**
	 * Converts an EA time event 'when' type string to a time expression.
	 * If the value is an integer number, the expression holds a LiteralInteger,
	 * otherwise a LiteralString with the 'when' term of the time event.
	 * If the 'when' term is null, null is returned.
	 * 
	 * @param value
	 * @return
	 */
	public static TimeExpression convertTimeEventWhen(String value) {
		if(value == null) {
			return null;
		}
		
		TimeExpression result = UMLFactory.eINSTANCE.createTimeExpression();
		try {
			// Integer.decode accepts sign, hex and octal forms. For example, "0x10" gives 16 and
			// "010" gives 8. Values beyond int range fail and fall back to the untrimmed text.
			int time = Integer.decode(value.trim());
			LiteralInteger literal = UMLFactory.eINSTANCE.createLiteralInteger();
			literal.setValue(time);
			result.setExpr(literal);			
		} catch(NumberFormatException e) {
			// not a number: keep the term as text
			LiteralString literal = UMLFactory.eINSTANCE.createLiteralString();
			literal.setValue(value);
			result.setExpr(literal);
		}
		
		return result;
	}

	/**
	 * Converts EA boolean flags (in the form of Boolean, Integer, String) to a
	 * Java boolean value.
	 * 
	 * @param flag
	 * @return
	 */
	public static boolean convertBooleanFlag(Object flag) {
		// Non-zero Integers count as true, so EA's -1 is true. Strings other than "-1", "1" or
		// "true" in any case, such as "0" or "yes", are false. Types other than Boolean, Integer
		// and String throw.
		if (flag == null) {
			return false;
		}
		if (flag instanceof Boolean) {
			return (Boolean) flag;
		} else if (flag instanceof Integer) {
			if (((Integer) flag).intValue() == 0) {
				return false;
			}
			return true;
		} else if (flag instanceof String && "-1".equals(flag)) {
			// in EA, -1 is true, 0 is false
			return true;
		} else if (flag instanceof String) {
			// flag can also be stored as "true"-string, so parse this the
			// usual way
			if ("true".equalsIgnoreCase((String) flag)
					|| "1".equals(flag)) {
				return true;
			}
			return false;
		} else {
			throw new UnsupportedOperationException(
					"Is this a valid boolean flag? -> " + flag);
		}
	}
	
	/**
	 * Only the blank check trims. The number is parsed as given, so " 5" or out-of-range text such
	 * as "200" throws NumberFormatException.
	 */
	public static Byte convertByteObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Byte.valueOf(value);
	}
	
	public static Short convertShortObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Short.valueOf(value);
	}
	
	public static Integer convertIntegerObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Integer.valueOf(value);
	}
	
	public static Long convertLongObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Long.valueOf(value);
	}
	
	public static Float convertFloatObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Float.valueOf(value);
	}
	
	public static Double convertDoubleObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		return Double.valueOf(value);
	}
	
	/**
	 * A single blank counts as empty and gives null. Any text longer than one character throws.
	 */
	public static Character convertCharacterObject(String value) {
		if(value == null || value.trim().isEmpty()) {
			return null;
		}
		
		if(value.length() == 1) {
			return value.charAt(0);
		}
		
		throw new UnsupportedOperationException(
				"Is this a valid single character? -> " + value);
	}

	
	//-------------------------------------------PROXIES-------------------------------------------------

	/**
	 * Creates a new proxy of the given class with the given GUID.
	 * 
	 * @param eClass
	 * @param context
	 * @param guid
	 * @return
	 */
	public static <T extends EObject> T createProxy(EClass eClass, EAFactoryContext context, String guid) {
		if (guid == null || guid.trim().isEmpty()) {
			throw new IllegalArgumentException(
					"GUID must neither be null nor empty!");
		}
		// Proxies must be instantiable, so abstract classes are swapped for a concrete subtype
		// first.
		eClass = getConcreteEClass(eClass);
		
		// The GUID is appended unchanged after the plugin prefix, so proxies of the same GUID get
		// the same fragment.
		String uriFragment = new StringBuilder().append("com.syvilia.bridges.ea.uml_").append(guid).toString();
		return createProxy(context, eClass, uriFragment);
	}
	
	/**
	 * Creates a new proxy of the given class with the given EA object type
	 * and object ID.
	 * 
	 * @param eClass
	 * @param context
	 * @param eaObjectType
	 * @param objectId
	 * @return
	 */
	public static <T extends EObject> T createProxy(EClass eClass, EAFactoryContext context, EAObjectType eaObjectType, Integer objectId) {
		// IDs.isValidId decides which IDs are rejected, and eaObjectType is checked only after the
		// ID.
		if (!IDs.isValidId(objectId)) {
			throw new IllegalArgumentException(
					"EA object ID must neither be null nor 0: " + objectId);
		}
		if (eaObjectType == null) {
			throw new IllegalArgumentException(
					"EA object type must not be null!");
		}
		eClass = getConcreteEClass(eClass);

		// For example, object ID 42 gives "com.syvilia.bridges.ea.uml_" + type name + "_42".
		String uriFragment = new StringBuilder()
				.append("com.syvilia.bridges.ea.uml_").append(eaObjectType.name).append("_")
				.append(String.valueOf(objectId)).toString();
		return createProxy(context, eClass, uriFragment);
	}

	@SuppressWarnings("unchecked")
	private static <T extends EObject> T createProxy(EAFactoryContext context, EClass eClass, String uriFragment) {
		// Any Throwable from the configured proxy creator is logged, and a plain proxy is built
		// with the same fragment, so a failing extension never aborts proxy creation.
		try {
			return (T) context.getProxyCreator().createProxy(context, eClass, uriFragment);
		} catch (Throwable e) {
			String msg = new StringBuilder()
					.append("Proxy creation failed with extension: ").append(context.getProxyCreator().getClass().getName()).append("\n")
					.append("Creating simple proxy instead: ")
					.append(context.getUri().appendFragment(uriFragment)).toString();
					
			EABridgeUMLActivator.log(msg, 4, e, false, true);
						
			return (T) EAProxyCreator.createProxy(eClass, context.getUri(), uriFragment);
		}
	}
	
	/**
	 * An abstract class resolves to CLASS when possible. Otherwise it takes the first concrete
	 * subtype in SUPPORTED_UML_META_CLASSES order, so reordering that list can change proxy
	 * classes.
	 */
	private static EClass getConcreteEClass(EClass eClass) {
		if(!eClass.isAbstract()) {
			return eClass;
		}
		
		if(eClass.isSuperTypeOf(UMLPackage.Literals.CLASS)) {
			return UMLPackage.Literals.CLASS;
		}
		
		for(EClass otherClass : IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES) {
			if(otherClass.isAbstract()) {
				continue;
			}
			if(!eClass.isSuperTypeOf(otherClass)) {
				continue;
			}
			
			return otherClass;
		}
		
		throw new UnsupportedOperationException("Could not find a concrete class for supertype '" 
				+ eClass.getName() + "' for creating a proxy.");
	}

	
	//-------------------------------------------EA ID/TYPES-------------------------------------------------
	
	/**
	 * Determines the EA object type for a given element.
	 * 
	 * @param element
	 *            A UML element
	 * @return The EA object type or null if no EA object type can be determined
	 *         for this element (usually the case with "leaf" elements such as
	 *         parameters, constraints, value specifications, etc.)
	 */
	public static EAObjectType getEAElementType(Element element) {
		if (element == null) {
			throw new IllegalArgumentException(
					"Argument must not be null!");
		}
		
		// first check for special typed elements (otherwise, these element types are sub types of IEAUMLSupportedTypes.*)
		if(element instanceof Parameter) {
			return null;
		} else if(element instanceof org.eclipse.uml2.uml.Package) {
			return EAObjectType.PACKAGE;
		}

		// mind the order of the following if/else blocks, especially for nested element 
		// supertypes as explained above!
		if(element instanceof BehavioralFeature) {
			return EAObjectType.OPERATION;
		} else if (element instanceof Relationship
				|| element instanceof Association || element instanceof Connector
				|| element instanceof Transition
				|| element instanceof Message
				|| element instanceof ActivityEdge
				) {
				// Association is both a Relationship and a Classifier, so this branch must stay
				// ahead of the Classifier branch; otherwise associations would map to ELEMENT
				// instead of CONNECTOR.
				return EAObjectType.CONNECTOR;
		} else if (element instanceof Classifier || element instanceof Vertex
				|| element instanceof Event
				|| element instanceof Trigger
				|| element instanceof Action
				|| element instanceof Port
				|| element instanceof Lifeline
				|| element instanceof ActivityNode
				|| element instanceof ActivityPartition
			) {
			// Port is a Property, and it is matched here first, so ports are always ELEMENT and
			// never reach the property rules below.
			return EAObjectType.ELEMENT;
		} else if (element instanceof EnumerationLiteral) {
			// EnumerationLiteral is an InstanceSpecification, so it must be tested before the
			// InstanceSpecification branch or literals would become ELEMENT.
			return EAObjectType.ATTRIBUTE;
		} else if(element instanceof InstanceSpecification) {
			return EAObjectType.ELEMENT;
		} else if (element instanceof Property) {
			return getEAElementType((Property) element);
		} else if(element instanceof Comment) {
			return getEAElementType((Comment)element);
		} else if(element instanceof ConnectorEnd
				|| element instanceof OccurrenceSpecification 
				|| element instanceof PartDecomposition
				) { 
			return null;
		} else if(element instanceof Constraint 
				|| element instanceof ValueSpecification
				|| element instanceof Observation
				|| element instanceof Region
				|| element instanceof OpaqueBehavior 
				|| element instanceof Slot
			) {
			return null;
		} else {
			throw new IllegalArgumentException(
					"EAFactoryHelper: Unknown type - do we need to add a new type mapping? -> " + element.eClass().getName());
		}
	}
	
	/**
	 * Any attached EAPartAdapter makes the property an ELEMENT before the composite check is
	 * reached.
	 */
	private static EAObjectType getEAElementType(Property element) {
		for(Adapter adapter : element.eAdapters()) {
			if(!(adapter instanceof EAPartAdapter)) {
				continue;
			}
			
			return EAObjectType.ELEMENT;
		}
		
		// a composite NON-EXTENSION and NON-ASSOCIATION property is an element
		if(element.isComposite() && !(element instanceof ExtensionEnd) && element.getAssociation() == null) {
			// A composite property that is neither an extension end nor an association end is
			// treated as a part, and so as an ELEMENT.
			return EAObjectType.ELEMENT;
		} else {
			return EAObjectType.ATTRIBUTE;
		}
	}
	
	private static EAObjectType getEAElementType(Comment element) {
		// Comments known to EA are elements if they have a GUID.
		// Otherwise check if they are the EA note column contents.
		EAAdapter adapter = EAAdapterImpl.adapt(element);
		// When an EA context is attached, GUID presence alone decides. The owner-based rule below
		// is used only without one.
		if(adapter != null && adapter.getEAContext() != null) {
			return adapter.getEAContext().getGuidForElement(element) != null ? EAObjectType.ELEMENT : null;
		}
		
		// comments owned by an element are EA elements unless they are Note column contents
		Element parent = element.getOwner();
		if(parent != null) {
			return UMLCommentHelper.isNoteColumnComment(element, parent) ? null : EAObjectType.ELEMENT;
		}

		// With no context and no owner there is nothing to decide from.
		throw new IllegalArgumentException("Comment is dangling and is not connected to EA, so we cannot decide its type: " + element);
	}
	
	/**
	 * Determines the EA object type for a given element class.
	 * 
	 * @param eClass
	 *            The element class to be checked
	 * @return The EA object type or null if no EA object type can be determined
	 *         for this element class (usually the case with "leaf" elements
	 *         such as parameters, connector ends and constraints)
	 */
	public static EAObjectType getEAElementType(EClass eClass) {
		if (eClass == null) {
			throw new IllegalArgumentException(
					"Argument must not be null!");
		}
		// Only metaclasses of the UML package are accepted, and any other package throws.
		if(!UMLPackage.eINSTANCE.equals(eClass.getEPackage())) {
			throw new IllegalArgumentException("Only UML types are suppored! Invalid package: " + eClass.getEPackage().getName());
		}
		
		// first check for special typed elements (otherwise, these element types are sub types of IEAUMLSupportedTypes.*)
		if(UMLPackage.Literals.PARAMETER.isSuperTypeOf(eClass)) {
			return null;
		} else if(UMLPackage.Literals.PACKAGE.isSuperTypeOf(eClass)) {
			return EAObjectType.PACKAGE;
		}

		// mind the order of the following if/else blocks, especially for nested element 
		// supertypes as explained above!
		if(UMLPackage.Literals.BEHAVIORAL_FEATURE.isSuperTypeOf(eClass)) {
			return EAObjectType.OPERATION;
		} else if (UMLPackage.Literals.RELATIONSHIP.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.ASSOCIATION.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.CONNECTOR.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.TRANSITION.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.MESSAGE.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.ACTIVITY_EDGE.isSuperTypeOf(eClass)
				) {
				return EAObjectType.CONNECTOR;
		} else if (UMLPackage.Literals.CLASSIFIER.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.VERTEX.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.EVENT.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.TRIGGER.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.ACTION.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.PORT.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.LIFELINE.isSuperTypeOf(eClass)
				|| UMLPackage.Literals.ACTIVITY_NODE.isSuperTypeOf(eClass)
			) {
			return EAObjectType.ELEMENT;
		} else if (UMLPackage.Literals.PROPERTY.isSuperTypeOf(eClass)) {
			// Properties and comments need the instance, so callers must use the Element overload
			// for them.
			throw new UnsupportedOperationException(
					"The EA object type for properties cannot be determined statically "
							+ "because it depends on the model context to which type it maps:"
							+ "parts are of EA object type ELEMENT whereas regular properties are of type ATTRIBUTE.");

		} else if (UMLPackage.Literals.COMMENT.isSuperTypeOf(eClass)) {
			throw new UnsupportedOperationException(
					"The EA object type for comments cannot be determined statically "
							+ "because it depends on the model context whether a comment object represents a "
							+ "Note-column of an object or whether it is an explicit EA element.");
		} else if (UMLPackage.Literals.ENUMERATION_LITERAL.isSuperTypeOf(eClass)) {
			return EAObjectType.ATTRIBUTE;
		} else if (UMLPackage.Literals.CONNECTOR_END.equals(eClass)
				|| UMLPackage.Literals.CONSTRAINT.equals(eClass)
			) {
			// Matched by equality rather than supertype, so subclasses of these two classes reach
			// the exception below.
			return null;
		} else {
			throw new IllegalArgumentException(
					"EAFactoryHelper: Unknown type - do we need to add a new type mapping? -> " + eClass.getName());
		}
	}

	/**
	 * 0 means "not found": no GUID yet, no matching row, or an SQL error.
	 */
	public static int getElementIdForPackage(EAFactoryContext context, org.eclipse.uml2.uml.Package element)
	{
		String guid = context.getGuidForElement(element);
		if (guid == null) {
			// package not yet created
			return 0;
		}
		// quotes are doubled so the GUID cannot break out of the SQL literal
		String where = "Object_Type='Package' " + "AND ea_guid='" + guid.replace("'", "''") + "'";
		try {
			Object id = context.db.selectSingle("t_object", where, "Object_ID");
			if (id == null)
				return 0;
			return (Integer) id;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	//-------------------------------------------GENERALLY USEFUL-------------------------------------------------
	
	public static String getTypeStringForType(Type type) {
		// A missing type is rendered as "void".
		if(type == null) {
			return "void";
		} else {
			return type.getName();
		}
	}

	@SuppressWarnings("deprecation")
	public static String getXrefType(RedefinableElement client) {
		// there is a special case for properties that are association ends, which are mapped as attributes
		// that are part of a connector, so if the adapter says association-end, then it is NOT
		// a standard attribute but a reference!
		if (client instanceof Property) {
			EAExtendedPropertyAdapter adapter = EAExtendedPropertyAdapter
					.adapt(client);
			if(adapter != null && adapter.isAssociationEnd()) {
				return adapter.isSourceEnd() ? "connectorSrcEnd property" : "connectorDestEnd property";
			} else {
				Association assoc = ((Property) client).getAssociation();
				// Without an adapter, the position in memberEnds decides: index 0 is the source
				// end and index 1 is the destination end. Any other property falls through to the
				// general mapping.
				if(assoc != null && assoc.getMemberEnds().indexOf(client) == 0) {
					return "connectorSrcEnd property";
				} else if(assoc != null && assoc.getMemberEnds().indexOf(client) == 1) {
					return "connectorDestEnd property";
				}
			}
		}
			
		EAObjectType eaObjectType = getEAElementType(client);

		if (eaObjectType == EAObjectType.ELEMENT) {
			return "element property";
		}
		else if (eaObjectType == EAObjectType.ATTRIBUTE) {
			return "attribute property";
		}
		else if (eaObjectType == EAObjectType.OPERATION) {
			return "operation property";
		}
		else {
			// Reached whenever getEAElementType gives null, for example for parameters or for
			// comments that are Note-column contents.
			throw new UnsupportedOperationException(
					"Please implement redefinition for: "
							+ client);
		}

	}
	
	public static EClass getEventClassForTriggerKind(String kind) {
		// A null kind means Signal, which matches getTriggerKindForEventClass returning null for
		// SignalEvent, so the round trip holds. Kind names are case-sensitive.
		if(kind == null || "Signal".equals(kind)) {
			return UMLPackage.Literals.SIGNAL_EVENT;
		} else if("Time".equals(kind)) {
			return UMLPackage.Literals.TIME_EVENT;
		} else if("Call".equals(kind)) {
			return UMLPackage.Literals.CALL_EVENT;
		} else if("Change".equals(kind)) {
			return UMLPackage.Literals.CHANGE_EVENT;
		}
		
		throw new IllegalArgumentException("Unknown trigger kind detected: " + kind);
	}
	
	public static String getTriggerKindForEventClass(Event event) {
		if(event instanceof SignalEvent) {
			return null;
		} else if(event instanceof ChangeEvent) {
			return "Change";
		} else if(event instanceof CallEvent) {
			return "Call";
		} else if(event instanceof TimeEvent) {
			return "Time";
		}
		
		// A null event gives null, and any other unlisted event type throws.
		if(event != null) {
			throw new InEANotSupportedException("Unsupported event: " + event);
		}
		
		return null;
	}
	
	public static int getPositionInContainer(EObject obj) {
		if(obj == null) {
			throw new IllegalArgumentException("Object must not be null");
		}
		if(obj.eContainer() == null) {
			throw new IllegalArgumentException("Object container must not be null");
		}
		Object holder = obj.eContainer().eGet(obj.eContainingFeature());
		if(holder == null) {
			throw new IllegalArgumentException("Cannot determine containing feature");
		}
		if(holder instanceof List) {
			int index = ((List<?>)holder).indexOf(obj);
			
			if(obj instanceof Parameter && obj.eContainer() instanceof Operation) {
				// a return parameter placed before this parameter is not counted
				Parameter returnParam = ((Operation)obj.eContainer()).getReturnResult();
				int returnIndex = ((List<?>)holder).indexOf(returnParam);
				// Only a return parameter placed before this one shifts the index. For [a, return,
				// b], b is at 2 and reports 1, and a stays 0. The return parameter itself keeps
				// its raw index.
				if(returnIndex >= 0 && returnIndex < index) {
					return index - 1;
				}
			}
			
			return index;
		}
		// The object is the single value of its containment feature, so its position is 0.
		if(obj.equals(holder)) {
			// single-valued containment: the object is the only one
			return 0;
		}
		throw new UnsupportedOperationException("Do we need to implement another construct? -> " + holder);
	}
	
	public static String getEALanguage(EAFactoryContext context, EObject element) {
		EAObjectType type = context.getObjectType(element);
		// Walks up the containers to the nearest object typed ELEMENT. If none exists, no language
		// is looked up.
		while(element != null && !EAObjectType.ELEMENT.equals(type)) {
			element = element.eContainer();
			type = element == null ? null : context.getObjectType(element);
		}
		
		if(element == null || !EAObjectType.ELEMENT.equals(type)) {
			return null;
		}
		
		try {
			String where = "Object_ID=" + context.getIdForElement(element);
			Object language = context.db.selectSingle("t_object", where, "GenType");
			
			if(language instanceof String && !EAFactoryHelper.nullOrEmpty(language)) {
				return (String) language;
			} else if(EAFactoryHelper.nullOrEmpty(language)) {
				return "<none>"; // just define a special string for this for later determination
			} else {
				return null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//-------------------------------------------EA STRING REPRESENTATIONS-------------------------------------------------
	
	/**
	 * Converts a parameter direction kind enum literal to an EA string.
	 * 
	 * @param direction
	 *            An enum literal
	 * @return An EA string representation
	 */
	public static String toEAString(ParameterDirectionKind direction) {
		// A null literal throws NullPointerException in the switch. Literals not listed give "".
		switch (direction) {
		case IN_LITERAL:
			return "in";
		case OUT_LITERAL:
			return "out";
		case INOUT_LITERAL:
			return "inout";
		case RETURN_LITERAL:
			return "return";
		}
		return "";
	}
	
	/**
	 * Converts a visibility kind enum literal to an EA string.
	 * 
	 * @param visibility
	 *            An enum literal
	 * @return An EA string representation
	 */
	public static String toEAString(VisibilityKind visibility) {
		switch (visibility) {
		case PUBLIC_LITERAL:
			return "Public";
		case PRIVATE_LITERAL:
			return "Private";
		case PROTECTED_LITERAL:
			return "Protected";
		case PACKAGE_LITERAL:
			return "Package";
		}
		return "";
	}

	/**
	 * Converts an aggregation kind enum literal to an EA string.
	 * 
	 * @param aggregation
	 *            An enum literal
	 * @return An EA string representation
	 */
	public static String toEAString(AggregationKind aggregation) {
		// These strings are the same ones accepted back by convertAggregationKind(Object).
		switch (aggregation) {
		case COMPOSITE_LITERAL:
			return "By Value";
		case NONE_LITERAL:
			return "Not Specified";
		case SHARED_LITERAL:
			return "By Reference";
		}
		return "";
	}
	
	/**
	 * Converts an call concurrency kind enum literal to an EA string.
	 * 
	 * @param concurrency
	 *            An enum literal
	 * @return An EA string representation
	 */
	public static String toEAString(CallConcurrencyKind concurrency) {
		switch (concurrency) {
		case SEQUENTIAL_LITERAL:
			return "Sequential";
		case GUARDED_LITERAL:
			return "Guarded";
		case CONCURRENT_LITERAL:
			return "Synchronous";
		}
		return "";
	}
	
	
	//-------------------------------------------UTIL-------------------------------------------------
	
	/**
	 * @param obj
	 * @return true if the given object is null or empty
	 */
	public static boolean nullOrEmpty(Object obj) {
		// Whitespace-only strings count as empty. Numbers and other objects are never empty.
		if(obj == null) 
			return true;
		else if(obj instanceof String)
			return ((String) obj).length() == 0 ? true : ((String)obj).trim().isEmpty();
		else if(obj instanceof Collection)
			return ((Collection<?>) obj).isEmpty();
		else if(obj instanceof Map)
			return ((Map<?, ?>) obj).isEmpty();
		else
			return false;
	}
	
	public static String toFirstLower(String str) {
		if(nullOrEmpty(str))
			return str;
		
	    char[] c = str.toCharArray();
	    final char firstChar = c[0];
	    c[0] = Character.toLowerCase(firstChar);
	    // Returns the same instance when the first character is unchanged. Blank strings such as "
	    // " are returned untouched.
	    return c[0] == firstChar ? str : new String(c);
	}
	
	public static String toFirstUpper(String str) {
		if(nullOrEmpty(str))
			return str;
		
	    char[] c = str.toCharArray();
	    final char firstChar = c[0];
	    c[0] = Character.toUpperCase(firstChar);
	    return c[0] == firstChar ? str : new String(c);
	}
	
	public static StructuralFeature findStructuralFeature(Classifier classifier, String slotName) {
		// Null or blank names and a null classifier give null rather than throwing.
		if(nullOrEmpty(slotName) || classifier == null) {
			return null;
		}
		
		// exact name match first
		for(Property attribute : classifier.getAllAttributes()) {
			// Exact matches win, so "Name" is chosen over "name" when both exist. Inherited
			// attributes from getAllAttributes are included, and the first hit in that order is
			// returned.
			if(slotName.equals(attribute.getName())) {
				return attribute;
			}
		}
		
		// fall back to a case-insensitive name match
		for(Property attribute : classifier.getAllAttributes()) {
			if(slotName.equalsIgnoreCase(attribute.getName())) {
				return attribute;
			}
		}
		
		// nothing found so far
		return null;
	}
	
	/**
	 * This value converter also takes EA internals and the EA type system into account!
	 * It converts textual representations to value specifications according to the given type.
	 * 
	 * @param type
	 * @param value
	 * @return
	 */
	public static ValueSpecification convertValueToValueSpec(Type type, String value) {
		Resource typeResource = type == null ? null : type.eResource();
		// Types from the EA library prefer the GenericType annotation over their own name when
		// mapping to a literal kind.
		if(type instanceof PrimitiveType && typeResource instanceof EAResource 
				&& typeResource.getURI().path().endsWith("library.eap")) {
			// cases where the type is actually a tag type or EA internal type
			String genericType = EcoreUtil.getAnnotation(type, "http://com.syvilia.bridges.ea.uml/TaggedValue", "GenericType");
			return createValueSpecification(!nullOrEmpty(genericType) ? genericType : type.getName(), value);
		} else if(type instanceof PrimitiveType && typeResource instanceof UMLResource
				&& typeResource.getURI().path().endsWith("library.uml")) {
			// cases where the type is a primitive type from the UML library
			return createValueSpecification(type.getName(), value);
		} else if(typeResource instanceof EAResource 
				&& !typeResource.getURI().path().endsWith("library.eap")
				&& type instanceof PrimitiveType) {
			// cases where the type is a primitive type defined in an EA model
			return createValueSpecification(type.getName(), value);
		} else {
			// Null types and non-primitive types keep the raw text as both value and name.
			LiteralString valueSpec = UMLFactory.eINSTANCE.createLiteralString();
			valueSpec.setValue(value);
			valueSpec.setName(value);
			return valueSpec;
		}
	}
	
	private static ValueSpecification createValueSpecification(String typeName, String value) {
		// A primitive type with no name makes convertValueToValueSpec return null.
		if(nullOrEmpty(typeName)) {
			return null;
		}
		
		// A blank value becomes LiteralNull whatever the type name is, including string-like
		// types.
		if(nullOrEmpty(value)) {
			return UMLFactory.eINSTANCE.createLiteralNull();
		}
		
		// The type-name sets hold lowercase entries, so "Integer" and "INT" both match after this.
		typeName = typeName.toLowerCase();
		
		if(PRIMITIVE_NULL_TYPE.equals(typeName)) {
			return UMLFactory.eINSTANCE.createLiteralNull();
		} else if(PRIMITIVE_INTEGER_TYPES.contains(typeName)) {
			try {
				// For example, "0x1F" becomes value 31 with name "31". A non-integer text such as
				// "1.5" falls through to LiteralString.
				Integer intValue = Integer.decode(value);
				LiteralInteger valueSpec = UMLFactory.eINSTANCE.createLiteralInteger();
				valueSpec.setValue(intValue);
				valueSpec.setName(String.valueOf(intValue));
				return valueSpec;
			} catch(NumberFormatException e) {
				//just fall back to LiteralString
			}
		} else if(PRIMITIVE_BOOLEAN_TYPES.contains(typeName)) {
			LiteralBoolean valueSpec = UMLFactory.eINSTANCE.createLiteralBoolean();
			// Boolean.parseBoolean treats only "true" in any case as true, so "1" and "-1" become
			// false here, unlike convertBooleanFlag.
			boolean booleanValue = Boolean.parseBoolean(value);
			valueSpec.setValue(booleanValue);
			valueSpec.setName(String.valueOf(booleanValue));
			return valueSpec;
		} else if(PRIMITIVE_REAL_TYPES.contains(typeName)) {
			LiteralReal valueSpec = UMLFactory.eINSTANCE.createLiteralReal();
			try {
				// For example, "1e3" gives 1000.0 with name "1000.0". On failure the LiteralReal
				// is discarded and a LiteralString is built instead.
				double doubleValue = Double.parseDouble(value);
				valueSpec.setValue(doubleValue);
				valueSpec.setName(String.valueOf(doubleValue));
				return valueSpec;
			} catch(NumberFormatException e) {
				// just fall back to LiteralString
			}
		}
		
		LiteralString valueSpec = UMLFactory.eINSTANCE.createLiteralString();
		valueSpec.setValue(value);
		valueSpec.setName(value);
		return valueSpec;
	}
}
