/*
 * Finds the sequence diagrams owned by the given interactions and links each one to its
 * interaction. loadDataFromDatabase queries t_diagram for sequence diagrams whose ParentID is
 * among interactionIds and records each diagram id with its parent id in a map that
 * getInteractionDiagramIdToInteractionId hands out. createModelFromData then adds each diagram id
 * to the adapter of the interaction found for its ParentID. setInteractionIds must be called
 * before loading and setInteractions before model creation, and failures are reported as load
 * issues rather than thrown.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IDiagramRow;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Interaction;

/* package */ class EADiagramLoader extends AbstractEALoaderWithHash implements IDiagramRow {

	private List<Integer> interactionIds;
	/**
	 * Filled during loading, including parents absent from interactions; the getter returns this
	 * map itself.
	 */
	private final Map<Integer, Integer> interactionDiagramIdToInteractionId = new HashMap<>();
	private Map<Integer, Interaction> interactions;

	EADiagramLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences);
	}

	void setInteractionIds(List<Integer> interactionIds) {
		this.interactionIds = interactionIds;
	}

	void setInteractions(Map<Integer, Interaction> interactions) {
		this.interactions = interactions;
	}

	Map<Integer, Integer> getInteractionDiagramIdToInteractionId() {
		return interactionDiagramIdToInteractionId;
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		try {
			List<Map<String, Object>> data = loadDiagramData();

			// map diagram ids to the ids of their owning interactions
			for (Map<String, Object> row : data) {
				Integer diagramId = (Integer) row.get("Diagram_ID");
				Integer parentId = (Integer) row.get("ParentID");
				// A repeated diagram id keeps the last parent read.
				interactionDiagramIdToInteractionId.put(diagramId, parentId);
			}
			return data;
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is printed and reported, and loading goes on with no
			// rows.
			e.printStackTrace();
			String msg = "Loading diagram object data from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true,
					"Loading diagram object data from database aborted due to an unexpected exception!", context);
		}
		return Collections.emptyList();
	}

	private List<Map<String, Object>> loadDiagramData() throws SQLException {
		// With no interaction ids, or with interaction support off, no query runs, which also
		// avoids an empty IN list.
		if (!interactionIds.isEmpty() && getExtensionManager().isSupportInteraction()) {
			// The doubled %% survives String.format as a %s placeholder, giving
			// Diagram_Type='Sequence' AND ParentID IN (%s), which Where receives with the ids and
			// the comma separator.
			IDatabaseAccess.Where where = new IDatabaseAccess.Where(String.format("%s='%s' AND %s IN (%%s)", //$NON-NLS-1$
					"Diagram_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence.name(), "ParentID"),
					interactionIds, ","); //$NON-NLS-1$
			String[] columns = { "Diagram_ID", "ParentID" };

			return context.db.select("t_diagram", where, columns);
		}
		return Collections.emptyList();
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			for (Map<String, Object> row : data) {
				Integer diagramId = (Integer) row.get("Diagram_ID");
				Integer parentId = (Integer) row.get("ParentID");
				// A diagram whose parent is not in the given interactions is skipped.
				Interaction interaction = interactions.get(parentId);
				if (interaction != null) {
					// The cast assumes an interaction's adapter is the extended interaction
					// adapter.
					EAExtendedInteractionAdapter adapter = (EAExtendedInteractionAdapter) EAAdapterImpl
							.adapt(interaction);

					// register the sequence diagram at the interaction adapter
					adapter.addInteractionDiagramId(diagramId);
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining rows, while diagrams already registered stay
			// registered.
			e.printStackTrace();
			String msg = "Processing diagram objects aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true,
					"Processing diagram objects aborted due to an unexpected exception!", context);
		}
	}
}
