package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.QuickFixUtil;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.MarkerViewUtil;

public class SelectInconsistencyInProblemsViewAction extends Action {

	@Override
	public void run() {
		EditorActionUtil.showProblemsView();
		// Let the problems view finish opening before the load-error marker starting with
		// "Resolved" is looked up and selected.
		EditorActionUtil.syncUI();
		IMarker marker = QuickFixUtil.getMarker("com.syvilia.bridges.ea.uml.loaderror", "Resolved.+");  
		if (marker != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			MarkerViewUtil.showMarker(activePage, marker, true);
		}
	}

}
