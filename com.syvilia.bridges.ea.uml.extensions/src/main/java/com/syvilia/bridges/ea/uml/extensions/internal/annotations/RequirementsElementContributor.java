/*
 * Loads requirements that model elements realize or own and attaches them as EMF annotations on
 * those elements or on their features. load turns elements into database ids, and
 * loadRequirementForElements then runs two queries through the context, which also serves as the
 * database access. The first query reads requirements stored with the element itself; the second
 * follows realization connectors to requirement objects. Both results fill one map from target
 * object to requirement list, and each entry then becomes one annotation. computeDataHash runs the
 * same two queries so a change in either result changes the hash.
 */
package com.syvilia.bridges.ea.uml.extensions.internal.annotations;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.IEARequirements;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class RequirementsElementContributor extends AbstractAnnotationElementContributor implements IEARequirements {

	@Override
	public String getCategoryLabel() {
		return "Loading EA Requirements (readonly)";
	}
	
	@Override
	public String getLabel() {
		return "EAnnotations on classifiers, attributes, and operations that realize EA requirements";
	}

	@Override
	public String getDescription() {
		return "Unlike UML, EA supports Requirements as first-class artifacts. Requirements\n"+
			   "that are realized by UML model elements may be loaded as EMF annotations.";
	}
	
	@Override
	public boolean isDefaultEnabled() {
		return true;
	}

	@Override
	public IElementContributor.ElementContribution registerForType() {
		return new IElementContributor.ElementContribution(UMLPackage.Literals.CLASSIFIER, 5);
	}

	@Override
	protected String getAnnotationSourceUri() {
		return "http://com.syvilia.bridges.ea.uml/requirement";
	}
	
	/**
	 * Returns 0 both when no element ids are given and when a query fails, so a failed read hashes
	 * the same as no data. Otherwise the result is the XOR of the hash codes of the two row lists.
	 */
	@Override
	public int computeDataHash(Set<Integer> excludedPackageIds,
			Set<String> guids, List<Integer> packageIds,
			List<Integer> elementIds, List<Integer> attributeIds,
			List<Integer> operationIds, List<Integer> connectorIds,
			IDatabaseAccess db) 
	{
		if(elementIds==null || elementIds.isEmpty()) {
			return 0;
		}
		try {
			return	runQueryInternalRequirements(db,elementIds).hashCode() ^ 
					runQueryExternalRequirements(db,elementIds).hashCode();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Annotations are created as a side effect, so the returned list is always empty. Each element
	 * is cast to Element, and elements without an id are skipped; if none remain, no query runs.
	 */
	@Override
	public List<IElementContributor.EAElement> load(List<EObject> elements, IContext context) {
		List<Integer> elementIDs = new ArrayList<>(elements.size());
		for (EObject element : elements) {
			Integer id = context.getIdForElement((Element)element);
			if(id!=null) {
				elementIDs.add(id);
			}
		}
		if(!elementIDs.isEmpty()) {
			loadRequirementForElements(elementIDs, context);
		}
		return Collections.emptyList();
	}

	/**
	 * The internal pass must run first because it creates the map that the external pass then adds
	 * to. One object can therefore collect requirements from both sources.
	 */
	protected void loadRequirementForElements(List<Integer> elementIDs,
			IContext context) 
	{
		Map<EObject,List<EARequirement>> requirements = collectInternalRequirements(elementIDs, context);
		collectExternalRequirements(elementIDs, context, requirements);
		for (EObject element : requirements.keySet()) {
			List<EARequirement> reqs = requirements.get(element);
			createAnnotations(element,reqs);
		}
	}

	private void createAnnotations(EObject element,	List<EARequirement> requirements) {
		for (EARequirement requirement : requirements) {
			// Each whitespace character becomes one underscore, so "Login  check" gives
			// "Requirement_Login__check".
			String sourcePostfix = "Requirement_"+requirement.name.replaceAll("\\s", "_");
			// Details are passed as alternating key and value arguments. "internal" is "true" for
			// rows read from t_objectrequires and "false" for requirements reached through a
			// realization.
			createEAnnotation(
					null,
					(EModelElement)element,
					sourcePostfix,
					"name", requirement.name,
					"text", requirement.text,
					"type", requirement.type,
					"status", requirement.status,
					"stability", requirement.stability,
					"difficulty", requirement.difficulty,
					"priority", requirement.priority,
					"last update", requirement.lastUpdate,
					"keywords", requirement.keywords,
					"internal", requirement.internal);
		}
	}
	
	/**
	 * Rows from t_objectrequires have no keywords, so keywords is an empty string. A null
	 * LastUpdate becomes "". On SQLException the stack trace is printed and the rows gathered so
	 * far are returned.
	 */
	private Map<EObject,List<EARequirement>> collectInternalRequirements(List<Integer> ids, IContext context) {
		Map<EObject,List<EARequirement>> requirements = new HashMap<>();
		try {
			List<Map<String,Object>> rows = runQueryInternalRequirements(context, ids);
			for (Map<String, Object> row : rows) {
				String name = (String)row.get("Requirement");
				String notes = (String)row.get("Notes");
				String type = (String)row.get("ReqType");
				String status = (String)row.get("Status");
				String stability = (String)row.get("Stability");
				String difficulty = (String)row.get("Difficulty");
				String priority = (String)row.get("Priority");
				Object lastUpdate = row.get("LastUpdate");
				EARequirement req = new EARequirement(name,notes,type,status,stability,difficulty,priority,
						lastUpdate==null?"":lastUpdate.toString(),"","true");
				Integer id = (Integer)row.get("Object_ID");
				EObject element = context.getElementForId(id);
				MapUtils.addToListMap(requirements, element, req);
			}
			return requirements;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return requirements;
	}

	/**
	 * An empty or null id list returns an empty list without touching the database.
	 */
	private List<Map<String, Object>> runQueryInternalRequirements(IDatabaseAccess db, List<Integer> ids)
			throws SQLException 
	{
		if(ids==null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return db.select(
				"t_objectrequires", 
				new IDatabaseAccess.Where("Object_ID IN (%s)",ids,","),
				IObjectrequiresRow.TABLE_COLUMNS);
	}

	/**
	 * Adds to the map built by the internal pass and stops at the first SQLException, keeping any
	 * entries already added.
	 */
	private void collectExternalRequirements(List<Integer> ids, IContext context, Map<EObject, List<EARequirement>> requirements) {
		try {
			List<Map<String, Object>> rows = runQueryExternalRequirements(context, ids);
			for (Map<String, Object> row : rows) {
				String name = (String)row.get("name");
				String notes = (String)row.get("notes");
				String status = (String)row.get("status");
				String stability = (String)row.get("stability");
				String difficulty = (String)row.get("difficulty");
				String priority = (String)row.get("prio");
				String type = (String)row.get("stereotype");
				String keywords = (String)row.get("keywords");
				Object lastUpdate = row.get("updated");
				EARequirement req = new EARequirement(name,notes,type,status,stability,
						difficulty,priority,lastUpdate==null?"":lastUpdate.toString(),keywords,"false");
				Integer id = (Integer)row.get("Obj_ID");
				EObject element = context.getElementForId(id);
				
				// attach to the linked feature if it belongs to the realizing element
				String featureGuid = StringExtractor.extractLinkFeatureGuids((String)row.get("style"))[0];
				// Only the first GUID extracted from the connector's StyleEx value is used, and a
				// null GUID means there is no feature to look up.
				EObject feature = (featureGuid==null)?null:context.getObjectForGuid(featureGuid);
				// The feature wins only if its direct container is the realizing element. If class
				// C realizes a requirement through one of its own operations, the annotation goes
				// on that operation. If the GUID names a feature of another class, the annotation
				// goes on C.
				if(feature!=null && feature.eContainer()==element) {
					MapUtils.addToListMap(requirements, feature, req);
				} else {
					MapUtils.addToListMap(requirements, element, req);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private List<Map<String, Object>> runQueryExternalRequirements(IDatabaseAccess db, List<Integer> ids)
			throws SQLException 
	{
		if(ids==null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		final String[] columns = new String[]{
				"o.name as name",
				"o.Note as notes",
				"o.Stereotype as stereotype",
				"o.ModifiedDate as updated",
				"o.PDATA1 as status",
				"o.PDATA3 as difficulty",
				"o.PDATA2 as prio",
				"o.PDATA5 as keywords",
				"p.VALUE as stability",
				"c.Start_Object_ID as Obj_ID",
				"c.StyleEx as style",
		};
		// Keeps only Realisation connectors that start at one of the given elements, so the
		// realized requirement is at the connector's end.
		IDatabaseAccess.Where where = new IDatabaseAccess.Where("c.Connector_Type = 'Realisation' AND c.Start_Object_ID IN (%s)",ids,",");
		// The inner join keeps only end objects of type Requirement. The left join adds the
		// Stability property if one exists, so a requirement without it still yields a row with a
		// null stability.
		String tables = "(" +
									"(t_connector c " +
									"INNER JOIN t_object o ON (c.End_Object_ID = o.Object_ID AND o.Object_Type = 'Requirement'))" +
									" " +
									"LEFT JOIN t_objectproperties p ON (c.End_Object_ID = p.Object_ID AND p.Property = 'Stability')" +
								")";
		return db.select(tables, where,columns);
	}
	
	
	/**
	 * Holds one requirement's values as strings for the annotation. The internal field holds the
	 * text "true" or "false".
	 */
	private class EARequirement {
		final String name, text, type, status, stability, difficulty,priority, lastUpdate, keywords;
		final String internal;

		EARequirement(String name, String text, String type, String status,
				String stability, String difficulty, String priority, String lastUpdate, String keywords, String internal) {
			this.name = name;
			this.text = text;
			this.type = type;
			this.status = status;
			this.stability = stability;
			this.difficulty = difficulty;
			this.priority = priority;
			this.lastUpdate = lastUpdate;
			this.keywords = keywords;
			this.internal = internal;
		}
		
	}


}
