/*
 * Applies the property rows of the cross-reference table to UML elements that the loader has
 * already created. createProperty routes each row by its "Name" and "Type" columns, and for
 * "MOFProps" rows also by "Behavior". The chosen handler does one of three things: it parses the
 * "Description" with StringExtractor and sets UML attributes, it resolves GUIDs through the shared
 * context and links elements at once, or it queues a CrossReference with addXref to be resolved
 * later. State kept between rows holds pending trigger event text and the fork/join vertices
 * already moved between regions. The port-to-interface map must be set before port rows are
 * handled whenever the extension manager enables the conjugation override.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedTriggerAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.TriggerEventUtils;
import com.syvilia.bridges.ea.uml.internal.rows.IXrefRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;
import com.syvilia.bridges.ea.uml.utils.UMLStatesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.ChangeEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.JoinNode;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.TimeEvent;
import org.eclipse.uml2.uml.TimeExpression;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Vertex;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Uses the context, addXref and getExtensionManager supplied by AbstractEALoader. Each call to
 * createProperty handles exactly one row, but some results depend on rows handled earlier: trigger
 * event text and regions registered by GUID.
 */
class EAXrefPropertiesLoader extends AbstractEALoader implements IXrefRow {

    /**
     * A GUID written as "R{...}" points at the opposite end of the referenced association. Callers
     * drop only the leading character, so "R{X}" is looked up as "{X}". A null GUID yields false.
     */
    private static final Function<String, Boolean> IS_GUID_WITH_INV_ASSOC_END_PREFIX = guid -> guid != null
            && guid.startsWith("R{");
    // map of port id -> (interface id, is provided)
    private Map<Integer, Entry<Integer, Boolean>> portIdToSingleProvidedInterfaceIdMap;

    /**
     * Holds fork/join pseudostates that adjustOwningRegion has already moved. Its recursion along
     * outgoing transitions checks this set, so a loop of fork/join vertices ends. Nothing in this
     * class clears it, so it lasts as long as the loader.
     */
    private final Set<Pseudostate> forkJoinVerticesMovedToRegion = new HashSet<>();
    /**
     * Maps a trigger to the event text from its MOFProps "event" row. createTriggerEvent removes
     * the entry once an event is attached. Until then it stays, so that a later "kind" property
     * row can try again with the trigger kind.
     */
    private final Map<Trigger, String> triggerToEventData = new HashMap<>();

    /**
     * Passes the factory context and the cross-reference list on to AbstractEALoader. No state of
     * its own is set up here beyond the field initialisers.
     */
    public EAXrefPropertiesLoader(EAFactoryContext context,
            List<CrossReference> crossReferences) {
        super(context, crossReferences);
    }

    /**
     * Keys are port ids as returned by context.getIdForElement. In each value, the Boolean is true
     * for a provided interface and false for a required one. Ports that have no such interface are
     * missing from the map. addPortProperties reads this map without a null check when the
     * extension flag is on, so it must be set first.
     */
    public void setPortIdToSingleProvidedInterfaceIdMap(
            Map<Integer, Entry<Integer, Boolean>> portIdToSingleProvidedInterfaceIdMap) {
        this.portIdToSingleProvidedInterfaceIdMap = portIdToSingleProvidedInterfaceIdMap;
    }

