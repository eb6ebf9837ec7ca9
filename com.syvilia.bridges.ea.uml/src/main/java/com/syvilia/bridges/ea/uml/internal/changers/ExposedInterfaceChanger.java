package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPortAdapter;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.factories.create.ElementCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Port;

/**
 * Keeps the exposed (provided and required) interfaces of ports in sync with
 * the corresponding rows in EA.
 */
public class ExposedInterfaceChanger extends AbstractChanger implements IObjectRow {

/**
 * Updates the exposed interface database entries for the given context and port, using
 * the given map of port IDs to the IDs of their packages.
 */
static void updatedExposedInterfaces(EAFactoryContext context, Port port, Map<Integer, Integer> portIds) {
  // The filter selects provided and required interface rows whose parent is any of the given
  // ports. The same string is used for both the select and the delete below, so all ports are
  // handled in one statement each.
  String portIdsInStr = JoinStr.join(portIds.keySet());
  String exposedInterfaceRowsWhere = String.format("%s IN ('%s','%s') AND %s IN (%s)",
                                                   "Object_Type",
                                                   IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name(),
                                                   IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.RequiredInterface.name(),
                                                   "ParentID",
                                                   portIdsInStr);
  
  EAUMLExtensionManager xManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
  // When the extension manager turns exposed interfaces off, both lists stay empty. The
  // short-circuit below then removes every exposed interface row of these ports.
  boolean useExposedInterfaces = xManager.isPortAddExposedInterfaces();
  List<Interface> requireds = useExposedInterfaces ? port.getRequireds() : Collections.emptyList();
  List<Interface> provideds = useExposedInterfaces ? port.getProvideds() : Collections.emptyList();
  // True only for exactly one interface in total, e.g. one provided and no required. In that case
  // a port with exactly one existing row reuses it, even if its kind or classifier differ.
  final boolean isSingleInterface = requireds.size() + provideds.size() == 1;
  
  // CHECKSTYLE:OFF
  // short-circuit for no exposed interfaces
  EAExtendedPortAdapter portAdapter = EAExtendedPortAdapter.adapt(port);
  // With no interfaces, the adapter is cleared and all exposed interface rows of all given ports
  // are deleted. SQL errors are only printed and the method returns either way.
  if(requireds.isEmpty() && provideds.isEmpty()) {
    portAdapter.clearExposedInterfaces();
    try {  
      // may have changed from 1 to 0 interfaces, after the change we might want to delete
      // exposed interfaces...
      context.db.delete("t_object", exposedInterfaceRowsWhere);
    } catch(SQLException e) {
      e.printStackTrace();
    }
    return;
  }
  try {
    // the interfaces associated with existing exposed interfaces of this port
    Map<Interface, List<Integer>> provInterfacesToPorts = new HashMap<>();
    Map<Interface, List<Integer>> reqInterfacesToPorts  = new HashMap<>();
    
    // mappings of IDs to the provided and required interfaces of the port
    Map<Integer, Interface> providedsById = new HashMap<>();
    Map<Integer, Interface> requiredsById = new HashMap<>();
    // Rows are matched by their Classifier column, so interfaces are keyed by their EA element ID.
    // Interfaces sharing an ID collapse onto one key.
    provideds.forEach(i -> providedsById.put(context.getIdForElement(i), i));
    requireds.forEach(i -> requiredsById.put(context.getIdForElement(i), i));
    
    Map<Integer, List<Map<String, Object>>> exposedInterfacesByPort = getExposedInterfacesByPort(context, exposedInterfaceRowsWhere);
    List<Integer> idsToDelete = new ArrayList<Integer>(portIds.size()); // initial size just for performance... may grow!
    for(Integer portId: exposedInterfacesByPort.keySet()) {
      List<Map<String, Object>> portExposedInterfaces = exposedInterfacesByPort.get(portId);
      for(Map<String, Object> row: portExposedInterfaces) {
        // special case: a single interface and a single exposed interface row at this port,
        // so the row is reused for the (unique as checked by "isSingleInterface") interface
        if(isSingleInterface && portExposedInterfaces.size() == 1) {
          // if there is no provided interface, the single interface is a required one
          Interface exposedInterface = provideds.isEmpty() ? requireds.get(0) : provideds.get(0);
          // With exactly one interface, an empty required list means that interface is the
          // provided one.
          updateExposedInterfaceIfNeeded(context, exposedInterface, requireds.isEmpty(), row);
          // Recording the port here makes the insert loop below skip this interface at this port.
          MapUtils.addToListMap(provideds.isEmpty() ? reqInterfacesToPorts : provInterfacesToPorts,
                                exposedInterface, portIds.size(), new Integer[] { portId });
          // we're done
          continue;
        }
        // current value in EA
        boolean isProvided = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name().equals(row.get("Object_Type"));
        Integer interfaceId = (Integer) row.get("Classifier");
        // A row only matches if its classifier is valid and is still exposed in the same kind. A
        // required row whose interface is now provided therefore finds no match. It is deleted and
        // reinserted rather than updated.
        Interface exposedInterface = IDs.isValidId(interfaceId) ? (isProvided ? providedsById : requiredsById).get(interfaceId) : null;
        Integer exposedInterfaceId = (Integer) row.get("Object_ID");
        if(exposedInterface != null) {
          updateExposedInterfaceIfNeeded(context, exposedInterface, isProvided, row);
          MapUtils.addToListMap(isProvided ? provInterfacesToPorts : reqInterfacesToPorts,
                              exposedInterface, portIds.size(), new Integer[] { portId });
        } else { // the previous id pointed to a no longer existing element
          // The adapter entry is dropped too, so it keeps listing only rows that still exist in
          // t_object.
          idsToDelete.add((Integer) row.get("Object_ID"));
          // remove from the port as well...
          // CHECKSTYLE:OFF
          portAdapter.getExposedInterfaces(portId).removeIf(i -> i.exposedInterfaceId == exposedInterfaceId);
          // CHECKSTYLE:ON
        }
      }
    }
    // All stale rows of all ports are removed in one delete statement.
    if(!idsToDelete.isEmpty()) {
      context.db.delete("t_object", String.format("%s in (%s)",
                                                  "Object_ID",
                                                  JoinStr.join(",", idsToDelete)));
    }
    
    // insert the interfaces that are not yet exposed at each port
    for(Integer portId: portIds.keySet()) {
      // The package ID of each port becomes the package of the newly inserted rows.
      Integer packageId = portIds.get(portId);
      for(Interface provInterface: provideds) {
        List<Integer> existingProvInterfaceToPorts = provInterfacesToPorts.get(provInterface);
        // Skip interfaces already matched to a row at this port. Anything else gets a new row and
        // an adapter entry.
        if(existingProvInterfaceToPorts != null && existingProvInterfaceToPorts.contains(portId)) { continue; }
        // item is not contained yet => insert
        IDs ids = ElementCreator.insertProvidedInterface(context, provInterface, portId, packageId);
        portAdapter.addProvidedInterface(
            portId, ids.id,
            context.getGuidForElement(provInterface), context.getIdForElement(provInterface), provInterface.getName());
      }
      for(Interface reqInterface: requireds) {
        List<Integer> existingReqInterfaceToPorts = reqInterfacesToPorts.get(reqInterface);
        // Same rule as for provided interfaces, using the required mapping.
        if(existingReqInterfaceToPorts != null && existingReqInterfaceToPorts.contains(portId)) { continue; }
        // item is not contained yet => insert
        IDs ids = ElementCreator.insertRequiredInterface(context, reqInterface, portId, packageId);
        portAdapter.addRequiredInterface(
            portId, ids.id,
            context.getGuidForElement(reqInterface), context.getIdForElement(reqInterface), reqInterface.getName());
      }
    }
    // CHECKSTYLE:ON
  } catch(SQLException e) {
    // SQL errors are printed only; the caller gets no indication.
    e.printStackTrace();
  }
}

/**
 * Returns the exposed interfaces stored in EA, grouped by the ID of their parent port.
 */
private static Map<Integer, List<Map<String, Object>>> getExposedInterfacesByPort(EAFactoryContext context, String exposedInterfaceRowsWhere) throws SQLException {
  // Groups rows by their ParentID, so each port sees only its own exposed interface rows.
  Map<Integer, List<Map<String, Object>>> exposedInterfacesByPort = new HashMap<>();
  List<Map<String, Object>> exposedInterfaces = context.db.select("t_object", exposedInterfaceRowsWhere,
                                                                 "Object_ID", "ParentID",
                                                                 "Object_Type", "Name",
                                                                 "Classifier");
  for(Map<String, Object> exposedInterface: exposedInterfaces) {
    Integer portId = (Integer) exposedInterface.get("ParentID");
    MapUtils.addToListMap(exposedInterfacesByPort, portId, 2, exposedInterface);
  }
  return exposedInterfacesByPort;
}

/**
 * Updates the exposed interface "row" in EA if needed.
 */
private static void updateExposedInterfaceIfNeeded(EAFactoryContext context, Interface expInterface, boolean isProvided,
                                                   Map<String, Object> row) {
  UpdateMap update = new UpdateMap(EAObjectType.ELEMENT);
  // Only columns that differ are put into the update, so an unchanged row causes no write.
  if(!Objects.equals(expInterface.getName(), row.get("Name"))) {
    update.putString("Name", expInterface.getName());
  }
  Integer expInterfaceId = context.getIdForElement(expInterface);
  // Classifier and Classifier_guid are always written together so the two references stay
  // consistent.
  if(!Objects.equals(expInterfaceId, row.get("Classifier"))) {
    update.putInteger("Classifier", expInterfaceId);
    update.putString("Classifier_guid", context.getGuidForElement(expInterface));
  }
  // an exposed interface may have changed from provided to required or vice versa
  if(isProvided != IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name().equals(row.get("Object_Type"))) {
    update.putString("Object_Type",
                     isProvided ? IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name() :
                                  IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.RequiredInterface.name());
    // NType is 0 for provided and 1 for required, set together with Object_Type.
    update.putInteger("NType", isProvided ? 0 : 1);    
  }
  // Nothing differs, so the row and its ModifiedDate stay untouched.
  if(update.map().isEmpty()) { return; }
  // had changes...
  update.putString("ModifiedDate", context.db.formatDate(new Date()));
  performUpdate(context, "t_object",
                String.format("%s=%s", "Object_ID", row.get("Object_ID")),
                update);
}

} // end class
