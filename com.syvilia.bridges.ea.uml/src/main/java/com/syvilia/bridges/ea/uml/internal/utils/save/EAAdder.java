/*
 * Writes new UML and Ecore content into the EA project held by an EAFactoryContext. The public
 * entry points turn roots or parent-feature pairs into AddTriplet work items in a priority queue.
 * Each item polled from the queue runs its contributors' preSave first. It is then routed, by the
 * EClass that declares its containment feature, to a type-specific addTo method that calls a
 * creator and returns IDs. On success the element is registered at the context and its own
 * contents are queued, so whole subtrees are written. Contributor postSave hooks and
 * post-processors run after creation, and stereotype applications of roots are inserted after
 * everything else.
 */
package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.ProgressMonitorHelper;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.internal.adapters.EAStereotypeApplicationAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.ConstraintChanger;
import com.syvilia.bridges.ea.uml.internal.changers.SlotChanger;
import com.syvilia.bridges.ea.uml.internal.extensions.LoadSaveExtensions;
import com.syvilia.bridges.ea.uml.internal.factories.create.ActivityCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.AnnotationCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.AttributeCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.CommentCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConnectorCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConstraintCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ElementCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.InteractionCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.OperationCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.PackageCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ParameterCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.RelationshipCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.StateMachineCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.StereotypeCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.UseCaseCreator;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.UMLProgressMonitorHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Abstraction;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityFinalNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Actor;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ComponentRealization;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.ControlFlow;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.DecisionNode;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Device;
import org.eclipse.uml2.uml.Duration;
import org.eclipse.uml2.uml.DurationObservation;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.EncapsulatedClassifier;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.ExecutionEnvironment;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.FinalState;
import org.eclipse.uml2.uml.FlowFinalNode;
import org.eclipse.uml2.uml.ForkNode;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.InitialNode;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.JoinNode;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralSpecification;
import org.eclipse.uml2.uml.Manifestation;
import org.eclipse.uml2.uml.MergeNode;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.Observation;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.Realization;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.TimeEvent;
import org.eclipse.uml2.uml.TimeExpression;
import org.eclipse.uml2.uml.TimeObservation;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.UseCase;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * This class is responsible for inserting elements into the physical resource
 * representation of an EA project, laying the base for saving. It contains the
 * logic necessary to leverage save extensions and applying the correct handling
 * for EA-connected elements and associations.
 *
 * <p>
 * Note that this class can leverage batch inserts to improve saving times in
 * case of many stereotype applications.
 */
public final class EAAdder {

	private static final boolean DEBUG = false;

	/**
	 * Adds the given <tt>roots</tt> to the EA project of the given
	 * <tt>context</tt>. <tt>context</tt> must not be null.
	 */
	public static void add(List<EObject> roots, EAFactoryContext context) {
		// Returns before the try block, so a null or empty list promotes no save issues at all.
		if (roots == null || roots.isEmpty()) {
			return;
		}
		try {
			// insert root models into the project and collect stereotype applications
			Resource resource = context.getEAResource();
			// Root-level stereotype applications are collected here and inserted only after all
			// packages, so their base elements can already exist in EA.
			List<EObject> stereotypeApplications = new ArrayList<>(roots.size());
			// Maps each nested package of a root model to the packagedElement setting of that
			// model; the private add turns every entry into one queued AddTriplet.
			Map<EObject, EStructuralFeature.Setting> packagesToAdd = new HashMap<>();

			for (EObject root : roots) {
				if (root instanceof Model) {
					// A model is the only kind of root that is inserted directly; null IDs mean it
					// was not created, so a fatal issue is reported and none of its nested
					// packages are queued.
					IDs ids = PackageCreator.insertModel(context, (Model) root, resource);
					if (ids == null) {
						SaveErrorHandler.reportSaveIssue(null, root, null, true,
								"Could not get IDs for newly inserted root model: " + root, context);
					} else {
						// The model is registered before its nested packages are passed on, so the
						// later add of those packages runs with the model already known to the
						// context.
						registerAtContext((Model) root, ids, context);

						// The setting is null only when the model has no nested packages, and in
						// that case the loop below adds nothing, so a null value never reaches the
						// map.
						EStructuralFeature.Setting setting = ((Model) root).getNestedPackages().isEmpty() ? null
								: EAResourceUtils.createSetting(root, UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT);
						List<org.eclipse.uml2.uml.Package> nestedPacksList = ((Model) root).getNestedPackages();
						// Only nested packages of a root model are queued here; other packaged
						// elements of the model are not.
						for (org.eclipse.uml2.uml.Package pack : nestedPacksList) {
							packagesToAdd.put(pack, setting);
						}
					}
				} else if (UMLProfileHelper.isStereotypeApplication(root)) {
					// Roots that are neither models nor stereotype applications fall through both
					// branches and are ignored without a report.
					stereotypeApplications.add(root);
				}
			}
			if (!packagesToAdd.isEmpty()) {
				// Packages are added before stereotypes are applied, so base elements created
				// inside them exist when their stereotype applications are inserted.
				add(packagesToAdd, context);
			}
			if (!stereotypeApplications.isEmpty()) {
				IProgressMonitor monitor = ProgressMonitorHelper.getProgressMonitor(context);
				ProgressMonitorHelper.reportProgress(context, monitor, "Applying ",
						String.valueOf(stereotypeApplications.size()), " stereotype applications...");
				// import all stereotype applications (applied to e.g. Packages and Profiles)
				addStereotypeApplications(stereotypeApplications, context, monitor);
			}
		} catch (Throwable e) {
			// A throw here cannot be traced to a single root, so every root gets its own fatal
			// save issue, and the uncaught-error print runs once per root.
			for (EObject root : roots) {
				ErrorHandler.printUncaughtError(e);
				SaveErrorHandler.reportSaveIssue(e, root, null, true,
						"Adding root element to resource failed: " + root, context);
			}
		} finally {
			// In a finally block so that issues collected during a partial save are promoted even
			// when a step threw.
			promoteErrors(context);
		}
	}

	/**
	 * Inserts each stereotype application either at once through its adapter or, for larger sets
	 * on base elements already connected to EA, collects it for a single batch call to
	 * StereotypeCreator after the loop.
	 */
	private static void addStereotypeApplications(List<EObject> stereotypeApplications, EAFactoryContext context,
			IProgressMonitor monitor) throws InterruptedException {
		Map<EObject, Map.Entry<Element, Stereotype>> stAppsForBatchInsertion = new HashMap<>();
		for (EObject stereotypeApplication : stereotypeApplications) {
			// Called with null texts once per application, which advances the monitor and gives it
			// a chance to signal cancellation through InterruptedException.
			ProgressMonitorHelper.reportProgress(context, monitor, null, null, null);
			EAStereotypeApplicationAdapter adapter = (EAStereotypeApplicationAdapter) context.getAdapterFactory()
					.adapt(stereotypeApplication);
			// Applications the adapter factory cannot adapt, or that have no base element, are
			// skipped without a report.
			if (adapter == null) {
				continue;
			}
			Element baseElement = UMLUtil.getBaseElement(stereotypeApplication);
			if (baseElement == null) {
				continue;
			}
			// Batching pays off only for sets of three or more on base elements already in EA. For
			// example, three applications on connected elements all go to the batch, while with
			// two applications each is inserted directly, whatever its base element.
			if (!EAResourceUtils.isEAConnectedElement(baseElement) || (stereotypeApplications.size() <= 2)) {
				adapter.insertStereotype(baseElement);
				continue;
			}
			// Keyed by the application object, with its base element and stereotype as an
			// immutable pair, which is the shape StereotypeCreator.insertStereotypes takes.
			stAppsForBatchInsertion.put(stereotypeApplication,
					new AbstractMap.SimpleImmutableEntry<>(baseElement, adapter.getStereotype()));
		}
		if (!stAppsForBatchInsertion.isEmpty()) {
			StereotypeCreator.insertStereotypes(context, stAppsForBatchInsertion);
		}
	}