    /**
     * Routing works in three layers: "Name" picks the row family, "Type" picks the kind of owner,
     * and "Behavior" (MOFProps only) picks the feature. Rows whose Name matches none of the
     * families are ignored without a report. Most handlers read "Description" either as a
     * key/value list or as a single GUID.
     */
    public void createProperty(Map<String, Object> row, EObject element) {
        String xrefName = (String) row.get("Name");
        String xrefType = (String) row.get("Type");
        if ("CustomProperties".equals(xrefName)) {
            // A "parameter property" row is cast to Parameter without a check, so its element must
            // be a Parameter.
            if ("parameter property".equals(xrefType)) {
                addParameterProperties((Parameter) element, row);
            } else if ("operation property".equals(xrefType)) {
                // CustomProperties on operations are not applied. They are only printed when debug
                // mode is on.
                if (EABridgeActivator.DEBUG_MODE) {
                    System.err.println("EAXrefLoader.createProperty() TODO handle: " + row);
                }
            } else if ("element property".equals(xrefType)) {
                addElementProperties(element, row);
            } else if ("attribute property".equals(xrefType)) {
                addAttributeProperties(element, row);
            } else if ("connector property".equals(xrefType)) {
                addConnectorProperties(element, row);
            }
        } else if ("MOFProps".equals(xrefName)) {
            String behavior = (String) row.get("Behavior");
            if ("element property".equals(xrefType)) {
                if ("redefinedProperty".equals(behavior)) {
                    // Port is tested before Property because every Port is also a Property.
                    // Swapping the tests would send ports down the property path, and their
                    // redefinedPort link would never be queued.
                    if (element instanceof Port) {
                        addPortRedefinition(element, (String) row.get("Description"));
                    } else if (element instanceof Property) {
                        addPropertyRedefinition(element, (String) row.get("Description"));
                    } else {
                        System.err.println("EAXrefPropertiesLoader TODO: load redefinition of: " + element);
                    }
                } // subsetting is only valid for properties / assoc ends
                else if ("subsettedProperty".equals(behavior)) {
                    if (element instanceof Property) {
                        addPropertySubsetted(element, (String) row.get("Description"));
                    } else {
                        System.err.println("EAXrefPropertiesLoader TODO: load subsetted of: " + element);
                    }
                } else if ("event".equals(behavior)) {
                    if (element instanceof Trigger) {
                        addTriggerEvent((Trigger) element, (String) row.get("Description"));
                    } else {
                        System.err.println("EAXrefPropertiesLoader TODO: load event of: " + element);
                    }
                } else {
                    addElementProperties(element, row);
                }
            } else if ("connector property".equals(xrefType)) {
                // Trigger connector rows must be taken out of the row list before it reaches this
                // class. If one arrives anyway, the IllegalStateException stops the load.
                if ("trigger".equals(behavior)) {
                    // triggers are expected to be handled and removed from the xref property list already
                    throw new IllegalStateException(
                            "Triggers should already be handled and removed in EAXrefLoader!");
                } else {
                    addConnectorProperties(element, row);
                }
            } else if ("attribute property".equals(xrefType)) {
                // The attribute element is passed on without a type check. The redefinition and
                // subsetting handlers only queue a CrossReference, so nothing is cast here.
                if ("redefinedProperty".equals(behavior)) {
                    addPropertyRedefinition(element, (String) row.get("Description"));
                } // subsetting is only valid for properties / assoc ends
                else if ("subsettedProperty".equals(behavior)) {
                    addPropertySubsetted(element, (String) row.get("Description"));
                }
            } else if ("operation property".equals(xrefType) && "redefinedOperation".equals(behavior)) {
                addOperationRedefinition(element, (String) row.get("Description"));
            } else if ("connectorSrcEnd property".equals(xrefType)) {
                if ("redefinedProperty".equals(behavior)) {
                    addAssocEndRedefinition(element, /* src */true, (String) row.get("Description"));
                } // subsetting is only valid for properties / assoc ends
                else if ("subsettedProperty".equals(behavior)) {
                    addAssocEndSubsetted(element, /* src */true, (String) row.get("Description"));
                }
            } else if ("connectorDestEnd property".equals(xrefType)) {
                if ("redefinedProperty".equals(behavior)) {
                    addAssocEndRedefinition(element, /* src */false, (String) row.get("Description"));
                } // subsetting is only valid for properties / assoc ends
                else if ("subsettedProperty".equals(behavior)) {
                    addAssocEndSubsetted(element, /* src */false, (String) row.get("Description"));
                }
            } else if (EABridgeActivator.DEBUG_MODE) {
                System.err.println("EAXrefPropertiesLoader TODO: load MOFProps: " + row);
            }
        } else if ("Partitions".equals(xrefName)) {
            if ("element property".equals(xrefType)) {
                addRegions(element, (String) row.get("Description"));
            }
        }
    }

    /**
     * The parsed map is changed here: OwningRegion is removed, and in debug mode empty and known
     * keys are stripped. StringExtractor.extractProperties must therefore return a map that allows
     * removal.
     */
    private void addElementProperties(EObject element, Map<String, Object> row) {
        String description = (String) row.get("Description");
        Map<String, String> properties = StringExtractor.extractProperties(description);
        // owning region of a vertex should be handled first
        if (element instanceof Vertex && properties.containsKey("OwningRegion")) {
            // if there is a region specified, and it is different from the vertex's container,
            // then we have to move the vertex into the proper region
            adjustOwningRegion((Vertex) element, properties.get("OwningRegion"));
            // no need to handle the property later on
            properties.remove("OwningRegion");
        }
        // The order of the instanceof tests matters. Component, Activity and Interaction are all
        // UML Classes, so they must be tested before Class, and Port must be tested before
        // Property. Behaviors with no branch of their own, such as StateMachine, reach
        // addClassProperties and get only isActive.
        if (element instanceof Component) {
            addComponentProperties(((Component) element), properties);
        } else if (element instanceof Activity) {
            addActivityProperties((Activity) element, properties);
        } else if (element instanceof ActivityPartition) {
            addActivityPartitionProperties((ActivityPartition) element, properties);
        } else if (element instanceof JoinNode) {
            addJoinNodeProperties((JoinNode) element, properties);
        } else if (element instanceof Trigger) {
            addTriggerProperties((Trigger) element, properties);
        } else if (element instanceof Parameter) {
            addActivityParameterProperties((Parameter) element, properties);
        } else if (element instanceof Port) {
            addPortProperties((Port) element, properties);
        } else if (element instanceof org.eclipse.uml2.uml.Package) {
            addPackageProperties((org.eclipse.uml2.uml.Package) element, properties);
        } else if (element instanceof Interaction) {
            // Interaction gets the raw Description rather than the parsed map, because its
            // "specification" value is a single GUID.
            addInteractionProperties((Interaction) element,
                    (String) row.get("Behavior"), description);
        } else if (element instanceof Property) {
            addPartProperties((Property) element, properties);
        } else if (element instanceof State) {
            addStateProperties((State) element, properties);
        } else if (element instanceof org.eclipse.uml2.uml.Class) {
            addClassProperties((org.eclipse.uml2.uml.Class) element, properties);
        } else if (element instanceof Artifact) {
            addArtifactProperties((Artifact) element, properties);
        } else if (EABridgeActivator.DEBUG_MODE) {
            // filter out empty properties
            properties.keySet()
                    .removeIf(key -> EAFactoryHelper.nullOrEmpty(properties.get(key)));
            // enumerations here have an invalid isActive property, which is just ignored
            // also element imports do not know isActive
            if (element instanceof Enumeration || element instanceof ElementImport) {
                properties.remove("isActive");
            }
            // instance specification here has an invalid property, which is just ignored
            if (element instanceof InstanceSpecification) {
                properties.remove("isIndirectlyInstantiated");
            }
            // pseudo-states for fork and join do not know their kind
            if (UMLStatesHelper.isForkOrJoinVertex(element)) {
                properties.remove("kind");
            }
            // if there is anything left, report it
            if (!properties.isEmpty()) {
                System.err.println("EAXrefPropertiesLoader.addElementProperties()"
                        + " ignoring properties: " + properties
                        + " for element: " + element);
            }
        }
    }

