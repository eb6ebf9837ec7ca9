package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.factories.create.AbstractCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Creates associations between InstanceSpecifications and their slot values.
 *
 * <p>Slot values are stored as RunStates of the InstanceSpecification, except
 * InstanceValues which are stored as connectors in the t_connector table
 * pointing to the referenced InstanceSpecifications.</p>
 */
public class SlotChanger extends AbstractCreator implements IConnectorRow {

	/**
	 * Context data key for the map from InstanceSpecification to its pending slot save errors.
	 */
	private static final String DATA_SLOT_ERRORS = "slotErrors";

	/**
	 * Entry point for the slots-creator.
	 *
	 * @param context
	 * 		the current EAFactoryContext.
	 * @param parent
	 * 		InstanceSpecification with the slots to create
	 * 		(previously created, but maybe changed)
	 */
	public static void updateSlots(EAFactoryContext context, InstanceSpecification parent) {
		Map<InstanceSpecification, List<ErrorHandler.EAUmlModelError>> errors =
				(Map<InstanceSpecification, List<ErrorHandler.EAUmlModelError>>) context.getData(DATA_SLOT_ERRORS);
		boolean newErrorAdded = false;

		// contains all features with a run state - used to detect error cases
		Set<String> featuresWithRunStates = new HashSet<>();
		// size won't be larger than slots
		List<String> runStates = new ArrayList<>(parent.getSlots().size());
		// StructuralFeature name --> List of InstanceValues
		Map<String, List<InstanceValue>> refTargets = new HashMap<>();

		// parse slots and sort into RunStates and InstanceValue-connectors
		for (Slot slot : parent.getSlots()) {
			final StructuralFeature feature = slot.getDefiningFeature();

			// Slots without a defining feature or without values yield no RunState and no target,
			// so their existing connector rows end up being deleted.
			if (feature != null && !slot.getValues().isEmpty()) {
				for (ValueSpecification valueSpec : slot.getValues()) {
					String name = feature.getName();

					if (valueSpec instanceof InstanceValue) {
						// InstanceValues without an instance are dropped, which also leads to
						// their existing connector rows being deleted.
						if (((InstanceValue)valueSpec).getInstance() != null) {
							MapUtils.addToListMap( refTargets, name, (InstanceValue) valueSpec);
						}
					}

					// only one RunState per feature
					else if (featuresWithRunStates.add(name)) {
						runStates.add(createRunStateForValue(slot.getOwnedComments(), valueSpec, name));
					}

					// error occurred: a feature has more than one value that is not an
					// InstanceValue, which cannot be stored as RunState.
					else {
						String msg = "Failed to save slot '" + feature + "' because more than 1 value is set";

						// create save error
						final ErrorHandler.EAUmlModelError error = SaveErrorHandler.reportSaveIssue(
								null, parent, UMLPackage.Literals.INSTANCE_SPECIFICATION__SLOT, false, msg, context);

						// add error to context
						if (error != null) {
							// The error map is created only when it is first needed. It is kept in
							// the context across calls and keyed by InstanceSpecification.
							if (errors == null) {
								errors = new HashMap<>();
								context.addData(DATA_SLOT_ERRORS, errors);
							}

							MapUtils.addToListMap(errors, parent, error);
							newErrorAdded = true;
						}
					}
				}
			}

			context.getAdapterFactory().adapt(slot); // for edit requests from slots in EA
		}

		final Integer parentId = context.getIdForElement(parent);

		// update RunStates comment (using values found in slots)
		updateRunStates(context, parentId, runStates);

		// update / add / delete connectors to other instances
		createOrUpdateSlotAssociations(context, parentId, refTargets);

		// no new errors: recall previous save errors of this InstanceSpecification
		if (!newErrorAdded && !EAFactoryHelper.nullOrEmpty(errors)) {
			// Removing the entry means this parent's earlier errors are recalled only once. When a
			// new error was added, the old ones are kept along with it.
			SaveErrorHandler.recallIssues(context, errors.remove(parent));
		}
	}

	/**
	 * Update the RunStates of the element with the given ID (completely replace).
	 *
	 * @param context
	 * 		the current EAFactoryContext.
	 * @param parentId
	 * 		the InstanceSpecification's EA ID.
	 * @param runStates
	 * 		the RunStates to set.
	 */
	private static void updateRunStates(EAFactoryContext context, Integer parentId, List<String> runStates) {
		String where = "Object_ID=" + parentId;
		UpdateMap updateMap = new UpdateMap(EAObjectType.ELEMENT);

		// RunState is fully replaced, so values of removed slots disappear from it.
		updateMap.putString("RunState", JoinStr.join(null, runStates));
		performUpdate(context, "t_object", where, updateMap);
	}

