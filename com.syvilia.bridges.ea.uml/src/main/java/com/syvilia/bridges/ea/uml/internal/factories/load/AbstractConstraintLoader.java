/*
 * Loads constraint rows from the single table described by a ConstraintsColumns value and turns
 * each row into a UML Constraint with an OpaqueExpression specification, owned by the nearest
 * Namespace above the constrained element. loadDataFromDatabase reads the whole table and keeps
 * only rows whose ID is among those given to setIds and that the subclass's belongsToHiddenElement
 * does not flag. createModelFromData then builds one constraint per remaining row and reports a
 * failing row without stopping the loop. setIds must be called before loading, and getCount
 * afterwards tells how many constraints were created.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConstraintAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.ConstraintsColumns;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.UMLFactory;

abstract class AbstractConstraintLoader extends AbstractEALoaderWithHash {
	
	/**
	 * Supplies the table name, the ID, text, type and note columns, and the element type used to
	 * look up the constrained element.
	 */
	private final ConstraintsColumns constraintsColumns;
	private final String[] allColumns;
	/**
	 * Starts empty, so loading without setIds yields no rows; passing null to setIds makes loading
	 * throw instead.
	 */
	private List<Integer> ids = Collections.emptyList();
	/**
	 * Raised only when createConstraint runs to its end, so rows skipped for a missing element or
	 * for empty text and language are not counted.
	 */
	private int count = 0;
	
	protected AbstractConstraintLoader(EAFactoryContext context, List<CrossReference> crossReferences,
			HiddenIDs hiddenIds, ConstraintsColumns constraintsColumns, String[] allColumns) {
		super(context, crossReferences, hiddenIds);
		this.constraintsColumns = constraintsColumns;
		this.allColumns = allColumns;
		
	}
	
	// PRECONDITION
	void setIds(List<Integer> ids) {
		this.ids = ids;
	}
	
	int getCount() {
		return count;
	}
	
	
	/**
	 * Returning true drops the row before its ID is even checked against the wanted set.
	 */
	protected abstract boolean belongsToHiddenElement(Map<String, Object> row);
	
	
	@Override
	protected List<Map<String,Object>> loadDataFromDatabase() {
		if (ids == null) throw new IllegalStateException("IDs must be set first");
		if (ids.isEmpty()) return Collections.emptyList();
		try {
			// The null where clause reads the entire table, and filtering happens in memory; the
			// HashSet gives constant-time ID lookups per row.
			List<Map<String,Object>> data = context.db.select(constraintsColumns.table, (String) null, allColumns);
			final Set<Integer> wantedIds = new HashSet<>(ids);
			
			// Rows of hidden elements and rows outside the set IDs are dropped here, before any model object is created.
			data.removeIf(
				row -> belongsToHiddenElement(row) || !wantedIds.contains(row.get(constraintsColumns.idColumn))
			);
			
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			final String msg = "Loading constraint data from database (" + constraintsColumns.table + ")"
					+ " aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
		return Collections.emptyList();
	}
	
	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			for (Map<String, Object> row : data) {
				// The inner try keeps one bad row from stopping the rest; the outer one catches a
				// failure of the iteration itself.
				try {
					createConstraint(row);
				}
				catch (Exception e) {
					final String msg = "Failed to create constraint: " + row;
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			final String msg = "Creating constraint aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}
	
	protected Constraint createConstraint(Map<String,Object> row) {
		Integer id = (Integer) row.get(constraintsColumns.idColumn);
		// Anything that is not a UML Element, including no object at all, skips the row without a
		// report.
		EObject constrainedElement = context.getObjectForId(constraintsColumns.eaElementType, id);
		if (!(constrainedElement instanceof Element)) return null;
		
		final String constraint = (String) row.get(constraintsColumns.constraintColumn);
		final String language = (String) row.get(constraintsColumns.typeColumn);
		final boolean hasConstraint = !EAFactoryHelper.nullOrEmpty(constraint);
		final boolean hasLanguage = !EAFactoryHelper.nullOrEmpty(language);
		
		// A row with only one of the two still gets an expression; for example, language "OCL"
		// with empty text gives an OpaqueExpression with one language and no body.
		if (!hasConstraint && !hasLanguage) return null;
		
		Constraint it = UMLFactory.eINSTANCE.createConstraint();
		
		// Only the EAObjectConstraintsLoader subclass asks addComment to unescape the note text.
		final boolean commentIsEscaped = (this instanceof EAObjectConstraintsLoader);
		addComment(it, (String) row.get(constraintsColumns.noteColumn), commentIsEscaped);
		it.getConstrainedElements().add((Element) constrainedElement);
		
		final OpaqueExpression valueSpec = UMLFactory.eINSTANCE.createOpaqueExpression();
		if (hasConstraint)
			valueSpec.getBodies().add(constraint);
		if (hasLanguage)
			valueSpec.getLanguages().add(language);
		it.setSpecification(valueSpec);
		
		// When no Namespace is found, the issue is reported but the constraint is still adapted,
		// counted and returned, just without an owner.
		if (!addConstraintToParent((Element) constrainedElement, it)) {
			final String msg = "Failed to load constraint '" + constraint
					+ "' because no parent of type 'Namespace' could be found"; 
			LoadErrorHandler.reportLoadIssue(null, constrainedElement, null, false, msg, context);
		}
		
		// The stored text may be null when the row gave only a language.
		EAExtendedConstraintAdapter adapter = (EAExtendedConstraintAdapter)
				context.getAdapterFactory().adapt(it);
		
		// remember the constraint text as loaded
		adapter.setLatestConstraint(constraint);
		
		
		count++;
		return it;
	}
	
	
	
	/**
	 * Walks up the owner chain recursively: for a Property owned by a Class, the Property is no
	 * Namespace, so the Class receives the rule; a null owner ends the walk with false.
	 */
	protected boolean addConstraintToParent(Element constrainedElement, Constraint constraint) {
		if (constrainedElement instanceof Namespace) {
			return ((Namespace)constrainedElement).getOwnedRules().add(constraint);
		}
		if (constrainedElement != null) {
			return addConstraintToParent(constrainedElement.getOwner(), constraint);
		}
		return false;
	}
	
}
