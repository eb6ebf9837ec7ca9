/*
 * Watches one stereotype application and mirrors its changes into EA. A change to a base_ feature
 * moves the EA stereotype from the old base element to the new one. Changes to any other feature
 * rewrite the matching tagged value on the base element. Connection status comes from the base
 * element's adapter. ID queries return empty values, and adding redundant IDs throws. After
 * disconnectFromEA clears the context, notifyChanged and any deferred insertion do nothing.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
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
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * This adapter manages a stereotype application's stereotype and makes sure
 * that tagged values are updated when the stereotype application changes.
 * This works by simply attaching it to the generic stereotype application
 * EObject.
 */
public final class EAStereotypeApplicationAdapter extends AdapterImpl implements EAAdapter {

	private final EObject stereotypeApplication;
	private final Stereotype stereotype;
	private EAFactoryContext context;
	private Element baseElement;

	public EAStereotypeApplicationAdapter(EAFactoryContext context, EObject stereotypeApplication) {
		this.stereotypeApplication = stereotypeApplication;
		this.stereotype = UMLUtil.getStereotype(stereotypeApplication);
		// A proxy stereotype is only reported on stderr; construction still goes on with it.
		if (stereotype.eIsProxy())
			System.err.println("EAStereotypeApplicationAdapter.EAStereotypeApplicationAdapter() PROXY ALERT: " + stereotype);
		this.context = context;
	}

	/**
	 * Only looks up an existing adapter of this class and never creates one; returns null for a
	 * null argument or when none is attached.
	 */
	public static EAStereotypeApplicationAdapter adapt(EObject stereotypeApplication) {
		if (stereotypeApplication == null)
			return null;

		for (Adapter adapter : stereotypeApplication.eAdapters())
			if (adapter instanceof EAStereotypeApplicationAdapter)
				return (EAStereotypeApplicationAdapter)adapter;
		
		return null;
	}

	@Override
	public EAFactoryContext getEAContext() { return context; }
	
	/**
	 * The stereotype application is connected if its base element is connected.
	 * 
	 * @see com.syvilia.bridges.ea.core.internal.adapters.EAAdapter.isEAConnected()
	 */
	@Override
	public boolean isEAConnected() {

		// Goes through the cached getter, whose cache notifyChanged resets when the base element
		// changes.
		Element baseElement = getBaseElement();
		if (baseElement == null)
			return false;

		// Connected only when the base element carries an EA adapter that itself reports being
		// connected.
		EAAdapter baseAdapter = EAAdapterImpl.adapt(baseElement);
		if (baseAdapter != null && baseAdapter.isEAConnected())
			return true;
		
		return false;
	}

	public Element getBaseElement() {

		// A null result is not cached, so the lookup is retried on the next call.
		if (this.baseElement == null) {
			this.baseElement = UMLUtil.getBaseElement(stereotypeApplication);
		}

		return this.baseElement;
	}

	/*
	 * Convenience methods and NotSupportedExceptions for UNSUPPORTED operations:
	 */

	@Override
	public EAObjectType getEAObjectType() { return null; }
	
	/**
	 * Returns IDs.EMPTY, so getGuid returns whatever guid that shared constant holds.
	 */
	@Override
	public IDs getIDs() { return IDs.EMPTY; }
	
	@Override
	public String getGuid() { return this.getIDs().guid; }
	
	@Override
	public Integer getId() { return null; }
	
	@Override
	public List<IDs> getRedundantIDs() { return Collections.emptyList(); }

	public void addRedundantID(String guid, Integer id, EAObjectType objectType) {
		throw new UnsupportedOperationException("Not available for stereotype applications.");
	}
	
	public void addRedundantIDs(Collection<IDs> ids) {
		throw new UnsupportedOperationException("Not available for stereotype applications.");
	}

	/*
	 * Some specific methods for stereotype applications:
	 */

	public Stereotype getStereotype() { return stereotype; }

	/*
	 * Methods for EA communication:
	 */

