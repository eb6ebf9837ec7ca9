/*
 * Looks up descriptive information for repository objects (packages, elements, attributes and
 * operations) in the database and returns it as EAElementInformation keyed by GUID. It works
 * either from a GUID list, optionally narrowed by one meta type, or from a partial
 * EAElementInformation that acts as a search template. run picks the object type, builds a SQL
 * condition and dispatches to one per-type query. Each per-type query makes two passes over its
 * rows: the first filters by qualified name and notes and registers an empty tagged-value map per
 * surviving ID, then one batched tagged-value query fills those maps, and the second pass filters
 * by expected tagged values and builds the results. The PackageHierarchy from the provider
 * supplies the ID, GUID, name and stereotype maps that every pass reads.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Query for element information.
 */
final class EAElementInformationQuery implements DBRunner<Map<String, EAElementInformation>> {

   /**
    * GUIDs to look up; null when the object was built from a template. In that case run takes the
    * template branch before it ever reads this field.
    */
   private final Collection<String> guids;
   /**
    * Meta type that narrows the GUID lookup; when null, run resolves each GUID's object type from
    * the database instead.
    */
   private final String eaMetaType;
   /**
    * Search template whose non-null fields become SQL conditions and post-filters; null in GUID
    * mode.
    */
   private final EAElementInformation partialElementInformation;

   /**
    * GUID mode; a null eaMetaType makes run group the GUIDs by their stored object type.
    */
   EAElementInformationQuery(Collection<String> guids, String eaMetaType) {
      this.guids = guids;
      this.eaMetaType = eaMetaType;
      this.partialElementInformation = null;
   }

   /**
    * Template mode; the argument must not be null because its eaMetaType is read here.
    */
   public EAElementInformationQuery(EAElementInformation partialElementInformation) {
      this.guids = null;
      this.eaMetaType = partialElementInformation.eaMetaType;
      this.partialElementInformation = partialElementInformation;
   }

