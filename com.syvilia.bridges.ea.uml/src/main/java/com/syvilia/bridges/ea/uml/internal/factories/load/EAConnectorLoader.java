/*
 * Reads connector rows from the t_connector table and turns them into UML relationships, activity
 * edges, transitions, note links and package relations. The setters must run before loading,
 * because they supply the element IDs, proxy-connector maps and lookup tables the later steps
 * read. loadDataFromDatabase keeps only rows whose two ends are known element IDs or
 * proxy-connector element IDs, and records each rejected row as a hidden connector.
 * createModelFromData then builds the model in two passes, holding back rows whose ends are proxy
 * connectors. createConnector picks a builder by Connector_Type, handling some types here and
 * passing others to three helper loaders built from the same context, cross-reference list and
 * hidden-ID registry. Ends that cannot be set yet are recorded as cross references.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAConnectorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedTriggerAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Abstraction;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.ActivityGroup;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.CallBehaviorAction;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.ComponentRealization;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.ControlFlow;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Manifestation;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Realization;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.Vertex;

/**
 * Factory for loading connectors of the supported EA connector types.
 *
 */
class EAConnectorLoader extends AbstractEAConnectorLoader {

    /**
     * IDs of the elements in scope; a fetched connector is kept only if both of its ends are in
     * this list or are proxy-connector element IDs. Each check is a linear List.contains, so the
     * filter costs grow with list size times row count.
     */
    private List<Integer> elementIds;
    /**
     * Read by getActivityEdgeEnd to place a newly created CallBehaviorAction into the partition of
     * the behavior it calls; it must be set before activity edges with Behavior ends are built.
     */
    private Map<Behavior, ActivityPartition> behaviorToPartitionMap;

    /**
     * Keyed by connector GUID, each value a comma-separated list of trigger GUIDs; read by
     * createTransition and must be set before state-flow connectors are created.
     */
    private Map<String /*EA_GUID*/, String> transitionTriggers;

    /**
     * Rebuilt by every load and left null until loadDataFromDatabase has run; it holds the IDs of
     * accepted rows, including flow rows that createConnector later skips when activity support is
     * off.
     */
    private List<Integer> connectorIds;
    /**
     * Accepted connectors by GUID. isProxyConnectorId uses it to decide whether a proxy element
     * points at a connector of this load, and getElementOrConnectorProxy uses it to pick the
     * EClass of a proxy end.
     */
    private Map<String, String> connectorGuidToConnectorTypes;

    /**
     * Read without a null check for every ControlFlow, ObjectFlow and StateFlow row, so it must be
     * set before loading whenever such rows can occur.
     */
    private Map<Integer, IObjectRow.EAForkAndJoinKind> forkAndJoinIdToKind;

    /**
     * The three helper loaders each get the same context, cross-reference list and hidden-ID
     * registry as this loader, and the setters below forward their inputs to them.
     */
    private final EAConnectorAssociationLoader associationLoader;
    private final EAConnectorMessageLoader sequenceLoader;
    private final EAConnectorConnectorLoader connectorLoader;

    /**
     * Builds the three helper loaders at once, so the forwarding setters can be called right after
     * construction.
     */
    EAConnectorLoader(EAFactoryContext context, List<CrossReference> xrefs, HiddenIDs hiddenIds) {
        super(context, xrefs, hiddenIds);
        this.associationLoader = new EAConnectorAssociationLoader(context, xrefs, hiddenIds);
        this.sequenceLoader = new EAConnectorMessageLoader(context, xrefs, hiddenIds);
        this.connectorLoader = new EAConnectorConnectorLoader(context, xrefs, hiddenIds);
    }

    /**
     * Set the IDs of elements that shall be considered. This IDs are used to determine the connectors that will be
     * loaded.
     *
     * @param elementIds Element IDs to consider
     */
    void setElementIds(List<Integer> elementIds) {
        // Stores the caller's list itself, so later changes to that list affect the endpoint
        // checks of the next load.
        this.elementIds = elementIds;
    }

    /**
     * Kept by reference; only getActivityEdgeEnd reads it.
     */
    void setBehaviorToPartitionMap(Map<Behavior, ActivityPartition> behaviorToPartitionMap) {
        this.behaviorToPartitionMap = behaviorToPartitionMap;
    }

    /**
     * Only the Connector/Assembly/Delegate helper needs parent IDs, so the map goes there alone.
     */
    void setElementIdToParentIdMap(Map<Integer, Integer> elementIdToParentIdMap) {
        this.connectorLoader.setElementIdToParentIdMap(elementIdToParentIdMap);
    }

    /**
     * Kept by reference; updateForkJoinKinds changes the kind objects stored in it while rows are
     * fetched.
     */
    void setForkAndJoinIdToKind(Map<Integer, IObjectRow.EAForkAndJoinKind> forkAndJoinIdToKind) {
        this.forkAndJoinIdToKind = forkAndJoinIdToKind;
    }

    /**
     * Kept by reference and read by createTransition through the connector's ea_guid.
     */
    void setTransitionTriggers(Map<String, String> transitionTriggers) {
        this.transitionTriggers = transitionTriggers;
    }

    /**
     * Takes proxy element ID → (proxy element GUID, referenced connector GUID) and builds a second
     * index keyed by referenced connector GUID, whose values list the IDs of the proxy elements
     * pointing at it. For example, entries 7 → (gA, gC) and 9 → (gB, gC) put IDs for gA/7 and gB/9
     * under key gC.
     */
    void setProxyConnectorIds(Map<Integer, Map.Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids) {
        Map<String, List<IDs>> proxyConnectorIds = new HashMap<>();

        for (Map.Entry<Integer, Map.Entry<String, String>> entry : proxyConnectorElementIdToGuidAndConnectorGuids.entrySet()) {
            Integer proxyConnectorId = entry.getKey();
            String proxyConnectorGuid = entry.getValue().getKey();
            String connectorGuid = entry.getValue().getValue();

            // Proxy connectors are stored as elements, so their IDs carry the ELEMENT object type,
            // not CONNECTOR.
            IDs ids = new IDs(proxyConnectorGuid, proxyConnectorId, EAObjectType.ELEMENT);

            MapUtils.addToListMap(proxyConnectorIds, connectorGuid, ids);
        }

        // The base class and all three helpers get the same two maps, so every builder resolves
        // proxy ends from one shared index.
        super.setProxyConnectorIds(proxyConnectorElementIdToGuidAndConnectorGuids, proxyConnectorIds);
        this.associationLoader.setProxyConnectorIds(proxyConnectorElementIdToGuidAndConnectorGuids, proxyConnectorIds);
        this.sequenceLoader.setProxyConnectorIds(proxyConnectorElementIdToGuidAndConnectorGuids, proxyConnectorIds);
        this.connectorLoader.setProxyConnectorIds(proxyConnectorElementIdToGuidAndConnectorGuids, proxyConnectorIds);
    }