	/**
	 * Creates the RunState entry for a single slot value in the format of t_object::RunState.
	 */
	private static String createRunStateForValue(List<Comment> slotComments, ValueSpecification valueSpec, String name) {
		String value = valueSpec.stringValue();
		String operator = "=";
		// Only the first owned comment of the slot is stored.
		String note = slotComments.isEmpty() ? null : slotComments.get(0).getBody();
		// Feature "speed", value "5", comment "fast" gives
		// "@VAR;Variable=speed;Value=5;Note=fast;Op==;@ENDVAR;". Without a comment the Note part
		// is left out.
		return String.format("@VAR;Variable=%s;Value=%s;%sOp=%s;@ENDVAR;", name, value,
				EAFactoryHelper.nullOrEmpty(note) ? "" : "Note=" + note + ";", operator);
	}

	/**
	 * Read all associations/aggregations of the InstanceSpecification to others
	 * and update / add / delete the connectors.
	 *
	 * @param context
	 * 		the current EAFactoryContext.
	 * @param sourceId
	 * 		the InstanceSpecifications's EA ID
	 * @param featureToTargets
	 * 		map with StructuralFeature names and a list of InstanceValues
	 * 		to associate with - there are similar records in EA DB which have to be
	 * 		re-used, deleted or updated.
	 */
	private static void createOrUpdateSlotAssociations(
			EAFactoryContext context, Integer sourceId, Map<String, List<InstanceValue>> featureToTargets) {

		try {
			Map<String, List<Map<String, Object>>> featureToRows = getAllInstanceTargets(context, sourceId);

			/* rows (DB records) to update */
			// key maps to 2 entries: feature-Name and InstanceValue to compare with,
			// the key of the map is the t_connector row to update.
			Map<Map<String, Object>, Map.Entry<String, InstanceValue>> rowsToUpdate =
					collectRowsToUpdate(context, featureToTargets, featureToRows);

			/* rows to delete: contains the rest of unmatched rows */
			Map<String, List<Map<String, Object>>> rowsToDelete = featureToRows;

			/* targets to add: model elements to add rows */
			Map<String, List<InstanceValue>> targetsToAdd = featureToTargets;

			// DO update-delete-insert operations
			updateMatchedRows(context, sourceId, rowsToUpdate);
			// Must run after collectRowsToUpdate, which has removed every matched row from
			// featureToRows; anything still there has no model counterpart.
			deleteUnmatchedRows(context, rowsToDelete);
			// featureToTargets now holds only InstanceValues that matched no row.
			addUnmatchedTargets(context, sourceId, targetsToAdd);
		}

		catch (SQLException e) {
			// Operations that completed before the failure are not rolled back here.
			handleSqlException(e, "SQL operation in t_connector failed: " + e.getMessage());
		}
	}

	/**
	 * Update matched rows with possibly new target, feature and note
	 */
	private static void updateMatchedRows(EAFactoryContext context, Integer sourceId,
			Map<Map<String, Object>, Map.Entry<String, InstanceValue>> rowsToUpdate) {

		for (Map<String, Object> row : rowsToUpdate.keySet()) {
			Map.Entry<String, InstanceValue> featureAndInstanceValue = rowsToUpdate.get(row);
			InstanceValue instanceValue = featureAndInstanceValue.getValue();
			InstanceSpecification target = instanceValue.getInstance();
			Integer targetId = context.getIdForElement(target);

			if (IDs.isValidId(targetId)) {
				String feature = featureAndInstanceValue.getKey();
				String note = getComment(instanceValue);
				// Rows where the parent is the end object are read and written through the Source*
				// columns, because the parent's role lies on that end.
				boolean reverse = !sourceId.equals(row.get("Start_Object_ID"));
				String dbFeature = (String) row.get(reverse ? "SourceRole" : "DestRole");
				Integer dbTargetId = (Integer) row.get(reverse ? "Start_Object_ID" : "End_Object_ID");
				String dbNote = (String) row.get(reverse ? "SourceRoleNote" : "DestRoleNote");

				// put all changed values into update-map, skip update if nothing changed
				UpdateMap map = new UpdateMap(EAObjectType.CONNECTOR);

				if (!feature.equals(dbFeature))
					map.putString(reverse ? "SourceRole" : "DestRole", feature);

				if (!targetId.equals(dbTargetId))
					map.putInteger(reverse ? "Start_Object_ID" : "End_Object_ID", targetId);

				if (!Objects.equals(note, dbNote))
					map.putString(reverse ? "SourceRoleNote" : "DestRoleNote", note);

				// No UPDATE is issued when feature, target and note already match the row.
				if (!map.map().isEmpty()) {
					performUpdate(context, "t_connector", "Connector_ID=" + row.get("Connector_ID"), map);
				}
			}

			// if the target is not yet added to EA, we add an AddToEAAdapter for this
			// InstanceSpecification so we will be notified as soon as possible.
			else if (target != null) {
				// The target has no EA ID yet. The connector is written once the adapter re-runs
				// updateSlots after the target is added.
				reUpdateIdTargetIsAdded(context, sourceId, target);
			}
		}
	}