    /**
     * The Description is parsed as key/value pairs for every connector. The Transition "effect"
     * and InformationFlow "conveyed" cases instead read the raw Description as GUIDs.
     */
    private void addConnectorProperties(EObject element, Map<String, Object> row) {
        String description = (String) row.get("Description");
        Map<String, String> properties = StringExtractor.extractProperties(description);
        // properties of the connector
        if (element instanceof Generalization) {
            if (properties.containsKey("isSubstitutable")) {
                ((Generalization) element).setIsSubstitutable(
                        EAFactoryHelper.convertBooleanFlag(properties.get("isSubstitutable")));
            }
        } else if (element instanceof Association) {
            if (properties.containsKey("isDerived")) {
                ((Association) element).setIsDerived(
                        EAFactoryHelper.convertBooleanFlag(properties.get("isDerived")));
            }
        } else if (element instanceof Transition) {
            // An "effect" row takes precedence for transitions, and its Description is the GUID of
            // the behavior. The kind is only read from rows with any other behavior.
            if ("effect".equals(row.get("Behavior"))) {
                setTransitionEffect((Transition) element, (String) row.get("Description"));
            } else if (properties.containsKey("kind")) {
                ((Transition) element).setKind(
                        EAFactoryHelper.convertTransitionKind(properties.get("kind")));
            }
        } else if (element instanceof InformationFlow) {
            // Information flows only take the "conveyed" behavior. Any other row for an
            // information flow is dropped without even a debug message.
            if ("conveyed".equals(row.get("Behavior"))) {
                setInformationFlowConveyed((InformationFlow) element, (String) row.get("Description"));
            }
        } else if (element instanceof ObjectFlow) {
            if (properties.containsKey("isMulticast")) {
                ((ObjectFlow) element).setIsMulticast(
                        EAFactoryHelper.convertBooleanFlag(properties.get("isMulticast")));
            }
            if (properties.containsKey("isMultireceive")) {
                ((ObjectFlow) element).setIsMultireceive(
                        EAFactoryHelper.convertBooleanFlag(properties.get("isMultireceive")));
            }
        } else if (EABridgeActivator.DEBUG_MODE) {
            System.err.println("EAXrefLoader.addConnectorProperties()"
                    + " ignoring properties: " + properties
                    + " for element: " + element);
        }
    }

    /**
     * The Description is a comma-separated list of GUIDs. For "{A},{B}", each token is resolved
     * separately. Classifiers are added to conveyed. Tokens that resolve to other element types
     * are collected and reported together in one message after the loop. Tokens that resolve to
     * nothing are each reported at once as an xref issue.
     */
    private void setInformationFlowConveyed(InformationFlow informationFlow, String description) {
        if (description == null || description.trim().isEmpty()) {
            return;
        }

        List<String> nonClassifiers = new ArrayList<>(3);
        for (String guid : description.split(",")) {
            if (guid.trim().isEmpty()) {
                continue;
            }
            EObject element = guid.isEmpty() ? null : context.getElementForGuid(guid);
            if (element instanceof Classifier) {
                informationFlow.getConveyeds().add((Classifier) element);
            } else {
                if (element != null) {
                    nonClassifiers.add(UMLUtil.getQualifiedText(element));
                } else {
                    String msg = "Failed to resolve conveyed element: " + guid;
                    LoadErrorHandler.reportLoadXrefIssue(informationFlow,
                                        UMLPackage.Literals.INFORMATION_FLOW__CONVEYED, guid,
                                        /* single */false,
                            msg, context);
                }
            }
        }
        // A single aggregated issue lists the qualified names of every element that resolved but
        // is not a Classifier.
        if (!nonClassifiers.isEmpty()) {
            // report all conveyed elements that are not classifiers
            String msg = "Conveyed elements must be UML classifiers, but these are not: "
                    + JoinStr.join(nonClassifiers);
            LoadErrorHandler.reportLoadIssue(null/* extensionResult */, informationFlow,
                            UMLPackage.Literals.INFORMATION_FLOW__CONVEYED, /* single */false,
                            msg, context);
        }
    }

