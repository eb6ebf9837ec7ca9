/*
 * Registers rows of extra EA elements as additional guid/id aliases of elements that are already
 * loaded, through the shared factory context. registerAdditionalElements links redundant parts and
 * ports to their originals at once. It retries unresolved ports by matching names against the
 * ports owned by the part's type. It hands provided/required interface rows back to the caller
 * unprocessed. The caller must pass those rows to registerExposedInterfaces, which attaches each
 * one to the adapter of its parent element and updates the caller-supplied port-to-interface map.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPortAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPartAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.EncapsulatedClassifier;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;

/**
 * This class takes care of registering additional elements
 */
public class EAElementAdditionalElementsLoader implements IObjectRow {
	private final EAFactoryContext context;
	private final Collection<Map<String, Object>> additionalElements;
	private final Map<Property, EObject> partToTypeMap;
	/**
	 * Keyed by port id, each value pairs an interface classifier id with true for provided. This
	 * class only overwrites keys that are already present, and it removes a key when two rows
	 * disagree.
	 */
	private final Map<Integer, Map.Entry<Integer, Boolean>> portIdToSingleProvidedRequiredInterfaceId;

	public EAElementAdditionalElementsLoader(EAFactoryContext context,
			Collection<Map<String, Object>> additionalElements,
			Map<Property, EObject> partToTypeMap,
			Map<Integer, Map.Entry<Integer, Boolean>> portIdToSingleProvidedRequiredInterfaceId) {
		super();
		this.context = context;
		this.additionalElements = additionalElements;
		this.partToTypeMap = partToTypeMap;
		this.portIdToSingleProvidedRequiredInterfaceId = portIdToSingleProvidedRequiredInterfaceId;
	}

