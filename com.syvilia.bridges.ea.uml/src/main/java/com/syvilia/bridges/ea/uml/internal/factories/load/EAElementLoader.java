/*
 * Reads the supported rows of the EA t_object table and turns each one into a UML2 element,
 * registering it in the shared EAFactoryContext by object id and GUID. loadDataFromDatabase runs
 * first: it drops hidden rows and proxy connectors and records ids, parents and fork/join
 * placeholders. createModelFromData then creates elements row by row and builds parts and ports.
 * It hands the collected child-to-parent map to EAElementContainmentTreeBuilder, enriches nested
 * part and port rows, and passes the leftover rows to EAElementAdditionalElementsLoader. Most
 * references to other elements are not set directly; they are queued as CrossReference objects
 * through addXref. The getters expose the maps filled along the way to the other loaders.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.resource.EAProxyCreator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPackageAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAProfileAdapter;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileConverter;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityFinalNode;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.Actor;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.ControlNode;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.DecisionNode;
import org.eclipse.uml2.uml.Device;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.EncapsulatedClassifier;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.ExecutionEnvironment;
import org.eclipse.uml2.uml.FlowFinalNode;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.InitialNode;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.MergeNode;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UseCase;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.Vertex;

/**
 * Loads EA elements from table t_object.
 * <p>
 * The following element types are supported: package (only a few properties of the EA package are loaded),
 * instance specification, class, interface, component, object, artifact, node, device, execution environment,
 * signal, data type, primitive type, enumeration.
 * <p>
 * Port and property (part) are also supported but they are managed as child elements.
 * Hidden elements are not loaded.
 */
class EAElementLoader extends AbstractEALoaderWithHash implements IObjectRow {

	/**
	 * Empty immutable placeholders until loadDataFromDatabase replaces all three lists with fresh
	 * ones; reading them before that call yields empty lists.
	 */
	private List<Integer> elementIds = Collections.emptyList();
	private List<Integer> interactionIds = Collections.emptyList();
	private List<String> elementGuids = Collections.emptyList();;
	/**
	 * Maps the object id of each ProxyConnector row to its own GUID paired with the GUID in its
	 * Classifier_guid column. These rows are removed from the data, so no UML element is ever
	 * created for them.
	 */
	private final Map<Integer, Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids = new HashMap<>();
	/**
	 * Each Synchronization row gets one EAForkAndJoinKind instance, stored under both its GUID
	 * here and its id in the next map. Classifying it through either map is therefore visible
	 * through the other.
	 */
	private final Map<String, EAForkAndJoinKind> forkAndJoinGuidToKind = new HashMap<>();
	private final Map<Integer, EAForkAndJoinKind> forkAndJoinIdToKind = new HashMap<>();
	/**
	 * Holds only type names that occur exactly once among the loaded types. addToContext removes a
	 * name again as soon as a second type with the same name is registered.
	 */
	private final Map<String, NamedElement> nameToTypeMap = new HashMap<>();
	/**
	 * Filled by buildPartTypesMap and keyed by the numeric id of the part's type, not by the
	 * part's owner.
	 */
	private final Map<Integer, List<Property>> classifierIdToPartsMap = new HashMap<>();
	/**
	 * Built from every row that survives filtering, before any element is created, so it also
	 * covers rows that later produce no element.
	 */
	private final Map<Integer, Integer> elementIdToParentIdMap = new HashMap<>();
	private final Map<Property, EObject> partToTypeMap = new HashMap<>();
	/**
	 * Passed to EAElementContainmentTreeBuilder and exposed by a getter; nothing in this class
	 * writes to it directly.
	 */
	private final Map<Behavior, ActivityPartition> behaviorToPartitionMap = new HashMap<>();
	/** PortId to (interfaceId, providedNotRequired) */
	private final Map<Integer, Entry<Integer, Boolean>> portIdToSingleProvidedRequiredInterfaceId = new HashMap<>();
	/**
	 * Receives interactions only when interaction support is enabled, even though the Interaction
	 * elements themselves are always created.
	 */
	private final Map<Integer, Interaction> interactions = new HashMap<>();
	private final List<Profile> profiles = new LinkedList<>();
	
	// internal fields
	private final Set<String> typeNames = new HashSet<>();
	/**
	 * Values are either a String GUID (from PDATA1) or an Integer object id (from Classifier).
	 * getPartType and buildPartTypesMap branch on that runtime class.
	 */
	private final Map<Property, Object> partToTypeIdOrGuidMap = new HashMap<>();
	/**
	 * Collects child elements whose placement depends on a valid ParentID. Insertion order follows
	 * the row order, which is TPos then Name, and the map is cleared once the containment tree has
	 * been built.
	 */
	private final Map<Element, Integer> elementToParentId = new LinkedHashMap<>(100);
	/**
	 * Rows that need a second pass: provided and required interfaces, and parts or ports that
	 * carry PDATA references or sit inside a composite property. The row maps are shared by
	 * reference with the parts and ports lists, so later edits to a row are seen here.
	 */
	private final Queue<Map<String, Object>> additionalElements = new ArrayDeque<>();
	private final List<Map<String, Object>> ports = new ArrayList<>(30);
	private final List<Map<String, Object>> parts = new ArrayList<>(30);
	/**
	 * Lifelines whose parent interaction row has not been created yet, keyed by the parent id,
	 * each mapped to its type id or to null; createInteraction drains the entry for its own id.
	 */
	private final Map<Integer, Map<Lifeline, Integer>> interactionToLifelines = new HashMap<>();
	/**
	 * Only instances with a non-empty RunState are kept; createSlots later parses these strings.
	 */
	private final Map<InstanceSpecification, String> instanceSpecificationRunStates = new HashMap<>();
	/**
	 * Filled from all Activity rows before the hidden check, so hidden activities still count as
	 * owners when getForkAndJoinKind classifies a synchronization.
	 */
	private final Set<Integer> activityIds = new HashSet<>();
	/**
	 * Holds StateMachine and State ids, also collected before the hidden check, for the same
	 * classification in getForkAndJoinKind.
	 */
	private final Set<Integer> statemachineAndStateIds =  new HashSet<>();
	
	EAElementLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}
	
	/**
	 * Returns the live list, so callers see the instance created by loadDataFromDatabase, not a
	 * copy.
	 */
	List<Integer> getElementIds() {
		return elementIds;
	}
	
	/**
	 * Receives the same id for every kept row as elementIds, in the same order, but as a
	 * LinkedList.
	 */
	List<Integer> getInteractionIds() {
		return interactionIds;
	}

	List<String> getElementGuids() {
		return elementGuids;
	}
	
	Map<Integer, Integer> getElementIdToParentIdMap() {
		return elementIdToParentIdMap;
	}
	
	Map<String, NamedElement> getNameToTypeMap() {
		return nameToTypeMap;
	}
	
	Set<String> getAllTypeNames() {
		return typeNames;
	}
	
	/**
	 * Map classifier ID to a list of properties
	 */
	Map<Integer, List<Property>> getClassifierIdToPartsMap() {
		return classifierIdToPartsMap;
	}
	
	/**
	 * Map parts to types. Type must be loaded before this map is able to load.
	 */
	Map<Property, EObject> getPartToTypeMap() {
		return partToTypeMap;
	}
	
	Map<Behavior, ActivityPartition> getBehaviorToPartitionMap() {
		return behaviorToPartitionMap;
	}

	List<Profile> getProfiles() {
		return profiles;
	}
	
	/** PortId to (interfaceId, providedNotRequired) */
	Map<Integer, Entry<Integer, Boolean>> getPortIdToSingleProvidedInterfaceIdMap() {
		return portIdToSingleProvidedRequiredInterfaceId;
	}
	
	Map<Integer, Interaction> getInteractionsById() {
		return interactions;
	}
	
	Map<Integer, Entry<String, String>> getProxyConnectorElementIdToGuidAndConnectorGuids() {
		return proxyConnectorElementIdToGuidAndConnectorGuids;
	}
	
	Map<String, EAForkAndJoinKind> getForkAndJoinGuidToKind() {
		return forkAndJoinGuidToKind;
	}
	
	Map<Integer, EAForkAndJoinKind> getForkAndJoinIdToKind() {
		return forkAndJoinIdToKind;
	}
	
	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		List<Map<String, Object>> data;
		try {
			// For supported types {Class, Interface} the clause becomes "Object_Type IN
			// ('Class','Interface','Event')"; 'Event' is appended because it is not in the
			// supported set but is mapped to activity nodes in createElement.
			String where = new StringBuilder()
					.append("Object_Type IN ('")
					.append(JoinStr.join("','",IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES_SET))
					.append("','Event')")
					.toString();
			data = context.db.selectOrdered("t_object", where, new String[]{"TPos","Name"},
					TABLE_COLUMNS);
			elementIds = new ArrayList<>(data.size());
			interactionIds = new LinkedList<>();
			elementGuids = new ArrayList<>(data.size());
			Set<String> suppressedElementTypes = getSuppressedElementTypes();
			for (Iterator<Map<String, Object>> iter = data.iterator(); iter.hasNext();) {
				Map<String, Object> row = iter.next();
				String guid = (String) row.get("ea_guid");
				Integer id = (Integer) row.get("Object_ID");
				Integer packageId = (Integer) row.get("Package_ID");
				String objectType = (String) row.get("Object_Type");
				// Activity and state ids are recorded before the hidden check on purpose, so a
				// fork/join under a hidden owner can still be classified by its parent.
				if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Activity.name().equals(objectType)) {
					activityIds.add(id);
				} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateMachine.name().equals(objectType)
						|| IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.State.name().equals(objectType)) {
					statemachineAndStateIds.add(id);
				}
				// A hidden row is registered in hiddenIds with its id, GUID and package, so other
				// loaders can skip references to it, and it is then removed from the data.
				if (isHiddenElement(suppressedElementTypes, packageId, objectType, (Integer)row.get("NType"))) {
					hiddenIds.addHiddenElement(id, guid, packageId);
					iter.remove();
					continue;
				} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProxyConnector.name().equals(objectType)) {
					String connectorGuid = (String) row.get("Classifier_guid");
					Entry<String, String> guids = new AbstractMap.SimpleImmutableEntry<>(guid, connectorGuid);
					proxyConnectorElementIdToGuidAndConnectorGuids.put(id, guids);
					iter.remove();
					continue;
				}
				// Only rows that passed both filters reach here; their ids, GUIDs and parents are
				// recorded even if createElement later creates nothing for them.
				Integer parentId = (Integer) row.get("ParentID");
				elementIds.add(id);
				elementGuids.add(guid);
				elementIdToParentIdMap.put(id, parentId);
				interactionIds.add(id);
				// The placeholder kind starts unclassified; getForkAndJoinKind decides later
				// whether it belongs to an activity or a state machine.
				if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization.name().equals(objectType)) {
					EAForkAndJoinKind kind = new EAForkAndJoinKind();
					forkAndJoinGuidToKind.put(guid, kind);
					forkAndJoinIdToKind.put(id, kind);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Loading EA element data (most classifiers) from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			// On any failure the whole load yields no rows, while the id lists and maps may
			// already be partly filled.
			data = Collections.emptyList();
		}
		return data;
	}
	
	/**
	 * Decides visibility in a fixed order: rows without a valid package are kept, rows in hidden
	 * packages are hidden, and unsuppressed types are kept. A suppressed StateNode is then split
	 * by NType. Example: with activities supported and state machines not, a StateNode with NType
	 * 3 is hidden, while one with NType 100 is kept.
	 */
	private boolean isHiddenElement(Set<String> suppressedElementTypes, Integer packageId, String objectType, Integer nType) {
		if (!IDs.isValidId(packageId)) {
			return false;
		} else if (hiddenIds.isHiddenPackage(packageId)) {
			return true;
		} else if (!suppressedElementTypes.contains(objectType)) {
			return false;
		} else if (!IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name().equals(objectType)) {
			return true;
		} else {
			// NType values of 100 and above mark activity nodes (initial, activity final, flow
			// final in createElement); lower values are state-machine vertices.
			boolean isActivityStateNode = nType != null && nType.intValue() >= 100;
			if (isActivityStateNode) {
				return !getExtensionManager().isSupportActivity();
			} else {
				return !getExtensionManager().isSupportStateMachine();
			}
		}
	}
	
	/**
	 * Returns the shared empty set when all three extensions are supported. Otherwise StateNode
	 * may be added by both the state-machine and the activity branch, which the set absorbs;
	 * isHiddenElement then uses NType to decide which extension governs it.
	 */
	private Set<String> getSuppressedElementTypes() {
		final boolean supportInteraction = getExtensionManager().isSupportInteraction();
		final boolean supportStateMachine = getExtensionManager().isSupportStateMachine();
		final boolean supportActivity = getExtensionManager().isSupportActivity();
		if (supportInteraction && supportStateMachine && supportActivity) {
			return Collections.emptySet();
		} else {
			Set<String> suppressedElementTypes = new HashSet<>(4);
			if (!supportInteraction) {
				suppressedElementTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence.name());
				suppressedElementTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MessageEndpoint.name());
			}
			if (!supportStateMachine) {
				suppressedElementTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.State.name());
				suppressedElementTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name());
			}
			if (!supportActivity) {
				suppressedElementTypes.add(IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name());
			}
			return suppressedElementTypes;
		}
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		// A non-empty nameToTypeMap is taken as the sign that an earlier call has already created
		// elements on this instance.
		if (!nameToTypeMap.isEmpty()) {
			throw new IllegalStateException("This call must only be made once per instance!");
		}
		try {
			createElements(data);
			// Runs before createPorts so that a port whose parent is a part can resolve that part
			// by id.
			createParts();
			createPorts();
			final EAElementContainmentTreeBuilder containmentTreeBuilder =
					new EAElementContainmentTreeBuilder(
							context, elementToParentId, behaviorToPartitionMap, forkAndJoinIdToKind);
			containmentTreeBuilder.build(getExtensionManager());
			
			// The working maps and lists are cleared once their consumer has run, releasing
			// references to the created elements and rows.
			elementToParentId.clear();
			
			// Nested part and port rows are enriched only after the tree is built, because the
			// lookup reads getParts and getOwnedPorts of the parent part's type.
			addAdditionalPartTypeIds();
			parts.clear();
			addAdditionalPortTypeIds();
			ports.clear();
			
			buildPartTypesMap();
			partToTypeIdOrGuidMap.clear();
			
			EAElementAdditionalElementsLoader additionalElementsLoader =
					new EAElementAdditionalElementsLoader(
							context, additionalElements, partToTypeMap, portIdToSingleProvidedRequiredInterfaceId);
			// Interfaces exposed by the additional elements must be registered after all
			// additional elements have been registered. The pending port map is handed over at
			// construction, so the derived interface ids can land in it before setDerivedPortTypes
			// reads them.
			List<Map<String, Object>> exposedInterfaces = additionalElementsLoader.registerAdditionalElements();
			additionalElements.clear();
			additionalElementsLoader.registerExposedInterfaces(exposedInterfaces);
			setDerivedPortTypes();
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Creating EA elements (most classifiers) aborted due to an unexpected exception!";
			// A failure here aborts the remaining steps; elements created before the failure stay
			// in the context.
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}
	
	/**
	 * Creates elements in row order. A failing row is reported and skipped without stopping the
	 * loop. Rows flagged by createElement get a second pass after all rows are done, so that every
	 * profile package has been replaced before metaclass imports are attached to it.
	 */
	private void createElements(List<Map<String, Object>> rows) throws SQLException {
		List<Map<String,Object>> postProcessing = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			try {
				if (createElement(row)) {
					postProcessing.add(row);
				}
			} catch (Exception e) {
				String msg = new StringBuilder()
						.append("Failed to create element with ID = ")
						.append(row.get("Object_ID"))
						.toString();
				LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			}
		}
		for (Map<String,Object> row : postProcessing) {
			createElementImport(row);
		}
	}
	
	/**
	 * Dispatches on Object_Type and, for some types, on Stereotype, Classifier or NType. It
	 * returns true only for classes stereotyped "metaclass", which createElements turns into
	 * element imports later. Parts, ports and provided or required interfaces are only collected
	 * here and created in later steps.
	 */
	private boolean createElement(Map<String, Object> row) {
		String type = (String) row.get("Object_Type");
		if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name().equals(type)) {
			registerPackageElement(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Class.name().equals(type)) {
			// A Class row is checked in a fixed order: enumeration stereotype first, then
			// metaclass and stereotype, then a valid Classifier id, which marks it as an instance
			// of another classifier.
			if ("enumeration".equals(row.get("Stereotype")) || "Enumeration".equals(row.get("Stereotype"))) { //$NON-NLS-1$ $NON-NLS-2$
				createEnumeration(row);
			} else if ("metaclass".equals(row.get("Stereotype"))) { //$NON-NLS-1$ $NON-NLS-2$
				return true;
			} else if ("stereotype".equals(row.get("Stereotype"))) { //$NON-NLS-1$ $NON-NLS-2$
				createStereotype(row);
			} else if (IDs.isValidId(row.get("Classifier"))) { //$NON-NLS-1$
				createInstanceSpecification(row);
			} else {
				createClass(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Interface.name().equals(type)) {
			if (IDs.isValidId(row.get("Classifier"))) { //$NON-NLS-1$
				createInstanceSpecification(row);
			} else {
				createInterface(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Component.name().equals(type)) {
			if (IDs.isValidId(row.get("Classifier"))) { //$NON-NLS-1$
				createInstanceSpecification(row);
			} else {
				createComponent(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Object.name().equals(type)) {
			createInstanceSpecification(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Artifact.name().equals(type)) {
			createArtifact(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Node.name().equals(type)) {
			createNode(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Device.name().equals(type)) {
			createDevice(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ExecutionEnvironment.name().equals(type)) {
			createExecutionEnvironment(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.DataType.name().equals(type)) {
			createDataType(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.PrimitiveType.name().equals(type)) {
			createPrimitiveType(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Enumeration.name().equals(type)) {
			createEnumeration(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Signal.name().equals(type)) {
			createSignal(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Note.name().equals(type)) {
			createComment(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Constraint.name().equals(type)) {
			createConstraint(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Actor.name().equals(type)) {
			createActor(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.UseCase.name().equals(type)) {
			createUseCase(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Activity.name().equals(type)) {
			createActivity(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ActivityPartition.name().equals(type)) {
			if (getExtensionManager().isSupportActivity()) {
				createActivityPartition(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Decision.name().equals(type)) {
			if (getExtensionManager().isSupportActivity()) {
				createDecisionNode(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MergeNode.name().equals(type)) {
			if (getExtensionManager().isSupportActivity()) {
				createMergeNode(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization.name().equals(type)) {
			// A synchronization becomes a fork or join node only in an activity context with
			// activity support. In a state-machine context with state-machine support it becomes a
			// pseudostate of the matching join or fork kind; unclassified ones produce no element.
			EAForkAndJoinKind kind = getForkAndJoinKind(row);
			if (kind.hasMajorActivityContext() && getExtensionManager().isSupportActivity()) {
				createJoinOrForkNode(row, kind.isJoin());
			} else if (kind.hasMajorStatemachineContext() && getExtensionManager().isSupportStateMachine()) {
				createFinalOrPseudostate(row, kind.isJoin());
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateMachine.name().equals(type)) {
			createStateMachine(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.State.name().equals(type)) {
			if (getExtensionManager().isSupportStateMachine()) {
				createState(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name().equals(type)) {
			Integer nType = (Integer) row.get("NType");
			// Example: NType 100 gives an initial node, 101 an activity final node and 102 a flow
			// final node; other values of 100 or more create nothing, and lower values become
			// state-machine vertices.
			if (nType != null && nType.intValue() >= 100) {
				if (getExtensionManager().isSupportActivity()) {
					if (nType.intValue() == 100) {
						createInitialNode(row);
					} else if (nType.intValue() == 101) {
						createActivityFinalNode(row);
					} else if (nType.intValue() == 102) {
						createFlowFinalNode(row);
					}
				}
			} else {
				if (getExtensionManager().isSupportStateMachine()) {
					createFinalOrPseudostate(row, null);
				}
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.EntryPoint.name().equals(type)
				|| IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ExitPoint.name().equals(type)) {
			if (getExtensionManager().isSupportStateMachine()) {
				createFinalOrPseudostate(row, null);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Trigger.name().equals(type)) {
			if (getExtensionManager().isSupportStateMachine()) {
				createTrigger(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Interaction.name().equals(type)) {
			createInteraction(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence.name().equals(type)) {
			if (getExtensionManager().isSupportInteraction()) {
				createLifeline(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MessageEndpoint.name().equals(type)) {
			if (getExtensionManager().isSupportInteraction()) {
				createGate(row);
			}
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Part.name().equals(type)) {
			// Parts and ports are deferred because their parents, possibly other parts, must exist
			// first.
			parts.add(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name().equals(type)) {
			ports.add(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name().equals(type)) {
			additionalElements.add(row);
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.RequiredInterface.name().equals(type)) {
			additionalElements.add(row);
		} else if ("Event".equals(type)) {
			if (getExtensionManager().isSupportActivity()) {
				String stereotype = (String) row.get("Stereotype");
				if ("StartEvent".equals(stereotype)) {
					// Object_Type is rewritten before the node is created, because addToContext
					// copies this column onto the adapter; a StartEvent is therefore recorded with
					// the StateNode type.
					row.put("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name());
					createInitialNode(row);
				} else if ("EndEvent".equals(stereotype)) {
					row.put("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name());
					createFlowFinalNode(row);
				} else if ("IntermediateEvent".equals(stereotype)) {
					row.put("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MergeNode.name());
					createMergeNode(row);
				}
			}
		} else {
			// Object types without a branch produce only a console message and no element.
			System.out.println("EAElementLoader.createElement() TODO: handle -> " + type); //$NON-NLS-1$
		}
		return false;
	}
	
	/**
	 * Relies on loadDataFromDatabase having stored a kind for every kept Synchronization row. An
	 * already classified kind is returned unchanged. Otherwise the parent decides: example: a
	 * parent id found in activityIds marks it as owned by an activity, and an id in
	 * statemachineAndStateIds marks it as owned by a state or state machine.
	 */
	private EAForkAndJoinKind getForkAndJoinKind(Map<String, Object> row) {
		Integer id = (Integer) row.get("Object_ID");
		EAForkAndJoinKind kind = forkAndJoinIdToKind.get(id);
		if (kind.hasMajorActivityContext() || kind.hasMajorStatemachineContext())
			return kind;
		Integer parentId = (Integer) row.get("ParentID");
		if (IDs.isValidId(parentId)) {
			if (activityIds.contains(parentId)) {
				kind.setOwnedByActivity();
			} else if (statemachineAndStateIds.contains(parentId)) {
				kind.setOwnedByStateOrStatemachine();
			}
		}
		if (EABridgeActivator.DEBUG_MODE) {
			System.out.println("EAElementLoader.getForkAndJoinKind() FAILED TO CLASSIFY FORK/JOIN: " + row);
		}
		return kind;
	}
	
	/**
	 * Rows with a PDATA3 reference go straight to the additional elements. Rows nested in a
	 * composite property go there as well and are also remembered for enrichment. Rows under a
	 * structured classifier become parts now; rows whose parent resolves to neither are not used
	 * further.
	 */
	private void createParts() {
		Set<Map<String,Object>> additionalPartsWithoutTypeId = new HashSet<>();
		for (Map<String, Object> row : parts) {
			if (!EAFactoryHelper.nullOrEmpty(row.get("PDATA3"))) { //$NON-NLS-1$
				additionalElements.add(row);
				continue;
			}
			Integer parentId = (Integer) row.get("ParentID"); //$NON-NLS-1$
			EObject parent = context.getElementForId(parentId);
			if (parent instanceof Property && ((Property)parent).isComposite()) {
				additionalElements.add(row);
				additionalPartsWithoutTypeId.add(row);
			} else if (parent instanceof StructuredClassifier) {
				try {
					createPart(row);
				} catch (Exception e) {
					String msg = new StringBuilder()
							.append("Failed to load part with Object_ID = ")
							.append(row.get("Object_ID"))
							.append(" from ")
							.append("t_object")
							.toString();
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		}
		// Leaves only the nested parts in the list, which addAdditionalPartTypeIds then enriches
		// in place.
		parts.retainAll(additionalPartsWithoutTypeId);
	}
	
	/**
	 * Same triage as createParts, except that a PDATA2 or PDATA3 value defers the port. Nested
	 * ports are kept for enrichment only if they have a name, since the later match is made by
	 * name.
	 */
	private void createPorts() {
		Set<Map<String,Object>> additionalPortsWithoutTypeId = new HashSet<>();
		for (Map<String, Object> row : ports) {
			if (!EAFactoryHelper.nullOrEmpty(row.get("PDATA2")) //$NON-NLS-1$
					|| !EAFactoryHelper.nullOrEmpty(row.get("PDATA3"))) { //$NON-NLS-1$
				additionalElements.add(row);
				continue;
			}
			Integer parentId = (Integer) row.get("ParentID"); //$NON-NLS-1$
			EObject parent = context.getElementForId(parentId);
			if (parent instanceof Property && ((Property)parent).isComposite()) {
				additionalElements.add(row);
				if (!EAFactoryHelper.nullOrEmpty(row.get("Name"))) {
					additionalPortsWithoutTypeId.add(row);
				}
			} else if (parent instanceof EncapsulatedClassifier) {
				try {
					createPort(row);
				} catch (Exception e) {
					String msg = new StringBuilder()
							.append("Failed to load port with Object_ID = ")
							.append(row.get("Object_ID"))
							.append(" from ")
							.append("t_object")
							.toString();
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		}
		// Leaves only the named nested ports, which addAdditionalPortTypeIds then enriches in
		// place.
		ports.retainAll(additionalPortsWithoutTypeId);
	}
	
	/**
	 * For nested parts associated by name the first information is lost.
	 * Only 'name' and 'parent' are found. If that serves, we shortly
	 * load the original matching property for the name.
	 */
	private void addAdditionalPartTypeIds() {
		// Each row here belongs to a part inside another part; its parent id resolves to that
		// outer part, whose type is looked up through partToTypeIdOrGuidMap.
		for (Map<String, Object> row : parts) {
			EObject parentPartType = getPartType((Integer) row.get("ParentID")); //$NON-NLS-1$
			if (parentPartType instanceof StructuredClassifier) {
				String partName = (String) row.get("Name"); //$NON-NLS-1$
				if (partName == null || partName.isEmpty()) {
					continue;
				}
				for (Property origPart : ((StructuredClassifier)parentPartType).getParts()) {
					if (origPart != null && partName.equals(origPart.getName())) {
						// Writes the GUID of the matching part of the outer part's type into the
						// shared row map, so the same row in additionalElements now carries a
						// PDATA3 reference. If several parts share the name, the last match wins.
						row.put("PDATA3", context.getGuidForElement(origPart)); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * For nested ports associated by name only the original matching port is lost.
	 * We shortly load the original port for each nested port of such kind.
	 */
	private void addAdditionalPortTypeIds() {
		for (Map<String, Object> row : ports) {
			EObject parentPartType = getPartType((Integer) row.get("ParentID")); //$NON-NLS-1$
			if (parentPartType instanceof EncapsulatedClassifier) {
				String portName = (String) row.get("Name"); //$NON-NLS-1$
				if (portName == null || portName.isEmpty()) {
					continue;
				}
				for (Property origPort : ((EncapsulatedClassifier)parentPartType).getOwnedPorts()) {
					if (origPort != null && portName.equals(origPort.getName())) {
						// Same as for parts, but the matched port's GUID is stored in PDATA2.
						row.put("PDATA2", context.getGuidForElement(origPort)); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the id does not resolve to a part or when that part was recorded without a
	 * type id or GUID.
	 */
	private EObject getPartType(Integer partId) {
		EObject part = context.getElementForId(partId);
		if (part != null) {
			Object partTypeId = partToTypeIdOrGuidMap.get(part);
			if (partTypeId instanceof String) {
				return context.getElementForGuid((String)partTypeId);
			} else if (partTypeId instanceof Integer) {
				return context.getElementForId((Integer)partTypeId);
			}
		}
		return null;
	}
	
	private void createClass(Map<String, Object> row) {
		initClass(UMLFactory.eINSTANCE.createClass(), row);
	}
	
	private void createStereotype(Map<String, Object> row) {
		initClass(UMLFactory.eINSTANCE.createStereotype(), row);
	}
	
	/**
	 * Shared by plain classes and stereotypes; both read IsActive and are placed in a package or
	 * parent like other packageable elements.
	 */
	private void initClass(org.eclipse.uml2.uml.Class it, Map<String,Object> row) {
		initClassifier(it, row);
		it.setIsActive(EAFactoryHelper.convertBooleanFlag(row.get("IsActive"))); //$NON-NLS-1$
		addToPackageAndContext(it, row);
	}
	
	/**
	 * Creates an element import whose imported element is a proxy class in the standard UML
	 * metamodel, named by the row's name. It is added both as a metaclass reference and as an
	 * element import of the owning profile. Packages that are not profiles only trigger a debug
	 * message, and a missing package is reported as a dangling element.
	 */
	private void createElementImport(Map<String,Object> row) {
		Integer packageId = (Integer) row.get("Package_ID");
		if (hiddenIds.isHiddenPackage(packageId)) {
			return;
		}
		String name = (String) row.get("Name");
		EObject profile = context.getPackageForId(packageId);
		if (profile instanceof Profile) {
			ElementImport it = UMLFactory.eINSTANCE.createElementImport();
			it.setAlias(name);
			URI baseUri = URI.createURI("pathmap://UML_METAMODELS/UML.metamodel.uml");
			String fragment = getMetaclassFragment(name);
			Classifier proxy = (Classifier) EAProxyCreator.createProxy(UMLPackage.Literals.CLASS, baseUri, fragment);
			it.setImportedElement(proxy);
			((Profile)profile).getMetaclassReferences().add(it);
			(((Profile)profile)).getElementImports().add(it);
			String guid = (String) row.get("ea_guid");
			Integer id = (Integer) row.get("Object_ID");
			context.addElement(it, id, guid);
		} else if (profile instanceof org.eclipse.uml2.uml.Package) {
			if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("Metaclass '" + name + "' in EA must be contained in Profile, "
					+ "but package '" + ((org.eclipse.uml2.uml.Package)profile).getName() + "' is not a profile.");
			}
		} else {
			String msg = new StringBuilder()
					.append("Dangling element because parent package with id=")
					.append(packageId)
					.append(" does not exist (try to run 'Project Integrity Check' in EA)")
					.toString();
			LoadErrorHandler.reportLoadIssue(null, true, msg, context);
		}
	}
	
	/**
	 * Resolves a metaclass name in three steps: the converter's lookup table keyed by the
	 * lower-cased trimmed name, then an exact EClassifier name in UMLPackage, then a
	 * case-insensitive scan. Example: " class " trims to "class", and if the table has no entry,
	 * the scan returns "Class". A null or unmatched name yields null.
	 */
	private String getMetaclassFragment(String name) {
		if (name == null) {
			return null;
		}
		String trimmedName = name.trim();
		String mappedName = UMLProfileConverter.MISSING_APPLIED_TO_KNOWN_ONES.get(trimmedName.toLowerCase());
		if (mappedName != null) {
			return mappedName;
		}
		EClassifier metaClassifier = UMLPackage.eINSTANCE.getEClassifier(trimmedName);
		if (metaClassifier != null) {
			return trimmedName;
		}
		for (EClassifier eClassifier : UMLPackage.eINSTANCE.getEClassifiers()) {
			if (eClassifier.getName().equalsIgnoreCase(trimmedName)) {
				return eClassifier.getName();
			}
		}
		return null;
	}
	
	/**
	 * The classifier is referenced by id when Classifier is a valid id, otherwise by the
	 * Classifier_guid. Either way, no reference is added when the target is hidden.
	 */
	private void createInstanceSpecification(Map<String, Object> row) {
		InstanceSpecification it = initNamedElement(UMLFactory.eINSTANCE.createInstanceSpecification(), row);
		Integer classifierId = (Integer) row.get("Classifier"); //$NON-NLS-1$
		if (IDs.isValidId(classifierId)) { //$NON-NLS-1$
			if (!hiddenIds.isHiddenElement(classifierId)) {
				addXref(new CrossReference(it, UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER, EAObjectType.ELEMENT, (Integer)classifierId));
			}
		} else {
			String classifierGuid = (String) row.get("Classifier_guid"); //$NON-NLS-1$
			if (!EAFactoryHelper.nullOrEmpty(classifierGuid) && !hiddenIds.isHiddenGuid(classifierGuid)) {
				addXref(new CrossReference(it, UMLPackage.Literals.INSTANCE_SPECIFICATION__CLASSIFIER, classifierGuid));
			}
		}
		String runStates = (String) row.get("RunState"); //$NON-NLS-1$
		if (!EAFactoryHelper.nullOrEmpty(runStates)) {
			instanceSpecificationRunStates.put(it, runStates);
		}
		addToPackageAndContext(it, row);
	}
	
	/**
	 * @return the number of all slots that have been created.
	 */
	int createSlots() {
		// Unfortunately EA does not provide a key/value/separator structure.
		// We have to find surrogate criteria to extract slot data from the 'RunState' column.
		int count = 0;
		// Each InstanceSpecification collected in createInstanceSpecification is handled here. Its
		// classifier is set only when the cross reference added there is resolved, so calling this
		// earlier sends every instance to the error branch.
		for (InstanceSpecification it : instanceSpecificationRunStates.keySet()) {
			String runState = instanceSpecificationRunStates.get(it);
			Map<String, String[]> slots = StringExtractor.extractSlots(runState);
			if (!it.getClassifiers().isEmpty()) {
				// Only the first classifier is used to look up defining features by slot name.
				count += createSlots(it, it.getClassifiers().get(0), slots);
			} else {
				String msg = new StringBuilder()
						.append("Failed to load slots (")
						.append(JoinStr.join(slots.keySet()))
						.append(") because classifier is not set.")
						.toString();
				LoadErrorHandler.reportLoadIssue(null, it, UMLPackage.Literals.INSTANCE_SPECIFICATION__SLOT, true, msg, context);
			}
		}
		return count;
	}
	
	/**
	 * Each slot entry holds value, note and operator at indexes 0, 1 and 2. The value is converted
	 * using the defining feature's type when a feature is found, the note becomes a comment, and a
	 * non-'=' operator is reported as a non-fatal issue while the slot keeps its value. The
	 * returned count is the number of entries, one slot each.
	 */
	private int createSlots(InstanceSpecification it, Classifier classifier, Map<String, String[]> slots) {
		// set slot values
		for (String slotName : slots.keySet()) {
			String[] slotProperties = slots.get(slotName);
			String value = slotProperties[0];
			String note = slotProperties[1];
			String slotOperator = slotProperties[2];
			Slot slot = createSlot(context, it, classifier, slotName, (definingFeature) -> {
				return EAFactoryHelper.convertValueToValueSpec(definingFeature == null ? null : definingFeature.getType(), value);
			});
			addComment(slot, note, true);
			if (!"=".equals(slotOperator.trim())) {
				String msg = new StringBuilder()
						.append("Slot operator '")
						.append(slotOperator)
						.append("' is not yet supported; using '=' instead.")
						.toString();
				LoadErrorHandler.reportLoadIssue(null, slot, UMLPackage.Literals.SLOT__VALUE, false, msg, context);
			}
		}
		return slots.size();
	}

	/**
	 * A slot always gets exactly one value; the defining feature is set only if a structural
	 * feature of that name exists, and the value factory receives null otherwise. Adapting the
	 * slot registers it with the context's adapter factory.
	 */
	static Slot createSlot(EAFactoryContext context, InstanceSpecification it, Classifier classifier, String slotName, Function<StructuralFeature, ValueSpecification> createValueSpecification) {
		Slot slot = it.createSlot();
		StructuralFeature definingFeature = EAFactoryHelper.findStructuralFeature(classifier, slotName);
		if (definingFeature != null) {
			slot.setDefiningFeature(definingFeature);
		}
		slot.getValues().add(createValueSpecification.apply(definingFeature));
		context.getAdapterFactory().adapt(slot);
		return slot;
	}
	
	private void createComponent(Map<String, Object> row) {
		Component it = initClassifier(UMLFactory.eINSTANCE.createComponent(), row);
		it.setIsActive(EAFactoryHelper.convertBooleanFlag(row.get("IsActive"))); //$NON-NLS-1$
		addToPackageAndContext(it, row);
	}
	
	private void createInterface(Map<String, Object> row) {
		Interface it = initClassifier(UMLFactory.eINSTANCE.createInterface(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createDataType(Map<String, Object> row) {
		DataType it = initClassifier(UMLFactory.eINSTANCE.createDataType(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createPrimitiveType(Map<String, Object> row) {
		PrimitiveType it = initClassifier(UMLFactory.eINSTANCE.createPrimitiveType(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createEnumeration(Map<String, Object> row) {
		Enumeration it = initClassifier(UMLFactory.eINSTANCE.createEnumeration(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createSignal(Map<String, Object> row) {
		Signal it = initClassifier(UMLFactory.eINSTANCE.createSignal(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createArtifact(Map<String, Object> row) {
		Artifact it = initClassifier(UMLFactory.eINSTANCE.createArtifact(), row);
		// Artifacts, nodes, devices and execution environments get an annotation with a fixed
		// false argument; state machines, activities and interactions pass true only when their
		// extension is unsupported.
		addIncompleteDisclaimerAsAnnotation(it, false);
		addToPackageAndContext(it, row);
	}
	
	private void createNode(Map<String, Object> row) {
		Node it = initClassifier(UMLFactory.eINSTANCE.createNode(), row);
		addIncompleteDisclaimerAsAnnotation(it, false);
		addToPackageAndContext(it, row);
	}
	
	private void createDevice(Map<String, Object> row) {
		Device it = initClassifier(UMLFactory.eINSTANCE.createDevice(), row);
		addIncompleteDisclaimerAsAnnotation(it, false);
		addToPackageAndContext(it, row);
	}
	
	private void createExecutionEnvironment(Map<String, Object> row) {
		ExecutionEnvironment it = initClassifier(UMLFactory.eINSTANCE.createExecutionEnvironment(), row);
		addIncompleteDisclaimerAsAnnotation(it, false);
		addToPackageAndContext(it, row);
	}
	
	private void createActor(Map<String, Object> row) {
		Actor it = initClassifier(UMLFactory.eINSTANCE.createActor(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createUseCase(Map<String, Object> row) {
		UseCase it = initClassifier(UMLFactory.eINSTANCE.createUseCase(), row);
		addToPackageAndContext(it, row);
	}
	
	private void createStateMachine(Map<String, Object> row) {
		boolean stateMachineSupport = getExtensionManager().isSupportStateMachine();
		StateMachine it = initClassifier(UMLFactory.eINSTANCE.createStateMachine(), row);
		// The region gets an empty name and is adapted right away, so it is known to the adapter
		// factory like the other loaded elements.
		Region region = it.createRegion(""); // Need at least one region
		context.getAdapterFactory().adapt(region);
		addIncompleteDisclaimerAsAnnotation(it, !stateMachineSupport);
		addToPackageAndContext(it, row);
	}
	
	private void createState(Map<String, Object> row) {
		// States, vertices, partitions, activity nodes, lifelines, gates, ports and parts never go
		// into a package here. They are placed only through elementToParentId by the containment
		// tree builder.
		State it = initNamedElement(UMLFactory.eINSTANCE.createState(), row);
		elementToParentId.put(it, (Integer) row.get("ParentID"));
		addToContext(it, row);
	}
	
	/**
	 * NType 4 yields a FinalState. Other values are mapped to a pseudostate kind, using the join
	 * flag only for synchronizations; EntryPoint and ExitPoint rows take their kind from
	 * Object_Type instead. An unmapped kind creates nothing and is reported against the parent if
	 * it resolves. A null NType throws here and is reported by createElements as a failed row.
	 */
	private void createFinalOrPseudostate(Map<String, Object> row, Boolean isJoinNotFork) {
		Integer parentId = (Integer) row.get("ParentID");
		Vertex it;
		Integer nType = (Integer) row.get("NType");
		if (nType.intValue() == 4) {
			// final
			it = initNamedElement(UMLFactory.eINSTANCE.createFinalState(), row);
		} else {
			PseudostateKind kind = getPseudostateKind(nType, row.get("Object_Type"), isJoinNotFork);
			if (kind == null) {
				String msg = new StringBuilder()
						.append("Ignoring unsupported state machine vertext of sub-type '")
						.append(nType)
						.append("'")
						.toString();
				EObject parent = context.getElementForId(parentId);
				if (parent != null) {
					LoadErrorHandler.reportLoadIssue(null, parent, UMLPackage.Literals.REGION__SUBVERTEX, false, msg, context);
				} else {
					LoadErrorHandler.reportLoadIssue(null, false, msg, context);
				}
				return;
			}
			it = initNamedElement(UMLFactory.eINSTANCE.createPseudostate(), row);
			((Pseudostate)it).setKind(kind);
		}
		elementToParentId.put(it, parentId);
		addToContext(it, row);
	}
	
	private PseudostateKind getPseudostateKind(Integer nType, Object objectType, Boolean isJoinNotFork) {
		if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.EntryPoint.name().equals(objectType)) {
			return PseudostateKind.ENTRY_POINT_LITERAL;
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ExitPoint.name().equals(objectType)) {
			return PseudostateKind.EXIT_POINT_LITERAL;
		} else {
			return EAFactoryHelper.convertPseudostateKind(nType, isJoinNotFork);
		}
	}
	
	private void createTrigger(Map<String, Object> row) {
		Trigger it = initNamedElement(UMLFactory.eINSTANCE.createTrigger(), row);
		// Visibility set from Scope by initNamedElement is removed again for triggers; partitions
		// and activity nodes do the same through unsetVisibility.
		it.eUnset(UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY);
		addToContext(it, row);
	}
	
	private void createActivity(Map<String, Object> row) {
		Activity it = initClassifier(UMLFactory.eINSTANCE.createActivity(), row);
		it.setIsActive(EAFactoryHelper.convertBooleanFlag(row.get("IsActive"))); //$NON-NLS-1$
		boolean activitySupport = getExtensionManager().isSupportActivity();
		addIncompleteDisclaimerAsAnnotation(it, !activitySupport);
		addToPackageAndContext(it, row);
	}
	
	private void createActivityPartition(Map<String, Object> row) {
		ActivityPartition it = initNamedElement(UMLFactory.eINSTANCE.createActivityPartition(), row);
		it.unsetVisibility();
		Integer parentID = (Integer) row.get("ParentID"); //$NON-NLS-1$
		elementToParentId.put(it, parentID);
		// The represented element is referenced only by GUID, and only when the GUID is present.
		String classifierGUID = (String) row.get("Classifier_guid");
		if (classifierGUID != null && !classifierGUID.isEmpty()) {
			addXref(new CrossReference(it, UMLPackage.Literals.ACTIVITY_PARTITION__REPRESENTS, classifierGUID));
		}
		addToContext(it, row);
	}
	
	private void createDecisionNode(Map<String, Object> row) {
		DecisionNode it = initNamedElement(UMLFactory.eINSTANCE.createDecisionNode(), row);
		createActivityNode(it, row);
	}
	
	private void createInitialNode(Map<String, Object> row) {
		InitialNode it = initNamedElement(UMLFactory.eINSTANCE.createInitialNode(), row);
		createActivityNode(it, row);
	}
	
	private void createActivityFinalNode(Map<String, Object> row) {
		ActivityFinalNode it = initNamedElement(UMLFactory.eINSTANCE.createActivityFinalNode(), row);
		createActivityNode(it, row);
	}
	
	private void createFlowFinalNode(Map<String, Object> row) {
		FlowFinalNode it = initNamedElement(UMLFactory.eINSTANCE.createFlowFinalNode(), row);
		createActivityNode(it, row);
	}
	
	private void createMergeNode(Map<String, Object> row) {
		MergeNode it = initNamedElement(UMLFactory.eINSTANCE.createMergeNode(), row);
		createActivityNode(it, row);
	}
	
	void createJoinOrForkNode(Map<String, Object> row, boolean joinNotFork) {
		ControlNode it = (ControlNode) initNamedElement(
				joinNotFork ? UMLFactory.eINSTANCE.createJoinNode() : UMLFactory.eINSTANCE.createForkNode(), row);
		createActivityNode(it, row);
	}
	
	/**
	 * Shared tail for all activity node kinds: the leaf flag, no visibility, a deferred parent and
	 * registration in the context.
	 */
	private void createActivityNode(ActivityNode it, Map<String, Object> row) {
		it.setIsLeaf(EAFactoryHelper.convertBooleanFlag(row.get("IsLeaf"))); //$NON-NLS-1$
		it.unsetVisibility();
		Integer parentID = (Integer) row.get("ParentID"); //$NON-NLS-1$
		elementToParentId.put(it, parentID);
		addToContext(it, row);
	}
	
	/**
	 * Interactions may be created after their lifelines, because rows are ordered by TPos and
	 * Name. Lifelines that came first wait in interactionToLifelines and are attached here. Each
	 * waiting lifeline with a type id gets an implicit typed property. The cast assumes that the
	 * context returns an EAExtendedInteractionAdapter for interactions.
	 */
	private void createInteraction(Map<String, Object> row) {
		boolean interactionSupport = getExtensionManager().isSupportInteraction();
		Interaction it = initClassifier(UMLFactory.eINSTANCE.createInteraction(), row);
		Integer interactionId = (Integer) row.get("Object_ID");
		if (interactionSupport) {
			interactions.put(interactionId, it);
		}
		// EA interactions are always reentrant
		it.setIsReentrant(true);
		addIncompleteDisclaimerAsAnnotation(it, !interactionSupport);
		EAExtendedInteractionAdapter adapter = (EAExtendedInteractionAdapter) addToPackageAndContext(it, row);
		
		Map<Lifeline, Integer> lifelinesToTypeId = interactionToLifelines.remove(interactionId);
		if (lifelinesToTypeId == null) {
			return;
		}
		for (Entry<Lifeline, Integer> entry : lifelinesToTypeId.entrySet()) {
			Lifeline lifeline = entry.getKey();
			Integer id = context.getIdForElement(lifeline);
			Integer typeId = entry.getValue();
			if (typeId != null) {
				addXref(addInteractionPropertyForLifeline(it, entry.getKey(), typeId));
				adapter.addExistingLifeline(lifeline, id, EAExtendedInteractionAdapter.EALifelineKind.EXPLICIT_WITH_TYPE);
			} else {
				adapter.addExistingLifeline(lifeline, id, EAExtendedInteractionAdapter.EALifelineKind.EXPLICIT_WITHOUT_TYPE);
			}
		}
	}
	
	/**
	 * The lifeline's ParentID is taken as its interaction. If the interaction already exists, the
	 * lifeline is registered with its adapter now, and a valid Classifier also adds the implicit
	 * property. If nothing resolves for that id, the lifeline is parked in interactionToLifelines
	 * with its type id, or null, until createInteraction runs.
	 */
	private void createLifeline(Map<String, Object> row) {
		Lifeline it = initNamedElement(UMLFactory.eINSTANCE.createLifeline(), row);
		elementToParentId.put(it, (Integer) row.get("ParentID"));
		addToContext(it, row);
		Integer typeId = (Integer) row.get("Classifier");
		Integer interactionId = (Integer) row.get("ParentID");
		EObject interaction = context.getElementForId(interactionId);
		if (IDs.isValidId(typeId)) {
			if (interaction instanceof Interaction) {
				addXref(addInteractionPropertyForLifeline((Interaction)interaction, it, typeId));
				Integer id = (Integer) row.get("Object_ID");
				EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(interaction);
				adapter.addExistingLifeline(it, id, EAExtendedInteractionAdapter.EALifelineKind.EXPLICIT_WITH_TYPE);
			} else if (interaction == null) {
				MapUtils.addToMapMap(interactionToLifelines, interactionId, it, typeId);
			}
		} else {
			if (interaction instanceof Interaction) {
				Integer id = (Integer) row.get("Object_ID");
				EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(interaction);
				adapter.addExistingLifeline(it, id, EAExtendedInteractionAdapter.EALifelineKind.EXPLICIT_WITHOUT_TYPE);
			} else {
				MapUtils.addToMapMap(interactionToLifelines, interactionId, it, null);
			}
		}
	}
	
	private void createGate(Map<String, Object> row) {
		Gate it = initNamedElement(UMLFactory.eINSTANCE.createGate(), row);
		elementToParentId.put(it, (Integer) row.get("ParentID"));
		addToContext(it, row);
	}

	/**
	 * Example: a lifeline named "client" gets an owned attribute "lifeline_client" in the
	 * interaction, with an explanatory comment, and represents that property; an unnamed lifeline
	 * leaves the property unnamed. The returned reference sets the property's type from typeId
	 * once cross references are resolved.
	 */
	static CrossReference addInteractionPropertyForLifeline(Interaction interaction,
			Lifeline lifeline, Integer typeId) {
		Property property = UMLFactory.eINSTANCE.createProperty();
		property.createOwnedComment().setBody(new StringBuilder()
				.append("This property is implicitly created to represent lifeline '")
				.append(lifeline.getName())
				.append("' (including type reference) in this interaction.")
				.toString());
		if (!EAFactoryHelper.nullOrEmpty(lifeline.getName())) {
			property.setName("lifeline_"+lifeline.getName());
		}
		interaction.getOwnedAttributes().add(property);
		lifeline.setRepresents(property);
		return new CrossReference(property, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, typeId);
	}
	
	/**
	 * A note without a valid parent goes into its package's owned comments; otherwise it is placed
	 * by the containment tree builder. Connector ids parsed from PDATA4 become annotated-element
	 * references. It is registered directly with context.addElement, so the adapter fields set in
	 * addToContext are not copied.
	 */
	private void createComment(Map<String, Object> row) {
		Integer packageId = (Integer) row.get("Package_ID");
		if (hiddenIds.isHiddenPackage(packageId)) {
			return;
		}
		Comment it = UMLFactory.eINSTANCE.createComment();
		it.setBody(UMLCommentHelper.eaNoteToUmlCommentText((String) row.get("Note"), true));
		Integer parentId = (Integer) row.get("ParentID"); //$NON-NLS-1$
		if (!IDs.isValidId(parentId)) {
			org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) context.getPackageForId(packageId);
			if (pack != null) {
				pack.getOwnedComments().add(it);
			} else {
				System.err.println(new StringBuilder()
					.append("EAElementLoader: Dangling comment because parent package with id=")
					.append(packageId)
					.append(" does not exist (try to run 'Project Integrity Check' in EA): ")
					.append(it)
					.toString());
			}
		} else {
			elementToParentId.put(it, parentId);
		}
		List<Integer> connectorIds = StringExtractor.extractConnectorIds((String) row.get("PDATA4"));
		for (Integer connectorId : connectorIds) {
			if (IDs.isValidId(connectorId) && !hiddenIds.isHiddenConnector(connectorId)) {
				addXref(new CrossReference(it, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, EAObjectType.CONNECTOR, connectorId));
			}
		}
		String guid = (String) row.get("ea_guid");
		Integer id = (Integer) row.get("Object_ID");
		context.addElement(it, id, guid);
	}
	
	private void createConstraint(Map<String, Object> row) {
		Integer packageId = (Integer) row.get("Package_ID");
		if (hiddenIds.isHiddenPackage(packageId)) {
			return;
		}
		// Example: Note "x > 0" with Stereotype "OCL" gives an opaque expression with body "x > 0"
		// and language "OCL"; if only one of them is present, only that list is filled, and with
		// neither there is no specification.
		Constraint it = UMLFactory.eINSTANCE.createConstraint();
		{
			// specification
			String note = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get("Note"), true);
			String constraintType = (String) row.get("Stereotype");
			boolean hasNote = !EAFactoryHelper.nullOrEmpty(note);
			boolean hasConstraintType = !EAFactoryHelper.nullOrEmpty(constraintType);
			if (hasNote || hasConstraintType) {
				OpaqueExpression expr = UMLFactory.eINSTANCE.createOpaqueExpression();
				if (hasNote) {
					expr.getBodies().add(note);
				}
				if (hasConstraintType) {
					expr.getLanguages().add(constraintType);
				}
				it.setSpecification(expr);
			}
		}
		{
			// constrained elements
			List<Integer> connectorIds = StringExtractor.extractConnectorIds((String) row.get("PDATA4"));
			for (Integer connectorId : connectorIds) {
				if (!hiddenIds.isHiddenConnector(connectorId)) {
					addXref(new CrossReference(it, UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT, EAObjectType.CONNECTOR, connectorId));
				}
			}
		}
		{
			// owning package
			org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) context.getPackageForId(packageId);
			if (pack != null) {
				pack.getOwnedRules().add(it);
			} else {
				System.err.println(new StringBuilder()
					.append("EAElementLoader: Dangling constraint because parent package with id=")
					.append(packageId)
					.append(" does not exist (try to run 'Project Integrity Check' in EA): ")
					.append(it)
					.toString());
			}
		}
		Integer id = (Integer) row.get("Object_ID");
		String guid = (String) row.get("ea_guid");
		context.addElement(it, id, guid);
	}
	
	/**
	 * Ports are composite, take their bounds from Multiplicity, and take their type from the
	 * PDATA1 GUID when it is present. Without it, the port id is entered with a null value so that
	 * a single provided or required interface found later can supply the type.
	 */
	private void createPort(Map<String, Object> row) {
		Port it = initNamedElement(UMLFactory.eINSTANCE.createPort(), row);
		it.setIsLeaf(EAFactoryHelper.convertBooleanFlag(row.get("IsLeaf"))); //$NON-NLS-1$
		it.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		EABounds.apply(context, it, (String) row.get("Multiplicity"));
		String typeGuid = (String) row.get("PDATA1"); //$NON-NLS-1$
		if (!EAFactoryHelper.nullOrEmpty(typeGuid)) {
			addXref(new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, typeGuid));
		} else {
			// no direct type: put it into the pending list, the type may later be derived
			// from a single provided or required interface
			portIdToSingleProvidedRequiredInterfaceId.put((Integer)row.get("Object_ID"), null); // pending
		}
		elementToParentId.put(it, (Integer) row.get("ParentID"));
		addToContext(it, row);
	}
	
	/**
	 * A 'void' PDATA1 is reported as an error and leaves the part untyped. Otherwise a GUID takes
	 * precedence over a Classifier id, and the chosen key is recorded for buildPartTypesMap and
	 * getPartType. A part without either has no type and no entry.
	 */
	private void createPart(Map<String, Object> row) {
		Property it = initNamedElement(UMLFactory.eINSTANCE.createProperty(), row);
		it.setAggregation(AggregationKind.COMPOSITE_LITERAL);
		String typeGuid = (String) row.get("PDATA1"); //$NON-NLS-1$
		Integer typeId = (Integer)row.get("Classifier");
		if (!EAFactoryHelper.nullOrEmpty(typeGuid)) {
			if ("void".equals(typeGuid.trim())) {
				String message = "A part must not have 'void' type";
				LoadErrorHandler.reportLoadIssue(null, it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, true, message, context);
			} else {
				addXref(new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, typeGuid));
				partToTypeIdOrGuidMap.put(it, typeGuid);
			}
		} else if (IDs.isValidId(typeId)) {
			addXref(new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, typeId));
			partToTypeIdOrGuidMap.put(it, typeId);
		}
		elementToParentId.put(it, (Integer) row.get("ParentID"));
		addToContext(it, row);
	}
	
	/**
	 * Adds a type reference only for pending ports whose entry was filled with an interface id;
	 * ports still mapped to null stay untyped.
	 */
	private void setDerivedPortTypes() {
		for (Integer portId : portIdToSingleProvidedRequiredInterfaceId.keySet()) {
			Entry<Integer,Boolean> interfaceId = portIdToSingleProvidedRequiredInterfaceId.get(portId);
			if (interfaceId != null) {
				EObject port = context.getElementForId(portId);
				addXref(new CrossReference(port, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, interfaceId.getKey()));
			}
		}
	}
	
	/**
	 * Caution! EA packages have to be adapted as they need to be represented as objects in UML.
	 */
	private void registerPackageElement(Map<String, Object> row) {
		String packageIdStr = (String) row.get("PDATA1"); //$NON-NLS-1$
		Integer packageId;
		try {
			packageId = packageIdStr == null ? null : Integer.valueOf(packageIdStr);
		} catch (NumberFormatException e) {
			// Try to do not fail later elements
			String msg = new StringBuilder()
					.append("Package '")
					.append(row.get("Name"))
					.append("' was found in t_object with invalid reference to package ID: ")
					.append(packageIdStr)
					.toString();
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			return;
		}
		if (hiddenIds.isHiddenPackage(packageId)) {
			return;
		}
		EObject obj = context.getPackageForId(packageId);
		if (obj == null) {
			String msg = new StringBuilder()
					.append("Package '")
					.append(row.get("Name"))
					.append("' was found in t_object which was not loaded in t_package: ")
					.append(packageId)
					.toString();
			LoadErrorHandler.reportLoadIssue(null, true, msg, context);
			return;
		} else if (!(obj instanceof org.eclipse.uml2.uml.Package)) {
			// It is a real error, but we do not want to fail the whole process by such mistakes
			String msg = new StringBuilder()
					.append("Package '")
					.append(row.get("Name"))
					.append("' was found in t_object with GUID that does not resolve a package: ")
					.append(obj)
					.toString();
			LoadErrorHandler.reportLoadIssue(null, obj, null, true, msg, context);
			return;
		}
		String stereotype = (String) row.get("Stereotype"); //$NON-NLS-1$
		org.eclipse.uml2.uml.Package it = "profile".equals(stereotype) //$NON-NLS-1$
					? replacePackageWithProfile((org.eclipse.uml2.uml.Package) obj)
					: (org.eclipse.uml2.uml.Package) obj;
		addComment(it, (String) row.get("Note"), true);

		Integer id = (Integer) row.get("Object_ID");
		String guid = (String) row.get("ea_guid");
		context.addAdditional(it, EAObjectType.ELEMENT, guid, id);
	}
	
	/**
	 * Packaged elements are moved into the new profile, because adding them to another containment
	 * list takes them out of the old one. The old registration is removed before the profile is
	 * added under the same id and GUID, and TPos and the controlled flag carry over.
	 * EcoreUtil.replace puts the profile into the old package's container slot.
	 */
	private org.eclipse.uml2.uml.Package replacePackageWithProfile(org.eclipse.uml2.uml.Package obj) {
		Profile it = UMLFactory.eINSTANCE.createProfile();
		it.setName(obj.getName());
		it.setURI(obj.getURI());
		it.getPackagedElements().addAll(obj.getPackagedElements());
		EAPackageAdapter oldAdapter = EAPackageAdapter.adapt(obj);
		IDs ids = oldAdapter.getIDs();
		context.remove(obj, oldAdapter);
		EAProfileAdapter newAdapter = (EAProfileAdapter) context.addPackage(it, ids.id, ids.guid);
		newAdapter.setTPos(oldAdapter.getTPos());
		newAdapter.setControlled(oldAdapter.isControlled());
		EcoreUtil.replace(obj, it);
		profiles.add(it);
		return it;
	}
	
	/**
	 * Resolves each recorded type key to an element and its numeric id. Example: a part typed by a
	 * GUID resolving to a class with id 42 is added to classifierIdToPartsMap under 42 and mapped
	 * to that class in partToTypeMap. Keys that are neither String nor Integer throw.
	 */
	private void buildPartTypesMap() {
		for (Property part : partToTypeIdOrGuidMap.keySet()) {
			Object id = partToTypeIdOrGuidMap.get(part);
			EObject type;
			Integer numericId;
			if (id instanceof String) {
				type = context.getElementForGuid((String)id);
				numericId = context.getIdForElement(type);
			} else if (id instanceof Integer){
				type = context.getElementForId((Integer)id);
				numericId = (Integer) id;
			} else {
				throw new IllegalStateException("Unexpected id format: " + id);
			}
			MapUtils.addToListMap(classifierIdToPartsMap, numericId, part);
			partToTypeMap.put(part, type);
			if (EABridgeActivator.DEBUG_MODE) {
				if (!(context.getElementForId(numericId) instanceof StructuredClassifier)) {
					System.err.println("EAElementLoader.buildPartTypesMap() : not a structured classifier (id="
						+ numericId + "): " + context.getElementForId(numericId));
				}
			}
		}
	}
	
	private <T extends Classifier> T initClassifier(T it, Map<String,Object> row) {
		it.setIsAbstract(EAFactoryHelper.convertBooleanFlag(row.get("Abstract"))); //$NON-NLS-1$
		it.setIsLeaf(EAFactoryHelper.convertBooleanFlag(row.get("IsLeaf"))); //$NON-NLS-1$
		return initNamedElement(it, row);
	}
	
	/**
	 * Name, Scope and Note all come from the row; the trailing flag is passed through to the
	 * inherited initializer.
	 */
	protected <T extends NamedElement> T initNamedElement(T it, Map<String, Object> row) {
		return initNamedElement(it, (String) row.get("Name"), (String)row.get("Scope"), (String)row.get("Note"), true);
	}
	
	/**
	 * Elements without a valid ParentID are added straight to the packaged elements of their
	 * package, while those with one are placed later by the containment tree builder. A missing
	 * package only prints a message, and the element is still registered in the context.
	 */
	private AbstractEAElementAdapter addToPackageAndContext(PackageableElement it, Map<String,Object> row) {
		Integer packageId = (Integer) row.get("Package_ID");
		Integer parentId = (Integer) row.get("ParentID"); //$NON-NLS-1$
		if (!IDs.isValidId(parentId)) {
			EObject pack = context.getPackageForId(packageId);
			if (pack instanceof org.eclipse.uml2.uml.Package) {
				((org.eclipse.uml2.uml.Package)pack).getPackagedElements().add(it);
			} else {
				System.err.println(new StringBuilder()
					.append("Dangling ")
					.append(it.eClass().getName())
					.append(" because parent package with id=")
					.append(packageId)
					.append(" does not exist (try to run 'Project Integrity Check' in EA): ")
					.append(it)
					.toString());
			}
		} else {
			elementToParentId.put(it, parentId);
		}
		return addToContext(it, row);
	}
	
	private AbstractEAElementAdapter addToContext(NamedElement it, Map<String,Object> row) {
		String guid = (String)row.get("ea_guid");
		Integer id = (Integer)row.get("Object_ID");
		// The cast assumes that context.addElement returns an AbstractEAElementAdapter for every
		// element passed here.
		AbstractEAElementAdapter adapter = (AbstractEAElementAdapter) context.addElement(it, id, guid);
		Integer pos = (Integer)row.get("TPos");
		String eaLang = (String) row.get("GenType");
		String genFile = (String) row.get("GenFile");
		String objectType = (String) row.get("Object_Type");
		adapter.setTPos(pos);
		adapter.setEALang(eaLang);
		adapter.setGenFile(genFile);
		adapter.setObjectType(objectType);

		if (it instanceof Type) {
			String name = it.getName();
			// Example: a first class "Order" adds the name and the mapping; a second type "Order"
			// fails the add and removes the mapping, and any further "Order" removes nothing more,
			// so duplicated names never stay in nameToTypeMap.
			if (typeNames.add(name)) {
				nameToTypeMap.put(name, it);
			} else {
				nameToTypeMap.remove(name);
			}
		}
		return adapter;
	}
}