    /**
     * The Description is one GUID. Activities, interactions and state machines are wrapped in a
     * delegating behavior from EAOperationLoader. An Operation gets a generated activity that
     * calls it. The result replaces the current effect. A GUID that does not resolve is ignored
     * without a report; any other resolved type is reported as unsupported.
     */
    private void setTransitionEffect(Transition transition, String description) {
        if (description == null || description.isEmpty()) {
            return;
        }
        EObject behavior = context.getElementForGuid(description);
        if (behavior instanceof Activity
                || behavior instanceof Interaction
                || behavior instanceof StateMachine) {
            // If the current effect is an OpaqueBehavior, its name is carried over to the
            // replacement. Otherwise the new behavior gets a null name.
            String activityName = transition.getEffect() instanceof OpaqueBehavior
                                                                                  ? transition.getEffect().getName()
                                                                                  : null;
            Behavior delegatingBehavior =
                    EAOperationLoader.createDelegatingBehavior((Behavior) behavior, activityName);
            transition.setEffect(delegatingBehavior);
        }
        // for an operation, generate an activity that calls it
        else if (behavior instanceof Operation) {
            String activityName = transition.getEffect() instanceof OpaqueBehavior
                                                                                  ? transition.getEffect().getName()
                                                                                  : null;
            Activity activity =
                    EAOperationLoader.createCallOperationEffect((Operation) behavior, activityName);
            transition.setEffect(activity);
        } else if (behavior != null) {
            String msg = "Transition refers to unsupported effect: <" + behavior.eClass()
                    + "> " + UMLUtil.getQualifiedText(behavior);
            LoadErrorHandler.reportLoadIssue(null/* extensionResult */, transition,
                            UMLPackage.Literals.TRANSITION__EFFECT, /* single */false, msg, context);
        }
    }

    /**
     * Of an attribute's custom properties, only isID is applied, and only when the element is a
     * Property. Other keys are ignored.
     */
    private void addAttributeProperties(EObject element, Map<String, Object> row) {
        String description = (String) row.get("Description");
        Map<String, String> properties = StringExtractor.extractProperties(description);
        // isID / key
        if (element instanceof Property && properties.containsKey("isID")) {
            ((Property) element).setIsID(EAFactoryHelper.convertBooleanFlag(properties.get("isID")));
        }
    }

    /**
     * This attribute is set on every element-property row for a component. When the row lacks the
     * key, the value is reset to true rather than left as it was.
     */
    private void addComponentProperties(Component component, Map<String, String> properties) {
        String isIndirectlyInstantiatedProperty = properties.get("isIndirectlyInstantiated");
        component.setIsIndirectlyInstantiated(
                isIndirectlyInstantiatedProperty == null
                                                         ? true /* this is the default value */
                                                         : EAFactoryHelper.convertBooleanFlag(isIndirectlyInstantiatedProperty));
    }

    private void addClassProperties(org.eclipse.uml2.uml.Class clazz,
            Map<String, String> properties) {
        if (properties.containsKey("isActive")) {
            clazz.setIsActive(EAFactoryHelper.convertBooleanFlag(properties.get("isActive")));
        }
    }

    /**
     * Each flag is changed only when its key is present, so absent keys keep the activity's
     * current values.
     */
    private void addActivityProperties(Activity activity,
            Map<String, String> properties) {
        if (properties.containsKey("isReadOnly")) {
            activity.setIsReadOnly(EAFactoryHelper.convertBooleanFlag(properties.get("isReadOnly")));
        }
        if (properties.containsKey("isSingleExecution")) {
            activity.setIsSingleExecution(EAFactoryHelper.convertBooleanFlag(properties.get("isSingleExecution")));
        }
    }

    private void addActivityPartitionProperties(ActivityPartition activity,
            Map<String, String> properties) {
        if (properties.containsKey("isDimension")) {
            activity.setIsDimension(EAFactoryHelper.convertBooleanFlag(properties.get("isDimension")));
        }
        if (properties.containsKey("isExternal")) {
            activity.setIsExternal(EAFactoryHelper.convertBooleanFlag(properties.get("isExternal")));
        }
    }

    /**
     * Each row with joinSpec creates a new LiteralString holding the raw text and replaces any
     * previous join specification.
     */
    private void addJoinNodeProperties(JoinNode joinNode,
            Map<String, String> properties) {
        if (properties.containsKey("joinSpec")) {
            LiteralString joinSpec = UMLFactory.eINSTANCE.createLiteralString();
            joinSpec.setValue(properties.get("joinSpec"));
            joinNode.setJoinSpec(joinSpec);
        }
    }

