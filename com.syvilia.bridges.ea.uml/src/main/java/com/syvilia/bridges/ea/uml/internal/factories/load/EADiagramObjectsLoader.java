/*
 * Turns the objects placed on interaction diagrams into UML lifelines. loadDataFromDatabase
 * fetches one row per diagram object, and createModelFromData turns those rows into lifelines in
 * three steps. First, instances and classifiers become lifelines owned directly by their
 * interaction. Second, parts and ports are collected into a tree keyed by parent id. Third, the
 * tree is attached, with root parts going into the interaction and nested parts and ports going
 * into nested interactions reached through a PartDecomposition. The diagram-to-interaction map
 * must be set before loading, and the interactions map before model creation; every created
 * lifeline is also recorded in the instanceIdToLifelines output map.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Loads diagram objects and registers cross references that point to elements by id; those
 * references are resolved outside this class.
 */
class EADiagramObjectsLoader extends AbstractEALoaderWithHash {

	/**
	 * Result-row keys for t_object, aliased "o" in the query; they must match the strings passed
	 * as selected columns, because rows are read back by exactly these keys.
	 */
	private static final String COL_O_CLASSIFIER = "o.Classifier";
	private static final String COL_O_NAME = "o.Name";
	private static final String COL_O_NOTE = "o.Note";
	private static final String COL_O_OBJECT_ID = "o.Object_ID";
	private static final String COL_O_OBJECT_TYPE = "o.Object_Type";
	private static final String COL_O_PARENTID = "o.ParentID";
	private static final String COL_O_PDATA1 = "o.PDATA1";

	/**
	 * Result-row keys for t_diagramobjects, aliased "do"; Sequence gives an object's drawing order
	 * on its diagram.
	 */
	private static final String COL_DO_DIAGRAM_ID = "do.Diagram_ID";
	private static final String COL_DO_SEQUENCE = "do.Sequence";

	/** input */
	private Map<Integer, Integer> interactionDiagramIdToInteractionId;
	/**
	 * Interactions keyed by the id stored as values in interactionDiagramIdToInteractionId; rows
	 * whose diagram resolves to no entry here are skipped.
	 */
	private Map<Integer, Interaction> interactions;

	/** output */
	private final Map<Integer, List<Lifeline>> instanceIdToLifelines = new HashMap<>();

