/*
 * Holds one pending insertion of a child object into a parent UML element through a given
 * reference, and orders these insertions by a priority taken from the child's EClass. The
 * constructor rejects null arguments and any child whose class is missing from the priority table.
 * It also resolves the element contributors for that class once, up front. Sorting a collection of
 * these with compareTo puts models, packages and profiles (0–2) first and annotations (200) last.
 * The context is the only mutable state: callers attach it with setContext after construction and
 * read it back later.
 */
package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.internal.extensions.LoadSaveExtensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

public final class AddTriplet implements Comparable<AddTriplet> {

	private static final UMLPackage UML_PACKAGE = UMLPackage.eINSTANCE;

	/**
	 * Maps each supported EClass to its sort position, where lower numbers sort earlier. Numbers
	 * skipped in the sequence, such as 12 or 17, belong to no class. Lookups use the exact EClass
	 * as the key, with no walk up to supertypes, so every concrete class that may be added needs
	 * its own entry.
	 */
	public static final Map<EClass, Integer> PRIORITIES = new HashMap<EClass, Integer>();;
	static {
		PRIORITIES.put(UML_PACKAGE.getModel(), 0);
		PRIORITIES.put(UML_PACKAGE.getPackage(), 1);
		PRIORITIES.put(UML_PACKAGE.getProfile(), 2);

		PRIORITIES.put(UML_PACKAGE.getComponent(), 3);
		PRIORITIES.put(UML_PACKAGE.getClass_(), 4);
		PRIORITIES.put(UML_PACKAGE.getStereotype(), 5);
		PRIORITIES.put(UML_PACKAGE.getInterface(), 6);
		PRIORITIES.put(UML_PACKAGE.getEnumeration(), 7);
		PRIORITIES.put(UML_PACKAGE.getDataType(), 8);
		PRIORITIES.put(UML_PACKAGE.getPrimitiveType(), 9);
		PRIORITIES.put(UML_PACKAGE.getSignal(), 10);
		PRIORITIES.put(UML_PACKAGE.getInstanceSpecification(), 11);

		PRIORITIES.put(UML_PACKAGE.getArtifact(), 13);
		PRIORITIES.put(UML_PACKAGE.getNode(), 14);
		PRIORITIES.put(UML_PACKAGE.getDevice(), 15);
		PRIORITIES.put(UML_PACKAGE.getExecutionEnvironment(), 16);

		PRIORITIES.put(UML_PACKAGE.getElementImport(), 18);
		PRIORITIES.put(UML_PACKAGE.getAssociation(), 19);
		PRIORITIES.put(UML_PACKAGE.getExtension(), 20);
		PRIORITIES.put(UML_PACKAGE.getRealization(), 21);
		PRIORITIES.put(UML_PACKAGE.getComponentRealization(), 22);
		PRIORITIES.put(UML_PACKAGE.getInterfaceRealization(), 23);
		PRIORITIES.put(UML_PACKAGE.getDependency(), 24);
		PRIORITIES.put(UML_PACKAGE.getAbstraction(), 25);
		PRIORITIES.put(UML_PACKAGE.getManifestation(), 26);
		PRIORITIES.put(UML_PACKAGE.getGeneralization(), 27);
		PRIORITIES.put(UML_PACKAGE.getUsage(), 28);
		PRIORITIES.put(UML_PACKAGE.getInformationFlow(), 29);

		PRIORITIES.put(UML_PACKAGE.getOperation(), 30);
		PRIORITIES.put(UML_PACKAGE.getReception(), 31);
		PRIORITIES.put(UML_PACKAGE.getPort(), 32);
		PRIORITIES.put(UML_PACKAGE.getProperty(), 33);
		PRIORITIES.put(UML_PACKAGE.getExtensionEnd(), 34);
		PRIORITIES.put(UML_PACKAGE.getEnumerationLiteral(), 35);
		PRIORITIES.put(UML_PACKAGE.getConnector(), 36);
		PRIORITIES.put(UML_PACKAGE.getConnectorEnd(), 37);
		PRIORITIES.put(UML_PACKAGE.getParameter(), 38);

		PRIORITIES.put(UML_PACKAGE.getInteraction(), 40);
		PRIORITIES.put(UML_PACKAGE.getLifeline(), 41);
		PRIORITIES.put(UML_PACKAGE.getGate(), 42);
		PRIORITIES.put(UML_PACKAGE.getPartDecomposition(), 43);
		PRIORITIES.put(UML_PACKAGE.getMessageOccurrenceSpecification(), 44);
		PRIORITIES.put(UML_PACKAGE.getDestructionOccurrenceSpecification(), 45);
		PRIORITIES.put(UML_PACKAGE.getMessage(), 46);
		PRIORITIES.put(UML_PACKAGE.getOpaqueBehavior(), 47);

		PRIORITIES.put(UML_PACKAGE.getChangeEvent(), 50);
		PRIORITIES.put(UML_PACKAGE.getSignalEvent(), 51);
		PRIORITIES.put(UML_PACKAGE.getTimeEvent(), 52);
		PRIORITIES.put(UML_PACKAGE.getCallEvent(), 53);

		PRIORITIES.put(UML_PACKAGE.getTrigger(), 55);

		PRIORITIES.put(UML_PACKAGE.getStateMachine(), 60);
		PRIORITIES.put(UML_PACKAGE.getRegion(), 61);
		PRIORITIES.put(UML_PACKAGE.getState(), 62);
		PRIORITIES.put(UML_PACKAGE.getPseudostate(), 63);
		PRIORITIES.put(UML_PACKAGE.getFinalState(), 64);
		PRIORITIES.put(UML_PACKAGE.getTransition(), 65);

		PRIORITIES.put(UML_PACKAGE.getFunctionBehavior(), 67);

		PRIORITIES.put(UML_PACKAGE.getActor(), 80);
		PRIORITIES.put(UML_PACKAGE.getUseCase(), 81);

		PRIORITIES.put(UML_PACKAGE.getActivity(), 90);
		PRIORITIES.put(UML_PACKAGE.getDecisionNode(), 91);
		PRIORITIES.put(UML_PACKAGE.getInitialNode(), 92);
		PRIORITIES.put(UML_PACKAGE.getActivityFinalNode(), 93);
		PRIORITIES.put(UML_PACKAGE.getFlowFinalNode(), 94);
		PRIORITIES.put(UML_PACKAGE.getMergeNode(), 95);
		PRIORITIES.put(UML_PACKAGE.getForkNode(), 96);
		PRIORITIES.put(UML_PACKAGE.getJoinNode(), 97);
		PRIORITIES.put(UML_PACKAGE.getControlFlow(), 98);
		PRIORITIES.put(UML_PACKAGE.getObjectFlow(), 99);
		PRIORITIES.put(UML_PACKAGE.getActivityPartition(), 100);

		PRIORITIES.put(UML_PACKAGE.getCallOperationAction(), 110);
		PRIORITIES.put(UML_PACKAGE.getCallBehaviorAction(), 111);
		PRIORITIES.put(UML_PACKAGE.getInputPin(), 120);

		PRIORITIES.put(UML_PACKAGE.getDurationObservation(), 130);
		PRIORITIES.put(UML_PACKAGE.getTimeObservation(), 131);
		PRIORITIES.put(UML_PACKAGE.getDuration(), 132);
		PRIORITIES.put(UML_PACKAGE.getTimeExpression(), 133);
		PRIORITIES.put(UML_PACKAGE.getDurationConstraint(), 134);
		PRIORITIES.put(UML_PACKAGE.getTimeConstraint(), 135);
		PRIORITIES.put(UML_PACKAGE.getSlot(), 138);
		PRIORITIES.put(UML_PACKAGE.getPackageImport(), 140);
		PRIORITIES.put(UML_PACKAGE.getPackageMerge(), 141);

		PRIORITIES.put(UML_PACKAGE.getConstraint(), 150);
		PRIORITIES.put(UML_PACKAGE.getOpaqueExpression(), 151);
		PRIORITIES.put(UML_PACKAGE.getComment(), 160);

		PRIORITIES.put(EcorePackage.Literals.EANNOTATION, 200);
	}