    private void addArtifactProperties(Artifact artifact,
            Map<String, String> properties) {
        if (properties.containsKey("fileName")) {
            artifact.setFileName(properties.get("fileName"));
        }

    }

    /**
     * The specification link is made only for "specification" rows whose GUID resolves to a
     * BehavioralFeature. Any other result leaves the interaction unchanged and nothing is
     * reported.
     */
    private void addInteractionProperties(Interaction interaction,
            String behavior, String description) {
        if ("specification".equals(behavior) && description != null && !description.isEmpty()) {
            EObject element = context.getElementForGuid(description);
            if (element instanceof BehavioralFeature) {
                interaction.setSpecification((BehavioralFeature) element);
            }
        }
    }

    /**
     * The kind alone is not enough. createTriggerEvent also needs event text that a MOFProps
     * "event" row stored earlier through addTriggerEvent. A trigger whose event already exists has
     * no stored text, so this call has nothing left to do for it.
     */
    private void addTriggerProperties(Trigger trigger,
            Map<String, String> properties) {
        if (properties.containsKey("kind")) {
            // the trigger kind may be null; signal and call events are created anyway
            createTriggerEvent(trigger, properties.get("kind"));
        }
    }

    private void addStateProperties(State state, Map<String, String> properties) {

    }

    /**
     * Stores the text first and then tries with a null kind. Signal and call events can be built
     * from the GUID alone. Change and time events need the kind, so their text stays stored until
     * addTriggerProperties supplies it.
     */
    private void addTriggerEvent(Trigger trigger, String description) {
        if (!EAFactoryHelper.nullOrEmpty(description)) {
            // store the event data so that createTriggerEvent can read it
            triggerToEventData.put(trigger, description);
            createTriggerEvent(trigger, null);
        }
    }

    /**
     * extractEvent yields a referenced GUID as the key and a name or expression text as the value.
     * The event type is chosen in this order: a resolved Signal gives a SignalEvent, a resolved
     * Operation gives a CallEvent, and otherwise the kind "Change" or "Time" decides, with the
     * value as expression text. The GUID must be non-empty even for change and time events.
     */
    private void createTriggerEvent(Trigger trigger, String triggerKind) {
        // this is the description of the event
        String description = triggerToEventData.get(trigger);
        // find a real event, sometimes (by e.g. ChangeTrigger), we only have an association to
        // an empty event, from which we have to create the real event
        Entry<String, String> refGuidAndName = StringExtractor.extractEvent(description);
        // A null entry means there is no usable event text, possibly because none was stored for
        // this trigger, so the trigger stays without an event.
        if (refGuidAndName == null) {
            return;
        }

        if (!EAFactoryHelper.nullOrEmpty(refGuidAndName.getKey())) {
            // this trigger has an event
            // and it could be a concrete event, like CallEvent or SignalEvent
            Event event = null;
            EObject signalOrOperation = context.getElementForGuid(refGuidAndName.getKey());
            if (signalOrOperation instanceof Signal) {
                event = UMLFactory.eINSTANCE.createSignalEvent();
                ((SignalEvent) event).setSignal((Signal) signalOrOperation);
            } else if (signalOrOperation instanceof Operation) {
                event = UMLFactory.eINSTANCE.createCallEvent();
                ((CallEvent) event).setOperation((Operation) signalOrOperation);
            } else if ("Change".equals(triggerKind)) {
                event = UMLFactory.eINSTANCE.createChangeEvent();
                LiteralString value = UMLFactory.eINSTANCE.createLiteralString();
                value.setValue(refGuidAndName.getValue());
                ((ChangeEvent) event).setChangeExpression(value);
            } else if ("Time".equals(triggerKind)) {
                // the "when" field is a TimeExpression, so the literal string is wrapped into one
                event = UMLFactory.eINSTANCE.createTimeEvent();
                LiteralString value = UMLFactory.eINSTANCE.createLiteralString();
                TimeExpression when = UMLFactory.eINSTANCE.createTimeExpression();
                value.setValue(refGuidAndName.getValue());
                when.setExpr(value);
                ((TimeEvent) event).setWhen(when);
            }
            // When the trigger has no nearest package, the new event is thrown away and the stored
            // text is kept.
            if (event != null) {
                // add the event into the nearest package of the trigger
                org.eclipse.uml2.uml.Package pakkage = trigger.getNearestPackage();
                if (pakkage != null) {
                    // The name joins the trigger name and the extracted value. For example,
                    // trigger "t1" with value "x > 0" gives an event named "t1__x > 0".
                    event.setName(trigger.getName() + "__" + refGuidAndName.getValue());
                    pakkage.getPackagedElements().add(event);
                    trigger.setEvent(event);

                    // set the "triggers" property of the event, so we can use it later to create
                    // extended triggers
                    EAAdapter eventAdapter = context.getAdapterFactory().adapt(event);
                    TriggerEventUtils.setTriggerInEventAdapter(eventAdapter, trigger);

                    // the event data of this trigger is no longer needed
                    triggerToEventData.remove(trigger);

                    // also need to check if this trigger is part of an extension trigger, and if
                    // that is the case, set the event of all these triggers
                    EAExtendedTriggerAdapter triggerAdapter = EAExtendedTriggerAdapter.adapt(trigger);
                    // Triggers that the extended-trigger adapter lists as duplicates share this
                    // same event instance instead of each getting their own.
                    for (Trigger dupTrigger : triggerAdapter.getDuplicateTriggers()) {
                        dupTrigger.setEvent(event);
                    }
                }
            }
        }
    }

