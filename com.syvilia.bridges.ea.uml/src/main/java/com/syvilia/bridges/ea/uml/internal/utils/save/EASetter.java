/*
 * Translates single changes on UML model elements into updates of the matching Enterprise
 * Architect data, acting as a dispatcher in front of the changer classes. The three public entry
 * points, set, addRefs and removeRef, pick a private handler by the metaclass that declares the
 * changed feature. Each handler then picks a changer call by feature, and often by the element's
 * concrete UML kind. A handler passes back the changer's string, or null when it handles nothing,
 * and the entry points treat null as success and any other string, or any Throwable, as a change
 * issue reported on the shared EAFactoryContext. Every entry point calls
 * SaveErrorHandler.promoteSaveIssues in a finally block, so issues are promoted after each change
 * whatever its outcome.
 */
package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.changers.AbstractChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ActivityChanger;
import com.syvilia.bridges.ea.uml.internal.changers.AttributeChanger;
import com.syvilia.bridges.ea.uml.internal.changers.CommentChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ConstraintChanger;
import com.syvilia.bridges.ea.uml.internal.changers.DeploymentChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ElementChanger;
import com.syvilia.bridges.ea.uml.internal.changers.InteractionChanger;
import com.syvilia.bridges.ea.uml.internal.changers.OperationChanger;
import com.syvilia.bridges.ea.uml.internal.changers.PackageChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ParameterChanger;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipChanger;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipConnectorChanger;
import com.syvilia.bridges.ea.uml.internal.changers.SlotChanger;
import com.syvilia.bridges.ea.uml.internal.changers.StateMachineChanger;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;

import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityGroup;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Actor;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ComponentRealization;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.JoinNode;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MultiplicityElement;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UseCase;
import org.eclipse.uml2.uml.Vertex;

/**
 * Sets the EnterpriseArchitect elements properties according to changes of
 * UML model elements.
 * 
 */
public final class EASetter {

