package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

class EAEraserFromDB {

  /**
   * Collects what is to be deleted. Every set or map is created on first use, and null means
   * nothing was collected. Element, attribute, operation, connector and parameter GUIDs also go
   * into xrefGuids, so their t_xref rows are removed.
   */
  static class EAIdsToDelete {
    private Set<Integer> packageIds;
    private Set<Integer> elementIds;
    private Set<Integer> diagramIds;
    private Set<Integer> attributeIds;
    private Set<Integer> operationIds;
    private Set<String> connectorGuids;
    private Set<Integer> connectorIds;
    private Set<String> parameterGuids;
    private Set<String> xrefGuids;
    private Map<String, String> regionToParentGuids;
    private Map<Integer, List<Map.Entry<String, String>>> elementIdsAndConstraintAndType;
    private Map<Integer, List<String>> attributeIdsAndConstraint;
    private Map<Integer, List<String>> connectorIdsAndConstraint;
    private Map<Integer, List<String>> operationIdsAndPreConstraint;
    private Map<Integer, List<String>> operationIdsAndPostConstraint;

    /** Returns true if the package was added, otherwise false.
     * Will return false also if it was already in here. */
    public boolean addPackage(String guid, Integer id) {
      if (packageIds == null) { packageIds = new HashSet<>(); }
      return packageIds.add(id);
    }

    /** Returns true if the element was added, otherwise false.
     * Will return false also if it was already in here. */
    public boolean addElement(String guid, Integer id) {
      if (xrefGuids == null) { xrefGuids = new HashSet<>(); }
      // The GUID is recorded even when the ID was already known.
      xrefGuids.add(guid);
      if (elementIds == null) { elementIds = new HashSet<>(); }
      return elementIds.add(id);
    }

    public void addAttribute(String guid, Integer id) {
      if (xrefGuids == null) { xrefGuids = new HashSet<>(); }
      xrefGuids.add(guid);
      if (attributeIds == null) { attributeIds = new HashSet<>(); }
      attributeIds.add(id);
    }

    public void addOperation(String guid, Integer id) {
      if (xrefGuids == null) { xrefGuids = new HashSet<>(); }
      xrefGuids.add(guid);
      if (operationIds == null) { operationIds = new HashSet<>(); }
      operationIds.add(id);
    }

    public void addConnector(String guid, Integer id) {
      if (xrefGuids == null) { xrefGuids = new HashSet<>(); }
      xrefGuids.add(guid);
      if (connectorIds == null) { connectorIds = new HashSet<>(); }
      connectorIds.add(id);
      if (connectorGuids == null) { connectorGuids = new HashSet<>(); }
      connectorGuids.add(guid);
    }

    public void addParameter(String guid) {
      if (parameterGuids == null) { parameterGuids = new HashSet<>(); }
      // The xref GUID is recorded only for a parameter not seen before.
      if (parameterGuids.add(guid)) {
        if (xrefGuids == null) { xrefGuids = new HashSet<>(); }
        xrefGuids.add(guid);
      }
    }

    public void addDiagramIds(List<Integer> ids) {
      if (diagramIds == null) { diagramIds = new HashSet<>(); }
      diagramIds.addAll(ids);
    }

    public void addElementConstraintId(Integer id, String constraint, String type) {
      if (elementIdsAndConstraintAndType == null) { elementIdsAndConstraintAndType = new HashMap<>(); }

      // A null constraint and type mark the whole ID for deletion. put replaces any partial
      // entries for this ID, since deleting all its rows covers them.
      if (constraint == null && type == null) {// just mark that the id has to be deleted completely
        elementIdsAndConstraintAndType.put(id, Collections.singletonList(null));
        return;
      }

      MapUtils.addToListMap(elementIdsAndConstraintAndType, id,
          new AbstractMap.SimpleImmutableEntry<>(constraint, type));
    }

    public void addAttributeConstraintId(Integer id, String constraint) {
      if (attributeIdsAndConstraint == null) { attributeIdsAndConstraint = new HashMap<>(); }
      MapUtils.addToListMap(attributeIdsAndConstraint, id, constraint);
    }