	/**
	 * Copied from PRIORITIES at construction and used directly by compareTo.
	 */
	public final Integer priority;

	private final Element parent;
	private final EObject child;

	private final EReference feature;

	private final List<IElementContributor> contributors;

	/**
	 * Null until setContext is called, because the constructor does not set it.
	 */
	private IContext context;

	/**
	 * Throws IllegalArgumentException when any argument is null, or when the child's exact class
	 * has no entry in PRIORITIES.
	 */
	AddTriplet(final EObject child, final Element parent, final EReference feature, final EAFactoryContext eaContext) {
		if (child == null || parent == null || feature == null) {
			throw new IllegalArgumentException("Parameters must not be null!");
		}

		// Uses the child's runtime EClass, so a child whose class has no key gets null here and is
		// rejected below, even if one of its supertypes is listed.
		this.priority = PRIORITIES.get(child.eClass());
		if (this.priority == null) {
			throw new IllegalArgumentException("Element is not yet supported by the SYVILIA EA-Bridge: "
					+ child.eClass().getName());
		}

		this.child = child;
		this.parent = parent;
		this.feature = feature;
		// Contributors are looked up once per triplet for the child's class. The list may be
		// empty, which hasContributors reports.
		this.contributors = LoadSaveExtensions.getElementContributors(this.child.eClass(), eaContext);
	}

	public void setContext(IContext context) {
		this.context = context;
	}

	public IContext getContext() {
		return context;
	}

	public boolean hasContributors() {
		return !contributors.isEmpty();
	}

	public List<IElementContributor> getContributors() {
		return contributors;
	}

	public EObject getChild() {
		return child;
	}

	public Element getParent() {
		return parent;
	}

	public EReference getFeature() {
		return feature;
	}

	/**
	 * Orders triplets by ascending priority; triplets with equal priorities compare as 0.
	 */
	@Override
	public int compareTo(AddTriplet other) {
		// Priorities lie between 0 and 200, so the subtraction cannot overflow. For example, a
		// Model child (0) against an EAnnotation child (200) gives -200, which places the Model
		// first.
		return this.priority - other.priority;
	}

	@Override
	public String toString() {
		// Builds a one-line description from the short names of both ends and the reference name.
		return "AddTriplet (Parent: " + shortName(parent) + ", Child: " + shortName(child) + ", Feature: "
				+ feature.getName() + ")";
	}

	/**
	 * Formats an object as name:className. NamedElement is tested before ENamedElement, and a
	 * named object whose name is null still prints as "null" through string concatenation.
	 */
	private static String shortName(final EObject obj) {
		if (obj instanceof NamedElement) {
			return ((NamedElement) obj).getName() + ":" + obj.eClass().getName();
		}

		if (obj instanceof ENamedElement) {
			return ((ENamedElement) obj).getName() + ":" + obj.eClass().getName();
		}

		// Used for objects that implement neither naming interface; only the class name is real
		// here.
		return "<null>:" + obj.eClass().getName();
	}

}
