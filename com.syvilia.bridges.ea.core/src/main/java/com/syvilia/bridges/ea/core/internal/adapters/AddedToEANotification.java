package com.syvilia.bridges.ea.core.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;

import org.eclipse.emf.common.notify.impl.NotificationImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Notification when an {@link EObject} is added to EA. The new value contains the GUID of the
 * added element, the old value is always <code>null</code>.
 */
public class AddedToEANotification extends NotificationImpl {

	/**
	 * The event type of this notification.
	 */
	public static final int ADDED_TO_EA_EVENT_TYPE = 11;


	public final EObject addedElement;
	public final EAObjectType type;
	public final Integer id;

	/**
	 * Initialize the super class with arguments <li><code>eventType</code> = {@link #ADDED_TO_EA_EVENT_TYPE}
	 * <li><code>oldValue</code> = <code>null</code>
	 * 
	 * @param guid
	 *            The GUID of the added element, used as new value.
	 */
	public AddedToEANotification(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
		// The old value is null and the GUID is the new value, which AddedToEAAdapter reads back
		// as a String. Type 11 is not in EAAdapterImpl.EVENT_TYPES_MODEL_CHANGING, so that adapter
		// never forwards it.
		super(ADDED_TO_EA_EVENT_TYPE, null, guid);
		this.addedElement = addedElement;
		this.type = type;
		this.id = id;
	}
	
	
}
