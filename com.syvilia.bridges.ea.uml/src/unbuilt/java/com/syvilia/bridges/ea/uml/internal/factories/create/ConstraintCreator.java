/*
 * Writes UML constraints into the EA constraint table that matches the kind of each constrained
 * element. A write is put off while its target is not yet in EA. insertConstraint decides, per
 * constrained element, whether to write now or attach a listener. doInsertConstraint picks the
 * table from the EA object type and turns duplicate-key SQL failures into a clearer save issue. On
 * success it stores the written body and the pre- or postcondition role on the constraint's
 * adapter and notifies the context. Each table writer checks the ids it needs and inserts the body
 * and type; getConstraintBody and getConstraintType derive both from the constraint's
 * specification.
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

/**
 * Default creator for Constraints.
 */
public class ConstraintCreator extends AbstractCreator {

    // ------------------------------------------------------------------------

    private static final String SQL_STATE_INTEGRITY_CONSTRAINT_VIOLATION = "23000";

    /**
     * Writes one constraint row for each constrained element that already exists in EA. Otherwise
     * it attaches a one-shot listener and tries again later. A retry after an element was added to
     * EA handles only that element, unless it is an operation still waiting for a pre- or
     * postcondition; other retries run the whole method again. Constraint rows
     * get no id or GUID of their own, so the result is always IDs.EMPTY.
     */
    public static IDs insertConstraint(final EAFactoryContext context, final Constraint constraint) {
        final List<Element> constrainedElements = constraint.getConstrainedElements();
        // With an empty list, nothing is written; the else branch below waits for a constrained
        // element to be set.
        if (!constrainedElements.isEmpty()) {
            for (final Element constrainedElement : constrainedElements) {
                if (EAResourceUtils.isEAConnectedElement(constrainedElement)) {
                    // An operation that lists this constraint in neither its preconditions nor its
                    // postconditions is not written yet, because the target table depends on which
                    // list holds it.
                    if (isOperationConstraintWithoutContext(constraint, constrainedElement)) {
                        constrainedElement.eAdapters().add(new AdapterImpl() {
                            // wait until the constraint is set as pre- or postcondition
                            @Override
                            public void notifyChanged(final Notification msg) {
                                // Any change to either list triggers the rerun, even one about
                                // another constraint; the rerun checks again and may attach a
                                // fresh listener.
                                if (UMLPackage.Literals.OPERATION__PRECONDITION.equals(msg.getFeature()) || UMLPackage.Literals.OPERATION__POSTCONDITION.equals(msg.getFeature())) {
                                    // The listener removes itself before the rerun, so one change
                                    // never triggers it twice.
                                    constrainedElement.eAdapters().remove(this);
                                    insertConstraint(context, constraint);
                                }
                            }
                        });
                    } else {
                        doInsertConstraint(context, constraint, constrainedElement);
                    }
                } else {
                    // For an element not yet in EA, the decision is made when it is added, because
                    // only then does it have an id to write against.
                    constrainedElement.eAdapters().add(new AddedToEAAdapter() {
                        protected boolean notifyAdded(final EObject element, final EAObjectType type, final Integer id, final String guid) {
                            // If the element is an operation still lacking the pre- or
                            // postcondition link, the whole insert runs again for every
                            // constrained element.
                            if (isOperationConstraintWithoutContext(constraint, constrainedElement)) {
                                insertConstraint(context, constraint);
                            } else {
                                doInsertConstraint(context, constraint, constrainedElement);
                            }
                            return true;
                        }
                    });
                }
            }
        } else {
            // wait until a constrained element is set
            constraint.eAdapters().add(new AdapterImpl() {
                @Override
                public void notifyChanged(final Notification msg) {
                    // Only a change to the constrained elements ends the wait; the listener then
                    // removes itself and reruns the full insert.
                    if (UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT.equals(msg.getFeature())) {
                        constraint.eAdapters().remove(this);
                        insertConstraint(context, constraint);
                    }
                }
            });
        }

        return IDs.EMPTY;
    }

    /**
     * Returns true only for an Operation whose precondition and postcondition lists both lack this
     * constraint; any other element, including a Reception, gives false.
     */
    private static boolean isOperationConstraintWithoutContext(final Constraint constraint, final Element constrainedElement) {
        if (constrainedElement instanceof Operation) {
            final Operation op = (Operation) constrainedElement;
            if (op.getPreconditions().contains(constraint) || op.getPostconditions().contains(constraint)) {
                return false;
            }
            return true;
        }

        return false;
    }

