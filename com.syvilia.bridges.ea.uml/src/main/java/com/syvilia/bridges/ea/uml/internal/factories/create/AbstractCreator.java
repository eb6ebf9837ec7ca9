/*
 * Shared base for the creators that write UML elements as EA rows: it validates an element and its
 * parent, turns the parent into EA package and element ids, and runs the SQL insert described by
 * an InsertionMap. Subclasses call these static helpers, and the row id they get back is the value
 * the database returns for the object type's id column.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.changers.AbstractChanger;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public abstract class AbstractCreator extends AbstractChanger {

	public static boolean ignoreStereotypes = false;

	protected static void checkElementAndParent(Element element, EObject parent) {
		// The meta class must be in the supported set and the parent must already be connected to
		// EA, so a parent has to be inserted before its children.
		if(!IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES.contains(element.eClass()))
			throw new IllegalArgumentException("Element has unsupported meta class (" + element.eClass().getName() + "): " + element);
		if(!EAResourceUtils.isEAConnectedElement(parent))
			throw new IllegalStateException("Parent must be connected to EA but it isn't: " + parent);
	}
	protected static void checkElementAndParent(Element element, EObject parent, Integer parentId) {
		checkElementAndParent(element, parent);
		if(!IDs.isValidId(parentId))
			throw new IllegalStateException("Context does not contain valid id (" + parentId + ") for parent: " + parent);
	}

	protected static void checkElementIds(Integer... elementIds) {
		for(Integer id : elementIds) {
			if(!IDs.isValidId(id))
				throw new IllegalStateException("Invalid id found: " + id);
		}
	}
	/**
	 * Only slot 0, the package id, is validated; slot 1 is 0 for elements owned directly by a
	 * package.
	 */
	protected static void checkElementAndParent(Element element, EObject parent, int[] parentIDs) {
		checkElementAndParent(element, parent);
		if(!IDs.isValidId(parentIDs[0]))
			throw new IllegalStateException("Context does not contain valid id (" + parentIDs[0] + ") for parent: " + parent);
	}
	// Returns { package id, parent element id }; elements directly owned by a package have parent element id 0.
	protected static int[] getParentIDs(EAFactoryContext context, EObject parent) {
		Integer pkgId, parentId;
		// Example: for a Class inside package P the result is {id(P), id(Class)}; with P itself as
		// parent it is {id(P), 0}. A non-package parent without an element id is rejected, as is
		// any parent whose package has no id.
		if(parent instanceof org.eclipse.uml2.uml.Package) {
			parentId = Integer.valueOf(0);
			pkgId = context.getIdForPackage(parent);
		} else {
			parentId = context.getIdForElement(parent);
			if(parentId == null)
				throw new UnsupportedOperationException("Implement the addition of an element to: " + parent);
			pkgId = context.getIdForPackage(((Element) parent).getNearestPackage());
		}
		if(pkgId == null)
			throw new IllegalStateException("Context does not contain valid id (" + pkgId + ") for parent: " + parent);
		return new int[] { pkgId.intValue(), parentId.intValue() };
	}
	/**
	 * Pairs the generated row id with the guid and object type already held by the insertion map.
	 */
	protected static IDs performInsert(EAFactoryContext context, InsertionMap insertion) {
		int id = performInsertWithoutIDs(context, insertion);
		return new IDs(insertion.guid, id, insertion.eaObjectType);
	}

	protected static int performInsertWithoutIDs(EAFactoryContext context, InsertionMap insertion) {
		return performCustomInsert(context, insertion.eaObjectType.table, insertion.eaObjectType.idColumn, insertion);
	}
	/**
	 * Returns the generated id; on SQLException the error is passed to handleSqlException, and 0
	 * is returned if that call returns.
	 */
	protected static int performCustomInsert(EAFactoryContext context, String table, String idColumn, InsertionMap insertion) {
		int id;
		try {
			id = context.db.insert(table, idColumn, insertion.map());
		} catch (SQLException e) {
			handleSqlException(e, "SQL insertion into " + table + " failed: " + insertion);
			return 0;
		}
		return id;
	}

}