	/**
	 * Sets an attribute of an EnterpriseArchitect element.
	 * 
	 * @param newValue
	 *            new attribute value
	 * @param element
	 *            changed UML element
	 * @param feature
	 *            feature to be changed
	 * @param ctx
	 *            factory context
	 * @return whether the change was applied without issues
	 */
	public static boolean set(Object newValue, Element element, EStructuralFeature feature, EAFactoryContext ctx) {
		// Stays null unless a handler returns a message. A feature whose declaring metaclass
		// matches no branch below, or that its handler ignores, therefore counts as applied, and
		// set returns true.
		String msg = null;
		// The branch is chosen by the metaclass that declares the feature, not by the element's
		// own class. Renaming a Port sends NamedElement::name, whose containing class is
		// NAMED_ELEMENT, so the call goes to setNamedElementAttribute and from there to
		// ElementChanger.setPortName. Each cast below relies on the element being an instance of
		// that declaring metaclass.
		EClass c = feature.getEContainingClass();
		try {			
			// Each test compares against a single EClass, so at most one branch can match and
			// their order does not change the result.
			if (UMLPackage.Literals.ASSOCIATION.equals(c)) {
				msg = setAssociationAttribute(ctx, newValue, feature, (Association) element);
			} else if (UMLPackage.Literals.TYPED_ELEMENT.equals(c)) {
				msg = setTypedElementAttribute(ctx, newValue, feature, (TypedElement) element);
			} else if (UMLPackage.Literals.CLASS.equals(c)) {
				msg = setClassAttribute(ctx, newValue, feature, (org.eclipse.uml2.uml.Class) element);
			} else if (UMLPackage.Literals.CLASSIFIER.equals(c)) {
				msg = setClassifierAttribute(ctx, newValue, feature, (Classifier) element);
			} else if (UMLPackage.Literals.COMMENT.equals(c)) {
				msg = setCommentAttribute(ctx, newValue, feature, (Comment) element);
			} else if (UMLPackage.Literals.CONSTRAINT.equals(c)) {
				msg = setConstraintAttribute(ctx, newValue, feature, (Constraint) element);
			} else if (UMLPackage.Literals.COMPONENT.equals(c)) {
				msg = setComponentAttribute(ctx, newValue, feature, (Component) element);
			} else if (UMLPackage.Literals.COMPONENT_REALIZATION.equals(c)) {
				msg = setComponentRealizationAttribute(ctx, newValue, feature, (ComponentRealization) element);
			} else if (UMLPackage.Literals.DEPENDENCY.equals(c)) {
				msg = setDependencyAttribute(ctx, newValue, feature, (Dependency) element);
			} else if (UMLPackage.Literals.INFORMATION_FLOW.equals(c)) {
				msg = setInformationFlowAttribute(ctx, newValue, feature, (InformationFlow) element);
			} else if (UMLPackage.Literals.ACTIVITY_EDGE.equals(c)) {
				msg = setActivityEdgeAttribute(ctx, newValue, feature, (ActivityEdge) element);
			} else if (UMLPackage.Literals.OBJECT_FLOW.equals(c)) {
				msg = setObjectFlowAttribute(ctx, newValue, feature, (ObjectFlow) element);
			} else if (UMLPackage.Literals.FEATURE.equals(c)) {
				msg = setFeatureAttribute(ctx, newValue, feature, (Feature) element);
			} else if (UMLPackage.Literals.GENERALIZATION.equals(c)) {
				msg = setGeneralizationAttribute(ctx, newValue, feature, (Generalization) element);
			} else if (UMLPackage.Literals.INTERFACE_REALIZATION.equals(c)) {
				msg = setInterfaceRealizationAttribute(ctx, newValue, feature, (InterfaceRealization) element);
			} else if (UMLPackage.Literals.INSTANCE_SPECIFICATION.equals(c)) {
				msg = setInstanceSpecificationAttribute(ctx, newValue, feature, (InstanceSpecification) element);
			} else if (UMLPackage.Literals.SLOT.equals(c)) {
				msg = setSlotAttribute(ctx, newValue, feature, (Slot) element);
			} else if (UMLPackage.Literals.OPAQUE_EXPRESSION.equals(c)) {
				msg = setOpaqueExpressionAttribute(ctx, newValue, feature, (OpaqueExpression) element);
			} else if (UMLPackage.Literals.MULTIPLICITY_ELEMENT.equals(c)) {
				msg = setMultiplicityElementAttribute(ctx, newValue, feature, (MultiplicityElement) element);
			} else if (UMLPackage.Literals.NAMED_ELEMENT.equals(c)) {
				msg = setNamedElementAttribute(ctx, newValue, feature, (NamedElement) element);
			} else if (UMLPackage.Literals.OPERATION.equals(c)) {
				msg = setOperationAttribute(ctx, newValue, feature, (Operation) element);
			} else if (UMLPackage.Literals.PACKAGE.equals(c)) {
				msg = setPackageAttribute(ctx, newValue, feature, (org.eclipse.uml2.uml.Package) element);
			} else if (UMLPackage.Literals.PARAMETER.equals(c)) {
				msg = setParameterAttribute(ctx, newValue, feature, (Parameter) element);
			} else if (UMLPackage.Literals.PORT.equals(c)) {
				msg = setPortAttribute(ctx, newValue, feature, (Port) element);
			} else if (UMLPackage.Literals.PROPERTY.equals(c)) {
				msg = setPropertyAttribute(ctx, newValue, feature, (Property) element);
			} else if (UMLPackage.Literals.RECEPTION.equals(c)) {
				msg = setReceptionAttribute(ctx, newValue, feature, (Reception) element);
			} else if (UMLPackage.Literals.REDEFINABLE_ELEMENT.equals(c)) {
				msg = setRedefinableElementAttribute(ctx, newValue, feature, (RedefinableElement) element);
			} else if (UMLPackage.Literals.STRUCTURAL_FEATURE.equals(c)) {
				msg = setStructuralFeatureAttribute(ctx, newValue, feature, (StructuralFeature) element);
			} else if (UMLPackage.Literals.BEHAVIORAL_FEATURE.equals(c)) {
				msg = setBehavioralFeatureAttribute(ctx, newValue, feature, (BehavioralFeature) element);
			} else if (UMLPackage.Literals.OPAQUE_BEHAVIOR.equals(c)) {
				msg = setOpaqueBehaviorAttribute(ctx, newValue, feature, (OpaqueBehavior) element);
			} else if (UMLPackage.Literals.BEHAVIORED_CLASSIFIER.equals(c)) {
				msg = setBehavioredClassifierAttribute(ctx, newValue, feature, (BehavioredClassifier) element);
			} else if (UMLPackage.Literals.BEHAVIOR.equals(c)) {
				msg = setBehaviorAttribute(ctx, newValue, feature, (Behavior) element);
			} else if (UMLPackage.Literals.CONNECTOR_END.equals(c)) {
				msg = setConnectorEndAttribute(ctx, newValue, feature, (ConnectorEnd) element);
			} else if (UMLPackage.Literals.PACKAGE_IMPORT.equals(c)) {
				msg = setPackageImportAttribute(ctx, newValue, feature, (PackageImport) element);
			} else if (UMLPackage.Literals.ELEMENT_IMPORT.equals(c)) {
				msg = setElementImportAttribute(ctx, newValue, feature, (ElementImport) element);
			} else if (UMLPackage.Literals.PACKAGE_MERGE.equals(c)) {
				msg = setPackageMergeAttribute(ctx, newValue, feature, (PackageMerge) element);
			} else if (UMLPackage.Literals.ACTIVITY.equals(c)) {
				msg = setActivityAttribute(ctx, newValue, feature, (Activity) element);
			} else if (UMLPackage.Literals.ACTIVITY_PARTITION.equals(c)) {
				msg = setActivityPartition(ctx, newValue, feature, (ActivityPartition) element);
			} else if (UMLPackage.Literals.JOIN_NODE.equals(c)) {
				msg = setJoinNodeAttribute(ctx, newValue, feature, (JoinNode) element);
			} else if (UMLPackage.Literals.MESSAGE.equals(c)) {
				msg = setMessageAttribute(ctx, newValue, feature, (Message) element);
			} else if (UMLPackage.Literals.PSEUDOSTATE.equals(c)) {
				msg = setPseudostateAttribute(ctx, newValue, feature, (Pseudostate) element);
			} else if (UMLPackage.Literals.TRANSITION.equals(c)) {
				msg = setTransitionAttribute(ctx, newValue, feature, (Transition) element);
			} else if (UMLPackage.Literals.TRIGGER.equals(c)) {
				msg = setTriggerAttribute(ctx, newValue, feature, (Trigger) element);
			} else if (UMLPackage.Literals.ARTIFACT.equals(c)) {
				msg = setArtifactAttribute(ctx, newValue, feature, (Artifact) element);
			}
			// A null message covers both a successful change and a feature that no handler acts
			// on.
			if (msg == null) {
				return true;
			} else {
				// For a Property rename whose changer returns "x", the text becomes "Failed to set
				// Property.name with message: x". It is reported with a null throwable and the
				// flag true, then also printed to standard error.
				msg = "Failed to set " + element.eClass().getName() + "." + feature.getName() + " with message: " + msg;
				SaveErrorHandler.reportChangeIssue(null, element, feature, true, msg, ctx);
				System.err.println("EASetter.set() " + msg + "\n"
						+ "This should be avoided -> try to catch and report this error where it was caused!");
				return false;
			}			
		} catch (Throwable t) {
			// catch everything the changers throw, including JVM errors
			msg = "Failed to set " + element.eClass().getName() + "." + feature.getName() + " to: " + newValue;
			SaveErrorHandler.reportChangeIssue(t, element, feature, true, msg, ctx);
			// After printing, control leaves the catch, runs the finally block and reaches the
			// final return false.
			ErrorHandler.printUncaughtError(t);
		} finally {
			// Runs on every path, including the early return true. Issues recorded by handlers
			// that still return null, such as the classifier behavior notice, are promoted here
			// too.
			SaveErrorHandler.promoteSaveIssues(ctx);
		}
		// Only reached after a Throwable was caught, since both message outcomes return inside the
		// try.
		return false;
	}