    public void addConnectorConstraintId(Integer id, String constraint) {
      if (connectorIdsAndConstraint == null) { connectorIdsAndConstraint = new HashMap<>(); }
      MapUtils.addToListMap(connectorIdsAndConstraint, id, constraint);
    }

    public void addOperationPrecondition(Integer id, String constraint) {
      if (operationIdsAndPreConstraint == null) { operationIdsAndPreConstraint = new HashMap<>(); }
      MapUtils.addToListMap(operationIdsAndPreConstraint, id, constraint);
    }

    public void addOperationPostcondition(Integer id, String constraint) {
      if (operationIdsAndPostConstraint == null) { operationIdsAndPostConstraint = new HashMap<>(); }
      MapUtils.addToListMap(operationIdsAndPostConstraint, id, constraint);
    }

    public void addRegion(String guid, String parentGuid) {
      if (regionToParentGuids == null) { regionToParentGuids = new HashMap<>(); }
      regionToParentGuids.put(guid, parentGuid);
    }

    public void add(IDs ids) {
      // Null IDs or IDs without a type are ignored. So are types other than the five handled
      // below.
      if (ids == null || ids.eaElementType == null) { return; }

      if (ids.eaElementType == EAObjectType.ELEMENT) {
        addElement(ids.guid, ids.id);
      } else if (ids.eaElementType == EAObjectType.ATTRIBUTE) {
        addAttribute(ids.guid, ids.id);
      } else if (ids.eaElementType == EAObjectType.CONNECTOR) {
        addConnector(ids.guid, ids.id);
      } else if (ids.eaElementType == EAObjectType.OPERATION) {
        addOperation(ids.guid, ids.id);
      } else if (ids.eaElementType == EAObjectType.PACKAGE) {
        addPackage(ids.guid, ids.id);
      }
      // all other types are ignored
    }
  }

  /**
   * The order matters because the steps feed each other. Packages add elements and diagrams,
   * elements add operations, attributes, connectors and diagrams, and operations add parameter
   * GUIDs. Each collector must run before the steps that read its sets.
   */
  static void delete(EAFactoryContext context, EAIdsToDelete toDelete) throws SQLException {
    deletePackages(context, toDelete);
    Where allElementIds = deleteElements(context, toDelete);
    Where allConnectorIds = deleteConnectors(context, toDelete);
    deleteAttributes(context, toDelete);
    deleteOperations(context, toDelete);
    deleteParameters(context, toDelete);
    // Diagram links and diagram objects must be gone before the diagrams themselves are deleted.
    Where allDiagramIds = deleteDiagramLinks(context, toDelete, allConnectorIds);
    deleteDiagramObjects(context, toDelete, allDiagramIds, allElementIds);
    deleteDiagrams(context, toDelete, allDiagramIds);
    deleteXrefs(context, toDelete);
    // Constraints and tagged values run after all ID and GUID sets are complete, so children found
    // by the recursive steps are covered too.
    deleteConstraints(context, toDelete);
    deleteTaggedValues(context, toDelete);

    // maintaining regions has to be guarded a lot more because they are
    // stored within the same place as other xrefs!
    deleteRegions(context, toDelete);
  }

