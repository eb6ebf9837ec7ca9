package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.utils.UMLStatesHelper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityGroup;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.AttributeOwner;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Vertex;

/**
 * Builds up the containment tree of the loaded elements.
 */
public class EAElementContainmentTreeBuilder {
	/**
	 * Parents are known only by id until build() has run. Every element in elementToParentId is
	 * either placed in a container or removed from the context.
	 */
	private final EAFactoryContext context;
	private final Map<Element, Integer> elementToParentId;
	private final Map<Behavior, ActivityPartition> behaviorToPartitionMap;
	private final Map<Integer, IObjectRow.EAForkAndJoinKind> forkAndJoinIdToKind;

	public EAElementContainmentTreeBuilder(EAFactoryContext context, Map<Element, Integer> elementToParentId,
			Map<Behavior, ActivityPartition> behaviorToPartitionMap,
			Map<Integer, IObjectRow.EAForkAndJoinKind> forkAndJoinIdToKind) {
		super();
		this.context = context;
		this.elementToParentId = elementToParentId;
		this.behaviorToPartitionMap = behaviorToPartitionMap;
		this.forkAndJoinIdToKind = forkAndJoinIdToKind;
	}

	public void build(EAUMLExtensionManager extensionManager) {
		// The order of the branches matters. Element-typed checks come first, then parent-typed
		// ones. An Activity is a UML Class, so a Classifier under an Activity is nested by the
		// Class branch and never reaches the Activity branch.
		for (Element it : elementToParentId.keySet()) {
			Integer parentId = elementToParentId.get(it);
			EObject parent = context.getElementForId(parentId);
			if (it instanceof Property) {
				if (parent instanceof AttributeOwner) {
					// Properties must be contained in attribute owners
					((AttributeOwner) parent).getOwnedAttributes().add((Property) it);
				} else {
					handleDanglingElement(it, parentId);
				}
			} else if (it instanceof Comment) {
				if (parent instanceof Element) {
					((Element) parent).getOwnedComments().add((Comment) it);
				} else {
					// remove all comments that can't be reached (highly
					// unlikely...)
					handleDanglingElement(it, parentId);
				}
			} else if (it instanceof Vertex) {
				Region region = getOrCreateRegion(it, parent);
				if (region != null) {
					region.getSubvertices().add((Vertex) it);
				} else {
					handleDanglingElement(it, parentId);
				}
			} else if ((it instanceof Behavior) && (parent instanceof BehavioredClassifier)) {
				((BehavioredClassifier) parent).getOwnedBehaviors().add((Behavior) it);
				// When the parent still carries a LoadInfo annotation, the LoadInfo annotation of
				// the behavior is removed.
				if (((Element) parent).getEAnnotation("http://com.syvilia.bridges.ea.uml/LoadInfo") != null) {
					removeIncompleteDisclaimer(it);
				}
			} else if ((it instanceof Gate) && (parent instanceof Interaction)) {
				((Interaction) parent).getFormalGates().add((Gate) it);
			} else if ((it instanceof Lifeline) && (parent instanceof Interaction)) {
				((Interaction) parent).getLifelines().add((Lifeline) it);
			} else if ((it instanceof Artifact) && (parent instanceof Artifact)) {
				((Artifact) parent).getNestedArtifacts().add((Artifact) it);
			} else if ((it instanceof Node) && (parent instanceof Node)) {
				((Node) parent).getNestedNodes().add((Node) it);
			} else if ((it instanceof PackageableElement) && (parent instanceof Component)) {
				((Component) parent).getPackagedElements().add((PackageableElement) it);
			} else if (parent instanceof ActivityPartition) {
				// Handle potential sub partitions first
				if (it instanceof ActivityPartition) {
					((ActivityPartition) parent).getSubpartitions().add((ActivityPartition) it);
				} else {
					// The retrieved partition could be a sub partition so we
					// need to walk up the tree to finally find the owning
					// activity. Sometimes we have a partition without the owner
					// (those are where we start) so just return null in this
					// case to remove the partition from the data model.
					Activity parentActivity = getActivityParent((ActivityPartition) parent);
					if (parentActivity != null) {
						if (it instanceof ActivityNode) {
							((ActivityPartition) parent).getNodes().add((ActivityNode) it);
							// Special case: When there is a node, it is implied
							// that it is
							// inside the activity too, but the EA graph does
							// not have such a connection stored, we have to do
							// it:
							parentActivity.getOwnedNodes().add((ActivityNode) it);
							// A node is added to both ownedNodes and nodes of the activity,
							// besides the partition's nodes.
							parentActivity.getNodes().add((ActivityNode) it);
						} else if (it instanceof Behavior) {
							// There is no partition.getOwnedBehaviors(), so we
							// store the associated partition externally
							parentActivity.getOwnedBehaviors().add((Behavior) it);
							// Callers read this map to restore the partition of the behavior.
							behaviorToPartitionMap.put((Behavior) it, (ActivityPartition) parent);
							// Disclaimer incomplete as partition is not added.
							removeIncompleteDisclaimer(it);
						} else if (it instanceof Classifier) {
							parentActivity.getNestedClassifiers().add((Classifier) it);
						} else {
							handleDanglingElement(it, parentId);
						}
					} else {
						handleDanglingElement(it, parentId);
					}
				}
			} else if (it instanceof Classifier) {
				if (parent instanceof Interface) {
					((Interface) parent).getNestedClassifiers().add((Classifier) it);
				} else if (parent instanceof org.eclipse.uml2.uml.Class) {
					((org.eclipse.uml2.uml.Class) parent).getNestedClassifiers().add((Classifier) it);
					if (((Element) parent).getEAnnotation("http://com.syvilia.bridges.ea.uml/LoadInfo") != null) {
						removeIncompleteDisclaimer(it);
					}
				} else {
					handleDanglingElement(it, parentId);
				}
			} else if (it instanceof InstanceSpecification && parent instanceof Interaction) {
				// An InstanceSpecification under an Interaction goes to the interaction's nearest
				// package. Without a package it is removed.
				org.eclipse.uml2.uml.Package pack = ((Interaction) parent).getNearestPackage();
				if (pack != null) {
					pack.getPackagedElements().add((InstanceSpecification) it);
				} else {
					handleDanglingElement(it, parentId);
				}
			} else if (parent instanceof Activity) {
				if (extensionManager.isSupportActivity()) {
					Activity parentActivity = (Activity) parent;
					if (it instanceof ActivityNode) {
						parentActivity.getOwnedNodes().add((ActivityNode) it);
						parentActivity.getNodes().add((ActivityNode) it);
					} else if (it instanceof ActivityPartition) {
						parentActivity.getOwnedGroups().add((ActivityPartition) it);
						parentActivity.getGroups().add((ActivityPartition) it);
						parentActivity.getPartitions().add((ActivityPartition) it);
					} else {
						handleDanglingElement(it, parentId);
					}
				} else {
					handleDanglingElement(it, parentId);
				}
			} else {
				handleDanglingElement(it, parentId);
			}
		}
	}

