/*
 * Writes UML constraint changes to the EA database. A constraint with its own ID is stored as an
 * object row and linked to its constrained elements through note links. A constraint without one
 * is stored as a row in its first constrained element's constraint table. That row is found by the
 * owner's ID plus the constraint body text. The adapter remembers the last body it wrote, so later
 * updates can find the same row again.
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
import java.util.Map.Entry;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Provides static methods to perform specific changes (like updating, inserting, deleting) in the DB.
 *
 */
public class ConstraintChanger extends AbstractChanger {

	/**
	 * Always returns null. If no table can be resolved, the update is skipped and only a message
	 * is printed to standard error.
	 */
	public static String setConstraint(EAFactoryContext context, Constraint element, Object value) {
		final String constraintBody = ConstraintCreator.getConstraintBody(element);
		final String constraintType = ConstraintCreator.getConstraintType(element);
		// The key is the row owner's ID and the value says which table and columns hold the
		// constraint. Both are null when nothing could be resolved.
		final Entry<Integer, ConstraintsColumns> idAndConstraintColumns = getIdAndConstraintColumns(context, element);
		final ConstraintsColumns constraintColumns = idAndConstraintColumns.getValue();
		if (constraintColumns != null) {
			final UpdateMap updateMap = new UpdateMap();
			updateMap.putString(constraintColumns.constraintColumn, constraintBody);
			updateMap.putString(constraintColumns.typeColumn, constraintType);
			final EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter) EAAdapterImpl.adapt(element);
			String where = constraintColumns.idColumn + "=" + idAndConstraintColumns.getKey();
			// An object row is identified by ID alone. Rows in an owner's constraint table share
			// the owner ID, so the old body text picks out the row. For example, with owner 12 and
			// old body "x > 0", the filter becomes idColumn=12 AND constraintColumn='x > 0'.
			if (!IDs.isValidId(adapter.getId())) {
				final String lastConstraint = adapter.getLatestConstraint();
				where += String.format(" AND %s='%s'", context.db.escapeColumn(constraintColumns.constraintColumn), escapeQuotes(lastConstraint));
			}
			performUpdate(context, constraintColumns.table, where, updateMap);
			// Storing the new body keeps the next update's text filter matching the row that was
			// just written.
			adapter.setLatestConstraint(constraintBody);
		} else
			System.err.println("ConstraintChanger.setConstraint() failed");