  /** Deletes the constraints of all collected elements, attributes, connectors and operations,
   * either entirely per ID or only the explicitly registered constraints. */
  private static void deleteConstraints(EAFactoryContext context, EAIdsToDelete toDelete) {
    // we have to check if the constraint should get deleted in general or just a
    // part of it (*rare* corner case: SAME Object_ID twice, different Constraint and ConstraintType)

    if (checkForValidIds(toDelete.elementIds, Integer.class)) {
      // Every element being deleted loses all its constraint rows, whatever partial entries were
      // registered for it.
      for (Integer elementId : toDelete.elementIds) {
        toDelete.addElementConstraintId(elementId, null, null);
      }
    }
    if (toDelete.elementIdsAndConstraintAndType != null
        && checkForValidIds(toDelete.elementIdsAndConstraintAndType.keySet(), Integer.class)) {
      Function<Entry<String, String>, String> elementConstraintToCondition = c -> {
        if (c.getKey() == null && c.getValue() == null) {
          // the entire ID shall be deleted, so return no constraint condition
          return null;
        } else if (c.getKey() == null) {
          return String.format("%s='%s'", "ConstraintType", escapeSqlLiteral(c.getValue()));
        } else if (c.getValue() == null) {
          // Constraint is an SQL keyword, so that column name goes through escapeColumn.
          // ConstraintType is used as is.
          return String.format("%s='%s'", context.db.escapeColumn("[Constraint]"), escapeSqlLiteral(c.getKey()));
        } else {
          return String.format("%s='%s' AND %s='%s'",
              context.db.escapeColumn("[Constraint]"), escapeSqlLiteral(c.getKey()),
              "ConstraintType", escapeSqlLiteral(c.getValue()));
        }
      };
      Where elementConstraintWhere =
          buildConstraintWhere(toDelete.elementIdsAndConstraintAndType, "Object_ID", elementConstraintToCondition);
      performDelete(context, "t_objectconstraint", elementConstraintWhere);
    }

    // For attributes, connectors and operations the whole-ID marker is appended next to any
    // specific constraints. The OR chain then still matches every row of that ID.
    if (checkForValidIds(toDelete.attributeIds, Integer.class)) {
      for (Integer attributeId : toDelete.attributeIds) {
        toDelete.addAttributeConstraintId(attributeId, null);
      }
    }
    if (toDelete.attributeIdsAndConstraint != null
        && checkForValidIds(toDelete.attributeIdsAndConstraint.keySet(), Integer.class)) {
      Where attributeConstraintWhere =
          buildConstraintWhere(toDelete.attributeIdsAndConstraint, "ID",
              c -> String.format("%s='%s'", context.db.escapeColumn("[Constraint]"), escapeSqlLiteral(c)));
      performDelete(context, "t_attributeconstraints", attributeConstraintWhere);
    }

    if (checkForValidIds(toDelete.connectorIds, Integer.class)) {
      for (Integer connectorId : toDelete.connectorIds) {
        toDelete.addConnectorConstraintId(connectorId, null);
      }
    }
    if (toDelete.connectorIdsAndConstraint != null
        && checkForValidIds(toDelete.connectorIdsAndConstraint.keySet(), Integer.class)) {
      Where connectorConstraintWhere =
          buildConstraintWhere(toDelete.connectorIdsAndConstraint, "ConnectorID",
              c -> String.format("%s='%s'", context.db.escapeColumn("[Constraint]"), escapeSqlLiteral(c)));
      performDelete(context, "t_connectorconstraint", connectorConstraintWhere);
    }

    if (checkForValidIds(toDelete.operationIds, Integer.class)) {
      for (Integer operationId : toDelete.operationIds) {
        toDelete.addOperationPrecondition(operationId, null);
        toDelete.addOperationPostcondition(operationId, null);
      }
    }
    if (toDelete.operationIdsAndPreConstraint != null
        && checkForValidIds(toDelete.operationIdsAndPreConstraint.keySet(), Integer.class)) {
      Where opPreConstraintWhere =
          buildConstraintWhere(toDelete.operationIdsAndPreConstraint, "OperationID",
              c -> String.format("%s='%s'", "PreCondition", escapeSqlLiteral(c)));
      performDelete(context, "t_operationpres", opPreConstraintWhere);
    }
    if (toDelete.operationIdsAndPostConstraint != null
        && checkForValidIds(toDelete.operationIdsAndPostConstraint.keySet(), Integer.class)) {
      Where opPostConstraintWhere =
          buildConstraintWhere(toDelete.operationIdsAndPostConstraint, "OperationID",
              c -> String.format("%s='%s'", "PostCondition", escapeSqlLiteral(c)));
      performDelete(context, "t_operationposts", opPostConstraintWhere);
    }
  }

