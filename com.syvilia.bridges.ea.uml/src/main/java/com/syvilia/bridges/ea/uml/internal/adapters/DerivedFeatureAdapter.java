package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.uml2.types.TypesPackage;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralReal;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;

/**
 * Notifies a derived feature's changes, which is based on a derivation
 * from navigable children.
 * <p>
 * Example:
 * <pre>
 *  This could be a derived feature for @UML:class: class.hasPreconditions:Boolean, which 
 *  computes "class.precondition.size() > 0".
 *  
 *  class
 *    precondition[]
 *  	constraint
 *     	   specification
 *  </pre>
 * Examples:
 * <pre>DerivedFeatureAdapter adapter = new DerivedFeatureAdapter(umlClassObject, umlClassHasPreconditionsFeature);
 * adapter.addNavigatedDependency(umlClassPreconditionFeature, umlConstraintSpecificationFeature);
 * </pre>
 * <b>Important note:</b>You must call {@link #disconnect()} in order to remove non-garbage-collectible listeners.
 */
public class DerivedFeatureAdapter extends AdapterImpl {
	
	/**
	 * Kept as InternalEObject for the eNotificationRequired and eDeliver checks. A source of any
	 * other kind fails in the constructor with a ClassCastException.
	 */
	private final InternalEObject source;
	private final EStructuralFeature derivedFeature;
	
	/** maps dependent features -> set of navigation features */
	private Map<EStructuralFeature, Set<EStructuralFeature>> dependentFeatures;
	/** listens on navigated objects for changes of dependent features */
	private final AdapterImpl dependentAdapter = new AdapterImpl() {
		@Override
		public void notifyChanged(Notification msg) {
			// dependentFeatures stays null until the first addNavigatedDependency call. Until then
			// every event is ignored, as are changes to features that are not registered as
			// dependent.
			if(EAAdapterImpl.EVENT_TYPES_MODEL_CHANGING.contains(msg.getEventType()) &&
					dependentFeatures != null && dependentFeatures.keySet().contains(msg.getFeature())) {
				notifyDerivedFeatureChange(msg);
			}
		}
	};

	/**
	 * Notifiers that received dependentAdapter, so that disconnect can detach it from them again.
	 */
	private final Set<Notifier> dependentAdapterOwners = new HashSet<Notifier>(4);

	/**
	 * Constructor, initializing listener on the 'source' object.
	 * Sets up a non-garbage-collectable listener that must be further managed by the
	 * disconnect() method to remove all added listeners in order to prevent memory leaks.
	 * @param source the source object to be notified about
	 * @param derivedFeature the derived feature that will be signalled
	 */
	public DerivedFeatureAdapter(EObject source, EStructuralFeature derivedFeature) {
		this.source = (InternalEObject) source;
		this.derivedFeature = derivedFeature;
		
		// Registers on the source first, so that changes to navigation features reach
		// notifyChanged.
		source.eAdapters().add(this);
		addDependentAdapter(source.eGet(derivedFeature));
	}

	/**
	 * Releases all listeners
	 */
	public void disconnect() {
		source.eAdapters().remove(this);
		for(Notifier notifier: dependentAdapterOwners) {
			notifier.eAdapters().remove(dependentAdapter);
		}
	}
	
	private boolean addDependentAdapter(Object object) {
		if(object instanceof Notifier) {
			return addDependentAdapter((Notifier) object);
		}
		else if(object instanceof List<?>) {
			// A nested list is handled recursively. The result is true if any element was newly
			// tracked.
			boolean result = false;
			for (Object obj : (List<?>) object) {
				result |= addDependentAdapter(obj);
			}
			return result;
		}
		return false;
	}

	private boolean addDependentAdapter(Notifier notifier) {
		List<Adapter> adapters = notifier.eAdapters();
		// Guards against attaching the same listener twice to one notifier.
		if(!adapters.contains(dependentAdapter)) {
			adapters.add(dependentAdapter);
		}
		// False when the notifier was already tracked, so a repeated add does not trigger a
		// derived notification.
		return dependentAdapterOwners.add(notifier);
	}

	private boolean removeDependentAdapter(Object object) {
		if(object instanceof Notifier) {
			return removeDependentAdapter((Notifier) object);
		}
		else if(object instanceof List<?>) {
			boolean result = false;
			for (Object obj : (List<?>) object) {
				result |= removeDependentAdapter(obj);
			}
			return result;
		}
		return false;
	}

