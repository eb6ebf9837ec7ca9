package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Simple adapter for EMF model elements that are not yet added to EA. It listens for
 * "Add to EA" notifications and forwards them to the {@link #notifyAdded(EObject, EAObjectType, Integer, String)}
 * method.
 */
public abstract class AddedToEAAdapter extends AdapterImpl {

	@Override
	public void notifyChanged(final Notification msg) {
		// Both checks are needed: only this notification class carries the element, type and id
		// fields read below.
		if (msg.getEventType() == AddedToEANotification.ADDED_TO_EA_EVENT_TYPE
				&& msg instanceof AddedToEANotification) {

			final AddedToEANotification eaMsg = (AddedToEANotification) msg;

			if (notifyAdded(eaMsg.addedElement, eaMsg.type, eaMsg.id, (String) eaMsg.getNewValue())) {
				// Returning true makes the adapter one-shot: it detaches itself from the element
				// during this notification.
				eaMsg.addedElement.eAdapters().remove(this);
			}
		}
	}

	/**
	 * Called when the adapted element is added to EA. If it returns <code>true</code> this adapter
	 * is removed from the added element.
	 * 
	 * @param addedElement
	 *            The added element.
	 * @param type
	 *            The {@link EAObjectType} of the added element, possibly <code>null</code>.
	 * @param id
	 *            The ID of the added element in EA or <code>null</code> if unknown.
	 * @param guid
	 *            The GUID of the element, possibly {@code null}.
	 * @return <code>true</code> if this adapter has to be removed from the added element, <code>false</code> otherwise.
	 */
	protected abstract boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid);
	
}