  /** Builds a list of SQL where snippets using the provided {@code constraintToCondition} to translate
   * all entries in {@code idsAndConstraint} to their SQL snippets.
   * This is merged in the following way:
   * <ul>
   *   <li>A single entry returns only its own condition, i.e. {@code idColumn=<ID>} or
   *     {@code (idColumn=<ID> AND condition)}.</li>
   *   <li>If no entry has a constraint condition, {@code idColumn IN (<IDs>)} is returned.</li>
   *   <li>Otherwise all entries are returned as OR chain:
   *     <code>(idColumn=<ID> AND condition1) OR (idColumn=<ID> AND condition2) OR idColumn=<ID> OR ...</code>.</li>
   * </ul> */
  private static <T> Where buildConstraintWhere(Map<Integer, List<T>> idsAndConstraint, String idColumn,
      Function<T, String> constraintToCondition) {
    boolean hasConstraintCondition = false;
    // The size is only a capacity hint, since an ID may carry several constraints.
    List<String> conditions = new ArrayList<>(idsAndConstraint.size() * 2);
    for (Entry<Integer, List<T>> idWithConstraints : idsAndConstraint.entrySet()) {
      for (T constraint : idWithConstraints.getValue()) {
        // A null list entry, or a converter result of null, means the whole ID is deleted without
        // a constraint condition.
        String constraintCondition = constraint == null ? null : constraintToCondition.apply(constraint);
        if (constraintCondition == null) {
          conditions.add(String.format("%s=%d", idColumn, idWithConstraints.getKey()));
        } else {
          conditions.add(String.format("(%s=%d AND %s)", idColumn, idWithConstraints.getKey(),
              constraintCondition));
          hasConstraintCondition = true;
        }
      }
    }
    // Examples for Object_ID: {5:[null]} gives "Object_ID=5". {5:[null], 7:[null]} gives
    // "Object_ID IN (5,7)". {5:[(null,"X")], 7:[null]} gives "(Object_ID=5 AND ConstraintType='X')
    // OR Object_ID=7".
    if (conditions.size() == 1) {
      // only one ID which has a constraint or the entire ID to delete
      return new Where(conditions.get(0));
    } else if (!hasConstraintCondition) {
      // several IDs where all have only all-ID deletion entries
      return new Where(idColumn + " IN (%s)", idsAndConstraint.keySet(), ",");
    } else {
      // several IDs where at least one has a constraint entry
      return new Where("%s", conditions, " OR ");
    }
  }

  private static void deletePackages(EAFactoryContext context, EAIdsToDelete toDelete) throws SQLException {
    if (!checkForValidIds(toDelete.packageIds, Integer.class)) { return; }

    // 0: we first need to collect all sub packages (recursively)
    Collection<Integer> ids = toDelete.packageIds;
    // Breadth-first walk over sub packages. Only IDs not seen before go into the next round, so
    // the loop ends even if the parent links form a cycle.
    while (checkForValidIds(ids, Integer.class)) {
      Where where = new Where("Parent_ID IN (%s)", ids, ",");
      List<Map<String, Object>> rows = context.db.select("t_package", where, "ea_guid", "Package_ID");
      ids = new ArrayList<>();
      for (Map<String, Object> row : rows) {
        String guid = (String) row.get("ea_guid");
        Integer id = (Integer) row.get("Package_ID");
        if (toDelete.addPackage(guid, id)) {// add only if not already present
          ids.add(id);
        }
      }
    }

    // 1: harvest the diagrams which are contained in these packages
    Where allIds = new Where("Package_ID IN (%s)", toDelete.packageIds, ",");
    List<Integer> diagramIds = context.db.selectList("t_diagram", allIds, "Diagram_ID");
    toDelete.addDiagramIds(diagramIds);

    // 2: harvest all elements which are contained in these packages.
    // there can be two elements representing a package where both must be deleted.
    Where[] objectIdWheres = new Where[] {
        allIds.withNewWhere("Package_ID IN (%s)"), // the elements are explicitly contained in these packages
        new Where(String.format("%s='Package' AND %s IN ('%%s')", "Object_Type", "PDATA1"),
          toDelete.packageIds, "','") // some elements represent a package
    };
    for (Where where : objectIdWheres) {
      List<Map<String, Object>> rows =
          context.db.select("t_object", where, "ea_guid", "Object_ID");
      for (Map<String, Object> row : rows) {
        String guid = (String) row.get("ea_guid");
        Integer id = (Integer) row.get("Object_ID");
        toDelete.addElement(guid, id);
      }
    }

    // 3: delete the packages
    performDelete(context, "t_package", allIds);
  }

