package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.internal.utils.ProgressMonitorHelper;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedOpaqueBehaviorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLProgressMonitorHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraserFromDB.EAIdsToDelete;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Static helper class. Holds a set of remove operations.
 */
public final class EAEraser {

	private static final Set<EClass> IGNORE_DELETION = new HashSet<EClass>(Arrays.asList(UMLPackage.Literals.COMMENT,
			UMLPackage.Literals.VALUE_SPECIFICATION, UMLPackage.Literals.TIME_EXPRESSION,
			UMLPackage.Literals.INTERACTION_CONSTRAINT, UMLPackage.Literals.INTERVAL_CONSTRAINT,
			UMLPackage.Literals.DURATION, UMLPackage.Literals.OBSERVATION, UMLPackage.Literals.PART_DECOMPOSITION,
			UMLPackage.Literals.REGION, UMLPackage.Literals.SLOT, UMLPackage.Literals.CONNECTOR_END));

	/**
	 * @return true iff the element could be deleted.
	 */
	public static boolean delete(Element element, EAFactoryContext context) {
		try {
			// Stays null when there is no context, and reportProgress receives null.
			IProgressMonitor monitor = null;
			if (context != null) {
				monitor = ProgressMonitorHelper.getProgressMonitor(context);
			}
			EAEraserFromDB.EAIdsToDelete toDelete = new EAEraserFromDB.EAIdsToDelete();
			// Resource issues might have been added during save(), but
			// this might have been a delete operation, not a save operation.
			// Then such issues won't disappear anytime soon. Remove them,
			// if they exist.
			Set<EObject> resourceIssueClearance = new HashSet<>();
			// Order matters: first collect all ids and disconnect adapters, then clear resource
			// issues, and only then run one batched database delete. If the database delete
			// throws, the collected issues have already been removed.
			deleteInternal(context, element, toDelete, resourceIssueClearance, monitor);
			removeResourceIssues(context.getEAResource(), resourceIssueClearance);
			EAEraserFromDB.delete(context, toDelete);
		} catch (Exception e) {
			SaveErrorHandler.reportDeleteIssue(e, element, true, null, context);
			System.err.println("EAEraser.delete() Failed to delete element: " + element + "\n" + e.getClass().getSimpleName() + ": "
					+ e.getMessage());
			return false;
		} finally {
			if (context != null) {
				// Runs on success and on failure, so issues reported during this call are always
				// promoted.
				SaveErrorHandler.promoteSaveIssues(context);
			}
		}
		// Returned only when collection, issue clearing and the database delete all complete
		// without an exception.
		return true;
	}

	/**
	 * double-deletion safe. Also deletes children.
	 */
	public static void deleteEAElement(EAFactoryContext context, Element umlElement, IProgressMonitor monitor) throws SQLException {
		// Same sequence as delete(), but exceptions propagate to the caller and save issues are
		// not promoted.
		EAEraserFromDB.EAIdsToDelete toDelete = new EAEraserFromDB.EAIdsToDelete();
		// See comment in delete(...)
		Set<EObject> resourceIssueClearance = new HashSet<>();
		deleteEAElement(context, umlElement, toDelete, resourceIssueClearance, monitor);
		removeResourceIssues(context.getEAResource(), resourceIssueClearance);
		EAEraserFromDB.delete(context, toDelete);
	}

	/**
	 * double-deletion safe. Also deletes children.
	 */
	public static void deleteEAAttribute(EAFactoryContext context, NamedElement property, IProgressMonitor monitor) throws SQLException {
		// Same sequence as delete(), but exceptions propagate to the caller and save issues are
		// not promoted.
		EAEraserFromDB.EAIdsToDelete toDelete = new EAEraserFromDB.EAIdsToDelete();
		// See comment in delete(...)
		Set<EObject> resourceIssueClearance = new HashSet<>();
		deleteEAAttribute(context, property, toDelete, resourceIssueClearance, monitor);
		removeResourceIssues(context.getEAResource(), resourceIssueClearance);
		EAEraserFromDB.delete(context, toDelete);
	}

