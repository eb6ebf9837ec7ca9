/*
 * Abstract base for the UML adapters that turns model change callbacks into EA saves. Each do*
 * method checks that the changed object is a UML Element, then forwards the change with the shared
 * context to EASetter, EAAdder, EAEraser or EAMover, or to the comment and slot changers. Objects
 * that are not Elements are only reported on standard error, so such a change is dropped. Profile
 * applications are skipped on both add and remove, and re-adding is not supported. Subclasses
 * supply their listened features through the constructor.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.changers.CommentChanger;
import com.syvilia.bridges.ea.uml.internal.changers.SlotChanger;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAAdder;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAMover;
import com.syvilia.bridges.ea.uml.internal.utils.save.EASetter;

import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Slot;

public abstract class EAUMLAdapterImpl extends EAAdapterImpl {

	public EAUMLAdapterImpl(EAFactoryContext eaContext, Element umlElement,
			Set<EStructuralFeature> listenerFeatures) {
		super(eaContext, umlElement, listenerFeatures);
	}

	/**
	 * Asks EcoreUtil for the adapter attached for this class; null for a null notifier or when
	 * none matches.
	 */
	public static EAUMLAdapterImpl adapt(EObject notifier){
		if(notifier == null){ return null; }
		return (EAUMLAdapterImpl) EcoreUtil.getAdapter(notifier.eAdapters(), EAUMLAdapterImpl.class);
	}

	/**
	 * Profile applications are filtered out; subclasses can widen this check.
	 */
	protected boolean ignoreElementToBeAdded(Object addedElement) {
		return addedElement instanceof ProfileApplication;
	}

	/**
	 * Removal uses the same filter as addition, so a skipped type is skipped in both directions.
	 */
	protected boolean ignoreElementToBeRemoved(Object addedElement) {
		return ignoreElementToBeAdded(addedElement);
	}

	/**
	 * Non-Element notifiers are logged and the value is not saved.
	 */
	protected void doSet(EObject changedObject, Object value, EStructuralFeature sf) {
		if (changedObject instanceof Element) {
			EASetter.set(value, (Element) changedObject, sf, context);
		} else {
			System.err.println("EAUMLAdapterImpl.doSet() UNSUPPORTED NOTIFIER: " + changedObject);
		}
	}

	protected void doAdd(EObject addedObject, List<EObject> add, EReference sf) {
		if (addedObject instanceof Element) {
			EAAdder.add(add, (Element) addedObject, sf, context);
		} else {
			System.err.println("EAUMLAdapterImpl.doAdd() UNSUPPORTED NOTIFIER: " + addedObject);
		}
	}

	/**
	 * Re-adding is always refused with UnsupportedOperationException.
	 */
	protected void doReAdd(EObject addedObject) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reference additions and removals go straight to EASetter without the Element check used by
	 * the other methods.
	 */
	protected void doAddReferences(EObject notifier, List<EObject> ref, EStructuralFeature sf) {
		EASetter.addRefs(notifier, sf, ref, context);
	}

	protected void doRemoveReference(EObject notifier, Object ref, EStructuralFeature sf) {
		EASetter.removeRef(notifier, sf, ref, context);
	}

	protected void doRemove(EObject removeElement, EAnnotation eAnnotationToRemove) {
		if (removeElement instanceof Element) {
			EMap<String, String> details = eAnnotationToRemove.getDetails();
			// An annotation with no detail keys leaves nothing to delete in EA, so the call is
			// skipped; otherwise every detail key is passed to the eraser.
			if (!details.isEmpty()) {
				EAEraser.deleteAnnotation((Element)removeElement, context,
						details.keySet().toArray(new String[details.size()]));
			}
		} else {
			System.err.println("EAUMLAdapterImpl.doRemove() UNSUPPORTED NOTIFIER: " + removeElement);
		}
	}

	protected void doRemove(EObject removeFromObject, EObject removedElement, int removedFrom) {
		if (removeFromObject instanceof Element) {
			// A removed comment with no valid EA id is handled by clearing the parent's comment
			// text rather than deleting an EA element. A comment with a valid id falls through to
			// the later branches.
			if(removedElement instanceof Comment && !IDs.isValidId(context.getIdForElement(removedElement))){
				CommentChanger.setCommentForParent(context, (Element)removeFromObject, "");
			} else if (removeFromObject instanceof InstanceSpecification && removedElement instanceof Slot) {
				SlotChanger.updateSlots(context, (InstanceSpecification) removeFromObject);
			} else if (!EAEraser.delete((Element) removedElement, context)) {
				System.err.println("EAUMLAdapterImpl.doRemove(): Element or any child failed to be deleted: "
						+ removeFromObject);
			}
		} else {
			System.err.println("EAUMLAdapterImpl.doRemove() UNSUPPORTED NOTIFIER: " + removeFromObject);
		}
	}
	
	protected void doMove(EObject movedElement, EObject movedTo, EReference newContainmentFeature) {
		if (movedElement instanceof Element) {
			// The element, its new container and the new containment feature are passed together
			// to EAMover.
			EAMover.move((Element) movedElement, (Element) movedTo, newContainmentFeature, context);
		} else {
			System.err.println("EAUMLAdapterImpl.doMove() UNSUPPORTED NOTIFIER: " + movedElement);
		}
	}
	
	/**
	 * The boxed from index and toIndex are passed unchanged to EAMover.reorder.
	 */
	protected void doReorder(EObject sortedObject, EStructuralFeature reorderedFeature, Integer from, int toIndex) {
		if (sortedObject instanceof Element) {
			EAMover.reorder((Element)sortedObject, reorderedFeature, from, toIndex, context);
		} else {
			System.err.println("EAUMLAdapterImpl.doMove() UNSUPPORTED NOTIFIER: " + sortedObject);
		}
	}

}
