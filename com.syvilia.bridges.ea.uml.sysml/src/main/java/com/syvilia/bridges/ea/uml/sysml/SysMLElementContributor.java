/*
 * Loads SysML requirements stored in the EA database table t_object and turns them into UML
 * Classes under the model's packages, classes and interfaces. load() filters the given elements by
 * type. loadInternal() then looks up the EA package id and parent id through the context. The
 * recursive collectRequirements() queries each level by ParentID, which builds a nested tree of
 * requirements. The top-level ones are attached to the container, and every requirement is
 * returned as an EAElement carrying its guid and Object_ID.
 */
package com.syvilia.bridges.ea.uml.sysml;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * An Element Contributor realising SysML semantics over EA.
 *
 */
@Deprecated
public class SysMLElementContributor implements IElementContributor {

	/**
	 * Types load() accepts; subtypes also match, because the check uses isSuperTypeOf.
	 */
	private static final EClass[] SUPPORTED_TYPES = new EClass[] {UMLPackage.Literals.PACKAGE, UMLPackage.Literals.CLASS, UMLPackage.Literals.INTERFACE};
	
	
	@Override
	public String getLabel() {
		return "SysML Element Contributor for Elements";
	}

	@Override
	public String getCategoryLabel() {
		return null;
	}

	@Override
	public boolean isDefaultEnabled() {
		return false;
	}

	@Override
	public String getDescription() {
		return "Load SysML-specific model elements";
	}

	@Override
	public ElementContribution registerForType() {
		// Registers for Classifier with value 0, while load() filters separately against
		// SUPPORTED_TYPES, which also includes Package.
		return new ElementContribution(UMLPackage.Literals.CLASSIFIER, 0);
	}

	@Override
	public int computeDataHash(Set<Integer> excludedPackageIds, Set<String> guids, List<Integer> packageIds,
			List<Integer> elementIds, List<Integer> attributeIds, List<Integer> operationIds, List<Integer> connectorIds,
			IDatabaseAccess db) {
		// Always 0 whatever the inputs, so the hash never reflects the requirement rows this
		// contributor reads.
		return 0;
	}

	@Override
	public List<EAElement> load(List<EObject> elements, IContext context) {
		List<EAElement> result = new ArrayList<>();
		for (EObject element : elements) {
			EClass elementClass = element.eClass();
			for (EClass eClass : SUPPORTED_TYPES) {
				// The break ensures each element is loaded at most once, even if several supported
				// types match it.
				if (eClass.isSuperTypeOf(elementClass)) {
					result.addAll(loadInternal(element, context));
					break;
				}
			}
		}
		return result;
	}

	private List<EAElement> loadInternal(EObject element, IContext context) {
		
		// The casts rely on load() having passed only Package, Class or Interface instances. For a
		// Package, getNearestPackage() returns the package itself.
		Integer packageId = (Integer) context.getIdForPackage(((Element)element).getNearestPackage());
		// Packages are not Classifiers, so they get 0, which matches requirements with no parent
		// element.
		Integer parentId = element instanceof Classifier ? context.getIdForElement((Element) element).intValue() : 0;
		
		return collectRequirements(context, (PackageableElement)element, packageId, parentId);
	}
	
	/**
	 * Returns the flat list of every requirement found at any depth, while only the top-level ones
	 * are attached to the container.
	 */
	protected List<EAElement> collectRequirements(IContext context, PackageableElement container, Integer packageId, Integer parentId) {
		List<EAElement> result = new ArrayList<>();
		
		// Returns only the top-level requirements, while result receives every requirement at
		// every depth.
		List<Class> requirements = collectRequirements(context, packageId, parentId, result);
		
		
		if (!requirements.isEmpty()) {
			// For a Package container this is the container itself.
			Package pack = container.getNearestPackage();
			if (container instanceof Package) {
				// Here pack is the container itself, so top-level requirements become its packaged
				// elements.
				pack.getPackagedElements().addAll(requirements);
			}
			else if (container instanceof Class) {
				((Class) container).getNestedClassifiers().addAll(requirements);
			}
			else if (container instanceof Interface) {
				((Interface) container).getNestedClassifiers().addAll(requirements);
			}
			else {
				// Thrown only for a container that is none of the three handled types.
				throw new UnsupportedOperationException("Please add logic to add requirements to: " + container);
			}
			
		}
		return result;
	}

	private List<Class> collectRequirements(IContext context, Integer packageId, Integer parentId,
			List<EAElement> result) {
		List<Class> reqs = new ArrayList<Class>();
		
		try {
			// Rows are matched on ParentID, so each call finds the direct children of one element
			// in this package.
			List<Map<String, Object>> rows =  context.select("t_object", "Package_ID = " + packageId + " AND ParentID = " + parentId + " AND Object_Type = 'Requirement'", new String[]{"Name", "ea_guid", "Object_ID"});
			
			for (Map<String, Object> row : rows) {
				// Each matching row yields a fresh Class that holds only its name; the guid and id
				// are kept in the EAElement instead.
				Class req = UMLFactory.eINSTANCE.createClass();
				req.setName((String)row.get("Name"));
				reqs.add(req);
				Integer reqId = (Integer) row.get("Object_ID");
				// Depth-first: children enter result before their parent, e.g. requirement A with
				// child B gives [B, A].
				List<Class> subRequirements = collectRequirements(context, packageId, reqId, result);
				// Nesting the child Classes mirrors the ParentID hierarchy of the rows.
				req.getNestedClassifiers().addAll(subRequirements);
				
				result.add(new EAElement(req, (String)row.get("ea_guid"), reqId));
			}
			
			return reqs;
		} catch (SQLException e) {
			// On failure, the requirements built so far at this level are still returned and stay
			// in result. A failing child query therefore leaves its parent with fewer nested
			// children, but the load does not abort.
			context.reportLoadError(null, e, true, "Failed to select requirements for package " + packageId + " and parent " + parentId);
			return reqs;
		}
	}

	@Override
	public Set<EObject> preSave(EObject element, IContext context) {
		// preSave, postSave and getPostProcessor all return null, so this contributor does no
		// save-side work.
		return null;
	}

	@Override
	public EAElement postSave(EObject element, IContext context) {
		return null;
	}

	@Override
	public IPostProcessor getPostProcessor() {
		return null;
	}

}
