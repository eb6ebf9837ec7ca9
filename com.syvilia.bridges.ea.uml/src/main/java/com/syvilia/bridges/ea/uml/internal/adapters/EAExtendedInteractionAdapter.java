/*
 * Keeps the database in step with a UML Interaction, using an EContentAdapter that passes every
 * nested notification to handleModelChangingEvent, which queues it as an addition, deletion or
 * change. When run() is called (the adapter registers itself as the resource's about-to-save
 * listener), it compares the current model with snapshots of lifelines, formal gates and messages
 * taken at the last successful run or seeded by the addExisting methods. It writes the differences
 * in a fixed order: lifelines, then gates, then messages, then message constraint strings.
 * Lifelines come first because inserting and updating messages needs the lifeline ids. The
 * snapshots are replaced only after that order completes, and the queues are emptied whatever
 * happens.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.changers.ElementChanger;
import com.syvilia.bridges.ea.uml.internal.changers.InteractionChanger;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.factories.create.ElementCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.InteractionCreator;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLMessageSorter;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Gate;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.InteractionFragment;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.OccurrenceSpecification;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.PartDecomposition;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Adapter for a whole Interaction; one instance holds the shared queues and snapshots for all
 * lifelines, gates and messages nested in it, including those of owned sub-interactions.
 */
public class EAExtendedInteractionAdapter extends EAInteractionAdapter implements java.lang.Runnable {
	/**
	 * Explicit kinds get their own object row via insertExplicitLifeline; implicit kinds are drawn
	 * only as a diagram object pointing at the represented instance, classifier, part or port.
	 */
	public static enum EALifelineKind {
		EXPLICIT_WITHOUT_TYPE, EXPLICIT_WITH_TYPE, IMPLICIT_INSTANCE, IMPLICIT_CLASSIFIER, IMPLICIT_PART, IMPLICIT_PORT;