	/**
	 * Adds the given <tt>children</tt> to the given <tt>parent</tt> via the given
	 * <tt>feature</tt>.
	 */
	public static void add(List<EObject> children, Element parent, EReference feature, EAFactoryContext context) {
		// The empty check is inside the try, so an empty list still promotes pending issues in the
		// finally block, and a null list is caught and reported against the parent.
		try {
			if (children.isEmpty()) {
				return;
			}
			EStructuralFeature.Setting setting = EAResourceUtils.createSetting(parent, feature);
			// A LinkedHashMap keeps the given order of the children, but the priority queue in the
			// private add reorders them by AddTriplet's natural ordering anyway. A child listed
			// twice becomes one map key, so it is added once.
			if (children.size() > 1) {
				Map<EObject, EStructuralFeature.Setting> map = new LinkedHashMap<>(children.size());
				for (EObject child : children) {
					map.put(child, setting);
				}
				add(map, context);
				return;
			}

			// For one child an immutable singleton map is enough, because the private add only
			// reads the map.
			Map<EObject, EStructuralFeature.Setting> map = Collections.singletonMap(children.get(0), setting);
			add(map, context);
		} catch (Throwable e) {
			SaveErrorHandler.reportSaveIssue(e, parent, feature, true,
					"Failed to add children to: " + parent, context);
            ErrorHandler.printUncaughtError(e);
        } finally {
			promoteErrors(context);
		}
	}

	/**
	 * Add a map of multiple elements to the project.
	 *
	 * @param children
	 *            that should be added to the EA model
	 */
	public static void addMultipleElementsToModel(Map<EObject, EStructuralFeature.Setting> children,
			EAFactoryContext context) {
		// Any throw, including the RuntimeException that wraps an InterruptedException, is turned
		// into one fatal save issue instead of reaching the caller.
		try {
			add(children, context);
		} catch (Throwable e) {
			// The loop stops at the first setting with a non-null owner, because null is never an
			// instanceof EObject. With settings null, then one owned by package P, the issue is
			// reported against P; if every setting is null it is reported against null.
			EObject firstParent = null;
			for (Iterator<EStructuralFeature.Setting> settings = children.values().iterator(); settings.hasNext()
					&& !(firstParent instanceof EObject);) {
				EStructuralFeature.Setting setting = settings.next();
				firstParent = setting == null ? null : setting.getEObject();
			}
			SaveErrorHandler.reportSaveIssue(e, firstParent, null, true,
					"Failed to add multiple children, see exception for details which one caused the error.", context);
            ErrorHandler.printUncaughtError(e);
        } finally {
			promoteErrors(context);
		}
	}

	/**
	 * Hands issues collected during the save to SaveErrorHandler.promoteSaveIssues; each public
	 * entry point calls this in a finally block.
	 */
	private static void promoteErrors(EAFactoryContext context) {
		SaveErrorHandler.promoteSaveIssues(context);
	}

