/*
 * Picks and builds the bridge adapter for a UML model object. isFactoryForType says which types
 * this factory answers for. createAdapter maps a target to one concrete adapter class by its exact
 * metaclass and passes each adapter the context field inherited from EAAdapterFactory. That
 * context must be set before any adapter is created, or createAdapter fails at once. Ecore
 * annotations and stereotype applications are handled ahead of the UML metaclass dispatch, because
 * neither is a UML Element.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.internal.utils.EAAdapterFactory;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAAbstractionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAActivityAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAActivityFinalNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAActivityPartitionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAActorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAArtifactAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAAssociationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAComponentRealizationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAConnectorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAControlFlowAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EADataTypeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EADecisionNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EADependencyAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EADeviceAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAElementImportAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAEnumerationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAEnumerationLiteralAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExecutionEnvironmentAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedCallBehaviorActionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedCallEventAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedChangeEventAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedClassAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedCommentAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedComponentAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedMessageAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedOpaqueBehaviorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedOperationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedParameterAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPortAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedRegionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedSignalEventAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedSlotAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedTimeEventAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedTriggerAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtensionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtensionEndAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAFinalStateAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAFlowFinalNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAForkNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAFunctionBehaviorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAGateAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAGeneralizationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInformationFlowAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInitialNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInstanceSpecificationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInstanceValueAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInterfaceAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAInterfaceRealizationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAJoinNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EALifelineAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAManifestationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAMergeNodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAModelAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EANodeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAObjectFlowAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPackageAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPackageImportAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPackageMergeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPartAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPrimitiveTypeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAProfileAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPseudostateAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EARealizationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAReceptionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EASignalAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAStateAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAStateMachineAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAStereotypeAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAStereotypeApplicationAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EATransitionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAUsageAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAUseCaseAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAnnotationEAAdapter;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Implements UMLPackage.Literals only so the metaclass constants such as CLASS, PROPERTY or STATE
 * can be used unqualified in the dispatch below; the class adds no fields of its own and relies on
 * the inherited context.
 */