		/**
		 * A null kind is neither explicit nor implicit, so both predicates return false for it.
		 */
		public static boolean isExplicit(final EALifelineKind kind) {
			if ((kind != null) && ((kind == EXPLICIT_WITH_TYPE) || (kind == EXPLICIT_WITHOUT_TYPE))) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Because null is excluded first, only the four IMPLICIT_ constants return true.
		 */
		public static boolean isImplicit(final EALifelineKind kind) {
			if ((kind != null) && !isExplicit(kind)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Unlike valueOf, this matches names case-insensitively and returns null for null or
		 * unknown input instead of throwing; for example "implicit_port" yields IMPLICIT_PORT.
		 */
		public static EALifelineKind valueOfOrNull(final String kind) {
			if (null != kind) {
				for (EALifelineKind value : values()) {
					if (value.name().equalsIgnoreCase(kind)) {
						return value;
					}
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * Union of the parent's features and the lifeline adapter's features, plus the message,
	 * interaction-use, constraint and interval features that can change a diagram; the set is
	 * passed to the super constructor and cannot be modified afterwards.
	 */
	private static final Set<EStructuralFeature> LISTENER_FEATURES = Collections
			.unmodifiableSet(new HashSet<EStructuralFeature>(EAInteractionAdapter.LISTENER_FEATURES) {
				{
					// additional listener features
					for (EStructuralFeature feature : EALifelineAdapter.LISTENER_FEATURES) {
						// Runs in the instance initializer of an anonymous HashSet subclass, so
						// the set is filled before it is wrapped as unmodifiable.
						add(feature);
					}
					add(UMLPackage.Literals.MESSAGE__RECEIVE_EVENT);
					add(UMLPackage.Literals.MESSAGE__SEND_EVENT);
					add(UMLPackage.Literals.INTERACTION_USE__REFERS_TO);
					add(UMLPackage.Literals.INTERACTION_USE__ARGUMENT);
					add(UMLPackage.Literals.INTERACTION_FRAGMENT__COVERED);
					add(UMLPackage.Literals.TYPED_ELEMENT__TYPE);
					add(UMLPackage.Literals.TIME_CONSTRAINT__FIRST_EVENT);
					add(UMLPackage.Literals.CONSTRAINT__SPECIFICATION);
					add(UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT);
					add(UMLPackage.Literals.INTERVAL__MIN);
					add(UMLPackage.Literals.INTERVAL__MAX);
				}
			});

	// These notifications will be explicitly handled by other child adapters and require
	// no further handling here.
	private static final List<EStructuralFeature> EXPLICITLY_HANDLED_FEATURES = Arrays
			.asList(new EStructuralFeature[] { UMLPackage.Literals.NAMED_ELEMENT__NAME, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, });

	/**
	 * Ids of the diagrams that show this interaction; the diagram-object deletes and redirects are
	 * limited to these ids and are skipped when the list is empty.
	 */
	private final List<Integer> interactionDiagramIds = new ArrayList<Integer>();

	/**
	 * Snapshot of each known lifeline with its kind and the id of the object that stands for it:
	 * the lifeline's own row for explicit kinds, or the represented instance, classifier, part or
	 * port for implicit ones.
	 */
	private final Map<Lifeline, Map.Entry<EALifelineKind, Integer>> recentLifelines = new HashMap<Lifeline, Map.Entry<EALifelineKind, Integer>>();
	/**
	 * Snapshot of messages and their adapters; the adapter supplies the start and end lifeline ids
	 * that messageEndChanged compares against.
	 */
	private final Map<Message, EAMessageAdapter> recentMessages = new HashMap<Message, EAMessageAdapter>();
	/**
	 * Snapshot of formal gates; run() replaces it with the current gate list after a successful
	 * run.
	 */
	private final Set<Gate> recentGates = new HashSet<Gate>();

	/**
	 * The three queues map each affected object to the last notification seen for it, so a later
	 * event for the same key overwrites an earlier one. addInitialChildren stores null values.
	 * Only their sizes and the key set of changes are read, and run() clears all three.
	 */
	private final Map<EObject, Notification> additions = new HashMap<EObject, Notification>();
	private final Map<EObject, Notification> deletions = new HashMap<EObject, Notification>();
	private final Map<EObject, Notification> changes = new HashMap<EObject, Notification>();

	/**
	 * Climbs the containment chain until adapt returns an instance of this class, so a call on a
	 * message or lifeline finds its enclosing interaction adapter. It returns null on reaching a
	 * Package, or one step above a root object whose eContainer is null.
	 */
	public static EAExtendedInteractionAdapter getInteractionAdapter(final EObject obj) {
		if (null == obj) {
			return null;
		} else {
			final EAAdapter adapter = EAInteractionAdapter.adapt(obj);
			if (adapter instanceof EAExtendedInteractionAdapter) {
				return (EAExtendedInteractionAdapter) adapter;
			} else if (obj instanceof org.eclipse.uml2.uml.Package) {
				return null; // reached end of ascending....
			} else {
				return getInteractionAdapter(obj.eContainer());
			}
		}
	}

	/**
	 * The contentAdapter field initializer runs after super(...) returns and before this body, so
	 * the field is already set when registerContentAdapter adds it.
	 */
	public EAExtendedInteractionAdapter(final EAFactoryContext context, final Element adaptedElement) {
		super(context, adaptedElement, LISTENER_FEATURES);
		registerContentAdapter(adaptedElement);

		// add *this* to about to save listeners
		((EAResourceImpl) context.getEAResource()).addAboutToSaveListener(this);
	}

	/**
	 * EContentAdapter.notifyChanged attaches the adapter to newly added contents, so super must
	 * run for nested objects added later to be observed. The notification is then forwarded to the
	 * outer adapter's notifyChanged.
	 */
	private final EContentAdapter contentAdapter = new EContentAdapter() {
		public void notifyChanged(Notification notification) {
			super.notifyChanged(notification);

			EAExtendedInteractionAdapter.this.notifyChanged(notification);
		};
	};

	/**
	 * Once added to the interaction, the content adapter spreads to every contained object, so
	 * edits deep inside the interaction reach this adapter.
	 */
	public void registerContentAdapter(final Element adaptedElement) {
		adaptedElement.eAdapters().add(contentAdapter);
	}

	/**
	 * Undoes both registrations made by the constructor before the super call, so a disconnected
	 * adapter neither queues events nor runs on save.
	 */
	public boolean disconnectFromEA(boolean recursive) {
		// no longer hook up to be notified of changes
		if ((null != this.context) && (this.context.getEAResource() instanceof EAResourceImpl)) {
			((EAResourceImpl) this.context.getEAResource()).removeAboutToSaveListener(this);
		}
		// Removing the content adapter from the root is enough to stop this adapter's handling,
		// because nested notifications are forwarded only through this one adapter instance.
		this.adaptedElement.eAdapters().remove(this.contentAdapter);

		return super.disconnectFromEA(recursive);
	}

	/**
	 * Decides the kind from what the lifeline represents. Nothing gives EXPLICIT_WITHOUT_TYPE; a
	 * Port gives IMPLICIT_PORT; a composite property owned by a StructuredClassifier gives
	 * IMPLICIT_PART. A property owned by the interaction and typed by a Classifier (or any type
	 * while loading) gives the kind stored in the annotation when it is one of three kinds, and
	 * otherwise EXPLICIT_WITH_TYPE. Every other case throws.
	 */
	private EALifelineKind getLifelineKind(final Lifeline lifeline) {
		if (null == lifeline) {
			return null;
		}

		if (null == lifeline.getRepresents()) {
			return EALifelineKind.EXPLICIT_WITHOUT_TYPE;
		}

		// check for IMPLICIT_PART and IMPLICIT_PORT
		ConnectableElement represents = lifeline.getRepresents();

		// a) ports: implicit
		if (represents instanceof Port) {
			return EALifelineKind.IMPLICIT_PORT;
		}
		// b.1) represents is part: implicit 
		else if (represents instanceof Property && ((Property) represents).isComposite() && (represents.getOwner() instanceof StructuredClassifier)) {
			return EALifelineKind.IMPLICIT_PART;
		}
		// b.2) represents is property of interaction: explicit
		else if (represents instanceof Property && represents.getOwner() instanceof Interaction) {
			Type type = represents.getType();
			// while loading, the referenced property may have no type
			if ((type instanceof Classifier) || context.isLoading()) {
				// Reads the detail keyed by the enum's simple name from the EA-specifics
				// annotation, as written by addExistingLifeline.
				final String kind = EcoreUtil.getAnnotation(lifeline, "http://com.syvilia.bridges.ea.uml/EA-specifics",
						EALifelineKind.class.getSimpleName());
				final EALifelineKind lifelineKind = EALifelineKind.valueOfOrNull(kind);
				// A stored IMPLICIT_PART, IMPLICIT_PORT or EXPLICIT_WITHOUT_TYPE is ignored here,
				// because a property owned by the interaction can only yield the three listed
				// kinds.
				if (lifelineKind == EALifelineKind.EXPLICIT_WITH_TYPE || lifelineKind == EALifelineKind.IMPLICIT_CLASSIFIER
						|| lifelineKind == EALifelineKind.IMPLICIT_INSTANCE) {
					// lifeline kind stored in the lifeline's annotation
					return lifelineKind;
				}
				return EALifelineKind.EXPLICIT_WITH_TYPE;
			}
		}
		throw new UnsupportedOperationException("Could not determine lifeline kind: " + lifeline);
	}

	public void addInteractionDiagramId(Integer diagramId) {
		this.interactionDiagramIds.add(diagramId);
	}

	public void addExistingMessage(Message message, EAMessageAdapter messageAdapter) {
		recentMessages.put(message, messageAdapter);
	}

	public void addExistingGate(Gate gate) {
		recentGates.add(gate);
	}

	/**
	 * Records the lifeline in the snapshot and stamps its kind into the annotation so that
	 * getLifelineKind can recover the kind on later runs; IMPLICIT_INSTANCE is rejected because it
	 * also needs the instance.
	 */
	public void addExistingLifeline(Lifeline lifeline, Integer id, EALifelineKind kind) {
		if (EALifelineKind.IMPLICIT_INSTANCE == kind) {
			throw new IllegalArgumentException("use other function to add implicit lifelines with instance!");
		}
		this.recentLifelines.put(lifeline, new AbstractMap.SimpleImmutableEntry<EALifelineKind, Integer>(kind, id));
		EcoreUtil.setAnnotation(lifeline, "http://com.syvilia.bridges.ea.uml/EA-specifics", EALifelineKind.class.getSimpleName(),
				kind.name());
	}

	/**
	 * Also stores the instance as the annotation's reference; getRepresentedInstanceOrClassifier
	 * later returns it in place of the classifier.
	 */
	public void addExistingLifeline(Lifeline lifeline, Integer id, EALifelineKind kind, InstanceSpecification instance) {
		if (EALifelineKind.IMPLICIT_INSTANCE != kind) {
			throw new IllegalArgumentException("use other function to add lifelines without instance!");
		}
		this.recentLifelines.put(lifeline, new AbstractMap.SimpleImmutableEntry<EALifelineKind, Integer>(kind, id));
		EcoreUtil.setAnnotation(lifeline, "http://com.syvilia.bridges.ea.uml/EA-specifics", EALifelineKind.class.getSimpleName(),
				kind.name());
		if (EALifelineKind.IMPLICIT_INSTANCE == kind) {
			EAnnotation annotation = lifeline.getEAnnotation("http://com.syvilia.bridges.ea.uml/EA-specifics");
			annotation.getReferences().add(instance);
		}
	}

	/**
	 * Both getters return read-only views backed by the live fields, so callers see later updates
	 * made by run().
	 */
	public List<Integer> getInteractionDiagramIds() {
		return Collections.unmodifiableList(interactionDiagramIds);
	}

	public Map<Lifeline, Map.Entry<EALifelineKind, Integer>> getLifelinesWithRepresentedIds() {
		return Collections.unmodifiableMap(recentLifelines);
	}

	/**
	 * Queues every descendant held in an observed containment feature as an addition with a null
	 * notification, so that the next run() finds a non-empty queue and does not return early.
	 */
	public void addInitialChildren() {
		final TreeIterator<EObject> iter = this.adaptedElement.eAllContents();
		while (iter.hasNext()) {
			final EObject child = iter.next();
			if (isFeatureToObserve(child.eContainingFeature())) {
				additions.put(child, null);
			}
		}
	}

	/**
	 * Events from the interaction itself go to the parent class. Events from nested objects are
	 * queued unless the notifier is already connected and the feature is name or owned comment,
	 * which child adapters handle. Containment ADD and REMOVE events queue the child object
	 * itself; other features queue the notifier as a change.
	 */
	protected void handleModelChangingEvent(final Notification msg) {
		final EObject notifier = (EObject) msg.getNotifier();
		if (notifier == this.adaptedElement) { // this is the element we observe
			super.handleModelChangingEvent(msg);
		} else if (!context.isEAConnected(notifier) || !EXPLICITLY_HANDLED_FEATURES.contains(msg.getFeature())) {

			final int eventType = msg.getEventType();
			final boolean isContainmentReference = (msg.getFeature() instanceof EReference) && ((EReference) msg.getFeature()).isContainment();

			if (eventType == Notification.ADD) {
				if (isContainmentReference) {
					this.additions.put((EObject) msg.getNewValue(), msg);
				} else {
					this.changes.put((EObject) msg.getNotifier(), msg);
				}
			} else if (eventType == Notification.ADD_MANY) {
				if (isContainmentReference) {
					for (Object obj : (List<?>) msg.getNewValue()) {
						this.additions.put((EObject) obj, msg);
					}
				} else {
					this.changes.put((EObject) msg.getNotifier(), msg);
				}
			} else if (eventType == Notification.REMOVE) {
				if (isContainmentReference) {
					// When getScheduledAddNotification reports a pending ADD for this removal, the
					// pair is treated as a move, and the method throws
					// UnsupportedOperationException instead of recording a deletion.
					Notification oppositeMsg = getScheduledAddNotification(msg);
					if (oppositeMsg != null && oppositeMsg.getEventType() == Notification.ADD) {
						// a removal with a scheduled addition is a move, which is not supported
						throw new UnsupportedOperationException("TODO: move");
					} else {
						this.deletions.put((EObject) msg.getOldValue(), msg);
					}
				} else {
					this.changes.put((EObject) msg.getNotifier(), msg);
				}
			} else if (eventType == Notification.REMOVE_MANY) {
				if (isContainmentReference) {
					for (Object obj : (List<?>) msg.getOldValue()) {
						this.deletions.put((EObject) obj, msg);
					}
				} else {
					this.changes.put((EObject) msg.getNotifier(), msg);
				}
			} else if (eventType == Notification.SET) {
				this.changes.put((EObject) msg.getNotifier(), msg);
			} else if (eventType == Notification.MOVE) {
				// In an EMF MOVE notification the old value is the former index as an Integer.
				// Moves that pass this check are accepted but not queued, so a reorder alone does
				// not wake run().
				boolean isValidMoveNotification = (msg.getOldValue() instanceof Integer) && (msg.getNewValue() instanceof EObject)
						&& msg.getPosition() >= 0;
				if (!isValidMoveNotification) {
					throw new UnsupportedOperationException("TODO: move");
				}
			} else {
				throw new UnsupportedOperationException("Unhandled event type: " + msg);
			}
		}
	}

	/**
	 * Pushes all queued work to the database. If the adapter is disconnected or all queues are
	 * empty, it returns at once and leaves the queues untouched; otherwise the finally block
	 * empties them, even after an early return or a failure.
	 */
	@Override
	public void run() {
		if (!isEAConnected()) {
			return;
		}

		if (changes.isEmpty() && additions.isEmpty() && deletions.isEmpty()) {
			return;
		}

		try {
			if (!isInteractionsSupport()) {
				return;
			}

			// Lifelines are synced first because updateMessages resolves each message end to a
			// lifeline id through the map returned here.
			Map<Lifeline, EALifelineKind> allCurrentLifelines = getAllLifelines((Interaction) adaptedElement);
			Map<Lifeline, Map.Entry<EALifelineKind, Integer>> newLifelinesToLifelineIds = updateLifelines(this.recentLifelines, allCurrentLifelines);
			List<Gate> allCurrentGates = ((Interaction) adaptedElement).getFormalGates();
			Collection<Gate> newGates = updateGates(this.recentGates, allCurrentGates);
			// The sorted order matters: each message's 1-based position in this list becomes its
			// sequence number in updateMessages.
			List<Message> allCurrentMessages = UMLMessageSorter.getMessagesInOrder((Interaction) adaptedElement);
			Map<Message, EAMessageAdapter> newMessagesToIds = updateMessages(this.recentMessages, allCurrentMessages, newLifelinesToLifelineIds);

			// Constraint strings are checked for every current message, not only queued ones, and
			// written only when they differ.
			for (Message message : allCurrentMessages) {
				String oldConstraints = EAExtendedMessageAdapter.adapt(message).getConstraintString();
				final String newConstraints = InteractionCreator.getMessageConstraintsAsStyleEx(message, oldConstraints, this.context);
				// Null-safe comparison: old null and new "x" counts as changed, both null does
				// not.
				boolean styleChanged = oldConstraints == null ? newConstraints != null : !oldConstraints.equals(newConstraints);
				if (styleChanged) {
					updateConstraints(message, newConstraints);
				}
			}
			
			// The snapshots are replaced only after every step has succeeded, so after an
			// exception the next run still compares against the previous state.
			this.recentLifelines.clear();
			this.recentLifelines.putAll(newLifelinesToLifelineIds);
			this.recentMessages.clear();
			this.recentMessages.putAll(newMessagesToIds);
			this.recentGates.clear();
			this.recentGates.addAll(newGates);
		} catch (java.sql.SQLException e) {
			// Database failures are only logged. Any other exception is also reported as a save
			// issue, with the queue sizes taken before the finally block clears them.
			EABridgeUMLActivator.log("Failed to update Interaction", IStatus.ERROR, e, true, true);
		} catch (Exception e) {
			String msg = "Severe error while saving interactions! Probably not saved: " + additions.size() + " additions, " + changes.size()
					+ " changes, and " + deletions.size() + " deletions.";
			SaveErrorHandler.reportSaveIssue(e, adaptedElement, null, true, msg, this.context);
			EABridgeUMLActivator.log(msg, IStatus.ERROR, e, false, true);
		} finally {
			// Clearing happens even after failures, so queued events are not retried; later runs
			// detect differences only through the snapshot comparisons.
			this.additions.clear();
			this.changes.clear();
			this.deletions.clear();
			
			SaveErrorHandler.promoteSaveIssues(context);
		}
	}

	/**
	 * Requires a context. Returns the extension manager's interaction flag and, when the flag is
	 * off, files a save issue so the user learns why nothing was written.
	 */
	private boolean isInteractionsSupport() {
		final EAFactoryContext context = this.getEAContext();
		if (null == context) {
			throw new IllegalStateException("EA context is null which must not be the case here!");
		}

		final EAUMLExtensionManager extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
		boolean interactionSupport = extensionManager.isSupportInteraction();

		if (!interactionSupport) {
			SaveErrorHandler.reportSaveIssue(null, this.adaptedElement, null, true,
					"Support for UML interactions is currently disabled; please enable it and reload the model.", context);
		}

		return interactionSupport;
	}

	/**
	 * Collects lifelines of this interaction and, recursively, of owned behaviors that are
	 * interactions, into one map. The kind of each is computed here, so an unsupported lifeline
	 * makes getLifelineKind throw and aborts the whole run.
	 */
	private Map<Lifeline, EALifelineKind> getAllLifelines(Interaction interaction) {
		Map<Lifeline, EALifelineKind> lifelines = new HashMap<Lifeline, EALifelineKind>();
		for (Lifeline lifeline : interaction.getLifelines()) {
			lifelines.put(lifeline, getLifelineKind(lifeline));
		}
		for (Behavior behavior : interaction.getOwnedBehaviors()) {
			if (behavior instanceof Interaction) {
				lifelines.putAll(getAllLifelines((Interaction) behavior));
			}
		}
		return lifelines;
	}

	/**
	 * Erases gates missing from the current list and inserts new ones. The live formal-gate list
	 * is returned, and run() copies it into recentGates with addAll.
	 */
	private Collection<Gate> updateGates(Set<Gate> oldGates, List<Gate> allCurrentGates) {
		for (Gate gate : oldGates) {
			if (!allCurrentGates.contains(gate)) {
				EAEraser.delete(gate, context);
			}
		}
		for (Gate gate : allCurrentGates) {
			if (!oldGates.contains(gate)) {
				InteractionCreator.insertGate(context, gate, (Interaction) adaptedElement);
			}
		}
		return allCurrentGates;
	}

	/**
	 * Overwrites the StyleEx column of the message's t_connector row; for connector id 42 the
	 * filter reads "Connector_ID=42".
	 */
	private void updateConstraints(final Message message, final String newConstraints) throws SQLException {
		Integer connectorId = this.context.getIdForConnector(message);

		// write the new styleEx string
		final String where = String.format("%s=%d", "Connector_ID", connectorId);
		final Map<String, Object> updates = Collections.singletonMap("StyleEx", (Object) newConstraints);

		this.context.db.update("t_connector", where, updates);
	}

	/**
	 * Deletes messages that disappeared, then walks the current list in order. Known messages keep
	 * their adapter and are rewritten only when messageChanged says so; new ones are inserted.
	 * Both receive position + 1, so the first message is 1, the second 2, and so on. The returned
	 * map becomes the new message snapshot.
	 */
	private Map<Message, EAMessageAdapter> updateMessages(Map<Message, EAMessageAdapter> oldMessages, List<Message> currentMessages,
			Map<Lifeline, Map.Entry<EALifelineKind, Integer>> lifelineToKindAndIds) {
		for (Message message : oldMessages.keySet()) {
			if (!currentMessages.contains(message)) {
				EAEraser.delete(message, context);
			}
		}
		// the position of a message defines the message order in EA
		int position = 0;
		Map<Lifeline, Integer> lifelineToIds = convertToLifelineToIds(lifelineToKindAndIds);
		Map<Message, EAMessageAdapter> currentMessagesToAdapter = new HashMap<Message, EAMessageAdapter>();
		for (Message message : currentMessages) {
			EAMessageAdapter newAdapter;
			if (oldMessages.keySet().contains(message)) {
				newAdapter = oldMessages.get(message);
				if (messageChanged(message, (EAExtendedMessageAdapter) newAdapter, lifelineToIds)) {
					InteractionChanger.updateMessage(context, message, lifelineToIds, position + 1);
				}
			} else {
				newAdapter = InteractionCreator.insertMessage(context, message, lifelineToIds, position + 1);
			}
			currentMessagesToAdapter.put(message, newAdapter);
			position++;
		}
		return currentMessagesToAdapter;
	}

	/**
	 * A message needs rewriting if it, or either of its ends, was queued as changed or an end is
	 * missing. It also needs rewriting if an end now maps to a different lifeline id than the
	 * adapter holds, or if the lifeline covered by its receive end was queued as changed.
	 */
	private boolean messageChanged(Message message, final EAExtendedMessageAdapter adapter, final Map<Lifeline, Integer> lifelineToIds) {
		// changed if the message itself or one of its ends is missing or changed
		if (changes.keySet().contains(message)) {
			return true;
		} else if (message.getSendEvent() == null || changes.keySet().contains(message.getSendEvent())) {
			return true;
		} else if (message.getReceiveEvent() == null || changes.keySet().contains(message.getReceiveEvent())) {
			return true;
		} else {
			if (messageEndChanged(message.getSendEvent(), adapter.getStartId(), lifelineToIds)) {
				return true;
			} else if (messageEndChanged(message.getReceiveEvent(), adapter.getEndId(), lifelineToIds)) {
				return true;
			}

			// check if the *lifeline* changed:
			if ((message.getReceiveEvent() instanceof MessageOccurrenceSpecification)
					&& changes.containsKey(((OccurrenceSpecification) message.getReceiveEvent()).getCovered())) {
				return true;
			}
			// Changes to other *properties* of lifelines do not require updates of messages

			return false;
		}
	}

	/**
	 * An end that is not an OccurrenceSpecification (for example a Gate), or one that covers no
	 * lifeline, counts as changed. A covered lifeline without an id throws. Otherwise the end
	 * changed only if its ids differ: an old start id of 10 against a lifeline now mapped to 12
	 * returns true.
	 */
	protected boolean messageEndChanged(MessageEnd messageEnd, Integer oldId, Map<Lifeline, Integer> lifelineToIds) {
		if (!(messageEnd instanceof OccurrenceSpecification)) {
			return true;
		}

		Lifeline lifeline = ((OccurrenceSpecification) messageEnd).getCovered();
		if (lifeline == null) {
			return true;
		}

		Integer lifelineId = lifelineToIds.get(lifeline);
		if (lifelineId == null) {
			throw new IllegalStateException("Message end referes to unknown lifeline: " + lifeline);
		} else if (!lifelineId.equals(oldId)) {
			return true;
		}

		return false;
	}

	/**
	 * Drops the kind and keeps only the object id of each lifeline, which is what message
	 * insertion and comparison use.
	 */
	private Map<Lifeline, Integer> convertToLifelineToIds(Map<Lifeline, Map.Entry<EALifelineKind, Integer>> lifelineToKindAndIds) {
		Map<Lifeline, Integer> lifelineToIds = new HashMap<Lifeline, Integer>(lifelineToKindAndIds.size());
		for (Lifeline lifeline : lifelineToKindAndIds.keySet()) {
			lifelineToIds.put(lifeline, lifelineToKindAndIds.get(lifeline).getValue());
		}
		return lifelineToIds;
	}

	/**
	 * First removes lifelines that are gone, using the kind and id they had, then updates or adds
	 * each current lifeline. The returned map pairs the current kind with the resulting id and
	 * becomes the new lifeline snapshot in run().
	 */
	private Map<Lifeline, Map.Entry<EALifelineKind, Integer>> updateLifelines(Map<Lifeline, Map.Entry<EALifelineKind, Integer>> oldLifelines,
			Map<Lifeline, EALifelineKind> currentLifelines) throws SQLException {

		for (Lifeline deletedLifeline : oldLifelines.keySet()) {
			if (!currentLifelines.containsKey(deletedLifeline)) {
				Map.Entry<EALifelineKind, Integer> kindAndId = oldLifelines.get(deletedLifeline);
				deleteLifeline(deletedLifeline, kindAndId.getKey(), kindAndId.getValue());
			}
		}

		Map<Lifeline, Map.Entry<EALifelineKind, Integer>> currentLifelinesToConnectableIds = new HashMap<Lifeline, Map.Entry<EALifelineKind, Integer>>();
		for (Lifeline lifeline : currentLifelines.keySet()) {
			final EALifelineKind newKind = currentLifelines.get(lifeline);
			final Integer newId;
			if (oldLifelines.keySet().contains(lifeline)) {
				final Map.Entry<EALifelineKind, Integer> oldKindAndId = oldLifelines.get(lifeline);
				newId = updateLifeline(lifeline, oldKindAndId.getKey(), oldKindAndId.getValue(), newKind);
			} else {
				newId = addLifeline(lifeline, newKind);
			}
			AbstractMap.SimpleImmutableEntry<EALifelineKind, Integer> newKindAndId = new AbstractMap.SimpleImmutableEntry<EALifelineKind, Integer>(
					newKind, newId);
			currentLifelinesToConnectableIds.put(lifeline, newKindAndId);
		}
		return currentLifelinesToConnectableIds;
	}

	/**
	 * Explicit lifelines own their row and are erased completely. Implicit ones only point at a
	 * represented element that lives elsewhere, so only their diagram objects in this
	 * interaction's diagrams are deleted.
	 */
	private void deleteLifeline(final Lifeline lifeline, final EALifelineKind kind, final Integer id) throws SQLException {
		if (EALifelineKind.isExplicit(kind)) {
			// fully delete explicit lifelines
			EAEraser.delete(lifeline, this.context);
		} else {
			// just remove the diagram object, the object is not owned by the diagram
			if (!EAFactoryHelper.nullOrEmpty(this.interactionDiagramIds)) {
				// The doubled percent sign leaves a literal %s for the Where object to fill with
				// the diagram ids joined by commas; for id 7 the template is "Object_ID=7 AND
				// Diagram_ID IN (%s)".
				final IDatabaseAccess.Where where = new IDatabaseAccess.Where(String.format("%s=%d AND %s IN (%%s)", "Object_ID", id,
						"Diagram_ID"), this.interactionDiagramIds, ",");
				this.context.db.delete("t_diagramobjects", where);
			}
		}
	}

	/**
	 * Returns the id that messages will attach to: the new row's id for explicit lifelines, the
	 * represented instance's or classifier's id, or the id at the end of the part/port chain. For
	 * implicit kinds it also inserts a "lifeline" diagram object for that id.
	 */
	private Integer addLifeline(Lifeline lifeline, EALifelineKind kind) {
		if (EALifelineKind.isExplicit(kind)) {
			// explicitly handle lifeline
			IDs ids = InteractionCreator.insertExplicitLifeline(context, lifeline, (Interaction) adaptedElement);
			context.addElement(lifeline, ids.id, ids.guid);

			return ids.id;
		} else if (EALifelineKind.IMPLICIT_INSTANCE == kind || EALifelineKind.IMPLICIT_CLASSIFIER == kind) {
			PackageableElement represents = this.getRepresentedInstanceOrClassifier(lifeline);
			Integer representsId = context.getIdForElement(represents);
			InteractionCreator.insertInteractionDiagramObject(context, representsId, (Interaction) adaptedElement, "lifeline");
			return representsId;
		} else if (EALifelineKind.IMPLICIT_PART == kind || EALifelineKind.IMPLICIT_PORT == kind) {
			List<Property> partsAndPort = getLifelinePartOrPort(lifeline);
			IDs partOrPortIds = getOrCreateRedundantPartsAndPort(partsAndPort);
			InteractionCreator.insertInteractionDiagramObject(context, partOrPortIds.id, (Interaction) adaptedElement, "lifeline");
			return partOrPortIds.id;
		} else {
			throw new UnsupportedOperationException("Invalid lifeline kind: " + kind);
		}
	}

	/**
	 * Handles each pair of old and new kinds. The branch order matters: explicit-to-explicit pairs
	 * are caught before the implicit checks, and the last two branches can only meet part or port
	 * kinds. Explicit rows are deleted or created as the kind changes, and diagram objects are
	 * redirected from the old id to the new one. The final else is reached only when a kind is
	 * null.
	 */
	private Integer updateLifeline(Lifeline lifeline, EALifelineKind oldKind, Integer oldId, EALifelineKind newKind) throws SQLException {
		Integer connectableId;
		if (EALifelineKind.EXPLICIT_WITHOUT_TYPE == oldKind && EALifelineKind.EXPLICIT_WITHOUT_TYPE == newKind) {
			// nothing to do, only the id is needed
			connectableId = context.getIdForElement(lifeline);
		} else if (EALifelineKind.isExplicit(oldKind) && EALifelineKind.isExplicit(newKind)) {
			// set changed type
			PackageableElement represented = getRepresentedInstanceOrClassifier(lifeline);
			// Covers both a change of type and a change between typed and untyped, since any
			// explicit pair other than untyped-to-untyped lands here.
			ElementChanger.setElementType(context, lifeline, represented);
			connectableId = context.getIdForElement(lifeline);
		} else if (EALifelineKind.isImplicit(oldKind) && EALifelineKind.isExplicit(newKind)) {
			// explicitly insert lifeline and set its type
			IDs ids = InteractionCreator.insertExplicitLifeline(context, lifeline, (Interaction) adaptedElement);
			context.addElement(lifeline, ids.id, ids.guid);
			PackageableElement represented = getRepresentedInstanceOrClassifier(lifeline);
			ElementChanger.setElementType(context, lifeline, represented);
			connectableId = ids.id;
		} else if (EALifelineKind.isExplicit(oldKind)
				&& (EALifelineKind.IMPLICIT_INSTANCE == newKind || EALifelineKind.IMPLICIT_CLASSIFIER == newKind)) {
			// delete explicit lifeline and redirect diagram object
			context.db.delete("t_object", "Object_ID" + "=" + oldId);
			PackageableElement represented = getRepresentedInstanceOrClassifier(lifeline);
			Integer representedId = context.getIdForElement(represented);
			redirectDiagramObjectId(oldId, representedId);
			connectableId = representedId;
		} else if (EALifelineKind.isImplicit(oldKind)
				&& (EALifelineKind.IMPLICIT_INSTANCE == newKind || EALifelineKind.IMPLICIT_CLASSIFIER == newKind)) {
			// redirect diagram object
			PackageableElement represented = getRepresentedInstanceOrClassifier(lifeline);
			Integer representedId = context.getIdForElement(represented);
			redirectDiagramObjectId(oldId, representedId);
			connectableId = representedId;
		} else if (EALifelineKind.isExplicit(oldKind) && EALifelineKind.isImplicit(newKind)) {
			// delete explicit lifeline and redirect diagram object
			context.db.delete("t_object", "Object_ID" + "=" + oldId);
			List<Property> partsAndPort = getLifelinePartOrPort(lifeline);
			IDs ids = getOrCreateRedundantPartsAndPort(partsAndPort);
			redirectDiagramObjectId(oldId, ids.id);
			connectableId = ids.id;
		} else if (EALifelineKind.isImplicit(oldKind) && EALifelineKind.isImplicit(newKind)) {
			// redirect diagram object to the (possibly changed) part or port
			List<Property> partsAndPort = getLifelinePartOrPort(lifeline);
			IDs ids = getOrCreateRedundantPartsAndPort(partsAndPort);
			redirectDiagramObjectId(oldId, ids.id);
			connectableId = ids.id;
		} else {
			throw new UnsupportedOperationException("Implement lifeline transition " + oldKind + " -> " + newKind);
		}
		return connectableId;
	}

	/**
	 * Takes a chain from the outermost part to the innermost part or port and returns the ids the
	 * lifeline attaches to. [p] gives p's own ids. [p, q] gives the nested part created or found
	 * for q under p. [p, q, port] gives the part-port entry under q's nested part. It returns null
	 * for a null or empty list, and throws if a port is first or not last.
	 */
	private IDs getOrCreateRedundantPartsAndPort(List<Property> partsAndPort) {
		if (null == partsAndPort || partsAndPort.isEmpty()) {
			return null;
		} else {
			Integer partId = null;
			for (Property partOrPort : partsAndPort) {
				if (partOrPort instanceof Port) {
					if (null == partId) {
						throw new IllegalArgumentException("A port must not be the first element in the list: " + partsAndPort);
					} else if (partsAndPort.lastIndexOf(partOrPort) != partsAndPort.size() - 1) {
						throw new IllegalArgumentException("Port must be the last element in the list: " + partsAndPort);
					} else {
						Integer portId = context.getIdForElement(partOrPort);
						return ElementCreator.getOrInsertPartPort(context, partId, portId, (Port) partOrPort);
					}
				} else {
					if (null == partId) {
						partId = context.getIdForElement(partOrPort);
						if (partsAndPort.size() == 1) {
							// there is only a part and no port; the part itself is the lifeline's
							// connectable and hence lifeline target in EA
							return new IDs(context.getGuidForElement(partOrPort), partId, EAObjectType.CONNECTOR);
						}
					} else {
						IDs nestedPartIds = ElementCreator.getOrInsertPartPart(context, partId, partOrPort);
						partId = nestedPartIds.id;
						if (partsAndPort.get(partsAndPort.size() - 1) == partOrPort) {
							// the last element is a part; its nested part becomes the lifeline's
							// connectable and hence lifeline target in EA
							return nestedPartIds;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the part/port chain by following decomposing lifelines outward and appending on the
	 * way back, so the outermost part comes first. For example, a lifeline for port pt inside a
	 * decomposition of a lifeline for part p yields [p, pt]. The cast also covers ports, since
	 * Port is a Property.
	 */
	private List<Property> getLifelinePartOrPort(Lifeline lifeline) {
		final Property partOrPort = (Property) lifeline.getRepresents();
		final Lifeline owningPartLifeline = getOwningPartLifeline(lifeline);
		if (null == owningPartLifeline) {
			final ArrayList<Property> result = new ArrayList<Property>();
			result.add(partOrPort);
			return result;
		} else {
			final List<Property> result = getLifelinePartOrPort(owningPartLifeline);
			result.add(partOrPort);
			return result;
		}
	}

	/**
	 * Returns the first other lifeline in the enclosing interaction whose decomposedAs is a
	 * PartDecomposition covering this lifeline, or null if none exists.
	 */
	private Lifeline getOwningPartLifeline(final Lifeline lifeline) {
		for (InteractionFragment fragment : lifeline.getCoveredBys()) {
			if (fragment instanceof PartDecomposition) {
				// search the lifeline that decomposes the fragment
				for (Lifeline partLifeline : fragment.getEnclosingInteraction().getLifelines()) {
					if (partLifeline != lifeline && partLifeline.getDecomposedAs() == fragment) {
						return partLifeline;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Moves diagram objects from one object id to another, but only in this interaction's
	 * diagrams. For old id 7, new id 12 and diagrams [3, 5], the rows matching "Object_ID=7 AND
	 * Diagram_ID IN (3,5)" get Object_ID=12.
	 */
	private void redirectDiagramObjectId(Integer oldId, Integer newId) throws SQLException {
		if (EAFactoryHelper.nullOrEmpty(this.interactionDiagramIds)) {
			return;
		}
		final String where = String.format("%s=%d AND %s IN (%s)", "Object_ID", oldId, "Diagram_ID",
				JoinStr.join(",", this.interactionDiagramIds));
		final Map<String, Object> update = Collections.singletonMap("Object_ID", (Object) newId);
		this.context.db.update("t_diagramobjects", where, update);
	}

	/**
	 * Returns null when nothing is represented or the owned property is untyped, and throws for a
	 * represented element that is not a property owned by the lifeline's interaction. A stamped
	 * IMPLICIT_INSTANCE annotation with exactly one reference wins only if that reference is an
	 * InstanceSpecification classified by the type and has a valid id; otherwise the classifier is
	 * returned.
	 */
	private PackageableElement getRepresentedInstanceOrClassifier(Lifeline lifeline) {
		ConnectableElement represents = lifeline.getRepresents();
		if (represents == null) {
			return null;
		} else if (represents instanceof Property && represents.getOwner() == lifeline.getInteraction()) {
			if (represents.getType() instanceof Classifier) {
				Classifier classifier = (Classifier) represents.getType();
				EAnnotation annotation = lifeline.getEAnnotation("http://com.syvilia.bridges.ea.uml/EA-specifics");
				if (annotation != null && annotation.getReferences().size() == 1) {
					if (annotation.getDetails().get(EALifelineKind.class.getSimpleName()).equals(EALifelineKind.IMPLICIT_INSTANCE.name())) {
						EObject instance = annotation.getReferences().get(0);
						if (instance instanceof InstanceSpecification
								&& ((InstanceSpecification) instance).getClassifiers().contains(classifier)
								&& IDs.isValidId(this.context.getIdForElement(instance))) {
							return (InstanceSpecification) instance;
						}
					}
				}
				return classifier;
			}
		} else {
			throw new IllegalStateException("Lifeline reference to represented property is missing type: " + lifeline);
		}
		return null;

	}
}