	private Region getOrCreateRegion(EObject element, EObject parent) {
		// A fork or join vertex without a parent takes the region of an element connected to it.
		if ((parent == null) && UMLStatesHelper.isForkOrJoinVertex(element)) {
			// Fork/join vertices without a parent: derive the parent from the
			// elements connected to them.
			Integer id = context.getIdForElement(element);
			IObjectRow.EAForkAndJoinKind kind = forkAndJoinIdToKind.get(id);
			if (kind != null) {
				parent = getParentOfAnyConnectedElement(kind, new HashSet<IObjectRow.EAForkAndJoinKind>());
			}
		}
		if (parent instanceof StateMachine) {
			// Regions may only be contained in state machines or states, so
			// just return the first one
			return ((StateMachine) parent).getRegions().get(0);
		}
		if (parent instanceof State) {
			// A region may only be contained in a state machine or a state,
			// so if we have a state, we have to check if we already have an
			// existing region or create one...
			if (!((State) parent).getRegions().isEmpty()) {
				// Regions may only be contained in state machines or states, so
				// just return the first one
				return ((State) parent).getRegions().get(0);
			} else {
				// The new region is adapted like the loaded elements, so the context can track it.
				Region newRegion = ((State) parent).createRegion("");
				context.getAdapterFactory().adapt(newRegion);
				return newRegion;
			}
		}
		return null;
	}