  private static Where deleteElements(EAFactoryContext context, EAIdsToDelete toDelete) throws SQLException {
    if (!checkForValidIds(toDelete.elementIds, Integer.class)) { return null; }

    // 0: Find all elements (recursively) whose parent is one of the elements to delete
    Collection<Integer> ids = toDelete.elementIds;
    // Same walk as for packages, following ParentID. addElement returns false for known IDs, which
    // stops the recursion.
    while (checkForValidIds(ids, Integer.class)) {
      Where where = new Where("ParentID IN (%s)", ids, ",");
      List<Map<String, Object>> rows = context.db.select("t_object", where, "ea_guid", "Object_ID");
      ids = new ArrayList<>(rows.size());
      for (Map<String, Object> row : rows) {
        String guid = (String) row.get("ea_guid");
        Integer id = (Integer) row.get("Object_ID");
        if (toDelete.addElement(guid, id)) {// add only if not already present
          ids.add(id);
        }
      }
    }

    // This is built only after the recursion, so it also covers all nested child elements.
    Where objWhere = new Where("Object_ID IN (%s)", toDelete.elementIds, ",");

    // 1.0: harvest all operations -> to delete parameters
    List<Map<String, Object>> rows = context.db.select("t_operation", objWhere, "ea_guid", "OperationID");
    for (Map<String, Object> row : rows) {
      String guid = (String) row.get("ea_guid");
      Integer id = (Integer) row.get("OperationID");
      toDelete.addOperation(guid, id);
    }

    // 1.1: harvest all attributes -> to delete attribute-tags
    rows = context.db.select("t_attribute", objWhere, "ea_guid", "ID");
    for (Map<String, Object> row : rows) {
      String guid = (String) row.get("ea_guid");
      Integer id = (Integer) row.get("ID");
      toDelete.addAttribute(guid, id);
    }

    // 1.2: get diagram IDs (diagram deletion has to be done after all diagram links have been deleted)
    Where diagWhere = objWhere.withNewWhere("ParentID IN (%s)");
    List<Integer> diagramIds = context.db.selectList("t_diagram", diagWhere, "Diagram_ID");
    toDelete.addDiagramIds(diagramIds);

    // 1.3: harvest all connectors from the collected elements - both sides ("connect to" and "is connected to")
    for (String column : Arrays.asList("Start_Object_ID", "End_Object_ID")) {
      Where connWhere = objWhere.withNewWhere(column + " IN (%s)");
      rows = context.db.select("t_connector", connWhere, "ea_guid", "Connector_ID");
      for (Map<String, Object> row : rows) {
        String guid = (String) row.get("ea_guid");
        Integer id = (Integer) row.get("Connector_ID");
        toDelete.addConnector(guid, id);
      }
    }

    // 2: delete properties of objects (annotations, partitions)
    performDelete(context, "t_objectproperties", objWhere);

    // 3: delete diagram-elements
    performDelete(context, "t_diagramobjects", objWhere);

    // 4: delete the actual elements
    performDelete(context, "t_object", objWhere);

    // Returned so that deleteDiagramObjects can remove the diagram objects of these elements.
    return objWhere;
  }

  private static Where deleteConnectors(EAFactoryContext context, EAIdsToDelete toDelete) {
    if (!checkForValidIds(toDelete.connectorIds, Integer.class)) { return null; }
    Where allConnIds = new Where("ConnectorID IN (%s)", toDelete.connectorIds, ",");

    // 0: delete connector-links
    performDelete(context, "t_diagramlinks", allConnIds);

    // 1: delete user defined attributes
    performDelete(context, "t_connectortag", allConnIds.withNewWhere("ElementID IN (%s)"));

    // 2: delete the actual connectors
    Where allIdsAsConnectorIds = allConnIds.withNewWhere("Connector_ID IN (%s)");
    performDelete(context, "t_connector", allIdsAsConnectorIds);
    // Returned with the Connector_ID template, and deleteDiagramLinks switches it to ConnectorID.
    return allIdsAsConnectorIds;
  }