	public static void deleteAnnotation(EModelElement element, EAFactoryContext context, String... keys) {
		if (element instanceof Parameter) {
			String guid = context.getGuidForElement(element);
			if (guid != null) {
				EAEraserFromDB.deleteParameterAnnotation(context, guid, keys);
			}
		} else if (element instanceof Property && ((Property) element).getAssociation() != null) {
			Association association = ((Property) element).getAssociation();
			String assocGuid = context.getGuidForElement(association);
			if (assocGuid != null) {
				EAExtendedPropertyAdapter endAdapter = EAExtendedPropertyAdapter.adapt(element);
				// isSourceEnd is not given when association was not yet loaded into EA.
				if (endAdapter != null && endAdapter.isAssociationEnd()) {
					EAEraserFromDB.deleteAssocEndAnnotation(context, assocGuid, endAdapter.isSourceEnd(), keys);
				} else {
					// Fallback when no end adapter is available: memberEnds index 0 is treated as
					// the source end. Any other index, including -1 when the element is not found,
					// is treated as the target end.
					boolean sourceNotTarget = association.getMemberEnds().indexOf(element) == 0;
					EAEraserFromDB.deleteAssocEndAnnotation(context, assocGuid, sourceNotTarget, keys);
				}
			}
		} else {
			// all other annotations are deleted from the tagged value table
			// that belongs to the element's kind
			Integer elementId = TaggedValueHelper.getElementIdForTaggedValueElement(context, element);
			// If there is no valid id, the element is not in the database yet, and no annotation
			// is removed.
			if (IDs.isValidId(elementId)) {
				String table = TaggedValueHelper.getTableForTaggedValueElement(element);
				EAEraserFromDB.deleteRegularAnnotation(context, table, elementId, keys);
			}
		}

	}

	/**
	 * Remove all resource-issues referencing any element in resourceIssueClearance.
	 * Since the set is only filled in delete-operations there is no need
	 * to traverse containers etc.
	 */
	private static void removeResourceIssues(Resource resource, Set<EObject> resourceIssueClearance) {
		// Nothing was deleted, so the resource's issue lists are not scanned.
		if (resourceIssueClearance.isEmpty()) {
			return;
		}
		Set<Resource.Diagnostic> obsoleteErrors = new HashSet<>();
		for (Resource.Diagnostic error : resource.getErrors()) {
			if (error instanceof EAModelError) {
				EObject element = ((EAModelError) error).getContextElement();
				// Only EAModelError entries that have a context element can be matched; other
				// diagnostics are kept.
				if (element != null && resourceIssueClearance.contains(element)) {
					obsoleteErrors.add(error);
				}
			}
		}
		// Matches are collected first and removed afterwards, so the list being iterated is never
		// modified during the loop.
		resource.getErrors().removeAll(obsoleteErrors);
		Set<Resource.Diagnostic> obsoleteWarnings = new HashSet<>();
		for (Resource.Diagnostic warning : resource.getWarnings()) {
			if (warning instanceof EAModelError) {
				EObject element = ((EAModelError) warning).getContextElement();
				if (element != null && resourceIssueClearance.contains(element)) {
					obsoleteWarnings.add(warning);
				}
			}
		}
		resource.getWarnings().removeAll(obsoleteWarnings);
	}

