/*
 * Base for the codegen cheat-sheet steps. run asks shouldRun first, then fetches the active
 * workbench page, the e4 application model and the model service, and passes them to the
 * subclass's run overload. Subclasses override shouldRun to skip work that is already done.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public abstract class AbstractCodegenCheatSheetAction extends Action
{
	/**
	 * Split ratio that subclasses pass to EModelService.insert when they place the generated-code
	 * stack beside the template stack.
	 */
	protected static final float SASH_RATIO = 0.45f;

	@Override
	public void run()
	{
		if(shouldRun())
		{
			final IWorkbench workbench = PlatformUI.getWorkbench();
			final IWorkbenchPage activePage = workbench.getActiveWorkbenchWindow().getActivePage();
			
			final Object application = workbench.getService(MApplication.class);
			final Object modelService = workbench.getService(EModelService.class);
	
			run(activePage, (MApplication) application, (EModelService) modelService);
		}
	}
	
	protected abstract void run(IWorkbenchPage activePage,
			MApplication application, EModelService modelService);

	protected boolean shouldRun()
	{
		return true;
	}
}
