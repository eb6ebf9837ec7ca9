/*
 * Collects EAElementInformation records for the requested EA meta types by reading packages,
 * elements, attributes and operations from the model database. run maps the requested meta types
 * to EAObjectType buckets through the QueryDataProvider. It then walks EAObjectType.values() in
 * declaration order and hands each non-empty bucket to the matching add method, all sharing one
 * PackageHierarchy for qualified names. Each add method first registers an empty tagged-value map
 * per record id in the shared idToTaggedValueMap and passes that same map object to the record.
 * Only after all its rows are read does it call TaggedValueQuery.fillTaggedValueMaps, which fills
 * those registered map objects with a single select.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query runner that builds a fresh result list on every run call; its only state is the meta-type
 * list given at construction.
 */
final class EAElementInformationQuery2 implements DBRunner<List<EAElementInformation>> {

	private static final String EA_META_TYPE_PACKAGE = "Package";
	private static final String EA_META_TYPE_OPERATION = "Operation";

	/**
	 * Either a caller's list or the QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER instance
	 * itself; run compares it by reference, so an equal but distinct list counts as an explicit
	 * selection.
	 */
	private final List<String> eaSelectableMetaTypes;

	EAElementInformationQuery2(List<String> eaSelectableMetaTypes) {
		this.eaSelectableMetaTypes = eaSelectableMetaTypes;
	}

	@Override
	public List<EAElementInformation> run(IDatabaseAccess db, QueryDataProvider provider) throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		List<String> eaMetaTypesToProcess;
		if (eaSelectableMetaTypes == QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER) {
			// walk through bag of all available ea metatypes
			eaMetaTypesToProcess = provider.getAllAvailableEASelectableMetaTypes(db);
		} else {
			eaMetaTypesToProcess = eaSelectableMetaTypes;
		}

		// here all ea selectable meta types will be stored and mapped to its
		// corresponding table
		final Map<String, EAObjectType> eaObjectTypes = new HashMap<>(eaMetaTypesToProcess.size());
		for (String eaMetaType : eaMetaTypesToProcess) {
			EAObjectType eaSelectableObjectType = provider.getEASelectableObjectType(db, eaMetaType);
			// Meta types the provider cannot map are dropped; Parameter alone is kept, with a null
			// object type.
			if (eaSelectableObjectType != null || "Parameter".equals(eaMetaType)) {
				eaObjectTypes.put(eaMetaType, eaSelectableObjectType);
			}
		}

		// Shared by all add calls: object type, then record id, then tag name, then tagged value;
		// the add methods register ids into it before querying tags against it.
		Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap = new HashMap<>();
		List<EAElementInformation> result = new ArrayList<>();

		// Iterating enum constants rather than the map fixes the processing order; each bucket
		// gathers every meta type mapped to that constant, e.g. Class and Trigger both mapped to
		// ELEMENT give one addElement call with both names.
		for (EAObjectType eaObjectType : EAObjectType.values()) {
			List<String> eaMetaTypes = new ArrayList<>();
			for (Map.Entry<String, EAObjectType> entry : eaObjectTypes.entrySet()) {
				if (entry.getValue() == eaObjectType) {
					eaMetaTypes.add(entry.getKey());
				}
			}

			if (eaMetaTypes.isEmpty()) {
				continue;
			}

			// Only addElement and addAttribute use the meta-type list; packages and operations are
			// read wholesale once their bucket is non-empty, and other object types add nothing.
			switch (eaObjectType) {
			case PACKAGE:
				addPackage(db, hierarchy, idToTaggedValueMap, result, eaObjectType);
				break;
			case ELEMENT:
				addElement(db, hierarchy, idToTaggedValueMap, result, eaMetaTypes, eaObjectType);
				break;
			case ATTRIBUTE:
				addAttribute(db, hierarchy, idToTaggedValueMap, result, eaMetaTypes, eaObjectType);
				break;
			case OPERATION:
				addOperation(db, hierarchy, idToTaggedValueMap, result, eaObjectType);
				break;
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Reads every t_attribute row with its stereotype row and classifier object, adding one record
	 * per row and requested meta type whose qualified name resolves. The last name segment is the
	 * attribute name passed through QueryHelper.checkName for that meta type, without a guid. The
	 * type name comes from a.Type, and the type guid from the classifier object, which is null
	 * when the left join finds no classifier.
	 */
	private void addAttribute(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, List<String> eaMetaTypes, EAObjectType eaObjectType)
			throws SQLException {
		List<Map<String, Object>> attRows;
		final StringBuilder sb = new StringBuilder("t_attribute a ");
		sb.append(QueryHelper.getStereotypeLeftJoin("a"));
		sb.append("LEFT JOIN t_object o ON (a.Classifier=o.Object_ID)");
		attRows = db.select(sb.toString(), (String) null, "a.ID", "a.Object_ID", "a.Name", "a.ea_guid",
				"x.Description", "a.Notes", "a.Style", "a.Type", "o.ea_guid");
		for (Map<String, Object> row : attRows) {
			String name = (String) row.get("a.Name");
			String typeName = (String) row.get("a.Type");
			String typeGuid = (String) row.get("o.ea_guid");
			Integer elementId = (Integer) row.get("a.Object_ID");
			// Package of the owning element, used both for the full qualified name and for the
			// package path stored in the record.
			Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
			for (String eaMetaType : eaMetaTypes) {
				List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
						new EANameSegmentImpl(null, QueryHelper.checkName(eaMetaType, name)));

				if (qualifiedName != null) {
					Integer attributeId = (Integer) row.get("a.ID");
					String guid = (String) row.get("a.ea_guid");
					String notes = (String) row.get("a.Notes");
					String alias = (String) row.get("a.Style");
					List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get("x.Description"));
					List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);
					result.add(new EAElementInformation(eaMetaType, // meta-type
							guid, // guid
							qualifiedName, // parts
							packageQualifiedName, // package
							stereotypes, // stereotypes
							TaggedValueQuery.initTaggedValuesMap(attributeId, eaObjectType, idToTaggedValueMap),
							notes, // documentation
							alias, // alias
							null, null, null, null, null, null, null, eaObjectType, // the
							// kind
							// of
							// derived
							// EA
							// table
							// name
							// :
							// t_attribute
							// ,t_parameter...
							typeName, // type name
							typeGuid, // type guid
							null, null));
				}
			}
		}