	/**
	 * Applies additions to reference features. Handlers that set a single target get only the
	 * first added object, while the use case, comment and constraint handlers get the whole list.
	 * Adding [a, b] to Dependency.client passes only a, whereas adding them to
	 * Constraint.constrainedElement adds both. Returns true when no handler reports a message,
	 * with the same reporting and promotion as set.
	 */
	public static boolean addRefs(EObject element, EStructuralFeature feature, List<EObject> newValues, EAFactoryContext ctx) {
		EClass c = feature.getEContainingClass();
		String msg = null;
		try {
			// An empty list yields null, which single-valued handlers then receive as the new
			// target.
			EObject newValue = newValues.isEmpty() ? null : newValues.get(0);
			if (UMLPackage.Literals.BEHAVIORAL_FEATURE.equals(c)) {
				msg = setBehavioralFeatureAttribute(ctx, newValue, feature, (BehavioralFeature) element);
			} else if (UMLPackage.Literals.DEPENDENCY.equals(c)) {
				msg = setDependencyAttribute(ctx, newValue, feature, ((Dependency) element));
			} else if (UMLPackage.Literals.INFORMATION_FLOW.equals(c)) {
				// The information flow handler ignores the value passed here and reads the flow's
				// current sources and targets itself.
				msg = setInformationFlowAttribute(ctx, newValue, feature, ((InformationFlow) element));
			} else if (UMLPackage.Literals.COMPONENT_REALIZATION.equals(c)) {
				msg = setComponentRealizationAttribute(ctx, newValue, feature, ((ComponentRealization) element));
			} else if (UMLPackage.Literals.USE_CASE.equals(c)) {
				// The use case handler takes the list as a plain Object and does nothing with it,
				// so this branch always succeeds.
				msg = addUseCaseRef(ctx, newValues, feature, (UseCase) element);
			} else if (UMLPackage.Literals.COMMENT.equals(c)) {
				msg = addCommentRef(ctx, newValues, feature, (Comment) element);
			} else if (UMLPackage.Literals.INSTANCE_SPECIFICATION.equals(c)) {
				// Unlike the INSTANCE_SPECIFICATION branch in set, which handles specification and
				// slots, this path only reacts to the classifier feature.
				msg = setInstanceSpecificationRef(ctx, newValue, feature, (InstanceSpecification) element);
			} else if (UMLPackage.Literals.CONSTRAINT.equals(c)) {
				msg = addConstraintRef(ctx, newValues, feature, (Constraint) element);
			} else if (UMLPackage.Literals.OPERATION.equals(c)) {
				// Operation and Property reference additions reuse the attribute handlers from
				// set, fed with the first added object.
				msg = setOperationAttribute(ctx, newValue, feature, (Operation) element);
			} else if (UMLPackage.Literals.PROPERTY.equals(c)) {
				msg = setPropertyAttribute(ctx, newValue, feature, (Property) element);
			}
			if (msg == null) {
				return true;
			} else {
				// The prefix "Failed to set reference" separates these reports from plain
				// attribute failures, for example "Failed to set reference Dependency.supplier
				// with message: x".
				msg = "Failed to set reference " + element.eClass().getName() + "." + feature.getName() + " with message: " + msg;
				SaveErrorHandler.reportChangeIssue(null, element, feature, true, msg, ctx);
				System.err.println("EASetter.setRefs() " + msg + "\n"
						+ "This should be avoided -> try to catch and report this error where it was caused!");
				return false;
			}
		} catch (Throwable t) {
			// The whole list of added objects is rendered into the message, not just the first one
			// that was passed on.
			msg = "Failed to set reference " + element.eClass().getName() + "." + feature.getName() + " to: " + newValues;
			SaveErrorHandler.reportChangeIssue(t, element, feature, true, msg, ctx);
			ErrorHandler.printUncaughtError(t);
		} finally {
			SaveErrorHandler.promoteSaveIssues(ctx);
		}
		return false;
	}

	/**
	 * Applies removals from reference features and returns nothing, so callers learn of failures
	 * only through the reported issues. Several branches reuse setter handlers: the information
	 * flow, operation and property handlers receive the removed value in place of a new one, while
	 * the instance specification and opaque behavior handlers receive null.
	 */
	public static void removeRef(EObject element, EStructuralFeature feature, Object oldValue, EAFactoryContext ctx) {
		String msg = null;
		try {
			EClass c = feature.getEContainingClass();			
			if (UMLPackage.Literals.BEHAVIORAL_FEATURE.equals(c)) {
				msg = removeBehavioralFeatureRef(ctx, oldValue, feature, (BehavioralFeature) element);
			} else if (UMLPackage.Literals.DEPENDENCY.equals(c)) {
				msg = removeDependencyRef(ctx, oldValue, feature, (Dependency) element);
			} else if (UMLPackage.Literals.INFORMATION_FLOW.equals(c)) {
				// The information flow handler rebuilds source and target from the flow's
				// remaining entries, so the removed value passed here does not decide what is
				// written.
				msg = setInformationFlowAttribute(ctx, oldValue, feature, (InformationFlow) element);
			} else if (UMLPackage.Literals.USE_CASE.equals(c)) {
				msg = removeUseCaseRef(ctx, oldValue, feature, (UseCase) element);
			} else if (UMLPackage.Literals.COMMENT.equals(c)) {
				msg = removeCommentRef(ctx, oldValue, feature, (Comment) element);
			} else if (UMLPackage.Literals.INSTANCE_SPECIFICATION.equals(c)) {
				// Passing null asks the changer to clear the instance specification's classifier.
				msg = setInstanceSpecificationRef(ctx, null, feature, (InstanceSpecification) element);
			} else if (UMLPackage.Literals.OPAQUE_BEHAVIOR.equals(c)) {
				// The opaque behavior handler ignores the value and rewrites from the behavior's
				// specification, so null is enough here.
				msg = setOpaqueBehaviorAttribute(ctx, null, feature, (OpaqueBehavior) element);
			} else if (UMLPackage.Literals.CONSTRAINT.equals(c)) {
				msg = removeConstraintRef(ctx, oldValue, feature, (Constraint) element);
			} else if (UMLPackage.Literals.OPERATION.equals(c)) {
				msg = setOperationAttribute(ctx, oldValue, feature, (Operation) element);
			} else if (UMLPackage.Literals.PROPERTY.equals(c)) {
				msg = setPropertyAttribute(ctx, oldValue, feature, (Property) element);
			}
			if (msg == null) {
				return;
			} else {
				// Unlike set and addRefs, this path prints to standard error before reporting the
				// issue; both still happen before the finally block promotes it.
				msg = "Failed to remove reference " + element.eClass().getName() + "." + feature.getName()
						+ " with message: " + msg;
				System.err.println("EASetter.removeRef() " + msg + "\n"
						+ "This should be avoided -> try to catch and report this error where it was caused!");
				SaveErrorHandler.reportChangeIssue(null, element, feature, true, msg, ctx);
			}
		} catch (Throwable t) {
			// catch everything the changers throw, including JVM errors
			msg = "Failed to remove reference " + element.eClass().getName() + "." + feature.getName() + ": "
					+ oldValue;
			SaveErrorHandler.reportChangeIssue(t, element, feature, true, msg, ctx);
			ErrorHandler.printUncaughtError(t);
		} finally {
			SaveErrorHandler.promoteSaveIssues(ctx);
		}
	}

