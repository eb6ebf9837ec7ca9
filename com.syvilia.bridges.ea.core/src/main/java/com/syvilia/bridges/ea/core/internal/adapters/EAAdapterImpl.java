package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.internal.utils.ReflectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Abstract implementation of {@link EAAdapter} that forwards model changes of the adapted
 * element to the abstract <code>do...</code> methods.
 */
public abstract class 
	EAAdapterImpl extends AdapterImpl implements EAAdapter {

	/**
	 * Notifications are only handled if the notification has one of the {@link Notification#getEventType()} as defined here:
	 * <ul>
	 * <li>{@link Notification#REMOVE} = 4;
	 * <li>{@link Notification#ADD} = 3;
	 * <li>{@link Notification#ADD_MANY} = 5;
	 * <li>{@link Notification#REMOVE_MANY} = 6;
	 * <li>{@link Notification#MOVE} = 7;
	 * <li>{@link Notification#SET} = 1;
	 * </ul>
	 */
	public static final Set<Integer> EVENT_TYPES_MODEL_CHANGING;
	static {
		// Only these types are forwarded. UNSET, RESOLVE, REMOVING_ADAPTER and custom types such
		// as AddedToEANotification's 11 are dropped by notifyChanged.
		EVENT_TYPES_MODEL_CHANGING = new HashSet<Integer>(
				Arrays.asList(Notification.REMOVE, Notification.ADD, Notification.ADD_MANY,
						Notification.REMOVE_MANY, Notification.MOVE, Notification.SET));
	}
	
	
	/** <code>true</code> means {@link #doAdd(EObject, List, EReference)} is called, otherwise not */
	private boolean notifyAdd = true;
	/**
	 * Must not be null. The constructor does not check it, but isFeatureToObserve dereferences it
	 * for every notification that has a feature.
	 */
	private final Set<EStructuralFeature> features;

	protected EAFactoryContext context;
	protected final EObject adaptedElement;
	
	/**
	 * Filled by getIDs on the first successful lookup and then kept, also after disconnectFromEA
	 * clears the context.
	 */
	private IDs ids;
	private List<IDs> redundantIDs;
	
	/**
	 * Constructor with arguments for {@link #context}, {@link #adaptedElement} and the features to observe.
	 * 
	 * @param context The {@link EAFactoryContext} of the associated element.
	 * @param adaptedElement The associated element.
	 * @param features The features whose changes are handled.
	 */
	public EAAdapterImpl(final EAFactoryContext context, final EObject adaptedElement, final Set<EStructuralFeature> features) {
		super();
		// Only context and element are checked; features may still be null here.
		if (adaptedElement == null || context == null) {
			throw new IllegalStateException("Arguments must not be null");
		}
		
		this.context = context;
		this.adaptedElement = adaptedElement;
		this.features = features;
	}
	
	/**
	 * Retrieves the {@link EAAdapter} from the {@link EObject} (or <code>null</code> if the list of
	 * Adapters does not contain an {@link EAAdapter}) or returns <code>null</code> if the element is {@code null}. 
	 * @param object
	 * @return The {@link EAAdapter} from the {@link EObject} (or <code>null</code> if the element is 
	 * 	{@code null} or the list of Adapters does not contain an {@link EAAdapter})
	 */
	public static EAAdapter adapt(final EObject object) {
		if (object == null) {
			return null;
		}
		
		// EcoreUtil.getAdapter asks each adapter's isAdapterForType, so the first adapter whose
		// class implements EAAdapter is returned.
		return (EAAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAAdapter.class);
	}
	
	
	public boolean isEAConnected() {
		IDs loadedIDs = getIDs();
		// Without a GUID, or after disconnect has nulled the context, the element never counts as
		// connected.
		if (loadedIDs == null || loadedIDs.guid == null || context == null) {
			return false;
		}
		
		// the adapted element must be contained in the loaded EA resource
		if((adaptedElement.eResource() == context.getEAResource() && context.getEAResource().isLoaded()) ||
			context.isUnloading()) {
			// While the context is unloading, the element counts as connected even if it is no
			// longer in the EA resource.
			return true;
		}
		return false;
	}
	
	public boolean disconnectFromEA(boolean andChildren) {
		// Children are disconnected first, each with andChildren false, since eAllContents already
		// covers every depth.
		if (andChildren) {
			TreeIterator<EObject> iter = adaptedElement.eAllContents();
			while (iter.hasNext()) {
				EObject child = iter.next();
				EAAdapter adapter = adapt(child);
				if (adapter != null) {
					adapter.disconnectFromEA(false);
				}
			}
		}
		if (context != null) { 
			// context.remove runs only when IDs can be resolved. It must run before context is
			// nulled, because getIDs needs the context for a first lookup.
			if(getIDs() != null) {
				context.remove(adaptedElement, EAAdapterImpl.this);
			}
			adaptedElement.eAdapters().remove(EAAdapterImpl.this);
			context = null;
			return true;
		}
		else {
			// Already disconnected: the adapter still detaches from the element, but false reports
			// that no synchronization was stopped.
			adaptedElement.eAdapters().remove(EAAdapterImpl.this);
			return false;
		}
	}
	
	@Override
	public EAFactoryContext getEAContext() {
	 return context;	
	}
	
	public boolean isAdapterForType(Object type) {
		// Matches any class or interface this adapter's class is assignable to, e.g.
		// EAAdapter.class or EAAdapterImpl.class; adapt relies on this.
		if (type instanceof Class<?> && 
				((Class<?>) type).isAssignableFrom(getClass())) {
			return true;
		}
		return false;
	}
	
	public IDs getIDs() {
		if(ids == null && context != null) {
			String guid = context.getGuidForElement(adaptedElement);
			// No GUID leaves ids null, so the lookup is repeated on the next call.
			if(guid != null) {
				EAObjectType eaObjectType = context.getObjectType(adaptedElement);
				if (eaObjectType != null) {
					Integer id = context.getIdFor(adaptedElement, eaObjectType);
					ids = new IDs(guid, id, eaObjectType);
				}
				else {
					// Without an object type, no ID is looked up and a GUID-only entry is cached.
					ids = new IDs.GUID(guid);
				}
			}
		}
		return ids;
	}
	
	/**
	 * Just delegates the getter to the ids
	 * @return
	 */
	public EAObjectType getEAObjectType() {
		IDs tmpIDs = getIDs();
		return tmpIDs == null ? null : tmpIDs.eaElementType;
	}
	
	/**
	 * Just delegates the getter to the ids
	 * @return
	 */
	public Integer getId() {
		IDs tmpIDs = getIDs();
		return tmpIDs == null ? null : tmpIDs.id;
	}
	
	/**
	 * Just delegates the getter to the ids
	 * @return
	 */
	public String getGuid() {
		IDs tmpIDs = getIDs();
		return tmpIDs == null ? null : tmpIDs.guid;
	}
	
	/**
	 * Adds a redundant {@link IDs} entry to this {@link EAAdapter}, unless an equal one is already contained.
	 * 
	 * @param guid
	 *            GUID.
	 * @param id
	 *            ID.
	 * @param type
	 *            {@link EAObjectType}.
	 * @throws IllegalArgumentException
	 *             If only one of the arguments 'type' and 'id' is <code>null</code> (to make clear that
	 *             they can <b>not</b> be set independent of each other).
	 * 
	 */
	public void addRedundantID(final String guid, final Integer id, final EAObjectType type) {
		// Fails when exactly one of them is null. For example, id 5 with type null throws, while
		// both null yields a GUID-only entry.
		if ((type == null ^ id == null)) {
			throw new IllegalArgumentException("Either none or both arguments 'id' and 'type' must be null, not only one of them!");
		}
		
		IDs ids = type == null ? new IDs.GUID(guid) : new IDs(guid, id.intValue(), type);
		if (redundantIDs == null) {
			redundantIDs = new ArrayList<IDs>(4);
		}
		// Duplicates are detected through IDs.equals, so an equal entry is not added twice.
		if (!redundantIDs.contains(ids)) {
			redundantIDs.add(ids);
		}
	}
	
	/**
	 * Adds some {@link #redundantIDs} to this {@link EAAdapter}.
	 * 
	 * @param ids
	 * 				the {@link IDs} to add.
	 */
	public void addRedundantIDs(final Collection<IDs> ids) {
		// Null or empty input is a no-op. Unlike addRedundantID, entries here are appended without
		// a duplicate check, and the first call copies the collection.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		
		if (redundantIDs == null) {
			redundantIDs = new ArrayList<IDs>(ids);
		}
		else {
			redundantIDs.addAll(ids);
		}
	}
	
	
	/**
	 * The list of redundant {@link IDs} of this adapter. Returns an empty list if
	 * {@link #addRedundantID(String, Integer, EAObjectType)} or {@link #addRedundantIDs(Collection)}
	 * was not called before.
	 * 
	 * @return the redundantIDs
	 */
	public List<IDs> getRedundantIDs() {
		// Returns the live list once one exists, so later additions show through. The empty list
		// returned otherwise cannot be modified.
		return redundantIDs == null ? Collections.<IDs> emptyList() : redundantIDs;
	}

	public boolean isFeatureToObserve(final EStructuralFeature feature) {
		return features.contains(feature);
	}


	@Override
	public void notifyChanged(Notification msg) {
		// Nothing is forwarded while the context is loading, unloading or read-only, nor after
		// disconnectFromEA has nulled the context.
		if (context == null || context.isLoading() || context.isUnloading() || context.isReadonly()) {
			return;
		}
		
		EStructuralFeature msgFeature = (EStructuralFeature) msg.getFeature();
		// Notifications without a feature, such as AddedToEANotification, are ignored.
		if (msgFeature == null) {
			return;
		}

		if (isFeatureToObserve(msgFeature)) {
			if (EVENT_TYPES_MODEL_CHANGING.contains(msg.getEventType())) {
				handleModelChangingEvent(msg);
			}
		}
	}
		
	protected void handleModelChangingEvent(Notification msg) {
		EStructuralFeature msgFeature = (EStructuralFeature) msg.getFeature();
		Object notifier = msg.getNotifier();
		int eventType = msg.getEventType();
		
		if(eventType == Notification.ADD_MANY) {
			Object newElements = msg.getNewValue();
			// ADD_MANY carries the added elements as a collection in the new value. Any other
			// value is only reported, and only in debug mode.
			if (newElements instanceof Collection<?>) {
				handleAddElements(notifier, msgFeature,
						(Collection<?>) newElements);
			}
			else if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("EAAdapterImpl.notifyChanged() - invalid ADD_MANY input: " + newElements);
			}
		}
		else if(eventType == Notification.ADD) {
			Object newElement = msg.getNewValue();
			// Wrapping lets single and multiple adds share one path; the element may be null.
			Set<Object> set = Collections.singleton(newElement);
			handleAddElements(notifier, msgFeature,set);
		}
		else if(eventType == Notification.REMOVE_MANY) {
			Object oldElements = msg.getOldValue();
			// REMOVE_MANY carries the removed elements in the old value. msg.getPosition() is
			// passed unchanged for the whole collection.
			if (oldElements instanceof Collection<?>) {
				handleRemoveElements(notifier, msgFeature,
						(Collection<?>) oldElements, msg.getPosition());
			}
			else if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("EAAdapterImpl.notifyChanged() REMOVE_MANY expects list as value but found: " + oldElements);
			}
		}
		else if(eventType == Notification.REMOVE) {
			Object oldElement = msg.getOldValue();
			//check if the removal is followed by an ADD of the same element, i.e. the element is moved
			Notification oppositeMsg = getScheduledAddNotification(msg);
			
			// A REMOVE followed in the same notification chain by an ADD of the identical object
			// is treated as a move, but only if the object is in the EA resource when this runs.
			// Otherwise it is handled as a plain removal.
			if (oppositeMsg != null && oldElement instanceof EObject && 
					((EObject)oldElement).eResource() == context.getEAResource()) {
				//ensures that elements moved in the notifier hierarchy are not added twice in EA 
				handleMoveElement(oldElement, oppositeMsg.getNotifier(),(EStructuralFeature) oppositeMsg.getFeature());
			}
			else {
				handleRemoveElements(notifier, msgFeature, Collections.singleton(oldElement),msg.getPosition());
			}
		}
		else if(eventType == Notification.SET) {
			Object newValue = msg.getNewValue();
			Object oldValue = msg.getOldValue();
			// Identical old and new values are skipped; equal but distinct objects are still
			// forwarded.
			if(notifier instanceof EObject && newValue != oldValue) {
				handleSetValue((EObject)notifier, newValue, msgFeature);
			}
		}
		else if(eventType == Notification.MOVE) {
			// new value contains the moved element, old value contains its old index
			handleReorder((EObject) notifier, msg.getNewValue(), msgFeature, (Integer)msg.getOldValue(), msg.getPosition());
		}
	}

	/**
	 * Called when an element gets re-ordered in a list of a parent element. 
	 * @param parent
	 * @param moved 
	 * @param feature 
	 * @param oldPosition 
	 * @param newPosition 
	 */
	private void handleReorder(final EObject parent, final Object moved,
			final EStructuralFeature feature, Integer oldPosition, int newPosition) 
	{
		// Only EA-connected elements in containment features are reordered; anything else is just
		// reported on System.err.
		if (moved instanceof EObject && context.isEAConnected((EObject) moved) &&
				feature instanceof EReference && ((EReference) feature).isContainment()) {
			//redirect the move to the re-order method
			doReorder((EObject) moved, feature, oldPosition, newPosition);
		}
		else {
			System.err.println("EAAdapterImpl.handleReorder() TODO handle reordering of element: " + moved);
		}
	}

	/**
	 * @param removalNotification
	 *            The notification whose {@link Notification#getOldValue()} is searched as new value
	 *            of a following ADD notification. Must not be {@code null} of course.
	 * @return the following ADD {@link Notification} or {@code null} if there is none
	 */
	protected Notification getScheduledAddNotification(Notification removalNotification) {
		// Walks the whole chain after the removal, not just the next entry, and compares new
		// values by identity.
		Notification addNotification = getNextNotification(removalNotification);
		while(addNotification instanceof Notification) {
			if(Notification.ADD == addNotification.getEventType() &&
					removalNotification.getOldValue() == addNotification.getNewValue()) {
				return addNotification;
			}
			addNotification = getNextNotification(addNotification);
		}
		return null;
	}

	private Notification getNextNotification(Notification msg) {
		if (msg instanceof NotificationImpl) {
			try {
				// Reads the private chaining field "next" of EMF's NotificationImpl by reflection.
				// If it cannot be read, the removal is handled as a plain removal.
				Object next = ReflectionUtil.getPrivateFieldValue(msg, "next");
				return next == null || !(next instanceof Notification) ? null : (Notification) next;
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	
	private void handleSetValue(EObject element, Object newValue, EStructuralFeature feature) {
		if(EcorePackage.Literals.EMODEL_ELEMENT__EANNOTATIONS.equals(feature)) {
			// annotations are handled as containment changes
			return;
		}
		else {
			doSet(element, newValue, feature);
		}
	}
	
	private void handleAddElements(Object notifier, EStructuralFeature feature, Collection<?> newElements) {
		// Adds are forwarded only while this adapter's own element is EA-connected; otherwise
		// nothing reaches EA.
		if (notifier instanceof EObject && isEAConnected()) {
			if (feature instanceof EReference &&
					((EReference)feature).isContainment()) {
				handleAddContainmentElements((EObject) notifier, (EReference)feature, newElements);
			}
			else if(feature instanceof EReference) {
				handleAddReferencedElements((EObject) notifier, (EReference)feature, newElements);
			}
			else { //assume feature is normal EAttribute
				// For attributes, doSet receives only the added values, not the full attribute
				// list.
				doSet((EObject)notifier, newElements, feature);
			}
		}
		else {
			System.err.println("EAAdapterImpl.handleAddElements() does not work if notifier is not EA connected: " + notifier);
		}
	}
	

	/**
	 * Sets {@link #notifyAdd} to <code>false</code> to suppress the call of {@link #doAdd(EObject, List, EReference)}.
	 * You <b>must</b> call {@link #enableAddNotification()} again.
	 */
	public void disableAddNotification() {
		// Not nestable: a second disable before enable throws, so every disable must be paired
		// with one enable, e.g. in try/finally.
		if (!notifyAdd) {
			throw new IllegalStateException("Notification is already disabled!");
		}
		notifyAdd = false;
	}
	
	/**
	 * Sets {@link #notifyAdd} to <code>true</code> to enable the call of {@link #doAdd(EObject, List, EReference)} after it 
	 * was suppressed by a call of {@link #disableAddNotification()}. Note that the notification is by default <code>true</code>.
	 */
	public void enableAddNotification() {
		if (notifyAdd) {
			throw new IllegalStateException("Notification is already enabled!");
		}
		notifyAdd = true;
	}
	
	private void handleAddContainmentElements(final EObject notifier, final EReference feature, final Collection<?> newElements) {
		if (!notifyAdd) { //may be disabled via disableAddNotification()
			return;
		}
		List<EObject> actualList = new ArrayList<EObject>(newElements.size());
		for (Object newElement : newElements) {
			// Non-EObjects and elements that already carry an EAAdapter are skipped. doAdd is not
			// called if none remain.
			if (ignoreElementToBeAdded(newElement) || 
					!(newElement instanceof EObject) ||
					adapt((EObject) newElement) != null) {
				continue;
			}
			actualList.add((EObject) newElement);
		}
		
		if (!actualList.isEmpty()) {
			doAdd(notifier, actualList, feature);
		}
	}

	private void handleAddReferencedElements(final EObject element, final EReference feature, final Collection<?> newElements) {
		List<EObject> actualList = new ArrayList<EObject>(newElements.size());
		for (Object newElement : newElements) {
			if (ignoreElementReferenceToBeAdded(newElement)) {
				continue;
			}
			if (newElement instanceof EObject) {
				EObject newEObject = (EObject) newElement;
				if (context.isEAConnected(newEObject)) { //i.e. the referenced element exists already in EA
					actualList.add(newEObject);
				}
				else { //element not added so far, add the reference only after the element was added
					// Defers the reference until the target is added to EA. Returning true removes
					// this adapter after its first notification, even when the owner is no longer
					// connected and nothing is added.
					newEObject.eAdapters().add(new AddedToEAAdapter() {
						@Override
						protected boolean notifyAdded(EObject addedElement, EAObjectType type,
								Integer id, String guid) {
							if (context != null && context.isEAConnected(element)) { //not necessary to add links if parent (i.e. owner of the list) is also not existing in EA
								doAddReferences(element, Collections.singletonList((EObject) newElement), feature);
							}
							return true;
						}
					});
				}
			}
			else {
				System.err.println("EAAdapterImpl.handleAddFeatureElements(): don't know how to handle: " + newElement);
			}
		}
		if (!actualList.isEmpty()) {
			doAddReferences(element, actualList, feature);
		}
	}


	private void handleRemoveElements(Object notifier, EStructuralFeature feature, Collection<?> oldElements, int position) {
		// Unlike adds, removals do not require this element to be EA-connected. For attributes,
		// removing any value (e.g. one of three) results in a single doSet with null.
		if (feature instanceof EReference && ((EReference)feature).isContainment()) {
			handleRemoveContainmentElements(notifier, (EReference)feature, oldElements,position);
		}
		else if(notifier instanceof EObject && feature instanceof EReference) {
			handleRemoveFeatureElements((EObject) notifier, (EReference)feature, oldElements);
		} else if (feature instanceof EAttribute) {
			// removeValues from EA by just setting one empty value
			doSet((EObject)notifier, null, feature);
		}
		else {
			System.err.println("EAAdapterImpl.handleRemoveElements() does not work if notifier is not EA connected: " + notifier);
		}
	}

	
	private void handleRemoveContainmentElements(Object notifier, EReference feature, Collection<?> oldElements,int position) {
		// Annotations are removed without checking for an adapter. Removals from a notifier that
		// is not an EObject are ignored.
		for(Object oldElement : oldElements) {
			if (ignoreElementToBeRemoved(oldElement)) {
				continue;
			}
			
			if(notifier instanceof EObject) {
				if (oldElement instanceof EAnnotation) {
					doRemove((EObject) notifier, (EAnnotation) oldElement);
				}
				else if (oldElement instanceof EObject) {
					if (adapt((EObject)oldElement) != null) { //remove only if exists in EA
						doRemove((EObject) notifier, (EObject) oldElement, position);
					}
				}
				else {
					System.err.println("EAAdapterImpl.handleRemoveContainmentElements(): don't know how to handle remove element because it is not of type 'EObject': " + oldElement);
				}
			}
		}		
	}

	private void handleRemoveFeatureElements(EObject notifier, EStructuralFeature feature, Collection<?> oldElements) {
		// The ignore hook is asked once for the notifier, not once per removed reference.
		if (ignoreElementReferenceToBeRemoved(notifier)) {
			return;
		}
		
		for(Object oldElement : oldElements) {
			doRemoveReference(notifier, oldElement, feature);
		}
	}
	
	private void handleMoveElement(Object element, Object newParent, EStructuralFeature feature) {
		// newParent is cast without a check; it is the notifier of the matching ADD.
		if (element instanceof EObject && context.isEAConnected((EObject)element) && feature instanceof EReference
				&& ((EReference)feature).isContainment()) {
			doMove((EObject) element, (EObject) newParent, (EReference) feature);
		}
	}
	
	/**
	 * Subclasses can check if the element should be ignored (not being added to EA). 
	 * By default nothing is excepted, so if the method is not overridden everything is added.
	 *  
	 * @param element
	 *          the element to be added.
	 * @return <code>true</code> if the element should be ignored, <code>false</code> by default.
	 */
	protected boolean ignoreElementToBeAdded(final Object element) {
		return false;
	}
	
	/**
	 * Subclasses can check if the element should be ignored (not being added to the corresponding feature in EA). 
	 * By default nothing is excepted, so if the method is not overridden everything is added.
	 *  
	 * @param element
	 *          the element to be added.
	 * @return <code>true</code> if the element should be ignored, <code>false</code> by default.
	 */
	protected boolean ignoreElementReferenceToBeAdded(final Object element) {
		return false;
	}
	
	/**
	 * Subclasses can check if the element should be ignored (from being removed from EA). 
	 * By default nothing is excepted, so if the method is not overridden everything is removed.
	 *  
	 * @param element
	 *          the element to be removed.
	 * @return <code>true</code> if the element should be ignored, <code>false</code> otherwise.
	 */
	protected boolean ignoreElementToBeRemoved(final Object element) {
		return false;
	}
	
	/**
	 * Subclasses can check if the element's references should be ignored (not being removed from the corresponding feature in EA). 
	 * By default nothing is excepted, so if the method is not overridden all references are removed.
	 *  
	 * @param element
	 *          the element whose references are removed.
	 * @return <code>true</code> if the element reference should be ignored, <code>false</code> otherwise.
	 */
	protected boolean ignoreElementReferenceToBeRemoved(final Object element) {
		return false;
	}
	
	/**
	 * Method for adding elements to EA. This method depends on the kind of element
	 * that is added and should therefore be implemented correctly by the subclasses.
	 * @param parent
	 *            the parent element at which the new elements are added
	 * @param elements
	 *            the new elements
	 * @param feature
	 *            the feature (or role) under which to add the new elements
	 */
	protected abstract void doAdd(final EObject parent, final List<EObject> elements, final EReference feature);
	
	
	/**
	 * Method to add cross references from an element to other elements.
	 * 
	 * @param element
	 *            the element that references the other elements
	 * @param referencedElements
	 *            the referenced elements
	 * @param feature
	 *            the feature of the references
	 */
	protected abstract void doAddReferences(final EObject element, final List<EObject> referencedElements, final EStructuralFeature feature);
	
	/**
	 * <p>
	 * Called when an element is moved across the hierarchy.
	 * <p>
	 * If elements should only be re-ordered within the current hierarchy, please implement {@link #doReorder(EObject, EStructuralFeature, Integer, int)}
	 *
	 * @param element
	 * 			the element to be moved in the hierarchy
	 * @param newParent
	 * 			the new parent element beneath the element is moved to 
	 * @param feature
	 * 			the feature under which to add the element
	 */
	protected abstract void doMove(final EObject element, final EObject newParent, EReference feature);


	/**
	 * Method to be called when an element has to be removed. If the element should not be deleted
	 * from EA but only the connection, use {@link #doRemoveReference(EObject, Object, EStructuralFeature)} instead.
	 * 
	 * @param parent
	 *            the parent element of the removed element
	 * @param element
	 *            the removed element
	 * @param position
	 *            the position of the removed element in the feature list of the parent
	 */
	protected abstract void doRemove(final EObject parent, final EObject element, final int position);


	/**
	 * Method to be called when an {@link EAnnotation} has to be removed. 
	 * @param parent
	 *            the parent element the removed element
	 * @param annotation
	 *            the removed element
	 */
	protected abstract void doRemove(final EObject parent, final EAnnotation annotation);


	/**
	 * Method to remove a cross reference from an element to another.
	 * 
	 * @param element
	 *            the element to delete the reference from
	 * @param newElement
	 *            the element to delete the reference to
	 * @param eStructuralFeature
	 *            the feature of the reference
	 */
	protected abstract void doRemoveReference(final EObject element, final Object newElement, final EStructuralFeature eStructuralFeature);


	/**
	 * Method to be called when an element has to be re-ordered within the list of its parent.
	 * 
	 * @param parent
	 *            the element that is re-ordered
	 * @param feature
	 *            the feature that contains the list in which it is re-ordered
	 * @param oldPos
	 *            the former position of the element
	 * @param newPos
	 *            the new position of the element
	 */
	protected abstract void doReorder(final EObject parent, final EStructuralFeature feature, final Integer oldPos, final int newPos);


	/**
	 * Method to be called if a SET/MODIFICATION of one {@link EObject}s value has taken place.
	 * 
	 * @param element
	 *            the changed element
	 * @param newValue
	 *            the new value of the feature, possibly {@code null}.
	 * @param feature
	 *            the feature of the value
	 */
	protected abstract void doSet(final EObject element, final Object newValue, final EStructuralFeature feature);


	/**
	 * Method to be called when an element is re-added to EA.
	 * @param element
	 */
	protected abstract void doReAdd(EObject element);



}
