/*
 * Repairs the t_attribute row named category in Library.eap so it references the Category object,
 * by writing that object's Object_ID as Classifier and Category as Type. After the database write
 * and a file refresh, the action shows the problems view and opens the model. It then selects the
 * category property in the UML editor when it is found.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Property;

public class QuickFixInconsistencyInEAModelAction extends Action {

	@Override
	public void run() {

		// update the usage of the renamed type directly in the EA database
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("SYVILIA EA-Bridge Live Validation Example Project");
		IFile file = project.getFile(new Path("model/Library.eap"));
		fixCategoryUsageInDatabase(file);
		try {
			// The refresh follows the database write so the workspace resource matches the edited
			// file before the editor opens it.
			file.refreshLocal(IFile.DEPTH_ZERO, new NullProgressMonitor());
		} catch (CoreException e) {
			e.printStackTrace();
		}

		EditorActionUtil.showProblemsView();
		EditorActionUtil.openEditorForFile(
				"SYVILIA EA-Bridge Live Validation Example Project", 
				"model/Library.eap");
		EditorActionUtil.syncUI();
		Property category = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "category");
		if (category != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(category, activePage);
		}
	}

	private void fixCategoryUsageInDatabase(IFile file) {
		String path = URIToOSPathConverter.getFileFromIFile(file);
		try {
			EAModelDB db = new EAModelDB(path, false, null, null, null, null);			
			try {
			// Looks up the Category object's id first; a lookup or cast that throws reaches the
			// outer catch, so no update or commit happens.
			Integer categoryId = (Integer)db.selectSingle("t_object", "Name='Category'", "Object_ID");
			Map<String, Object> map = new HashMap<String, Object>();
			// Classifier is written as text, so an Object_ID of 42 is stored as "42".
			map.put("Classifier", String.valueOf(categoryId));
			map.put("Type", "Category");
			db.update("t_attribute", "name='category'", map);
			db.commit();
			} finally {
				// Closes the database whether the update succeeds or throws; an exception from
				// close also reaches the outer catch.
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
