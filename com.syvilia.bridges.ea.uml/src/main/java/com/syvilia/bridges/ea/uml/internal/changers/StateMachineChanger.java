/*
 * Writes edits made to UML state machine elements (pseudostates, transitions, regions, vertices
 * and triggers) into the EA database, mostly as rows of t_xref. Most public methods take the
 * EAFactoryContext, the changed element and the new value, and return a String result that carries
 * a message when the change is rejected; setRegionName reports its problems through
 * SaveErrorHandler instead. Element guids are looked up in the context, and region guids are
 * created and registered there when a partition entry is written. Trigger events are stored as a
 * RefGUID/RefName description on the trigger's t_xref row. When a referenced operation or signal
 * has no guid yet, an adapter repeats that write once the element is added to EA.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPseudostateAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.TriggerEventUtils;
import com.syvilia.bridges.ea.uml.internal.factories.create.StateMachineCreator;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.ChangeEvent;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.SignalEvent;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.TimeEvent;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.Vertex;

public class StateMachineChanger extends AbstractChanger {

	/**
	 * Rejects a non-PseudostateKind value with a message before any database work. It then maps
	 * the kind to an EA NType, writes it with setRegularValues, and keeps the ForkJoinKind xref
	 * and the element's Object_Type in step with that NType.
	 */
	public static String setPseudostateKind(final EAFactoryContext context, final Pseudostate element, final Object value) {
		if (value != null && !(value instanceof PseudostateKind)) {
			return new StringBuilder("Pseudostate kind value must be a PseudostateKind enum but is '").append(
					value.getClass().getSimpleName()).append("' for Pseudostate: ").append(element).toString();
		}

		final Integer nType = EAFactoryHelper.convertPseudostateKind((PseudostateKind) value);
		// NType values of 1 or below get the Synchronization object type and all others get
		// StateNode; the same threshold picks the ForkJoinKind branch below.
		final String objectType = nType.intValue() <= 1 ? IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization
				.name() : IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name();

		final Map<String, Object> update = new HashMap<String, Object>(2);
		update.put("NType", nType);
		final EAPseudostateAdapter adapter = EAPseudostateAdapter.adapt(element);
		final String guid = context.getGuidForElement(element);
		if (nType.intValue() <= 1) {
			// fork or join -> update ForkJoinKind
			final String kind = PseudostateKind.FORK_LITERAL == value ? "fork" : "join";
			performXrefPropertyUpdate(context, guid, "kind", "ForkJoinKind",
					kind, "CustomProperties", "element property");
		} else if (IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization.name()
				.equals(adapter.getObjectType())) {
			// internal type was forkOrJoin but selected new pseudostate type is no fork or join -> remove xref property
			performXrefPropertyUpdate(context, guid, "kind", "ForkJoinKind", null,
					"CustomProperties", "element property");
		}

		// Object_Type is only written when it differs from the adapter's cached type. The adapter
		// is updated as well, so the next change compares against the new type; for example, an
		// adapter holding Synchronization with a new NType above 1 gets Object_Type=StateNode.
		if (!objectType.equals(adapter.getObjectType())) {
			// update the objectType
			update.put("Object_Type", objectType);
			adapter.setObjectType(objectType);
		}

		return setRegularValues(context, element, update);
	}

	/**
	 * Ignores value and writes the transition's current kind name into the TransitionKind
	 * connector property, so the kind must already be set on the transition; always returns null.
	 */
	public static String setTransitionKind(final EAFactoryContext context, final Transition transition, final Object value) {
		final String guid = context.getGuidForElement(transition);
		performXrefPropertyUpdate(context, guid, "kind", "TransitionKind",
				transition.getKind().getName(), "CustomProperties", "connector property");
		return null;
	}

	/**
	 * Both transition ends are written through RelationshipChanger, using START for the source and
	 * END for the target.
	 */
	public static String setTransitionSource(final EAFactoryContext context, final Transition element, final Object value) {
		return RelationshipChanger.setEAConnectorEnd(context, element, UMLPackage.Literals.TRANSITION__SOURCE, value,
				RelationshipChanger.EAConnectorEnd.START);

	}

	public static String setTransitionTarget(final EAFactoryContext context, final Transition element, final Object value) {
		return RelationshipChanger.setEAConnectorEnd(context, element, UMLPackage.Literals.TRANSITION__TARGET, value,
				RelationshipChanger.EAConnectorEnd.END);
	}

	/**
	 * Rewrites this region's entry inside the parent's Partitions xref. Nothing is written when
	 * the parent has no guid, which is reported as a change issue, or when no Partitions row
	 * exists and the new name is empty.
	 */
	public static void setRegionName(final EAFactoryContext context, final Region element, final Object value) {
		// region name is part of xref property 'Partitions' of the parent
		// of this region. Format is:
		// @PAR;Name=<regionName>;Size=<some num>;GUID=<regionGUID>;@ENDPAR;
		final String parentGuid = context.getGuidForElement(element.eContainer());

		if (parentGuid == null) {
			final String msg = new StringBuilder("Failed to set region name to '").append(value).append(
					"' because parent does not have a guid: ").append(element.eContainer()).toString();
			SaveErrorHandler.reportChangeIssue(null, element, UMLPackage.Literals.NAMED_ELEMENT__NAME, true, msg, context);
			return;
		}

		try {
			final String where = String.format("%s='%s' AND %s='%s'", "Client", parentGuid,
					"Name", "Partitions");
			// Reads the parent's partitions string, or null when no Partitions row exists for that
			// parent yet.
			String partitions = (String) context.db.selectSingle("t_xref", where, "Description");
			// anonymous if null, or empty ("") name
			final String name = EAFactoryHelper.nullOrEmpty(value) ? "<anonymous>" : (String) value;
			// A missing row is only created for a non-empty name, and the new row holds just this
			// region's partition entry.
			if (partitions == null && !EAFactoryHelper.nullOrEmpty(value)) {
				// no partitions property found
				final String partition = createXrefPartitionAndRegister(context, element, name);
				performXrefInsert(context, "Partitions", "element property", partition, parentGuid, null, null);
				return;
			} else if (partitions != null) {
				final String guid = context.getGuidForElement(element);
				final Map<String, String> partitionsByGuid = StringExtractor.splitPartitionsByGuid(partitions);
				// Looks up this region's own entry by its guid; a region without a guid or without
				// an entry gets a new entry in the else branch.
				final String partition = partitionsByGuid.get(guid);
				String newPartitions;
				if (partition != null) {
					final String newPartition = StringExtractor.setPartitionName(partition, name);
					if (partition.equals(newPartition)) {
						// no update required, name did not really change
						return;
					}

					// The edited entry replaces the old entry's text within the whole partitions
					// string, and entries carrying other GUIDs are left as they are.
					newPartitions = partitions.replace(partition, newPartition);
				} else {
					final String newPartition = createXrefPartitionAndRegister(context, element, name);
					// A newly created entry is placed before the existing entries.
					newPartitions = new StringBuilder(newPartition).append(partitions).toString();
				}

				// update!
				context.db.update("t_xref", where,
						Collections.singletonMap("Description", newPartitions));
			}
		} catch (SQLException e) {
			// SQL failures are passed to handleSqlException with the region name and the parent
			// guid instead of being thrown to the caller.
			handleSqlException(e, new StringBuilder("SQL update t_xref partition '").append(value).append(
					"' for parent '").append(parentGuid).append("' failed: ").append(e.getMessage()).toString());
		}
	}

	private static String createXrefPartitionAndRegister(final EAFactoryContext context, final Region region,
			final String name) {
		final String regionGuid = InsertionMap.createNewGuid(region, context);
		// TODO provide proper UML size when 'deep' xrefs writer are implemented
		final String partition = String.format("@PAR;Name=%s;Size=%d;GUID=%s;@ENDPAR;", name, Integer.valueOf(50),
				regionGuid);
		context.addGuidElement(region, regionGuid);

		// Vertices that already have a guid get an OwningRegion property pointing to the new
		// region guid; vertices without a guid are skipped here.
		for (final Vertex vertex : region.getSubvertices()) {
			final String vertexGuid = context.getGuidForElement(vertex);
			if (vertexGuid != null) {
				// vertex already has a guid, so lets add the xref OwningRegion
				performXrefPropertyUpdate(context, vertexGuid, "OwningRegion",
						"String", regionGuid, "CustomProperties", "element property");
			}
		}

		return partition;
	}

	/**
	 * Runs the owning-region check for the vertex first. It then passes the container of the
	 * target region (a State or StateMachine), not the region itself, to
	 * ElementChanger.moveElement; any other container yields an error message.
	 */
	public static String moveVertex(final EAFactoryContext context, final Vertex toMove, final Region newParent) {
		final String guid = context.getGuidForElement(toMove);
		StateMachineCreator.checkOwningRegion(context, toMove, guid);

		final NamedElement stateOrStateMachine = (NamedElement) newParent.eContainer();

		if (!(stateOrStateMachine instanceof State) && !(stateOrStateMachine instanceof StateMachine)) {
			return String.format("%s '%s' is not contained in a state or state machine: %s", toMove.eClass().getName(),
					toMove.getName(), stateOrStateMachine);
		}

		return ElementChanger.moveElement(context, toMove, stateOrStateMachine);
	}

	/**
	 * Values that are not an Event, including null, are ignored, and null is returned.
	 */
	public static String setTriggerEvent(final EAFactoryContext context, final Trigger element, final Object value) {
		if (value instanceof Event) {
			final String triggerGuid = context.getGuidForElement(element);
			setTriggerEvent(context, (Event) value, element, triggerGuid);
		}
		return null;
	}

	/**
	 * Dispatches on the event's UML type. A null event does nothing, and an Event of any type
	 * other than the four handled ones raises InEANotSupportedException.
	 */
	public static void setTriggerEvent(final EAFactoryContext context, final Event event, final Trigger trigger,
			final String triggerGuid) {
		if (event instanceof SignalEvent) {
			setTriggerSignalEvent(context, (SignalEvent) event, trigger, triggerGuid);
		} else if (event instanceof CallEvent) {
			setTriggerCallEvent(context, (CallEvent) event, trigger, triggerGuid);
		} else if (event instanceof ChangeEvent) {
			setTriggerChangeEvent(context, (ChangeEvent) event, trigger, triggerGuid);
		} else if (event instanceof TimeEvent) {
			setTriggerTimeEvent(context, (TimeEvent) event, trigger, triggerGuid);
		} else if (event != null) {
			throw new InEANotSupportedException(new StringBuilder("Cannot add unsupported event: ").append(event)
					.toString());
		}
	}

	private static void setTriggerTimeEvent(final EAFactoryContext context, final TimeEvent event, final Trigger trigger,
			final String triggerGuid) {
		final ValueSpecification whenExpression = event.getWhen();
		final String when = whenExpression == null ? null : whenExpression.stringValue();
		// Nothing is written when the when expression is missing or its string value is null or
		// empty.
		if (!EAFactoryHelper.nullOrEmpty(when)) {
			// TimeEvent events do (in contrast to CallEvents) not have a guid, so we
			// need to create one here. Do not register the guid in context since we
			// don't need it for anything.
			final String dummyGuid = InsertionMap.createNewGuid(null, context);
			// Because a new guid is made on every call, each save writes a different RefGUID for
			// the same time event.
			final String description = createEventRefDescription(dummyGuid, when);
			updateOrInsertTriggerEvent(context, triggerGuid, description);

			TriggerEventUtils.setTriggerInEventAdapter(event, trigger);
		}
	}

	private static void setTriggerChangeEvent(final EAFactoryContext context, final ChangeEvent event,
			final Trigger trigger, final String triggerGuid) {
		final ValueSpecification changeExpression = event.getChangeExpression();
		final String change = changeExpression == null ? null : changeExpression.stringValue();
		// As with time events, an empty change expression writes nothing, and the RefGUID is a
		// fresh guid on each call.
		if (!EAFactoryHelper.nullOrEmpty(change)) {
			// ChangeEvents do (in contrast to CallEvents) not have a guid, so we need to
			// create one here. Do not register the guid in context since we do not need
			// it for anything.
			final String dummyGuid = InsertionMap.createNewGuid(null, context);
			final String description = createEventRefDescription(dummyGuid, change);
			updateOrInsertTriggerEvent(context, triggerGuid, description);

			TriggerEventUtils.setTriggerInEventAdapter(event, trigger);
		}
	}

	private static void setTriggerCallEvent(final EAFactoryContext context, final CallEvent event, final Trigger trigger,
			final String triggerGuid) {
		String opGuid;
		final Operation operation = event.getOperation();
		opGuid = operation == null ? null : context.getGuidForElement(operation);

		// An operation that has no guid and is not yet connected to EA gets an adapter that
		// repeats this method once the operation is added. A missing operation, or one that is
		// EA-connected but has no guid, writes nothing.
		if (opGuid == null && operation != null && !EAResourceUtils.isEAConnectedElement(operation)) {
			operation.eAdapters().add(new AddedToEAAdapter() {

				@Override
				protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer nID,
						final String guid) {
					// re-set the xref property since the guid of the
					// referenced operation was not available yet.
					setTriggerCallEvent(context, event, trigger, triggerGuid);
					return true;
				}
			});
		} else if (opGuid != null) {
			// The reference uses the operation's guid and name; for example, guid {op} and name
			// start give 'RefGUID={op};RefName=start;'.
			final String description = createEventRefDescription(opGuid, operation.getName());
			updateOrInsertTriggerEvent(context, triggerGuid, description);

			// The event adapter is told about the trigger only after the reference row has been
			// written.
			TriggerEventUtils.setTriggerInEventAdapter(event, trigger);
		}

	}

	private static void setTriggerSignalEvent(final EAFactoryContext context, final SignalEvent event,
			final Trigger trigger, final String triggerGuid) {
		final Signal signal = event.getSignal();
		final String signalGuid = signal == null ? null : context.getGuidForElement(signal);

		// Uses the same deferred write as for call events, keyed on the signal's guid.
		if (signalGuid == null && signal != null && !EAResourceUtils.isEAConnectedElement(signal)) {
			signal.eAdapters().add(new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer nID,
						final String guid) {
					// re-set the xref property since the guid of the referenced
					// signal was not available yet.
					setTriggerSignalEvent(context, event, trigger, triggerGuid);
					return true;
				}
			});
		} else if (signalGuid != null) {
			final String description = createEventRefDescription(signalGuid, signal.getName());
			updateOrInsertTriggerEvent(context, triggerGuid, description);

			TriggerEventUtils.setTriggerInEventAdapter(event, trigger);
		}
	}

	/**
	 * Updates the <code>Description</code> value of the t_xref entry whose <code>Client</code> is
	 * <code>client</code> and whose <code>Behavior</code> is <code>event</code>, or inserts a new one if none is found
	 */
	private static void updateOrInsertTriggerEvent(final EAFactoryContext context, final String client, final String descr) {
		// update existing values if possible
		final String where = String.format("%s='%s' AND %s='%s'", "Client", client,
				"Behavior", "event");
		final UpdateMap update = new UpdateMap("Description", descr);
		// The update runs first, and a new MOFProps row with Behavior event is inserted only when
		// no existing row matched, so repeated saves update the existing row instead of adding
		// another.
		final int updatedRows = performUpdate(context, "t_xref", where, update);
		if (updatedRows == 0) {
			// Create a new one
			performXrefInsert(context, "MOFProps", "element property", descr, client, null, "event");
		}
	}

	/**
	 * @return <code>RefGUID=[refClassifierGuid];RefName=[refName];</code>
	 */
	private static String createEventRefDescription(final String refClassifierGuid, final String refName) {
		return String.format("RefGUID=%s;RefName=%s;", refClassifierGuid, refName);
	}
}