	/**
	 * Both input maps are left unset here and must be supplied through the setters before the
	 * loader runs.
	 */
	EADiagramObjectsLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences);
	}

	/**
	 * Must be set before createModelFromData runs, because createDiagramObjects reads it before
	 * any other step.
	 */
	void setInteractions(Map<Integer, Interaction> interactions) {
		this.interactions = interactions;
	}

	/**
	 * Must be set before loading; its keys select which diagrams are queried, and its values
	 * resolve each row to an interaction.
	 */
	void setInteractionDiagramIdToInteractionId(Map<Integer, Integer> interactionDiagramIdToInteractionId) {
		this.interactionDiagramIdToInteractionId = interactionDiagramIdToInteractionId;
	}

	/**
	 * Maps each object id to every lifeline created for it; it is a list because the same object
	 * can appear on several interaction diagrams.
	 */
	Map<Integer, List<Lifeline>> getInstanceIdToLifelines() {
		return instanceIdToLifelines;
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		// This check sits outside the try, so a missing map raises the exception to the caller
		// instead of being reported as a load issue.
		if (interactionDiagramIdToInteractionId == null) {
			throw new IllegalStateException("Interaction diagram id map must be set first!");
		}
		// Any other failure is reported and yields no rows, so model creation then simply has
		// nothing to do.
		try {
			return loadDiagramObjectData();

		} catch (Exception e) {
			e.printStackTrace();
			final String msg= "Loading diagram objects aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context );
			return Collections.emptyList();
		}
	}

	/**
	 * The query joins objects to their diagram placements and keeps only rows on interaction
	 * diagrams. Example: diagram ids {5, 7} fill the %%s placeholder (left as %s by String.format)
	 * to give "do.Diagram_ID IN (5,7)".
	 */
	private List<Map<String, Object>> loadDiagramObjectData() throws SQLException {
		if (!getExtensionManager().isSupportInteraction()) {
			return Collections.emptyList();
		}
		// An empty key set would produce an empty IN list, so the query is skipped entirely.
		Set<Integer> interactionDiagramIds = interactionDiagramIdToInteractionId.keySet();
		if (interactionDiagramIds.isEmpty()) {
			return Collections.emptyList();
		}
		// Sequence and Note objects never become lifelines, so they are excluded in SQL; the
		// quoting yields "NOT o.Object_Type IN ('Sequence','Note')".
		final String[] irrelevantDiagramObjectTypes = new String[] { IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence.name(), IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Note.name() };
		final String tables= String.format("%s AS o,%s AS do", "t_object", "t_diagramobjects");
		final IDatabaseAccess.Where where = new IDatabaseAccess.Where(
				String.format("do.%s IN (%%s) AND o.%s=do.%s AND NOT o.%s IN ('%s')",
						"Diagram_ID",
						"Object_ID",
						"Object_ID",
						"Object_Type",
						JoinStr.join("','", irrelevantDiagramObjectTypes)
						),
				interactionDiagramIds,
				",");
		// The selection includes both Diagram_ID, which later resolves the interaction, and
		// Sequence, which is needed for client-side sorting.
		final String[] columns = { COL_O_OBJECT_TYPE, COL_O_PARENTID, COL_O_OBJECT_ID, COL_O_PDATA1, COL_O_NOTE, COL_O_NAME, COL_O_CLASSIFIER,
				COL_DO_DIAGRAM_ID, COL_DO_SEQUENCE };
		/*
		 * Rows are ordered by object type and then by their sequence on the diagram.
		 */
		final String[] orderColumns = { COL_O_OBJECT_TYPE, COL_DO_SEQUENCE };
		try {
		    return context.db.selectOrdered(tables, where.toString(), orderColumns, columns);
		} catch (SQLException e) {
            // Only the too-complex error gets a fallback; it repeats the query without ORDER BY
            // and reproduces the ordering in memory.
            if (context.db.isSqlExceptionTooComplexQuery(e)) {
                /* caught: "java.sql.SQLException: Die Abfrage ist zu komplex." (query too complex)
                 * Workaround: perform ordering in the client
                 */
                List<Map<String, Object>> rows = context.db.select(tables, where, columns);
                if (rows.size() > 1) {
                    // The comparator orders by object type first and then by diagram sequence. For
                    // example, rows (Part, 3), (Class, 9) and (Part, 1) sort to (Class, 9), (Part,
                    // 1), (Part, 3).
                    rows.sort((row1, row2) -> {
                        String type1 = (String) row1.get(COL_O_OBJECT_TYPE);
                        String type2 = (String) row2.get(COL_O_OBJECT_TYPE);
                        // When either type is null, or the types are equal, the comparison falls
                        // through to the sequence.
                        if (type1 != null && type2 != null && !type1.equals(type2)) {
                            return type1.compareTo(type2);
                        }
                        Integer sequence1 = (Integer) row1.get(COL_DO_SEQUENCE);
                        Integer sequence2 = (Integer) row2.get(COL_DO_SEQUENCE);
                        if (sequence1 != null && sequence2 != null) {
                            return sequence1.compareTo(sequence2);
                        }
                        // A row missing a sequence is treated as equal to the other row, which
                        // leaves its place to the list's sort.
                        return 0; // ignore
                    });
                }
                return rows;
            } else {
                throw e;
            }
        }
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		// As with loading, any failure is reported instead of propagated, so a partly built model
		// may remain.
		try {
			createDiagramObjects(data);

		} catch (Exception e) {
			e.printStackTrace();
			final String msg= "Loading diagram objects aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context );
		}
	}

	private void createDiagramObjects(List<Map<String, Object>> data) throws SQLException {
		// The interaction support check is repeated here because model creation can run
		// independently of the query.
		if (interactions.isEmpty() || !getExtensionManager().isSupportInteraction()) {
			return;
		}

		Map<Integer, Lifeline> partOrPortIdToLifeline = new HashMap<>();
		Map<Integer, String> partIdToName = new HashMap<>();
		Map<Integer, Interaction> partIdToInteraction = new HashMap<>();
		Map<Integer, List<Integer>> parentIdToPartOrPortIds = new HashMap<>();

		// Creating all lifelines first is required because the root and nested steps below need
		// the complete part, port and parent maps.
		createLifelines(data, partOrPortIdToLifeline, parentIdToPartOrPortIds, partIdToInteraction, partIdToName);
		// Roots must be attached to their interactions before the nesting step, because
		// decomposition reads each parent lifeline's owning interaction.
		Set<Integer> rootPartIds = getRootPartIds(partIdToName.keySet(), parentIdToPartOrPortIds);
		addRootLifelines(rootPartIds, partOrPortIdToLifeline, partIdToInteraction);
		addNestedLifelines(rootPartIds, parentIdToPartOrPortIds, partOrPortIdToLifeline, partIdToName);
	}

	/**
	 * Instance and classifier lifelines are added to their interaction immediately. Parts and
	 * ports are only mapped here and are attached later by addRootLifelines or addNestedLifelines.
	 */
	public void createLifelines(List<Map<String, Object>> rows, Map<Integer, Lifeline> partOrPortIdToLifeline,
			Map<Integer, List<Integer>> parentIdToPartOrPortIds, Map<Integer, Interaction> partIdToInteraction,
			Map<Integer, String> partIdToName) {

		for (Map<String, Object> row : rows) {
			String type = (String) row.get(COL_O_OBJECT_TYPE);
			String name = (String) row.get(COL_O_NAME);
			String note = UMLCommentHelper.eaNoteToUmlCommentText((String) row.get(COL_O_NOTE), true);
			Integer objectId = (Integer) row.get(COL_O_OBJECT_ID);
			Integer parentId = (Integer) row.get(COL_O_PARENTID);
			Integer diagramId = (Integer) row.get(COL_DO_DIAGRAM_ID);

			// The row's diagram id resolves to an interaction id and then to the interaction; a
			// miss at either lookup skips the row.
			Integer interactionId = interactionDiagramIdToInteractionId.get(diagramId);
			Interaction interaction = interactions.get(interactionId);
			if (interaction == null) {
				continue;
			}

			// A part's lifeline gets a represents reference to the part's own element, and it is
			// recorded in all four maps so the tree can be built.
			if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Part.name().equals(type)) {
				// Case 1/3: Part found in composite structure diagram

				// Get name from part type (PData1)
				String partTypeGuid = (String) row.get(COL_O_PDATA1);
				String partName = getPartName(name, partTypeGuid);

				Lifeline lifeline = createLifeline(partName, note, objectId, objectId);
				partOrPortIdToLifeline.put(objectId, lifeline);
				partIdToName.put(objectId, partName);
				partIdToInteraction.put(objectId, interaction);
				// Build connection for nested parts (relation stored in 'parent_id')
				MapUtils.addToListMap(parentIdToPartOrPortIds, parentId, Collections.singletonList(objectId));

			} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MessageEndpoint.name().equals(type)) {
				// Case -/3: Part found in sequence diagram (not relevant for EA model)

			} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name().equals(type)) {
				// Case 2/3: Port found in composite structure diagram

				Lifeline lifeline = createLifeline(name, note, objectId, objectId);
				// Ports are not recorded in partIdToName, so they never count as parents or roots
				// and are attached only beneath their parent part.
				partOrPortIdToLifeline.put(objectId, lifeline);
				// Build connection (relation stored in 'parent_id')
				MapUtils.addToListMap(parentIdToPartOrPortIds, parentId, Collections.singletonList(objectId));
			} else {
				// Case 3/3: instance or classifier found in sequence diagram
				EObject object = context.getElementForId(objectId);
				// Instance lifelines get no represents reference; instead, a property typed by the
				// instance's classifier is added to the interaction.
				if (object instanceof InstanceSpecification) {

					Integer instanceTypeId = (Integer) row.get(COL_O_CLASSIFIER);
					String name2 = getInstanceName((InstanceSpecification) object, instanceTypeId);

					// Without a valid classifier id there is no type for the property, so the
					// lifeline is not created and the issue is reported against the interaction.
					if (IDs.isValidId(instanceTypeId)) {
						Lifeline lifeline = createLifeline(name2, note, null, objectId);
						interaction.getLifelines().add(lifeline);
						// connect interaction and existing type
						addXref(EAElementLoader.addInteractionPropertyForLifeline(interaction, lifeline, instanceTypeId));
						// make life cycle of existing lifeline implicit
						EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(interaction);
						adapter.addExistingLifeline(lifeline, objectId, EAExtendedInteractionAdapter.EALifelineKind.IMPLICIT_INSTANCE,(InstanceSpecification) object);
					} else {
						String objType = (String) row.get(COL_O_OBJECT_TYPE);
						final String msg = new StringBuilder("Failed to load lifeline '")
								.append(name2)
								.append("' because it is represented by some '")
								.append(objType)
								.append("' which is missing cross-reference to a type.")
								.toString();
						LoadErrorHandler.reportLoadIssue(null, interaction, null, true, msg, context);
					}

				} else if (object instanceof Classifier) {
					// Here the object id is itself the type, so the classifier lifeline uses the
					// row's name and passes objectId as the property type.
					Lifeline lifeline = createLifeline(name, note, null, objectId);
					interaction.getLifelines().add(lifeline);
					// connect interaction and existing type
					addXref(EAElementLoader.addInteractionPropertyForLifeline(interaction, lifeline, objectId));
					// make life cycle of existing lifeline implicit
					EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(interaction);
					adapter.addExistingLifeline(lifeline, objectId, EAExtendedInteractionAdapter.EALifelineKind.IMPLICIT_CLASSIFIER);
				} else {
					if (EABridgeActivator.DEBUG_MODE) {
						System.out.println("EADiagramObjectsLoader.createLifelines() to be implemented for: " + type);
					}
				}
			}
		}
	}

	/**
	 * Adds each root part's lifeline to the interaction of the diagram it was found on and marks
	 * it as an implicit part.
	 */
	private void addRootLifelines(Set<Integer> rootPartIds, Map<Integer, Lifeline> partIdToLifeline,
			Map<Integer, Interaction> partIdToInteraction) {

		for (Integer rootPartId : rootPartIds) {
			Lifeline partLifeline = partIdToLifeline.get(rootPartId);
			Interaction interaction = partIdToInteraction.get(rootPartId);
			// Every id in partIdToName also has a lifeline, so this check only guards against ids
			// passed in from elsewhere.
			if (partLifeline != null) {
				interaction.getLifelines().add(partLifeline);
				// make life cycle of existing part lifeline implicit
				EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(interaction);
				adapter.addExistingLifeline(partLifeline, rootPartId, EAExtendedInteractionAdapter.EALifelineKind.IMPLICIT_PART);
			}
		}
	}

	/**
	 * A part is a root unless its parent id is itself a loaded part. Example: parts 10 and 11 with
	 * 11's parent being 10 give the roots {10}; a part whose parent is 0 or a class stays a root.
	 */
	private Set<Integer> getRootPartIds(Set<Integer> allPartIds, Map<Integer, List<Integer>> parentIdToPartOrPortIds) {
		HashSet<Integer> rootPartIds = new HashSet<>(allPartIds);
		for (Integer parentId : parentIdToPartOrPortIds.keySet()) {
			if (allPartIds.contains(parentId)) { // nested part or port
				List<Integer> nestedPartOrPortIds = parentIdToPartOrPortIds.get(parentId);
				rootPartIds.removeAll(nestedPartOrPortIds);
			}
		}
		return rootPartIds;
	}

	/**
	 * Walks the part tree one level per call. Each parent with children gets a nested interaction
	 * and a decomposition, its children move into that interaction, and the child parts form the
	 * next level.
	 */
	private void addNestedLifelines(Set<Integer> parentPartIds, Map<Integer, List<Integer>> parentIdToPartOrPortIds,
			Map<Integer, Lifeline> partOrPortIdToLifeline, Map<Integer, String> partIdToName) {

		Set<Integer> nestedPartIds = new HashSet<>(); // temporary to recur for nested parts
		// Parts without children need no decomposition and are skipped.
		for (Integer partId : parentPartIds) {
			List<Integer> nestedPartOrPortIds = parentIdToPartOrPortIds.get(partId);
			if (nestedPartOrPortIds == null || nestedPartOrPortIds.isEmpty()) {
				continue;
			}
			Lifeline partLifeline = partOrPortIdToLifeline.get(partId);
			String partName = partIdToName.get(partId);
			// The parent's lifeline must already be owned by an interaction, either as a root or
			// from the previous level, because the new interaction and decomposition are placed
			// there.
			Interaction partInteraction = createPartDecompositionWithNestedInteraction(partLifeline, partName);
			PartDecomposition partDecomposition = partLifeline.getDecomposedAs();
			// make life cycle of existing part lifeline implicit
			EAExtendedInteractionAdapter adapter = EAExtendedInteractionAdapter.getInteractionAdapter(partLifeline);

			// Only parts are collected for the next level; ports are leaves.
			for (Integer nestedPartOrPortId : nestedPartOrPortIds) {
				if (partIdToName.keySet().contains(nestedPartOrPortId)) {
					nestedPartIds.add(nestedPartOrPortId);
				}
				Lifeline nestedPartOrPortLifeline = partOrPortIdToLifeline.get(nestedPartOrPortId);
				if (nestedPartOrPortLifeline != null) {
					// Adding the child to the nested interaction, and linking it to the parent's
					// decomposition through coveredBys, ties each nested lifeline to the part it
					// belongs to.
					partInteraction.getLifelines().add(nestedPartOrPortLifeline);
					nestedPartOrPortLifeline.getCoveredBys().add(partDecomposition);
					// Port versus part is decided from the element loaded for the id, not from the
					// row type.
					EAExtendedInteractionAdapter.EALifelineKind kind = context.getElementForId(nestedPartOrPortId) instanceof Port
							? EAExtendedInteractionAdapter.EALifelineKind.IMPLICIT_PORT
							: EAExtendedInteractionAdapter.EALifelineKind.IMPLICIT_PART;
					adapter.addExistingLifeline(nestedPartOrPortLifeline, nestedPartOrPortId, kind);
				}
			}
		}
		// Recursion stops once a level has no nested parts.
		if (!nestedPartIds.isEmpty()) {
			addNestedLifelines(nestedPartIds, parentIdToPartOrPortIds, partOrPortIdToLifeline, partIdToName);
		}
	}

	/**
	 * The instance's own name wins; otherwise its classifier's name is used with a lowercase first
	 * letter, for example "Sensor" becomes "sensor". Null is returned when neither name is
	 * available.
	 */
	private String getInstanceName(InstanceSpecification instance, Integer instanceTypeId) {
		String instanceName = instance.getName();
		if (!EAFactoryHelper.nullOrEmpty(instanceName)) {
			return instance.getName();
		} else {
			EObject instanceType = context.getElementForId(instanceTypeId);
			if (instanceType instanceof NamedElement) {
				return EAFactoryHelper.toFirstLower(((NamedElement) instanceType).getName());
			}
		}
		return null;
	}

	/**
	 * This mirrors getInstanceName, but the type is found by the GUID stored in PDATA1, and an
	 * empty type name also yields null.
	 */
	private String getPartName(String name, String partTypeGuid) {
		if (!EAFactoryHelper.nullOrEmpty(name)) {
			return name;
		}
		EObject partType = context.getElementForGuid(partTypeGuid);
		if (partType instanceof NamedElement) {
			String partTypeName = ((NamedElement) partType).getName();
			if (!EAFactoryHelper.nullOrEmpty(partTypeName)) {
				return EAFactoryHelper.toFirstLower(partTypeName);
			}
		}
		return null;
	}

	/**
	 * Creates the nested interaction as an owned behavior of the parent lifeline's interaction,
	 * and a decomposition fragment in that same interaction that refers to it.
	 */
	private Interaction createPartDecompositionWithNestedInteraction(Lifeline partLifeline, String partName) {
		if (partLifeline == null) {
			return null;
		}
		// create nested interaction
		Interaction interaction = UMLFactory.eINSTANCE.createInteraction();
		partLifeline.getInteraction().getOwnedBehaviors().add(interaction); // add to owning interaction
		interaction.setName(partName);

		// create part decomposition
		PartDecomposition newPartDecomposition = UMLFactory.eINSTANCE.createPartDecomposition();
		// Setting decomposedAs here is what lets addNestedLifelines read the decomposition back
		// from the lifeline.
		partLifeline.setDecomposedAs(newPartDecomposition);
		newPartDecomposition.setRefersTo(interaction);
		partLifeline.getInteraction().getFragments().add(newPartDecomposition);
		newPartDecomposition.setName(partLifeline.getName());
		return interaction;
	}

	/**
	 * representsXrefId, when present, becomes a deferred represents reference to an element id;
	 * eaConnectableId indexes the lifeline in the output map.
	 */
	private Lifeline createLifeline(String name, String note, Integer representsXrefId, Integer eaConnectableId) {
		Lifeline it = initNamedElement(
				UMLFactory.eINSTANCE.createLifeline(),
				name,
				null,
				note,
				true);

		if (representsXrefId != null) {
			addXref(new CrossReference(
					it,
					UMLPackage.Literals.LIFELINE__REPRESENTS,
					EAObjectType.ELEMENT,
					representsXrefId));
		}
		// Every caller in this class passes the object id here, so each created lifeline is listed
		// under its object.
		if (eaConnectableId != null) {
			MapUtils.addToListMap(instanceIdToLifelines, eaConnectableId, 3, it);
		}
		return it;
	}
}