  private static void deleteAttributes(EAFactoryContext context, EAIdsToDelete toDelete) {
    if (checkForValidIds(toDelete.attributeIds, Integer.class)) {
      Where allAttributeIds = new Where("ID IN (%s)", toDelete.attributeIds, ",");

      // 0: delete the attributes
      performDelete(context, "t_attribute", allAttributeIds);

      // 1: delete user defined attributes
      performDelete(context, "t_attributetag", allAttributeIds.withNewWhere("ElementID IN (%s)"));
    }
  }

  private static void deleteOperations(EAFactoryContext context, EAIdsToDelete toDelete) throws SQLException {
    if (checkForValidIds(toDelete.operationIds, Integer.class)) {
      Where allOperationIds = new Where("OperationID IN (%s)", toDelete.operationIds, ",");
      // The parameter GUIDs are read before the operations are deleted. Afterwards
      // deleteParameters and deleteTaggedValues need them, and t_operationparams is looked up by
      // OperationID.
      List<String> paramGuids = context.db.selectList("t_operationparams", allOperationIds, "ea_guid");
      for (String guid : paramGuids) {
        toDelete.addParameter(guid);
      }

      // first delete the operation tags
      performDelete(context, "t_operationtag", allOperationIds.withNewWhere("ElementID IN (%s)"));

      // finally delete the operations themself
      performDelete(context, "t_operation", allOperationIds);
    }
  }

  private static void deleteParameters(EAFactoryContext context, EAIdsToDelete toDelete) {
    if (!checkForValidIds(toDelete.parameterGuids, String.class)) { return; }
    // Quoted and escaped GUID list. For {"a","b'c"} this gives "ea_guid IN ('a','b''c')".
    Where allIds = new Where("ea_guid IN ('%s')", escapeSqlLiterals(toDelete.parameterGuids), "','");
    performDelete(context, "t_operationparams", allIds);
  }

  private static Where deleteDiagramLinks(EAFactoryContext context, EAIdsToDelete toDelete, Where allConnectorIds) {
    if (allConnectorIds != null && allConnectorIds.getConditionCount() > 0) {
      Where allIdsAsConnectorIds = allConnectorIds.withNewWhere("ConnectorID IN (%s)");
      performDelete(context, "t_diagramlinks", allIdsAsConnectorIds);
    }

    if (checkForValidIds(toDelete.diagramIds, Integer.class)) {
      Where allDiagramIds = new Where("DiagramID IN (%s)", toDelete.diagramIds, ",");
      performDelete(context, "t_diagramlinks", allDiagramIds);
      // Returned so that the diagram objects and diagrams of these IDs can be deleted next.
      return allDiagramIds;
    }

    return null;
  }

  private static void deleteDiagramObjects(EAFactoryContext context, EAIdsToDelete toDelete,
      Where allDiagramIds, Where allElementIds) {
    // delete the diagram objects of the deleted diagrams as well as those of the deleted elements

    if (allDiagramIds != null && allDiagramIds.getConditionCount() > 0) {
      Where where = allDiagramIds.withNewWhere("Diagram_ID IN (%s)");
      performDelete(context, "t_diagramobjects", where);
    }

    if (allElementIds != null && allElementIds.getConditionCount() > 0) {
      performDelete(context, "t_diagramobjects", allElementIds);
    }
  }

  private static void deleteDiagrams(EAFactoryContext context, EAIdsToDelete toDelete, Where allDiagramIds) {
    if (allDiagramIds == null || allDiagramIds.getConditionCount() == 0) { return; }

    // note: when the elements are deleted, the diagram_ids are already contained in this object
    Where where = allDiagramIds.withNewWhere("Diagram_ID IN (%s)");
    performDelete(context, "t_diagram", where);
  }

  private static void deleteXrefs(EAFactoryContext context, EAIdsToDelete toDelete) {
    if (!checkForValidIds(toDelete.xrefGuids, String.class)) { return; }

    // Client holds the GUID of the owning element, attribute, operation, connector or parameter.
    Where where = new Where("Client IN ('%s')", escapeSqlLiterals(toDelete.xrefGuids), "','");
    performDelete(context, "t_xref", where);
  }