	private boolean removeDependentAdapter(Notifier notifier) {
		notifier.eAdapters().remove(dependentAdapter);
		// False when the notifier was not tracked.
		return dependentAdapterOwners.remove(notifier);
	}

	
	/**
	 * Adds a dependency from the specified 'navigationFeature' to 'dependentFeature'.
	 * @param navigationFeature the navigation feature, supports both one and many features
	 * @param dependentFeature the feature of the navigated objects whose changes are signalled
	 */
	public void addNavigatedDependency(EStructuralFeature navigationFeature, EStructuralFeature dependentFeature) {
		if(dependentFeatures == null) {
			dependentFeatures = new HashMap<EStructuralFeature, Set<EStructuralFeature>>(10);
		}
		// The key is the dependent feature. One dependent feature may be reached through several
		// navigation features.
		MapUtils.addToSetMap(dependentFeatures, dependentFeature, navigationFeature);
		Object navigation = source.eGet(navigationFeature);
		if(navigation != null) {
			// A single-valued feature gets the listener only if its value is an EObject.
			if(!navigationFeature.isMany()) {
				if(navigation instanceof EObject) {
					addDependentAdapter((Notifier) navigation);
				}
			}
			else if(navigation instanceof List) {
				for (Iterator<?> iter = ((List<?>) navigation).iterator(); iter.hasNext();) {
					Object next = iter.next();
					if(next instanceof EObject) {
						addDependentAdapter((Notifier) next);
					}
				}
			}
		}
	}

	@Override
	public void notifyChanged(Notification notification) {
		// Only changes to a registered navigation feature on the source are handled here.
		if(isNavigationFeature(notification)) {
			boolean doNotify = false;
			switch(notification.getEventType()) {
				case Notification.ADD:
				case Notification.ADD_MANY:
					doNotify |= addDependentAdapter(notification.getNewValue());
					break;
					
				// SET moves the listener from the old value to the new one. It notifies if either
				// value changed the tracked set.
				case Notification.SET: {
					// remove existing
					doNotify |= removeDependentAdapter(notification.getOldValue());
					// add new
					doNotify |= addDependentAdapter(notification.getNewValue());
					break;
				}
					
				case Notification.REMOVE:
				case Notification.REMOVE_MANY:
					doNotify |= removeDependentAdapter(notification.getOldValue());
					break;
				// Other events, such as MOVE or UNSET, are ignored and never produce a derived
				// notification.
				default:
					// return silently, we don't handle any other events
					return;
			}
			// A derived notification is sent only when the set of tracked notifiers actually
			// changed.
			if(doNotify) {
				notifyDerivedFeatureChange(notification);
			}
		}
	}


	/**
	 * @return true, if the notification feature is a registered navigation feature
	 */
	private boolean isNavigationFeature(Notification notification) {
		// Scans every navigation set for each notification, so the cost grows with the number of
		// dependencies.
		if(dependentFeatures != null) {
			for(Set<EStructuralFeature> set: dependentFeatures.values()) {
				if(set.contains(notification.getFeature())) {
					return true;
				}
			}
		}
		return false;
	}

	
	private void notifyDerivedFeatureChange(Notification originalNotification) {
		// Respects the source's delivery flag. Nothing is sent when delivery is off or when no
		// adapter is listening.
		if(source.eNotificationRequired() && source.eDeliver()) {
			// create a derived notification that might require more checks in the EAAdapters, types are not checked for accuracy
			ENotificationImpl derivedNotification = new ENotificationImpl(source, Notification.SET, derivedFeature,
					convertValue(originalNotification.getOldValue()), convertValue(originalNotification.getNewValue()));
			// "manually" notify the EAAdapters
			for(Adapter adapter: source.eAdapters()) {
				// The synthetic SET goes only to EA adapters and other derived-feature adapters.
				// Skipping this adapter keeps it from re-handling its own event.
				if(adapter != this && (adapter instanceof EAAdapter || adapter instanceof DerivedFeatureAdapter)) {
					adapter.notifyChanged(derivedNotification);
				}
			}
		}
	}
	
	/**
	 * A literal is unwrapped only when its kind matches the derived feature's type; for example, a
	 * LiteralInteger holding 5 becomes 5 for an Integer feature. A String feature turns any other
	 * non-String value into text, so Boolean.TRUE becomes "true".
	 */
	private Object convertValue(Object value) {
		if(value == null) {
			return null;
		}
		else if(value instanceof LiteralString && TypesPackage.Literals.STRING.equals(derivedFeature.getEType())) {
			return ((LiteralString) value).stringValue();
		}
		else if(value instanceof LiteralInteger && TypesPackage.Literals.INTEGER.equals(derivedFeature.getEType())) {
			return ((LiteralInteger) value).getValue();
		}
		else if(value instanceof LiteralBoolean && TypesPackage.Literals.BOOLEAN.equals(derivedFeature.getEType())) {
			return Boolean.valueOf(((LiteralBoolean)value).isValue());
		}
		else if(value instanceof LiteralReal && TypesPackage.Literals.REAL.equals(derivedFeature.getEType())) {
			return Double.valueOf(((LiteralReal)value).getValue());
		}
		else if(value instanceof LiteralUnlimitedNatural && TypesPackage.Literals.UNLIMITED_NATURAL.equals(derivedFeature.getEType())) {
			return ((LiteralUnlimitedNatural)value).getValue();
		}
		else if(TypesPackage.Literals.STRING.equals(derivedFeature.getEType()) && !(value instanceof String)) {
			return String.valueOf(value);
		}
		else {
			return value;
		}
	}

}