		{
			// Runs after the loop so every attribute id registered above is present; the null
			// where reads the whole tag table, and rows for unregistered ids are skipped.
			Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
			TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, null);
		}
	}

	/**
	 * Reads every t_operation row with stereotype and classifier joined, adding one Operation
	 * record per row whose qualified name resolves. Unlike attributes, the requested meta types
	 * are not consulted, and the last name segment carries the operation's own guid.
	 */
	private void addOperation(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, EAObjectType eaObjectType) throws SQLException {
		List<Map<String, Object>> opRows;
		StringBuilder sb = new StringBuilder("t_operation o ");
		sb.append(QueryHelper.getStereotypeLeftJoin("o"));
		sb.append("LEFT JOIN t_object ob ON (o.Classifier=ob.Object_ID)");
		opRows = db.select(sb.toString(), (String) null, "o.Object_ID", "o.OperationID", "o.Name", "o.ea_guid",
				"x.Description", "o.Notes", "o.Style", "o.Type", "ob.ea_guid");
		{
			for (Map<String, Object> row : opRows) {
				String name = (String) row.get("o.Name");
				Integer elementId = (Integer) row.get("o.Object_ID");
				Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
				List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
						new EANameSegmentImpl((String) row.get("o.ea_guid"),
								QueryHelper.checkName(EA_META_TYPE_OPERATION, name)));

				if (qualifiedName != null) {
					Integer operationId = (Integer) row.get("o.OperationID");
					String guid = (String) row.get("o.ea_guid");
					String typeGuid = (String) row.get("ob.ea_guid");
					String typeName = (String) row.get("o.Type");
					String notes = (String) row.get("o.Notes");
					String alias = (String) row.get("o.Style");
					List<String> stereotypes = QueryHelper.extractStereotypes((String) row.get("x.Description"));
					List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);
					result.add(new EAElementInformation(EA_META_TYPE_OPERATION, // meta-type
							guid, // guid
							qualifiedName, // parts
							packageQualifiedName, // package
							stereotypes, // stereotypes
							TaggedValueQuery.initTaggedValuesMap(operationId, eaObjectType, idToTaggedValueMap),
							notes, // documentation
							alias, // alias
							null, null, null, null, null, null, null, eaObjectType, // the
							// kind
							// of
							// derived
							// EA
							// table
							// name
							// :
							// t_operation
							// ,t_parameter...
							typeName, // type name
							typeGuid, // type guid
							null, null));
				}
			}

			{
				// Looked up only now because initTaggedValuesMap creates the OPERATION bucket on
				// its first registration; it stays absent when no row qualified.
				Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
				TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, null);
			}
		}
	}

	/**
	 * Reads t_object rows whose Object_Type is one of the requested meta types and adds a record
	 * per row with a resolvable qualified name. Each record carries the project fields author,
	 * version, phase, status, priority, difficulty and keywords, plus type information and, for
	 * triggers, the kind and event.
	 */
	private void addElement(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, List<String> eaMetaTypes, EAObjectType eaObjectType) throws SQLException {
		if (EAFactoryHelper.nullOrEmpty(eaMetaTypes)) {
			return;
		}

		final String oObjectID = "o.Object_ID";
		final String oGuid = "o.ea_guid";
		final String oObjectType = "o.Object_Type";
		final String oAlias = "o.Alias";
		final String oAuthor = "o.Author";
		final String oVersion = "o.Version";
		final String oPhase = "o.Phase";
		final String oPdata1 = "o.PDATA1";
		final String oPdata2 = "o.PDATA2";
		final String oPdata3 = "o.PDATA3";
		final String oPdata5 = "o.PDATA5";
		final String oNote = "o.Note";
		final String oClassifierGuid = "o.Classifier_guid";

		List<Map<String, Object>> opRows;

		final String table = "t_object o";
		// Example: meta types Class and Trigger give o.Object_Type IN ('Class','Trigger'). The
		// same Where is reused for the tagged-value query, which rewrites its o. prefix to the
		// joined element alias.
		final IDatabaseAccess.Where where = new IDatabaseAccess.Where(
				new StringBuilder("o.Object_Type IN ('").append(JoinStr.join("','", eaMetaTypes)).append("')")
						.toString());

		opRows = db.select(table, where, oObjectID, oGuid, oNote, oAlias, oAuthor, oVersion, oPhase, oPdata2, oPdata3,
				oPdata5, oPdata1, oClassifierGuid, oObjectType);

		Map<String, Map.Entry<String, String>> triggerKindAndEvents = new HashMap<>();
		// Only scan for Triggers if we actually ask for triggers. Because this
		// requires an additional query.
		if (eaMetaTypes.contains("Trigger")) {
			// Keys are the guids of Trigger rows, with null values; XrefQuery.fillElementMap gets
			// the map and a condition built per alias, e.g. for alias x: x.Client=o.ea_guid AND
			// o.Object_Type='Trigger'.
			for (Map<String, Object> row : opRows) {
				if ("Trigger".equals(row.get(oObjectType))) {
					triggerKindAndEvents.put((String) row.get(oGuid), null);
				}
			}
			XrefQuery.fillElementMap(db, triggerKindAndEvents, "t_object o",
					(tab) -> String.format("%s.%s=%s AND %s='Trigger'", tab, "Client", oGuid, oObjectType));
		}

		for (Map<String, Object> row : opRows) {
			Integer elementId = (Integer) row.get(oObjectID);
			Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
			List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId);

			if (qualifiedName != null) {
				String alias = (String) row.get(oAlias);
				String author = (String) row.get(oAuthor);
				String version = (String) row.get(oVersion);
				String phase = (String) row.get(oPhase);
				String priority = (String) row.get(oPdata2);
				String difficulty = (String) row.get(oPdata3);
				String keywords = (String) row.get(oPdata5);
				String status = (String) row.get(oPdata1);
				// The record guid comes from the hierarchy's id-to-guid map, not from the row's
				// ea_guid column; the stereotype and trigger lookups use that guid too.
				String elementGuid = hierarchy.elementIdToGuidMap.get(elementId);
				String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(elementGuid);
				List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);
				List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);
				final String notes = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get(oNote), true);
				String objectType = (String) row.get(oObjectType);

				String typeName = null;
				String typeGuid = null;
				String basePartOrPortGuid = null;
				if ("Port".equals(objectType) || "Part".equals(objectType)) {
					/*
					 * For ports and part, the classifier GUID holds the GUID of
					 * the stereotype. The type of the part/port is stored in
					 * pdata1.
					 */
					typeGuid = (String) row.get(oPdata1);
					Integer typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
					typeName = hierarchy.elementIdToNameMap.get(typeId);

					// PDATA3 of a part or port becomes the record's base guid; for every other
					// object type it stays null.
					basePartOrPortGuid = (String) row.get(oPdata3);
				} else {
					typeGuid = (String) row.get(oClassifierGuid);
					// Elements without a classifier skip both lookups and keep a null type name
					// and type guid.
					if (typeGuid != null) {
						Integer typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
						typeName = hierarchy.elementIdToNameMap.get(typeId);
					}
				}

				Map<String, EATaggedValue> taggedValues = TaggedValueQuery.initTaggedValuesMap(elementId, eaObjectType,
						idToTaggedValueMap);

				// Null for every element that is not a requested trigger.
				Map.Entry<String, String> triggerKindAndEvent = triggerKindAndEvents.get(elementGuid);
				result.add(new EAElementInformation(objectType, // meta-type
						elementGuid, // guid
						qualifiedName, // parts
						packageQualifiedName, // package
						stereotypes, // stereotypeNames
						taggedValues, notes, // notes
						alias, // alias
						author, // ea_author
						version, // ea_version
						phase, // ea_phase
						keywords, // ea_keywords
						status, // ea_status
						difficulty, // ea_difficulty
						priority, // ea_priority
						eaObjectType, // the kind of EA table name : t_object,
						// t_operation,t_operation,..etc
						typeName, // type name
						typeGuid, // type guid
						triggerKindAndEvent /* defaultValue */, basePartOrPortGuid /* baseGuid */));
			}
		}

		{
			Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
			// Unlike attributes and operations, tags are read with the element filter joined in,
			// so only tag rows of elements of the requested types come back.
			TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, where);
		}
	}

	/**
	 * Adds one Package record per package id in the hierarchy whose qualified name resolves, using
	 * that name both as the parts and as the package path. Project fields come from the package's
	 * own t_object row matched through PDATA1; a package without such a row gets nulls for all of
	 * them.
	 */
	private void addPackage(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, EAObjectType eaObjectType) throws SQLException {
		Map<Integer, Map<String, Object>> propertiesById = getPackagePropertiesById(db);
		for (Integer packageId : hierarchy.packageIdToGuidMap.keySet()) {
			List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, null);
			if (qualifiedName != null) {
				String packageGuid = hierarchy.packageIdToGuidMap.get(packageId);
				String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(packageGuid);
				List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);
				// A package's tagged values are stored on its t_object row, so its map is
				// registered under the element id, not the package id.
				Integer elementId = hierarchy.packageIdToElementIdMap.get(packageId);
				Map<String, Object> properties = propertiesById.get(packageId);
				String notes = properties == null ? null : (String) properties.get("Note");
				String alias = properties == null ? null : (String) properties.get("Alias");
				String author = properties == null ? null : (String) properties.get("Author");
				String version = properties == null ? null : (String) properties.get("Version");
				String phase = properties == null ? null : (String) properties.get("Phase");
				String priority = properties == null ? null : (String) properties.get("PDATA2");
				String difficulty = properties == null ? null : (String) properties.get("PDATA3");
				String keywords = properties == null ? null : (String) properties.get("PDATA5");
				// Status is read from the Status column here, while addElement takes it from
				// PDATA1, which for packages holds the package id.
				String status = properties == null ? null : (String) properties.get("Status");
				notes = UMLCommentHelper.eaNoteToUmlCommentText(notes, true);
				result.add(new EAElementInformation(EA_META_TYPE_PACKAGE, packageGuid, qualifiedName, qualifiedName,
						stereotypes, TaggedValueQuery.initTaggedValuesMap(elementId, eaObjectType, idToTaggedValueMap),
						notes, alias, author, version, phase, keywords, status, difficulty, priority, eaObjectType,
						null, null, null, null));
			}
		}

		// Fills the PACKAGE bucket from the element tag table (EAObjectType.ELEMENT), restricted
		// to e.Object_Type='Package', matching the element ids registered above.
		IDatabaseAccess.Where whereForTags = new IDatabaseAccess.Where(String.format("e.%s='%s'", "Object_Type",
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name()));
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
		TaggedValueQuery.fillTaggedValueMaps(db, EAObjectType.ELEMENT, taggedValueMaps, whereForTags);
	}

	/**
	 * Maps package id to the package's t_object row, parsing PDATA1 as a decimal number; for
	 * example, PDATA1 '42' keys the row under 42. A null or non-numeric PDATA1 makes parseInt
	 * throw, which is rethrown as a RuntimeException naming the package and its Object_ID.
	 */
	private Map<Integer, Map<String, Object>> getPackagePropertiesById(IDatabaseAccess db) throws SQLException {
		String where = String.format("%s='%s'", "Object_Type",
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name());
		List<Map<String, Object>> rows = db.select("t_object", where, "Note", "PDATA1", "Alias", "Author", "Version",
				"Phase", "PDATA2", "PDATA3", "PDATA5", "Status", "Name", "Object_ID");
		Map<Integer, Map<String, Object>> result = new HashMap<>();
		for (Map<String, Object> row : rows) {
			String id = (String) row.get("PDATA1");

			try {
				int idAsInt = Integer.parseInt(id);
				result.put(idAsInt, row);
			} catch (NumberFormatException e) {
				throw new RuntimeException(String.format(
						"Inconsistent package '%s' (id=%d) found in t_object: PDATA1=%s; you could try to fix it with EA project integrity check",
						row.get("Name"), row.get("Object_ID"), id), e);
			}
		}
		return result;
	}

}