    private static void doInsertConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        final EAObjectType eaElementType = EAFactoryHelper.getEAElementType(constrainedElement);

        // The body is computed before the type check so that both the unsupported-type message and
        // the duplicate-key message can quote it.
        final String constraintBody = getConstraintBody(constraint);

        // A null EA type means no constraint table applies; the issue is reported and nothing is
        // written or recorded on the adapter.
        if (eaElementType == null) {
            final String msg = "Constraint '" + constraintBody + "' cannot be added to " + constrainedElement.eClass().getName() + " because it is not (yet) supported.";
            SaveErrorHandler.reportSaveIssue(null, constrainedElement, null, true, msg, context);
            return;
        }

        // Stays null unless insertOperationConstraint reports a precondition (TRUE) or a
        // postcondition (FALSE).
        Boolean trueIsPreFalseIsPostCondition = null;

        try {

            switch (eaElementType) {
            case ATTRIBUTE:
                insertAttributeConstraint(context, constraint, constrainedElement);
                break;
            case OPERATION:
                trueIsPreFalseIsPostCondition = insertOperationConstraint(context, constraint, constrainedElement);
                break;
            // Packages share the element constraint table with ordinary elements.
            case PACKAGE:
            case ELEMENT:
                insertElementConstraint(context, constraint, constrainedElement);
                break;
            case CONNECTOR:
                insertConnectorConstraint(context, constraint, constrainedElement);
                break;
            // Other EA types write no row but still reach the success steps below.
            default:
                break;
            }

        } catch (Exception e) {
            Exception failure = e;
            String msg = "Failed to save constraint: " + UMLUtil.getQualifiedText(constraint);

            // A RuntimeException that wraps an SQLException with state 23000 is read as a
            // duplicate row. For example, a second row with the same body for the same element is
            // reported with the explanatory message only, since the failure is set to null.
            if (failure instanceof RuntimeException && failure.getCause() instanceof SQLException) {
                final SQLException cause = (SQLException) failure.getCause();
                if (SQL_STATE_INTEGRITY_CONSTRAINT_VIOLATION.equals(cause.getSQLState())) {
                    msg += "\nMost likely because there is already a constraint with the same primary key '" + constraintBody
                            + "' for " + eaElementType.name + " with id " + context.getIdFor(constrainedElement, eaElementType);
                    failure = null;
                }
            }

            // Returning here skips the adapter update and the added-to-EA notification, so a
            // failed constraint keeps its earlier recorded body.
            SaveErrorHandler.reportSaveIssue(failure, constraint, null, true, msg, context);
            return;
        }

