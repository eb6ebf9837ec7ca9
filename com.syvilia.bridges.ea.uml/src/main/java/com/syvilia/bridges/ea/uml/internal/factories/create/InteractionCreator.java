/*
 * Writes UML interactions, explicit lifelines, gates and messages into EA repository tables
 * through the context's database, and keeps the context's element and connector maps and the
 * cached adapters in step with the new rows. insertInteraction creates the interaction element
 * and, when interaction support is enabled, a sequence diagram whose id is recorded on the
 * interaction's adapter. Lifelines and gates are then inserted as elements and placed on the first
 * of those diagrams, so the interaction must be inserted before its children. Messages become
 * connector rows whose ends come from a caller-supplied lifeline-to-id map or from gate ids
 * registered in the context. Each message row also carries its message sort, return value,
 * constraint StyleEx string and signature tag.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedMessageAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAMessageAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.AbstractChanger;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DurationConstraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interval;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.TimeConstraint;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.VisibilityKind;

public class InteractionCreator extends AbstractCreator {

	/**
	 * Returns the ids of the new interaction element, or IDs.EMPTY when the parent is itself an
	 * interaction. The element row is written even when interaction support is disabled; only the
	 * diagram depends on that flag.
	 */
	public static IDs insertInteraction(EAFactoryContext context,
			Interaction interaction, EObject parent) {
		// Returning early means no row, no diagram and no adapter change for an interaction nested
		// in another interaction.
		if (parent instanceof Interaction) { // cannot add nested child to EA
												// elements/diagrams
			return IDs.EMPTY;
		}

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT,
				interaction, context);
		// Object_Type is put before the generic named-element insert, so the row is stored as an
		// Interaction element.
		insertion
				.putString(
						"Object_Type",
						IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Interaction
								.name());

		// The resulting id and guid are reused below as the target of the specification link and
		// as the owner of the diagram.
		IDs interactionIds = ElementCreator.insertNamedElement(context,
				interaction, parent, insertion);

		// set behavior property of interaction
		BehavioralFeature spec = interaction.getSpecification();
		if (spec != null) {
			String guid = context.getGuidForElement(spec);
			// A null guid means the specification has no EA row known to the context, and the link
			// is skipped without any report.
			if (guid != null) {
				performXrefInsert(context, "MOFProps", "element property",
						guid, interactionIds.guid, null, "specification"); // reverse
																			// reference
				UpdateMap userData = new UpdateMap("Behaviour", interactionIds.guid);
				// Also writes the interaction guid into the Behaviour column of the operation row
				// whose ea_guid matches; the guid is concatenated straight into the where clause.
				performUpdate(context, "t_operation", "ea_guid='" + guid
						+ "'", userData);
			}
		}

		// create static interaction diagram
		EAExtendedInteractionAdapter adapter = (EAExtendedInteractionAdapter) context
				.getAdapterFactory().adapt(interaction);

		// reportError is false here, so with support disabled the interaction silently gets no
		// diagram and no adapter entries.
		if (isInteractionsSupport(context, false, null)) {
			// The diagram goes into the nearest package of the parent; the cast requires the
			// parent to be a UML Element.
			Integer packageId = context.getIdForPackage(((Element) parent)
					.getNearestPackage());

			// The sequence diagram takes the interaction's name and gets the interaction's element
			// id as its parent.
			IDs diagramIds = DiagramCreator
					.insertDiagram(
							context,
							interaction.getName(),
							IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence
									.name(), packageId,
							Integer.valueOf(interactionIds.id));

			// Recording the diagram id is what lets insertInteractionDiagramObject and
			// getDiagramIdForMessage find it later; without it the former throws and the latter
			// falls back to 0.
			adapter.addInteractionDiagramId(Integer.valueOf(diagramIds.id));
			adapter.addInitialChildren();

		}
		return interactionIds;
	}

	/**
	 * Inserts an explicit lifeline; lifelines representing parts or ports are
	 * not possible in EA.
	 * */
	public static IDs insertExplicitLifeline(EAFactoryContext context,
			Lifeline lifeline, Interaction parent) {
		// With support disabled this reports a save issue for the lifeline and returns IDs.EMPTY
		// without writing anything.
		if (!isInteractionsSupport(context, true, lifeline)) {
			return IDs.EMPTY;
		}
		// Parent ids are resolved and checked before any column is built, so a failing check
		// leaves no partial row.
		int[] parentIds = getParentIDs(context, parent);
		checkElementAndParent(lifeline, parent, parentIds);

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT,
				lifeline, context);

		// add classifier guid and id
		IDs clazz = getClassifierIdsForLifelineRepresents(context, lifeline);
		// The Classifier columns are written only when the represented element resolves to a
		// classifier with an EA id; a lifeline representing nothing, or a part typed by a
		// non-Classifier, gets none.
		if (clazz != null) {
			insertion.putString("Classifier_guid", clazz.guid);
			insertion.putInteger("Classifier", Integer.valueOf(clazz.id));
		}

		// Lifeline element rows use the Sequence object type.
		insertion
				.putString(
						"Object_Type",
						IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Sequence.name());

		IDs ids = ElementCreator.insertNamedElement(context, lifeline, parent,
				insertion);
		// Places the lifeline on the interaction's first diagram; this throws
		// IllegalStateException if the parent interaction was inserted without a diagram.
		insertInteractionDiagramObject(context, ids.id, parent, "lifeline");

		return ids;
	}

	/**
	 * Adds a t_diagramobjects row that holds only Diagram_ID and Object_ID for an already inserted
	 * element. It needs the parent's adapter and at least one recorded diagram id, and throws
	 * IllegalStateException otherwise. When the interaction has several diagrams, only the first
	 * one is used and a non-fatal save issue names the objectType. SQL failures go to
	 * handleSqlException.
	 */
	public static void insertInteractionDiagramObject(EAFactoryContext context,
			Integer objectId, Interaction parent, String objectType) {
		if (!isInteractionsSupport(context, true, parent)) {
			return;
		}

		EAExtendedInteractionAdapter interactionAdapter = EAExtendedInteractionAdapter
				.getInteractionAdapter(parent);
		if (interactionAdapter == null) {
			throw new IllegalStateException(
					"Interaction is missing EA adapter");
		}

		List<Integer> diagramIds = interactionAdapter
				.getInteractionDiagramIds();
		if (diagramIds == null || diagramIds.isEmpty()) {
			throw new IllegalStateException(
					"Interaction adapter is missing diagram IDs");
		}

		Integer diagramId = diagramIds.get(0);
		if (diagramIds.size() > 1) {
			String msg = "Interaction contains multiple diagrams but "
					+ objectType + " is only added to one of them.";
			SaveErrorHandler.reportSaveIssue(null, parent, null, false, msg,
					context);
		}

		// insert the diagram object row directly
		Map<String, Object> insertion = new HashMap<String, Object>();
		// Diagram_ID is taken from the first entry of the adapter's list, in list order.
		insertion.put("Diagram_ID", diagramId);
		insertion.put("Object_ID", objectId);
		try {
			context.db.insert("t_diagramobjects", null, insertion);
		} catch (SQLException e) {
			handleSqlException(e, "SQL insertion of " + objectType
					+ " into t_diagramobjects failed for: " + insertion);
		}
	}

	/**
	 * Resolves which element a lifeline's Classifier columns point to, by cases. A null represents
	 * gives null. A port or a composite property with a valid id and guid throws
	 * InEANotSupportedException. A property without a valid id that is owned by an interaction
	 * gives the ids of its Classifier type. It throws when that type has no id, and returns null
	 * for a non-Classifier type. Every other case throws UnsupportedOperationException. Example: a
	 * part owned by the interaction and typed by a class with EA id 42 returns an ELEMENT IDs with
	 * id 42.
	 */
	private static IDs getClassifierIdsForLifelineRepresents(
			EAFactoryContext context, Lifeline lifeline) {
		ConnectableElement represents = lifeline.getRepresents();
		if (represents == null) {
			return null;
		}

		String guid = context.getGuidForElement(represents);
		Integer elementId = context.getIdForElement(represents);
		if (represents instanceof Port || // no matter if directly or 'delegated' to a part
				(represents instanceof Property && ((Property) represents)
						.isComposite())) {
			// A composite property without a valid id passes this check and is handled by the part
			// branch below.
			if (IDs.isValidId(elementId) && guid != null) {
				throw new InEANotSupportedException(
						"Explicit lifeline representing parts or ports are not possible in EA");
			}
		}

		if (represents instanceof Property && !IDs.isValidId(elementId)) { // parts
																			// without
																			// own
																			// EA
																			// id
			if (represents.getOwner() instanceof Interaction) {
				if (represents.getType() instanceof Classifier) {
					Type type = represents.getType();
					String typeGuid = context.getGuidForElement(type);
					Integer typeId = context.getIdForElement(type);
					// Only the id is checked; the guid stored in the returned IDs may be null.
					if (typeId != null) {
						return new IDs(typeGuid, typeId,
								EAObjectType.ELEMENT);
					}
					throw new UnsupportedOperationException(
							"Unsupported lifeline type (" + type + "): "
									+ represents);
				}
				// other types might be primitive Types that are no EA
				// Classifiers.
				return null;
			}
		}

		// In all other cases something is broken.
		throw new UnsupportedOperationException(
				"Unsupported lifeline type: " + represents);
	}

	/**
	 * Builds the gate row by hand instead of through the named-element insert, taking Package_ID
	 * and ParentID from parentIds[0] and parentIds[1].
	 */
	public static IDs insertGate(EAFactoryContext context, Gate gate,
			Interaction parent) {
		if (!isInteractionsSupport(context, true, gate)) {
			return IDs.EMPTY;
		}

		int[] parentIds = getParentIDs(context, parent);
		checkElementAndParent(gate, parent, parentIds);

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, gate,
				context);

		// A null or empty name is written as a single space, so the Name column is never empty.
		final String name = EAFactoryHelper.nullOrEmpty(gate.getName()) ? " "
				: gate.getName();
		insertion.putString("Name", name);
		insertion.putInteger("Package_ID", parentIds[0]);
		insertion.putInteger("ParentID", parentIds[1]);
		insertion
				.putString(
						"Object_Type",
						IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MessageEndpoint
								.name());
		insertion.putInteger("NType", 2); // @WORKAROUND: NType 2 is required
											// for the underlying ea_object
											// type to appear as gate in EA!

		IDs ids = performInsert(context, insertion);

		// add to guid-map
		context.addElement(gate, ids.id, ids.guid);

		// Runs after the gate is registered in the context, and message ends rely on that
		// registration: getGateOrLifelineRepresentedElementId resolves gates through
		// context.getIdForElement.
		insertInteractionDiagramObject(context, ids.id, parent, "gate");

		return ids;
	}

	/**
	 * Insert-only entry point; position becomes the connector's SeqNo.
	 */
	public static EAMessageAdapter insertMessage(EAFactoryContext context,
			Message message, Map<Lifeline, Integer> lifelineToIds, int position) {
		return insertOrUpdateMessage(context, message, lifelineToIds,
				position, true);
	}

	/**
	 * Writes or rewrites a message's t_connector row and returns its caching adapter, or null when
	 * interaction support is disabled. In update mode the connector must already be registered in
	 * the context, because its id and guid are looked up there. Unresolved ends are still written
	 * as 0 and then reported as broken references.
	 */
	public static EAMessageAdapter insertOrUpdateMessage(
			EAFactoryContext context, Message message,
			Map<Lifeline, Integer> lifelineToIds, int position, boolean insert) {
		if (!isInteractionsSupport(context, true, message)) {
			return null;
		}

		// An insert uses an InsertionMap bound to the message; the cast at the insert branch
		// relies on this pairing with the insert flag.
		UpdateMap insertion = insert ? new InsertionMap(
				EAObjectType.CONNECTOR, message, context) : new UpdateMap(
				EAObjectType.CONNECTOR);

		final String name = EAFactoryHelper.nullOrEmpty(message.getName()) ? " "
				: message.getName();
		insertion.putString("Name", name);

		// Direction and both access columns are fixed values written on insert and on update
		// alike.
		insertion.putString("Direction", "Source -> Destination");
		insertion.putString("SourceAccess",
				EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		insertion.putString("DestAccess",
				EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));

		insertion.putInteger("SeqNo", position);

		// Sets SubType and the PDATA columns from the message sort; an unhandled sort throws
		// before anything is written.
		setMessageSortAndReturnColumns(message, insertion);

		// set EA constraints to messages, e.g. 'SEQTC=0..100;'
		String constraintStyle = getMessageConstraintsAsStyleEx(message, null,
				context);
		// Old StyleEx keys are not merged here, so the value comes only from the message's own
		// constraints. StyleEx is put only when at least one constraint yields a value.
		if (constraintStyle != null) {
			insertion.putString("StyleEx", constraintStyle);
		}

		// lifeline and gate-lookup
		Integer eaStartObject = getGateOrLifelineRepresentedElementId(context,
				message.getSendEvent(), lifelineToIds);
		// Each end resolves to a lifeline id from lifelineToIds or a gate id from the context, and
		// to 0 when neither is found.
		Integer eaEndObject = getGateOrLifelineRepresentedElementId(context,
				message.getReceiveEvent(), lifelineToIds);
		insertion.putInteger("Start_Object_ID", eaStartObject);
		insertion.putInteger("End_Object_ID", eaEndObject);

		// Prefers the diagram id already cached on the message's adapter, then the interaction's
		// first diagram, then 0.
		Integer diagramId = getDiagramIdForMessage(message);
		insertion.putInteger("DiagramID", diagramId);

		IDs ids;
		EAExtendedMessageAdapter cachingAdapter;
		// Connector_Type is set only on insert. Registering the new connector in the context
		// yields the caching adapter that is returned.
		if (insert) {
			insertion.putString("Connector_Type",
					IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Sequence
							.name());
			ids = performInsert(context, (InsertionMap) insertion);
			cachingAdapter = (EAExtendedMessageAdapter) context.addConnector(
					message, ids.id, ids.guid);
		} else {
			// The update matches the row by the connector id the context holds for this message.
			Integer id = context.getIdForConnector(message);
			String guid = context.getGuidForElement(message);
			performUpdate(context, "t_connector", "Connector_ID=" + id,
					insertion);
			ids = new IDs(guid, id, EAObjectType.CONNECTOR);
			cachingAdapter = (EAExtendedMessageAdapter) EAMessageAdapter
					.adapt(message);
		}

		// Reported only after the write, so the report can carry the stored connector's guid and
		// id.
		if (!IDs.isValidId(eaStartObject)) {
			String text = "Could not determine send lifeline ID of interaction message for this message end: "
					+ message.getSendEvent();
			AbstractChanger.reportBrokenEAReference(context, message, ids.guid,
					EAObjectType.CONNECTOR, ids.id,
					UMLPackage.Literals.MESSAGE__SEND_EVENT, text, false);
		}
		if (!IDs.isValidId(eaEndObject)) {
			String text = "Could not determine receive lifeline ID of interaction message for this message end: "
					+ message.getReceiveEvent();
			AbstractChanger.reportBrokenEAReference(context, message, ids.guid,
					EAObjectType.CONNECTOR, ids.id,
					UMLPackage.Literals.MESSAGE__RECEIVE_EVENT, text, false);
		}

		// The signature tag is handled last, once the connector id is known for both modes.
		setMessageSignature(context, message, ids, insert);

		// Caches exactly the values just written, so later comparisons can see what the row holds.
		return cachingAdapter.setCachedData(eaStartObject, eaEndObject,
				constraintStyle, position, diagramId);
	}

	/**
	 * Falls through three sources in order; 0 is returned when neither adapter supplies a diagram.
	 */
	private static Integer getDiagramIdForMessage(Message message) {
		// message might already contain the diagram ID, otherwise use the
		// diagram id of the containing interaction
		EAExtendedMessageAdapter adapter = (EAExtendedMessageAdapter) EAMessageAdapter
				.adapt(message);
		if (adapter != null && IDs.isValidId(adapter.getDiagramId())) {
			return adapter.getDiagramId();
		}

		EAExtendedInteractionAdapter interactionAdapter = EAExtendedInteractionAdapter
				.getInteractionAdapter(message);
		if (interactionAdapter != null
				&& interactionAdapter.getInteractionDiagramIds().size() >= 1) {
			return interactionAdapter.getInteractionDiagramIds().get(0);
		}

		return Integer.valueOf(0);
	}

	/**
	 * Builds the StyleEx string from the message's constraints and keeps unrelated keys from
	 * oldConstraints. Example: a TimeConstraint 0..100 on the message with old value
	 * "Foo=1;SEQTC=5;" keeps Foo=1, drops the stale SEQTC, and returns "Foo=1;SEQTC=0..100;".
	 */
	public static String getMessageConstraintsAsStyleEx(Message message,
			String oldConstraints, EAFactoryContext context) {
		Map<String, String> constraints = getConstraintsFromMessage(message,
				context);
		if (!EAFactoryHelper.nullOrEmpty(oldConstraints)) {
			mergeConatraintsWithOldConstraints(constraints, oldConstraints);
		}
		return mergeConstraintsToString(constraints);
	}

	private static String mergeConstraintsToString(
			Map<String, String> constraints) {
		// An empty map yields null rather than an empty string, so callers can skip the column.
		if (constraints.isEmpty()) {
			return null;
		}

		if (constraints.size() == 1) {
			String key = constraints.keySet().iterator().next();
			return key + "=" + constraints.get(key) + ";";
		}

		List<String> constraintsAsString = new ArrayList<String>(
				constraints.size());
		for (String key : constraints.keySet()) {
			constraintsAsString.add(key + "=" + constraints.get(key));
		}
		// Sorting the "key=value" strings makes the output independent of HashMap order. Example:
		// {SEQTC=5, DCBM=1..2} gives "DCBM=1..2;SEQTC=5;".
		Collections.sort(constraintsAsString);

		return JoinStr.join(";", constraintsAsString) + ";";
	}

	private static void mergeConatraintsWithOldConstraints(
			Map<String, String> constraints, String oldConstraintString) {
		Map<String, String> oldConstraints = new HashMap<String, String>();
		for (String oldConstraint : oldConstraintString.split(";")) {
			if (EAFactoryHelper.nullOrEmpty(oldConstraint)) {
				continue;
			}

			int separator = oldConstraint.indexOf("=");
			// Entries with no "=" or with an empty key are discarded. The key is kept untrimmed;
			// the value is trimmed, and an empty value is kept as an empty string.
			if (separator > 0) {
				String key = oldConstraint.substring(0, separator);
				String value = oldConstraint.substring(separator + 1).trim();
				oldConstraints.put(key, value);
			}
		}

		// The five skipped keys are the only ones getConstraintsFromMessage produces, so their old
		// values never survive and the copied keys never overwrite a freshly computed entry.
		for (String key : oldConstraints.keySet()) {
			if ("SEQTC".equals(key) // time constraint
					|| "SEQTO".equals(key) // time observation
					|| "SEQDC".equals(key) // duration constraint
					|| "DCBM".equals(key) // duration constraint between messages
					|| "DCBMGUID".equals(key)) { // guid of other DCBM message
				continue;
			}
			constraints.put(key, oldConstraints.get(key));
		}
	}

	/**
	 * Maps the interaction's owned rules onto StyleEx keys. A TimeConstraint becomes SEQTO when
	 * isFirstEvent is true and SEQTC otherwise. A DurationConstraint becomes SEQDC with one
	 * constrained element and DCBM with two. Any other constraint, including a DurationConstraint
	 * with another element count, is reported and skipped.
	 */
	private static Map<String, String> getConstraintsFromMessage(
			Message message, EAFactoryContext context) {

		Map<String, String> constraints = new HashMap<String, String>();
		Interaction interaction = message.getInteraction();
		List<Constraint> interactionConstraints = interaction.getOwnedRules();
		for (Constraint constraint : interactionConstraints) {
			List<Element> constrainedElements = constraint
					.getConstrainedElements();
			// Only constraints whose first constrained element is this message count; a duration
			// between two messages is therefore stored on the first message only.
			if (constrainedElements.indexOf(message) != 0)
			{
				continue;
			}

			String constraintString;
			String constraintType;
			if (constraint instanceof TimeConstraint
					&& !((TimeConstraint) constraint).isFirstEvent()) {
				constraintString = intervalToString(constraint);
				constraintType = "SEQTC";
			} else if (constraint instanceof TimeConstraint
					&& ((TimeConstraint) constraint).isFirstEvent()) {
				constraintString = intervalToString(constraint);
				constraintType = "SEQTO";
			} else if (constraint instanceof DurationConstraint
					&& constrainedElements.size() == 1) {
				constraintString = intervalToString(constraint);
				constraintType = "SEQDC";
			} else if (constraint instanceof DurationConstraint
					&& constrainedElements.size() == 2) {

				// The second constrained element is the other message of the pair; its guid is
				// kept only if the context knows it.
				EObject otherMessage = constrainedElements.get(1);
				String otherGuid = context.getGuidForElement(otherMessage);

				constraintString = intervalToString(constraint);
				constraintType = "DCBM";

				// The first known partner guid wins; a second DCBM constraint leaves DCBMGUID
				// unchanged while addConstraint reports the duplicate DCBM.
				if (otherGuid != null && !constraints.containsKey("DCBMGUID")) {
					constraints.put("DCBMGUID", otherGuid);
				}
			} else {
				String msg = "Message constraint not supported: "
						+ constraint.eClass();
				SaveErrorHandler.reportSaveIssue(null, message, null, false,
						msg, context);
				continue;
			}

			addConstraint(message, constraints, constraintType,
					constraintString, context);
		}

		return constraints;
	}

	/**
	 * Returns null unless the specification is an Interval. Examples: min "0" and max "100" give
	 * "0..100"; min and max both "5" give "5"; a missing bound gives the other bound; both missing
	 * give null.
	 */
	private static String intervalToString(Constraint constraint) {
		ValueSpecification spec = constraint.getSpecification();
		if (spec instanceof Interval) {
			String min = getValueSpecAsString(((Interval) spec).getMin());
			String max = getValueSpecAsString(((Interval) spec).getMax());
			if (min == null) {
				return max;
			} else if (max == null) {
				return min;
			} else if (min == max || min.equals(max)) {
				return min;
			}
			return min + ".." + max;
		}
		return null;
	}

	/**
	 * A missing bound maps to null so intervalToString can fall back to the other bound.
	 */
	private static String getValueSpecAsString(ValueSpecification valueSpec) {
		if (valueSpec == null) {
			return null;
		}
		return valueSpec.stringValue();
	}

	/**
	 * Null or empty strings are dropped, so constraints without a usable interval add no key. For
	 * a duplicate type the newer value replaces the older one, and a save issue lists both.
	 */
	private static void addConstraint(Message message,
			Map<String, String> constraints, String constraintType,
			String constraintString, EAFactoryContext context) {
		if (!EAFactoryHelper.nullOrEmpty(constraintString)) {
			String oldConstraint = constraints.put(constraintType,
					constraintString);
			if (oldConstraint != null) {
				String msg = "Message must have at most one " + constraintType
						+ ": " + oldConstraint + ", " + constraintString;
				SaveErrorHandler.reportSaveIssue(null, message, null, true, msg,
						context);
			}
		}
	}

	/**
	 * Derives the return value first. An Operation signature gives "retval=<type name>;" or
	 * "retval=void;" when the type is null. A Signal gives null, and no signature gives
	 * "retval=void;". Example: an operation returning a type named Integer with a synchronous call
	 * writes PDATA1 Synchronous, PDATA2 retval=Integer;, PDATA3 Call and PDATA4 0. A null message
	 * sort leaves every column unset.
	 */
	private static UpdateMap setMessageSortAndReturnColumns(Message message,
			UpdateMap insertion) {
		String returnValue = "retval=void;";
		if (message.getSignature() instanceof Operation) {
			Type returnType = ((Operation) message.getSignature()).getType();
			returnValue = "retval=" + (returnType == null ? "void" : returnType.getName()) + ";";
		}
		else if (message.getSignature() instanceof Signal) {
			returnValue = null; // no return type for signals
		}
		
		if (message.getMessageSort() != null) {
			switch (message.getMessageSort()) {
			case SYNCH_CALL_LITERAL: // = a call operation that waits for the reply message
				return setMessageSortColumns(insertion, null,
						"Synchronous", returnValue, "Call", "0");
			case ASYNCH_CALL_LITERAL: // = a call operation that does not wait for the reply message
				return setMessageSortColumns(insertion, null,
						"Asynchronous", returnValue, "Call", "0");
			case ASYNCH_SIGNAL_LITERAL: // = a send signal operation
				// For asynchronous signals PDATA2 is never written, whatever the signature.
				return setMessageSortColumns(insertion, null,
						"Asynchronous", null, "Signal", "0");
			case CREATE_MESSAGE_LITERAL: // = a constructor (create operation)
				return setMessageSortColumns(insertion, "New",
						"Asynchronous", returnValue, "Call", "0");
			case DELETE_MESSAGE_LITERAL: // = a destruction (delete operation)
				return setMessageSortColumns(insertion, "Delete",
						"Asynchronous", returnValue, "Call", "0");
			// Replies differ from synchronous calls only by PDATA4 "1".
			case REPLY_LITERAL: // = the message is a reply to a previous request message (a "prior" call or signal send).
				return setMessageSortColumns(insertion, null,
						"Synchronous", returnValue, "Call", "1");
			default: {
				throw new UnsupportedOperationException("Missing handler for: "
						+ message.getMessageSort());
			}
			}
		}
		return insertion;
	}

	/**
	 * A null argument leaves its column out of the map rather than writing null; the same map is
	 * returned for chaining.
	 */
	private static UpdateMap setMessageSortColumns(UpdateMap map, String subType,
			String pdata1, String pdata2, String pdata3, String pdata4) {
		if (subType != null) {
			map.putString("SubType", subType);
		}
		if (pdata1 != null) {
			map.putString("PDATA1", pdata1);
		}
		if (pdata2 != null) {
			map.putString("PDATA2", pdata2);
		}
		if (pdata3 != null) {
			map.putString("PDATA3", pdata3);
		}
		if (pdata4 != null) {
			map.putString("PDATA4", pdata4);
		}

		return map;
	}

	/**
	 * Keeps a signal_guid or operation_guid tag in t_connectortag for the connector. Any signature
	 * that is not a Signal is tagged as operation_guid. On insert, a tag is added only when the
	 * signature's guid is known. On update, an unchanged tag returns early, a differing row is
	 * rewritten, and a missing row falls through to the insert. When the guid is unknown or there
	 * is no signature, the update deletes any such tag.
	 */
	private static void setMessageSignature(EAFactoryContext context,
			Message message, IDs ids, boolean isInsert) {
		NamedElement signature = message.getSignature();
		String signatureGuid = (signature != null ? context
				.getGuidForElement(signature) : null);
		// The where clause is only built for updates; it selects tags of this connector with
		// either property name.
		String where = (isInsert ? null : String.format("%s=%d AND %s IN ('signal_guid','operation_guid')", "ElementID", ids.id, "Property"));

		try {
			if (signatureGuid != null) {
				boolean isSignal = signature instanceof org.eclipse.uml2.uml.Signal;

				if (!isInsert) { // update-mode
					Map<String, Object> result = context.db.selectSingleRow(
							"t_connectortag", where, new String[] { "Property",
									"VALUE" });
					if (result != null) { // update
						// Example: a Signal with guid G and a stored row (operation_guid, G) fails
						// the check below and is rewritten to signal_guid.
						String property = (String) result.get("Property");
						String value = (String) result.get("VALUE");

						// did anything change?
						if (signatureGuid.equals(value)
								&& (!isSignal || "signal_guid"
										.equals(property))
								&& ((signature instanceof Operation == false) || "operation_guid"
										.equals(property))) {
							return; // nothing to do.
						}

						Map<String, Object> insertion = new HashMap<String, Object>(
								2);
						insertion.put("Property", (isSignal ? "signal_guid"
								: "operation_guid"));
						insertion.put("VALUE", signatureGuid);
						context.db.update("t_connectortag", where, insertion);
						return;
					}
				}
				// Data was not set in update mode, so do an insert
				AnnotationCreator.insertTaggedValue(context, message,
						(isSignal ? "signal_guid" : "operation_guid"),
						signatureGuid, null, null, Integer.valueOf(ids.id),
						"t_connectortag", true);
			} else if (!isInsert) { // only delete if parameter is not set and
									// we are in update-mode
				context.db.delete("t_connectortag", where); // delete signal-tag
															// if set
			}
		} catch (SQLException e) {
			handleSqlException(e,
					"SQL " + (isInsert ? "insert" : "update") + " failed: "
							+ e.getMessage());
		}

	}

	/**
	 * Resolves a message end to an EA object id and returns 0 when nothing resolves;
	 * insertOrUpdateMessage tests the result with IDs.isValidId and reports broken references.
	 */
	private static Integer getGateOrLifelineRepresentedElementId(
			EAFactoryContext context, MessageEnd end,
			Map<Lifeline, Integer> lifelineToIds) {
		/*
		 * EA uses the lifeline id itself instead of the id of the element that
		 * is represented by the lifeline.
		 */
		if (end instanceof MessageOccurrenceSpecification) {
			MessageOccurrenceSpecification occurrence = (MessageOccurrenceSpecification) end;
			// Only the first covered lifeline is used, and it is looked up in the caller's map
			// rather than in the context.
			Lifeline lifeline = occurrence.getCovereds().isEmpty() ? null
					: occurrence.getCovereds().get(0);
			if (lifeline != null) {
				Integer lifelineId = lifelineToIds.get(lifeline);
				if (lifelineId != null) {
					return lifelineId;
				}
			}
		} else if (end instanceof Gate) {
			// Gates are found through the id the context recorded in insertGate.
			Integer gateId = context.getIdForElement(end);
			if (gateId != null) {
				return gateId;
			}
		}
		return 0; // not found
	}

	/**
	 * Reads the extension manager's flag on every call. When reportError is true and support is
	 * off, a save issue naming elementToSave is reported. The flag is returned either way, so
	 * callers decide whether to skip.
	 */
	private static boolean isInteractionsSupport(EAFactoryContext context,
			boolean reportError, EObject elementToSave) {
		final boolean isSupportInteraction = getExtensionManager(context)
				.isSupportInteraction();
		if (!isSupportInteraction && reportError) {
			SaveErrorHandler
					.reportSaveIssue(
							null,
							elementToSave,
							null,
							true,
							"Support for UML interactions is currently disabled; please enable it and reload the model.",
							context);
		}
		return isSupportInteraction;
	}

}