    /**
     * Forwarded only to the message helper, which builds Sequence connectors.
     */
    void setInstanceIdToLifelines(Map<Integer, List<Lifeline>> instanceIdToLifelines) {
        this.sequenceLoader.setInstanceIdToLifelines(instanceIdToLifelines);
    }

    /**
     * Forwarded only to the message helper.
     */
    void setInteractionDiagramIdToInteractionId(Map<Integer, Integer> interactionDiagramIdToInteractionId) {
        this.sequenceLoader.setInteractionDiagramIdToInteractionId(interactionDiagramIdToInteractionId);
    }

    /**
     * Forwarded only to the Connector/Assembly/Delegate helper, together with setPartToTypeMap
     * below.
     */
    void setClassifierIdToParts(Map<Integer, List<Property>> classifierIdToParts) {
        this.connectorLoader.setClassifierIdToParts(classifierIdToParts);
    }

    /**
     * Forwarded only to the Connector/Assembly/Delegate helper.
     */
    void setPartToTypeMap(Map<Property, EObject> partToTypeMap) {
        this.connectorLoader.setPartToTypeMap(partToTypeMap);
    }

    /**
     * Get the IDs of loaded connectors.
     *
     * @return The IDs.
     */
    List<Integer> getConnectorIds() {
        // Returns the live list built by the last load, or null if no load has run yet.
        return this.connectorIds;
    }

    /**
     * Returns the map's live key view, so it reflects the last load; calling it before
     * loadDataFromDatabase fails because the map field is still null.
     */
    Set<String> getConnectorGuids() {
        return this.connectorGuidToConnectorTypes.keySet();
    }

    /**
     * Returns what the message helper gathered while creating Sequence connectors, so it is only
     * meaningful after createModelFromData.
     */
    Map<Message, Message> getSyncMessagesWithReturn() {
        return sequenceLoader.getSyncMessagesWithReturn();
    }

    /**
     * Fetches the candidate rows, filters them in place, fills connectorIds and
     * connectorGuidToConnectorTypes from the kept rows, and returns the same list object with
     * rejected rows removed. If any step throws, the problem is reported and an empty list is
     * returned, and the two collections may then hold only part of the rows.
     */
    @Override
    protected List<Map<String/* column */, Object/* value */>> loadDataFromDatabase() {
        if (elementIds == null) {
            throw new IllegalStateException("Element IDs must be set before!");
        }

        try {
            // Rows come back ordered by SeqNo, so both the kept rows and connectorIds follow that
            // order.
            List<Map<String, Object>> data = loadConnectorData();
            // Initialize data structures with the upper bound of possible entries.
            // We will not remove these bounds in this step because we could have hidden or not supported connector
            // types.
            this.connectorIds = new ArrayList<>(data.size());
            // Created fresh on each load, so accepted GUIDs from a previous load do not carry
            // over.
            this.connectorGuidToConnectorTypes = new HashMap<>(data.size());

            // Worked out once per load, not once per row.
            Set<String> suppressedConnectorTypes = getSuppressedConnectorTypes();
            // An explicit iterator allows rejected rows to be removed while looping. When
            // loadConnectorData returns the immutable empty list, the loop body never runs, so
            // remove is never called on it.
            Iterator<Map<String, Object>> iter = data.iterator();
            while (iter.hasNext()) {
                Map<String, Object> row = iter.next();

                Integer startId = (Integer) row.get("Start_Object_ID");
                Integer endId = (Integer) row.get("End_Object_ID");
                Integer id = (Integer) row.get("Connector_ID");
                String guid = (String) row.get("ea_guid");
                String connectorType = (String) row.get("Connector_Type");

                // Runs before the endpoint and type checks, so rows that are rejected still update
                // the fork/join kinds of their ends.
                updateForkJoinKinds(startId, endId, connectorType);

                // An end counts as valid if it is an in-scope element or a proxy-connector
                // element. For example, start 5 in elementIds and end 12 only a proxy key makes
                // both ends valid.
                boolean startIdIsValid = this.elementIds.contains(startId)
                        || this.proxyConnectorElementIdToGuidAndConnectorGuids.keySet().contains(startId);
                boolean endIdIsValid = this.elementIds.contains(endId)
                        || this.proxyConnectorElementIdToGuidAndConnectorGuids.keySet().contains(endId);
                // A row is kept only if both ends are valid and its type is not suppressed; for
                // instance, a Sequence row is dropped when interactions are not supported, even if
                // both ends are known.
                if (startIdIsValid && endIdIsValid && !suppressedConnectorTypes.contains(connectorType)) {
                    this.connectorIds.add(id);
                    this.connectorGuidToConnectorTypes.put(guid, connectorType);
                } else {
                    // The rejected row leaves the returned list and is recorded as a hidden
                    // connector. Its third argument is the hidden end: the start if it is hidden,
                    // otherwise the end, otherwise null, as for suppressed types or out-of-scope
                    // ends.
                    iter.remove();

                    if (hiddenIds.isHiddenElement(startId)) {
                        this.hiddenIds.addHiddenConnector(id, guid, startId);
                    } else if (hiddenIds.isHiddenElement(endId)) {
                        this.hiddenIds.addHiddenConnector(id, guid, endId);
                    } else {
                        this.hiddenIds.addHiddenConnector(id, guid, null);
                    }
                }
            }

            return data;
        } catch (Exception e) {
            // Any exception during fetch or filtering ends here; it is printed, reported through
            // LoadErrorHandler, and the method falls through to the empty list.
            e.printStackTrace();

            String msg = "Loading connector data from database aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
        }

        return Collections.emptyList();
    }

    /**
     * For ControlFlow and ObjectFlow rows, and separately for StateFlow rows, it notifies the
     * fork/join kind recorded for each end, if any. The start end is called with false plus the
     * end ID, and the end end is called with true plus the start ID. Other connector types change
     * nothing.
     */
    private void updateForkJoinKinds(Integer startId, Integer endId, String connectorType) {
        if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ControlFlow.name().equals(connectorType)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ObjectFlow.name().equals(connectorType)) {
            IObjectRow.EAForkAndJoinKind startKind = forkAndJoinIdToKind.get(startId);
            if (startKind != null) {
                startKind.connectedToControlOrObjectFlow(false, endId);
            }

            IObjectRow.EAForkAndJoinKind endKind = forkAndJoinIdToKind.get(endId);
            if (endKind != null) {
                endKind.connectedToControlOrObjectFlow(true, startId);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.StateFlow.name().equals(connectorType)) {
            IObjectRow.EAForkAndJoinKind startKind = forkAndJoinIdToKind.get(startId);
            if (startKind != null) {
                startKind.connectedToStateFlow(false, endId);
            }

            IObjectRow.EAForkAndJoinKind endKind = forkAndJoinIdToKind.get(endId);
            if (endKind != null) {
                endKind.connectedToStateFlow(true, startId);
            }
        }
    }

