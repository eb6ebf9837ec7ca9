package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationpresRow;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;

import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;

/**
 * Loads the preconditions of operations: each becomes a precondition of its operation (and so one
 * of its owned rules), and its adapter is marked as precondition, which tells the changers and the
 * eraser which table the constraint lives in.
 */
class EAOperationPreConstraintsLoader extends AbstractConstraintLoader implements IOperationpresRow {

	public EAOperationPreConstraintsLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds, CONSTRAINT_COLUMNS, TABLE_COLUMNS);
	}

	@Override
	protected boolean belongsToHiddenElement(Map<String, Object> row) {
		// Condition rows are skipped when the operation named by their OperationID column is hidden.
		return hiddenIds.isHiddenOperation((Integer) row.get(COL_OPERATIONID));
	}

	@Override
	protected Constraint createConstraint(Map<String, Object> row) {
		final Constraint constraint = super.createConstraint(row);
		if (constraint != null) {
			((EAExtendedConstraintAdapter) context.getAdapterFactory().adapt(constraint)).setPreCondition(true);
		}
		return constraint;
	}

	@Override
	protected boolean addConstraintToParent(Element constrainedElement, Constraint constraint) {
		if (constrainedElement instanceof Operation) {
			// the preconditions subset the owned rules: adding it here adds it there too
			return ((Operation) constrainedElement).getPreconditions().add(constraint);
		}
		return super.addConstraintToParent(constrainedElement, constraint);
	}

}
