/*
 * Loads constraint rows for a chosen set of element IDs from the table described by
 * ConstraintsColumns and turns each row into a UML Constraint with an OpaqueExpression
 * specification. The base class drives the order: its load(boolean) calls loadDataFromDatabase and
 * hashes the filtered rows, then createModel hands them to createModelFromData. setIds must be
 * called before load, and the resulting count is read through getCount.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.ConstraintsColumns;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.UMLFactory;

abstract class AbstractConstraintLoader extends AbstractEALoaderWithHash {

	private final ConstraintsColumns constraintsColumns;
	private final String[] allColumns;

	/**
	 * Defaults to an empty list, so a loader whose IDs are never set loads nothing; setting null
	 * instead makes loadDataFromDatabase throw.
	 */
	private List<Integer> ids = Collections.emptyList();

	/**
	 * Incremented once per constraint built by createConstraint, including one that found no
	 * namespace owner; rows skipped with a null result are not counted.
	 */
	private int count = 0;

	protected AbstractConstraintLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds,
			ConstraintsColumns constraintColumns, String[] allColumns) {
		super(context, crossReferences, hiddenIds);
		this.constraintsColumns = constraintColumns;
		this.allColumns = allColumns;
	}

	/**
	 * set the list of IDs for constraints; nothing is loaded if it is empty
	 */
	void setIds(List<Integer> ids) {
		this.ids = ids;
	}

	int getCount() {
		return count;
	}

	/**
	 * Rows for which this returns true are removed before hashing, so they affect neither the hash
	 * nor the created model.
	 */
	protected abstract boolean belongsToHiddenElement(Map<String, Object> row);

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		if (ids == null) {
			throw new IllegalStateException("IDs must be set first");
		}

		// Skips the query entirely; the empty result hashes to 1 under the List.hashCode contract.
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}

		try {
			// The whole table is read; rows whose ID is not in the list or that belong to a hidden
			// element are filtered out here.
			final List<Map<String, Object>> data = context.db.select(constraintsColumns.table, (String) null, allColumns);

			// Matching uses equals on boxed values, so the ID column value must be an Integer
			// equal to a listed ID; each check scans the ID list.
			data.removeIf(row -> !ids.contains(row.get(constraintsColumns.idColumn)) || belongsToHiddenElement(row));
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "Loading constraint data from database (%s) aborted due to an unexpected exception!";
			msg = String.format(msg, constraintsColumns.table);
			// Reported, then execution falls through to return an empty list, so load still
			// succeeds and hashes no rows.
			LoadErrorHandler.reportLoadIssue(ex, true, msg, context);
		}
		return Collections.emptyList();
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			for (Map<String, Object> row : data) {
				// The per-row catch reports a failing row and lets the remaining rows still be
				// created.
				try {
					createConstraint(row);
				} catch (Exception e) {
					String msg = "Failed to create constraint: " + row;
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			String msg = "Creating constraint aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(ex, true, msg, context);
		}
	}

	protected Constraint createConstraint(Map<String, Object> row) {
		// The ID column holds the constrained element's ID; a row whose element is unknown or not
		// a UML Element yields null and is not counted.
		final Integer id = (Integer) row.get(constraintsColumns.idColumn);
		final EObject constrainedElement = context.getObjectForId(constraintsColumns.eaElementType, id);
		if (!(constrainedElement instanceof Element)) {
			return null;
		}

		final String constraint = (String) row.get(constraintsColumns.constraintColumn);
		final String language = (String) row.get(constraintsColumns.typeColumn);

		final boolean hasConstraint = !EAFactoryHelper.nullOrEmpty(constraint);
		final boolean hasLanguage = !EAFactoryHelper.nullOrEmpty(language);
		// A constraint needs a body or a language; for example body "x > 0" with an empty type
		// column gives one body and no language.
		if (!hasConstraint && !hasLanguage) {
			return null;
		}

		final Constraint it = UMLFactory.eINSTANCE.createConstraint();
		addComment(it, (String) row.get(constraintsColumns.noteColumn));

		it.getConstrainedElements().add((Element) constrainedElement);
		OpaqueExpression valueSpec = UMLFactory.eINSTANCE.createOpaqueExpression();
		if (hasConstraint) {
			valueSpec.getBodies().add(constraint);
		}
		if (hasLanguage) {
			valueSpec.getLanguages().add(language);
		}
		it.setSpecification(valueSpec);

		// the constraint is owned by the nearest namespace of the constrained element
		if (!addConstraintToParent((Element) constrainedElement, it)) {
			String msg = "Failed to load constraint '" + constraint + "' "
					+ "because no parent of type 'Namespace' could be found";
			// Non-fatal report; the constraint is still adapted, counted and returned, though no
			// namespace owns it.
			LoadErrorHandler.reportLoadIssue(null, constrainedElement, null, false, msg, context);
		}

		// Records the raw body text, which is null or empty when the row only carried a language.
		final EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter) context.getAdapterFactory().adapt(it);
		adapter.setLatestConstraint(constraint);

		count++;
		return it;
	}

	/**
	 * Climbs getOwner from the element itself until a Namespace is found and returns the result of
	 * adding to its owned rules; reaching a null owner returns false.
	 */
	protected boolean addConstraintToParent(Element constrainedElement, Constraint constraint) {
		if (constrainedElement instanceof Namespace) {
			// add constraint to any namespace, as soon as it is found
			return ((Namespace) constrainedElement).getOwnedRules().add(constraint);
		} else if (constrainedElement != null) {
			// walk up the tree if no namespace can be found directly at
			// the parent
			return addConstraintToParent(constrainedElement.getOwner(), constraint);
		} else {
			// return false if load did not succeed
			return false;
		}
	}
}
