package com.syvilia.bridges.ea.examples.runtime.internal.utils;

import com.syvilia.bridges.ea.core.EAResource;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;

/**
 * Work around for ignoring the read only (default) option when accessing a
 * resource. Adding this Adapter to the resource will set the loading option
 * for the resource of the live validation example to non read-only.
 */
public class EABridgeNonReadOnlyResourceAdapter extends AdapterImpl {

	/**
	 * One-shot adapter: it acts on the first SET notification from an EAResource and then removes
	 * itself.
	 */
	@Override
	public void notifyChanged(Notification msg) {
		// on the first SET notification, make the example resource writable and detach
		if (msg.getEventType() == Notification.SET && msg.getNotifier() instanceof EAResource) {
			EAResource resource = (EAResource) msg.getNotifier();
			URI uri = resource.getURI();
			// The URI is encoded, so the spaces in the example name appear as %20. Only resources
			// whose URI contains that name become writable.
			if (uri != null && uri.toString().contains("SYVILIA%20EA-Bridge%20Live%20Validation%20Example")) { //$NON-NLS-1$
				resource.getDefaultLoadOptions().put("OPTION_READONLY", false); //$NON-NLS-1$
			}
			// Removed even when the URI does not match, so no later SET changes the options.
			resource.eAdapters().remove(this);
		}
	}

}