   @Override
   public Map<String, EAElementInformation> run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
      // An empty GUID list returns at once without any database access; null guids (template mode)
      // passes through.
      if (guids != null && guids.isEmpty()) {
         return Collections.emptyMap();
      }
      // Fetched once and shared by every per-type query of this run, including all the type groups
      // in the last branch.
      PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
      if (partialElementInformation != null) {
         // The template's non-null fields go into the SQL condition, its eaObjectType string picks
         // the query, and its tagged values, notes and qualified name are checked afterwards in
         // Java because they are not part of the SQL.
         return runQuery(db, hierarchy, buildWhere(db, partialElementInformation), EAObjectType.get(partialElementInformation.eaObjectType)
               , partialElementInformation.taggedValues, partialElementInformation.notes, partialElementInformation.qualifiedNameSegments);
      } else if (eaMetaType != null) {
         // A meta type the provider cannot map to a selectable object type yields an empty result
         // rather than an exception.
         EAObjectType eaObjectType = provider.getEASelectableObjectType(db, eaMetaType);
         if (eaObjectType == null) {
            return Collections.emptyMap();
         }
         return runQuery(db, hierarchy, buildWhere(guids), eaObjectType);
      } else {
         // Without a meta type, GUIDs are grouped by object type so that each type gets one IN
         // query.
         Map<EAObjectType, List<String>> guidTypes = getObjectTypeToGuids(db, hierarchy, provider);

         // Each GUID in guids falls into at most one type group, so the maps merged below do not
         // overwrite each other's entries.
         Map<String, EAElementInformation> result = new HashMap<>(guids.size());
         for (EAObjectType type : guidTypes.keySet()) {
            result.putAll(runQuery(db, hierarchy, buildWhere(guidTypes.get(type)), type));
         }
         return result;
      }
   }

   /**
    * Doubles single quotes, e.g. O'Neil becomes O''Neil. String.valueOf turns a null value into
    * the text "null" instead of throwing.
    */
   private static String escape(String value) {
      // quotes inside values must not terminate the SQL string literal
      return String.valueOf(value).replace("'", "''");
   }

   /**
    * Returns null when the template sets none of the checked fields. Attributes and operations
    * (features) are filtered only by name, alias and stereotypes, because the other columns are
    * read only by the package and element queries.
    */
   private Where buildWhere(IDatabaseAccess db, EAElementInformation info) {

      List<String> conditions = new ArrayList<>(4);
      // The check is case-insensitive, so "attribute" and "ATTRIBUTE" also count as features.
      boolean isFeature = "Attribute".equalsIgnoreCase(info.eaObjectType) || "Operation".equalsIgnoreCase(info.eaObjectType);
      if (!isFeature) {
         if (info.eaMetaType != null) {
            conditions.add(new StringBuilder("o.Object_Type='")
                  .append(escape(info.eaMetaType)).append("'").toString());
         }
      }
      if (info.name != null) {
         conditions.add(new StringBuilder("o.Name='")
               .append(escape(info.name)).append("'").toString());
      }
      // A feature's alias is compared against o.Style, the same column runAttributeQuery reads
      // back as the alias.
      if (info.alias != null && isFeature) {
         conditions.add(new StringBuilder("o.Style='")
               .append(escape(info.alias)).append("'").toString());
      }
      if (info.alias != null && !isFeature) {
         conditions.add(new StringBuilder("o.Alias='")
               .append(escape(info.alias)).append("'").toString());
      }
      if (info.author != null && !isFeature) {
         conditions.add(new StringBuilder("o.Author='")
               .append(escape(info.author)).append("'").toString());
      }
      if (info.version != null && !isFeature) {
         conditions.add(new StringBuilder("o.Version='")
               .append(escape(info.version)).append("'").toString());
      }
      if (info.phase != null && !isFeature) {
         conditions.add(new StringBuilder("o.Phase='")
               .append(escape(info.phase)).append("'").toString());
      }
      // Difficulty lives in PDATA3 and priority in PDATA2, matching how runElementQuery and
      // runPackageQuery read them back. With LIKE, SQL wildcards in the value act as patterns;
      // with the equality form used for the named driver they do not.
      if (info.difficulty != null && !isFeature) {
         if (db.getCurrentDriver().equals("HXTT JET database driver")) {
            //HXTT driver: exact comparison instead of like
            conditions.add(new StringBuilder("o.PDATA3='")
                  .append(escape(info.difficulty)).append("'").toString());
         } else {
            conditions.add(new StringBuilder("o.PDATA3 like '")
                  .append(escape(info.difficulty)).append("'").toString());
         }
      }
      if (info.priority != null && !isFeature) {
         if (db.getCurrentDriver().equals("HXTT JET database driver")) {
            //HXTT driver: exact comparison instead of like
            conditions.add(new StringBuilder("o.PDATA2='")
                  .append(escape(info.priority)).append("'").toString());
         } else {
            conditions.add(new StringBuilder("o.PDATA2 like '")
                  .append(escape(info.priority)).append("'").toString());
         }
      }
      if (info.keywords != null && !isFeature) {
         conditions.add(new StringBuilder("o.PDATA5='")
               .append(escape(info.keywords)).append("'").toString());
      }
      if (info.status != null && !isFeature) {
         conditions.add(new StringBuilder("o.Status='")
               .append(escape(info.status)).append("'").toString());
      }
      // Each stereotype adds one condition that x.Description, from the stereotype left join,
      // contains "FQName=<name>;", e.g. 'FQName=P::S;'. The trailing semicolon keeps P::S from
      // matching P::Sub. appliedStereotypes must not be null.
      for (String stereotype : info.appliedStereotypes) {
         conditions.add(new StringBuilder(String.valueOf(
               db.sqlIndexOf("x.Description", new StringBuilder("'FQName=").append(escape(stereotype)).append(";'")
                     .toString())))
               .append(">0").toString());
      }
      // Example: name A and status Approved give "o.Name='A' AND o.Status='Approved'".
      return conditions.isEmpty() ? null : new Where(JoinStr.join(" AND ", conditions));
   }

   private Where buildWhere(Collection<String> guids) {
      // The separator closes and reopens the quotes, so GUIDs a and b give o.ea_guid IN ('a','b').
      return new Where("o.ea_guid IN ('%s')", guids, "','");
   }

   private Map<String, EAElementInformation> runQuery(IDatabaseAccess db, PackageHierarchy hierarchy,
                                                      Where where, EAObjectType eaObjectType) throws SQLException {
      // With no expectations, every selected row that has a qualified name in the hierarchy ends
      // up in the result.
      return runQuery(db, hierarchy, where, eaObjectType, null, null, null);
   }

   private Map<String, EAElementInformation>
         runQuery(IDatabaseAccess db, PackageHierarchy hierarchy, Where where, EAObjectType eaObjectType,
                  Map<String, EATaggedValue> expectedTaggedValues, String expectedNotes, List<EANameSegment> expectedFqn) throws SQLException {

      // A null type fails in the switch itself with a NullPointerException, and any other enum
      // constant ends up in the IllegalArgumentException below.
      switch (eaObjectType) {
      case PACKAGE:
         return runPackageQuery(db, hierarchy, where, expectedTaggedValues, expectedNotes, expectedFqn);
      case ELEMENT:
         return runElementQuery(db, hierarchy, where, expectedTaggedValues, expectedNotes, expectedFqn);
      case ATTRIBUTE:
         return runAttributeQuery(db, hierarchy, where, expectedTaggedValues, expectedNotes, expectedFqn);
      case OPERATION:
         return runOperationQuery(db, hierarchy, where, expectedTaggedValues, expectedNotes, expectedFqn);
      default:
         throw new IllegalArgumentException(new StringBuilder()
               .append("Unsupported object type: ")
               .append(eaObjectType)
               .toString());
      }
   }

   /**
    * Operations are keyed internally by OperationID for tagged values, while the returned map is
    * keyed by the operation's GUID.
    */
   private Map<String, EAElementInformation>
         runOperationQuery(IDatabaseAccess db, PackageHierarchy hierarchy, Where where,
                           Map<String, EATaggedValue> expectedTaggedValues, String expectedNotes, List<EANameSegment> expectedFqn) throws SQLException {


      Map<String, EAElementInformation> result = new HashMap<>();

      final String colObjId = "o.Object_ID";
      final String colName = "o.Name";
      final String colEaGuid = "o.ea_guid";
      final String colNotes = "o.Notes";
      final String colClassifier = "o.Classifier";
      final String colType = "o.Type";
      final String colOperationId = "o.OperationID";

      final String colXrefDescription = "x.Description";

      // The stereotype left join supplies x.Description, which the stereotype conditions of
      // buildWhere and extractStereotypes rely on.
      String table = new StringBuilder()
            .append("t_operation o ")
            .append(QueryHelper.getStereotypeLeftJoin("o"))
            .toString();
      List<Map<String, Object>> rows = db.select(table, where,
            new String[]{
                     colObjId, colEaGuid, colName,
                     colXrefDescription, colOperationId, colNotes,
                     colClassifier, colType});
      final EAObjectType eaObjectType = EAObjectType.OPERATION;

      Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = new HashMap<>();

      for (Map<String, Object> row : rows) {
         String name = (String) row.get(colName);
         Integer elementId = (Integer) row.get(colObjId);
         // o.Object_ID is the owning element, so the operation's package is the package of its
         // owner.
         Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
         Integer operationId = (Integer) row.get(colOperationId);

         // The qualified name is the package path, then the owner, then a segment with the
         // operation name and no GUID. A null result means the row cannot be placed in the
         // hierarchy, and the row is dropped.
         List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId,
               elementId, new EANameSegmentImpl(null, QueryHelper.checkName(eaMetaType, name)));

         // Notes are converted to comment text only for this comparison; the second pass stores
         // the raw note.
         String notes = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get(colNotes), true);
         if (qualifiedName != null && notesMatch(notes, expectedNotes)
               && fqnMatches(qualifiedName, expectedFqn)) {
            // The empty map marks the row as passing the first filter and is later filled with its
            // tagged values.
            taggedValueMaps.put(operationId, new HashMap<String, EATaggedValue>());
         }
      }
      if (!taggedValueMaps.isEmpty()) {
         // IDs are sorted for a stable IN list, e.g. IDs 12 and 7 give "e.OperationID IN (7,12)".
         List<String> ids = taggedValueMaps.keySet().stream().sorted().map(String::valueOf).collect(Collectors.toList());

         Where tagWhere = new Where("e.OperationID IN (%s)", ids, ",");
         TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, tagWhere);
      }

      // The second pass recomputes the qualified name instead of caching it from the first pass.
      for (Map<String, Object> row : rows) {
         Integer operationId = (Integer) row.get(colOperationId);
         Map<String, EATaggedValue> taggedValues = taggedValueMaps.get(operationId);

         if (taggedValues != null) {// == Valid by FQN and ID
            if (expectedTaggedValues == null
                  || expectedTaggedValuesMatch(taggedValues, expectedTaggedValues)) {
               //otherwise invalid by tagged value

               String name = (String) row.get(colName);

               Integer elementId = (Integer) row.get(colObjId);
               Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);

               List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId,
                     elementId, new EANameSegmentImpl(null, QueryHelper.checkName(eaMetaType, name)));

               String notes = (String) row.get(colNotes);
               String guid = (String) row.get(colEaGuid);
               String typeIdString = (String) row.get(colClassifier);
               // An empty or missing classifier becomes 0, which is then used as the lookup key.
               // Non-numeric text would throw NumberFormatException.
               int typeId = typeIdString != null && !typeIdString.isEmpty() ? Integer.parseInt(typeIdString) : 0;
               String typeGuid = hierarchy.elementIdToGuidMap.get(typeId);

               String typeName = (String) row.get(colType);
               List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get(colXrefDescription));
               List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);
               // The meta type is fixed to "Operation", and only the type fields are set among the
               // optional properties.
               result.put(guid, new EAElementInformation("Operation", guid, qualifiedName,
                     packageQualifiedName, stereotypes, taggedValues, notes,
                     null, null, null, null, null, null, null, null, eaObjectType, typeName, typeGuid, null, null));
            }
         }
      }
      return result;
   }


   private Map<String, EAElementInformation> runAttributeQuery(IDatabaseAccess db,
                                                               PackageHierarchy hierarchy, Where where,
                                                               Map<String, EATaggedValue> expectedTaggedValues, String expectedNotes, List<EANameSegment> expectedFqn)
   throws SQLException {


      Map<String, EAElementInformation> result = new HashMap<>();

      final String colName = "o.Name";
      final String colObjId = "o.Object_ID";
      final String colEaGuid = "o.ea_guid";
      final String colId = "o.ID";
      final String colNotes = "o.Notes";
      final String colType = "o.Type";
      final String colStyle = "o.Style";
      final String colStereotypeDesc = "x.Description";

      final String colObjectEaGuid = "ob.ea_guid";
      // Expands to "t_attribute o <stereotype join> LEFT JOIN t_object ob ON
      // (o.Classifier=ob.Object_ID)". The LEFT JOIN keeps attributes without a classifier, and
      // their ob.ea_guid is null.
      String tables = String.format("%s o %s LEFT JOIN %s ob ON (o.%s=ob.%s)",
            "t_attribute", QueryHelper.getStereotypeLeftJoin("o"),
            "t_object", "Classifier", "Object_ID");
      List<Map<String, Object>> rows = db.select(tables, where,
            new String[]{
                     colObjId, colName, colEaGuid, colStereotypeDesc,
                     colId, colNotes, colType, colStyle,
                     colObjectEaGuid
            });

      final EAObjectType eaObjectType = EAObjectType.ATTRIBUTE;

      Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = new HashMap<>();

      for (Map<String, Object> row : rows) {
         String name = (String) row.get(colName);
         Integer elementId = (Integer) row.get(colObjId);
         Integer attributeId = (Integer) row.get(colId);
         Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
         String guid = (String) row.get(colEaGuid);

         // Unlike operations, the attribute's own name segment carries its GUID.
         List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
               new EANameSegmentImpl(guid, QueryHelper.checkName(eaMetaType, name)));

         String notes = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get(colNotes), true);
         if (qualifiedName != null && notesMatch(notes, expectedNotes)
               && fqnMatches(qualifiedName, expectedFqn)) {
            // Keyed by the attribute's own ID (o.ID), not by its owner's Object_ID, which matches
            // the e.ID condition of the tagged-value query.
            taggedValueMaps.put(attributeId, new HashMap<String, EATaggedValue>());
         }
      }
      if (!taggedValueMaps.isEmpty()) {
         List<String> ids = taggedValueMaps.keySet().stream().sorted().map(String::valueOf).collect(Collectors.toList());
         Where tagWhere = new Where("e.ID IN (%s)", ids, ",");
         TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, tagWhere);
      }

      for (Map<String, Object> row : rows) {


         Integer attributeId = (Integer) row.get(colId);
         Map<String, EATaggedValue> taggedValues = taggedValueMaps.get(attributeId);

         if (taggedValues != null) {// == Valid by FQN and ID
            if (expectedTaggedValues == null
                  || expectedTaggedValuesMatch(taggedValues, expectedTaggedValues)) {
               //otherwise invalid by tagged value

               String name = (String) row.get(colName);
               String typeName = (String) row.get(colType);
               Integer elementId = (Integer) row.get(colObjId);
               Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
               String guid = (String) row.get(colEaGuid);

               List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
                     new EANameSegmentImpl(guid, QueryHelper.checkName(eaMetaType, name)));

               String notes = (String) row.get(colNotes);

               // The type GUID comes straight from the joined classifier row, not from the
               // hierarchy.
               String typeGuid = (String) row.get(colObjectEaGuid);
               // Style holds the attribute alias, the same column buildWhere filters on for
               // features.
               String alias = (String) row.get(colStyle);
               List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get(colStereotypeDesc));
               List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);
               result.put(guid, new EAElementInformation("Attribute", guid, qualifiedName,
                     packageQualifiedName, stereotypes, taggedValues, notes,
                     alias, null, null, null, null, null, null, null, eaObjectType, typeName, typeGuid, null, null));
            }
         }
      }
      return result;
   }


   /**
    * Packages are joined with their element rows via "Package_ID=o.PDATA1".
    */
   private Map<String, EAElementInformation> runPackageQuery(IDatabaseAccess db,
                                                                           PackageHierarchy hierarchy, Where where,
                                                                           Map<String, EATaggedValue> expectedTaggedValues, String expectedNotes, List<EANameSegment> expectedFqn)
   throws SQLException {
      Map<String, EAElementInformation> result = new HashMap<>();

      final String colPackId = "p.Package_ID";
      // Packages are found through their element rows: the package ID goes through
      // db.sqlColumnAsString with length 11 before it is compared with o.PDATA1.
      String table = String.format(new StringBuilder()
            .append("%s p INNER JOIN %s o ON (")
            .append(db.sqlColumnAsString(colPackId, 11))
            .append("=o.PDATA1) %s")
            .toString(), "t_package", "t_object", QueryHelper.getStereotypeLeftJoin("o"));

      final String colGuid = "p.ea_guid";
      final String colObjId = "o.Object_ID";
      final String colNote = "o.Note";
      final String colAlias = "o.Alias";
      final String colAuthor = "o.Author";
      final String colVersion = "o.Version";
      final String colPhase = "o.Phase";
      final String colPdata3 = "o.PDATA3";
      final String colPdata2 = "o.PDATA2";
      final String colPdata5 = "o.PDATA5";
      final String colStatus = "o.Status";
      // Only the GUID-list condition starts with o.ea_guid. For example, "o.ea_guid IN ('a')"
      // becomes "p.ea_guid IN ('a')". Template conditions stay on o.* columns.
      if(where != null && where.where.startsWith("o.ea_guid")) {
         //the guid condition refers to the package table instead of the object table
         where = where.withNewWhere(new StringBuilder("p")
               .append(where.where.substring(1)).toString());
      }

      List<Map<String, Object>> rows = db.select(table, where,
            new String[]{
                     colPackId, colGuid,
                     colObjId, colNote, colAlias,
                     colAuthor, colVersion, colPhase,
                     colPdata3, colPdata2, colPdata5, colStatus});


      // Insertion order is kept here, although the IDs are sorted anyway before the tag query.
      Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = new LinkedHashMap<>();

      for (Map<String, Object> row : rows) {
         Integer packageId = (Integer) row.get(colPackId);

         // A package's qualified name is built from the package ID alone, with no element segment.
         List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, null);
         String notes = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get(colNote), true);
         Integer objectId = (Integer) row.get(colObjId);

         if (qualifiedName != null && notesMatch(notes, expectedNotes)
               && fqnMatches(qualifiedName, expectedFqn)) {
            // Keyed by the package's element Object_ID, so its tagged values are fetched as
            // ELEMENT tagged values below.
            taggedValueMaps.put(objectId, new HashMap<String, EATaggedValue>());
         }
      }
      if (!taggedValueMaps.isEmpty()) {
         List<String> ids = taggedValueMaps.keySet().stream().sorted().map(String::valueOf).collect(Collectors.toList());
         Where tagWhere = new Where("e.Object_ID IN (%s)", ids, ",");
         TaggedValueQuery.fillTaggedValueMaps(db, EAObjectType.ELEMENT, taggedValueMaps, tagWhere);

      }

      for (Map<String, Object> row : rows) {
         Integer objectId = (Integer) row.get(colObjId);
         Map<String, EATaggedValue> taggedValues = taggedValueMaps.get(objectId);

         if (taggedValues != null) {// == Valid by FQN and ID
            if (expectedTaggedValues == null
                  || expectedTaggedValuesMatch(taggedValues, expectedTaggedValues)) {
               //otherwise invalid by tagged value

               Integer packageId = (Integer) row.get(colPackId);
               List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, null);
               String notes = (String) row.get(colNote);
               String guid = (String) row.get(colGuid);
               String alias = (String) row.get(colAlias);
               String author = (String) row.get(colAuthor);
               String version = (String) row.get(colVersion);
               String phase = (String) row.get(colPhase);
               String priority = (String) row.get(colPdata2);
               String difficulty = (String) row.get(colPdata3);
               String keywords = (String) row.get(colPdata5);
               String status = (String) row.get(colStatus);
               // Stereotypes come from the hierarchy's map by package GUID rather than from the
               // joined x.Description.
               String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(guid);
               List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);
               // For a package, the qualified name also serves as the package qualified name.
               result.put(guid, new EAElementInformation("Package", guid, qualifiedName,
                     qualifiedName, stereotypes, taggedValues, notes,
                     alias, author, version, phase, keywords, status, difficulty, priority,
                     EAObjectType.PACKAGE, null, null, null, null));
            }
         }
      }
      return result;
   }

   private Map<String, EAElementInformation> runElementQuery(IDatabaseAccess db, PackageHierarchy hierarchy,
                                                             Where where, Map<String, EATaggedValue> expectedTaggedValues, String expectedNotes, List<EANameSegment> expectedFqn)
   throws SQLException {
      Map<String, EAElementInformation> result = new HashMap<>();

      // The stereotype left join provides x for any stereotype conditions in the WHERE clause.
      String table = new StringBuilder("t_object o ").append(QueryHelper.getStereotypeLeftJoin("o")).toString();

      final String colObjId = "o.Object_ID";
      final String colObjType = "o.Object_Type";
      final String colGuid = "o.ea_guid";
      final String colClassifier = "o.Classifier";
      final String colClassifierGuid = "o.Classifier_guid";
      final String colNote = "o.Note";
      final String colAlias = "o.Alias";
      final String colAuthor = "o.Author";
      final String colVersion = "o.Version";
      final String colPhase = "o.Phase";
      final String colStatus = "o.Status";
      final String colPdata1 = "o.PDATA1";
      final String colPdata2 = "o.PDATA2";
      final String colPdata3 = "o.PDATA3";
      final String colPdata5 = "o.PDATA5";
      List<Map<String, Object>> rows = db.select(table, where,
            new String[]{
                     colObjId, colGuid, colNote, colAlias,
                     colAuthor, colVersion, colPhase,
                     colPdata2, colPdata3, colPdata5, colPdata1,
                     colObjType, colClassifier, colClassifierGuid, colStatus});

      final EAObjectType eaObjectType = EAObjectType.ELEMENT;

      // objectId, taggedValues
      Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = new HashMap<>();

      // guid, trigger kind and event
      Map<String, Map.Entry<String, String>> triggerKindAndEvents = new HashMap<>();

      for (Map<String, Object> row : rows) {
         Integer elementId = (Integer) row.get(colObjId);
         Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
         // Element qualified names come from the package and element IDs without an extra name
         // segment.
         List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId);

         String notes = UMLCommentHelper
               .eaNoteToUmlCommentText((String) row.get(colNote), true);

         if (qualifiedName != null && notesMatch(notes, expectedNotes)
               && fqnMatches(qualifiedName, expectedFqn)) {
            taggedValueMaps.put(elementId, new HashMap<String, EATaggedValue>());
         }

         // Triggers get a null placeholder entry per GUID, regardless of whether they passed the
         // name and notes filter.
         if ("Trigger".equals(row.get(colObjType))) {
            triggerKindAndEvents.put((String) row.get(colGuid), null);
         }
      }
      if (!taggedValueMaps.isEmpty()) {
         List<String> ids = taggedValueMaps.keySet().stream().sorted().map(String::valueOf).collect(Collectors.toList());
         Where tagWhere = new Where("e.Object_ID IN (%s)", ids, ",");
         TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, tagWhere);
      }

      if (!triggerKindAndEvents.isEmpty()) {
         final String additionalTable = "t_object o";
         // Given a table alias t, this yields e.g. "t.Client=o.ea_guid AND
         // o.Object_Type='Trigger'", plus " AND " and the original condition when there is one, so
         // the lookup covers the same triggers.
         Function<String, String> additionalWhere = tab -> String.format("%s.%s=%s AND %s='Trigger'%s",
               tab, "Client", colGuid, colObjType,
               EAFactoryHelper.nullOrEmpty(where) ? "" : new StringBuilder(" AND ").append(where).toString());
         // Elements that are not triggers have no entry, so the later get(guid) returns null for
         // them.
         XrefQuery.fillElementMap(db, triggerKindAndEvents, additionalTable, additionalWhere);
      }

      for (Map<String, Object> row : rows) {
         Integer elementId = (Integer) row.get(colObjId);
         Map<String, EATaggedValue> taggedValues = taggedValueMaps.get(elementId);
         // A missing map means the element failed the qualified-name or notes filter in the first
         // pass.
         boolean elementValidByFQNandID = taggedValues != null;
         if (elementValidByFQNandID) {
            if (expectedTaggedValues == null
                  || expectedTaggedValuesMatch(taggedValues, expectedTaggedValues)) {
               //otherwise invalid by tagged value

               Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
               List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId);

               String notes = (String) row.get(colNote);
               String guid = (String) row.get(colGuid);
               String alias = (String) row.get(colAlias);
               String author = (String) row.get(colAuthor);
               String version = (String) row.get(colVersion);
               String phase = (String) row.get(colPhase);
               String keywords = (String) row.get(colPdata5);
               String difficulty = (String) row.get(colPdata3);
               String priority = (String) row.get(colPdata2);
               String status = (String) row.get(colStatus);
               String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(guid);
               List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);
               // The meta type is read per element from the hierarchy, not from this query's
               // eaMetaType field.
               String eaMetaType = hierarchy.elementIdToEATypeMap.get(elementId);
               List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);

               //WARNING: very implementation specific "constants"
               String objectType = (String) row.get(colObjType);
               String typeName = null;
               Integer typeId = null;
               String typeGuid = null;
               String basePartOrPortGuid = null;
               // Ports and parts keep their type GUID in PDATA1 and the GUID of the part or port
               // they are based on in PDATA3. Other elements use Classifier_guid.
               if ("Port".equals(objectType) || "Part".equals(objectType)) {
                  typeGuid = (String) row.get(colPdata1);
                  typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
                  basePartOrPortGuid = (String) row.get(colPdata3);
               } else {
                  typeGuid = (String) row.get(colClassifierGuid);
                  if (typeGuid != null) {
                     typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
                  }
               }
               // A type GUID that the hierarchy does not know is dropped, so typeGuid is only
               // returned together with a known type ID.
               if (typeId != null) {
                  typeName = hierarchy.elementIdToNameMap.get(typeId);
               } else {
                  typeGuid = null;
               }

               // Null for non-triggers and for triggers the xref lookup left unset.
               Map.Entry<String, String> triggerKindAndEvent = triggerKindAndEvents.get(guid);
               result.put(guid, new EAElementInformation(eaMetaType, guid, qualifiedName,
                     packageQualifiedName, stereotypes, taggedValues, notes,
                     alias, author, version, phase, keywords, status, difficulty, priority,
                     eaObjectType, typeName, typeGuid, triggerKindAndEvent, basePartOrPortGuid));
            }
         }
      }
      return result;
   }

   /**
    * Only expectations with more than one segment are compared. A null or single-segment
    * expectation accepts any name, and the name itself is already a SQL condition when the
    * template sets it.
    */
   private boolean fqnMatches(List<EANameSegment> actualFqn, List<EANameSegment> expectedFqn) {
      if (expectedFqn != null && expectedFqn.size() > 1) {
         return EANameSegmentImpl.listEqualsSpecialGuid(actualFqn, expectedFqn);
      } else {
         return true;
      }
   }

   /**
    * Returns true on an exact match after trimming both sides, or when the untrimmed actual note
    * fully matches the trimmed expectation as a regular expression; e.g. expected "Foo.*" accepts
    * "Foo bar". A blank expectation accepts only null or blank notes, and an invalid pattern
    * throws PatternSyntaxException.
    */
   private boolean notesMatch(String actualNotes, String expectedNotes) {
      if (expectedNotes == null) {
         return true;
      }
      String expectedNotesTrimmed = expectedNotes.trim();
      String actualNotesTrimmed = actualNotes == null ? null : actualNotes.trim();

      if (expectedNotesTrimmed.isEmpty()) {
         //non description can match empty description or null
         if (actualNotes == null || actualNotesTrimmed.isEmpty()) {
            return true;
         } else {
            return false;
         }
      }
      if (actualNotes == null || actualNotesTrimmed.isEmpty()) {
         //empty description does not match non empty description
         return false;
      }
      if (actualNotesTrimmed.equals(expectedNotesTrimmed)) {
         return true;
      }
      if (actualNotes.matches(expectedNotesTrimmed)) {
         return true;
      }
      return false;
   }

   /**
    * Every expected key must be present, while extra actual keys are allowed. An expected null
    * value requires a null actual value; otherwise the expected value must contain the actual one
    * by containsAllIgnoreSelfNullNotes.
    */
   private boolean expectedTaggedValuesMatch(Map<String, EATaggedValue> actualTaggedValues,
                                             Map<String, EATaggedValue> expectedTaggedValues) {
      for (String key : expectedTaggedValues.keySet()) {
         if (!actualTaggedValues.containsKey(key)) {
            return false;
         }
         EATaggedValue expectedValue = expectedTaggedValues.get(key);
         EATaggedValue actualValue = actualTaggedValues.get(key);
         if (expectedValue == null ? actualValue != null : !expectedValue.containsAllIgnoreSelfNullNotes(actualValue)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Maps each stored type to the provider's selectable object type. GUIDs whose type cannot be
    * mapped are left out of every group and so are missing from run's result.
    */
   private Map<EAObjectType, List<String>> getObjectTypeToGuids(IDatabaseAccess db,
                                                                PackageHierarchy hierarchy,
                                                                QueryDataProvider typeExtractor) throws SQLException {
      Map<String, String> guidTypes = QueryHelper.getGuidTypes(db, hierarchy, guids);
      Map<EAObjectType, List<String>> result = new HashMap<>();
      for (String guid : guids) {

         String type = guidTypes.get(guid);
         EAObjectType eaObjectType = typeExtractor.getEASelectableObjectType(db, type);
         if (eaObjectType != null) {
            // A GUID listed twice in guids is added twice to its type's list.
            MapUtils.addToListMap(result, eaObjectType, guid);
         }
      }
      return result;
   }

}