	/**
	 * Turns a child-to-setting map into AddTriplets and processes them. An InterruptedException
	 * from the progress monitor is rethrown unchecked, so the public entry points catch and report
	 * it like any other failure.
	 */
	private static void add(Map<EObject, EStructuralFeature.Setting> childrenToParent, EAFactoryContext context) {
		// With no comparator the PriorityQueue polls triplets in AddTriplet's natural ordering, so
		// the processing order is decided by that ordering and not by map or insertion order.
		Queue<AddTriplet> queue = new PriorityQueue<>();
		for (EObject child : childrenToParent.keySet()) {
			EStructuralFeature.Setting setting = childrenToParent.get(child);
			// A child whose setting is null is dropped; it is only printed when the bridge runs in
			// debug mode.
			if (setting != null) {
				// The setting's owner must be a UML Element and its feature an EReference;
				// otherwise the casts throw ClassCastException, which the calling entry point
				// reports.
				queue.add(new AddTriplet(child, (Element) setting.getEObject(),
						(EReference) setting.getEStructuralFeature(), context));
			} else if (EABridgeActivator.DEBUG_MODE) {
				System.out.println("EAAdder.add() ignore: " + child);
			}
		}
		try {
			addChildren(queue, context);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Drains the queue, and addChild may add more triplets while it runs, so descendants of
	 * created elements are written in the same loop. Post-processors run only after the queue is
	 * empty, so they see the fully written tree.
	 */
	private static void addChildren(Queue<AddTriplet> queue, EAFactoryContext contextOLD) throws InterruptedException {

		// call pre-save extensions
		List<AddTriplet> postProcessors = new ArrayList<>();
		IProgressMonitor monitor = ProgressMonitorHelper.getProgressMonitor(contextOLD);
		// The contributor context is created lazily by the first triplet that has contributors and
		// then passed along, so all triplets of one call share one IContext.
		IContext context = null;

		while (!queue.isEmpty()) {
			AddTriplet triplet = queue.poll();
			context = addChild(queue, contextOLD, monitor, triplet, postProcessors, context);
		}

		// postProcessors only gets entries from triplets with contributors, and such triplets
		// always create the context first, so context is non-null whenever this loop has work.
		for (AddTriplet postProcessor : postProcessors) {
			for (IElementContributor contributor : postProcessor.getContributors()) {
				IElementContributor.IPostProcessor post = contributor.getPostProcessor();
				if (post == null) {
					continue;
				}
				try {
					ProgressMonitorHelper.reportProgress(contextOLD, monitor, "Calling extension: ",
							getContributorName(contributor), "...");
					// A failing post-processor is reported as a fatal issue for its child, and the
					// remaining post-processors still run.
					post.postProcess(postProcessor.getChild(), context);
				} catch (Exception e) {
					SaveErrorHandler.reportSaveIssue(e, postProcessor.getChild(), postProcessor.getFeature(), true,
							"Contributor exception caught on post-processing: " + contributor, contextOLD);
				}
			}
		}
	}

	/**
	 * Runs one triplet. It calls the contributors' preSave, collects the elements they want to
	 * write themselves, and then hands the child to the annotation or UML path. It returns the
	 * possibly newly created IContext, so the caller keeps one context for the whole queue.
	 */
	private static IContext addChild(Queue<AddTriplet> queue, EAFactoryContext contextOLD, IProgressMonitor monitor,
			AddTriplet triplet, List<AddTriplet> postProcessors, IContext contextOld) throws InterruptedException {

		EObject child = triplet.getChild();
		// Union of the sets returned by preSave for this child only. Elements in it are not
		// created by the standard creators; their contributors' postSave produce them instead.
		Set<EObject> blacklist = new HashSet<>();
		if (triplet.hasContributors()) {
			if (contextOld == null) {
				// Obtained through LoadSaveExtensions on the first triplet with contributors;
				// later triplets reuse it.
				contextOld = LoadSaveExtensions.getOrCreateLoadSaveContext(contextOLD);
			}
			triplet.setContext(contextOld);
			for (IElementContributor contributor : triplet.getContributors()) {
				try {
					Set<EObject> bSet = contributor.preSave(child, triplet.getContext());
					if (bSet != null) {
						blacklist.addAll(bSet);
					}
					// Comparing with the last entry keeps a triplet from being listed twice when
					// several of its contributors have post-processors. Each triplet passes
					// through here once, so it is listed at most once, and the later loop still
					// calls every post-processor of that triplet.
					if (contributor.getPostProcessor() != null && (postProcessors.isEmpty()
							|| postProcessors.get(postProcessors.size() - 1) != triplet)) {
						postProcessors.add(triplet);
					}
				} catch (Exception e) {
					// A failing contributor is reported and skipped; the others still run, and the
					// child is still written.
					String message = "Contributor exception caught on pre-save: " + contributor;
					SaveErrorHandler.reportSaveIssue(e, child, triplet.getFeature(), true, message, contextOLD);
				}
			}
		}

		UMLProgressMonitorHelper.reportProgress(contextOLD, monitor, "Adding ", child, "...");
		// create new elements for child in respective parent in EA project
		if (child instanceof EAnnotation) {
			// A blacklisted annotation is not written at all, not even through contributors,
			// unlike blacklisted UML elements, which go to addExternally.
			if (!blacklist.contains(child)) {
				addAnnotation(contextOLD, (EAnnotation) child, triplet.getParent());
			}
		} else if (child instanceof org.eclipse.uml2.uml.Element) {
			// Only UML elements get the full path of typed dispatch, registration and queuing of
			// their contents.
			addInternal(contextOLD, triplet, queue, blacklist);
		} else {
			// Any other EObject, neither an EAnnotation nor a UML Element, is reported as a fatal
			// issue and is not written.
			SaveErrorHandler.reportSaveIssue(null, child, null, true,
					"Unsupported model element: " + child.eClass().getName(), contextOLD);
		}
		return contextOld;
	}

	/**
	 * Uses the contributor's label for progress text and falls back to its simple class name when
	 * the label is null or empty, as judged by EAFactoryHelper.nullOrEmpty.
	 */
	private static String getContributorName(IElementContributor contributor) {
		String label = contributor.getLabel();
		if (!EAFactoryHelper.nullOrEmpty(label)) {
			return label;
		}
		return contributor.getClass().getSimpleName();
	}

	private static void addAnnotation(EAFactoryContext context, EAnnotation annotation, Element parent) {
		AnnotationCreator.createEAnnotation(context, parent, annotation);
	}

	/**
	 * Creates one UML element in EA and decides what follows from the IDs it gets back. Null means
	 * the combination is not handled and is reported as an error. IDs.EMPTY means it was handled
	 * without creating an EA element, so nothing is registered. Any other value is registered at
	 * the context.
	 */
	private static void addInternal(EAFactoryContext context, AddTriplet csc, Queue<AddTriplet> queue,
			Set<EObject> blacklist) {
		// obtain parent and child element
		Element child = (Element) csc.getChild();
		Element parent = csc.getParent();
		// Dispatch uses the class that declares the containment feature, not the parent's runtime
		// type. For example, a Comment held in ownedComment, which Element declares, goes to
		// addToElement whatever the parent is. Every test below is an exact equality, so a
		// declaring class not listed leaves ids null.
		EClass eClass = csc.getFeature().getEContainingClass();

		IDs ids = null;
		// add child into parent element
		if (blacklist.contains(child)) {
			// Blacklisted children skip the creators entirely; the IDs, if any, come from the
			// first contributor that returned an EA element in postSave.
			ids = addExternally(csc, context);
		} else if (UMLPackage.Literals.PACKAGE.equals(eClass)) {
			ids = addToPackage(context, child, (org.eclipse.uml2.uml.Package) parent);
		} else if (UMLPackage.Literals.PROFILE.equals(eClass)) {
			ids = addToProfile(context, child, (Profile) parent);
		} else if (UMLPackage.Literals.BEHAVIORAL_FEATURE.equals(eClass)) {
			ids = addToBehavioralFeature(context, child, (BehavioralFeature) parent);
		} else if (UMLPackage.Literals.SIGNAL.equals(eClass)) {
			ids = addToSignal(context, child, (Signal) parent);
		} else if (UMLPackage.Literals.ENUMERATION.equals(eClass)) {
			ids = addToEnumeration(context, child, (Enumeration) parent);
		} else if (UMLPackage.Literals.COMPONENT.equals(eClass)) {
			ids = addToComponent(context, child, (Component) parent);
		} else if (UMLPackage.Literals.REGION.equals(eClass)) {
			ids = addToRegion(context, child, (Region) parent);
		} else if (UMLPackage.Literals.STATE_MACHINE.equals(eClass)) {
			ids = addToStateMachine(context, child, (StateMachine) parent);
		} else if (UMLPackage.Literals.STATE.equals(eClass)) {
			ids = addToState(context, child, (State) parent);
		} else if (UMLPackage.Literals.TIME_EVENT.equals(eClass)) {
			ids = addToTimeEvent(context, child, (TimeEvent) parent);
		} else if (UMLPackage.Literals.INTERACTION.equals(eClass)) {
			ids = addToInteraction(context, child, (Interaction) parent);
		} else if (UMLPackage.Literals.ACTIVITY.equals(eClass)) {
			ids = addToActivity(context, child, (Activity) parent);
		} else if (UMLPackage.Literals.ACTIVITY_PARTITION.equals(eClass)) {
			ids = addToActivityPartition(context, child, (ActivityPartition) parent);
		} else if (UMLPackage.Literals.INTERFACE.equals(eClass)) {
			ids = addToInterface(context, child, (Interface) parent);
		} else if (UMLPackage.Literals.DATA_TYPE.equals(eClass)) {
			ids = addToDataType(context, child, (DataType) parent);
		} else if (UMLPackage.Literals.ARTIFACT.equals(eClass)) {
			ids = addToArtifact(context, child, (Artifact) parent);
		} else if (UMLPackage.Literals.NODE.equals(eClass)) {
			ids = addToNode(context, child, (Node) parent);
		} else if (UMLPackage.Literals.CLASS.equals(eClass) || UMLPackage.Literals.STEREOTYPE.equals(eClass)) {
			ids = addToClass(context, child, (org.eclipse.uml2.uml.Class) parent);
		} else if (UMLPackage.Literals.BEHAVIORED_CLASSIFIER.equals(eClass)) {
			ids = addToBehavioredClassifier(context, child, (BehavioredClassifier) parent);
		} else if (UMLPackage.Literals.STRUCTURED_CLASSIFIER.equals(eClass)) {
			ids = addToStructuredClassifier(context, child, (StructuredClassifier) parent);
		} else if (UMLPackage.Literals.ENCAPSULATED_CLASSIFIER.equals(eClass)) {
			ids = addToEncapsulatedClassifier(context, child, (EncapsulatedClassifier) parent);
		} else if (UMLPackage.Literals.CLASSIFIER.equals(eClass)) {
			ids = addToClassifier(context, child, (Classifier) parent);
		} else if (UMLPackage.Literals.ELEMENT.equals(eClass)) {
			ids = addToElement(context, child, parent);
		} else if (UMLPackage.Literals.CONNECTOR.equals(eClass)) {
			ids = addToConnector(context, child, (Connector) parent);
		} else if (UMLPackage.Literals.MESSAGE.equals(eClass)) {
			ids = addToMessage(context, child, (Message) parent);
		} else if (UMLPackage.Literals.NAMESPACE.equals(eClass)) {
			ids = addToNamespace(context, child, (Namespace) parent);
		} else if (UMLPackage.Literals.ASSOCIATION.equals(eClass)) {
			ids = addToAssociation(context, child, (Association) parent);
		} else if (UMLPackage.Literals.TRANSITION.equals(eClass)) {
			ids = addToTransition(context, child, (Transition) parent);
		} else if (UMLPackage.Literals.CONSTRAINT.equals(eClass)) {
			ids = addToConstraint(context, child, (Constraint) parent);
		} else if (UMLPackage.Literals.INSTANCE_SPECIFICATION.equals(eClass)) {
			ids = addToInstanceSpecification(context, child, (InstanceSpecification) parent);
		}

		// Null IDs for a blacklisted child are not an error, because its contributors chose to
		// write it themselves and may have written nothing.
		if ((ids == null) && (!blacklist.contains(child))) {
			String message = "Child of type '" + child.eClass().getName() + "' could not be added to parent of type '"
					+ parent.eClass().getName() + "'.";
			System.err.println("EAAdder.addInternal() " + message);
			SaveErrorHandler.reportSaveIssue(null, parent, csc.getFeature(), true, message, context);
		} else if (ids != null) {
			// register newly created elements at the context
			if (IDs.EMPTY != ids) {
				registerAtContext(child, ids, context);
				registerAssociationAndConnectorEnds(child, context);
			}
			// register all children (and their children)
			// this is only necessary if the child exists in EA
			if (ids != IDs.EMPTY || EAAdapterImpl.adapt(child) != null) {
				addChildrenToQueue(child, queue, context, blacklist);
				if (!blacklist.contains(child)) {
					// For a child written by the standard creators, contributors still get their
					// postSave. An EA element they return is registered as an extra element, next
					// to the child's own registration.
					IDs.ExternalIDs externalIDs = addExternally(csc, context);
					if (externalIDs != null) {
						Element element = (Element) externalIDs.getElement();
						registerAtContext(element, externalIDs, context);
					}
				}
			}
		}
	}

	/**
	 * Calls postSave on every contributor of the triplet but keeps only the first non-null EA
	 * element. Later results are ignored, and a throwing contributor is reported without stopping
	 * the others.
	 */
	private static IDs.ExternalIDs addExternally(AddTriplet csc, EAFactoryContext context) {
		IElementContributor.EAElement eaElement = null;
		for (IElementContributor contributor : csc.getContributors()) {
			try {
				if (eaElement == null) {
					eaElement = contributor.postSave(csc.getChild(), csc.getContext());
				} else {
					contributor.postSave(csc.getChild(), csc.getContext());
				}
			} catch (Exception e) {
				SaveErrorHandler.reportSaveIssue(e, csc.getChild(), csc.getFeature(), true, null, context);
			}
		}
		// The element type is derived from the returned EA object by EAFactoryHelper, and that
		// object is kept in the IDs so addInternal can register it.
		if (eaElement != null) {
			return new IDs.ExternalIDs(eaElement.guid, eaElement.id,
					EAFactoryHelper.getEAElementType(eaElement.element), eaElement.element);
		}
		return null;
	}

	/**
	 * Queues the direct contents of a just-written element as new triplets with that element as
	 * parent. Contents already connected to EA are left out, except annotations, and association
	 * ends contribute only their annotations. Each queued child later queues its own contents in
	 * turn, so the whole tree below the element is covered.
	 */
	private static void addChildrenToQueue(Element element, Queue<AddTriplet> queue, EAFactoryContext context,
			Set<EObject> blacklist) {
		for (EObject child : element.eContents()) {
			// The owner's class is compared exactly, so value specifications of Constraint
			// instances are not queued, while those of Constraint subclasses are.
			if (child instanceof ValueSpecification && UMLPackage.Literals.CONSTRAINT.equals(element.eClass())) {
				continue;
			} else if (!blacklist.contains(child) && isSupportedElement(child, context)) {
				// Elements already connected to EA are not inserted again, but EAnnotations are
				// always queued, whether or not they are connected to EA.
				if (!EAResourceUtils.isEAConnectedElement(child) || child instanceof EAnnotation) {
					queue.add(new AddTriplet(child, element, (EReference) child.eContainingFeature(), context));
				}
			} else if ((child instanceof org.eclipse.uml2.uml.Property)
					&& (((org.eclipse.uml2.uml.Property) child).getAssociation() != null)) {
				// association ends are not added themselves, only their annotations
				EList<org.eclipse.emf.ecore.EAnnotation> eAnnotations = ((org.eclipse.uml2.uml.Property) child)
						.getEAnnotations();
				// isSupportedElement rejects properties that belong to an association, so here
				// they get their annotations queued with the property itself as parent.
				for (org.eclipse.emf.ecore.EAnnotation eAnnotation : eAnnotations) {
					queue.add(new AddTriplet(eAnnotation, (org.eclipse.uml2.uml.Element) child,
							EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS, context));
				}
			}
			// A separate check from the branches above: comments owned by connector and message
			// ends are always queued under that end, whatever happened to the end itself.
			if (child instanceof ConnectorEnd || child instanceof MessageEnd) {
				for (org.eclipse.uml2.uml.Comment comment : ((org.eclipse.uml2.uml.Element) child).getOwnedComments()) {
					queue.add(new AddTriplet(comment, (org.eclipse.uml2.uml.Element) child,
							UMLPackage.Literals.ELEMENT__OWNED_COMMENT, context));
				}
			}
		}
	}

	/**
	 * Decides whether a contained object is queued for writing. The order of the checks matters:
	 * the special cases come before the SUPPORTED_UML_META_CLASSES lookup, so a parameter with
	 * direction return, a literal or a profile application is rejected even if its class is in
	 * that set. Only unknown types produce a report.
	 */
	private static boolean isSupportedElement(EObject child, EAFactoryContext context) {
		if (child == null) {
			return false;
		} else if (child instanceof EAnnotation) {
			return true;
		} else if (child instanceof Property) {
			// Association ends return false here without a report, because addChildrenToQueue
			// treats them separately.
			return ((Property) child).getAssociation() == null;
		} else if (child instanceof LiteralSpecification) {
			return false;
		} else if (child instanceof ProfileApplication) {
			return false;
		} else if (child instanceof OpaqueExpression) {
			// An opaque expression is written only as the body of a constraint; anywhere else it
			// is skipped without a report.
			return (child.eContainer() instanceof Constraint);
		} else if (child instanceof Parameter) {
			// Return parameters are not queued; every other direction is.
			return ParameterDirectionKind.RETURN_LITERAL != ((Parameter) child).getDirection();
		} else if (IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES.contains(child.eClass())) {
			return true;
		} else {
			// This issue passes false where the other failures in this file pass true, and the
			// element is skipped.
			String msg = "[EAAdder] Could not save element of type " + child.eClass().getName()
					+ " because it is not (yet) supported: " + UMLUtil.getQualifiedText(child);
			SaveErrorHandler.reportSaveIssue(null, child, null, false, msg, context);
			return false;
		}
	}

	/**
	 * Builds a short label as name, colon, EClass name. An annotation uses its source instead of a
	 * name, and any other object gets the text <null> in front of its EClass name.
	 */
	protected static String shortName(EObject obj) {
		if (obj instanceof NamedElement) {
			return ((NamedElement) obj).getName() + ":" + obj.eClass().getName();
		} else if (obj instanceof ENamedElement) {
			return ((ENamedElement) obj).getName() + ":" + obj.eClass().getName();
		} else if (obj instanceof EAnnotation) {
			return ((EAnnotation) obj).getSource() + ":" + obj.eClass().getName();
		} else if (obj instanceof Comment) {
			// Comment bodies are cut to at most 50 characters and have carriage returns and
			// newlines turned into spaces. For example, body "Hi\nthere" gives 'Hi there':Comment.
			return "'" + ((Comment) obj).getBody().substring(0, Math.min(((Comment) obj).getBody().length(), 50))
			.replaceAll("(\\r|\\n)", " ") + "':" + obj.eClass().getName();
		} else {
			return "<null>:" + obj.eClass().getName(); //$NON-NLS-1$
		}
	}

	/**
	 * Inside a profile, element imports are saved as metaclass references; every other child is
	 * handled as a package member.
	 */
	private static IDs addToProfile(EAFactoryContext context, Element child, org.eclipse.uml2.uml.Package parent) {
		if (child instanceof ElementImport) {
			return ElementCreator.insertMetaclass(context, (ElementImport) child, parent);
		} else {
			return addToPackage(context, child, parent);
		}
	}

	/**
	 * Picks the creator for a packaged element by its runtime type. Subtypes are tested before
	 * their supertypes, so the first match is the most specific one. Returns null for types not
	 * listed, which addInternal reports.
	 */
	private static IDs addToPackage(EAFactoryContext context, Element child, org.eclipse.uml2.uml.Package parent) {
		// Model is a Package, so it must be tested before the package branch; a nested model is
		// saved as a plain package, and a non-fatal issue records this.
		if (child instanceof Model) {
			SaveErrorHandler.reportSaveIssue(null, parent, null, false,
					"Models are not supported as nested packages; saving as package: " + child, context);
			return PackageCreator.insertPackage(context, (org.eclipse.uml2.uml.Package) child, parent);

		} else if ((parent instanceof Model) && !(child instanceof org.eclipse.uml2.uml.Package)) {
			// A model accepts only packages as direct children. Anything else is reported and
			// returns EMPTY, so addInternal neither reports it again nor queues its contents
			// unless it already has an adapter.
			SaveErrorHandler.reportSaveIssue(null, child, UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT, true,
					"Only packages are allowed as children for models", context);
			return IDs.EMPTY;

		} else if (child instanceof Profile) {
			// Profile is tested before Package because every profile is also a package.
			return PackageCreator.insertProfile(context, (Profile) child, parent);
		} else if (child instanceof org.eclipse.uml2.uml.Package) {
			return PackageCreator.insertPackage(context, (org.eclipse.uml2.uml.Package) child, parent);
		} else if (child instanceof OpaqueBehavior) {
			// Opaque behaviors, events, extensions, associations and constraints are inserted
			// without the package, so their creators do not take the parent.
			return OperationCreator.insertOpaqueBehavior(context, (OpaqueBehavior) child);
		} else if (child instanceof Interaction) {
			return InteractionCreator.insertInteraction(context, (Interaction) child, parent);
		} else if (child instanceof StateMachine) {
			return StateMachineCreator.insertStateMachine(context, (StateMachine) child, parent);
		} else if (child instanceof Event) {
			return StateMachineCreator.insertEvent(context, (Event) child);
		} else if (child instanceof Activity) {
			return ActivityCreator.insertActivity(context, (Activity) child, parent);
		} else if (child instanceof Component) {
			return ElementCreator.insertComponent(context, (Component) child, parent);
		} else if (child instanceof Stereotype) {
			return ElementCreator.insertStereotype(context, (Stereotype) child, parent);
		} else if (child instanceof Device) {
			// Device and ExecutionEnvironment are Nodes, and Node, Artifact, Component, Stereotype
			// and the behaviors above are Classes, so each of them must be matched before the
			// general class branch.
			return ElementCreator.insertDevice(context, (Device) child, parent);
		} else if (child instanceof ExecutionEnvironment) {
			return ElementCreator.insertExecutionEnvironment(context, (ExecutionEnvironment) child, parent);
		} else if (child instanceof Artifact) {
			return ElementCreator.insertArtifact(context, (Artifact) child, parent);
		} else if (child instanceof Node) {
			return ElementCreator.insertNode(context, (Node) child, parent);
		} else if (child instanceof org.eclipse.uml2.uml.Class) {
			return ElementCreator.insertClass(context, (org.eclipse.uml2.uml.Class) child, parent);
		} else if (child instanceof Interface) {
			return ElementCreator.insertInterface(context, (Interface) child, parent);
		} else if (child instanceof InstanceSpecification) {
			return ElementCreator.insertInstanceSpecification(context, (InstanceSpecification) child, parent);
		} else if (child instanceof Enumeration) {
			return ElementCreator.insertEnumeration(context, (Enumeration) child, parent);
		} else if (child instanceof PrimitiveType) {
			return ElementCreator.insertPrimitiveType(context, (PrimitiveType) child, parent);
		} else if (child instanceof DataType) {
			return ElementCreator.insertDataType(context, (DataType) child, parent);
		} else if (child instanceof Signal) {
			return ElementCreator.insertSignal(context, (Signal) child, parent);
		} else if (child instanceof Actor) {
			return UseCaseCreator.insertActor(context, (Actor) child, parent);
		} else if (child instanceof UseCase) {
			return UseCaseCreator.insertUseCase(context, (UseCase) child, parent);
		} else if (child instanceof Extension) {
			// Extension is tested before Association because every extension is also an
			// association.
			return RelationshipCreator.insertExtension(context, (Extension) child);
		} else if (child instanceof Association) {
			return RelationshipCreator.insertAssociation(context, (Association) child);
		} else if (child instanceof Usage) {
			return RelationshipCreator.insertUsage(context, (Usage) child, parent);
		} else if (child instanceof ComponentRealization) {
			// ComponentRealization, Realization and Abstraction are tested from most to least
			// specific, before the general Dependency branch.
			return RelationshipCreator.insertComponentRealization(context, (ComponentRealization) child, parent);
		} else if (child instanceof Realization) {
			return RelationshipCreator.insertRealization(context, (Realization) child, parent);
		} else if (child instanceof Manifestation) {
			return RelationshipCreator.insertManifestation(context, (Manifestation) child, parent);
		} else if (child instanceof Abstraction) {
			return RelationshipCreator.insertAbstraction(context, (Abstraction) child, parent);
		} else if (child instanceof Dependency) {
			return RelationshipCreator.insertDependency(context, (Dependency) child, parent);
		} else if (child instanceof InformationFlow) {
			return RelationshipCreator.insertInformationFlow(context, (InformationFlow) child, parent);
		} else if (child instanceof PackageMerge) {
			return RelationshipCreator.insertPackageMerge(context, (PackageMerge) child, parent);
		} else if (child instanceof Constraint) {
			return ConstraintCreator.insertConstraint(context, (Constraint) child);
		} else if ((child instanceof Duration) || (child instanceof DurationObservation)) {
			// Durations, time expressions and their observations are accepted as members without
			// any EA element being created for them.
			return IDs.EMPTY;
		} else if ((child instanceof TimeExpression) || (child instanceof TimeObservation)) {
			return IDs.EMPTY;
		}
		return null;
	}

	/**
	 * Handles the relationships, literals and value elements a component may own, rejects nested
	 * packages, and passes everything else to addToClass, since a component is a class.
	 */
	private static IDs addToComponent(EAFactoryContext context, Element child, Component parent) {
		if (child instanceof EnumerationLiteral) {
			return AttributeCreator.insertEnumerationLiteral(context, (EnumerationLiteral) child, parent);
		} else if (child instanceof Association) {
			return RelationshipCreator.insertAssociation(context, (Association) child);
		} else if (child instanceof Usage) {
			return RelationshipCreator.insertUsage(context, (Usage) child, parent);
		} else if (child instanceof ComponentRealization) {
			return RelationshipCreator.insertComponentRealization(context, (ComponentRealization) child, parent);
		} else if (child instanceof Realization) {
			return RelationshipCreator.insertRealization(context, (Realization) child, parent);
		} else if (child instanceof Abstraction) {
			return RelationshipCreator.insertAbstraction(context, (Abstraction) child, parent);
		} else if (child instanceof Dependency) {
			return RelationshipCreator.insertDependency(context, (Dependency) child, parent);
		} else if (child instanceof InformationFlow) {
			return RelationshipCreator.insertInformationFlow(context, (InformationFlow) child, parent);
		} else if (child instanceof org.eclipse.uml2.uml.Package) {
			// A package under a component is reported and answered with EMPTY, so it is not
			// created and addInternal does not report it again.
			SaveErrorHandler.reportSaveIssue(null, child, UMLPackage.Literals.COMPONENT__PACKAGED_ELEMENT, true,
					"Packages are not supported as children of components", context);
			return IDs.EMPTY;
		} else if (child instanceof TimeExpression) {
			return IDs.EMPTY;
		} else if (child instanceof Duration) {
			return IDs.EMPTY;
		} else if (child instanceof Observation) {
			return IDs.EMPTY;
		} else {
			return addToClass(context, child, parent);
		}
	}

	/**
	 * Handles the operations, receptions, behaviors and nested classifiers a class can own.
	 * Properties, ports and other members come through other declaring classes such as
	 * StructuredClassifier, so they return null here.
	 */
	private static IDs addToClass(EAFactoryContext context, Element child, org.eclipse.uml2.uml.Class parent) {
		if (child instanceof Operation) {
			return OperationCreator.insertOperation(context, (Operation) child, parent);
		} else if (child instanceof Reception) {
			return OperationCreator.insertReception(context, (Reception) child, parent);
		} else if (child instanceof Interaction) {
			return InteractionCreator.insertInteraction(context, (Interaction) child, parent);
		} else if (child instanceof StateMachine) {
			return StateMachineCreator.insertStateMachine(context, (StateMachine) child, parent);
		} else if (child instanceof Component) {
			return ElementCreator.insertComponent(context, (Component) child, parent);
		} else if (child instanceof Stereotype) {
			return ElementCreator.insertStereotype(context, (Stereotype) child, parent);
		} else if (child instanceof Device) {
			return ElementCreator.insertDevice(context, (Device) child, parent);
		} else if (child instanceof ExecutionEnvironment) {
			return ElementCreator.insertExecutionEnvironment(context, (ExecutionEnvironment) child, parent);
		} else if (child instanceof Artifact) {
			return ElementCreator.insertArtifact(context, (Artifact) child, parent);
		} else if (child instanceof Node) {
			return ElementCreator.insertNode(context, (Node) child, parent);
		} else if (child instanceof org.eclipse.uml2.uml.Class) {
			return ElementCreator.insertClass(context, (org.eclipse.uml2.uml.Class) child, parent);
		} else if (child instanceof Interface) {
			return ElementCreator.insertInterface(context, (Interface) child, parent);
		} else if (child instanceof InstanceSpecification) {
			return ElementCreator.insertInstanceSpecification(context, (InstanceSpecification) child, parent);
		} else if (child instanceof Enumeration) {
			return ElementCreator.insertEnumeration(context, (Enumeration) child, parent);
		} else if (child instanceof PrimitiveType) {
			return ElementCreator.insertPrimitiveType(context, (PrimitiveType) child, parent);
		} else if (child instanceof DataType) {
			return ElementCreator.insertDataType(context, (DataType) child, parent);
		} else if (child instanceof Signal) {
			return ElementCreator.insertSignal(context, (Signal) child, parent);
		} else if (child instanceof Actor) {
			return UseCaseCreator.insertActor(context, (Actor) child, parent);
		} else if (child instanceof UseCase) {
			return UseCaseCreator.insertUseCase(context, (UseCase) child, parent);
		}
		return null;
	}

	/**
	 * Artifacts accept nested artifacts, operations, properties and manifestations; any other
	 * child returns null and is reported by addInternal.
	 */
	private static IDs addToArtifact(EAFactoryContext context, Element child, Artifact parent) {
		if (child instanceof Artifact) {
			return ElementCreator.insertArtifact(context, (Artifact) child, parent);
		} else if (child instanceof Operation) {
			return OperationCreator.insertOperation(context, (Operation) child, parent);
		} else if (child instanceof Property) {
			return AttributeCreator.insertProperty(context, (Property) child, parent);
		} else if (child instanceof Manifestation) {
			return RelationshipCreator.insertManifestation(context, (Manifestation) child, parent);
		}
		return null;
	}

	/**
	 * A node takes the same children as a class.
	 */
	private static IDs addToNode(EAFactoryContext context, Element child, Node parent) {
		return addToClass(context, child, parent);
	}

	/**
	 * Interfaces reject ports with an issue and EMPTY. Properties, operations and receptions
	 * become members, and nested classifiers and behaviors follow the same order of type tests as
	 * addToClass.
	 */
	private static IDs addToInterface(EAFactoryContext context, Element child, Interface parent) {
		if (child instanceof Port) {
			SaveErrorHandler.reportSaveIssue(null, child, null, true, "Ports are not supported for Interfaces",
					context);
			return IDs.EMPTY;
		} else if (child instanceof Property) {
			return AttributeCreator.insertProperty(context, (Property) child, parent);
		} else if (child instanceof Operation) {
			return OperationCreator.insertOperation(context, (Operation) child, parent);
		} else if (child instanceof Reception) {
			return OperationCreator.insertReception(context, (Reception) child, parent);
		} else if (child instanceof OpaqueBehavior) {
			return OperationCreator.insertOpaqueBehavior(context, (OpaqueBehavior) child);
		} else if (child instanceof Interaction) {
			return InteractionCreator.insertInteraction(context, (Interaction) child, parent);
		} else if (child instanceof StateMachine) {
			return StateMachineCreator.insertStateMachine(context, (StateMachine) child, parent);
		} else if (child instanceof Activity) {
			return ActivityCreator.insertActivity(context, (Activity) child, parent);
		} else if (child instanceof Component) {
			return ElementCreator.insertComponent(context, (Component) child, parent);
		} else if (child instanceof Stereotype) {
			return ElementCreator.insertStereotype(context, (Stereotype) child, parent);
		} else if (child instanceof Device) {
			return ElementCreator.insertDevice(context, (Device) child, parent);
		} else if (child instanceof ExecutionEnvironment) {
			return ElementCreator.insertExecutionEnvironment(context, (ExecutionEnvironment) child, parent);
		} else if (child instanceof Artifact) {
			return ElementCreator.insertArtifact(context, (Artifact) child, parent);
		} else if (child instanceof Node) {
			return ElementCreator.insertNode(context, (Node) child, parent);
		} else if (child instanceof org.eclipse.uml2.uml.Class) {
			return ElementCreator.insertClass(context, (org.eclipse.uml2.uml.Class) child, parent);
		} else if (child instanceof Interface) {
			return ElementCreator.insertInterface(context, (Interface) child, parent);
		} else if (child instanceof InstanceSpecification) {
			return ElementCreator.insertInstanceSpecification(context, (InstanceSpecification) child, parent);
		} else if (child instanceof Enumeration) {
			return ElementCreator.insertEnumeration(context, (Enumeration) child, parent);
		} else if (child instanceof PrimitiveType) {
			return ElementCreator.insertPrimitiveType(context, (PrimitiveType) child, parent);
		} else if (child instanceof DataType) {
			return ElementCreator.insertDataType(context, (DataType) child, parent);
		} else if (child instanceof Signal) {
			return ElementCreator.insertSignal(context, (Signal) child, parent);
		} else if (child instanceof Actor) {
			return UseCaseCreator.insertActor(context, (Actor) child, parent);
		} else if (child instanceof UseCase) {
			return UseCaseCreator.insertUseCase(context, (UseCase) child, parent);
		}
		return null;
	}

	/**
	 * Port is tested before Property because every port is also a property.
	 */
	private static IDs addToStructuredClassifier(EAFactoryContext context, Element child, StructuredClassifier parent) {
		if (child instanceof Port) {
			return ElementCreator.insertPort(context, (Port) child, parent);
		} else if ((child instanceof Property) && (parent instanceof Interaction)) {
			// Properties owned by an interaction are accepted as EMPTY and not written as
			// attributes.
			return IDs.EMPTY;
		} else if (child instanceof Property) {
			return AttributeCreator.insertProperty(context, (Property) child, parent);
		} else if (child instanceof Connector) {
			return ConnectorCreator.insertConnector(context, (Connector) child, parent);
		}
		return null;
	}

	/**
	 * Only ports are handled for this declaring class; any other child returns null.
	 */
	private static IDs addToEncapsulatedClassifier(EAFactoryContext context, Element child, EncapsulatedClassifier parent) {
		if (child instanceof Port) {
			return ElementCreator.insertPort(context, (Port) child, parent);
		}
		return null;
	}

	/**
	 * Regions are not created here. Their contents are written into the state or state machine
	 * that owns the region.
	 */
	private static IDs addToRegion(EAFactoryContext context, Element child, Region parent) {
		if (child instanceof Region) {
			// Nested regions throw instead of returning a value; nothing in this class catches the
			// exception before the public entry point, so the rest of the queue in that call is
			// not processed.
			throw new InEANotSupportedException("Cannot add a region to a region: " + child);
		}
		// If the region's container is neither a State nor a StateMachine, including when there is
		// none, the method returns null and addInternal reports it.
		NamedElement stateOrStateMachine = (NamedElement) parent.eContainer();
		if (stateOrStateMachine instanceof State) {
			return addToState(context, child, (State) stateOrStateMachine);
		} else if (stateOrStateMachine instanceof StateMachine) {
			return addToStateMachine(context, child, (StateMachine) stateOrStateMachine);
		}
		return null;
	}

	private static IDs addToStateMachine(EAFactoryContext context, Element child, StateMachine parent) {
		if (child instanceof Region) {
			return StateMachineCreator.insertRegion(context, (Region) child, parent);
		} else if (child instanceof FinalState) {
			// FinalState is tested before State because every final state is also a state.
			return StateMachineCreator.insertFinalState(context, (FinalState) child, parent);
		} else if (child instanceof State) {
			return StateMachineCreator.insertState(context, (State) child, parent);
		} else if (child instanceof Pseudostate) {
			return StateMachineCreator.insertPseudoState(context, (Pseudostate) child, parent);
		} else if (child instanceof Transition) {
			return RelationshipCreator.insertTransition(context, (Transition) child, parent);
		}
		return null;
	}

	/**
	 * Accepts the same children as a state machine, but with the state as their EA parent.
	 */
	private static IDs addToState(EAFactoryContext context, Element child, State parent) {
		if (child instanceof Region) {
			return StateMachineCreator.insertRegion(context, (Region) child, parent);
		} else if (child instanceof FinalState) {
			return StateMachineCreator.insertFinalState(context, (FinalState) child, parent);
		} else if (child instanceof State) {
			return StateMachineCreator.insertState(context, (State) child, parent);
		} else if (child instanceof Pseudostate) {
			return StateMachineCreator.insertPseudoState(context, (Pseudostate) child, parent);
		} else if (child instanceof Transition) {
			return RelationshipCreator.insertTransition(context, (Transition) child, parent);
		}
		return null;
	}

	/**
	 * Only triggers are written under a transition.
	 */
	private static IDs addToTransition(EAFactoryContext context, Element child, Transition parent) {
		if (child instanceof Trigger) {
			return StateMachineCreator.insertTrigger(context, (Trigger) child, parent);
		}
		return null;
	}

	/**
	 * Only the time expression of a time event is written, through StateMachineCreator.
	 */
	private static IDs addToTimeEvent(EAFactoryContext context, Element child, TimeEvent parent) {
		if (child instanceof TimeExpression) {
			return StateMachineCreator.insertTimeEventExpression(context, (TimeExpression) child, parent);
		}
		return null;
	}

	/**
	 * Maps each supported activity node and edge type to its ActivityCreator or
	 * RelationshipCreator method; other nodes return null and are reported.
	 */
	private static IDs addToActivity(EAFactoryContext context, Element child, Activity parent) {
		if (child instanceof DecisionNode) {
			return ActivityCreator.insertDecisionNode(context, (DecisionNode) child, parent);
		} else if (child instanceof InitialNode) {
			return ActivityCreator.insertInitialNode(context, (InitialNode) child, parent);
		} else if (child instanceof ActivityFinalNode) {
			return ActivityCreator.insertActivityFinalNode(context, (ActivityFinalNode) child, parent);
		} else if (child instanceof FlowFinalNode) {
			return ActivityCreator.insertFlowFinalNode(context, (FlowFinalNode) child, parent);
		} else if (child instanceof MergeNode) {
			return ActivityCreator.insertMergeNode(context, (MergeNode) child, parent);
		} else if (child instanceof ForkNode) {
			return ActivityCreator.insertForkNode(context, (ForkNode) child, parent);
		} else if (child instanceof JoinNode) {
			return ActivityCreator.insertJoinNode(context, (JoinNode) child, parent);
		} else if (child instanceof ControlFlow) {
			return RelationshipCreator.insertControlFlow(context, (ControlFlow) child, parent);
		} else if (child instanceof ObjectFlow) {
			return RelationshipCreator.insertObjectFlow(context, (ObjectFlow) child, parent);
		} else if (child instanceof ActivityPartition) {
			return ActivityCreator.insertActivityPartition(context, (ActivityPartition) child, parent);
		}
		return null;
	}

	/**
	 * Accepts the same child types as an activity, with the partition as their parent.
	 */
	private static IDs addToActivityPartition(EAFactoryContext context, Element child, ActivityPartition parent) {
		if (child instanceof DecisionNode) {
			return ActivityCreator.insertDecisionNode(context, (DecisionNode) child, parent);
		} else if (child instanceof InitialNode) {
			return ActivityCreator.insertInitialNode(context, (InitialNode) child, parent);
		} else if (child instanceof ActivityFinalNode) {
			return ActivityCreator.insertActivityFinalNode(context, (ActivityFinalNode) child, parent);
		} else if (child instanceof FlowFinalNode) {
			return ActivityCreator.insertFlowFinalNode(context, (FlowFinalNode) child, parent);
		} else if (child instanceof MergeNode) {
			return ActivityCreator.insertMergeNode(context, (MergeNode) child, parent);
		} else if (child instanceof ForkNode) {
			return ActivityCreator.insertForkNode(context, (ForkNode) child, parent);
		} else if (child instanceof JoinNode) {
			return ActivityCreator.insertJoinNode(context, (JoinNode) child, parent);
		} else if (child instanceof ControlFlow) {
			return RelationshipCreator.insertControlFlow(context, (ControlFlow) child, parent);
		} else if (child instanceof ObjectFlow) {
			return RelationshipCreator.insertObjectFlow(context, (ObjectFlow) child, parent);
		} else if (child instanceof ActivityPartition) {
			return ActivityCreator.insertActivityPartition(context, (ActivityPartition) child, parent);
		}
		return null;
	}

	/**
	 * Lifelines, messages, occurrence specifications, part decompositions, constraints and gates
	 * are accepted as EMPTY without being created.
	 */
	private static IDs addToInteraction(EAFactoryContext context, Element child, Interaction parent) {
		if ((child instanceof Lifeline) || (child instanceof Message) || (child instanceof MessageOccurrenceSpecification)
				|| (child instanceof PartDecomposition) || (child instanceof Constraint) || (child instanceof Gate)) {
			return IDs.EMPTY;
		}
		return null;
	}

	/**
	 * Ports are rejected before the primitive check, so a port under a primitive type gets the
	 * port message.
	 */
	private static IDs addToDataType(EAFactoryContext context, Element child, DataType parent) {
		if (child instanceof Port) {
			SaveErrorHandler.reportSaveIssue(null, child, null, true,
					"Ports are not supported for DataTypes", context);
			return IDs.EMPTY;
		} else if (parent instanceof PrimitiveType) {
			// A primitive type takes no children at all. For example, an operation under a
			// primitive type is reported and returns EMPTY instead of reaching the operation
			// branch.
			SaveErrorHandler.reportSaveIssue(null, child, null, true,
					"Primitive Types do not have children of type: " + child.eClass().getName(), context);
			return IDs.EMPTY;
		} else if (child instanceof Operation) {
			return OperationCreator.insertOperation(context, (Operation) child, parent);
		} else if (child instanceof Property) {
			return AttributeCreator.insertProperty(context, (Property) child, parent);
		}
		return null;
	}

	/**
	 * Signals take properties only; ports are reported and return EMPTY.
	 */
	private static IDs addToSignal(EAFactoryContext context, Element child, Signal parent) {
		if (child instanceof Port) {
			SaveErrorHandler.reportSaveIssue(null, child, null, true, "Ports are not supported for Signals",
					context);
			return IDs.EMPTY;
		} else if (child instanceof Property) {
			return AttributeCreator.insertProperty(context, (Property) child, parent);
		}
		return null;
	}

	/**
	 * Owned behaviors and interface realizations of a behaviored classifier are handled here; an
	 * opaque behavior is inserted without its parent.
	 */
	private static IDs addToBehavioredClassifier(EAFactoryContext context, Element child, BehavioredClassifier parent) {
		if (child instanceof Interaction) {
			return InteractionCreator.insertInteraction(context, (Interaction) child, parent);
		} else if (child instanceof Activity) {
			return ActivityCreator.insertActivity(context, (Activity) child, parent);
		} else if (child instanceof StateMachine) {
			return StateMachineCreator.insertStateMachine(context, (StateMachine) child, parent);
		} else if (child instanceof InterfaceRealization) {
			return RelationshipCreator.insertInterfaceRealization(context, (InterfaceRealization) child, parent);
		} else if (child instanceof OpaqueBehavior) {
			return OperationCreator.insertOpaqueBehavior(context, (OpaqueBehavior) child);
		}
		return null;
	}

	/**
	 * Only enumeration literals are created under an enumeration.
	 */
	private static IDs addToEnumeration(EAFactoryContext context, Element child, Enumeration parent) {
		if (child instanceof EnumerationLiteral) {
			return AttributeCreator.insertEnumerationLiteral(context, (EnumerationLiteral) child, parent);
		}
		return null;
	}

	/**
	 * Only generalizations are created for this declaring class.
	 */
	private static IDs addToClassifier(EAFactoryContext context, Element child, Classifier parent) {
		if (child instanceof Generalization) {
			return RelationshipCreator.insertGeneralization(context, (Generalization) child, parent);
		}
		return null;
	}

	/**
	 * Parameters of operations and receptions reach this method; return parameters were already
	 * filtered out in isSupportedElement.
	 */
	private static IDs addToBehavioralFeature(EAFactoryContext context, Element child, BehavioralFeature parent) {
		if (child instanceof Parameter) {
			return ParameterCreator.insertParameter(context, (Parameter) child, parent);
		}
		return null;
	}

	/**
	 * Comments are the only child handled for features declared by Element.
	 */
	private static IDs addToElement(EAFactoryContext context, Element child, Element parent) {
		if (child instanceof org.eclipse.uml2.uml.Comment) {
			return CommentCreator.insertComment(context, (org.eclipse.uml2.uml.Comment) child, parent);
		}
		return null;
	}

	/**
	 * Connector ends are written through ConnectorCreator.
	 */
	private static IDs addToConnector(EAFactoryContext context, Element child, Connector parent) {
		if (child instanceof ConnectorEnd) {
			return ConnectorCreator.insertConnectorEnd(context, (ConnectorEnd) child, parent);
		}
		return null;
	}

	/**
	 * Message ends are written through RelationshipCreator.
	 */
	private static IDs addToMessage(EAFactoryContext context, Element child, Message parent) {
		if (child instanceof MessageEnd) {
			return RelationshipCreator.insertMessageEnd(context, (MessageEnd) child, parent);
		}
		return null;
	}

	/**
	 * Association ends are written through RelationshipCreator.
	 */
	private static IDs addToAssociation(EAFactoryContext context, Element child, Association parent) {
		if (child instanceof Property) {
			return RelationshipCreator.insertAssociationEnd(context, (Property) child, parent);
		}
		return null;
	}

	/**
	 * Handles imports and owned rules. An element import in the wrong kind of namespace is
	 * reported here and then returns null, so addInternal reports it a second time.
	 */
	private static IDs addToNamespace(EAFactoryContext context, Element child, Namespace parent) {
		if (child instanceof PackageImport) {
			// A profile's import of the UML metamodel is accepted as EMPTY and never written as a
			// package import.
			if ((child.eContainer() instanceof Profile)
					&& UMLProfileHelper.isUMLMetamodel(((PackageImport) child).getImportedPackage())) {
				return IDs.EMPTY;
			}
			return RelationshipCreator.insertPackageImport(context, (PackageImport) child, parent);
		} else if (child instanceof ElementImport) {
			// Element imports are saved as metaclasses only in packages that are not models.
			if ((parent instanceof org.eclipse.uml2.uml.Package) && !(parent instanceof Model)) {
				return ElementCreator.insertMetaclass(context, (ElementImport) child,
						(org.eclipse.uml2.uml.Package) parent);
			}
			String msg = "Element imports may only be saved in packages, not in: " + parent;
			SaveErrorHandler.reportSaveIssue(null, child, UMLPackage.Literals.NAMESPACE__ELEMENT_IMPORT, true, msg,
					context);
		} else if (UMLPackage.Literals.CONSTRAINT.equals(child.eClass())) {
			// An exact Constraint is inserted; its subclasses fall to the next branch and are
			// accepted as EMPTY without an EA element.
			return ConstraintCreator.insertConstraint(context, (Constraint) child);
		} else if (child instanceof Constraint) { 
			return IDs.EMPTY;
		}
		return null;
	}

	private static IDs addToConstraint(EAFactoryContext context, Element child, Constraint parent) {
		if (child instanceof ValueSpecification) {
			// The value specification is written into the owning constraint through
			// ConstraintChanger instead of as an element of its own, so EMPTY is returned.
			ConstraintChanger.setConstraint(context, parent, child);
			return IDs.EMPTY;
		}
		return null;
	}

	private static IDs addToInstanceSpecification(EAFactoryContext context, Element child, InstanceSpecification parent) {
		if (child instanceof Slot) {
			// Each slot triggers an update of every slot of the instance specification, so an
			// instance with three slots has updateSlots called three times.
			SlotChanger.updateSlots(context, parent);
			return IDs.EMPTY;
		}
		return null;
	}

	/**
	 * IDs that carry only a GUID are recorded through addGuidElement and get no adapter. Other IDs
	 * create an adapter through the context, which also receives any exposed interfaces.
	 */
	private static void registerAtContext(Element child, IDs ids, EAFactoryContext context) {
		if (ids instanceof IDs.GUID) {
			context.addGuidElement(child, ids.guid);
		} else {
			EAAdapter adapter = context.add(child, ids);
			// Exposed interfaces are attached only when both the IDs and the new adapter support
			// them, and only when the list is non-null and non-empty.
			if ((ids instanceof IDs.IDsWithExposedInterfaces) && (adapter instanceof IEAExposedInterfaceAdapter)) {
				List<IEAExposedInterfaceAdapter.ExposedInterface> exInterfaces = ((IDs.IDsWithExposedInterfaces) ids)
						.getExposedInterfaces();
				if ((exInterfaces != null) && !exInterfaces.isEmpty()) {
					((IEAExposedInterfaceAdapter) adapter).addExposedInterfaces(exInterfaces);
				}
			}
		}
	}

	/**
	 * After an association or connector is created, adapts each of its ends so they are known to
	 * the adapter factory. Objects that are neither, or that are not connected to EA, are left
	 * alone.
	 */
	private static void registerAssociationAndConnectorEnds(EObject object, EAFactoryContext context) {
		boolean isAssociation = object instanceof Association;
		boolean isConnector = object instanceof Connector;
		if (!isAssociation && !isConnector) {
			return;
		} else if (!EAResourceUtils.isEAConnectedElement(object)) {
			return;
		}

		if (isAssociation) {
			for (Property end : ((Association) object).getMemberEnds()) {
				// The returned adapter is not used; only the adaptation itself is needed.
				context.getAdapterFactory().adapt(end);
			}
		} else if (isConnector) {
			for (ConnectorEnd end : ((Connector) object).getEnds()) {
				context.getAdapterFactory().adapt(end);
			}
		}
	}

}