    /**
     * When the direction cannot be converted, the exception is reported against
     * PARAMETER__DIRECTION and the parameter keeps its previous direction. Unlike
     * addPartProperties, a default that is present is set even when it is empty.
     */
    private void addActivityParameterProperties(Parameter parameter,
            Map<String, String> properties) {
        if (properties.containsKey("isUnique")) {
            parameter.setIsUnique(EAFactoryHelper.convertBooleanFlag(properties.get("isUnique")));
        }
        if (properties.containsKey("isOrdered")) {
            parameter.setIsOrdered(EAFactoryHelper.convertBooleanFlag(properties.get("isOrdered")));
        }
        String direction = properties.get("direction");
        if (direction != null) {
            try {
                ParameterDirectionKind convertedDirection = EAFactoryHelper.convertParameterDirection(direction);
                parameter.setDirection(convertedDirection);
            } catch (Exception ex) {
                LoadErrorHandler.reportLoadIssue(ex, parameter, UMLPackage.Literals.PARAMETER__DIRECTION,
                                /* single */true,
                        "Could not read direction: " + direction, context);
            }
        }
        // default value
        String defaultValue = properties.get("default");
        if (defaultValue != null) {
            parameter.setDefault(defaultValue);
        }
    }

    /**
     * The URI is taken as written. When the key is absent, the package's current URI stays.
     */
    private void addPackageProperties(org.eclipse.uml2.uml.Package pack, Map<String, String> properties) {
        String uri = properties.get("URI");
        if (uri != null) {
            pack.setURI(uri);
        }
    }

    /**
     * Each flag is changed only when its key is present. The default value is skipped when it is
     * null or empty, so an empty entry does not clear an existing default.
     */
    private void addPartProperties(Property part, Map<String, String> properties) {

        if (properties.containsKey("isUnique")) {
            part.setIsUnique(EAFactoryHelper.convertBooleanFlag(properties.get("isUnique")));
        }
        if (properties.containsKey("isOrdered")) {
            part.setIsOrdered(EAFactoryHelper.convertBooleanFlag(properties.get("isOrdered")));
        }
        if (properties.containsKey("isReadOnly")) {
            part.setIsReadOnly(EAFactoryHelper.convertBooleanFlag(properties.get("isReadOnly")));
        }
        if (properties.containsKey("isStatic")) {
            part.setIsStatic(EAFactoryHelper.convertBooleanFlag(properties.get("isStatic")));
        }
        if (properties.containsKey("isDerived")) {
            part.setIsDerived(EAFactoryHelper.convertBooleanFlag(properties.get("isDerived")));
        }
        // default value
        String defaultValue = properties.get("default");
        if (!EAFactoryHelper.nullOrEmpty(defaultValue)) {
            part.setDefault(defaultValue);
        }
    }

    /**
     * Part-level flags are applied first, then the port's own flags. The interface check comes
     * last on purpose, so that it can overwrite the isConjugated value just read. For example, an
     * entry 42 -> (7, true) marks port 42 as providing its interface, so isConjugated becomes
     * false; with false it becomes true.
     */
    private void addPortProperties(Port port, Map<String, String> properties) {
        addPartProperties(port, properties);
        if (properties.containsKey("isService")) {
            port.setIsService(EAFactoryHelper.convertBooleanFlag(properties.get("isService")));
        }
        if (properties.containsKey("isID")) {
            port.setIsID(EAFactoryHelper.convertBooleanFlag(properties.get("isID")));
        }
        if (properties.containsKey("isBehavior")) {
            port.setIsBehavior(EAFactoryHelper.convertBooleanFlag(properties.get("isBehavior")));
        }
        if (properties.containsKey("isConjugated")) {
            port.setIsConjugated(EAFactoryHelper.convertBooleanFlag(properties.get("isConjugated")));
        }

        // check special case where port has a single provided/required interface
        // in that case, we want to ignore the conjugate status that we read from the properties.
        // Note that there might be no required or no provided interfaces, in which case no data is
        // present in the map for the port id
        if (getExtensionManager().isPortProvidedRequiredInterfaceIgnoreConjugated()) {
            Integer portId = context.getIdForElement(port);
            Entry<Integer, Boolean> interfaceId = portIdToSingleProvidedInterfaceIdMap.get(portId);
            // A port that has no entry in the map keeps the conjugation read from its properties.
            Boolean isProvided = interfaceId == null ? null : interfaceId.getValue();
            if (isProvided != null) {
                port.setIsConjugated(!isProvided);
            }
        }
    }

