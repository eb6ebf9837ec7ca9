/*
 * Mirrors a stereotype application into EA by watching the application object itself rather than
 * its base element. A change to a base_ reference moves the stereotype: it is removed from the old
 * base element in EA and inserted on the new one, unless the old element still carries another
 * application of the same stereotype. Changes to any other feature are written as tagged values of
 * the base element. The adapter has no EA identity of its own and reports connection through the
 * base element's adapter. disconnectFromEA detaches it and clears the context, after which
 * notifications are ignored.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.factories.create.StereotypeCreator;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public final class EAStereotypeApplicationAdapter extends AdapterImpl implements EAAdapter {

	private final EObject stereotypeApplication;
	private final Stereotype stereotype;
	/**
	 * Set to null by disconnectFromEA; notifyChanged and the deferred insert both treat null as
	 * disconnected.
	 */
	private EAFactoryContext context;

	/**
	 * Lazily resolved cache of the base element, also overwritten or cleared when a base_
	 * reference changes.
	 */
	private Element baseElement;

	public EAStereotypeApplicationAdapter(EAFactoryContext context, EObject stereotypeApplication) {
		this.stereotypeApplication = stereotypeApplication;
		// The stereotype is resolved once here; a proxy is only logged, and construction
		// continues.
		stereotype = UMLUtil.getStereotype(stereotypeApplication);
		if (stereotype.eIsProxy()) {
			System.err
					.println("EAStereotypeApplicationAdapter.EAStereotypeApplicationAdapter() " + "PROXY ALERT: " + stereotype);
		}
		this.context = context;
	}

	public static EAStereotypeApplicationAdapter adapt(EObject notifier) {
		if (notifier == null) {
			return null;
		}
		// Linear scan that returns the first attached instance, or null if there is none.
		for (Adapter adapter : notifier.eAdapters()) {
			if (adapter instanceof EAStereotypeApplicationAdapter) {
				return (EAStereotypeApplicationAdapter) adapter;
			}
		}
		return null;
	}

	/**
	 * Stereotype applications carry no EA ids, so both id-adding methods always throw.
	 */
	public void addRedundantID(String guid, Integer id, EAObjectType eaType) {
		throw new UnsupportedOperationException("Not available for stereotype applications.");
	}

	public void addRedundantIDs(Collection<IDs> ids) {
		throw new UnsupportedOperationException("Not available for stereotype applications.");
	}

	@Override
	public EAFactoryContext getEAContext() {
		return context;
	}

	@Override
	public boolean isEAConnected() {
		// Connected only when the base element exists and its own EA adapter reports a connection.
		Element baseElement = getBaseElement();
		if (baseElement == null) {
			return false;
		}
		EAAdapter adapter = EAAdapterImpl.adapt(baseElement);
		if (adapter != null && adapter.isEAConnected()) {
			return true;
		}
		return false;
	}

	public Element getBaseElement() {
		// A null lookup result is not cached, so the lookup is repeated on the next call.
		if (baseElement == null) {
			baseElement = UMLUtil.getBaseElement(stereotypeApplication);
		}
		return baseElement;
	}

	@Override
	public EAObjectType getEAObjectType() {
		return null;
	}

	@Override
	public String getGuid() {
		// The guid comes from IDs.EMPTY because the application has no EA identity.
		return getIDs().guid;
	}

	@Override
	public IDs getIDs() {
		return IDs.EMPTY;
	}

	@Override
	public Integer getId() {
		return null;
	}

	@Override
	public List<IDs> getRedundantIDs() {
		return Collections.emptyList();
	}

	public Stereotype getStereotype() {
		return stereotype;
	}

	@Override
	public boolean disconnectFromEA(boolean destroyEAResource) {
		// The adapter detaches itself first; a second call finds context null and returns false.
		stereotypeApplication.eAdapters().remove(this);

		if (context != null) {
			context.remove(stereotypeApplication, this);
			context = null;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void notifyChanged(Notification msg) {
		// Nothing is saved after disconnect, or while the context is loading, unloading or
		// read-only.
		if (context == null || context.isLoading() || context.isUnloading() || context.isReadonly()) {
			return;
		}
		EStructuralFeature msgFeature = (EStructuralFeature) msg.getFeature();
		if (msgFeature != null) {
			if (Notification.SET == msg.getEventType() || Notification.UNSET == msg.getEventType()) {
				// Features named base_ are the references to the extended element, so a change
				// here means the stereotype moved.
				if (msgFeature.getName().startsWith("base_")) {
					Object oldValue = msg.getOldValue();
					Object newValue = msg.getNewValue();
					// Identity comparison; setting the same element again does nothing.
					if (oldValue != newValue) {
						boolean replacementFound = false;
						if (oldValue instanceof Element) {
							// Example: the base moves from A to B while A still has another
							// application of this stereotype. replacementFound turns true, so A
							// keeps its EA stereotype and nothing is inserted on B.
							for (EObject stApp : ((Element) oldValue).getStereotypeApplications()) {
								if (stApp != stereotypeApplication && UMLUtil.getStereotype(stApp) == stereotype) {
									/*
									 * Replacement was done with another application of the
									 * same stereotype.
									 */
									replacementFound = true;
									break;
								}
							}
							// Otherwise the stereotype is removed from A in EA and the cache is
							// cleared, so an unset with a null new value leaves baseElement null.
							if (!replacementFound) {
								StereotypeCreator.removeStereotype(context, (Element) oldValue, stereotype);
								this.baseElement = null;
							}
						}
						// Inserts on the new base and caches it; the insertion itself may be
						// deferred until the element reaches EA.
						if (!replacementFound && newValue instanceof Element) {
							insertStereotype((Element) newValue);
							this.baseElement = (Element) newValue;
						}
					}
				} else {
					// A set or unset of any other attribute is saved only when the base element is
					// already EA-connected.
					Element baseElement = getBaseElement();
					if (baseElement != null && EAResourceUtils.isEAConnectedElement(baseElement)) {
						updateValue(baseElement, stereotype, msgFeature);
					}
				}
			} else if (Notification.ADD == msg.getEventType() || Notification.ADD_MANY == msg.getEventType()
					|| Notification.REMOVE == msg.getEventType() || Notification.REMOVE_MANY == msg.getEventType()) {
				// List changes are saved without the EA connection check used for SET and UNSET
				// above.
				Element baseElement = getBaseElement();
				if (baseElement != null) {
					updateValue(baseElement, stereotype, msgFeature);
				}
			}
		} else if (Notification.REMOVING_ADAPTER != msg.getEventType()) {
			System.out.println("EAStereotypeApplicationAdapter.notifyChanged() " + "unhandled notification -> " + msg);
		}
	}

	/** Inserts the stereotype to EA, or defers this until the base element is added to EA. */
	public void insertStereotype(Element baseElement) {
		// Connected bases get the stereotype at once; others get an AddedToEAAdapter whose
		// callback inserts it once the element is reported as added.
		if (EAResourceUtils.isEAConnectedElement(baseElement)) {
			StereotypeCreator.insertStereotype(context, baseElement, stereotype, stereotypeApplication);
		} else {
			baseElement.eAdapters().add(new AddedToEAAdapter() {

				protected boolean notifyAdded(EObject notifier, EAObjectType eaType, Integer eaId,
						String eaGuid) {
					// Rechecks the context because the adapter may have been disconnected, or
					// unloading may have begun, between registration and the callback.
					if (context != null && !context.isUnloading()
							&& EAResourceUtils.isEAConnectedElement(baseElement)) {
						StereotypeCreator.insertStereotype(context, baseElement, stereotype, stereotypeApplication);
					}
					return true;
				}

			});
		}
	}

	private void updateValue(Element baseElement, final Stereotype stereotype, EStructuralFeature msgFeature) {
		// A base element that no longer has this stereotype applied is reported as a save issue,
		// and nothing is written.
		if (!baseElement.isStereotypeApplied(stereotype)) {
			String eMsg = "Inconsistent references between stereotype application and base "
					+ "element: " + UMLUtil.getQualifiedText(baseElement);
			SaveErrorHandler.reportChangeIssue(null, baseElement,
					UMLPackage.Literals.ELEMENT___GET_STEREOTYPE_APPLICATIONS, true, eMsg, context);
			return;
		}
		// Reads the current value through the base element by feature name and stores it under
		// that name, so the whole tagged value is rewritten on every change.
		Object value = baseElement.getValue(stereotype, msgFeature.getName());
		StereotypeCreator.insertStereotypeTaggedValue(context, baseElement, stereotype, msgFeature.getName(), value);
	}

}