	/**
	 * Registers additional elements for the given EObjects delegate objects and
	 * returns a list of ProvidedInterface or RequiredInterface rows that needs
	 * to be registered.
	 */
	public List<Map<String, Object>> registerAdditionalElements() {
		List<Map<String, Object>> exposedInterfaces = new ArrayList<>();
		// Collects ports that have an original guid whose element could not be found; the second
		// loop below tries to resolve them by name.
		List<Map<String, Object>> orphanPorts = new ArrayList<>();
		for (Map<String, Object> row : additionalElements) {
			String type = (String) row.get("Object_Type");
			String guid = (String) row.get("ea_guid");
			Integer id = (Integer) row.get("Object_ID");

			if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name().equals(type)
					|| IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.RequiredInterface.name().equals(type)) {
				// Defer this
				exposedInterfaces.add(row);
			} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Part.name().equals(type)) {
				// PDATA3 carries the guid of the original part; a part row without it is not
				// registered.
				String origGuid = (String) row.get("PDATA3");
				if (origGuid != null) {
					// If we have a part that is a redundant copy of an
					// original one, we add this information to the adapter
					// of the original one
					context.getElementForGuid(origGuid);
					// The cast below assumes the original element's adapter is an EAPartAdapter.
					EAAdapter adapter = registerAdditionalElement(guid, id, origGuid, null);
					if (adapter != null) {
						Integer parentId = (Integer) row.get("ParentID");
						((EAPartAdapter) adapter).addDerivedPartIdToParentId(id, parentId);
					}
				}
			} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name().equals(type)) {
				String data2 = (String) row.get("PDATA2");
				// PDATA2 wins, and PDATA3 is used only when PDATA2 is null or empty according to
				// nullOrEmpty.
				String origGuid = EAFactoryHelper.nullOrEmpty(data2) ? (String) row.get("PDATA3") : data2;
				if (!EAFactoryHelper.nullOrEmpty(origGuid)) {
					EAAdapter adapter = registerAdditionalElement(guid, id, origGuid, null);
					if (adapter != null) {
						Integer parentId = (Integer) row.get("ParentID");
						((EAExtendedPortAdapter) adapter).addDerivedPortIdToParentId(id, guid, parentId);
					} else {
						orphanPorts.add(row);
					}
				}
			}
		}

		// Ports whose original port could not be resolved: the original port
		// is determined by comparing the names of the redundant ports with the
		// ports owned by the types of the parts.
		for (Map<String, Object> row : orphanPorts) {
			Integer parentId = (Integer) row.get("ParentID");
			EObject parent = context.getElementForId(parentId);
			// Only rows whose parent is a Property are retried; for any other parent the row is
			// dropped without a message.
			if (parent instanceof Property) {
				EObject partType = partToTypeMap.get(parent);
				if (partType instanceof EncapsulatedClassifier) {
					String portName = (String) row.get("Name");
					Port origPort = null;
					for (Port port : ((EncapsulatedClassifier) partType).getOwnedPorts()) {
						// Exactly one owned port may match. If the type owns ports "in", "out" and
						// "in" and the row is named "in", the second match resets origPort to null
						// and stops the loop, so the error below is printed.
						if (portName.equals(port.getName())) {
							if (origPort != null) {
								// There are two ports with the same name.
								// Can't handle this one.
								origPort = null;
								break;
							}
							origPort = port;
						}
					}
					if (origPort != null) {
						String guid = (String) row.get("ea_guid");
						Integer id = (Integer) row.get("Object_ID");
						// The original port's guid is looked up so that registerAdditionalElement
						// can resolve it by guid like the first pass did.
						String origGuid = context.getGuidForElement(origPort);
						EAAdapter adapter = registerAdditionalElement(guid, id, origGuid, null);
						if (adapter != null) {
							((EAExtendedPortAdapter) adapter).addDerivedPortIdToParentId(id, guid, parentId);
							// Skips the error message below once the redundant port is registered.
							continue;
						}
					}
				}
				System.err.println("EAElementLoader.registerAdditionalElements() Could not find original port "
						+ "for additional redundant port with GUID: " + row.get("ea_guid"));
			}
		}

		return exposedInterfaces;
	}

	public void registerExposedInterfaces(List<Map<String, Object>> exposedInterfaces) {
		for (Map<String, Object> row : exposedInterfaces) {
			String guid = (String) row.get("ea_guid");
			Integer id = (Integer) row.get("Object_ID");
			Integer parentId = (Integer) row.get("ParentID");
			// With no guid, the lookup falls back to parentId, so the interface row becomes an
			// alias of its parent element; a null parentId yields null and the row is skipped.
			EAAdapter adapter = registerAdditionalElement(guid, id, null, parentId);
			if (adapter instanceof IEAExposedInterfaceAdapter) {
				Integer origId = (Integer) row.get("Classifier");
				String origGuid = (String) row.get("Classifier_guid");
				String name = (String) row.get("Name");
				boolean isProvided = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name()
						.equals(row.get("Object_Type"));
				if (adapter instanceof EAExtendedPortAdapter) {
					if (isProvided) {
						((EAExtendedPortAdapter) adapter).addProvidedInterface(parentId, id, origGuid, origId, name);
					} else {
						((EAExtendedPortAdapter) adapter).addRequiredInterface(parentId, id, origGuid, origId, name);
					}
					// Only ports already present as keys take part, so the caller decides which
					// ports are tracked.
					if (IDs.isValidId(origId) && portIdToSingleProvidedRequiredInterfaceId.containsKey(parentId)) {
						Map.Entry<Integer, Boolean> entry = new AbstractMap.SimpleImmutableEntry<>(origId, isProvided);
						// If the port 7 entry is (42, provided) and a later row gives (43,
						// provided), the put returns the old entry, which differs, so key 7 is
						// removed. Any further rows for port 7 then fail the containsKey check.
						Object oldId = portIdToSingleProvidedRequiredInterfaceId.put(parentId, entry);
						if ((oldId != null) && !oldId.equals(entry)) {
							// Remove faulty entry as we do not know which id to
							// choose here.
							portIdToSingleProvidedRequiredInterfaceId.remove(parentId);
						}
					}
				} else {
					// Adapters that are not extended ports take the interface without the parent
					// id.
					if (isProvided) {
						((IEAExposedInterfaceAdapter) adapter).addProvidedInterface(id, origGuid, origId, name);
					} else {
						((IEAExposedInterfaceAdapter) adapter).addRequiredInterface(id, origGuid, origId, name);
					}
				}
			} else if (adapter != null && EABridgeActivator.DEBUG_MODE) {
				System.err.println("EAElementLoader.registerExposedInterfaces(): "
						+ "TODO add IEAExposedInterfaceAdapter interface to: " + adapter);
			}
		}
	}

	/**
	 * Creates a new element adapter for the given EAElement delegate guid/id
	 * and adds the original guid/id as additional metadata for this element.
	 */
	private EAAdapter registerAdditionalElement(String additionalGuid, Integer additionalId, String originalGuid,
			Integer originalId) {
		// A guid takes precedence over an id; the result is null when both are null or when no
		// element is found.
		EObject origElement;
		if (originalGuid != null) {
			origElement = context.getElementForGuid(originalGuid);
		} else {
			if (originalId == null) {
				return null;
			}
			origElement = context.getElementForId(originalId);
		}
		if (origElement != null) {
			// The adapter returned here is what callers cast to a part or port adapter type.
			return context.addAdditional(origElement, EAObjectType.ELEMENT, additionalGuid, additionalId);
		} else {
			if (EABridgeActivator.DEBUG_MODE) {
				System.out.println("EAElementLoader.registerAdditionalElement() "
						+ "Skipping element because original element could not be found: " + additionalGuid);
			}
			return null;
		}
	}
}
