/*
 * Writes changes to a UML Constraint back into the EA database. setConstraint first finds the row
 * holding the constraint. If the constraint has a valid ID of its own, that is its own row
 * (IObjectRow columns). Otherwise it is a row in a per-kind constraint table, keyed by the ID of
 * the first constrained element, with the table chosen by getTableAndConstraintColumns. Adding or
 * removing a constrained element goes through CommentChanger's NoteLink methods when the
 * constraint has its own ID; otherwise it inserts or deletes a row in the per-kind table. The
 * adapter keeps the last written body so that a later update can find its row again.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConstraintCreator;
import com.syvilia.bridges.ea.uml.internal.rows.ConstraintsColumns;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeconstraintsRow;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorconstraintsRow;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectconstraintRow;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationpostsRow;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationpresRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public class ConstraintChanger extends AbstractChanger {

	/**
	 * Body and type are read from the element itself, and every path returns null; a failed lookup
	 * is only printed to stderr.
	 */
	public static String setConstraint(EAFactoryContext context, Constraint element, Object value) {
		String constraintBody = ConstraintCreator.getConstraintBody(element);
		String constraintType = ConstraintCreator.getConstraintType(element);
		
		// When nothing resolves, the entry is (null, null), so the null check on the columns below
		// covers that case.
		Map.Entry<Integer, ConstraintsColumns> idAndConstraintColumns = getIdAndConstraintColumns(context, element);
		ConstraintsColumns constraintColumns = idAndConstraintColumns.getValue();
		if (constraintColumns != null) {
			UpdateMap updateMap = new UpdateMap();
			updateMap.putString(constraintColumns.constraintColumn, constraintBody);
			updateMap.putString(constraintColumns.typeColumn, constraintType);
			
			EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter) EAAdapterImpl.adapt(element);
			String where = constraintColumns.idColumn + "=" + idAndConstraintColumns.getKey();
			// Without its own valid ID, the constraint sits in a table where several constraints
			// of one element share the same ID. The previous body narrows the match: for old body
			// it's, the clause gains AND col='it''s'.
			if (!IDs.isValidId(adapter.getId())) {
				// we have to make sure we don't replace multiple constraint entries for separate
				// constraints for multiple constrained elements of the same type
				final String lastConstraint = adapter.getLatestConstraint();
				where += String.format(
						" AND %s='%s'",
						context.db.escapeColumn(constraintColumns.constraintColumn),
						escapeSqlString(lastConstraint));
			}
			performUpdate(context, constraintColumns.table, where, updateMap);
			// Stored only after the update, because the where clause above had to match the old
			// text; the next change relies on this value.
			adapter.setLatestConstraint(constraintBody);
		} else {
			System.err.println("ConstraintChanger.setConstraint() failed");
		}
		return null;
	}
	
	/**
	 * Doubles single quotes so the value can be used inside a quoted SQL string literal.
	 */
	private static String escapeSqlString(String value) {
		// Doubling quotes keeps the body from ending the literal: a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	private static Map.Entry<Integer, ConstraintsColumns> getIdAndConstraintColumns(EAFactoryContext context,
			Constraint element) {
		Integer constraintId = context.getIdForElement(element);
		// A valid own ID means the constraint is an object in its own right, so its ID and the
		// object columns are used directly.
		if (IDs.isValidId(constraintId)) {
			return new AbstractMap.SimpleImmutableEntry<>(constraintId, IObjectRow.CONSTRAINT_COLUMNS);
		}
		
		List<Element> constrainedElements = element.getConstrainedElements();
		if (!constrainedElements.isEmpty()) {
			// Only the first constrained element decides the table and ID; any others are ignored
			// here.
			Element constrainedElement = constrainedElements.get(0);
			ConstraintsColumns constraintColumns = getTableAndConstraintColumns(element, constrainedElement);
			if (constraintColumns != null) {
				Integer id = context.getIdFor(constrainedElement, constraintColumns.eaElementType);
				if (IDs.isValidId(id)) {
					return new AbstractMap.SimpleImmutableEntry<>(id, constraintColumns);
				}
			}
		}
		return new AbstractMap.SimpleImmutableEntry<>(null, null);
	}

	private static ConstraintsColumns getTableAndConstraintColumns(Constraint constraint, Element constrainedElement) {
		EAObjectType eaElementType = EAFactoryHelper.getEAElementType(constrainedElement);
		switch (eaElementType) {
		// Packages and elements share the object constraint table.
		case PACKAGE:
		case ELEMENT:
			return IObjectconstraintRow.CONSTRAINT_COLUMNS;
		case ATTRIBUTE:
			return IAttributeconstraintsRow.CONSTRAINT_COLUMNS;
		case OPERATION: 
			if (constrainedElement instanceof Operation) {
				// For a real Operation, the table depends on whether the constraint is a
				// precondition or a postcondition; if it is neither, the code falls to the break
				// and returns null.
				if ( ((Operation)constrainedElement).getPreconditions().contains(constraint) ) {
					return IOperationpresRow.CONSTRAINT_COLUMNS;
				} else if ( ((Operation)constrainedElement).getPostconditions().contains(constraint) ) {
					return IOperationpostsRow.CONSTRAINT_COLUMNS;
				} 
			} else {
				// default
				return IOperationpresRow.CONSTRAINT_COLUMNS;
			}
			break;
		case CONNECTOR:
			return IConnectorconstraintsRow.CONSTRAINT_COLUMNS;
		default:
			break;
		}
		return null;
	}

	public static String setConstrainedElements(EAFactoryContext context, Constraint element, Object value) {
		// Only prints the change; nothing is written to the database.
		System.err.println("Updated (?) constrained elements for: " + element);
		System.err.println(value);
		return null;
	}
	
	public static void removeConstrainedElement(EAFactoryContext context, Constraint element, Object value) {
		Integer constraintId = context.getIdForElement(element);
		// A constraint with its own ID is linked to its constrained elements by NoteLinks, so
		// removal reuses CommentChanger.deleteNoteLink.
		if (IDs.isValidId(constraintId) && value instanceof Element) {
			CommentChanger.deleteNoteLink(context, constraintId, (Element) value);
		} else if (value instanceof Element) {
			// element constraint
			final ConstraintsColumns columns = getTableAndConstraintColumns(element, (Element) value);
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType((Element) value);
			// Package IDs are looked up under the ELEMENT type, matching the object constraint
			// table chosen for packages.
			if (eaElementType == EAObjectType.PACKAGE) {
				eaElementType = EAObjectType.ELEMENT;
			}
			final Integer id = context.getIdFor((EObject) value, eaElementType);
			if (columns != null && IDs.isValidId(id)) {
				// Deletes only the row whose ID and current body both match, so other constraints
				// on the same element survive.
				final String where = String.format("%s=%d AND %s='%s'", columns.idColumn, id,
						context.db.escapeColumn(columns.constraintColumn),
						escapeSqlString(ConstraintCreator.getConstraintBody(element)));
				try {
					context.db.delete(columns.table, where);
				} catch (SQLException e) {
					handleSqlException(e, "SQL delete in " + columns.table + " failed: " + e.getMessage());
				}
			}
		}
	}

	public static void addConstrainedElement(EAFactoryContext context, Constraint element, Object value) {
		Integer constraintId = context.getIdForElement(element);
		// A constraint with its own ID gets a NoteLink, which addNoteLink may defer until the
		// target has been added to EA.
		if (IDs.isValidId(constraintId) && value instanceof Element) {
			CommentChanger.addNoteLink(context, element, constraintId, (Element) value);
		} else if (value instanceof Element) {
			// Validates the list before inserting, so the insert can rely on the new value being
			// the first constrained element.
			checkConstrainedElements(context, element, (Element) value);
			ConstraintCreator.insertConstraint(context, element);
		} else if (EABridgeActivator.DEBUG_MODE) {
			throw new IllegalArgumentException("Only UML Elements allowed as constrained elements, not: " + value);
		}
	}


	/**
	 * Checks the constrained elements before a new constrained element is added;
	 * only the first constrained element is supported.
	 */
	private static void checkConstrainedElements(EAFactoryContext context,
			Constraint element, Element value) {
		final List<Element> constrainedElements = element.getConstrainedElements();
		// Cases: a single entry must be the value; an empty list is an illegal state; with several
		// entries, a value that is not first throws InEANotSupportedException; a value that is
		// first is only reported, with the flag false, and the insert goes ahead.
		if (constrainedElements.size() == 1) {
			if (constrainedElements.get(0) != value) {
				throw new IllegalStateException("New constrained element is not contained in constraint constrained elements, but it is expected to be: " 
						+ UMLUtil.getQualifiedText(value));
			} 
			// else all well
		} else if (constrainedElements.isEmpty()) {
			throw new IllegalStateException("New constrained element is not contained in constraint constrained elements, but it is expected to be: " 
					+ UMLUtil.getQualifiedText(value));
		} else if (constrainedElements.get(0) != value) {
			throw new InEANotSupportedException("Only 1 constrained element supported but " + constrainedElements.size()
					+ " found. Ignoring: " + UMLUtil.getQualifiedText(value));
		} else {
			final String msg = "More than 1 constrained element found for constraint '"
					+ ConstraintCreator.getConstraintType(element)
					+ "', but only one allowed; ignoring all but the first.";
			SaveErrorHandler.reportChangeIssue(null, element,
					UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT, false,
					msg, context);
		}
	}
}