	private EObject getParentOfAnyConnectedElement(IObjectRow.EAForkAndJoinKind kind,
			Set<IObjectRow.EAForkAndJoinKind> visitedNodes) {
		// The visited set is shared across the whole recursion. Each fork/join is examined at most
		// once, which ends cycles between connected fork/join vertices.
		if (!visitedNodes.add(kind)) {
			// The endless loop killer
			return null;
		}
		List<IObjectRow.EAForkAndJoinKind> neighbors = new LinkedList<>();
		// Currently the highest connected state that has the smallest depth...
		State highestConnectedElementParent = null;
		int highestConnectedElementDepth = 0;
		// First check if any connected element references a direct parent state
		// machine, remember the highest connected parent state or remember the
		// next one to continue searching in
		Set<Integer> connectedElementsIds = kind.getConnectedElementsIds();
		for (Integer connectedElementId : connectedElementsIds) {
			EObject connectedElement = context.getElementForId(connectedElementId);
			EObject connectedElementParent = getParent(connectedElement);
			// A state machine parent ends the search at once, even when a state was found earlier
			// in the loop.
			if (connectedElementParent instanceof StateMachine) {
				// We are at the root! Return this one
				return connectedElementParent;
			} else if (connectedElementParent instanceof State) {
				// Check if we have a higher level connected element
				if (highestConnectedElementParent != connectedElementParent) {
					int connectedElementDepth = getStateDepth((State) connectedElementParent);
					// The shallowest state wins, and ties keep the first one found. Example:
					// parents at depth 3 and depth 1 give the depth-1 state.
					if (highestConnectedElementParent == null
							|| connectedElementDepth < highestConnectedElementDepth) {
						highestConnectedElementParent = (State) connectedElementParent;
						highestConnectedElementDepth = getStateDepth(highestConnectedElementParent);
					}
				}
			}
			// Only continue searching for a state machine parent via connected
			// elements if we do not have a state parent
			if ((highestConnectedElementParent == null) && UMLStatesHelper.isForkOrJoinVertex(connectedElement)) {
				neighbors.add(forkAndJoinIdToKind.get(connectedElementId));
			}
		}
		if (highestConnectedElementParent != null) {
			return highestConnectedElementParent;
		}
		// Heavy recursive call - only if no direct parent state machine is
		// found...
		for (IObjectRow.EAForkAndJoinKind neighbor : neighbors) {
			EObject neighborParent = getParentOfAnyConnectedElement(neighbor, visitedNodes);
			if (neighborParent != null) {
				return neighborParent;
			}
		}
		return null;
	}

	/**
	 * Uses the loaded parent ids rather than EMF containment, because containment is still being
	 * built.
	 */
	private EObject getParent(EObject element) {
		Integer parentId = element != null ? elementToParentId.get(element) : null;
		if (IDs.isValidId(parentId)) {
			return context.getElementForId(parentId);
		}
		return null;
	}

	/**
	 * A state directly under a state machine has depth 1, and each enclosing state adds 1. A chain
	 * that does not end at a state machine counts only the states above that end, with 0 for the
	 * last one.
	 */
	private int getStateDepth(State state) {
		EObject owner = getParent(state);
		if (owner instanceof StateMachine) {
			return 1;// root state
		} else if (owner instanceof State) {
			return 1 + getStateDepth((State) owner);
		} else {
			return 0;// no state, no depth...
		}
	}

	private void removeIncompleteDisclaimer(Element it) {
		EAnnotation loadInfoAnnotation = it.getEAnnotation("http://com.syvilia.bridges.ea.uml/LoadInfo");
		if (loadInfoAnnotation != null) {
			it.getEAnnotations().remove(loadInfoAnnotation);
		}
	}

	/**
	 * Walks up nested partitions by parent id. Returns null when the chain ends at something other
	 * than an Activity.
	 */
	private Activity getActivityParent(ActivityGroup partition) {
		Integer parentId = elementToParentId.get(partition);
		EObject parent = context.getElementForId(parentId);
		if (parent instanceof Activity) {
			return (Activity) parent;
		} else if (parent instanceof ActivityGroup) {
			return getActivityParent((ActivityGroup) parent);
		} else {
			return null;
		}
	}

	/**
	 * Elements without a valid container are removed from the context, not left unowned.
	 */
	private void handleDanglingElement(Element it, Integer parentId) {
		context.remove(it);
		if (EABridgeActivator.DEBUG_MODE) {
			System.err.println("EAElementContainmentTreeBuilder.handleDanglingElement(): "
					+ "Cannot determine parent with id=" + parentId + " for: " + it);
		}
	}
}