  private static void deleteRegions(EAFactoryContext context, EAIdsToDelete toDelete) {
    if (toDelete.regionToParentGuids == null || !checkForValidIds(toDelete.regionToParentGuids.keySet(), String.class)) {
      return;
    }

    // first filter out all regions which have a parent who is already marked for deletion
    if (toDelete.xrefGuids != null) {
      // These regions lived in xref rows whose Client is the parent GUID. Those rows were already
      // deleted, so nothing is left to update. This removes the entries from toDelete itself.
      toDelete.regionToParentGuids.entrySet().removeIf(e -> toDelete.xrefGuids.contains(e.getValue()));
    }

    if (toDelete.regionToParentGuids.isEmpty()) { return; }

    // This is wrapped like performDelete, so a failure ends the whole delete run unchecked.
    try {
      deleteOrUpdateRegions(context, toDelete);
    } catch (SQLException e) {
      throw new RuntimeException("Failed to update partition in table t_xref", e);
    }
  }

  private static void deleteOrUpdateRegions(EAFactoryContext context, EAIdsToDelete toDelete) throws SQLException {
    Where where = new Where(String.format("%s='%s'", "Name", "Partitions"));

    // only if all parents are not null we can add them as condition
    if (!toDelete.regionToParentGuids.values().contains(null)) {
      where = new Where(where.where + " AND " + "Client" + " IN ('%s')",
          escapeSqlLiterals(toDelete.regionToParentGuids.values()), "','");
    }

    List<String> xrefEntriesToDelete = new ArrayList<>();

    List<Map<String, Object>> rows = context.db.select("t_xref", where, "XrefID", "Description");
    if (!rows.isEmpty()) {
      for (Map<String, Object> row : rows) {
        // A true result means every partition in this row belongs to a deleted region.
        if (updateRegionsOrDeleteAll(context, row, toDelete.regionToParentGuids.keySet())) {
          xrefEntriesToDelete.add((String) row.get("XrefID"));
        }
      }
    }

    if (!xrefEntriesToDelete.isEmpty()) {
      Where delWhere =
          new Where("XrefID IN ('%s')", escapeSqlLiterals(xrefEntriesToDelete), "','");
      performDelete(context, "t_xref", delWhere);
    }
  }

  /** Returns true if the entire row shall be deleted. */
  private static boolean updateRegionsOrDeleteAll(EAFactoryContext context, Map<String, Object> row,
      Set<String> regionGuids) throws SQLException {
    String description = (String) row.get("Description");
    Map<String, String> partitionsByGuid = StringExtractor.splitPartitionsByGuid(description);
    // A description without any parsed partition is never touched.
    if (partitionsByGuid.isEmpty()) { return false; }

    boolean updateRequired = false;
    Iterator<Entry<String, String>> iter = partitionsByGuid.entrySet().iterator();
    while (iter.hasNext()) {
      Entry<String, String> partition = iter.next();
      if (regionGuids.contains(partition.getKey())) {
        iter.remove();
        updateRequired = true;
      }
    }

    // When every partition was a deleted region, the whole row goes instead of keeping an empty
    // description.
    if (partitionsByGuid.isEmpty()) { return true; }

    if (updateRequired) {
      String updatedDescription = JoinStr.join(partitionsByGuid.values());
      Map<String, Object> update = Collections.singletonMap("Description", updatedDescription);
      String updateWhere = String.format("%s='%s'", "XrefID",
          escapeSqlLiteral((String) row.get("XrefID")));
      // XrefID is a string column, hence the quoted and escaped literal.
      context.db.update("t_xref", updateWhere, update);
    }
    return false;
  }

  private static void deleteTaggedValues(EAFactoryContext context, EAIdsToDelete toDelete) {
    // Both sets are filtered here as well, and at least one must hold a GUID. In t_taggedvalue,
    // ElementID holds GUIDs, not numeric IDs.
    if (!checkForValidIds(toDelete.parameterGuids, String.class)
        && !checkForValidIds(toDelete.connectorGuids, String.class)) { return; }

    List<String> taggedValueGuids = new ArrayList<>();
    if (!EAFactoryHelper.nullOrEmpty(toDelete.parameterGuids)) {
      taggedValueGuids.addAll(toDelete.parameterGuids);
    }
    if (!EAFactoryHelper.nullOrEmpty(toDelete.connectorGuids)) {
      taggedValueGuids.addAll(toDelete.connectorGuids);
    }

    Where where = new Where("ElementID IN ('%s')",
        escapeSqlLiterals(taggedValueGuids), "','");
    performDelete(context, "t_taggedvalue", where);
  }