    /**
     * Handles "parameter property" rows, as opposed to element rows for parameters. The lower and
     * upper texts go to EABounds as found, and either may be null.
     */
    private void addParameterProperties(Parameter parameter, Map<String, Object> row) {
        String description = (String) row.get("Description");
        Map<String, String> properties = StringExtractor.extractProperties(description);
        // lower bound & upper bound
        String lowerBoundName = properties.get("lower");
        String upperBoundName = properties.get("upper");
        EABounds.apply(context, parameter, lowerBoundName, upperBoundName);
        // Any value other than "0" counts as true. So "1" gives true, "0" gives false, and a key
        // with a null value also gives true.
        if (properties.containsKey("isUnique")) {
            // isUnique is given as 0 or 1, so EAFactoryHelper is not used here
            parameter.setIsUnique(!"0".equals(properties.get("isUnique")));
        }
        if (properties.containsKey("isOrdered")) {
            parameter.setIsOrdered(EAFactoryHelper.convertBooleanFlag(properties.get("isOrdered")));
        }
    }

    /**
     * Redefinition and subsetting share one resolver. They differ only in which list of the chosen
     * end receives the target.
     */
    private void addAssocEndRedefinition(EObject element, boolean sourceNotDestEnd,
            String guid) {
        addAssocEndReference(element, sourceNotDestEnd, guid,
                (end, other) -> end.getRedefinedProperties().add(other));
    }

    private void addAssocEndSubsetted(EObject element, boolean sourceNotDestEnd, String guid) {
        addAssocEndReference(element, sourceNotDestEnd, guid,
                (end, other) -> end.getSubsettedProperties().add(other));
    }

    /**
     * Works only on binary associations. Index 0 is the source end and index 1 the destination
     * end. With the "R{" prefix, the GUID is stripped and a target association contributes its
     * opposite end. For example, the source end with "R{X}" looks up "{X}" and uses that
     * association's end 1, while plain "{X}" uses its end 0. Unlike the queued cross-references
     * below, the target must already resolve when this runs.
     */
    private void addAssocEndReference(EObject element, boolean sourceNotDestEnd, String guid,
            BiConsumer<Property, Property> addReference) {
        if (!EAFactoryHelper.nullOrEmpty(guid) && element instanceof Association) {
            // the first end in the list is the src end
            List<Property> ends = ((Association) element).getMemberEnds();
            // Associations that do not have exactly two member ends are skipped without a report.
            if (ends.size() == 2) {
                int assocEnd = sourceNotDestEnd ? 0 : 1;
                Property end = ends.get(assocEnd);
                String targetGuid = IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                        ? guid.substring(1)
                        : guid;
                EObject other = context.getElementForGuid(targetGuid);
                // if this is an inverted redefinition, we have to flip the associate end id
                if (other instanceof Association && ((Association) other).getMemberEnds().size() == 2) {
                    int otherAssocEnd = IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                            ? (assocEnd + 1) % 2
                            : assocEnd;
                    Property otherEnd = ((Association) other).getMemberEnds().get(otherAssocEnd);
                    addReference.accept(end, otherEnd);
                } else if (other instanceof Property) {
                    addReference.accept(end, (Property) other);
                } // other is null if the guid could not be resolved
                else if (other != null) {
                    // Any resolved type other than an association or a property throws, and the
                    // exception passes out of createProperty to its caller.
                    throw new UnsupportedOperationException("Redefinition / subset not yet"
                            + " implemented for: " + other);
                }
            }
        }
    }

    /**
     * Strips an "R" prefix and checks the rest against EAResource.PATTERN_GUID. A valid GUID is
     * queued as a CrossReference instead of being resolved now, so the target operation does not
     * have to be loaded yet. Invalid or empty text is dropped without a report.
     */
    private void addOperationRedefinition(EObject op, String guid) {
        String targetGuid = EAFactoryHelper.nullOrEmpty(guid)
                ? null
                : IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                        ? guid.substring(1)
                        : guid;
        // the redefined operation can be found as guid in description
        if (!EAFactoryHelper.nullOrEmpty(targetGuid) && EAResource.PATTERN_GUID
                .matcher(targetGuid).matches()) {
            addXref(new CrossReference(op,
                    UMLPackage.Literals.OPERATION__REDEFINED_OPERATION, targetGuid));
        }
    }

    /**
     * Same stripping and GUID check as for operations, but queued against redefinedProperty.
     */
    private void addPropertyRedefinition(EObject element, String guid) {
        String targetGuid = EAFactoryHelper.nullOrEmpty(guid)
                ? null
                : IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                        ? guid.substring(1)
                        : guid;
        // redefinition to parent association end can be found as guid in description
        if (!EAFactoryHelper.nullOrEmpty(targetGuid) && EAResource.PATTERN_GUID
                .matcher(targetGuid).matches()) {
            addXref(new CrossReference(element,
                    UMLPackage.Literals.PROPERTY__REDEFINED_PROPERTY, targetGuid));
        }
    }

