package com.syvilia.bridges.ea.core.utils;

import java.util.List;
import java.util.Map.Entry;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EContentAdapter;

/**
 * Abstract adapter class that simplifies working with {@link org.eclipse.emf.common.util.EMap}s.
 */
public abstract class EMapAdapter<K, V> extends EContentAdapter {

	/**
	 * The EMap feature whose entries this adapter watches.
	 */
	private final EStructuralFeature feature;

	public EMapAdapter(EStructuralFeature feature) {
		this.feature = feature;
	}

	@Override
	public void notifyChanged(Notification notification) {
		// Calling the superclass first attaches the adapter to added entries and detaches it from
		// removed ones before the subclass callbacks run.
		super.notifyChanged(notification);
		doNotifyChanged(notification);
	}

	protected void doNotifyChanged(Notification notification) {
		// Add and remove events count only on the watched feature; an event whose old or new value
		// has an unexpected type is ignored.
		if (notification.getEventType() == Notification.REMOVE && //
				((notification.getOldValue() instanceof Entry<?, ?>))
				&& notification.getFeature().equals(feature)) {
			@SuppressWarnings("unchecked")
			Entry<K, V> oldEntry = (Entry<K, V>) notification.getOldValue();
			entryRemoved(oldEntry);
		} else if (notification.getEventType() == Notification.REMOVE_MANY && //
				(notification.getOldValue() instanceof List<?>) && //
				notification.getFeature().equals(feature)) {
			@SuppressWarnings("unchecked")
			List<Entry<K, V>> list = (List<Entry<K, V>>) notification.getOldValue();
			for (Entry<K, V> o : list) {
				entryRemoved(o);
			}
		} else if (notification.getEventType() == Notification.ADD && //
				(notification.getNewValue() instanceof Entry<?, ?>) && //
				notification.getFeature().equals(feature)) {
			@SuppressWarnings("unchecked")
			Entry<K, V> newEntry = (Entry<K, V>) notification.getNewValue();
			entryAdded(newEntry);
		} else if (notification.getEventType() == Notification.ADD_MANY && //
				(notification.getNewValue() instanceof List<?>) && //
				notification.getFeature().equals(feature)) {
			@SuppressWarnings("unchecked")
			List<Entry<K, V>> list = (List<Entry<K, V>>) notification.getNewValue();
			for (Entry<K, V> o : list) {
				entryAdded(o);
			}
		} else if (notification.getEventType() == Notification.SET && //
				(notification.getNotifier() instanceof Entry<?, ?>) && //
				"key".equals(((EStructuralFeature) notification.getFeature()).getName())) {
			@SuppressWarnings("unchecked")
			Entry<K, V> oldEntry = (Entry<K, V>) notification.getNotifier();
			@SuppressWarnings("unchecked")
			K oldKeyObject = (K) notification.getOldValue();
			@SuppressWarnings("unchecked")
			K newKeyObject = (K) notification.getNewValue();
			keyChanged(oldEntry, oldKeyObject, newKeyObject);
		} else if (notification.getEventType() == Notification.SET && //
				(notification.getNotifier() instanceof Entry<?, ?>) && //
				"value".equals(((EStructuralFeature) notification.getFeature()).getName())) {
			@SuppressWarnings("unchecked")
			Entry<K, V> oldEntry = (Entry<K, V>) notification.getNotifier();
			@SuppressWarnings("unchecked")
			V oldValueObject = (V) notification.getOldValue();
			@SuppressWarnings("unchecked")
			V newValueObject = (V) notification.getNewValue();
			valueChanged(oldEntry, oldValueObject, newValueObject);
		} else if (notification.getEventType() == Notification.SET) {
			// other elements changed, ignored
		}
	}

	/**
	 * Override to respond to removed entries in relevant EMaps.
	 */
	protected void entryRemoved(Entry<K, V> oldEntry) {
		// nothing. override to do your work.
	}

	/**
	 * Override to respond to added entries in relevant EMaps.
	 */
	protected void entryAdded(Entry<K, V> newEntry) {
		// nothing. override to do your work.
	}

	/**
	 * Override to respond to a changed key of an entry in relevant EMaps.
	 */
	protected void keyChanged(Entry<K, V> entry, K oldValue, K newValue) {
		// nothing. override to do your work.
	}

	/**
	 * Override to respond to a changed value of an entry in relevant EMaps.
	 */
	protected void valueChanged(Entry<K, V> entry, V oldValue, V newValue) {
		// nothing. override to do your work.
	}

	@Override
	protected void addAdapter(Notifier notifier) {
		// Only objects contained through the watched feature get the adapter. Contents nested
		// inside an entry are never adapted, so only the entries' own key and value changes
		// arrive.
		if (notifier instanceof EObject) {
			EObject eObject = (EObject) notifier;
			EStructuralFeature eContainingFeature = eObject.eContainingFeature();
			// root objects have no containing feature
			if (eContainingFeature != null && eContainingFeature.equals(feature)) {
				super.addAdapter(notifier);
			}
		}
	}

}