  // ############### Annotations ################
  // all annotation deleting is done in this class (also the regular annotations)

  /** Checks the table and deletes all rows with the provided keys. */
  static void deleteRegularAnnotation(EAFactoryContext context,
      String table, Integer elementId, String... keys) {
    if (keys == null || keys.length == 0) { return; }

    // t_objectproperties keys its rows by Object_ID, and the other annotation tables by ElementID.
    String idColumn = "t_objectproperties".equals(table) ? "Object_ID"
        : "ElementID";

    // The doubled %% leaves "%s" for Where. For elementId 12 and keys "a","b" this gives
    // "ElementID=12 AND Property IN ('a','b')".
    Where where = new Where(String.format("%s=%d AND %s IN ('%%s')", idColumn, elementId,
        "Property"), escapeSqlLiterals(Arrays.asList(keys)), "','");
    performDelete(context, table, where);
  }

  /** Deletes all tags of the association end given by {@code sourceNotTargetEnd} with the given {@code keys}
   * whose element ID equals {@code guid}. */
  static void deleteAssocEndAnnotation(EAFactoryContext context, String guid,
      boolean sourceNotTargetEnd, String... keys) {
    String baseClass = sourceNotTargetEnd ? "ASSOCIATION_SOURCE" : "ASSOCIATION_TARGET";
    deleteTypedAnnotation(context, guid, baseClass, keys);
  }

  /** Deletes all parameter tags with the given {@code keys} whose element ID equals {@code guid}. */
  static void deleteParameterAnnotation(EAFactoryContext context, String guid, String... keys) {
    deleteTypedAnnotation(context, guid, "OPERATION_PARAMETER", keys);
  }

  private static void deleteTypedAnnotation(EAFactoryContext context, String guid, String baseClass, String... keys) {
    if (keys == null || keys.length == 0) { return; }
    String columnAsString = context.db.sqlColumnAsString("TagValue", 255);
    // The keys are matched against TagValue, read through context.db.sqlColumnAsString, together
    // with the element GUID and BaseClass.
    Where where = new Where(String.format("%s='%s' AND %s='%s' AND %s IN ('%%s')",
        "ElementID", escapeSqlLiteral(guid), "BaseClass",
        escapeSqlLiteral(baseClass), columnAsString), escapeSqlLiterals(Arrays.asList(keys)), "','");
    performDelete(context, "t_taggedvalue", where);
  }

  // ################ Helper #########################

  private static <T> boolean checkForValidIds(Collection<T> ids, Class<T> type) {
    if (ids == null || ids.isEmpty()) { return false; }
    // This check also cleans the collection in place: null, and empty strings or zero IDs, are
    // removed from the caller's own set or map key set. Every later query therefore sees the
    // filtered values, and removing a key from a key set drops that map entry.
    ids.remove(null);
    if (type == String.class) { ids.remove(""); }
    if (type == Integer.class) { ids.remove(Integer.valueOf(0)); }
    return !ids.isEmpty();
  }

  /** Doubles single quotes so that the value can be used inside an SQL string literal. */
  private static String escapeSqlLiteral(String value) {
    // Example: "it's" becomes "it''s". A null value stays null and would be formatted as the text
    // null.
    return value == null ? null : value.replace("'", "''");
  }

  /** Applies {@link #escapeSqlLiteral(String)} to all given values. */
  private static List<String> escapeSqlLiterals(Collection<String> values) {
    List<String> escaped = new ArrayList<>(values.size());
    for (String value : values) {
      escaped.add(escapeSqlLiteral(value));
    }
    return escaped;
  }

  /** Performs a delete on the database with the given {@code context}.
   * If a SQLException is thrown, it is wrapped into a RuntimeException. */
  private static void performDelete(EAFactoryContext context, String table, Where where) {
    try {
      context.db.delete(table, where);
    } catch (SQLException e) {
      throw new RuntimeException("Failed to perform deletion in table " + table
          + " with condition:\n  " + where, e);
    }
  }
}
