/*
 * Opens a new-project style wizard in a dialog, either as a plain JFace action or from an intro
 * page link. The intro path stores the site's shell, closes the intro and passes the link's
 * "wizardId" parameter on, while run() always asks for the example project wizard. runWizard looks
 * the id up in the workbench new-wizard registry, creates the wizard, initializes it with no
 * selection and opens it in a dialog under the stored shell.
 */
package com.syvilia.bridges.ea.examples.doc.introactions;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroPart;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class OpenWizardAction extends Action implements IIntroAction {
	/**
	 * Set only by run(IIntroSite, Properties); on an instance used only through run(), it stays
	 * null and the dialog has no parent shell.
	 */
	private Shell shell;

	public OpenWizardAction() {
		super();
	}

	@Override
	public void run() {
		runWizard("com.syvilia.bridges.ea.examples.newExampleProjectWizard");
	}

	@Override
	public void run(IIntroSite site, Properties params) {
		this.shell = site.getShell();
		
		IIntroPart introPart = PlatformUI.getWorkbench().getIntroManager().getIntro();
		if (introPart != null) {
			PlatformUI.getWorkbench().getIntroManager().closeIntro(introPart);
		}
		
		String wizardId = params.getProperty("wizardId");
		runWizard(wizardId);
	}

	private void runWizard(String wizardIdParam) {
		// A null, empty or blank id falls back to the example project wizard; otherwise spaces are
		// trimmed, so " x " is looked up as "x".
		String wizardId = (wizardIdParam == null || wizardIdParam.trim().isEmpty()) ? "com.syvilia.bridges.ea.examples.newExampleProjectWizard" : wizardIdParam.trim();
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(wizardId);
		try {
			INewWizard newWizard = (INewWizard) descriptor.createWizard();
			newWizard.init(PlatformUI.getWorkbench(), null);
			WizardDialog wizardDialog = new WizardDialog(shell, newWizard);
			wizardDialog.setTitle(newWizard.getWindowTitle());
			wizardDialog.open();
		} catch (CoreException e) {
			throw new RuntimeException(e);
		}
	}
	
	
}