        // success
        final EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter) context.getAdapterFactory().adapt(constraint);
        adapter.setLatestConstraint(constraintBody);
        // TRUE marks a precondition and FALSE a postcondition; null leaves both flags untouched.
        if (Boolean.TRUE.equals(trueIsPreFalseIsPostCondition)) {
            adapter.setPreCondition(true);
        } else if (Boolean.FALSE.equals(trueIsPreFalseIsPostCondition)) {
            adapter.setPostCondition(true);
        }
        // The context is notified only after the adapter state is set, with null type, id and
        // GUID.
        context.notifyAddedToEA(constraint, null, null, null);
    }

    private static void insertElementConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        final Integer elementId = context.getIdForElement(constrainedElement);
        // The constrained element must already have an id, since the row is keyed by it through
        // Object_ID.
        checkElementAndParent(constraint, constrainedElement, elementId);

        // Insert the Constraint as <t_objectconstraint>
        final InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
        insertion.putInteger("Object_ID", elementId);
        // The column name is bracketed because CONSTRAINT is a reserved SQL word.
        insertion.putString("[Constraint]", getConstraintBody(constraint));
        insertion.putString("ConstraintType", getConstraintType(constraint));

        performCustomInsert(context, "t_objectconstraint", null, insertion);
    }

    private static void insertAttributeConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        final Integer attributeId = context.getIdForAttribute(constrainedElement);
        final Integer attributeParentId = context.getIdForElement(constrainedElement.getOwner());
        // Attribute rows need both the owning element's id and the attribute's own id, and both
        // are checked before the insert.
        checkElementIds(attributeParentId);
        checkElementAndParent(constraint, constrainedElement, attributeId);

        // Insert the Constraint as <t_attributeconstraints>
        final InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
        insertion.putInteger("Object_ID", attributeParentId);
        insertion.putInteger("ID", attributeId);
        insertion.putString("[Constraint]", getConstraintBody(constraint));
        insertion.putString("Type", getConstraintType(constraint));

        performCustomInsert(context, "t_attributeconstraints", null, insertion);
    }

    private static Boolean insertOperationConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        // A Reception's constraint is always written as a precondition, without checking any list.
        if (constrainedElement instanceof Reception) {
            insertOperationPreCondition(context, constraint, constrainedElement);
            return Boolean.TRUE;
        } else if (constrainedElement instanceof Operation) {
            // Preconditions are tested first, so a constraint found in both lists produces only a
            // precondition row. A constraint in neither list and not the body condition returns
            // null and writes nothing.
            if (((Operation) constrainedElement).getPreconditions().contains(constraint)) {
                insertOperationPreCondition(context, constraint, constrainedElement);
                return Boolean.TRUE;
            } else if (((Operation) constrainedElement).getPostconditions().contains(constraint)) {
                insertOperationPostCondition(context, constraint, constrainedElement);
                return Boolean.FALSE;
            } else if (((Operation) constrainedElement).getBodyCondition() == constraint) {
                // A body condition is rejected as unsupported in EA, and doInsertConstraint
                // reports it as a save failure.
                throw new InEANotSupportedException("Body conditions are not supported for operations: " + UMLUtil.getQualifiedText(constrainedElement));
            }
        } else {
            // Any other element that maps to the OPERATION type is rejected and reported as a save
            // failure.
            throw new UnsupportedOperationException("Unsupported operation type: " + constrainedElement);
        }
        return null;
    }

    private static void insertOperationPreCondition(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        // Pre- and postcondition rows are both keyed by OperationID and differ only in table and
        // body column name.
        final Integer operationId = context.getIdForOperation(constrainedElement);
        checkElementAndParent(constraint, constrainedElement, operationId);

        // Insert the Constraint as <t_operationpres>
        final InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
        insertion.putInteger("OperationID", operationId);
        insertion.putString("PreCondition", getConstraintBody(constraint));
        insertion.putString("Type", getConstraintType(constraint));

        performCustomInsert(context, "t_operationpres", null, insertion);
    }

    private static void insertOperationPostCondition(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        final Integer operationId = context.getIdForOperation(constrainedElement);
        checkElementAndParent(constraint, constrainedElement, operationId);

        // Insert the Constraint as <t_operationposts>
        final InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
        insertion.putInteger("OperationID", operationId);
        insertion.putString("PostCondition", getConstraintBody(constraint));
        insertion.putString("Type", getConstraintType(constraint));

        performCustomInsert(context, "t_operationposts", null, insertion);
    }

    private static void insertConnectorConstraint(final EAFactoryContext context, final Constraint constraint, final Element constrainedElement) {
        // Connector rows take the connector id from the context, which must exist before the
        // insert.
        final Integer connectorId = context.getIdForConnector(constrainedElement);
        checkElementAndParent(constraint, constrainedElement, connectorId);

        // Insert the Constraint as <t_connectorconstraint>
        final InsertionMap insertion = new InsertionMap(null, "<NO_GUID>", constraint, context);
        insertion.putInteger("ConnectorID", connectorId);
        insertion.putString("[Constraint]", getConstraintBody(constraint));
        insertion.putString("ConstraintType", getConstraintType(constraint));

        performCustomInsert(context, "t_connectorconstraint", null, insertion);
    }

    // --------------------------------------------------------------------------

    public static String getConstraintType(final Constraint constraint) {
        // Defaults to Invariant when the specification is not an OpaqueExpression or has no
        // non-empty language. For example, languages ["", "OCL"] give "OCL", and an empty list
        // gives "Invariant".
        String constraintType = "Invariant";
        // get type from the specification of this constraint
        final ValueSpecification valueSpec = constraint.getSpecification();

        if (valueSpec instanceof OpaqueExpression) {
            // try to get a language string from the expressions
            final List<String> languages = ((OpaqueExpression) valueSpec).getLanguages();
            // use first non-empty language
            for (String language : languages) {
                if (!EAFactoryHelper.nullOrEmpty(language)) {
                    constraintType = language;
                    break;
                }
            }
        }
        return constraintType;
    }

    public static String getConstraintBody(final Constraint constraint) {
        final ValueSpecification valueSpec = constraint.getSpecification();
        final String valueString = (valueSpec == null) ? null : valueSpec.stringValue();
        // A missing specification or an empty string value becomes a single space, so the body
        // written is never null or empty.
        return EAFactoryHelper.nullOrEmpty(valueString) ? " " : valueString;
    }

    // --------------------------------------------------------------------------

}
