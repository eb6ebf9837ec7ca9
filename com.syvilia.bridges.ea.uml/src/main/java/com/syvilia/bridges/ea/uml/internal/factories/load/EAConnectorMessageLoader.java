/*
 * Turns one EA connector row into a UML Message placed between lifelines or gates of an
 * interaction. Callers must first pass in the instance-to-lifeline map and the
 * diagram-to-interaction map through the two setters, then call createMessage once per row, since
 * the template load steps are disabled. createMessage resolves the two end points to candidate
 * lifeline pairs. For each pair, setMessageOwnerAndEvents attaches the message with fresh
 * occurrence specifications or, once an owner exists, reports a differing pair as a load issue.
 * Accepted messages then go through synchronous call and reply pairing, whose result
 * getSyncMessagesWithReturn hands out, and are registered at their interaction's adapter.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedInteractionAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedMessageAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.MessageSort;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Loads the EA connector representation of UML messages.
 */
/* package */ class EAConnectorMessageLoader extends AbstractEAConnectorLoader {

	/**
	 * Lifelines per EA instance id, consulted when an end point is not itself a lifeline or gate;
	 * an unknown id yields null, which leaves no candidates.
	 */
	private Map<Integer, List<Lifeline>> instanceIdToLifelines;
	/**
	 * Maps a diagram id to the id of its owning interaction; a message whose DiagramID is absent
	 * here is dropped.
	 */
	private Map<Integer, Integer> interactionDiagramIdToInteractionId;
	/**
	 * Latest unanswered synchronous call per (sender lifeline, receiver lifeline) pair; a later
	 * call on the same pair replaces an earlier one, and a matching reply removes the entry.
	 */
	private final Map<Map.Entry<Lifeline, Lifeline>, Message> syncMessagesWithoutReturn = new HashMap<>();
	/**
	 * Synchronous call mapped to its reply; it is filled as replies arrive, and the getter returns
	 * this map itself.
	 */
	private final Map<Message, Message> syncMessagesWithReturn = new HashMap<>();

	EAConnectorMessageLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}

	void setInstanceIdToLifelines(Map<Integer, List<Lifeline>> instanceIdToLifelines) {
		this.instanceIdToLifelines = instanceIdToLifelines;
	}

	void setInteractionDiagramIdToInteractionId(Map<Integer, Integer> interactionDiagramIdToInteractionId) {
		this.interactionDiagramIdToInteractionId = interactionDiagramIdToInteractionId;
	}

	Map<Message, Message> getSyncMessagesWithReturn() {
		return syncMessagesWithReturn;
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		// Rows arrive through createMessage instead, so the inherited load steps throw; the
		// exception text points callers at EAConnectorLoader.
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		throw new UnsupportedOperationException("Use EAConnectorLoader");
	}

	/**
	 * @param start
	 *            the lifeline or gate the message starts at, or another
	 *            element whose lifelines are searched.
	 */
	void createMessage(Map<String, Object> row, EObject start, Integer startId, EObject end, Integer endId) {
		// Both maps must be set before this call; otherwise it fails before anything is created.
		if (instanceIdToLifelines == null) {
			throw new IllegalStateException("Instance id to lifeline map must be set before!");
		}
		if (interactionDiagramIdToInteractionId == null) {
			throw new IllegalStateException("Interaction diagram to interaction id map must be set before!");
		}

		// A new message is made for each call, and it reaches the model only if an owner and both
		// events are found below.
		Message it = UMLFactory.eINSTANCE.createMessage();
		Integer connId = (Integer) row.get("Connector_ID");

		// set synchronization type
		String synchronous = (String) row.get("PDATA1"); // "Synchronous"
		String kind = (String) row.get("PDATA3"); // "Kind"
		String isReturn = (String) row.get("PDATA4"); // "IsReturn"
		String subType = (String) row.get("SubType"); // detection of message
														// types
		MessageSort sort = EAFactoryHelper.convertMessageSort(synchronous, kind, isReturn, subType);
		// The sort is set before any end is created, because createMessageEnd reads it to build a
		// destruction occurrence for the receive end of a delete message.
		if (sort != null) {
			it.setMessageSort(sort);
		} else {
			// An unresolved combination is reported with all MessageSort literals listed, and
			// loading continues with the sort left unset.
			final String msg = new StringBuilder("Cannot determine message sort; valid options: ")
					.append(JoinStr.join(MessageSort.VALUES)).toString();
			LoadErrorHandler.reportLoadIssue(null, it, UMLPackage.Literals.MESSAGE__MESSAGE_SORT, true, msg, context);
		}

		String msgName = (String) row.get("Name");

		// add starting and ending event and attach the message to
		// one of the sources interaction entities
		Integer messageInteractionId = interactionDiagramIdToInteractionId.get(row.get("DiagramID"));
		if (messageInteractionId == null) {
			if (EABridgeActivator.DEBUG_MODE) {
				final String msg = new StringBuilder(
						"EAConnectorSequenceLoader.createMessage() orphan connector?! Diagram not owned by interaction: ")
								.append(row.get("DiagramID")).append(", name: ").append(row.get("Name")).toString();
				System.err.println(msg);
			}
			return;
		}

		// When only one end is a lifeline or gate, the other end's instance id is expanded to its
		// lifelines nested under that end's interaction, and one attach is tried per such
		// lifeline.
		if (start instanceof Lifeline || start instanceof Gate) {
			Interaction owner = (Interaction) start.eContainer();
			if (end instanceof Lifeline || end instanceof Gate) {
				setMessageOwnerAndEvents(it, owner, (NamedElement) start, (NamedElement) end, msgName, connId, startId,
						endId);
			} else {
				List<Lifeline> lifelines = instanceIdToLifelines.get(endId);
				List<Lifeline> refLifelines = filterReferredLifelines(lifelines, owner);
				for (Lifeline refLifeline : refLifelines) {
					setMessageOwnerAndEvents(it, owner, (NamedElement) start, refLifeline, msgName, connId, startId,
							endId);
				}
			}
		} else {
			if (end instanceof Lifeline || end instanceof Gate) {
				Interaction owner = (Interaction) end.eContainer();
				List<Lifeline> lifelines = instanceIdToLifelines.get(startId);
				List<Lifeline> refLifelines = filterReferredLifelines(lifelines, owner);
				for (Lifeline refLifeline : refLifelines) {
					setMessageOwnerAndEvents(it, owner, refLifeline, (NamedElement) end, msgName, connId, startId,
							endId);
				}
			} else {
				// With neither end a lifeline or gate, both ids are expanded, and a pair needs
				// either a shared interaction or a link through a part decomposition.
				List<Lifeline> startLifelines = instanceIdToLifelines.get(startId);
				List<Lifeline> endLifelines = instanceIdToLifelines.get(endId);
				if (startLifelines != null && endLifelines != null) {
					for (Lifeline startLifeline : startLifelines) {
						// lifelines of the same interaction
						for (Lifeline endLifeline : endLifelines) {
							// Example: start lifelines in interactions A and B with end lifelines
							// in B and C; only the pair in B is attached here.
							if (startLifeline.getInteraction() != null
									&& startLifeline.getInteraction() == endLifeline.getInteraction()) {
								setMessageOwnerAndEvents(it, startLifeline.getInteraction(), startLifeline, endLifeline,
										msgName, connId, startId, endId);
							}
						}
						// For a start lifeline decomposed by a part decomposition, the owner
						// becomes the outermost interaction around that decomposition, and end
						// lifelines nested anywhere inside it qualify.
						if (startLifeline.getDecomposedAs() instanceof PartDecomposition) {
							// case messages coming from lifelines decomposing
							// other lifelines
							Interaction owner = getRootEnclosingInteraction(startLifeline.getDecomposedAs());
							List<Lifeline> refEndLifelines = filterReferredLifelines(endLifelines, owner);
							for (Lifeline refEndLifeline : refEndLifelines) {
								setMessageOwnerAndEvents(it, owner, startLifeline, refEndLifeline, msgName, connId, startId,
										endId);
							}
						} else if (startLifeline.getDecomposedAs() == null && !startLifeline.getCoveredBys().isEmpty()) {
							// start lifeline is not decomposed itself, but is
							// covered by part decompositions
							for (InteractionFragment fragment : new ArrayList<>(startLifeline.getCoveredBys())) {
								if (fragment instanceof PartDecomposition) {
									Interaction owner = getRootEnclosingInteraction((PartDecomposition) fragment);
									List<Lifeline> refEndLifelines = filterReferredLifelines(endLifelines, owner);
									for (Lifeline refEndLifeline : refEndLifelines) {
										// Pairs inside one interaction were already tried by the
										// loop above, so they are skipped here.
										if (startLifeline.getInteraction() != refEndLifeline.getInteraction()) {
											setMessageOwnerAndEvents(it, owner, startLifeline, refEndLifeline, msgName,
													connId, startId, endId);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// With no matching pair there is no owner and no events, so the message is neither paired,
		// named, added to the context nor registered.
		if (it.getSendEvent() == null || it.getReceiveEvent() == null || it.getOwner() == null) {
			if (EABridgeActivator.DEBUG_MODE) {
				final String msg = new StringBuilder(
						"Could not find connected lifelines and/or owning interaction for message with id ")
								.append(connId).toString();
				System.err.println(new StringBuilder("EAConnectorSequenceLoader.createMessage() ").append(msg).toString());
			}
			return;
		}
		// Pairing reads the lifelines covered by the events, so it can only run after the ends
		// exist.
		handleSyncCallAndReturnMessages(it);
		setNameAndCommendAndAddToContext(it, row);
		registerMessageAtInteractionAdapter(it, startId, endId, (String) row.get("StyleEx"),
				(Integer) row.get("SeqNo"), (Integer) row.get("DiagramID"));
	}

	/**
	 * A reply pairs with the most recent unanswered call in the opposite direction, so the result
	 * depends on the order of the rows: a call from A to B followed by a reply from B to A forms a
	 * pair, while a reply with no pending call is ignored.
	 */
	private void handleSyncCallAndReturnMessages(Message it) {
		// pair synchronous call messages with the next reply message going the
		// opposite way between the same lifelines
		if (!(it.getSendEvent() instanceof MessageOccurrenceSpecification)
				|| !(it.getReceiveEvent() instanceof MessageOccurrenceSpecification)) {
			// A message with a gate end fails the occurrence test and is never paired.
			return;
		}
		Lifeline startLifeline = ((MessageOccurrenceSpecification) it.getSendEvent()).getCovered();
		Lifeline endLifeline = ((MessageOccurrenceSpecification) it.getReceiveEvent()).getCovered();
		if (startLifeline == null || endLifeline == null) {
			return;
		}
		if (MessageSort.SYNCH_CALL_LITERAL == it.getMessageSort()) {
			syncMessagesWithoutReturn.put(new AbstractMap.SimpleImmutableEntry<>(startLifeline, endLifeline), it);
		} else if (MessageSort.REPLY_LITERAL == it.getMessageSort()) {
			// switch from and to here and look for a previous call
			Map.Entry<Lifeline, Lifeline> key = new AbstractMap.SimpleImmutableEntry<>(endLifeline, startLifeline);
			// The key is reversed, so a reply from B to A finds the call stored under (A, B);
			// removing the entry stops a second reply from pairing with the same call.
			Message call = syncMessagesWithoutReturn.remove(key);
			if (call != null) {
				// we found the synchronous call matching this return message
				syncMessagesWithReturn.put(call, it);
			}
		}
	}

	private void registerMessageAtInteractionAdapter(Message it, Integer startId, Integer endId, String styleEx,
			Integer seqNo, Integer diagramId) {
		// Time constraints are built only when StyleEx has content, but the adapter caches the raw
		// values either way.
		if (!EAFactoryHelper.nullOrEmpty(styleEx)) {
			new EAConnectorMessageConstraintLoader(context).createTimeConstraints(it, styleEx);
		}
		final EAExtendedMessageAdapter adapter = EAExtendedMessageAdapter.adapt(it);
		adapter.setCachedData(startId, endId, styleEx, seqNo, diagramId);
		// The owner is an Interaction here, since createMessage gets this far only after an owner
		// was set.
		EAExtendedInteractionAdapter interactionAdapter = EAExtendedInteractionAdapter
				.getInteractionAdapter(it.getOwner());
		interactionAdapter.addExistingMessage(it, adapter);
	}

	/**
	 * @param partDecomposition
	 *            {@link PartDecomposition} used as intermediate connector
	 *            connection point
	 * @return top interaction enclosing the {@link PartDecomposition}
	 */
	private Interaction getRootEnclosingInteraction(PartDecomposition partDecomposition) {
		Interaction enclosingInteraction = partDecomposition.getEnclosingInteraction();
		// Climbs while the owner is an interaction: a decomposition in C, which is nested in B,
		// which is nested in A, yields A.
		while (enclosingInteraction.getOwner() instanceof Interaction) {
			enclosingInteraction = (Interaction) enclosingInteraction.getOwner();
		}
		return enclosingInteraction;
	}

	/**
	 * Sets the message's owner (an enclosing interaction) if not yet set and
	 * creates and attaches message event occurrences to it. If the message's
	 * owner is already set, verify that the owner and the message ends match
	 * the given ones; otherwise a load issue is reported and the given
	 * representation is omitted.
	 *
	 * @param owner
	 *            the interaction owning the message
	 */
	private void setMessageOwnerAndEvents(Message it, Interaction owner, NamedElement startLifelineOrGate,
			NamedElement endLifelineOrGate, String messageName, Integer connectorId, Integer startId, Integer endId) {
		// A null owner marks the first accepted pair, because the owner is added only after both
		// events are set.
		if (it.getOwner() == null) {
			it.setSendEvent(createMessageEnd(startLifelineOrGate, it, messageName, true));
			it.setReceiveEvent(createMessageEnd(endLifelineOrGate, it, messageName, false));

			// add owner last
			owner.getMessages().add(it);
		} else if (it.getOwner() != owner || !isSameMessageEnd(it.getSendEvent(), startLifelineOrGate)
				|| !isSameMessageEnd(it.getReceiveEvent(), endLifelineOrGate)) {
			// A later pair that differs in owner or in either end is reported and not attached, so
			// the message keeps its first representation; an identical pair is accepted without a
			// report.
			final String msg1 = String.format("Owning interaction: %s, start lifeline/gate: %s, end lifeline/gate: %s",
					((Interaction) it.getOwner()).getName(), it.getSendEvent().getName(),
					it.getReceiveEvent().getName());
			final String msg2 = String.format("Owning interaction: %s, start lifeline/gate: %s, end lifeline/gate: %s",
					owner.getName(), startLifelineOrGate.getName(), endLifelineOrGate.getName());

			// message already connected differently
			final String msg = String.format(
					"Message with ID %s is loaded once but it seems as if it has multiple representations: %s\nLoaded: %s\nOmitted: %s",
					connectorId, it, msg1, msg2);
			LoadErrorHandler.reportLoadIssue(null, it, null, false, msg, context);
		}
	}

	private boolean isSameMessageEnd(MessageEnd end, NamedElement lifelineOrGate) {
		// A gate end matches only the same gate, and an occurrence end matches a lifeline it
		// covers; any other combination, such as a gate against a lifeline, does not match.
		if (end instanceof Gate && end == lifelineOrGate) {
			return true;
		} else if (end instanceof InteractionFragment && lifelineOrGate instanceof Lifeline) {
			if (((InteractionFragment) end).getCovereds().contains(lifelineOrGate)) {
				return true;
			}
		}
		return false;
	}

	private List<Lifeline> filterReferredLifelines(List<Lifeline> lifelines, Interaction owner) {
		if (lifelines == null || lifelines.isEmpty()) {
			return Collections.emptyList();
		}

		List<Lifeline> referredLifelines = new ArrayList<>(lifelines.size());
		for (Lifeline lifeline : lifelines) {
			// Walks up the owner chain and stops at owner, at a package or at the top, so a kept
			// lifeline may sit in an interaction nested at any depth within owner.
			Element parent = lifeline.getOwner();
			while (parent != null && !(parent instanceof org.eclipse.uml2.uml.Package) && parent != owner) {
				parent = parent.getOwner();
			}
			if (parent == owner) {
				referredLifelines.add(lifeline);
			}
		}
		return referredLifelines;
	}

	/**
	 * Creates the message event occurrences and attach them to the respective
	 * lifeline and interaction occupying the referred source.
	 */
	private MessageEnd createMessageEnd(NamedElement lifelineOrGate, Message message, String messageName,
			boolean firstEvent) {
		// A gate is linked to the message and serves as the end itself, with no new event created.
		if (lifelineOrGate instanceof Gate) {
			((Gate) lifelineOrGate).setMessage(message);
			return (Gate) lifelineOrGate;
		}

		Lifeline lifeline = (Lifeline) lifelineOrGate;
		// Only the receive end of a delete message becomes a destruction occurrence; every other
		// end is a plain message occurrence.
		final MessageOccurrenceSpecification it = !firstEvent
				&& MessageSort.DELETE_MESSAGE_LITERAL == message.getMessageSort()
						? UMLFactory.eINSTANCE.createDestructionOccurrenceSpecification()
						: UMLFactory.eINSTANCE.createMessageOccurrenceSpecification();
		// send or receive event?
		if (!EAFactoryHelper.nullOrEmpty(messageName) && !EAFactoryHelper.nullOrEmpty(lifeline.getName())) {
			// A name is set only when both names exist: lifeline "A" and message "call" give "A
			// send: call" for the send end.
			setAndValidateName(it, String.format("%s %s: %s", lifeline.getName(), firstEvent ? "send" : "receive", //$NON-NLS-1$
					messageName));
		}
		it.getCovereds().add(lifeline);
		it.setMessage(message);
		// The event goes into the lifeline's own interaction, which can differ from the message's
		// owner when decompositions are involved.
		lifeline.getInteraction().getFragments().add(it);
		return it;
	}

}