    /**
     * Returns the connector types to drop during loading, based on the extension manager's support
     * flags. For example, interaction off and state machine on gives {Sequence}. ControlFlow and
     * ObjectFlow are never suppressed here; createConnector checks activity support for them
     * instead.
     */
    private Set<String> getSuppressedConnectorTypes() {
        boolean supportInteraction = getExtensionManager().isSupportInteraction();
        boolean supportStateMachine = getExtensionManager().isSupportStateMachine();

        if (supportInteraction && supportStateMachine) {
            // The shared immutable empty set is returned, which is fine because the caller only
            // calls contains.
            return Collections.emptySet();
        }

        // By default, create Set with 2 elements as these are the maximum if not all types are supported.
        Set<String> suppressedConnectorTypes = new HashSet<>(2);
        if (!supportInteraction) {
            suppressedConnectorTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Sequence.name());
        }
        if (!supportStateMachine) {
            suppressedConnectorTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.StateFlow.name());
        }

        return suppressedConnectorTypes;
    }

    private List<Map<String, Object>> loadConnectorData() throws SQLException {
        // With no element IDs in scope, the method returns the immutable empty list without
        // querying the database.
        if (elementIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Joins the supported type names with "','" inside one pair of quotes; for two types Usage
        // and Dependency this yields Connector_Type IN ('Usage','Dependency').
        String where = String.format("%s IN ('%s')", "Connector_Type",
                JoinStr.join("','", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES_SET));

        // Orders by SeqNo so that rows, connector IDs and model creation all follow the connector
        // sequence numbers.
        return this.context.db.selectOrdered("t_connector", where, new String[] { "SeqNo" }, TABLE_COLUMNS);
    }

    /**
     * Creates the model in two passes. The first pass creates connectors whose ends already exist
     * in the context. The second pass creates connectors that touch a proxy-connector end, once
     * the connectors they refer to have had their chance in the first pass. Rows whose ends are
     * neither existing elements nor usable proxies are skipped without a report.
     */
    @Override
    protected void createModelFromData(List<Map<String, Object>> data) {
        try {
            // Rows held back for the second pass, kept in their SeqNo order.
            List<Map<String, Object>> dataToProxyConnectors = new ArrayList<>();

            for (Map<String, Object> row : data) {
                Integer startId = (Integer) row.get("Start_Object_ID");
                Integer endId = (Integer) row.get("End_Object_ID");

                // Validity here means the element already exists in the context, which is stricter
                // than the ID check made during loading.
                boolean startIdValid = context.getElementForId(startId) != null;
                boolean endIdValid = context.getElementForId(endId) != null;

                // For example, if start exists and end 12 is a proxy element whose referenced GUID
                // was accepted, the row is held back. If that GUID was not accepted, the row is
                // dropped here.
                if (!startIdValid || !endIdValid) {
                    // The IDs might not be valid because they are proxy connector IDs that are not yet loaded.
                    boolean startIdValidOrProxy = startIdValid || isProxyConnectorId(startId);
                    boolean endIdValidOrProxy = endIdValid || isProxyConnectorId(endId);

                    if (startIdValidOrProxy && endIdValidOrProxy) {
                        // Create models for these last to ensure that the referenced connectors are already loaded.
                        dataToProxyConnectors.add(row);
                    }

                    continue;
                }

                // Ends that exist directly are created right away.
                doCreateModelFromData(row, startId, endId);
            }

            // A held-back row whose proxy end refers to a connector not yet created still works:
            // getElementOrConnectorProxy then returns an EMF proxy for that connector's GUID.
            for (Map<String, Object> row : dataToProxyConnectors) {
                // These connectors connect at least one 'proxy connector'; resolving the ends is handled in
                // #getElementOrConnectorProxy.
                Integer startId = (Integer) row.get("Start_Object_ID");
                Integer endId = (Integer) row.get("End_Object_ID");

                doCreateModelFromData(row, startId, endId);
            }
        } catch (Exception e) {
            // Failures inside a single connector are caught by doCreateModelFromData, so reaching
            // this block stops all remaining rows.
            e.printStackTrace();

            String msg = "Creating connectors aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
        }
    }

    /**
     * Catches failures per connector so one bad row does not stop the rest; the report names the
     * Connector_ID. Model changes made before the exception, such as an element already added to
     * its owner, stay in place.
     */
    private void doCreateModelFromData(Map<String, Object> row, Integer startId, Integer endId) {
        try {
            createConnector(row, startId, endId);
        } catch (Exception e) {
            String msg = new StringBuilder("Failed to create connector with ID ").append(row.get("Connector_ID"))
                    .toString();
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
        }
    }

    /**
     * Delegates to the association helper, so it depends on associations having been created by
     * createModelFromData first.
     */
    int createSlots() {
        return this.associationLoader.createSlotsFromAssociations();
    }

    /**
     * Returns true only if the ID is a proxy element whose referenced connector GUID is non-empty
     * and belongs to a connector accepted in this load.
     */
    private boolean isProxyConnectorId(Integer elementId) {
        Map.Entry<String, String> guids = this.proxyConnectorElementIdToGuidAndConnectorGuids.get(elementId);

        // An empty referenced GUID is rejected explicitly, before the lookup in the accepted
        // GUIDs.
        if (guids != null && EAFactoryHelper.nullOrEmpty(guids.getValue())) {
            // The proxy connector element may refer to a connector GUID that doesn't exist.
            // If so, don't accept it here.
            return false;
        } else if (guids != null && this.connectorGuidToConnectorTypes.containsKey(guids.getValue())) {
            // The connector will be loaded in a later step.
            return true;
        }

        return false;
    }

    /**
     * Resolves both ends, reads the start and end feature GUIDs from StyleEx, and hands the row to
     * the builder for its Connector_Type. The code indexes the feature array at 0 (start) and 1
     * (end), so it relies on at least two entries. A type that matches no branch produces nothing.
     */
    private void createConnector(Map<String, Object> row, Integer startId, Integer endId) {
        String type = (String) row.get("Connector_Type");
        EObject start = getElementOrConnectorProxy(startId);
        EObject end = getElementOrConnectorProxy(endId);

        // An end is null when it is neither a created element nor a proxy connector that can be
        // resolved; such rows are skipped without a report.
        if (start == null || end == null) {
            // Maybe duplicate or not supported.
            return;
        }

        String[] featureGuids = StringExtractor.extractLinkFeatureGuids((String) row.get("StyleEx"));

        if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Generalization.name().equals(type)) {
            createGeneralization(row, start, startId, end, endId);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Realisation.name().equals(type)) {
            createRealization(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Usage.name().equals(type)) {
            createUsage(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Manifest.name().equals(type)) {
            createManifestation(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Dependency.name().equals(type)) {
            createDependency(row, startId, start, endId, end, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ControlFlow.name().equals(type)) {
            // Activity support is checked here because loading does not suppress flow types, so
            // these rows are accepted but create nothing when activities are off.
            if (getExtensionManager().isSupportActivity()) {
                createControlFlow(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ObjectFlow.name().equals(type)) {
            if (getExtensionManager().isSupportActivity()) {
                createObjectFlow(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Abstraction.name().equals(type)) {
            createAbstraction(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.InformationFlow.name().equals(type)) {
            createInformationFlow(row, start, startId, end, endId, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Connector.name().equals(type)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Assembly.name().equals(type)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Delegate.name().equals(type)) {
            // Connector, Assembly and Delegate all go to the same helper, with the start and end
            // passed unchanged.
            this.connectorLoader.createConnector(row, start, startId, end, endId);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Association.name().equals(type)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Aggregation.name().equals(type)) {

            // An Association or Aggregation with the exact stereotype "extends" is built as an
            // Extension, the same as an Extension-typed row.
            String stereotype = (String) row.get("Stereotype");
            if ("extends".equals(stereotype)) {
                this.associationLoader.createExtension(row, start, startId, end, endId);
            } else {
                this.associationLoader.createAssociation(row, start, startId, end, endId);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Extension.name().equals(type)) {
            this.associationLoader.createExtension(row, start, startId, end, endId);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name().equals(type)) {
            createNoteLink(row, start, end, featureGuids[0], featureGuids[1]);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.StateFlow.name().equals(type)) {
            // StateFlow rows are already suppressed at load time when state machines are off; the
            // flag is checked again here as well.
            if (getExtensionManager().isSupportStateMachine()) {
                createTransition(row, start, end);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Sequence.name().equals(type)) {
            // Sequence rows are likewise filtered at load time and checked again here.
            if (getExtensionManager().isSupportInteraction()) {
                this.sequenceLoader.createMessage(row, start, startId, end, endId);
            }
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Package.name().equals(type)) {
            // A Package connector needs a "merge" or "import" stereotype (compared
            // case-sensitively); any other value throws, and doCreateModelFromData reports it with
            // the connector ID.
            String stereotype = (String) row.get("Stereotype");
            if ("merge".equals(stereotype)) {
                createPackageMerge(row, start, startId, end, endId);
            } else if ("import".equals(stereotype)) {
                createPackageImport(row, start, startId, end, endId);
            } else {
                throw new UnsupportedOperationException(
                        new StringBuilder("Unsupported 'Package' connector with stereotype: ").append(stereotype)
                                .toString());
            }
        }
    }

    /**
     * Get the element that represents the UML element that is connected if the element ID is an ID of a proxy element.
     * If the ID is an ID of a proxy connector element, a proxy or the real element of the connector is returned instead.
     *
     * @param elementId The ID of the element that is reached by the connectors end.
     * @return The resolved EObject - either if the ID was directly an ID of an UML element or the element where the
     *         element represented by the proxy connector ID is connected to.
     */
    private EObject getElementOrConnectorProxy(Integer elementId) {
        // First choice is a created element registered under the ID.
        EObject element = context.getElementForId(elementId);
        if (element != null) {
            return element;
        }

        // Element is either a proxy connector or another connector proxy.
        // 1. Possibility: It is a proxy connector and the corresponding connector is already created or it is not yet
        // created.
        // 2. Possibility: It is another connector that has the same type as the current connector.
        // Because the Object_Type has the same value for all connectors (= Connector_Type) we need to check that
        // differently.

        Map.Entry<String, String> guids = this.proxyConnectorElementIdToGuidAndConnectorGuids.get(elementId);
        // Null when the ID is not a proxy-connector element.
        String connectorGuid = guids == null ? null : guids.getValue();

        if (EAFactoryHelper.nullOrEmpty(connectorGuid)) {
            // Something is wrong - this is neither a proxy connector element, nor another type of connector.
            // We will not be able to load a connector if one of its endpoints is neither a UML element nor a
            // UML connector.
            return null;
        }

        // The referenced connector was already created, for example in the first pass or earlier
        // in the second pass.
        EObject createdConnector = context.getElementForGuid(connectorGuid);
        if (createdConnector != null) {
            // The EObject is already created for the connector GUID referenced by the proxy connector.
            return createdConnector;
        }

        // Only connectors accepted in this load can be stood in for by a proxy.
        String connectorType = this.connectorGuidToConnectorTypes.get(connectorGuid);

        if (EAFactoryHelper.nullOrEmpty(connectorType)) {
            // Something is wrong - we don't have a valid GUID for the referenced connector in this step, maybe it was
            // not loaded - we will not be able to load a connector if one of its endpoints is neither a UML element nor
            // a
            // UML connector.
            return null;
        }

        // Creates an EMF proxy of the matching UML EClass for the referenced connector GUID, so
        // the end can be referenced before the connector exists. For example, a proxy element
        // pointing at an uncreated Generalization with GUID g yields a Generalization proxy for g.
        if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Generalization.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.GENERALIZATION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Realisation.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.REALIZATION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Usage.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.USAGE, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Dependency.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.DEPENDENCY, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Abstraction.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.ABSTRACTION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Connector.name().equals(connectorType)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Assembly.name().equals(connectorType)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Delegate.name().equals(connectorType)) {

            return EAFactoryHelper.createProxy(UMLPackage.Literals.CONNECTOR, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Association.name().equals(connectorType)
                || IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Aggregation.name().equals(connectorType)) {

            return EAFactoryHelper.createProxy(UMLPackage.Literals.ASSOCIATION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Extension.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.EXTENSION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.StateFlow.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.TRANSITION, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Sequence.name().equals(connectorType)) {
            return EAFactoryHelper.createProxy(UMLPackage.Literals.MESSAGE, context, connectorGuid);
        } else if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Package.name().equals(connectorType)) {
            // Package connectors always get a PackageImport proxy, whatever their stereotype.
            return EAFactoryHelper.createProxy(UMLPackage.Literals.PACKAGE_IMPORT, context, connectorGuid);
        } else {
            // Manifest, ControlFlow, ObjectFlow, InformationFlow and NoteLink connectors reach
            // this branch; the issue is reported with the false flag and the end resolves to null.
            String msg = new StringBuilder("Could not load connector that is connected to a ").append(connectorType)
                    .append(" with GUID ").append(connectorGuid).append(" because connector type '").append(connectorType)
                    .append("' is not yet supported.").toString();

            LoadErrorHandler.reportLoadIssue(null, false, msg, context);

            return null;
        }
    }

    /**
     * Chooses ComponentRealization, InterfaceRealization or plain Realization. A feature link,
     * meaning a feature GUID at either end that resolves to a created element, always forces plain
     * Realization. Otherwise a non-Component Classifier realizing a Component gives
     * ComponentRealization, and a BehavioredClassifier realizing an Interface gives
     * InterfaceRealization. Stereotypes naming the other kind, compared without case, block a
     * branch. For example, Class→Component gives ComponentRealization, and Component→Component
     * gives Realization.
     */
    private void createRealization(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        String stereotype = (String) row.get("Stereotype");
        boolean hasFeatureLink = (startFeatureGuid != null && context.getElementForGuid(startFeatureGuid) != null)
                || (endFeatureGuid != null && context.getElementForGuid(endFeatureGuid) != null);

        if (!hasFeatureLink && end instanceof Component && start instanceof Classifier && !(start instanceof Component)
                && !"interfacerealization".equalsIgnoreCase(stereotype)) {
            createComponentRealization(row, start, startId, end, endId);
        } else if (!hasFeatureLink && end instanceof Interface && start instanceof BehavioredClassifier
                && !"componentrealization".equalsIgnoreCase(stereotype)) {
            createInterfaceRealization(row, start, startId, end, endId);
        } else {
            // The plain realization keeps any feature GUIDs, so configureDependency can point its
            // ends at operations or attributes.
            Realization realization = UMLFactory.eINSTANCE.createRealization();
            addDeepestPackageableElement(realization, (Element) start);
            configureDependency(row, realization, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * Routes Dependency rows by stereotype, compared case-sensitively: "usage" or "use" gives
     * Usage, and so does an empty stereotype when an Interface is used by a BehavioredClassifier.
     * "import" and "merge" give package relations, and anything else gives a plain Dependency. It
     * is an overload of the plain builder, told apart only by parameter order.
     */
    private void createDependency(Map<String/*column*/, Object/*value*/> row,
            Integer startId,
            EObject start, Integer endId, EObject end, String startFeatureGuid, String endFeatureGuid) {
        String stereotype = (String) row.get("Stereotype");
        if ("usage".equals(stereotype) || "use".equals(stereotype) || (EAFactoryHelper.nullOrEmpty(stereotype)
                && end instanceof Interface && start instanceof BehavioredClassifier)) {
            createUsage(row, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        } else if ("import".equals(stereotype)) {
            createPackageImport(row, start, startId, end, endId);
        } else if ("merge".equals(stereotype)) {
            createPackageMerge(row, start, startId, end, endId);
        } else {
            createDependency(row, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    private void createPackageImport(Map<String/*column*/, Object/*value*/> row, EObject start,
            Integer startId, EObject end, Integer endId) {
        // Only a Namespace can own a PackageImport; for any other start the row creates nothing.
        if (start instanceof Namespace) {
            PackageImport element = UMLFactory.eINSTANCE.createPackageImport();
            ((Namespace) start).getPackageImports().add(element);

            // If the end is not a created Package, a cross reference by endId is recorded instead
            // of setting the import target now.
            if (end instanceof org.eclipse.uml2.uml.Package) {
                element.setImportedPackage((org.eclipse.uml2.uml.Package) end);
            } else {
                addXref(new CrossReference(element,
                        UMLPackage.Literals.PACKAGE_IMPORT__IMPORTED_PACKAGE,
                        EAObjectType.ELEMENT, endId));
            }

            setNameAndCommendAndAddToContext(element, row);
        }
    }

    /**
     * Builds a Transition owned by the region that contains the start vertex. PDATA2 holds the
     * guard text and PDATA3 the effect; triggers come from transitionTriggers using the
     * connector's ea_guid. Rows whose ends are not both Vertex objects create nothing.
     */
    private void createTransition(Map<String/*column*/, Object/*value*/> row, EObject start, EObject end) {
        if (start instanceof Vertex && end instanceof Vertex) {
            Region region = ((Vertex)start).getContainer();
            Transition transition = UMLFactory.eINSTANCE.createTransition();
            region.getTransitions().add(transition);

            transition.setSource((Vertex)start);
            transition.setTarget((Vertex)end);

            String guard = (String) row.get("PDATA2");
            if (!EAFactoryHelper.nullOrEmpty(guard)) {
                // The guard is a Constraint with a string specification; it is owned by the
                // transition's rules and constrains that same transition.
                Constraint guardConstraint = UMLFactory.eINSTANCE.createConstraint();
                LiteralString guardValue = UMLFactory.eINSTANCE.createLiteralString();
                guardConstraint.setSpecification(guardValue);
                guardValue.setValue(guard);
                transition.setGuard(guardConstraint);
                transition.getOwnedRules().add(guardConstraint);
                guardConstraint.getConstrainedElements().add(transition);
            }

            String effect = (String) row.get("PDATA3");
            if (!EAFactoryHelper.nullOrEmpty(effect)) {
                transition.setEffect(EAOperationLoader.createOpaqueEffect(effect, null));
            }

            // transitionTriggers must have been set; a missing or empty entry means the transition
            // gets no triggers.
            String triggers = transitionTriggers.get(row.get("ea_guid"));
            if (!EAFactoryHelper.nullOrEmpty(triggers)) {
                // GUIDs are split on a bare comma and not trimmed, so each part must exactly match
                // a registered GUID.
                String[] triggerGuids = triggers.split(",");

                for (String triggerGuid : triggerGuids) {
                    EObject trigger = context.getElementForGuid(triggerGuid);
                    if (trigger instanceof Trigger) {
                        // A trigger already held by another container is duplicated instead of
                        // added, because adding it to this transition's containment list would
                        // move it away from its current owner.
                        if (trigger.eContainer() != null) {
                            EAExtendedTriggerAdapter triggerAdapter = EAExtendedTriggerAdapter.adapt(trigger);
                            Trigger triggerDup = triggerAdapter.createDuplicate();
                            transition.getTriggers().add(triggerDup);
                        } else {
                            transition.getTriggers().add((Trigger) trigger);
                        }
                    } else if (trigger == null) {
                        String msg = new StringBuilder("Transition refers to missing trigger: ").append(triggerGuid)
                                .toString();
                        LoadErrorHandler.reportLoadIssue(null, transition,
                                UMLPackage.Literals.TRANSITION__TRIGGER, false, msg, context);
                    } else {
                        String msg = new StringBuilder(
                                "Transition expects a trigger by GUID but it's not a trigger: ").append(trigger).toString();
                        LoadErrorHandler.reportLoadIssue(null, transition,
                                UMLPackage.Literals.TRANSITION__TRIGGER, false, msg, context);
                    }
                }
            }

            setNameAndCommendAndAddToContext(transition, row);
        }
    }

    /**
     * Links notes and constraints to what they annotate, after narrowing each end to a feature
     * when its feature GUID names a child of that end. The checks run one after another and are
     * not exclusive, so a Comment linked to another Comment annotates in both directions, and a
     * Comment-to-Constraint link both annotates and constrains.
     */
    private void createNoteLink(Map<String, Object> row, EObject start, EObject end, String startFeatureGuid,
            String endFeatureGuid) {
        EObject startElement = resolveFeatureGuid(start, startFeatureGuid);
        EObject endElement = resolveFeatureGuid(end, endFeatureGuid);

        if (startElement instanceof Comment && endElement instanceof Element) {
            ((Comment) startElement).getAnnotatedElements().add((Element) endElement);
        }
        if (endElement instanceof Comment && startElement instanceof Element) {
            ((Comment) endElement).getAnnotatedElements().add((Element) startElement);
        }
        if (startElement instanceof Constraint && endElement instanceof Element) {
            ((Constraint) startElement).getConstrainedElements().add((Element) endElement);
        }
        if (endElement instanceof Constraint && startElement instanceof Element) {
            ((Constraint) endElement).getConstrainedElements().add((Element) startElement);
        }
    }

    /**
     * Returns the element for the feature GUID only if it exists and is directly contained by
     * parent; in every other case, including an empty GUID, it returns parent itself.
     */
    private EObject resolveFeatureGuid(EObject parent, String featureGuid) {
        if (!EAFactoryHelper.nullOrEmpty(featureGuid)) {
            EObject element = context.getElementForGuid(featureGuid);
            if (element != null && element.eContainer() == parent) {
                return element;
            }
        }

        return parent;
    }

    private void createPackageMerge(Map<String/*column*/, Object/*value*/> row, EObject start,
            Integer startId, EObject end, Integer endId) {
        // Only a Package can own a PackageMerge; other starts create nothing.
        if (start instanceof org.eclipse.uml2.uml.Package) {
            PackageMerge element = UMLFactory.eINSTANCE.createPackageMerge();
            ((org.eclipse.uml2.uml.Package) start).getPackageMerges().add(element);

            if (end instanceof org.eclipse.uml2.uml.Package) {
                element.setMergedPackage((org.eclipse.uml2.uml.Package) end);
            } else {
                addXref(new CrossReference(element,
                        UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE,
                        EAObjectType.ELEMENT, endId));
            }

            setNameAndCommendAndAddToContext(element, row);
        }
    }

    /**
     * Only a Classifier start gets a Generalization.
     */
    private void createGeneralization(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId) {
        if (start instanceof Classifier) {
            Generalization generalization = UMLFactory.eINSTANCE.createGeneralization();
            ((Classifier) start).getGeneralizations().add(generalization);

            // If the end is not a created Classifier, a cross reference is recorded, unless the
            // end is hidden; in that case the generalization stays without a general.
            if (end instanceof Classifier) {
                generalization.setGeneral((Classifier) end);
            } else if (!this.hiddenIds.isHiddenElement(endId)) {
                addXref(new CrossReference(generalization,
                        UMLPackage.Literals.GENERALIZATION__GENERAL,
                        EAObjectType.ELEMENT, endId));
            }

            setNameAndCommendAndAddToContext(generalization, row);
        }
    }

    /**
     * Takes the Component from whichever end is one, preferring the end, and treats the other
     * end's ID as the realizing classifier. For example, start 3 (Class) and end 8 (Component)
     * give component 8 and classifierId 3.
     */
    private void createComponentRealization(Map<String/*column*/, Object/*value*/> row, EObject start,
            Integer startId, EObject end, Integer endId) {
        Component component = (Component) (end instanceof Component ? end : start);
        Integer classifierId = component == start ? endId : startId;

        ComponentRealization componentRealization = UMLFactory.eINSTANCE.createComponentRealization();
        component.getRealizations().add(componentRealization);

        // The realizing classifier is looked up again by ID, so a proxy end falls through to the
        // cross reference.
        EObject classifier = context.getElementForId(classifierId);
        if (classifier instanceof Classifier) {
            componentRealization.getRealizingClassifiers().add((Classifier) classifier);
        } else if (!this.hiddenIds.isHiddenElement(classifierId)) {
            addXref(new CrossReference(componentRealization,
                    UMLPackage.Literals.COMPONENT_REALIZATION__REALIZING_CLASSIFIER,
                    EAObjectType.ELEMENT, classifierId));
        }

        // Null feature GUIDs make both dependency ends resolve to whole elements: client is the
        // start and supplier is the end.
        configureDependency(row, componentRealization, start, startId, end, endId, null, null);
    }

    private void createInterfaceRealization(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId,
            EObject end, Integer endId) {
        // createRealization already checked that the start is a BehavioredClassifier before
        // choosing this path.
        InterfaceRealization interfaceRealization = UMLFactory.eINSTANCE.createInterfaceRealization();
        ((BehavioredClassifier) start).getInterfaceRealizations().add(interfaceRealization);

        // The contract is looked up again by endId; if it is not a created Interface, a cross
        // reference is recorded unless the end is hidden.
        EObject interfaze = context.getElementForId(endId);
        if (interfaze instanceof Interface) {
            interfaceRealization.setContract((Interface) interfaze);
        } else if (!this.hiddenIds.isHiddenElement(endId)) {
            addXref(new CrossReference(interfaceRealization,
                    UMLPackage.Literals.INTERFACE_REALIZATION__CONTRACT,
                    EAObjectType.ELEMENT, endId));
        }

        configureDependency(row, interfaceRealization, start, startId, end, endId, null, null);
    }

    /**
     * Builds a Usage for a NamedElement start; other starts create nothing.
     */
    private void createUsage(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            Usage usage = UMLFactory.eINSTANCE.createUsage();
            addDeepestPackageableElement(usage, (Element) start);
            configureDependency(row, usage, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * An Artifact start owns the Manifestation directly; any other NamedElement start places it
     * through addDeepestPackageableElement.
     */
    private void createManifestation(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            Manifestation manifestation = UMLFactory.eINSTANCE.createManifestation();
            if (start instanceof Artifact) {
                ((Artifact) start).getManifestations().add(manifestation);
            } else {
                addDeepestPackageableElement(manifestation, (Element) start);
            }
            configureDependency(row, manifestation, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
            // If the end is not a PackageableElement, this cast throws, and doCreateModelFromData
            // reports the connector.
            manifestation.setUtilizedElement((PackageableElement) end);
        }
    }

    /**
     * Builds a ControlFlow for a NamedElement start; configureActivityEdge may still drop it when
     * no activity or node can be found.
     */
    private void createControlFlow(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            ControlFlow controlFlow = UMLFactory.eINSTANCE.createControlFlow();
            configureActivityEdge(row, controlFlow, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * Same as createControlFlow, but builds an ObjectFlow.
     */
    private void createObjectFlow(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            ObjectFlow objectFlow = UMLFactory.eINSTANCE.createObjectFlow();
            configureActivityEdge(row, objectFlow, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * Builds the plain Dependency that the stereotype-routing overload falls back to.
     */
    private void createDependency(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            Dependency dependency = UMLFactory.eINSTANCE.createDependency();
            addDeepestPackageableElement(dependency, (Element) start);
            configureDependency(row, dependency, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    private void createAbstraction(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            Abstraction abstraction = UMLFactory.eINSTANCE.createAbstraction();
            addDeepestPackageableElement(abstraction, (Element) start);
            configureDependency(row, abstraction, start, startId, end, endId, startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * Uses the information source and target features in place of client and supplier, through the
     * same relationship setup.
     */
    private void createInformationFlow(Map<String/*column*/, Object/*value*/> row,
            EObject start, Integer startId, EObject end, Integer endId, String startFeatureGuid, String endFeatureGuid) {
        if (start instanceof NamedElement) {
            InformationFlow informationFlow = UMLFactory.eINSTANCE.createInformationFlow();
            addDeepestPackageableElement(informationFlow, (Element) start);
            configureRelationship(row, informationFlow, start, startId,
                    UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_SOURCE,
                    end, endId, UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_TARGET,
                    startFeatureGuid, endFeatureGuid);
        }
    }

    /**
     * Maps the connector's start to the dependency client and its end to the supplier.
     */
    private void configureDependency(Map<String/*column*/, Object/*value*/> row,
            Dependency d, EObject client, Integer clientId, EObject supplier,
            Integer supplierId, String clientFeatureGuid, String supplierFeatureGuid) {
        configureRelationship(row, d, client, clientId, UMLPackage.Literals.DEPENDENCY__CLIENT, supplier, supplierId,
                UMLPackage.Literals.DEPENDENCY__SUPPLIER, clientFeatureGuid, supplierFeatureGuid);
    }

    /**
     * Works out IDs for both ends and records a cross reference for each, supplier first, instead
     * of setting the references directly. It then names the relationship, falling back to a role
     * name and role note when Name and Notes are empty.
     */
    private void configureRelationship(Map<String/*column*/, Object/*value*/> row,
            DirectedRelationship r, EObject client, Integer clientId, EReference clientFeature, EObject supplier,
            Integer supplierId, EReference supplierFeature, String clientFeatureGuid, String supplierFeatureGuid) {
        // An end becomes an operation or attribute ID when its feature GUID names a feature of
        // that end, the referenced connector GUID when the end is a proxy connector, and otherwise
        // the element ID.
        IDs clientIDs = getConnectorIDs(client, clientId, clientFeatureGuid);
        IDs supplierIDs = getConnectorIDs(supplier, supplierId, supplierFeatureGuid);
        addXref(CrossReference.fromIds(r, supplierFeature, supplierIDs));
        addXref(CrossReference.fromIds(r, clientFeature, clientIDs));

        if (clientFeature == UMLPackage.Literals.DEPENDENCY__CLIENT
                && !UMLPackage.Literals.NAMED_ELEMENT__CLIENT_DEPENDENCY.isDerived()) {
            // Connector to NamedElement: NamedElement -> Connector
            // Dependency.client is only an opposite of NamedElement.clientDependency iff
            // NamedElement.clientDependency is not a derived feature.
            // In this case we have to add the reference ourselves
            Integer connectorId = (Integer) row.get("Connector_ID");
            // The client-dependency back reference is recorded on the object found by the client's
            // ID type and ID.
            EObject actualClient = context.getObjectForId(clientIDs.eaElementType, clientIDs.id);
            addXref(new CrossReference(actualClient,
                    UMLPackage.Literals.NAMED_ELEMENT__CLIENT_DEPENDENCY,
                    EAObjectType.CONNECTOR, connectorId));
        }

        setNameAndCommendAndAddToContext(r, row);

        // When Direction equals the DestinationToSource label, source-side role data is used;
        // otherwise destination-side role data is used.
        boolean isReverseDirection = AbstractEAConnectorAdapter.ConnectorDirection.DestinationToSource.label
                .equals(row.get("Direction"));

        // A role name is used only if the row has no Name.
        if (r instanceof NamedElement && EAFactoryHelper.nullOrEmpty(row.get("Name"))) {
            String roleName = (String) (isReverseDirection ? row.get("SourceRole") : row.get("DestRole"));
            if (!EAFactoryHelper.nullOrEmpty(roleName)) {
                setAndValidateName((NamedElement) r, roleName);
            }
        }

        // A role note becomes a comment only if the row has no Notes.
        if (EAFactoryHelper.nullOrEmpty(row.get("Notes"))) {
            String roleNote = (String) (isReverseDirection ? row.get("SourceRoleNote")
                    : row.get("DestRoleNote"));

            if (!EAFactoryHelper.nullOrEmpty(roleNote)) {
                addComment(r, roleNote, false);
            }
        }
    }

    /**
     * Finds the owning activity and the node at each end, then adds the edge to the activity, to
     * the outgoing list of the start node, the incoming list of the end node, and the deepest
     * group containing both ends. If either node cannot be found, the edge is never attached.
     */
    private void configureActivityEdge(Map<String/*column*/, Object/*value*/> row,
            ActivityEdge edge, EObject source, Integer sourceId, EObject target, Integer targetId,
            String sourceFeatureGuid, String targetFeatureGuid) {
        Activity parent = getOwningActivity(source, target);
        ActivityNode startNode = getActivityEdgeEnd(parent, source);
        ActivityNode endNode = getActivityEdgeEnd(parent, target);
        if (startNode == null || endNode == null) {
            return;
        }
        // Worked out before the edge is attached, from the nodes' existing group memberships.
        ActivityGroup commonActivityGroup = findDeepestCommonActivityGroup(startNode, endNode);

        parent.getEdges().add(edge);
        startNode.getOutgoings().add(edge);
        endNode.getIncomings().add(edge);
        if (commonActivityGroup != null) {
            // A partition takes the edge through its own edges list; any other group gets it
            // through containedEdges.
            if (commonActivityGroup instanceof ActivityPartition) {
                ((ActivityPartition) commonActivityGroup).getEdges().add(edge);
            } else {
                commonActivityGroup.getContainedEdges().add(edge);
            }
        }

        edge.setIsLeaf(EAFactoryHelper.convertBooleanFlag(row.get("IsLeaf")));
        UMLFactory umlFactory = UMLFactory.eINSTANCE;
        // PDATA3: Weight
        // PDATA2: Guard
        Object weight = row.get("PDATA3");
        // When convertLiteralUnlimitedNaturalValue returns a number, the weight is stored as an
        // unlimited natural; otherwise the raw value is kept as a string literal.
        if (weight != null) {
            Integer convertedWeight = EABounds.convertLiteralUnlimitedNaturalValue(weight);
            if (convertedWeight != null) {
                LiteralUnlimitedNatural weightSpec = umlFactory.createLiteralUnlimitedNatural();
                weightSpec.setValue(convertedWeight);
                edge.setWeight(weightSpec);
            } else {
                LiteralString weightSpec = umlFactory.createLiteralString();
                weightSpec.setValue(String.valueOf(weight));
                edge.setWeight(weightSpec);
            }
        }

        // Any non-null PDATA2, even an empty one, becomes a guard literal here, while
        // createTransition skips empty guards.
        if (row.get("PDATA2") != null) {
            LiteralString guardSpec = umlFactory.createLiteralString();
            guardSpec.setValue(row.get("PDATA2").toString());
            edge.setGuard(guardSpec);
        }

        setNameAndCommendAndAddToContext(edge, row);

        // CallBehaviorAction ends are adapted only after the edge is attached to them.
        if (startNode instanceof CallBehaviorAction) {
            context.getAdapterFactory().adapt(startNode);
        }
        if (endNode instanceof CallBehaviorAction) {
            context.getAdapterFactory().adapt(endNode);
        }
    }

    /**
     * Returns an ActivityNode end as it is. A Behavior end becomes a CallBehaviorAction in the
     * parent: an existing owned action calling that behavior is reused, so repeated flows to one
     * behavior share a node, and otherwise a new one named after the behavior is created. Any
     * other end, or a null parent, gives null.
     */
    private ActivityNode getActivityEdgeEnd(Activity parent, EObject element) {
        if (parent == null) {
            return null;
        }
        if (element instanceof ActivityNode) {
            return (ActivityNode) element;
        } else if (element instanceof Behavior) {
            for (ActivityNode node : parent.getOwnedNodes()) {
                if (node instanceof CallBehaviorAction && ((CallBehaviorAction) node).getBehavior() == element) {
                    return node;
                }
            }
            CallBehaviorAction action = UMLFactory.eINSTANCE.createCallBehaviorAction();
            action.setBehavior((Behavior) element);
            action.setName(((Behavior) element).getName());
            parent.getNodes().add(action);
            parent.getOwnedNodes().add(action);
            // behaviorToPartitionMap must be set before this point; a behavior without a partition
            // leaves the new action outside all partitions.
            ActivityPartition activityPartition = behaviorToPartitionMap.get(element);
            if (activityPartition != null) {
                activityPartition.getNodes().add(action);
            }
            return action;
        }
        return null;
    }

    /**
     * Checks in a fixed order: the source node's activity, the target node's activity, then a
     * source or target Behavior directly contained in an Activity. The first match wins.
     */
    private Activity getOwningActivity(EObject source, EObject target) {
        if (source instanceof ActivityNode) {
            return ((ActivityNode) source).getActivity();
        } else if (target instanceof ActivityNode) {
            return ((ActivityNode) target).getActivity();
        } else if (source instanceof Behavior && source.eContainer() instanceof Activity) {
            return (Activity) source.eContainer();
        } else if (target instanceof Behavior && target.eContainer() instanceof Activity) {
            return (Activity) target.eContainer();
        } else {
            return null;
        }
    }

    /**
     * Only the first group of each node is used; if either node is in no group, there is no common
     * group.
     */
    private ActivityGroup findDeepestCommonActivityGroup(ActivityNode source, ActivityNode target) {
        if (source.getInGroups().isEmpty() || target.getInGroups().isEmpty()) {
            return null;
        }

        // For example, with groups R ⊃ P ⊃ A and R ⊃ B, nodes in A and B resolve to R.
        return findDeepestCommonActivityGroup(source.getInGroups().get(0), target.getInGroups().get(0));
    }

    /**
     * Returns the shared group if the two are equal or one contains the other; otherwise it climbs
     * both chains one level together. Trace for A under P under R and B under R: (A,B) has no
     * containment, so it moves to (P,R), where R contains P, giving R. If either chain reaches the
     * top first, the result is null.
     */
    private ActivityGroup findDeepestCommonActivityGroup(ActivityGroup source, ActivityGroup target) {
        if (source == target) {
            return source;
        } else if (containsActivityGroup(source, target)) {
            return source;
        } else if (containsActivityGroup(target, source)) {
            return target;
        } else if (source.getSuperGroup() != null && target.getSuperGroup() != null) {
            return findDeepestCommonActivityGroup(source.getSuperGroup(), target.getSuperGroup());
        } else {
            return null;
        }
    }

    /**
     * Walks up child's super-group chain and returns true only if parent appears in it, so a group
     * does not contain itself.
     */
    private boolean containsActivityGroup(ActivityGroup parent, ActivityGroup child) {
        if (child.getSuperGroup() == null) {
            return false;
        } else if (child.getSuperGroup() == parent) {
            return true;
        } else {
            return containsActivityGroup(parent, child.getSuperGroup());
        }
    }

    /**
     * Builds the IDs for one relationship end. An operation or attribute named by the feature GUID
     * and directly owned by obj wins. Next, for an object typed CONNECTOR, the proxy entry for
     * objId gives the referenced connector GUID. Otherwise the element's GUID and objId are used.
     */
    private IDs getConnectorIDs(EObject obj, Integer objId, String objFeatureGuid) {
        if (objFeatureGuid != null) {
            EObject objFeature = context.getElementForGuid(objFeatureGuid);
            EAObjectType objectType
                    = objFeature != null ? EAFactoryHelper.getEAElementType((Element) objFeature) : null;

            if (EAObjectType.OPERATION.equals(objectType) && objFeature.eContainer() == obj) {
                return new IDs(objFeatureGuid,
                        context.getIdForOperation(objFeature),
                        EAObjectType.OPERATION);
            } else if (EAObjectType.ATTRIBUTE.equals(objectType) && objFeature.eContainer() == obj) {
                return new IDs(objFeatureGuid,
                        context.getIdForAttribute(objFeature),
                        EAObjectType.ATTRIBUTE);
            }
        }

        EAObjectType eaObjectType = obj instanceof Element ? EAFactoryHelper.getEAElementType((Element) obj) : null;
        if (eaObjectType == EAObjectType.CONNECTOR) {
            // obj is *not* an Connector but rather a proxy.
            Map.Entry<String, String> guids = this.proxyConnectorElementIdToGuidAndConnectorGuids.get(objId);
            String connectorGuid = guids == null ? null : guids.getValue();

            // A connector-typed object with no proxy entry for objId falls through to element IDs.
            if (connectorGuid != null) {
                return new IDs.GUID(connectorGuid);
            }
        }

        return new IDs(context.getGuidForElement(obj), objId, EAObjectType.ELEMENT);
    }
}
