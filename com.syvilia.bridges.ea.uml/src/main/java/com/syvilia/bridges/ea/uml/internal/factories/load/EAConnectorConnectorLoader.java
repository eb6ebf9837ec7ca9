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

@SuppressWarnings("restriction")
class EAConnectorConnectorLoader extends AbstractEAConnectorLoader {
	
	/**
	 * Maps a classifier id to parts whose owners are followed when collecting owner classifiers.
	 */
	private Map<Integer, List<Property>> classifierIdToParts;
	
	/**
	 * Maps a part to its type. Only structured-classifier types allow a part-with-port end to get
	 * an owner.
	 */
	private Map<Property, EObject> partToTypeMap;

	private Map<Integer, Integer> elementIdToParentIdMap;

	EAConnectorConnectorLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}

	void setElementIdToParentIdMap(Map<Integer, Integer> elementIdToParentIdMap) {
		this.elementIdToParentIdMap = elementIdToParentIdMap;
	}

	void setClassifierIdToParts(Map<Integer, List<Property>> classifierIdToParts) {
		this.classifierIdToParts = classifierIdToParts;
	}
	
	void setPartToTypeMap(Map<Property, EObject> partToTypeMap) {
		this.partToTypeMap = partToTypeMap;
	}

	/**
	 * This loader only builds single connectors through createConnector; rows come from the
	 * caller.
	 */
	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		// all the data is loaded in advance and passed to this instance
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	void createConnector(Map<String, Object> row, EObject start, Integer startId, EObject end, Integer endId) {
		// Both maps must be set before the first connector; otherwise this fails fast.
		if (classifierIdToParts == null)
			throw new IllegalStateException("Classifier id to parts map must be set before!");
		if (partToTypeMap == null)
			throw new IllegalStateException("Part to type map must be set before!");
		
		final ConnectorEnd startEnd = createConnectorEnd(start, startId, row, "Source");
		final ConnectorEnd endEnd = createConnectorEnd(end, endId, row, "Dest");
		
		final StructuredClassifier owner = getConnectorOwner(startEnd, startId, endEnd, endId);
		if(owner != null) {
			org.eclipse.uml2.uml.Connector it = UMLFactory.eINSTANCE.createConnector();
			it.getEnds().add(startEnd);
			it.getEnds().add(endEnd);
			
			owner.getOwnedConnectors().add(it);
			setNameAndCommendAndAddToContext(it, row);
			
			// Mark which connector end is the source and which the destination.
			final EAExtendedConnectorEndAdapter startEndAdapter = (EAExtendedConnectorEndAdapter) adapt(startEnd);
			final EAExtendedConnectorEndAdapter endEndAdapter = (EAExtendedConnectorEndAdapter) adapt(endEnd);
			startEndAdapter.setIsSourceEnd();
			endEndAdapter.setIsDestEnd();
		} else {
			final String msg = new StringBuilder()
					.append("Failed to load connector with ID ").append(row.get("Connector_ID"))
					.append(" because its owner (a structured classifier) could not be determined.").toString();
			// The issue is reported against the start element, even when the end side caused the
			// failure.
			LoadErrorHandler.reportLoadIssue(null, start, null, false, msg, context);
			
			// On failure, the ends were never added to a connector. Their role and part references
			// are cleared here.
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
	 * @param end1
	 *            The first end of the connector.
	 * @param end1Id
	 *            The database ID of the first connector end.
	 * @param end2
	 *            The second end of the connector.
	 * @param end2Id
	 *            The database ID of the second connector end.
	 * @return The owner (a structured classifier) of the connector or
	 *         {@code null} if the owner could not be determined.
	 */
	private StructuredClassifier getConnectorOwner(ConnectorEnd end1, Integer end1Id, ConnectorEnd end2, Integer end2Id) {
		// A null end means its element was neither a usable port nor a composite part.
		if(end1 == null || end2 == null) return null;
		
		// If both connector ends have the same closest ancestor structured
		// classifier, then this one is the owner.
		// Note: This also cares for the situation when both ends are roles
		// of the same structured classifier!
		final StructuredClassifier end1Ancestor = findAncestorStructuredClassifier(end1Id);
		final StructuredClassifier end2Ancestor = findAncestorStructuredClassifier(end2Id);
		// The non-null check makes sure two ends without any structured ancestor do not match on
		// null.
		if(end1Ancestor != null && end1Ancestor == end2Ancestor)
			return end1Ancestor;
		
		// Note: Not EA DB objects but instances of org.eclipse.uml2.uml.Element!
		Map.Entry<Element, Element> end1Classifiers = getClosestClassifier(end1);
		Map.Entry<Element, Element> end2Classifiers = getClosestClassifier(end2);

		Element end1Classifier = end1Classifiers.getKey();
		Element end2Classifier = end2Classifiers.getKey();

		// The closest classifiers of a connector end
		// must be instances of StructuredClassifier
		if (!(end1Classifier instanceof StructuredClassifier)
				|| !(end2Classifier instanceof StructuredClassifier))
			return null;
		else {
			Element end1DelegationClassifier = end1Classifiers.getValue();
			Element end2DelegationClassifier = end2Classifiers.getValue();

			// If both connector ends are ports of the same part of the area
			// of one structured classifier (which is the end1DelegationClassifier),
			// then this is a delegation and the owner is this structured classifier
			if (end1DelegationClassifier instanceof StructuredClassifier
					&& end1DelegationClassifier == end2DelegationClassifier) {
				// Delegation case: both ends sit on the same part, and that part's type is one
				// structured classifier. Both part-with-port references are cleared, so the
				// connector links the ports directly inside that classifier.
				if (end1.getPartWithPort() == end2.getPartWithPort()) {
					end1.setPartWithPort(null);
					end2.setPartWithPort(null);
					return (StructuredClassifier) end1DelegationClassifier;
				}
			}

			// Determine all structured classifiers (SC) recursively of one end
			LinkedHashSet<StructuredClassifier> end1Owners = getStructuredClassifierOwners((StructuredClassifier) end1Classifier);
			// If the other connector end belongs to any of these (complex) owners
			// of the first end then we assume, that this is a delegation. Hence we
			// handle the connector as such and annihilate the part information of
			// the other Property. Note: This also cares for the situation,
			// when this part is a composite part and the type of a part with only role name
			// and if the female end has a part with port (for whatever reason),
			// because otherwise we would assume the owner to be the other complex owner below...
			if(end2DelegationClassifier instanceof StructuredClassifier
					&& end1Owners.contains(end2DelegationClassifier)
					&& end1.getPartWithPort() != null) {
				// End1 has a part and end2's part type is among end1's transitive owners. Only
				// end2 loses its part-with-port, so end1 keeps its part and end2 acts as a plain
				// role in the owner.
				end2.setPartWithPort(null);
				return (StructuredClassifier) end2DelegationClassifier;
			}
			
			// Determine all structured classifiers (SC) recursively of the other end
			final LinkedHashSet<StructuredClassifier> end2Owners = getStructuredClassifierOwners((StructuredClassifier) end2Classifier);
			// If the other (complex) owner of the connector ends committed itself
			// in the above owner list of the second end then this could be a delegation
			// and we return this owner as ownership of the connector
			if(end1DelegationClassifier instanceof StructuredClassifier
					&& end2Owners.contains(end1DelegationClassifier)
					&& end2.getPartWithPort() != null) {
				// This mirrors the previous check with the ends swapped. Here only end1 loses its
				// part-with-port.
				end1.setPartWithPort(null);
				return (StructuredClassifier) end1DelegationClassifier;
			}
			
			// The owning (complex) StructuredClassifier of both
			// connector ends couldn't be determined by the algorithm above, so try to
			// simply get the owner as it was if these are identical
			if (end1Classifier == end2Classifier)
				return (StructuredClassifier) end1Classifier;
			
			// Last chance: Search intersection in owning structured classifier
			// of first and last one
			for(final StructuredClassifier owner1 : end1Owners) {
				for(final StructuredClassifier owner2 : end2Owners) {
					if(owner1 == owner2)
						return owner1;
				}
			}

			return null;
		}
	}

	/**
	 * Walks the parent-id chain upward and returns the first element that is a structured
	 * classifier. Needs setElementIdToParentIdMap to have been called, because createConnector
	 * checks only the other two maps.
	 */
	private StructuredClassifier findAncestorStructuredClassifier(Integer elementId) {
		Integer ancestorId = elementId;
		while(ancestorId != null) {
			final EObject ancestor = context.getElementForId(ancestorId);
			if(ancestor instanceof StructuredClassifier)
				return (StructuredClassifier) ancestor;
			else
				ancestorId = elementIdToParentIdMap.get(ancestorId);
		}
		
		return null;
	}
	
	/**
	 * The key is the classifier owning the role, or owning the part when the end has a
	 * part-with-port. The value is the part's type, but only when that type is a structured
	 * classifier. (null, null) means the part type is unknown, and the caller then returns no
	 * owner.
	 */
	private Map.Entry<Element, Element> getClosestClassifier(ConnectorEnd end) {
		ConnectableElement role = end.getRole();
		Property partWithPort = end.getPartWithPort();
		
		if (partWithPort == null)
			// if the connector end has no part with port, then the
			// part is considered to be the owner of the role.
			return new AbstractMap.SimpleImmutableEntry<Element, Element>(role.getOwner(), null);
		else {
			final EObject partType = partToTypeMap.get(partWithPort);
			if (partType instanceof StructuredClassifier)
				return new AbstractMap.SimpleImmutableEntry<Element, Element>(partWithPort.getOwner(),
						(StructuredClassifier) partType);
			else
				return new AbstractMap.SimpleImmutableEntry<Element, Element>(null, null);
		}
	}
	
	/**
	 * Collects the given classifier plus, transitively, the owners of the parts listed for each
	 * classifier's id. The start classifier is always the first element.
	 */
	private LinkedHashSet<StructuredClassifier> getStructuredClassifierOwners(StructuredClassifier classifier) {
		final LinkedHashSet<StructuredClassifier> classifiers = new LinkedHashSet<>();

		final Queue<StructuredClassifier> queue = new ArrayDeque<>();
		queue.add(classifier);
		classifiers.add(classifier);

		while(!queue.isEmpty()) {
			// Set.add returns false for a classifier already seen. That keeps cyclic or repeated
			// part owners from being queued twice, so the loop always ends.
			final StructuredClassifier c = queue.poll();
			final Integer id = context.getIdForElement(c);
			final List<Property> parts = classifierIdToParts.get(id);
			if(parts != null) {
				for(final Property part : parts) {
					final EObject partOwner = part.getOwner();
					if(partOwner instanceof StructuredClassifier) {
						if(classifiers.add((StructuredClassifier) partOwner)) {
							queue.add((StructuredClassifier) partOwner);
						}
					}
				}
			}
		}
		
		return classifiers;
	}

	private ConnectorEnd createConnectorEnd(EObject element, Integer id, Map<String, Object> row, String columnPrefix) {
		// An EAConnectorEnd might be represented by either a Part
		// (i.e. an instance of Property composed by a StructuredClassifier) or
		// a Port (i.e. an instance of Port owned by a StructuredClassifier).
		if (element instanceof Port && element.eContainer() instanceof StructuredClassifier) {
			final EAExtendedPortAdapter portAdapter = EAExtendedPortAdapter.adapt(element);
			final Integer parentPartOfDerivedPortId = portAdapter.getDerivedPortIdToParentIdMap().get(id);
			
			// Derived ports of parts must be handled as connectable elements,
			// not as ports. In case a port is not derived we can still be sure
			// that it might be connectable by it self as port of the contained part. 
			if (parentPartOfDerivedPortId != null) {
				// There is one exception here: If the business object
				// of the received EA Connector End is a derived Port,
				// then the Exposed Interface such a port represents might directly
				// "wear" the Connector End. We handle this later below.
				final EObject parentPartOfPort = context.getElementForId(parentPartOfDerivedPortId);

				if(parentPartOfPort instanceof Property)
					return createConnectorEnd((Port) element, (Property) parentPartOfPort, row, columnPrefix);
				else
					return null;
			} else {
				final IEAExposedInterfaceAdapter.ExposedInterface exposedInterface = portAdapter.getExposedInterface(id);
				if(exposedInterface != null)
					return createConnectorEnd((ConnectableElement) element, (Property) null, row, columnPrefix);
				
				// Only the first derived port whose exposed interface matches this id is used.
				// After it, the loop breaks even if no part was found.
				for(final Integer derivedPortId : portAdapter.getDerivedPortIds()) {
					final IEAExposedInterfaceAdapter.ExposedInterface derivedPortExposedInterface = portAdapter
							.getExposedInterface(derivedPortId, id);
					// If this exposed interface is not defined by the current Port,
					// go to the next one.
					if(derivedPortExposedInterface == null)
						continue;
				
					final Integer derivedPortParentId = portAdapter.getDerivedPortIdToParentIdMap().get(derivedPortId);
					final EObject parent = derivedPortParentId != null ? context.getElementForId(derivedPortParentId) : null;
					if (parent instanceof Property)
						return createConnectorEnd((Port) element, (Property) parent, row, columnPrefix);
					else if (!(parent instanceof Property))
						System.err.println(
								"EAConnectorLoader.createConnectorEnd() part as port owner expected but found: "
										+ parent);
					break;
				}

				// Reached when no exposed interface matched, or the matching derived port had no
				// part. The port then becomes a role without part-with-port.
				return createConnectorEnd((ConnectableElement) element, (Property) null, row, columnPrefix);
			}
		} else if (element instanceof Property && ((Property) element).isComposite()
				&& element.eContainer() instanceof StructuredClassifier)
			// Important: Here we must distinct between Propertys having
			// no PartDecomposition, i.e. owned attributes of structured
			// classifier, and composed parts!
			return createConnectorEnd((ConnectableElement) element, (Property) null, row, columnPrefix);
		
		// Either is the state of the EA Connector End or the current
		// UML Profile non compatible with the PapyrusUML or the imported data.
		return null;
	}

	private ConnectorEnd createConnectorEnd(ConnectableElement role, Property partWithPort,
			Map<String, Object> row, String columnPrefix) {
		// Assoc_SourceStyle/ Assoc_DestStyle:
		// Determines a duplicate. Only if this field is "0" ("none") the
		// other
		// field will be set (at least as far as I understand it)
		final Integer sourceDups = StringExtractor
				.extractAssocDuplicateFlag(row.get(columnPrefix + "Style"));
		// A missing or zero duplicate flag means unique. Any other number, e.g. 1, makes the end
		// non-unique.
		final boolean isUnique = sourceDups == null || sourceDups == 0;

		final boolean isOrdered = EAFactoryHelper
				.convertBooleanFlag(row.get(columnPrefix + "IsOrdered"));
		
		final ConnectorEnd it = UMLFactory.eINSTANCE.createConnectorEnd();
		it.setIsOrdered(isOrdered);
		it.setIsUnique(isUnique);
		it.setRole(role);
		it.setPartWithPort(partWithPort);

		EABounds.apply(context, it, (String) row.get(columnPrefix + "Card"));
		
		addComment(it, (String) row.get(columnPrefix + "RoleNote"), false);
		
		return it;
	}
}
