/*
 * Renames the t_object row named BookCategory to Category directly in the example project's
 * Library.eap database, then refreshes the workspace file. run resolves the file and hands it to
 * renameCategoryInDatabase. That method opens an EAModelDB on the file's OS path, updates the row,
 * commits and closes. Only then does run call refreshLocal, so the workspace resource reflects the
 * edited file.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;

public class CreateInconsistencyInEAModelAction extends Action {

	@Override
	public void run() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("SYVILIA EA-Bridge Live Validation Example Project");
		IFile file = project.getFile(new Path("model/Library.eap"));
		renameCategoryInDatabase(file);
		try {
			// DEPTH_ZERO refreshes just this file, which is the only resource the database edit
			// touched.
			file.refreshLocal(IFile.DEPTH_ZERO, new NullProgressMonitor());
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
	}

	private void renameCategoryInDatabase(IFile file) {
		String path = URIToOSPathConverter.getFileFromIFile(file);
		EAModelDB db = null;
		try {
			// Any exception is printed and swallowed, skipping commit, and the caller
			// still refreshes the file.
			db = new EAModelDB(path, false, null, null, null, null);
			db.update("t_object", "name='BookCategory'", Collections.singletonMap("Name", (Object)"Category"));
			db.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// db is still null when the constructor throws, so close is attempted only on a
			// database that was opened.
			if (db != null) {
				try {
					db.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
	}

}