	@Override
	public boolean disconnectFromEA(boolean known) {
		// The adapter detaches itself first; only the first call with a live context returns true,
		// and later calls return false.
		this.stereotypeApplication.eAdapters().remove(this);
		if (context != null) {
			context.remove(stereotypeApplication, this);
			context = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ignores all notifications while disconnected, loading, unloading or read-only, so EA is
	 * written only for user edits.
	 */
	@Override
	public void notifyChanged(Notification msg) {

		// Don't update EA.
		if (context == null || context.isLoading() || context.isUnloading() || context.isReadonly())
			return;

		EStructuralFeature feature = (EStructuralFeature)msg.getFeature();

		if (feature != null) {

			// Update tagged values:
			if (Notification.SET == msg.getEventType() || Notification.UNSET == msg.getEventType()) {

				// Features named base_... are the extension ends that link the application to its
				// base element, so a change there means the stereotype moved.
				if (feature.getName().startsWith("base_")) {

					Object oldVal = msg.getOldValue();
					Object newVal = msg.getNewValue();

					// Reference comparison: setting the same base element again changes nothing.
					if (oldVal != newVal) {

						if (oldVal instanceof Element) {

							Element oldBaseElement = (Element)oldVal;

							// check if there is another applied stereotype
							for (Object stApp : oldBaseElement.getStereotypeApplications()) {
								// While the old base still has another application of the same
								// stereotype, the EA stereotype is kept, and the method returns
								// without handling the new value either.
								if (stApp != stereotypeApplication && UMLUtil.getStereotype((EObject)stApp) == stereotype) {
									return;
								}
							}

							// remove stereotype if there is no other stereotype
							StereotypeCreator.removeStereotype(context, oldBaseElement, stereotype);
							// Clears the cache so the stale old base is not reused.
							baseElement = null;
						}
						
						if (newVal instanceof Element) {
							// re-add it to new base
							insertStereotype((Element)newVal);
							// Updated after insertStereotype, so the cache is not set if insertion
							// throws for a return parameter.
							baseElement = (Element)newVal;
						}
					}
				}

				else {
					// Other single-valued changes write the tagged value, but only when the base
					// element is already connected to EA.
					Element baseElement = getBaseElement();
					if (baseElement != null && EAResourceUtils.isEAConnectedElement(baseElement)) {
						updateValue(baseElement, stereotype, feature);
					}
				}
			}

			else if (Notification.ADD == msg.getEventType() ||
				Notification.ADD_MANY == msg.getEventType() ||
				Notification.REMOVE == msg.getEventType() ||
				Notification.REMOVE_MANY == msg.getEventType()) {

				// Multi-valued changes skip the connection check here and rewrite the whole tagged
				// value from the base element's current value.
				Element baseElement = getBaseElement();
				if (baseElement != null)
					updateValue(baseElement, stereotype, feature);
			}
		}
		
		else if (Notification.REMOVING_ADAPTER != msg.getEventType()) {
			// Any notification without a feature is printed, except REMOVING_ADAPTER, which
			// disconnectFromEA causes.
			System.out.println("EAStereotypeApplicationAdapter.notifyChanged() unhandled notification -> "+msg);
		}
	}
	
	/**
	 * Writes the stereotype now if the element is in EA; otherwise it waits for the element to be
	 * added to EA and writes it then.
	 */
	public void insertStereotype(Element elm) {

		if (EAResourceUtils.isEAConnectedElement(elm)) {

			// EA does not support applying the stereotype to operation return parameters.
			if (elm instanceof Parameter && ((Parameter)elm).getDirection() == ParameterDirectionKind.RETURN_LITERAL &&
				elm.eContainer() instanceof Operation && ((Operation)elm.eContainer()).getReturnResult() == elm)
				
				throw new InEANotSupportedException("Operation return parameter cannot get a stereotype applied in EA");

			// Add stereotype to base element in EA.
			StereotypeCreator.insertStereotype(context, elm, stereotype, stereotypeApplication);
		}

		else elm.eAdapters().add(new AddedToEAAdapter() {

			// By then the adapter may have been disconnected or the resource may be unloading, so
			// context and connection are checked again.
			@Override
			protected boolean notifyAdded(EObject eObject, EAObjectType eaType, Integer id, String guid) {

				// Context is null if this adapter has been disconnected from EA.
				if ((context != null) && ( !context.isUnloading() ) && EAResourceUtils.isEAConnectedElement(elm)) {
					// Add stereotype to base element in EA.
					StereotypeCreator.insertStereotype(context, elm, stereotype, stereotypeApplication);
				}
				return true;
			}
		});
	}
	
	private void updateValue(Element baseElm, Stereotype st, EStructuralFeature ref) {

		// A base element without the stereotype applied is reported as an inconsistency, and no
		// tagged value is written.
		if (!baseElm.isStereotypeApplied(st)) {

			String messageText = "Inconsistent references between stereotype application and base element: " + UMLUtil.getQualifiedText(baseElm);
			SaveErrorHandler.reportChangeIssue(null, baseElm, UMLPackage.Literals.ELEMENT___GET_STEREOTYPE_APPLICATIONS, true, messageText, context);
			return;
		}
		
		// The tagged value shares the feature's name, e.g. a change to feature "priority" writes
		// the base element's current "priority" value as tagged value "priority".
		Object val = baseElm.getValue(st, ref.getName());
		StereotypeCreator.insertStereotypeTaggedValue(context, baseElm, st, ref.getName(), val);
	}
}