public class EAUMLAdapterFactory extends EAAdapterFactory implements
		UMLPackage.Literals {

	/**
	 * Accepts three kinds of type key: the UML package object itself, the EAnnotation metaclass,
	 * or a UML Element whose metaclass appears in SUPPORTED_UML_META_CLASSES. Every other value,
	 * including null, yields false.
	 */
	@Override
	public boolean isFactoryForType(Object type) {
		// Identity comparison: only the singleton package instance matches, not some other
		// EPackage with the same content.
		if (type == UMLPackage.eINSTANCE)
			return true;
		// Lets this factory also serve EAnnotation targets, which createAdapter handles before its
		// Element check.
		if (type == EcorePackage.Literals.EANNOTATION)
			return true;
		// Null and any non-Element value stop here, so the cast to EObject on the next statement
		// cannot fail, since every UML Element is an EObject.
		if (!(type instanceof Element))
			return false;
		// Membership is tested on the exact metaclass of the given object, so a subtype is
		// accepted only if its own EClass is listed in the supported set.
		if (IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES
				.contains(((EObject) type).eClass()))
			return true;
		// Reached by an Element whose metaclass is not in the supported set.
		return false;
	}

	/**
	 * Chooses the adapter for one target. Annotations come first, then non-Element objects that
	 * may be stereotype applications, then a chain of exact metaclass comparisons. Each branch
	 * builds a new adapter from the shared context and the target. The result is null for a
	 * non-Element that is not a stereotype application, and an exception for an Element whose
	 * metaclass has no branch.
	 */
	@Override
	protected Adapter createAdapter(Notifier target) {
		// Every adapter below is built from context, so this call fails fast here instead of
		// handing out adapters that would carry a null context.
		if (context == null)
			throw new IllegalStateException("Context must be set first!");
		// EAnnotation is an Ecore type, not a UML Element, so it must be caught before the Element
		// test below, which would otherwise route it to the stereotype check.
		if (target instanceof EAnnotation) {
			return new EAnnotationEAAdapter(context, (EAnnotation) target);
		}

		// Objects that are not UML Elements can still take part, but only when the profile helper
		// recognises them as stereotype applications.
		if (!(target instanceof Element)) {
			// A stereotype application is an EObject of a profile-defined class, so it gets a
			// generic EObject-based adapter rather than an Element-based one.
			if (UMLProfileHelper.isStereotypeApplication(target))
				return new EAStereotypeApplicationAdapter(context,
						(EObject) target);
			// Any other non-Element target gets no adapter; the caller receives null rather than
			// an exception.
			return null;
		}
		Element element = (Element) target;
		// Dispatch keys on this exact EClass. Every branch uses equals on metaclass constants, so
		// a subclass is never matched by its parent's branch; only the listed metaclasses
		// themselves are handled.
		EClass eClass = element.eClass();
		// Branch order has no effect on the result, since each test is an exact match and at most
		// one can succeed. A new metaclass can be added anywhere in the chain, along with its
		// import.
		if (ABSTRACTION.equals(eClass)) {
			return new EAAbstractionAdapter(context, element);
		} else if (ASSOCIATION.equals(eClass)) {
			return new EAAssociationAdapter(context, element);
		} else if (CLASS.equals(eClass)) {
			return new EAExtendedClassAdapter(context, element);
		} else if (COMMENT.equals(eClass)) {
			return new EAExtendedCommentAdapter(context, element);
		} else if (COMPONENT.equals(eClass)) {
			return new EAExtendedComponentAdapter(context, element);
		} else if (COMPONENT_REALIZATION.equals(eClass)) {
			return new EAComponentRealizationAdapter(context, element);
		} else if (CONNECTOR.equals(eClass)) {
			return new EAConnectorAdapter(context, element);
		} else if (CONNECTOR_END.equals(eClass)) {
			return new EAExtendedConnectorEndAdapter(context, element);
		} else if (CONSTRAINT.equals(eClass)) {
			return new EAExtendedConstraintAdapter(context, element);
		} else if (DATA_TYPE.equals(eClass)) {
			return new EADataTypeAdapter(context, element);
		} else if (DEPENDENCY.equals(eClass)) {
			return new EADependencyAdapter(context, element);
		} else if (ELEMENT_IMPORT.equals(eClass)) {
			return new EAElementImportAdapter(context, element);
		} else if (ENUMERATION.equals(eClass)) {
			return new EAEnumerationAdapter(context, element);
		} else if (ENUMERATION_LITERAL.equals(eClass)) {
			return new EAEnumerationLiteralAdapter(context, element);
		} else if (FUNCTION_BEHAVIOR.equals(eClass)) {
			return new EAFunctionBehaviorAdapter(context, element);
		} else if (GENERALIZATION.equals(eClass)) {
			return new EAGeneralizationAdapter(context, element);
		} else if (INFORMATION_FLOW.equals(eClass)) {
			return new EAInformationFlowAdapter(context, element);
		} else if (INSTANCE_SPECIFICATION.equals(eClass)) {
			return new EAInstanceSpecificationAdapter(context, element);
		} else if (INSTANCE_VALUE.equals(eClass)) {
			return new EAInstanceValueAdapter(context, element);
		} else if (INTERFACE.equals(eClass)) {
			return new EAInterfaceAdapter(context, element);
		} else if (INTERFACE_REALIZATION.equals(eClass)) {
			return new EAInterfaceRealizationAdapter(context, element);
		} else if (MODEL.equals(eClass)) {
			return new EAModelAdapter(context, element);
		} else if (OPAQUE_BEHAVIOR.equals(eClass)) {
			return new EAExtendedOpaqueBehaviorAdapter(context, element);
		} else if (OPERATION.equals(eClass)) {
			return new EAExtendedOperationAdapter(context, element);
		} else if (PACKAGE.equals(eClass)) {
			return new EAPackageAdapter(context, element);
		} else if (PACKAGE_MERGE.equals(eClass)) {
			return new EAPackageMergeAdapter(context, element);
		} else if (PACKAGE_IMPORT.equals(eClass)) {
			return new EAPackageImportAdapter(context, element);
		} else if (PARAMETER.equals(eClass)) {
			return new EAExtendedParameterAdapter(context, element);
		} else if (PORT.equals(eClass)) {
			return new EAExtendedPortAdapter(context, element);
		} else if (PRIMITIVE_TYPE.equals(eClass)) {
			return new EAPrimitiveTypeAdapter(context, element);
		} else if (PROPERTY.equals(eClass)) {
			// If the context already holds an id for this property, it is adapted as a part. For
			// example, a property the context has registered yields EAPartAdapter, while an
			// unregistered one yields EAExtendedPropertyAdapter. The result therefore depends on
			// whether the id was recorded before this call.
			if (context.getIdForElement(element) != null) {
				return new EAPartAdapter(context, element);
			} else {
				return new EAExtendedPropertyAdapter(context, element);
			}
		} else if (REALIZATION.equals(eClass)) {
			return new EARealizationAdapter(context, element);
		} else if (RECEPTION.equals(eClass)) {
			return new EAReceptionAdapter(context, element);
		} else if (SIGNAL.equals(eClass)) {
			return new EASignalAdapter(context, element);
		} else if (USAGE.equals(eClass)) {
			// Usage, like Abstraction and Realization above, has its own branch: Usage and
			// Realization are subclasses of Dependency (Realization via Abstraction), and an exact
			// match would never send them to the Dependency branch.
			return new EAUsageAdapter(context, element);
		} else if (ARTIFACT.equals(eClass)) {
			return new EAArtifactAdapter(context, element);
		} else if (DEVICE.equals(eClass)) {
			return new EADeviceAdapter(context, element);
		} else if (EXECUTION_ENVIRONMENT.equals(eClass)) {
			return new EAExecutionEnvironmentAdapter(context, element);
		} else if (MANIFESTATION.equals(eClass)) {
			return new EAManifestationAdapter(context, element);
		} else if (NODE.equals(eClass)) {
			return new EANodeAdapter(context, element);
		} else if (EXTENSION.equals(eClass)) {
			return new EAExtensionAdapter(context, element);
		} else if (EXTENSION_END.equals(eClass)) {
			return new EAExtensionEndAdapter(context, element);
		} else if (PROFILE.equals(eClass)) {
			return new EAProfileAdapter(context, element);
		} else if (STEREOTYPE.equals(eClass)) {
			return new EAStereotypeAdapter(context, element);
		} else if (ACTOR.equals(eClass)) {
			return new EAActorAdapter(context, element);
		} else if (USE_CASE.equals(eClass)) {
			return new EAUseCaseAdapter(context, element);
		} else if (ACTIVITY.equals(eClass)) {
			// The activity metaclasses from here to OBJECT_FLOW each map one-to-one to an adapter,
			// with no extra conditions.
			return new EAActivityAdapter(context, element);
		} else if (ACTIVITY_FINAL_NODE.equals(eClass)) {
			return new EAActivityFinalNodeAdapter(context, element);
		} else if (ACTIVITY_PARTITION.equals(eClass)) {
			return new EAActivityPartitionAdapter(context, element);
		} else if (CALL_BEHAVIOR_ACTION.equals(eClass)) {
			return new EAExtendedCallBehaviorActionAdapter(context, element);
		} else if (CONTROL_FLOW.equals(eClass)) {
			return new EAControlFlowAdapter(context, element);
		} else if (DECISION_NODE.equals(eClass)) {
			return new EADecisionNodeAdapter(context, element);
		} else if (FLOW_FINAL_NODE.equals(eClass)) {
			return new EAFlowFinalNodeAdapter(context, element);
		} else if (FORK_NODE.equals(eClass)) {
			return new EAForkNodeAdapter(context, element);
		} else if (INITIAL_NODE.equals(eClass)) {
			return new EAInitialNodeAdapter(context, element);
		} else if (JOIN_NODE.equals(eClass)) {
			return new EAJoinNodeAdapter(context, element);
		} else if (MERGE_NODE.equals(eClass)) {
			return new EAMergeNodeAdapter(context, element);
		} else if (OBJECT_FLOW.equals(eClass)) {
			return new EAObjectFlowAdapter(context, element);
		} else if (GATE.equals(eClass)) {
			return new EAGateAdapter(context, element);
		} else if (INTERACTION.equals(eClass)) {
			return new EAExtendedInteractionAdapter(context, element);
		} else if (LIFELINE.equals(eClass)) {
			return new EALifelineAdapter(context, element);
		} else if (MESSAGE.equals(eClass)) {
			return new EAExtendedMessageAdapter(context, element);
		} else if (FINAL_STATE.equals(eClass)) {
			return new EAFinalStateAdapter(context, element);
		} else if (STATE.equals(eClass)) {
			return new EAStateAdapter(context, element);
		} else if (STATE_MACHINE.equals(eClass)) {
			return new EAStateMachineAdapter(context, element);
		} else if (PSEUDOSTATE.equals(eClass)) {
			// Pseudostates of every kind share one metaclass, so they all get the same adapter
			// here, whatever kind each one has.
			return new EAPseudostateAdapter(context, element);
		} else if (REGION.equals(eClass)) {
			return new EAExtendedRegionAdapter(context, element);
		} else if (SLOT.equals(eClass)) {
			return new EAExtendedSlotAdapter(context, element);
		} else if (TRANSITION.equals(eClass)) {
			return new EATransitionAdapter(context, element);
		} else if (TRIGGER.equals(eClass)) {
			return new EAExtendedTriggerAdapter(context, element);
		} else if (SIGNAL_EVENT.equals(eClass)) {
			return new EAExtendedSignalEventAdapter(context, element);
		} else if (CALL_EVENT.equals(eClass)) {
			return new EAExtendedCallEventAdapter(context, element);
		} else if (CHANGE_EVENT.equals(eClass)) {
			return new EAExtendedChangeEventAdapter(context, element);
		} else if (TIME_EVENT.equals(eClass)) {
			return new EAExtendedTimeEventAdapter(context, element);
		} else {
			throw new UnsupportedOperationException(
					"TODO: implement EAAdapter for: " + target);
		}
	}
}