	/**
	 * Add rows for unmatched targets
	 *
	 * @param targetsToAdd
	 * 		feature names mapped to InstanceValues which have no existing connector rows.
	 */
	private static void addUnmatchedTargets(
			EAFactoryContext context, Integer sourceId, Map<String, List<InstanceValue>> targetsToAdd) {

		for (String feature : targetsToAdd.keySet()) {
			for (InstanceValue instanceValue : targetsToAdd.get(feature)) {
				InstanceSpecification target = instanceValue.getInstance();
				Integer targetId = target == null ? null : context.getIdForElement(target);

				if (IDs.isValidId(targetId)) {
					InsertionMap map = new InsertionMap(EAObjectType.CONNECTOR, instanceValue, context);

					map.putString("Direction", "Source -> Destination");
					map.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Association.name());
					map.putInteger("Start_Object_ID", sourceId);
					map.putInteger("End_Object_ID", targetId);
					map.putString("DestRole", feature);
					map.putBoolean("SourceIsNavigable", false);
					map.putBoolean("DestIsNavigable", true);
					map.putInteger("SourceIsAggregate", EAFactoryHelper.convertAggregationKind(AggregationKind.NONE_LITERAL));
					map.putInteger("DestIsAggregate", EAFactoryHelper.convertAggregationKind(AggregationKind.NONE_LITERAL));
					map.putString("SourceAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
					map.putString("DestAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));

					// the comment of the slot owning the InstanceValue is stored
					// as role note at the destination end
					String note = getComment(instanceValue);
					if (!EAFactoryHelper.nullOrEmpty(note)) {
						map.putString("DestRoleNote", note);
					}

					// Registering the new connector lets the next updateSlots call find it through
					// getIdForConnector and update it instead of inserting a duplicate.
					IDs ids = performInsert(context, map);
					context.addConnector(instanceValue, ids.id, ids.guid);
				}

				else if (target != null) {
					reUpdateIdTargetIsAdded(context, sourceId, target);
				}
			}
		}
	}

	/**
	 * Update the InstanceSpecification's slots when the target is added to EA
	 *
	 * @param parentId
	 * 		EA-ID of the source / parent
	 * @param target
	 * 		InstanceSpecification not yet added.
	 */
	private static void reUpdateIdTargetIsAdded(EAFactoryContext context, Integer parentId, InstanceSpecification target) {
		target.eAdapters().add(new AddedToEAAdapter() {
			@Override
			protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
				// The parent is looked up again by its ID when the notification arrives.
				InstanceSpecification parent = (InstanceSpecification) context.getElementForId(parentId);
				updateSlots(context, parent);
				return true;
			}
		});
	}

	/**
	 * All DB rows remaining in rowsToDelete are deleted and their connectors
	 * are removed from the context.
	 */
	private static void deleteUnmatchedRows(
			EAFactoryContext context, Map<String, List<Map<String, Object>>> rowsToDelete)
					throws SQLException {

		List<Integer> idsToDelete = new LinkedList<>();

		for (List<Map<String, Object>> rows : rowsToDelete.values()) {
			for (Map<String, Object> row : rows) {
				Integer connectorId = (Integer)row.get("Connector_ID");
				idsToDelete.add(connectorId);

				// The connector element is removed from the context so that its ID no longer
				// resolves to it.
				EObject existingConnector = context.getConnectorForId(connectorId);
				context.remove(existingConnector);
			}
		}

		if (!idsToDelete.isEmpty()) {
			// All unmatched connectors are deleted in one statement. It is skipped when there are
			// none, because an empty IN list is not valid SQL.
			context.db.delete("t_connector", new IDatabaseAccess.Where("Connector_ID IN (%s)", idsToDelete, ","));
		}
	}