	/**
	 * Adds element to resourceIssueClearance and tries to call the internal
	 * delete method that matches the metaclass of element. If such
	 * an internal delete method does not exist an UnsupportedOperationException
	 * is thrown.
	 */
	private static void deleteInternal(EAFactoryContext context, Element element, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		if (element == null) {
			return;
		}
		try {
			UMLProgressMonitorHelper.reportProgress(context, monitor, "Deleting ", element, "...");
		} catch (InterruptedException e) {
			// Cancellation by the user: just throw a runtime exception here,
			// the calling code has to check "monitor.isCanceled()".
			throw new RuntimeException(e);
		}
		// Added before any early return, so issues on elements that are skipped below (ignored
		// metaclasses, behavior methods, filtered ends) are still cleared.
		resourceIssueClearance.add(element);
		// Special UML internal cases
		if (element instanceof Parameter) {
			deleteEAParameter(context, (Parameter) element, toDelete);
			return;
		}
		if (element instanceof Region) {
			deleteEARegion(context, (Region) element, toDelete, resourceIssueClearance, monitor);
			return;
		}
		// An OpaqueBehavior that is the method of a behavioral feature is
		// removed via its owner.
		if (element instanceof OpaqueBehavior) {
			EAExtendedOpaqueBehaviorAdapter adapter = EAExtendedOpaqueBehaviorAdapter.adapt(element);
			if (adapter != null) {
				BehavioralFeature owner = adapter.getBehavioralFeature();
				if (owner != null) {
					// Removing the method causes deletion from the model database, thus
					// don't reference it afterwards.
					EASetter.removeRef(owner, UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, element, context);
					return;
				}
			}
		}
		// Set as "Constraints" in UML
		if (UMLPackage.Literals.CONSTRAINT.equals(element.eClass())) {
			deleteEAConstraint(context, (Constraint) element, toDelete, resourceIssueClearance, monitor);
			return;
		}
		// elements not stored in DB are skipped if their metaclass
		// is ignored for deletion
		String guid = context.getGuidForElement(element);
		// The ignore list applies only to elements with no GUID. An element of an ignored
		// metaclass that does have a GUID still goes through the type dispatch below.
		if (guid == null) {
			for (EClass nonDeletable : IGNORE_DELETION) {
				// isSuperTypeOf also matches subclasses, so every ValueSpecification or
				// Observation subtype is covered by a single entry.
				if (nonDeletable.isSuperTypeOf(element.eClass())) {
					return;
				}
			}
		}
		// don't delete elements that are part of the model tree anyway
		if (element.eContainer() != null && element.eContainer() instanceof Element) {
			// Applies the same filter as deleteChildren. An association member end, connector end
			// or message end passed in directly is skipped, because it lives inside its
			// association or connector.
			if (!toBeDeleted((Element) element.eContainer(), element)) {
				return;
			}
		}
		EAObjectType type = EAFactoryHelper.getEAElementType(element);
		if (type != null) {
			switch (type) {
			case ATTRIBUTE:
				deleteEAAttribute(context, (NamedElement) element, toDelete, resourceIssueClearance, monitor);
				break;
			case CONNECTOR:
				deleteEAConnector(context, element, toDelete, resourceIssueClearance, monitor);
				break;
			case ELEMENT:
				deleteEAElement(context, element, toDelete, resourceIssueClearance, monitor);
				break;
			case OPERATION:
				deleteEAOperation(context, (BehavioralFeature) element, toDelete, resourceIssueClearance, monitor);
				break;
			case PACKAGE:
				deleteEAPackage(context, (org.eclipse.uml2.uml.Package) element, toDelete, resourceIssueClearance, monitor);
				break;
			}
		} else {
			// Propagates. In delete() this aborts the whole operation before any database
			// deletion.
			throw new UnsupportedOperationException("Deletion logic missing for: " + element);
		}
	}

	/**
	 * Delete package elements
	 */
	private static void deleteEAPackage(EAFactoryContext context, org.eclipse.uml2.uml.Package pack, EAIdsToDelete toDelete,
			Set<EObject> resourceIssueClearance, IProgressMonitor monitor) throws SQLException {
		// Packaged elements are queued before the package itself.
		for (PackageableElement child : pack.getPackagedElements()) {
			deleteInternal(context, child, toDelete, resourceIssueClearance, monitor);
		}
		EAAdapter adapter = EAAdapterImpl.adapt(pack);
		String guid = context.getGuidForElement(pack);
		if (adapter != null && guid != null) {
			Integer id = context.getIdForPackage(pack);
			adapter.disconnectFromEA(false);
			toDelete.addPackage(guid, id);
		}
	}

