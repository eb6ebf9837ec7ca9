package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPortAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.UMLFactory;

/**
 * Creates UML connectors for connector rows loaded by EAConnectorLoader.
 *
 */
class EAConnectorConnectorLoader extends AbstractEAConnectorLoader {

	private Map<Integer, List<Property>> classifierIdToParts;
	private Map<Property, EObject> partToTypeMap;
	private Map<Integer, Integer> elementIdToParentIdMap;

	EAConnectorConnectorLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}

	/**
	 * Set prerequisite lookup data. Must be called before creating connectors.
	 */
	void setElementIdToParentIdMap(Map<Integer, Integer> elementIdToParentIdMap) {
		this.elementIdToParentIdMap = elementIdToParentIdMap;
	}

	/**
	 * Set prerequisite lookup data. Must be called before creating connectors.
	 */
	void setClassifierIdToParts(Map<Integer, List<Property>> classifierIdToParts) {
		this.classifierIdToParts = classifierIdToParts;
	}

	/**
	 * Set prerequisite lookup data. Must be called before creating connectors.
	 */
	void setPartToTypeMap(Map<Property, EObject> partToTypeMap) {
		this.partToTypeMap = partToTypeMap;
	}

	/**
	 * Rows are read and dispatched by EAConnectorLoader, which calls createConnector per row, so
	 * the generic load path is blocked here.
	 */
	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	/**
	 * Create the connector for the given row and the two connected elements.
	 */
	void createConnector(Map<String, Object> row, EObject start, Integer startId, EObject end, Integer endId) {
		// Both lookups are used only while determining the owner, but they are checked before any
		// connector end is created.
		if (classifierIdToParts == null) {
			throw new IllegalStateException("Classifier id to parts map must be set before!");
		}
		if (partToTypeMap == null) {
			throw new IllegalStateException("Part to type map must be set before!");
		}

		// An end is null when its element is neither a port owned by a structured classifier nor a
		// composite part in one; the owner lookup then yields null.
		ConnectorEnd startEnd = createConnectorEnd(start, startId, row, "Source");
		ConnectorEnd endEnd = createConnectorEnd(end, endId, row, "Dest");

		// try to find a common owner
		StructuredClassifier owner = getConnectorOwner(startEnd, startId, endEnd, endId);
		if (owner != null) {
			// have an owner, so the connector can be created
			Connector connector = UMLFactory.eINSTANCE.createConnector();
			// The start end is always added first and marked as source below; the end end second,
			// marked as destination.
			connector.getEnds().add(startEnd);
			connector.getEnds().add(endEnd);
			owner.getOwnedConnectors().add(connector);

			setNameAndCommendAndAddToContext(connector, row);

			// mark source and destination ends
			EAExtendedConnectorEndAdapter startEndAdapter = (EAExtendedConnectorEndAdapter) adapt(startEnd);
			EAExtendedConnectorEndAdapter endEndAdapter = (EAExtendedConnectorEndAdapter) adapt(endEnd);
			startEndAdapter.setIsSourceEnd();
			endEndAdapter.setIsDestEnd();
		} else {
			// no owner found, we cannot process the connector
			String msg = new StringBuilder().append("Failed to load connector with ID ")
					.append(row.get("Connector_ID"))
					.append(" because its owner (a structured classifier) could not be determined.").toString();
			// The issue is reported against the start element, even when the end element caused
			// the failure.
			LoadErrorHandler.reportLoadIssue(null, start, null, false, msg, context);

			// clear connector ends to prevent dangling references
			if (startEnd != null) {
				startEnd.setRole(null);
				startEnd.setPartWithPort(null);
			}
			if (endEnd != null) {
				endEnd.setRole(null);
				endEnd.setPartWithPort(null);
			}
		}
	}

	/**
	 * Determine the common owner of both ends.
	 * <p/>
	 * Rules:
	 * <ol>
	 * <li>Common ancestor structured classifier of the source and target
	 * element</li>
	 * <li>Part with Port --> structured classifier of part type. Exception: If
	 * the structured classifier is already higher up in the path, it can be
	 * used without restriction.</li>
	 * <li>Part (without port) --> structured classifier that owns this part.</li>
	 * <li>If both ends refer to the same structured classifier (for different
	 * reasons), that classifier wins. Additionally, the partWithPort is not
	 * allowed for both ends, because it would draw the same redundant line.</li>
	 * <li>Lowest common ancestor (type) other than the default model.</li>
	 * </ol>
	 * <p/>
	 * Also clears partWithPort if not allowed, based on the rules summarized
	 * above.
	 * 
	 * @param end1
	 *            connector end
	 * @param end1Id
	 *            element ID of the element the connector end points to
	 * @param end2
	 *            other connector end
	 * @param end2Id
	 *            element ID of the element the other connector end points to
	 * @return common owner or {@code null} if no owner can be found
	 */
	private StructuredClassifier getConnectorOwner(ConnectorEnd end1, Integer end1Id, ConnectorEnd end2,
			Integer end2Id) {
		// An unsupported end makes the whole connector ownerless.
		if (end1 == null || end2 == null) {
			return null;
		}

		// Walks element IDs through the parent map, so it works even when neither end has a role
		// owner. Two null ancestors never match.
		StructuredClassifier end1Ancestor = findAncestorStructuredClassifier(end1Id);
		StructuredClassifier end2Ancestor = findAncestorStructuredClassifier(end2Id);
		if (end1Ancestor != null && end1Ancestor == end2Ancestor) {
			// Rule 1.
			return end1Ancestor;
		}

		// Key: classifier owning the role, or owning partWithPort. Value: the part's type when it
		// is a structured classifier, otherwise null. Both are null for a part whose type is not a
		// structured classifier, which makes the method return null.
		Map.Entry<Element, Element> end1Classifiers = getClosestClassifier(end1);
		Map.Entry<Element, Element> end2Classifiers = getClosestClassifier(end2);
		Element end1Classifier = end1Classifiers.getKey();
		Element end2Classifier = end2Classifiers.getKey();
		if (end1Classifier instanceof StructuredClassifier && end2Classifier instanceof StructuredClassifier) {

			Element end1DelegationClassifier = end1Classifiers.getValue();
			Element end2DelegationClassifier = end2Classifiers.getValue();

			// A non-null delegation classifier implies a partWithPort, so this only matches ports
			// reached through the very same part. The connector then lives inside the part's type
			// and references the ports directly.
			if (end1DelegationClassifier instanceof StructuredClassifier
					&& end1DelegationClassifier == end2DelegationClassifier
					&& end1.getPartWithPort() == end2.getPartWithPort()) {
				// Rule 4.
				// cleanup
				end1.setPartWithPort(null);
				end2.setPartWithPort(null);
				return (StructuredClassifier) end1DelegationClassifier;
			}

			// Iteration order matters for rule 5: the classifier itself first, then its owners
			// breadth-first.
			LinkedHashSet<StructuredClassifier> end1Owners = getStructuredClassifierOwners(
					(StructuredClassifier) end1Classifier);
			// End2's part type encloses end1's classifier, so end2's port is reached from inside
			// that type without its part.
			if (end2DelegationClassifier instanceof StructuredClassifier
					&& end1Owners.contains(end2DelegationClassifier) && end1.getPartWithPort() != null) {
				// Rule 2.
				// cleanup
				end2.setPartWithPort(null);
				return (StructuredClassifier) end2DelegationClassifier;
			}
			LinkedHashSet<StructuredClassifier> end2Owners = getStructuredClassifierOwners(
					(StructuredClassifier) end2Classifier);
			if (end1DelegationClassifier instanceof StructuredClassifier
					&& end2Owners.contains(end1DelegationClassifier) && end2.getPartWithPort() != null) {
				// Rule 2.
				// cleanup
				end1.setPartWithPort(null);
				return (StructuredClassifier) end1DelegationClassifier;
			}

			if (end1Classifier == end2Classifier) {
				// Rule 3.
				return (StructuredClassifier) end1Classifier;
			}

			// Rule 5.
			for (StructuredClassifier owner1 : end1Owners) {
				for (StructuredClassifier owner2 : end2Owners) {
					if (owner1 == owner2) {
						return owner1;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Starts with the element itself. Stops at the first ID without a parent entry. Assumes the
	 * parent map has no cycles; otherwise this never ends.
	 */
	private StructuredClassifier findAncestorStructuredClassifier(Integer elementId) {
		Integer ancestorId = elementId;
		while (ancestorId != null) {
			EObject ancestor = context.getElementForId(ancestorId);
			if (ancestor instanceof StructuredClassifier) {
				return (StructuredClassifier) ancestor;
			}
			ancestorId = elementIdToParentIdMap.get(ancestorId);
		}
		return null;
	}

	private Map.Entry<Element, Element> getClosestClassifier(ConnectorEnd end) {
		ConnectableElement role = end.getRole();
		Property partWithPort = end.getPartWithPort();

		// Role is never null here, because both callers of the role-based createConnectorEnd pass
		// a non-null element.
		if (partWithPort == null) {
			// no part, role is connected. Its owner is the structured
			// classifier.
			return new AbstractMap.SimpleImmutableEntry<>(role.getOwner(), null);
		}

		// part with port, the type of the part determines the closest
		// structured classifier type
		EObject partType = partToTypeMap.get(partWithPort);
		if (partType instanceof StructuredClassifier) {
			return new AbstractMap.SimpleImmutableEntry<>(partWithPort.getOwner(), (Element) partType);
		}
		return new AbstractMap.SimpleImmutableEntry<>(null, null);
	}

	/**
	 * The result set doubles as the visited set, so each classifier is queued at most once, even
	 * with cyclic part ownership.
	 */
	private LinkedHashSet<StructuredClassifier> getStructuredClassifierOwners(StructuredClassifier classifier) {
		LinkedHashSet<StructuredClassifier> classifiers = new LinkedHashSet<>();
		Queue<StructuredClassifier> queue = new ArrayDeque<>();
		queue.add(classifier);
		classifiers.add(classifier);
		while (!queue.isEmpty()) {
			StructuredClassifier c = queue.poll();
			Integer id = context.getIdForElement(c);
			List<Property> parts = classifierIdToParts.get(id);
			if (parts != null) {
				for (Property part : parts) {
					EObject partOwner = part.getOwner();
					if (partOwner instanceof StructuredClassifier) {
						if (classifiers.add((StructuredClassifier) partOwner)) {
							queue.add((StructuredClassifier) partOwner);
						}
					}
				}
			}
		}
		return classifiers;
	}

	private ConnectorEnd createConnectorEnd(EObject element, Integer id, Map<String, Object> row, String columnPrefix) {
		// Only these two element kinds can become connector ends; anything else yields null.
		if (element instanceof Port && element.eContainer() instanceof StructuredClassifier) {
			// case Port
			EAExtendedPortAdapter adapter = EAExtendedPortAdapter.adapt(element);
			// The ID is a derived port ID with a known parent part, so the port is reached through
			// that part. A parent that is not a Property gives no end.
			Integer parentPartId = (Integer) adapter.getDerivedPortIdToParentIdMap().get(id);
			if (parentPartId != null) {
				EObject parentPart = context.getElementForId(parentPartId);
				if (parentPart instanceof Property) {
					return createConnectorEnd((Port) element, (Property) parentPart, row, columnPrefix);
				} else {
					return null;
				}
			}

			// An interface exposed by the port itself means the port is connected directly,
			// without a part.
			IEAExposedInterfaceAdapter.ExposedInterface exposedInterface = adapter.getExposedInterface(id);
			if (exposedInterface != null) {
				return createConnectorEnd((Port) element, (Property) null, row, columnPrefix);
			}

			// Only the first derived port with an exposed interface for this ID decides. If its
			// parent is not a Property, the port falls back to a direct connection.
			for (Integer derivedPortId : adapter.getDerivedPortIds()) {
				IEAExposedInterfaceAdapter.ExposedInterface derivedPortExposedInterface = adapter
						.getExposedInterface(derivedPortId, id);
				if (derivedPortExposedInterface == null) {
					// port inside the part without exposed interface
					continue;
				}

				Integer derivedPortParentId = (Integer) adapter.getDerivedPortIdToParentIdMap().get(derivedPortId);
				EObject parent = derivedPortParentId != null ? context.getElementForId(derivedPortParentId) : null;
				if (parent instanceof Property) {
					return createConnectorEnd((Port) element, (Property) parent, row, columnPrefix);
				} else if (!(parent instanceof Property)) {
					System.err.println("EAConnectorLoader.createConnectorEnd() part as port owner expected but found: "
							+ parent);
				}
				break;
			}
			return createConnectorEnd((Port) element, (Property) null, row, columnPrefix);
		} else if (element instanceof Property && ((Property) element).isComposite()
				&& element.eContainer() instanceof StructuredClassifier) {
			// case Part
			return createConnectorEnd((Property) element, (Property) null, row, columnPrefix);
		}
		return null;
	}

	/**
	 * columnPrefix is "Source" or "Dest" and selects columns such as SourceStyle, SourceIsOrdered,
	 * SourceCard and SourceRoleNote.
	 */
	private ConnectorEnd createConnectorEnd(ConnectableElement role, Property partWithPort, Map<String, Object> row,
			String columnPrefix) {
		Integer sourceDups = StringExtractor
				.extractAssocDuplicateFlag(row.get(new StringBuilder(columnPrefix).append("Style").toString()));
		// A missing duplicate flag or 0 means unique; any other value means duplicates are
		// allowed.
		boolean isUnique = sourceDups == null || sourceDups.intValue() == 0;
		boolean isOrdered = EAFactoryHelper
				.convertBooleanFlag(row.get(new StringBuilder(columnPrefix).append("IsOrdered").toString()));

		ConnectorEnd connectorEnd = UMLFactory.eINSTANCE.createConnectorEnd();
		connectorEnd.setIsOrdered(isOrdered);
		connectorEnd.setIsUnique(isUnique);
		connectorEnd.setRole(role);
		connectorEnd.setPartWithPort(partWithPort);

		// The Card column must hold a String or null, otherwise this cast throws.
		EABounds.apply(context, connectorEnd, (String) row.get(new StringBuilder(columnPrefix).append("Card").toString()));
		addComment(connectorEnd, (String) row.get(new StringBuilder(columnPrefix).append("RoleNote").toString()));

		return connectorEnd;
	}
}