	/**
	 * Match targets in the model with targets in the database.
	 * Rows which have a corresponding model element (InstanceValue) in the given
	 * featureToTargets map are returned together with feature and InstanceValue, and
	 * are removed from both featureToRows and featureToTargets. The remaining entries
	 * are the rows to delete and the targets to add.
	 */
	private static Map<Map<String, Object>, Map.Entry<String, InstanceValue>> collectRowsToUpdate(
			EAFactoryContext context, Map<String, List<InstanceValue>> featureToTargets,
			Map<String, List<Map<String, Object>>> featureToRows) {

		Map<Map<String, Object>, Map.Entry<String, InstanceValue>> result = new HashMap<>();

		for (String feature : featureToTargets.keySet()) {
			List<InstanceValue> modelTargets = featureToTargets.get(feature);

			if (!EAFactoryHelper.nullOrEmpty(modelTargets)) {
				Iterator<InstanceValue> modelTargetIter = modelTargets.iterator();

				while (modelTargetIter.hasNext()) {
					InstanceValue modelTarget = modelTargetIter.next();
					Integer instanceValueId = context.getIdForConnector(modelTarget);

					// InstanceValues with no registered connector ID are left in featureToTargets
					// and are inserted as new rows.
					if (IDs.isValidId(instanceValueId)) {
						// Matched rows are searched in every feature's list, not only the current
						// one, so a connector whose role name changed in the model is updated in
						// place instead of being deleted and inserted again.
						found: {
							for (List<Map<String, Object>> dbTargets : featureToRows.values()) {
								Iterator<Map<String, Object>> dbTargetIter = dbTargets.iterator();

								while (dbTargetIter.hasNext()) {
									Map<String, Object> dbTarget = dbTargetIter.next();

									if (instanceValueId.equals(dbTarget.get("Connector_ID"))) {
										result.put(dbTarget, new AbstractMap.SimpleImmutableEntry<>(feature, modelTarget));

										// remove objects which were already linked to that feature
										modelTargetIter.remove();
										// Removing the matched pair from both collections is what
										// turns the leftovers into the delete set and the insert
										// set used by the caller.
										dbTargetIter.remove();
										break found;
									}
								}
							}

							// no connector row found for the instance value
							System.err.println("SlotChanger.collectRowsToUpdate() orphaned instance value detected: "
									+ UMLUtil.getQualifiedText(modelTarget));
						}
					}
				}
			}
		}

		return result;
	}
	/**
	 * Read all connectors of type Association or Aggregation with a Start_Object_ID OR
	 * End_Object_ID equal to the sourceId from database, grouped by feature name.
	 */
	private static Map<String, List<Map<String, Object>>> getAllInstanceTargets(
			EAFactoryContext context, Integer sourceId) throws SQLException {

		// With sourceId 42 this yields "Connector_Type IN ('Association','Aggregation') AND
		// (Start_Object_ID=42 OR End_Object_ID=42)".
		final String whereAll = String.format("%s IN ('%s','%s') AND (%s=%d OR %s=%d)",
				"Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Association.name(),
				IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Aggregation.name(),
				"Start_Object_ID", sourceId, "End_Object_ID", sourceId);

		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		List<Map<String, Object>> rows = context.db.select("t_connector", whereAll,
				new String[]{"Connector_ID", "ea_guid", "Start_Object_ID", "End_Object_ID", "SourceRole", "DestRole",
						"SourceRoleNote", "DestRoleNote"});

		for (Map<String, Object> row : rows) {
			// Same orientation rule as in updateMatchedRows: if the parent is the end object, the
			// feature name is in SourceRole.
			boolean isReverse = !sourceId.equals(row.get("Start_Object_ID"));
			String featureName = (String) row.get(isReverse ? "SourceRole" : "DestRole");

			// Rows without a role name on the parent's side are never grouped, so they are neither
			// updated nor deleted here.
			if (EAFactoryHelper.nullOrEmpty(featureName)) {
				continue;
			}

			List<Map<String, Object>> targets = result.get(featureName);

			if (targets == null) {
				targets = new LinkedList<>();
				result.put(featureName, targets);
			}

			targets.add(row);
		}

		return result;
	}

	/**
	 * Get the comment of the slot owning the InstanceValue
	 */
	private static String getComment(final InstanceValue instanceValue) {
		// The owner is the Slot, so every InstanceValue of one slot shares the same note.
		List<Comment> slotComments = instanceValue.getOwner().getOwnedComments();
		String note = slotComments.isEmpty() ? null : slotComments.get(0).getBody();
		return note;
	}

}