	/**
	 * double-deletion safe. Also deletes children.
	 */
	private static void deleteEAElement(EAFactoryContext context, Element umlElement, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		// Children are visited first, so their ids go into toDelete before their owner's id.
		deleteChildren(context, umlElement, toDelete, resourceIssueClearance, monitor);
		EAAdapter adapter = EAAdapterImpl.adapt(umlElement);
		if (adapter != null) {
			if (adapter.getRedundantIDs() != null) {
				for (IDs redundantId : adapter.getRedundantIDs()) {
					toDelete.add(redundantId);
				}
			}
			String guid = context.getGuidForElement(umlElement);
			if (guid != null) {
				Integer id = context.getIdForElement(umlElement);
				// GUID and id are read while the adapter is still connected, before
				// disconnectFromEA.
				adapter.disconnectFromEA(false);
				toDelete.addElement(guid, id);
			}
		}
	}

	/**
	 * Delete elements contained in eContents()
	 */
	private static void deleteChildren(EAFactoryContext context, Element element, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		for (EObject child : element.eContents()) {
			// Only Element children are considered; other EObjects in eContents are left alone.
			if (child instanceof Element && toBeDeleted(element, (Element) child)) {
				deleteInternal(context, (Element) child, toDelete, resourceIssueClearance, monitor);
			}
		}
	}

	private static boolean toBeDeleted(Element parent, Element child) {
		// do not delete association-ends or connector ends, since
		// they don't belong to the regular containment tree, but live
		// inside the associations/connectors.
		// the following concerns probably only one memberEnd since
		// the other might have its own container.
		if (parent instanceof Association && ((Association) parent).getOwnedEnds().contains(child)) {
			return false;
		}
		// Also filter out Association member ends that are contained by
		// a higher level UML container. They need to live inside the
		// association and are never explicitly saved by the saver.
		if (child instanceof Property && ((Property) child).getAssociation() != null) {
			return false;
		}
		if (child instanceof ConnectorEnd) {
			return false;
		}
		if (child instanceof MessageEnd) {
			return false;
		}
		return true;
	}

	/**
	 * double-deletion safe. Also deletes children except connector-ends.
	 */
	private static void deleteEAConnector(EAFactoryContext context, Element connector, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		deleteChildren(context, connector, toDelete, resourceIssueClearance, monitor);
		EAAdapter adapter = EAAdapterImpl.adapt(connector);
		if (adapter != null) {
			if (adapter.getRedundantIDs() != null) {
				for (IDs redundantId : adapter.getRedundantIDs()) {
					toDelete.add(redundantId);
				}
			}
			String guid = context.getGuidForElement(connector);
			if (guid != null) {
				Integer id = context.getIdForConnector(connector);
				adapter.disconnectFromEA(false);
				toDelete.addConnector(guid, id);
			}
		}
	}

	/**
	 * double-deletion safe. Also deletes children.
	 */
	private static void deleteEAAttribute(EAFactoryContext context, NamedElement property, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		deleteChildren(context, property, toDelete, resourceIssueClearance, monitor);
		EAAdapter adapter = EAAdapterImpl.adapt(property);
		if (adapter != null) {
			if (adapter.getRedundantIDs() != null) {
				for (IDs redundantId : adapter.getRedundantIDs()) {
					toDelete.add(redundantId);
				}
			}
			String guid = context.getGuidForElement(property);
			if (guid != null) {
				Integer id = context.getIdForAttribute(property);
				adapter.disconnectFromEA(false);
				toDelete.addAttribute(guid, id);
			}
		}
	}

	/**
	 * double-deletion safe. Also deletes parameters.
	 */
	private static void deleteEAOperation(EAFactoryContext context, BehavioralFeature operation, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		deleteChildren(context, operation, toDelete, resourceIssueClearance, monitor);
		EAAdapter adapter = EAAdapterImpl.adapt(operation);
		if (adapter != null) {
			String guid = context.getGuidForElement(operation);
			if (guid != null) {
				Integer id = context.getIdForOperation(operation);
				adapter.disconnectFromEA(false);
				toDelete.addOperation(guid, id);
			}
		}
	}

	/**
	 * double-deletion safe.
	 */
	private static void deleteEAParameter(EAFactoryContext context, Parameter parameter, EAIdsToDelete toDelete) {
		EAAdapter adapter = EAAdapterImpl.adapt(parameter);
		if (adapter != null) {
			String guid = context.getGuidForElement(parameter);
			// A parameter without a GUID was never stored, so nothing is queued.
			if (guid == null) {
				return;
			}
			adapter.disconnectFromEA(false);
			toDelete.addParameter(guid);
		}
	}