	/**
	 * Routes name and visibility changes to the changer that owns the element's kind. Branch order
	 * matters where UML types overlap. Port is a Property, so its test has to stay above the
	 * Property test, or port renames would reach the attribute changers. Returns null for any
	 * other feature or for kinds no branch lists.
	 */
	private static String setNamedElementAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			NamedElement element) {
		if (UMLPackage.Literals.NAMED_ELEMENT__NAME.equals(feature)) {
			// Packages are tested first and renamed through the package changer.
			if (element instanceof org.eclipse.uml2.uml.Package) {
				return PackageChanger.setElementPackageName(ctx, (org.eclipse.uml2.uml.Package) element, newValue);
			} else if (element instanceof org.eclipse.uml2.uml.Class || element instanceof DataType
					|| element instanceof Interface || element instanceof Signal
					|| element instanceof Actor || element instanceof Artifact
					|| element instanceof ActivityNode
					|| element instanceof ActivityGroup
					|| element instanceof InstanceSpecification
					|| element instanceof Lifeline || element instanceof UseCase
					|| element instanceof Vertex || element instanceof Trigger) {
				// This group covers kinds renamed as whole elements through a single changer call.
				return ElementChanger.setElementName(ctx, element, newValue);
			} else if (element instanceof Port) {
				return ElementChanger.setPortName(ctx, (Port) element, newValue);
			} else if (element instanceof Operation || element instanceof Reception) {
				return OperationChanger.setOperationName(ctx, element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterName(ctx, (Parameter) element, newValue);
			} else if (element instanceof EnumerationLiteral) {
				return AttributeChanger.setAttributeName(ctx, element, newValue);
			} else if (element instanceof Association || element instanceof Connector || element instanceof Message
					|| element instanceof Transition || element instanceof ActivityEdge
					|| element instanceof InformationFlow || element instanceof Dependency) {
				// Relationship-like kinds are renamed through the connector name setter rather
				// than the element one.
				return RelationshipChanger.setConnectorName(ctx, element, newValue);
			} else if (element instanceof Property) {
				// A plain Property may be stored either as an element or as an attribute, as
				// EAFactoryHelper decides. An attribute that is also an association end is renamed
				// as an end of that association. Any other type breaks out and the method returns
				// null.
				switch (EAFactoryHelper.getEAElementType(element)) {
				case ELEMENT:
					return ElementChanger.setElementName(ctx, element, newValue);
				case ATTRIBUTE:
					if (((Property) element).getAssociation() != null) {
						return RelationshipChanger.setAssociationEndName(ctx, (Property) element, newValue);
					}
					return AttributeChanger.setAttributeName(ctx, element, newValue);
				default:
					break;
				}
			} else if (element instanceof Region) {
				// The region rename's result is not returned, so this branch ends in the final
				// return null whatever the changer does.
				StateMachineChanger.setRegionName(ctx, (Region) element, newValue);
			}
		} else if (UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY.equals(feature)) {
			// Package visibility is answered before the Classifier test, so package visibility
			// changes never reach a changer.
			if(element instanceof org.eclipse.uml2.uml.Package) {
				// visibility of packages is ignored
				return null;
			}
			// Classifier here spans every classifier kind, including associations and behaviors,
			// so all of them share the element visibility setter.
			if (element instanceof Classifier || element instanceof InstanceSpecification
					|| element instanceof ActivityGroup) {
				return ElementChanger.setElementVisibility(ctx, element, newValue);
			} else if (element instanceof Port) {
				return ElementChanger.setPortVisibility(ctx, (Port) element, newValue);
			} else if (element instanceof EnumerationLiteral || element instanceof Property) {
				return AttributeChanger.setAttributeVisibility(ctx, element, newValue);
			} else if (element instanceof Operation || element instanceof Reception) {
				return OperationChanger.setOperationVisibility(ctx, element, newValue);
			}
		}
		// Reached for features other than name and visibility, and for element kinds no branch
		// above lists.
		return null;
	}

	/**
	 * Handles only the classifier feature. In removeRef the value arrives as null.
	 */
	private static String setInstanceSpecificationRef(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			InstanceSpecification element) {
		if (UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER.equals(feature)) {
			return ElementChanger.setInstanceSpecificationType(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Type changes are routed by kind; Port is checked before Property because every Port is also
	 * a Property.
	 */
	private static String setTypedElementAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			TypedElement element) {
		if (UMLPackage.Literals.TYPED_ELEMENT__TYPE.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortType(ctx, (Port) element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterType(ctx, (Parameter) element, newValue);
			} else if (element instanceof Property) {
				// As for names, the stored form of the property decides between the element,
				// association end and attribute setters; other types fall to null.
				switch (EAFactoryHelper.getEAElementType(element)) {
				case ELEMENT:
					return ElementChanger.setElementType(ctx, element, newValue);
				case ATTRIBUTE:
					if (((Property) element).getAssociation() != null) {
						return RelationshipChanger.setAssociationEndType(ctx, (Property) element, newValue);
					}
					return AttributeChanger.setAttributeType(ctx, element, newValue);
				default:
					break;
				}
			}
		}
		return null;
	}

	/**
	 * The element is already typed as Class, so the instanceof test only filters out null.
	 */
	private static String setClassAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			org.eclipse.uml2.uml.Class element) {
		if (UMLPackage.Literals.CLASS__IS_ACTIVE.equals(feature)) {
			if (element instanceof org.eclipse.uml2.uml.Class) {
				return ElementChanger.setElementActive(ctx, element, newValue);
			}
		}
		return null;
	}

	private static String setComponentAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Component element) {
		if (UMLPackage.Literals.COMPONENT__IS_INDIRECTLY_INSTANTIATED.equals(feature)) {
			return ElementChanger.setElementIndirectlyInstantiated(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * As in setClassAttribute, the instanceof test only rejects null.
	 */
	private static String setClassifierAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Classifier element) {
		if (UMLPackage.Literals.CLASSIFIER__IS_ABSTRACT.equals(feature)) {
			if (element instanceof Classifier) {
				return ElementChanger.setElementAbstract(ctx, element, newValue);
			}
		}
		return null;
	}

	/**
	 * Only the URI of a package is forwarded; other package features return null.
	 */
	private static String setPackageAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			org.eclipse.uml2.uml.Package element) {
		if (UMLPackage.Literals.PACKAGE__URI.equals(feature)) {
			return PackageChanger.setPackageUri(ctx, (org.eclipse.uml2.uml.Package) element, newValue);
		}
		return null;
	}

	private static String setAssociationAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Association element) {
		if (UMLPackage.Literals.ASSOCIATION__IS_DERIVED.equals(feature)) {
			return RelationshipChanger.setAssociationDerived(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * The general classifier and the substitutable flag of a generalization go to separate
	 * relationship setters.
	 */
	private static String setGeneralizationAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Generalization element)
	{
		if (UMLPackage.Literals.GENERALIZATION__GENERAL.equals(feature)) {
			return RelationshipChanger.setGeneralizationGeneral(ctx, element, newValue);
		} else if (UMLPackage.Literals.GENERALIZATION__IS_SUBSTITUTABLE.equals(feature)) {
			return RelationshipChanger.setGeneralizationSubstitutable(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Client and supplier changes pass the value on unchanged; removeDependencyRef reaches the
	 * same setters with null.
	 */
	private static String setDependencyAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Dependency element) {
		if (UMLPackage.Literals.DEPENDENCY__CLIENT.equals(feature)) {
			return RelationshipChanger.setDependencyClient(ctx, element, newValue);
		} else if (UMLPackage.Literals.DEPENDENCY__SUPPLIER.equals(feature)) {
			return RelationshipChanger.setDependencySupplier(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * For source and target, newValue is ignored. Only the first current source or target is
	 * written, or null when the list is empty, so a flow with sources [s1, s2] is written with s1.
	 * Conveyed changes rewrite from the flow's own GUID with the flag false.
	 */
	private static String setInformationFlowAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			InformationFlow element) {
		if (UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_SOURCE.equals(feature)) {
			NamedElement source = element.getInformationSources().isEmpty() ? null : element.getInformationSources()
					.get(0);
			return RelationshipChanger.setInformationFlowSource(ctx, element, source);
		} else if (UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_TARGET.equals(feature)) {
			NamedElement target = element.getInformationTargets().isEmpty() ? null : element.getInformationTargets()
					.get(0);
			return RelationshipChanger.setInformationFlowTarget(ctx, element, target);
		} else if (UMLPackage.Literals.INFORMATION_FLOW__CONVEYED.equals(feature)) {
			return RelationshipChanger.setInformationFlowConveyed(ctx, element, ctx.getGuidForElement(element), false);
		}
		return null;
	}

	/**
	 * Source, target, guard and weight of an activity edge each map to their own relationship
	 * setter.
	 */
	private static String setActivityEdgeAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			ActivityEdge element) {
		if (UMLPackage.Literals.ACTIVITY_EDGE__SOURCE.equals(feature)) {
			return RelationshipChanger.setActivityEdgeSource(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY_EDGE__TARGET.equals(feature)) {
			return RelationshipChanger.setActivityEdgeTarget(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY_EDGE__GUARD.equals(feature)) {
			return RelationshipChanger.setActivityEdgeGuard(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY_EDGE__WEIGHT.equals(feature)) {
			return RelationshipChanger.setActivityEdgeWeight(ctx, element, newValue);
		}
		return null;
	}

	private static String setObjectFlowAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			ObjectFlow element) {
		if (UMLPackage.Literals.OBJECT_FLOW__IS_MULTICAST.equals(feature)) {
			return RelationshipChanger.setObjectFlowMulticast(ctx, element, newValue);
		} else if (UMLPackage.Literals.OBJECT_FLOW__IS_MULTIRECEIVE.equals(feature)) {
			return RelationshipChanger.setObjectFlowMultireceive(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * InterfaceRealization specializes Dependency in UML2, so a changed contract is written
	 * through the dependency supplier setter.
	 */
	private static String setInterfaceRealizationAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, InterfaceRealization element) {
		if (UMLPackage.Literals.INTERFACE_REALIZATION__CONTRACT.equals(feature)) {
			return RelationshipChanger.setDependencySupplier(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * The send and receive events of a message map to their own relationship setters.
	 */
	private static String setMessageAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Message element) {
		if (UMLPackage.Literals.MESSAGE__SEND_EVENT.equals(feature)) {
			return RelationshipChanger.setMessageSend(ctx, element, newValue);
		} else if (UMLPackage.Literals.MESSAGE__RECEIVE_EVENT.equals(feature)) {
			return RelationshipChanger.setMessageReceive(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Both changer calls' results are dropped and the method always returns null, so only
	 * exceptions from them reach the entry points as failures.
	 */
	private static String setConnectorEndAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			ConnectorEnd element) {
		if (UMLPackage.Literals.CONNECTOR_END__ROLE.equals(feature)) {
			RelationshipConnectorChanger.setConnectorEndRole(ctx, element, newValue);
		} else if (UMLPackage.Literals.CONNECTOR_END__PART_WITH_PORT.equals(feature)) {
			RelationshipConnectorChanger.setConnectorEndPartWithPort(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Multiplicity flags and bounds are routed by kind, with Port again tested before Property.
	 */
	private static String setMultiplicityElementAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, MultiplicityElement element) {
		if (UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_ORDERED.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortOrdered(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyOrdered(ctx, (Property) element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterOrdered(ctx, (Parameter) element, newValue);
			} else if (element instanceof ConnectorEnd) {
				return RelationshipChanger.setConnectorEndOrdered(ctx, (ConnectorEnd) element, newValue);
			}

		} else if (UMLPackage.Literals.MULTIPLICITY_ELEMENT__IS_UNIQUE.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortUnique(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyUnique(ctx, (Property) element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterUnique(ctx, (Parameter) element, newValue);
			}
		} else if (UMLPackage.Literals.MULTIPLICITY_ELEMENT__LOWER.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortLower(ctx, (Port) element, newValue);
			} else if (element instanceof Property && ((Property) element).getAssociation() != null) {
				return RelationshipChanger.setAssociationEndCardinality(ctx, (Property) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyLower(ctx, (Property) element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterLower(ctx, (Parameter) element, newValue);
			} else if (element instanceof ConnectorEnd) {
				return RelationshipChanger.setConnectorEndCardinality(ctx, (ConnectorEnd) element, newValue);
			}

		} else if (UMLPackage.Literals.MULTIPLICITY_ELEMENT__UPPER.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortUpper(ctx, (Port) element, newValue);
			} else if (element instanceof Property && ((Property) element).getAssociation() != null) {
				return RelationshipChanger.setAssociationEndCardinality(ctx, (Property) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyUpper(ctx, (Property) element, newValue);
			} else if (element instanceof Parameter) {
				return ParameterChanger.setParameterUpper(ctx, (Parameter) element, newValue);
			} else if (element instanceof ConnectorEnd) {
				return RelationshipChanger.setConnectorEndCardinality(ctx, (ConnectorEnd) element, newValue);
			}

		}
		return null;
	}

	/**
	 * Only the comment body is forwarded; annotated elements are handled by addCommentRef and
	 * removeCommentRef.
	 */
	private static String setCommentAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Comment element) {
		if (UMLPackage.Literals.COMMENT__BODY.equals(feature)) {
			return CommentChanger.setComment(ctx, (Comment) element, newValue);
		}
		return null;
	}

	/**
	 * In set, constrained element and specification changes pass newValue through. Additions and
	 * removals of constrained elements arrive separately through addConstraintRef and
	 * removeConstraintRef.
	 */
	private static String setConstraintAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Constraint element) {
		if (UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT.equals(feature)) {
			return ConstraintChanger.setConstrainedElements(ctx, element, newValue);
		} else if (UMLPackage.Literals.CONSTRAINT__SPECIFICATION.equals(feature)) {
			return ConstraintChanger.setConstraint(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Static changes are routed by kind. Operations and receptions share one operation setter, and
	 * other features return null.
	 */
	private static String setFeatureAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Feature element) {
		if (UMLPackage.Literals.FEATURE__IS_STATIC.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortStatic(ctx, (Port) element, newValue);
			}
			if (element instanceof Property) {
				return AttributeChanger.setPropertyStatic(ctx, (Property) element, newValue);
			}
			if (element instanceof Operation) {
				return OperationChanger.setOperationStatic(ctx, element, newValue);
			} else if (element instanceof Reception) {
				return OperationChanger.setOperationStatic(ctx, element, newValue);
			}
		}
		return null;
	}

	/**
	 * Query flag and return type pass the new value. In addRefs and removeRef this handler also
	 * receives the first added or the removed object as newValue.
	 */
	private static String setOperationAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Operation element) {
		if (UMLPackage.Literals.OPERATION__IS_QUERY.equals(feature)) {
			return OperationChanger.setOperationQuery(ctx, element, newValue);
		} else if (UMLPackage.Literals.OPERATION__TYPE.equals(feature)) {
			return OperationChanger.setOperationType(ctx, element, newValue);
		} else if (UMLPackage.Literals.OPERATION__REDEFINED_OPERATION.equals(feature)) {
			// Redefined operations are rewritten from the operation's own GUID, and the result is
			// not returned, so this branch always yields null.
			AbstractChanger.setRedefinedProperty(ctx, element, ctx.getGuidForElement(element), false);
		}
		return null;
	}

	/**
	 * Only the signal of a reception is forwarded.
	 */
	private static String setReceptionAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Reception element) {
		if (UMLPackage.Literals.RECEPTION__SIGNAL.equals(feature)) {
			return OperationChanger.setReceptionSignal(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * The realizing classifier is forwarded to the relationship changer; other features return
	 * null.
	 */
	private static String setComponentRealizationAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, ComponentRealization element) {
		if (UMLPackage.Literals.COMPONENT_REALIZATION__REALIZING_CLASSIFIER.equals(feature)) {
			return RelationshipChanger.setComponentRealizationClassifier(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Read-only changes are forwarded for ports and properties only; other structural features
	 * return null.
	 */
	private static String setStructuralFeatureAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, StructuralFeature element) {
		if (UMLPackage.Literals.STRUCTURAL_FEATURE__IS_READ_ONLY.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortReadOnly(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyReadOnly(ctx, (Property) element, newValue);
			}
		}
		return null;
	}

	/**
	 * Specification changes are only forwarded for enumeration literals. Slot list changes rewrite
	 * every slot of the instance through updateSlots, and their outcome never becomes a failure
	 * message.
	 */
	private static String setInstanceSpecificationAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, InstanceSpecification element) {
		if (UMLPackage.Literals.INSTANCE_SPECIFICATION__SPECIFICATION.equals(feature)) {
			if (element instanceof EnumerationLiteral) {
				return AttributeChanger.setEnumLiteralValue(ctx, (EnumerationLiteral) element, newValue);
			}
		} else if (UMLPackage.Literals.INSTANCE_SPECIFICATION__SLOT.equals(feature)) {
			SlotChanger.updateSlots(ctx, element);
		}
		return null;
	}

	/**
	 * Any change to a slot's values or defining feature re-syncs all slots of the owning instance.
	 * newValue is unused, and the method always returns null.
	 */
	private static String setSlotAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Slot element) {
		if (UMLPackage.Literals.SLOT__VALUE.equals(feature) || UMLPackage.Literals.SLOT__DEFINING_FEATURE.equals(feature)) {
			SlotChanger.updateSlots(ctx, element.getOwningInstance());
		}
		return null;
	}

	/**
	 * Body and language changes are forwarded only when the expression is owned by a Constraint,
	 * and the expression itself is passed rather than newValue. Both kinds of change therefore
	 * rewrite the whole constraint from the expression. Expressions owned by anything else are
	 * ignored.
	 */
	private static String setOpaqueExpressionAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			OpaqueExpression element) {
		if (UMLPackage.Literals.OPAQUE_EXPRESSION__BODY.equals(feature)
				|| UMLPackage.Literals.OPAQUE_EXPRESSION__LANGUAGE.equals(feature)) {
			if (element.eContainer() instanceof Constraint) {
				return ConstraintChanger.setConstraint(ctx, (Constraint) element.eContainer(), element);
			}
		}
		return null;
	}

	/**
	 * Direction and default value of a parameter map to separate parameter setters.
	 */
	private static String setParameterAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Parameter element) {
		if (UMLPackage.Literals.PARAMETER__DIRECTION.equals(feature)) {
			return ParameterChanger.setParameterDirection(ctx, (Parameter) element, newValue);
		} else if (UMLPackage.Literals.PARAMETER__DEFAULT.equals(feature)) {
			return ParameterChanger.setParameterDefault(ctx, (Parameter) element, newValue);
		}
		return null;
	}

	/**
	 * Service, behavior and conjugated flags of a port go to the matching ElementChanger setters.
	 */
	private static String setPortAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Port element) {
		if (UMLPackage.Literals.PORT__IS_SERVICE.equals(feature)) {
			return ElementChanger.setPortService(ctx, (Port) element, newValue);
		} else if (UMLPackage.Literals.PORT__IS_BEHAVIOR.equals(feature)) {
			return ElementChanger.setPortBehavior(ctx, (Port) element, newValue);
		} else if (UMLPackage.Literals.PORT__IS_CONJUGATED.equals(feature)) {
			return ElementChanger.setPortIsConjugated(ctx, (Port) element, newValue);
		}
		return null;
	}

	/**
	 * Property features are routed with Port tested before other properties. The element is typed
	 * as Property, so the second instanceof tests only filter out null.
	 */
	private static String setPropertyAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Property element) {
		if (UMLPackage.Literals.PROPERTY__IS_DERIVED.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortDerived(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyDerived(ctx, (Property) element, newValue);
			}
		} else if (UMLPackage.Literals.PROPERTY__AGGREGATION.equals(feature)) {
			if (element instanceof Port) {
				// Returning a message makes set report a failure and return false; aggregation is
				// never written for ports.
				return "Changing aggregation kinds of ports is not supported in EA";
			} else if (element.getAssociation() != null) {
				// Association ends pass no newValue to the changer, only the property itself.
				return RelationshipChanger.setAssociationEndAggregation(ctx, (Property) element);
			} else {
				return AttributeChanger.setPropertyAggregation(ctx, (Property) element, newValue);
			}
		} else if (UMLPackage.Literals.PROPERTY__DEFAULT.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortDefault(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyDefault(ctx, (Property) element, newValue);
			}
		} else if (UMLPackage.Literals.PROPERTY__IS_ID.equals(feature)) {
			if (element instanceof Port) {
				return ElementChanger.setPortIsId(ctx, (Port) element, newValue);
			} else if (element instanceof Property) {
				return AttributeChanger.setPropertyIsId(ctx, (Property) element, newValue);
			}
		} else if (UMLPackage.Literals.PROPERTY__ASSOCIATION.equals(feature)) {
			if (element instanceof Port) {
				// As with aggregation, a port's association reference is refused by returning a
				// message, which makes the change count as failed.
				return "Changing association reference of ports is not supported in EA";
			} else if (element instanceof Property) {
				return RelationshipChanger.setPropertyAssociation(ctx, (Property) element, newValue);
			}
		} else if (UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY.equals(feature)) {
			// When the property is an association end, the GUID of its association is used;
			// otherwise it is the property's own GUID. The result of the call is not returned.
			String guid = ctx.getGuidForElement(element.getAssociation() == null ? element : element.getAssociation());
			AbstractChanger.setRedefinedProperty(ctx, element, guid, false);
		} else if (UMLPackage.Literals.PROPERTY__SUBSETTED_PROPERTY.equals(feature)) {
			// Subsetted properties use the same GUID choice as redefined ones and also always
			// yield null here.
			String guid = ctx.getGuidForElement(element.getAssociation() == null ? element : element.getAssociation());
			AttributeChanger.setSubsettedProperty(ctx, element, guid, false);
		}
		return null;
	}

	/**
	 * Leaf flags are routed to the classifier, operation, reception, activity node or activity
	 * edge setter. Redefined elements are rewritten from the element's own GUID with the result
	 * dropped.
	 */
	private static String setRedefinableElementAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, RedefinableElement element) {
		if (UMLPackage.Literals.REDEFINABLE_ELEMENT__IS_LEAF.equals(feature)) {
			if (element instanceof Classifier) {
				return ElementChanger.setElementLeaf(ctx, (Classifier) element, newValue);
			} else if (element instanceof Operation) {
				return OperationChanger.setOperationLeaf(ctx, element, newValue);
			} else if (element instanceof Reception) {
				return OperationChanger.setOperationLeaf(ctx, element, newValue);
			} else if (element instanceof ActivityNode) {
				return ActivityChanger.setActivityNodeLeaf(ctx, (ActivityNode) element, newValue);
			} else if (element instanceof ActivityEdge) {
				return ActivityChanger.setActivityEdgeLeaf(ctx, (ActivityEdge) element, newValue);
			}
		} else if (UMLPackage.Literals.REDEFINABLE_ELEMENT__REDEFINED_ELEMENT.equals(feature)) {
			AbstractChanger.setRedefinedProperty(ctx, element, ctx.getGuidForElement(element), false);
		}
		return null;
	}

	/**
	 * When a Profile's import now points at the UML metamodel, as UMLProfileHelper decides, the
	 * import is deleted through EAEraser instead of rewritten. That path always returns null. All
	 * other imported package changes go to the relationship changer.
	 */
	private static String setPackageImportAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			PackageImport element) {
		if (UMLPackage.Literals.PACKAGE_IMPORT__IMPORTED_PACKAGE.equals(feature)) {
			if (element.getOwner() instanceof Profile && UMLProfileHelper.isUMLMetamodel(newValue)) {
				EAEraser.delete(element, ctx);
			} else {
				return RelationshipChanger.setPackageImportPackage(ctx, element, newValue);
			}
		}
		return null;
	}

	/**
	 * A changed imported element is written as a metaclass name on the import.
	 */
	private static String setElementImportAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			ElementImport element) {
		if (UMLPackage.Literals.ELEMENT_IMPORT__IMPORTED_ELEMENT.equals(feature)) {
			return ElementChanger.setMetaclassName(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Only the merged package of a package merge is forwarded.
	 */
	private static String setPackageMergeAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			PackageMerge element) {
		if (UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE.equals(feature)) {
			return RelationshipChanger.setPackageMergePackage(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * The read-only and single execution flags of an activity each have their own setter.
	 */
	private static String setActivityAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Activity element) {
		if (UMLPackage.Literals.ACTIVITY__IS_READ_ONLY.equals(feature)) {
			return ActivityChanger.setActivityReadOnly(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY__IS_SINGLE_EXECUTION.equals(feature)) {
			return ActivityChanger.setActivitySingleExecution(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Dimension, external flag and the represented element of a partition are forwarded; other
	 * features return null.
	 */
	private static String setActivityPartition(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			ActivityPartition element) {
		if (UMLPackage.Literals.ACTIVITY_PARTITION__IS_DIMENSION.equals(feature)) {
			return ActivityChanger.setActivityPartitionDimension(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY_PARTITION__IS_EXTERNAL.equals(feature)) {
			return ActivityChanger.setActivityPartitionExternal(ctx, element, newValue);
		} else if (UMLPackage.Literals.ACTIVITY_PARTITION__REPRESENTS.equals(feature)) {
			return ActivityChanger.setRepresents(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Only the join specification of a join node is forwarded.
	 */
	private static String setJoinNodeAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			JoinNode element) {
		if (UMLPackage.Literals.JOIN_NODE__JOIN_SPEC.equals(feature)) {
			return ActivityChanger.setJoinNodeJoinSpec(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Only the artifact's file name is forwarded to the deployment changer.
	 */
	private static String setArtifactAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Artifact element) {
		if (UMLPackage.Literals.ARTIFACT__FILE_NAME.equals(feature)) {
			return DeploymentChanger.setArtifactFileName(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Always returns null, so added use case subjects count as applied without any change.
	 */
	private static String addUseCaseRef(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			UseCase element) {
		if (UMLPackage.Literals.USE_CASE__SUBJECT.equals(feature)) {
			// subjects of use cases are not handled
		}
		return null;
	}

	/**
	 * Like addUseCaseRef, removals of subjects succeed without any change.
	 */
	private static String removeUseCaseRef(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			UseCase element) {
		if (UMLPackage.Literals.USE_CASE__SUBJECT.equals(feature)) {
			// subjects of use cases are not handled
		}
		return null;
	}

	/**
	 * Receives the full list of added elements, not only the first one, and always returns null.
	 */
	private static String addCommentRef(EAFactoryContext ctx, List<EObject> newValue, EStructuralFeature feature,
			Comment element) {
		if (UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT.equals(feature)) {
			CommentChanger.addAnnotatedElements(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Removes one annotated element per call; the parameter named newValue holds the removed
	 * element.
	 */
	private static String removeCommentRef(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Comment element) {
		if (UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT.equals(feature)) {
			CommentChanger.removeAnnotatedElement(ctx, element, newValue);
		}
		return null;
	}

	private static String addConstraintRef(EAFactoryContext ctx, List<EObject> newValues, EStructuralFeature feature,
			Constraint element) {
		if (UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT.equals(feature)) {
			// addRefs passes its full list of added elements; each is added on its own.
			for (EObject newValue : newValues)
				ConstraintChanger.addConstrainedElement(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Removes one constrained element per call and always returns null, so only exceptions count
	 * as failures.
	 */
	private static String removeConstraintRef(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Constraint element) {
		if (UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT.equals(feature)) {
			ConstraintChanger.removeConstrainedElement(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Interactions update their specification directly. An opaque behavior whose new specification
	 * is a BehavioralFeature instead updates the behavior stored on that feature. Any other
	 * combination returns null.
	 */
	private static String setBehaviorAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Behavior element) {
		if (UMLPackage.Literals.BEHAVIOR__SPECIFICATION.equals(feature)) {
			if (element instanceof Interaction) {
				return InteractionChanger.setInteractionSpecification(ctx, element, newValue);
			}
			else if(element instanceof OpaqueBehavior && newValue instanceof BehavioralFeature) {
				return OperationChanger.updateOperationBehavior(ctx, (BehavioralFeature) newValue);
			}
		}
		return null;
	}

	/**
	 * Changing the classifier behavior is reported directly as an issue but returns null. set
	 * therefore returns true while the issue still gets promoted in its finally block.
	 */
	private static String setBehavioredClassifierAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, BehavioredClassifier element) {
		if (UMLPackage.Literals.BEHAVIORED_CLASSIFIER__CLASSIFIER_BEHAVIOR.equals(feature)) {
			String msg = "The classifier behavior cannot be changed explicitly in EA models. It is implicitly defined by the single owned behavior without a specification.";
			SaveErrorHandler.reportChangeIssue(null, element, feature, true, msg, ctx);
		}
		return null;
	}

	/**
	 * Body or language changes are applied only when the behavior has a specification, by
	 * rewriting the behavior of that feature. Behaviors without one are ignored, and newValue is
	 * never used, which is why removeRef can pass null.
	 */
	private static String setOpaqueBehaviorAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			OpaqueBehavior element) {
		if (UMLPackage.Literals.OPAQUE_BEHAVIOR__BODY.equals(feature) && element.getSpecification() != null) {			
			return OperationChanger.updateOperationBehavior(ctx, element.getSpecification());			
		}
		else if (UMLPackage.Literals.OPAQUE_BEHAVIOR__LANGUAGE.equals(feature) && element.getSpecification() != null) {			
			return OperationChanger.updateOperationBehavior(ctx, element.getSpecification());			
		}				
		return null;
	}

	/**
	 * Abstract and concurrency changes pass newValue through. A change to the methods list
	 * rewrites the behavior of the feature itself, so the value added in addRefs is not used for
	 * it.
	 */
	private static String setBehavioralFeatureAttribute(EAFactoryContext ctx, Object newValue,
			EStructuralFeature feature, BehavioralFeature element) {
		if (UMLPackage.Literals.BEHAVIORAL_FEATURE__IS_ABSTRACT.equals(feature)) {
			return OperationChanger.setOperationAbstract(ctx, element, newValue);
		} else if (UMLPackage.Literals.BEHAVIORAL_FEATURE__CONCURRENCY.equals(feature)) {
			return OperationChanger.setOperationConcurrency(ctx, element, newValue);
		} else if (UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD.equals(feature)) {
			return OperationChanger.updateOperationBehavior(ctx, (BehavioralFeature) element);
		}
		return null;
	}

	/**
	 * Only removals of Behavior values from the method list are acted on; other removed values
	 * return null without a call.
	 */
	private static String removeBehavioralFeatureRef(EAFactoryContext ctx, Object oldValue, EStructuralFeature feature,
			BehavioralFeature element) {
		if (UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD.equals(feature)) {
			if (oldValue instanceof Behavior) {
				OperationChanger.removeOperationBehavior(ctx, element, (Behavior) oldValue);
			}
		}
		return null;
	}

	/**
	 * Clears the client or supplier by passing null, whatever value was removed.
	 */
	private static String removeDependencyRef(EAFactoryContext ctx, Object oldValue, EStructuralFeature feature,
			Dependency element) {
		if (UMLPackage.Literals.DEPENDENCY__CLIENT.equals(feature)) {
			return RelationshipChanger.setDependencyClient(ctx, element, null);
		} else if (UMLPackage.Literals.DEPENDENCY__SUPPLIER.equals(feature)) {
			return RelationshipChanger.setDependencySupplier(ctx, element, null);
		}
		return null;
	}

	/**
	 * A kind that EAFactoryHelper cannot convert raises InEANotSupportedException. set catches
	 * that as a Throwable, reports it with the exception and returns false. Values that are not a
	 * PseudostateKind skip the check and go straight to the changer.
	 */
	private static String setPseudostateAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Pseudostate element) {
		if (UMLPackage.Literals.PSEUDOSTATE__KIND.equals(feature)) {
			if (newValue instanceof PseudostateKind
					&& EAFactoryHelper.convertPseudostateKind((PseudostateKind) newValue) == null) {
				throw new InEANotSupportedException("Pseudostate kind '" + newValue + "' is not supported in EA");
			}
			return StateMachineChanger.setPseudostateKind(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Kind, source and target of a transition each go to the state machine changer.
	 */
	private static String setTransitionAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Transition element) {
		if (UMLPackage.Literals.TRANSITION__KIND.equals(feature)) {
			return StateMachineChanger.setTransitionKind(ctx, element, newValue);
		} else if (UMLPackage.Literals.TRANSITION__SOURCE.equals(feature)) {
			return StateMachineChanger.setTransitionSource(ctx, element, newValue);
		} else if (UMLPackage.Literals.TRANSITION__TARGET.equals(feature)) {
			return StateMachineChanger.setTransitionTarget(ctx, element, newValue);
		}
		return null;
	}

	/**
	 * Trigger events are forwarded; trigger port changes fall through to null and count as
	 * applied.
	 */
	private static String setTriggerAttribute(EAFactoryContext ctx, Object newValue, EStructuralFeature feature,
			Trigger element) {
		if (UMLPackage.Literals.TRIGGER__EVENT.equals(feature)) {
			return StateMachineChanger.setTriggerEvent(ctx, element, newValue);
		} else if (UMLPackage.Literals.TRIGGER__PORT.equals(feature)) {
			// trigger ports are not changed here
		}
		return null;
	}
}
