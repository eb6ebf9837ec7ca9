/*
 * Saves a UML constraint as one row per constrained element in EA's constraint tables, choosing
 * the table by the element's EA type: object, attribute, operation pre- or postcondition, or
 * connector constraints. Insertion is deferred with one-shot adapters until its prerequisites
 * hold: a constraint with no constrained elements waits for that list to change, an element not
 * yet in EA waits to be added, and an operation waits until the constraint appears among its pre-
 * or postconditions. After a row is written, the constraint's EAExtendedConstraintAdapter records
 * the body and condition kind, and the context is told the constraint is now in EA. Failures are
 * reported through SaveErrorHandler instead of being thrown, and duplicate-key SQL errors get a
 * more specific message.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

public class ConstraintCreator extends AbstractCreator {

	/**
	 * SQLSTATE class 23 is the standard code for an integrity constraint violation.
	 */
	private static final String SQL_STATE_INTEGRITY_CONSTRAINT_VIOLATION = "23000";

	/**
	 * Always returns IDs.EMPTY, because constraint rows carry no id or GUID of their own.
	 */
	public static IDs insertConstraint(final EAFactoryContext context, final Constraint constraint) {
		final List<Element> constrainedElements = constraint.getConstrainedElements();
		if (constrainedElements.isEmpty()) {
			// if the connected element is not set yet, we need to retry this later
			constraint.eAdapters().add(new AdapterImpl() {
				public void notifyChanged(Notification msg) {
					if (UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT.equals(msg.getFeature())) {
						// The adapter is removed before retrying so that it fires only once and
						// the retry cannot stack a second insert on the same notification.
						constraint.eAdapters().remove(this);
						insertConstraint(context, constraint);
					}
				};
			});
		} else {
			// Each element is handled on its own, so one element that must wait does not hold back
			// the others.
			for (final Element constrainedElement : constrainedElements) {
				insertConstraintFor(context, constraint, constrainedElement);
			}
		}
		return IDs.EMPTY;
	}

	private static void insertConstraintFor(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		if (EAResourceUtils.isEAConnectedElement(constrainedElement)) {
			// An operation needs to know whether the constraint is a pre- or postcondition, so
			// insertion waits for either of those lists to change.
			if (isOperationConstraintWithoutContext(constraint, constrainedElement)) {
				// We need pre- or postcondition set in order to save the constraint on the operation -> retry later
				constrainedElement.eAdapters().add(new AdapterImpl() {
					public void notifyChanged(Notification msg) {
						if (UMLPackage.Literals.OPERATION__PRECONDITION.equals(msg.getFeature()) || UMLPackage.Literals.OPERATION__POSTCONDITION.equals(msg.getFeature())) {
							constrainedElement.eAdapters().remove(this);
							insertConstraintFor(context, constraint, constrainedElement);
						}
					};
				});
			} else {
				doInsertConstraint(context, constraint, constrainedElement);
			}
		} else {
			// When this element reaches EA, the insertion reruns for this constrained
			// element only.
			constrainedElement.eAdapters().add(new AddedToEAAdapter() {
				protected boolean notifyAdded(EObject element, EAObjectType type, Integer id, String guid) {
					insertConstraintFor(context, constraint, constrainedElement);
					return true;
				}
			});
		}
	}

	/**
	 * Receptions are not Operations and return false, so they are inserted at once and treated as
	 * preconditions by insertOperationConstraint.
	 */
	private static boolean isOperationConstraintWithoutContext(Constraint constraint, Element constrainedElement) {
		if (constrainedElement instanceof Operation) {
			Operation op = ((Operation) constrainedElement);
			if (!op.getPreconditions().contains(constraint) && !op.getPostconditions().contains(constraint)) {
				return true;
			}
		}
		return false;
	}

	private static void doInsertConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final EAObjectType eaElementType = EAFactoryHelper.getEAElementType(constrainedElement);
		final String constraintBody = getConstraintBody(constraint);
		// Elements without an EA type are reported and skipped, so the adapter bookkeeping below
		// is not run for them.
		if (eaElementType == null) {
			String msg = "Constraint '" + constraintBody + "' cannot be added to " + constrainedElement.eClass().getName()
					+ " because it is not (yet) supported.";
			SaveErrorHandler.reportSaveIssue(null, constrainedElement, null, true, msg, context);
			return;
		}
		// TRUE means precondition, FALSE postcondition, and null means neither applies.
		Boolean trueIsPreFalseIsPostCondition = null;
		try {
			// If the type matches no case, nothing is inserted, but the adapter update and
			// notification below still run.
			switch (eaElementType) {
			case PACKAGE:
			case ELEMENT:
				insertElementConstraint(context, constraint, constrainedElement);
				break;
			case ATTRIBUTE:
				insertAttributeConstraint(context, constraint, constrainedElement);
				break;
			case OPERATION:
				trueIsPreFalseIsPostCondition = insertOperationConstraint(context, constraint, constrainedElement);
				break;
			case CONNECTOR:
				insertConnectorConstraint(context, constraint, constrainedElement);
				break;
			}
		} catch (Exception e) {
			Exception reportedException = e;
			String msg = "Failed to save constraint: " + UMLUtil.getQualifiedText(constraint);
			// A duplicate key drops the exception and extends the message with the body, type name
			// and element id, e.g. a second "x > 0" on the same element.
			if (isIntegrityConstraintSqlException(reportedException)) {
				msg += "\nMost likely because there is already a constraint with the same primary key '" + constraintBody + "' for " + eaElementType.name + " with id "
						+ context.getIdFor(constrainedElement, eaElementType);
				reportedException = null;
			}
			SaveErrorHandler.reportSaveIssue(reportedException, constraint, null, true, msg, context);
			return;
		}
		// remember the inserted body and the kind of condition
		EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter) context.getAdapterFactory().adapt(constraint);
		adapter.setLatestConstraint(constraintBody);
		if (Boolean.TRUE.equals(trueIsPreFalseIsPostCondition)) {
			adapter.setPreCondition(true);
		} else if (Boolean.FALSE.equals(trueIsPreFalseIsPostCondition)) {
			adapter.setPostCondition(true);
		}

		// Null id and GUID are passed because these rows are inserted with "<NO_GUID>" and carry
		// no id of their own.
		context.notifyAddedToEA(constraint, null, null, null);
	}

	/**
	 * Follows causes only through RuntimeException wrappers; a SQLException matches on SQLSTATE
	 * 23000 or on known duplicate-key message texts. Messages are lower-cased first, so the
	 * comparison ignores case, and a null message matches nothing.
	 */
	private static boolean isIntegrityConstraintSqlException(Throwable e) {
		if (e instanceof RuntimeException) {
			return isIntegrityConstraintSqlException(e.getCause());
		} else if (e instanceof SQLException) {
			if (SQL_STATE_INTEGRITY_CONSTRAINT_VIOLATION.equals(((SQLException) e).getSQLState())) {
				return true;
			}
			String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
			if (msg.contains("violation of primary key constraint") && msg.contains("cannot insert duplicate key") && msg.contains("constraint")) {
				return true;
			}
			if (msg.startsWith("[sqlite_constraint_primarykey]") && msg.contains("t_objectconstraint")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Object constraints are keyed by the owning element's id; the column name is bracketed
	 * because Constraint is an SQL keyword.
	 */
	private static void insertElementConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final Integer elementId = context.getIdForElement(constrainedElement);
		checkElementAndParent(constraint, constrainedElement, elementId);

		InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
		insertion.putInteger("Object_ID", elementId);
		insertion.putString("[Constraint]", getConstraintBody(constraint));
		insertion.putString("ConstraintType", getConstraintType(constraint));

		performCustomInsert(context, "t_objectconstraint", null, insertion);
	}

	/**
	 * An attribute constraint row needs both the owning element's id and the attribute's id; any
	 * exception from these checks or the insert is caught and reported in doInsertConstraint.
	 */
	private static void insertAttributeConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final Integer attributeId = context.getIdForAttribute(constrainedElement);
		final Integer attributeParentId = context.getIdForElement(constrainedElement.getOwner());
		checkElementIds(attributeParentId);
		checkElementAndParent(constraint, constrainedElement, attributeId);

		InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
		insertion.putInteger("Object_ID", attributeParentId);
		insertion.putInteger("ID", attributeId);
		insertion.putString("[Constraint]", getConstraintBody(constraint));
		insertion.putString("Type", getConstraintType(constraint));

		performCustomInsert(context, "t_attributeconstraints", null, insertion);
	}

	/**
	 * Receptions are always stored as preconditions. Operations are looked up in preconditions
	 * first, then postconditions, then body condition by identity; a body condition throws, and a
	 * constraint found in none of them returns null, so no row is written.
	 */
	private static Boolean insertOperationConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		if (constrainedElement instanceof Reception) {
			insertOperationPreCondition(context, constraint, constrainedElement);
			return Boolean.TRUE;
		} else if (constrainedElement instanceof Operation) {
			if (((Operation) constrainedElement).getPreconditions().contains(constraint)) {
				insertOperationPreCondition(context, constraint, constrainedElement);
				return Boolean.TRUE;
			} else if (((Operation) constrainedElement).getPostconditions().contains(constraint)) {

				insertOperationPostCondition(context, constraint, constrainedElement);
				return Boolean.FALSE;
			} else if (((Operation) constrainedElement).getBodyCondition() == constraint) {
				throw new InEANotSupportedException("Body conditions are not supported for operations: " + UMLUtil.getQualifiedText(constrainedElement));
			} else {
				return null;
			}
		} else {
			// Any other element type throws, and doInsertConstraint reports the failure.
			throw new UnsupportedOperationException("Unsupported operation type: " + constrainedElement);
		}
	}

	/**
	 * Writes the body to t_operationpres keyed by the operation id; it differs from the
	 * postcondition insert only in table and column name.
	 */
	private static void insertOperationPreCondition(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final Integer operationId = context.getIdForOperation(constrainedElement);
		checkElementAndParent(constraint, constrainedElement, operationId);

		InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
		insertion.putInteger("OperationID", operationId);
		insertion.putString("PreCondition", getConstraintBody(constraint));
		insertion.putString("Type", getConstraintType(constraint));

		performCustomInsert(context, "t_operationpres", null, insertion);
	}

	private static void insertOperationPostCondition(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final Integer operationId = context.getIdForOperation(constrainedElement);
		checkElementAndParent(constraint, constrainedElement, operationId);

		InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
		insertion.putInteger("OperationID", operationId);
		insertion.putString("PostCondition", getConstraintBody(constraint));
		insertion.putString("Type", getConstraintType(constraint));

		performCustomInsert(context, "t_operationposts", null, insertion);
	}

	/**
	 * Connector constraints are keyed by the connector's own id rather than by an element id.
	 */
	private static void insertConnectorConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
		final Integer connectorId = context.getIdForConnector(constrainedElement);
		checkElementAndParent(constraint, constrainedElement, connectorId);

		InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
		insertion.putInteger("ConnectorID", connectorId);
		insertion.putString("[Constraint]", getConstraintBody(constraint));
		insertion.putString("ConstraintType", getConstraintType(constraint));

		performCustomInsert(context, "t_connectorconstraint", null, insertion);
	}

	/**
	 * Uses the first non-null, non-empty language of an OpaqueExpression, e.g. languages ["",
	 * "OCL"] give "OCL"; any other specification, or no usable language, gives "Invariant".
	 */
	public static String getConstraintType(Constraint constraint) {
		ValueSpecification valueSpec = constraint.getSpecification();
		if (valueSpec instanceof OpaqueExpression) {
			List<String> languages = ((OpaqueExpression) valueSpec).getLanguages();
			// the first non-empty language is used as constraint type
			for (String language : languages) {
				if (!EAFactoryHelper.nullOrEmpty(language)) {
					return language;
				}
			}
		}
		return "Invariant";
	}

	/**
	 * A missing specification or a null or empty string value becomes a single space, so every row
	 * written here gets a non-empty body.
	 */
	public static String getConstraintBody(Constraint constraint) {
		ValueSpecification valueSpec = constraint.getSpecification();
		String valueString = valueSpec == null ? null : valueSpec.stringValue();
		if (EAFactoryHelper.nullOrEmpty(valueString)) {
			valueString = " ";
		}
		return valueString;
	}
}