    /**
     * Same stripping and GUID check, queued against subsettedProperty, so the target property may
     * be loaded later.
     */
    private void addPropertySubsetted(EObject element, String guid) {
        String targetGuid = EAFactoryHelper.nullOrEmpty(guid)
                ? null
                : IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                        ? guid.substring(1)
                        : guid;
        // the subsetted property can be found as guid in description
        if (!EAFactoryHelper.nullOrEmpty(targetGuid) && EAResource.PATTERN_GUID
                .matcher(targetGuid).matches()) {
            addXref(new CrossReference(element,
                    UMLPackage.Literals.PROPERTY__SUBSETTED_PROPERTY, targetGuid));
        }
    }

    /**
     * Queues two links, redefinedPort and redefinedProperty. The already stripped GUID, such as
     * "{X}" from "R{X}", is passed on, and since it no longer starts with "R{" it is not stripped
     * again.
     */
    private void addPortRedefinition(EObject element, String guid) {
        String targetGuid = EAFactoryHelper.nullOrEmpty(guid)
                ? null
                : IS_GUID_WITH_INV_ASSOC_END_PREFIX.apply(guid)
                        ? guid.substring(1)
                        : guid;
        // the redefined port can be found as guid in description
        if (!EAFactoryHelper.nullOrEmpty(targetGuid) && EAResource.PATTERN_GUID
                .matcher(targetGuid).matches()) {
            addXref(new CrossReference(element,
                    UMLPackage.Literals.PORT__REDEFINED_PORT, targetGuid));
            // because a Port is also a property, we have to add a redefined property here
            addPropertyRedefinition(element, targetGuid);
        }
    }

    /**
     * Entries are matched to existing regions by position, following the map's iteration order.
     * The i-th entry renames the i-th region, and missing positions get new regions. For example,
     * a state with one region and two partitions keeps and renames that region, adds a second, and
     * registers both GUIDs. If more regions exist than entries were listed, a RuntimeException is
     * thrown after this processing.
     */
    private void addRegions(EObject element, String description) {
        if (!(element instanceof State) && !(element instanceof StateMachine)) {
            return;
        }
        Map<String, String> regionsByGuid = StringExtractor.extractPartitionNames(description);
        if (regionsByGuid == null || regionsByGuid.isEmpty()) {
            return;
        }
        EList<Region> regions = element instanceof State
                                                          ? ((State) element).getRegions()
                                                          : ((StateMachine) element).getRegions();
        int index = 0;
        for (Entry<String, String> guidRegion : regionsByGuid.entrySet()) {
            String guid = guidRegion.getKey();
            String name = guidRegion.getValue();
            Region region;
            // When the size is smaller than index + 1, no region exists yet at this position.
            if (regions.size() < (index + 1)) {
                region = UMLFactory.eINSTANCE.createRegion();
                regions.add(region);
            } else {
                region = regions.get(index);
            }
            if (!Objects.equals(name, region.getName())) {
                region.setName(name);
            }
            // add guid here
            context.addGuidElement(region, guid);
            index++;
        }
        if (regions.size() > regionsByGuid.size()) {
            throw new RuntimeException("Unexpected number of regions: " + regions);
        }
    }

    /**
     * Moves a vertex into the region named by GUID, together with its outgoing transitions. It
     * then follows those transitions and moves the fork/join targets into the same region,
     * recursively. For example, fork F in region R1 with OwningRegion R2 under the same state
     * moves to R2, and a join J reached from F follows, along with J's own outgoing transitions.
     */
    private void adjustOwningRegion(Vertex element, String owningRegionGuid) {
        if (EAFactoryHelper.nullOrEmpty(owningRegionGuid)) {
            return;
        }
        EObject region = context.getElementForGuid(owningRegionGuid);
        EObject owner = element.eContainer();
        // move only if the vertex is not yet in the region and, if it is owned by a region,
        // that region has the same container as the target region
        if (region instanceof Region && owner != region
                && (!(owner instanceof Region)
                        || owner.eContainer() == region.eContainer())) {
            ((Region) region).getSubvertices().add(element);
            EList<Transition> outgoingTransitions = element.getOutgoings();
            if (!outgoingTransitions.isEmpty()) {
                ((Region) region).getTransitions().addAll(outgoingTransitions);
            }
            // fork / join vertices reached by outgoing transitions are moved into the same region
            if (UMLStatesHelper.isForkOrJoinVertex(element)) {
                forkJoinVerticesMovedToRegion.add((Pseudostate) element);
            }
            for (Transition transition : outgoingTransitions) {
                Vertex forkOrJoin = transition.getTarget();
                // Targets that are not fork/join vertices stay where they are. The recursive call
                // still checks its own conditions, so a target that is already in the region is
                // left alone.
                if (UMLStatesHelper.isForkOrJoinVertex(forkOrJoin)
                        && !forkJoinVerticesMovedToRegion.contains(forkOrJoin)) {
                    adjustOwningRegion(forkOrJoin, owningRegionGuid);
                }
            }
        }
    }
}
