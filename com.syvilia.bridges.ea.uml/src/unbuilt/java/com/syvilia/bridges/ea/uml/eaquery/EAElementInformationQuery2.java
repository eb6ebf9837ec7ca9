package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

// this is probably not needed at all: just query the t_object table for all the needed
// columns (filtered by Object_Type, find the Object_ID and Object_Type last tables in JOIN
// clause, left outer join t_attribute, t_attributetag, t_operation, t_trigger, t_xref, ...
// Create indexed accesses for the joined tables to quickly access the rows
// no further queries needed
final class EAElementInformationQuery2
		implements DBRunner<List<EAElementInformation>> {

	private static final String EA_META_TYPE_PACKAGE = "Package";
	private static final String EA_META_TYPE_OPERATION = "Operation";

	private final List<String> eaSelectableMetaTypes;

	/**
	 * @param eaSelectableMetatypes the meta types to query, or
	 *                              {@link QueryDataProvider#ALL_EA_META_TYPES_PLACEHOLDER}
	 *                              for all available ones
	 */
	EAElementInformationQuery2(List<String> eaSelectableMetatypes) {
		this.eaSelectableMetaTypes = eaSelectableMetatypes;
	}

	@Override
	public List<EAElementInformation> run(IDatabaseAccess db, QueryDataProvider provider)
			throws SQLException {
		PackageHierarchy hierarchy = provider.getPackageHierarchy(db);
		// The list is compared by identity, so only the exact placeholder instance selects all
		// available meta types; an equal copy is treated as an explicit list.
		List<String> eaMetaTypesToProcess = eaSelectableMetaTypes == QueryDataProvider.ALL_EA_META_TYPES_PLACEHOLDER ?
				provider.getAllAvailableEASelectableMetaTypes(db)
				: eaSelectableMetaTypes;
		// filter out non-selectable (e.g. package-owned elements, or a folder not having an
		// object_type) objects!
		Map<String, EAObjectType> eaObjectTypes = new HashMap<>(eaMetaTypesToProcess.size());
		// Meta types with no selectable object type are dropped here, except Parameter.
		for(String eaMetaType : eaMetaTypesToProcess) {
			EAObjectType eaSelectableObjectType = provider.getEASelectableObjectType(db, eaMetaType);
			// the parsed element has a meta type from {@link EAObjectType}
			// parameter can be owned by UML packages
			if(eaSelectableObjectType != null || "Parameter".equals(eaMetaType)) {
				// Parameter may be stored with a null value; null matches no EAObjectType constant
				// below, so such a meta type adds no entries in this query.
				eaObjectTypes.put(eaMetaType, eaSelectableObjectType);
			}
		}

		// fetch tagged values for all wanted ea object types
		Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap = new HashMap<>();
		List<EAElementInformation> result = new ArrayList<>();
		// One pass per object type, so each group's tagged values are read with a single query.
		// The result order follows the declaration order of EAObjectType.
		for(EAObjectType eaObjectType : EAObjectType.values()) {
			List<String> eaMetaTypes = new ArrayList<>();
			for(Entry<String, EAObjectType> entry : eaObjectTypes.entrySet()) {
				if(entry.getValue() == eaObjectType) {
					eaMetaTypes.add(entry.getKey());
				}
			}
			// are there meta types for this ea object type? -> fetch more specific data
			if(!eaMetaTypes.isEmpty()) {
				// Packages and operations ignore the meta type list and always report "Package"
				// and "Operation"; elements and attributes use the list.
				switch(eaObjectType) {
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
		}

		return result;
	}

	/**
	 * Reads all attributes without a type filter. Each row gives one entry per requested meta type
	 * whose qualified name resolves, so two meta types can yield two entries for one attribute id.
	 * Rows whose owner lies outside the hierarchy are skipped.
	 */
	private void addAttribute(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, List<String> eaMetaTypes,
			EAObjectType eaObjectType)
					throws SQLException {
		List<Map<String, Object>> attRows = db.select(new StringBuilder("t_attribute a ")
				.append(QueryHelper.getStereotypeLeftJoin("a"))
				.append("LEFT JOIN t_object o ON (a.Classifier=o.Object_ID)").toString(), (String)null,
					"a.ID", "a.Object_ID", "a.Name", "a.ea_guid", "x.Description", "a.Notes", "a.Style",
					"a.Type", "o.ea_guid");

		for(Map<String, Object> row : attRows) {
			String name = (String)row.get("a.Name");
			String typeName = (String)row.get("a.Type");
			String typeGuid = (String)row.get("o.ea_guid");

			Integer elementId = (Integer)row.get("a.Object_ID");
			Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);

			for(String eaMetaType : eaMetaTypes) {
				// The attribute's name segment has no guid, so listEqualsSpecialGuid matches it by
				// name alone.
				List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
						new EANameSegmentImpl(null, QueryHelper.checkName(eaMetaType, name)));
				if(qualifiedName != null) {
					Integer attributeId = (Integer)row.get("a.ID");
					String guid = (String)row.get("a.ea_guid");

					String notes = (String)row.get("a.Notes");
					String alias = (String)row.get("a.Style");
					List<String> stereotypes = QueryHelper.extractStereotypes((String)row.get("x.Description"));

					List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);

					// The tagged value map for this attribute id is set up through
					// initTaggedValuesMap. The fill call after the loop runs only once, so it sees
					// every map created here.
					result.add(new EAElementInformation(eaMetaType, guid, qualifiedName,
							packageQualifiedName, stereotypes,
							TaggedValueQuery.initTaggedValuesMap(attributeId, eaObjectType,
									idToTaggedValueMap), notes, alias, //
							null, null, null, null, null, null, null, // ignored EA archive properties
							eaObjectType, typeName, typeGuid, null, null));
				}
			}
		}

		// find tagged values for all attributes in one query
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
		TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, null);
	}

	/**
	 * One entry per operation whose owner resolves in the hierarchy; the meta type is always
	 * Operation.
	 */
	private void addOperation(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result,
			EAObjectType eaObjectType)
					throws SQLException {
		List<Map<String, Object>> opRows = db.select(new StringBuilder("t_operation o ")
				.append(QueryHelper.getStereotypeLeftJoin("o"))
				.append("LEFT JOIN t_object ob ON (o.Classifier=ob.Object_ID)").toString(), (String)null,
					"o.Object_ID", "o.OperationID", "o.Name", "o.ea_guid", "x.Description", "o.Notes",
					"o.Style", "o.Type", "ob.ea_guid");

		for(Map<String, Object> row : opRows) {
			String name = (String)row.get("o.Name");

			Integer elementId = (Integer)row.get("o.Object_ID");
			Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);

			List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId,
					new EANameSegmentImpl((String)row.get("o.ea_guid"), QueryHelper.checkName("Operation", name)));
			if(qualifiedName != null) {
				Integer operationId = (Integer)row.get("o.OperationID");
				String guid = (String)row.get("o.ea_guid");

				String typeGuid = (String)row.get("ob.ea_guid");
				String typeName = (String)row.get("o.Type");

				String notes = (String)row.get("o.Notes");
				String alias = (String)row.get("o.Style");
				List<String> stereotypes = QueryHelper
						.extractStereotypes((String)row.get("x.Description"));

				List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);

				result.add(new EAElementInformation(EA_META_TYPE_OPERATION, guid, qualifiedName, packageQualifiedName,
						stereotypes,
						TaggedValueQuery.initTaggedValuesMap(operationId, eaObjectType, idToTaggedValueMap),
						notes, alias, //
						null, null, null, null, null, null, null, // ignored EA archive properties
						eaObjectType, typeName, typeGuid, null, null));
			}
		}

		// find tagged values for all operations in one query
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
		TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, null);
	}

	private void addElement(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, List<String> eaMetaTypes,
			EAObjectType eaObjectType)
					throws SQLException {
		if(EAFactoryHelper.nullOrEmpty(eaMetaTypes)) {
			// no element meta types to process at all:
			return;
		}

		final String colObjectId = "o.Object_ID",
				colGuid = "o.ea_guid",
				colObjectType = "o.Object_Type",
				colAlias = "o.Alias",
				colAuthor = "o.Author",
				colVersion = "o.Version",
				colPhase = "o.Phase",
				colPdata1 = "o.PDATA1", // abused for state!
				colPdata2 = "o.PDATA2", // abused for priority
				colPdata3 = "o.PDATA3", // abused for difficulty
				colPdata5 = "o.PDATA5", // abused for keywords
				colNote = "o.Note",
				colClassifierGuid = "o.Classifier_guid";

		final String table = "t_object o";

		// filter by Object_Type
		IDatabaseAccess.Where where = new IDatabaseAccess.Where(new StringBuilder("o.Object_Type IN ('")
				.append(JoinStr.join("','", eaMetaTypes)).append("')").toString());

		// With meta types [Class, Trigger] the filter reads "o.Object_Type IN
		// ('Class','Trigger')". The same Where limits the tagged value query at the end.
		List<Map<String, Object>> opRows = db.select(table, where, colObjectId, colGuid, colNote,
				colAlias, colAuthor, colVersion, colPhase, colPdata2, colPdata3, colPdata5, colPdata1,
				colClassifierGuid, colObjectType);

		Map<String, Entry<String, String>> triggerKindAndEvents = new HashMap<>();
		// TODO: For a Trigger, get the Client (Trigger kind e.g. on decision node
		// outgoing control flow) and the Supplier (Signal which triggers)
		// TODO: where to retrieve the kind of the trigger (AnyReceiveEvent or
		// SignalEvent)? xref?
		// The client of the trigger and the triggered supplier are connected by a xref.
		// in the
		// description, the association ('Client=<guid>;Supplier=<guid>;Type=Trigger') is
		// given...
		if(eaMetaTypes.contains("Trigger")) {
			// map ea guid to kind and event?
			for(Map<String, Object> row : opRows) {
				// Only Trigger rows are seeded, each keyed by guid with a null value. Other
				// elements find no entry and pass null as triggerKindAndEvent.
				if("Trigger".equals(row.get(colObjectType))) {
					triggerKindAndEvents.put((String)row.get(colGuid), null);
				}
			}

			String additionalTable = table;
			// For tab "x" this yields "x.Client=o.ea_guid AND o.Object_Type='Trigger'", tying the
			// xref's client to a Trigger row of t_object o.
			Function<String, String> additionalWhere = tab -> String.format("%s.%s=%s AND %s='Trigger'", //
					tab, "Client", colGuid, colObjectType);

			XrefQuery.fillElementMap(db, triggerKindAndEvents, additionalTable, additionalWhere);
			// note: Self-referential relationships are not very feasible, because we will
			// have check the client's supplier's kind and simple comparing the id's is not
			// enough.
		}

		for(Map<String, Object> row : opRows) {
			Integer elementId = (Integer)row.get(colObjectId);

			Integer packageId = hierarchy.elementIdToPackageIdMap.get(elementId);
			List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, elementId);
			// Elements outside the package hierarchy resolve to null and are left out.
			if(qualifiedName != null) {
				String alias = (String)row.get(colAlias);
				String author = (String)row.get(colAuthor);
				String version = (String)row.get(colVersion);
				String phase = (String)row.get(colPhase);
				String priority = (String)row.get(colPdata2);
				String difficulty = (String)row.get(colPdata3);
				String keywords = (String)row.get(colPdata5);
				String status = (String)row.get(colPdata1);

				// The guid comes from the hierarchy, not from the queried o.ea_guid column. It
				// also keys the stereotype and trigger lookups.
				String elementGuid = hierarchy.elementIdToGuidMap.get(elementId);
				String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(elementGuid);
				List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);

				List<EANameSegment> packageQualifiedName = hierarchy.getQualifiedName(packageId, null);

				String notes = (String)row.get(colNote);

				// attributes commonly used by "special" element types
				String objectType = (String)row.get(colObjectType);

				String typeName = null;
				String typeGuid = null;
				String basePartOrPortGuid = null;
				// get supertype for port and part
				if("Port".equals(objectType) || "Part".equals(objectType)) {
					// For Port and Part, PDATA1 is read as the type guid and PDATA3 as the base
					// part or port guid. The status read above comes from the same PDATA1 value.
					typeGuid = (String)row.get(colPdata1);
					Integer typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
					typeName = hierarchy.elementIdToNameMap.get(typeId);
					basePartOrPortGuid = (String)row.get(colPdata3);
				} else {
					// for other types: use the classifier guid
					typeGuid = (String)row.get(colClassifierGuid);
					// Without a classifier guid, both type name and type guid stay null.
					if(typeGuid != null) {
						Integer typeId = hierarchy.elementGuidToIdMap.get(typeGuid);
						typeName = hierarchy.elementIdToNameMap.get(typeId);
					}
				}

				Map<String, EATaggedValue> taggedValues = TaggedValueQuery
						.initTaggedValuesMap(elementId, eaObjectType, idToTaggedValueMap);

				Entry<String, String> triggerKindAndEvent = triggerKindAndEvents.get(elementGuid);

				result.add(new EAElementInformation(objectType, elementGuid, qualifiedName, packageQualifiedName,
						stereotypes, taggedValues, notes, alias, // common properties
						author, version, phase, keywords, status, difficulty, priority, // ea archive properties
						eaObjectType, typeName, typeGuid, triggerKindAndEvent, //
						basePartOrPortGuid // ports
				// for future reference... other specific attributes:
				// requiredintf, providedintf (classid, direction?)
				));
			}
		}

		// find tagged values for all elements in one query
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
		// Tagged values use the same Object_Type filter as the element query.
		TaggedValueQuery.fillTaggedValueMaps(db, eaObjectType, taggedValueMaps, where);
	}

	/**
	 * Every package in the hierarchy with a resolvable qualified name is reported, and its own
	 * qualified name is also passed as its package qualified name. Packages with no matching
	 * t_object row keep null archive properties.
	 */
	private void addPackage(IDatabaseAccess db, PackageHierarchy hierarchy,
			Map<EAObjectType, Map<Integer, Map<String, EATaggedValue>>> idToTaggedValueMap,
			List<EAElementInformation> result, EAObjectType eaObjectType)
					throws SQLException {
		Map<Integer, Map<String, Object>> propertiesById = getPackagePropertiesById(db);
		for(Integer packageId : hierarchy.packageIdToGuidMap.keySet()) {
			List<EANameSegment> qualifiedName = hierarchy.getQualifiedName(packageId, null);
			if(qualifiedName != null) {
				String packageGuid = hierarchy.packageIdToGuidMap.get(packageId);
				String stereotypeProps = hierarchy.elementGuidToStereotypeProps.get(packageGuid);
				List<String> stereotypes = QueryHelper.extractStereotypes(stereotypeProps);

				Integer elementId = hierarchy.packageIdToElementIdMap.get(packageId);
				Map<String, Object> properties = propertiesById.get(packageId);
				String notes = properties == null ? null : (String)properties.get("Note");
				String alias = properties == null ? null : (String)properties.get("Alias");
				String author = properties == null ? null : (String)properties.get("Author");
				String version = properties == null ? null : (String)properties.get("Version");
				String phase = properties == null ? null : (String)properties.get("Phase");
				String priority = properties == null ? null : (String)properties.get("PDATA2");
				String difficulty = properties == null ? null : (String)properties.get("PDATA3");
				String keywords = properties == null ? null : (String)properties.get("PDATA5");
				// Packages take status from the Status column, while elements take it from PDATA1.
				String status = properties == null ? null : (String)properties.get("Status");

				// The tagged value map is keyed by the package's t_object id, matching the
				// element-type tag lookup below.
				result.add(new EAElementInformation(EA_META_TYPE_PACKAGE, packageGuid, qualifiedName,
						qualifiedName, stereotypes,
						TaggedValueQuery.initTaggedValuesMap(elementId, eaObjectType, idToTaggedValueMap),
						notes, alias, //
						author, version, phase, keywords, status, difficulty, priority, // ea archive properties
						eaObjectType, null, null, null, null));
			}
		}

		IDatabaseAccess.Where whereForTags = new IDatabaseAccess.Where(String.format("e.%s='%s'", "Object_Type",
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name()));
		// elements, because we don't store a guid in t_package, just in t_object...
		Map<Integer, Map<String, EATaggedValue>> taggedValueMaps = idToTaggedValueMap.get(eaObjectType);
		// The maps are stored under the package object type, but tags are read as element tags,
		// limited to t_object rows of type Package.
		TaggedValueQuery.fillTaggedValueMaps(db, EAObjectType.ELEMENT, taggedValueMaps, whereForTags);
	}

	/**
	 * Maps the t_package id, parsed from PDATA1 of each Package row in t_object, to that row's
	 * columns. A later row with the same id replaces an earlier one.
	 */
	private Map<Integer, Map<String, Object>> getPackagePropertiesById(IDatabaseAccess db)
			throws SQLException {
		String where = String.format("%s='%s'", "Object_Type",
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Package.name());
		List<Map<String, Object>> rows = db.select("t_object", where,
				"Note", "PDATA1", "Alias", "Author", "Version", "Phase", "PDATA2", //
				"PDATA3", "PDATA5", "Status", "Name", "Object_ID");
		Map<Integer, Map<String, Object>> result = new HashMap<>();
		for(Map<String, Object> row : rows) {
			String id = (String)row.get("PDATA1");
			try {
				// A null or non-numeric PDATA1 makes parseInt throw, which aborts the whole query
				// with a RuntimeException.
				int idAsInt = Integer.parseInt(id);
				result.put(idAsInt, row);
			} catch(NumberFormatException e) {
				throw new RuntimeException(
						String.format(
								"Inconsistent package '%s' (id=%d) found in t_object: "
										+ "PDATA1=%s; you could"
										+ " try to fix it with EA project integrity check",
								row.get("Name"), row.get("Object_ID"), id),
						e);
			}
		}
		return result;
	}
}