	/**
	 * double-deletion safe.
	 */
	private static void deleteEARegion(EAFactoryContext context, Region region, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		deleteChildren(context, region, toDelete, resourceIssueClearance, monitor);
		EAAdapter adapter = EAAdapterImpl.adapt(region);
		if (adapter != null) {
			String guid = context.getGuidForElement(region);
			if (guid == null) {
				return;
			}
			adapter.disconnectFromEA(false);
			EObject parent = region.eContainer();
			// A region without a container is queued with a null parent GUID.
			String parentGuid = (parent == null) ? null : context.getGuidForElement(parent);
			toDelete.addRegion(guid, parentGuid);
		}
	}

	/**
	 * Constraints in UML can be "expressed" in four different ways:
	 * 1) For Element-Constraints, a constraint is a "real" child of the element
	 * (and will be therefore deleted, along with other children)
	 * 2) Attribute-constraints are stored with the attribute.
	 * 3) Pre-/post-conditions are stored with the operation.
	 * 4) Connector-constraints are stored with the connector.
	 */
	private static void deleteEAConstraint(EAFactoryContext context, Constraint constraint, EAIdsToDelete toDelete, Set<EObject> resourceIssueClearance,
			IProgressMonitor monitor) throws SQLException {
		// A GUID means the constraint is stored as its own element (case 1). Without one, it is
		// part of its constrained elements' rows.
		if (context.getGuidForElement(constraint) != null) {
			// 1)
			deleteEAElement(context, constraint, toDelete, resourceIssueClearance, monitor);
		} else {
			// 2), 3), 4)
			if (constraint.getSpecification() == null) {
				// no specification, nothing to delete
			} else {
				ValueSpecification value = constraint.getSpecification();
				String body = value.stringValue();
				EAExtendedConstraintAdapter adapter = EAExtendedConstraintAdapter.adapt(constraint);
				// An empty body cannot identify a stored constraint, so nothing is queued and the
				// adapter stays connected.
				if (adapter == null || body == null || body.isEmpty()) {
					// nothing to delete
				} else {
					for (Element constrainedElement : constraint.getConstrainedElements()) {
						EAObjectType eaElementType = EAFactoryHelper.getEAElementType(constrainedElement);
						if (eaElementType == null) {
							continue;
						}
						// Packages are looked up with getIdForElement instead of getIdFor with the
						// PACKAGE type.
						Integer id = (eaElementType == EAObjectType.PACKAGE) ? context.getIdForElement(constrainedElement) : context.getIdFor(
								constrainedElement, eaElementType);
						switch (eaElementType) {
						case ATTRIBUTE:
							toDelete.addAttributeConstraintId(id, body);
							break;
						case CONNECTOR:
							toDelete.addConnectorConstraintId(id, body);
							break;
						case ELEMENT:
						case PACKAGE:
							// Element and package constraints need a language as their type. If no
							// language is non-empty, nothing is queued for this constrained
							// element.
							String type = getConstraintType(value);
							if (type != null) {
								toDelete.addElementConstraintId(id, body, type);
							}
							break;
						case OPERATION:
							// An operation constraint that is neither a pre- nor a postcondition
							// queues nothing.
							if (adapter.isPreCondition()) {
								toDelete.addOperationPrecondition(id, body);
							} else if (adapter.isPostCondition()) {
								toDelete.addOperationPostcondition(id, body);
							}
							break;
						}
					}
					// The adapter is disconnected even if no constrained element queued a
					// deletion, for example when the list is empty.
					adapter.disconnectFromEA(false);
				}
			}
		}
	}

	private static String getConstraintType(ValueSpecification value) {
		if (value instanceof OpaqueExpression) {
			List<String> types = ((OpaqueExpression) value).getLanguages();
			for (String type : types) {
				// take first non-empty type
				if (!EAFactoryHelper.nullOrEmpty(type)) {
					return type;
				}
			}
		}
		return null;
	}

}