		return null;
	}

	/** Doubles single quotes so the value can be used inside an SQL string literal. */
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private static Entry<Integer, ConstraintsColumns> getIdAndConstraintColumns(EAFactoryContext context, Constraint element) {
		// A valid own ID means the constraint lives in the object table, so it is keyed by its own
		// ID.
		final Integer constraintId = context.getIdForElement(element);
		if (IDs.isValidId(constraintId))
			return new AbstractMap.SimpleImmutableEntry<Integer, ConstraintsColumns>(constraintId, IObjectRow.CONSTRAINT_COLUMNS);

		// Only the first constrained element is used to find the owning table and ID. Any further
		// elements play no part here.
		final List<Element> constrainedElements = element.getConstrainedElements();
		if (!constrainedElements.isEmpty()) {
			final Element constrainedElement = constrainedElements.get(0);
			final ConstraintsColumns constraintColumns = getTableAndConstraintColumns(element, constrainedElement);
			if (constraintColumns != null) {
				final Integer id = context.getIdFor(constrainedElement, constraintColumns.eaElementType);
				if (IDs.isValidId(id))
					return new AbstractMap.SimpleImmutableEntry<Integer, ConstraintsColumns>(id, constraintColumns);
			}
		}
		// A null entry value tells setConstraint to skip the update.
		return new AbstractMap.SimpleImmutableEntry<Integer, ConstraintsColumns>(null, null);
	}

	/**
	 * Returns null if the constrained element has no EA type or a type not handled below.
	 */
	private static ConstraintsColumns getTableAndConstraintColumns(Constraint constraint, Element constrainedElement) {
		final EAObjectType eaElementType = EAFactoryHelper.getEAElementType(constrainedElement);
		if (eaElementType == null) {
			return null;
		}
		switch (eaElementType) {
		// Packages and elements share the object constraint table.
		case PACKAGE: // fall through
		case ELEMENT:
			return IObjectconstraintRow.CONSTRAINT_COLUMNS;
		case ATTRIBUTE:
			return IAttributeconstraintsRow.CONSTRAINT_COLUMNS;
		case OPERATION:
			// For an operation, the table depends on whether the constraint is listed among its
			// preconditions or postconditions. If it is in neither list, the break leads to null.
			if (constrainedElement instanceof Operation) {
				if (((Operation) constrainedElement).getPreconditions().contains(constraint))
					return IOperationpresRow.CONSTRAINT_COLUMNS;
				if (((Operation) constrainedElement).getPostconditions().contains(constraint))
					return IOperationpostsRow.CONSTRAINT_COLUMNS;
			} else
				return IOperationpresRow.CONSTRAINT_COLUMNS;
			break;
		case CONNECTOR:
			return IConnectorconstraintsRow.CONSTRAINT_COLUMNS;
		default:
			break;
		}
		return null;
	}

	public static String setConstrainedElements(EAFactoryContext context, Constraint element, Object newConstrainedElements) {
		System.err.println("Updated (?) constrained elements for: " + element);
		System.err.println(newConstrainedElements);
		return null;
	}

	public static void removeConstrainedElement(EAFactoryContext context, Constraint element, Object value) {
		// With an own ID, only the note link to the element is removed. Otherwise the matching row
		// in the element's constraint table is deleted. Values that are not Elements are ignored.
		final Integer constraintId = context.getIdForElement(element);
		if (IDs.isValidId(constraintId) && value instanceof Element)
			CommentChanger.deleteNoteLink(context, constraintId, (Element) value);
		else if (value instanceof Element) {
			final ConstraintsColumns constraintColumns = getTableAndConstraintColumns(element, (Element) value);
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType((Element) value);
			// A package's ID is looked up as an element, in line with the shared table mapping
			// above.
			if (eaElementType == EAObjectType.PACKAGE)
				eaElementType = EAObjectType.ELEMENT;
			final Integer id = context.getIdFor((EObject) value, eaElementType);
			if (constraintColumns != null && IDs.isValidId(id)) {
				// The delete matches the owner ID and the constraint's current body. Every row
				// with that owner and that text is removed.
				String where = String.format("%s=%d AND %s='%s'", constraintColumns.idColumn, id,
					context.db.escapeColumn(constraintColumns.constraintColumn), escapeQuotes(ConstraintCreator.getConstraintBody(element)));
				try {
					context.db.delete(constraintColumns.table, where);
				} catch (final SQLException e) {
					// SQL failures are passed to handleSqlException and not rethrown here.
					AbstractChanger.handleSqlException(e, "SQL delete in " + constraintColumns.table + " failed: " + e.getMessage());
				}
			}
		}
	}

	public static void addConstrainedElement(EAFactoryContext context, Constraint element, Object value) {
		final Integer constraintId = context.getIdForElement(element);
		// Non-Element values throw only in debug mode and are otherwise ignored.
		if (IDs.isValidId(constraintId) && value instanceof Element)
			CommentChanger.addNoteLink(context, element, constraintId, (Element) value);
		else if (value instanceof Element) {
			// The check runs before the insert because insertConstraint writes a row for the
			// constraint itself, not for the value passed in.
			checkConstrainedElements(context, element, (Element) value);
			ConstraintCreator.insertConstraint(context, element);
		} else if (EABridgeActivator.DEBUG_MODE)
			throw new IllegalArgumentException("Only UML Elements allowed as constrained elements, not: " + value);
	}

	private static void checkConstrainedElements(EAFactoryContext context, Constraint element, Element value) {
		// Expects the new value to be already present in the constrained elements list. Given the
		// list [a, b], adding b throws InEANotSupportedException. Adding a only reports an issue,
		// and the caller then goes on to insert.
		final List<Element> constrainedElements = element.getConstrainedElements();
		if (constrainedElements.size() == 1) {
			if (constrainedElements.get(0) != value) // should never end up here
				throw new IllegalStateException("New constrained element is not contained in constraint constrained elements, but it is expected to be: "
					+ UMLUtil.getQualifiedText(value));
		} else if (constrainedElements.isEmpty()) // should never end up here
			throw new IllegalStateException("New constrained element is not contained in constraint constrained elements, but it is expected to be: "
				+ UMLUtil.getQualifiedText(value));
		else if (constrainedElements.get(0) != value)
			throw new InEANotSupportedException("Only 1 constrained element supported but " +
				constrainedElements.size() + " found. Ignoring: " + UMLUtil.getQualifiedText(value));
		else {
			// Reached when several elements are present and the first is the new value. The issue
			// is reported and no exception is thrown.
			final String msg = "More than 1 constrained element found for constraint '" + ConstraintCreator.getConstraintType(element) +
				"', but only one allowed; ignoring all but the first.";
			SaveErrorHandler.reportChangeIssue(null, element, UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT, false, msg, context);
		}
	}

}
