/*
 * Keeps one adapter shared by a trigger and the duplicates made from it. createDuplicate copies
 * the trigger with its stereotype applications. It records the copy in a list that the constructor
 * seeds with the original and attaches this adapter to the copy. getDuplicateTriggers yields every
 * entry but the original, and disconnectFromEA detaches those entries before the inherited
 * disconnect runs.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.load.StereotypeApplicationHelperGetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.util.UMLUtil;

public class EAExtendedTriggerAdapter extends EATriggerAdapter {

	/**
	 * Holds the original first, then each duplicate in creation order; nothing in this class
	 * removes entries, so the size is at least one.
	 */
	private final List<Trigger> allAdaptedTriggers = new LinkedList<Trigger>();

	public static EAExtendedTriggerAdapter adapt(EObject object) {
		if (object == null) {
			return null;
		}

		return (EAExtendedTriggerAdapter) EcoreUtil.getAdapter(object.eAdapters(), EAExtendedTriggerAdapter.class);
	}

	public EAExtendedTriggerAdapter(EAFactoryContext context,
			Element adaptedElement) {
		super(context, adaptedElement);
		// The cast means a non-Trigger element fails here with ClassCastException.
		allAdaptedTriggers.add((Trigger) adaptedElement);
	}

	
	

	/**
	 * Creates a copy of the adapted trigger together with copies of its
	 * stereotype applications.
	 * 
	 * The copy is tracked by this adapter and this adapter is attached to it.
	 * 
	 * @return Stereotype trigger
	 */
	public Trigger createDuplicate() {
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		Trigger dupTrigger = (Trigger) copier.copy(adaptedElement);
		for (EObject stApp : ((Trigger)adaptedElement).getStereotypeApplications()) {
			EObject dupStApp = copier.copy(stApp);
			Stereotype stereotype = UMLUtil.getStereotype(stApp);
			StereotypeApplicationHelperGetter.getInstance(adaptedElement).addToContainmentList((Trigger) adaptedElement, dupStApp);
		}
		// Runs after all copies exist, so references between objects this copier copied point to
		// the copies.
		copier.copyReferences();
		allAdaptedTriggers.add(dupTrigger);
		// Attaching this adapter makes adapt(dupTrigger) return this same instance.
		dupTrigger.eAdapters().add(this);
		return dupTrigger;
	}

	/**
	 * Returns all stereotyped triggers belonging to events, that reference
	 * the same EA link.
	 * 
	 * @return Duplicate Triggers
	 */
	public Iterable<Trigger> getDuplicateTriggers() {
		// With only the original tracked there are no duplicates; otherwise a new list without the
		// original is returned, so [orig, d1, d2] gives [d1, d2].
		if (allAdaptedTriggers.size() == 1) {
			return Collections.emptyList();
		}
		List<Trigger> duplicateTriggers = new ArrayList<Trigger>(allAdaptedTriggers);
		duplicateTriggers.remove(adaptedElement);
		return duplicateTriggers;
	}
	
	

	@Override
	public boolean disconnectFromEA(boolean recursive) {
		if (context != null) {
			// Duplicates are removed from the context and lose this adapter before the inherited
			// disconnect handles the original.
			for (Trigger dupTrigger : getDuplicateTriggers()) {
				context.remove(dupTrigger,this);
				dupTrigger.eAdapters().remove(this);
			}
		}
		return super.disconnectFromEA(recursive);
	}
}
