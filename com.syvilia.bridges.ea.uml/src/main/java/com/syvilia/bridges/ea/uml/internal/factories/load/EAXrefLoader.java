/*
 * Reads the t_xref table and turns its rows into stereotype applications and additional properties
 * on model elements already registered in the context by GUID. Callers inject the known GUIDs,
 * fork/join kinds, port-to-interface data and profiles before loading; the two loading phases
 * check only the GUID set and the port map. While the rows are filtered, fork/join kinds and
 * transition triggers are recorded as side effects. The remaining rows are split: plain properties
 * go straight to EAXrefPropertiesLoader, and stereotype rows go afterwards to
 * EAXrefStereotypesLoader, which applies them all at the end.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.rows.IXrefRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

class EAXrefLoader extends AbstractEALoaderWithHash implements IXrefRow {

	/**
	 * IDs of all elements that were loaded so far and still exist
	 */
	private Set<String> allGuids;
	
	/**
	 * Data about the kinds of fork and join nodes.
	 */
	private Map<String, IObjectRow.EAForkAndJoinKind> forkAndJoinGuidToKind;
		
	/**
	 * IDs (=keys) of transitions that have a trigger stored in t_xref.
	 * The values are the descriptions of these triggers.
	 */
	private final Map<String, String> transitionTriggers = new LinkedHashMap<>();

	/**
	 * Data about which ports have a single provided interface.
	 */
	private Map<Integer, Map.Entry<Integer, Boolean>> portIdToSingleProvidedInterfaceIdMap;

	/**
	 * Profiles that are available for stereotype applications.
	 */
	private Collection<Profile> definedProfiles;

	/**
	 * Collected stereotype applications
	 */
	private final Map<Element, List<EAXrefStereotypeApplication>> stereotypeApplications = new LinkedHashMap<>();

	/**
	 * Handles stereotype applications
	 */
	private final EAXrefStereotypesLoader xrefStereotypesLoader;

	/**
	 * Handles regular properties (which are completely stored in t_xref)
	 */
	private final EAXrefPropertiesLoader xrefPropertiesLoader;

	/**
	 * The stereotypeApplications map is handed to the stereotypes loader, which fills it, so
	 * getStereotypeApplications returns the same collected entries. The cross references go both
	 * to the superclass and to the properties loader.
	 */
	EAXrefLoader(EAFactoryContext context, List<CrossReference> crossReferences, EAStereotypesLoader stereotypesLoader) {
		super(context, crossReferences);
		xrefStereotypesLoader = new EAXrefStereotypesLoader(context, stereotypeApplications, stereotypesLoader);
		xrefPropertiesLoader = new EAXrefPropertiesLoader(context, crossReferences);
	}

	void setAllGuids(Set<String> allGuids) {
		this.allGuids = allGuids;
	}
	
	void setForkAndJoinGuidToKind(Map<String, IObjectRow.EAForkAndJoinKind> forkAndJoinGuidToKind) {
		this.forkAndJoinGuidToKind = forkAndJoinGuidToKind;
	}
	
	/**
	 * Returns the live map, which is only filled while loadXrefData runs, so read it after
	 * loading.
	 */
	Map<String, String> getTransitionTriggers() {
		return transitionTriggers;
	}
	
	void setPortIdToSingleProvidedInterfaceIdMap(Map<Integer, Map.Entry<Integer, Boolean>> portIdToSingleProvidedInterfaceIdMap) {
		this.portIdToSingleProvidedInterfaceIdMap = portIdToSingleProvidedInterfaceIdMap;
	}
	
	void setDefinedProfiles(Collection<Profile> definedProfiles) {
		this.definedProfiles = definedProfiles;
	}

	Map<Element, List<EAXrefStereotypeApplication>> getStereotypeApplications() {
		return stereotypeApplications;
	}

	void unloadUnusedProfileResources() {
		xrefStereotypesLoader.unloadUnusedProfileResources();
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		if (allGuids == null) {
			throw new IllegalStateException("Guids must be set before!");
		}

		// Any exception is reported through LoadErrorHandler and turns into an empty list, so the
		// model-creation phase simply receives no rows.
		try {
			return loadXrefData();
		} catch (Exception e) { // NOSONAR
			e.printStackTrace(); // NOSONAR
			String msg = "Loadubg stereotypes and additional properties from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}

		return Collections.emptyList();
	}

	protected List<Map<String, Object>> loadXrefData() throws SQLException {
		// With no known GUIDs every row would be removed by the filter below anyway, so the query
		// is skipped.
		if (allGuids.isEmpty()) {
			return Collections.emptyList();
		}

		String[] order = { "Name DESC", "Type DESC" };
		List<Map<String, Object>> rows = context.db.selectOrdered("t_xref", null, order, TABLE_COLUMNS);

		// A row survives only if its Client GUID is known. A trigger row (MOFProps, Behavior
		// "trigger", Type "connector property") is recorded and dropped even for a known GUID. A
		// CustomProperties row for a fork/join node updates the kind and is still kept if its GUID
		// is known.
		rows.removeIf(row -> {

			String guid = (String) row.get("Client");
			String xrefName = (String) row.get("Name");

			if ("CustomProperties".equals(xrefName)) {
				if (forkAndJoinGuidToKind.containsKey(guid)) {
					setActivityForAndJoinKind(guid, (String) row.get("Description"));
				}
			} else if ("MOFProps".equals(xrefName)) {
				if ("trigger".equals(row.get("Behavior")) && "connector property".equals(row.get("Type"))) {
					// If several trigger rows share a Client, the last one in query order
					// overwrites the earlier ones.
					transitionTriggers.put((String) row.get("Client"), (String) row.get("Description"));
					return true;
				}
			}

			return !allGuids.contains(guid); // remove XReference if its GUID is invalid
		});

		return rows;
	}

	/**
	 * The description is parsed into key/value pairs. Only a non-empty "kind" value changes
	 * anything, and it mutates the map's existing entry in place, so the injecting caller sees the
	 * new kind.
	 */
	private void setActivityForAndJoinKind(String guid, String description) {
		Map<String, String> properties = StringExtractor.extractProperties(description);
		String kind = properties.get("kind");
		if (!EAFactoryHelper.nullOrEmpty(kind)) {
			forkAndJoinGuidToKind.get(guid).setKind(kind);
		}
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		// The port map is forwarded to the properties loader on every call, so it must be injected
		// before this phase.
		if (portIdToSingleProvidedInterfaceIdMap == null) {
			throw new IllegalStateException("Port it to provided interface map must be set before!");
		}
		xrefPropertiesLoader.setPortIdToSingleProvidedInterfaceIdMap(portIdToSingleProvidedInterfaceIdMap);

		try {
			processProperties(data);
		} catch (Exception e) { // NOSONAR
			e.printStackTrace(); // NOSONAR
			String msg = "Creating stereotypes and additional properties aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}

	private void processProperties(List<Map<String, Object>> data) throws SQLException {
		xrefStereotypesLoader.setDefinedProfiles(definedProfiles);

		// Stereotype rows are deferred until every property row has been processed, so properties
		// are created before any stereotype is prepared.
		List<Map<String, Object>> stAppRows = new ArrayList<>();
		for (Map<String, Object> row : data) {

			String guid = (String) row.get("Client");
			EObject element = context.getElementForGuid(guid);
			// Rows whose GUID maps to no element, or to a non-primary GUID of a property or
			// interface, are skipped without a report.
			if (element == null || isRedundantGuid(guid, element)) {
				continue;
			}

			if ("Stereotypes".equals(row.get("Name"))) {
				stAppRows.add(row);
				continue;
			}

			// A failing property row is reported with its XrefID, and the loop continues with the
			// next row.
			try {
				xrefPropertiesLoader.createProperty(row, element);
			} catch (Exception e) {
				String msg = "Failed to load property with XrefID = " + row.get("XrefID") + " from " + "t_xref";
				LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			}
		}

		for (Map<String, Object> row : stAppRows) {

			String guid = (String) row.get("Client");
			// The element is never null here, because the first loop only collects rows whose
			// element was found. It may still be an EObject that is not a UML Element.
			EObject element = context.getElementForGuid(guid);
			try {
				if (element instanceof Element) {
					xrefStereotypesLoader.prepareStereotypeApplications((Element) element, row);
				} else {
					String msg = "Cannot apply stereotype to non-Element (" + element.eClass() + "): " + row;
					LoadErrorHandler.reportLoadIssue(null, element, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, true, msg, context);
				}
			} catch (Exception e) {
				String msg = "Failed to load stereotype with XrefID = " + row.get("XrefID") + " from " + "t_xref";
				LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			}
		}
		
		// Runs once, after all rows are prepared, so every collected application is applied
		// together.
		xrefStereotypesLoader.applyStereotypes();
	}
	
	/**
	 * Properties and interfaces may be referenced by more than one GUID; a row is redundant if its GUID
	 * differs from the primary GUID assigned to the element.
	 */
	private boolean isRedundantGuid(String guid, EObject element) {
		// Only properties and interfaces can carry several GUIDs; any other element type is never
		// treated as redundant.
		if (!(element instanceof Property || element instanceof Interface)) {
			return false;
		}

		String primaryGuid = context.getGuidForElement(element);
		return !guid.equals(primaryGuid);
	}
}
