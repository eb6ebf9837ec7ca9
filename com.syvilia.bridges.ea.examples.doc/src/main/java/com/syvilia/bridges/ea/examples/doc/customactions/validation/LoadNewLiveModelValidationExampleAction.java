/*
 * Installs the live validation example project without showing its wizard, then wipes lines
 * matching CheatSheetConstants.REMOVE_XXX_PATTERN from SampleValidationRules.java. run subclasses
 * NewValidationProjectWizard and initializes it with the workbench and the newWizards
 * configuration element found by id. It then builds a WizardDialog on a temporary shell and calls
 * performFinish directly. The shell is disposed even when that throws.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.validation;

import com.syvilia.bridges.ea.examples.doc.CheatSheetConstants;
import com.syvilia.bridges.ea.examples.internal.utils.FileUtil;
import com.syvilia.bridges.ea.examples.internal.wizards.NewValidationProjectWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.wizard.ExampleInstallerWizard;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LoadNewLiveModelValidationExampleAction extends Action {

	@Override
	public void run() {
		ExampleInstallerWizard wizard = new NewValidationProjectWizard() {
			@Override
			protected void installProject(ProjectDescriptor projectDescriptor, IProgressMonitor progressMonitor) throws Exception {
				super.installProject(projectDescriptor, progressMonitor);
				// Runs after the super install, so the project and its rules file exist when the
				// matching lines are removed.
				FileUtil.wipeLinesFromFile(projectDescriptor.getProject(), "SampleValidationRules.java", CheatSheetConstants.REMOVE_XXX_PATTERN);
			}
		};
		try {
			wizard.init(PlatformUI.getWorkbench(), null);
			wizard.setInitializationData(getNewLiveValidationExampleWizardExtension(), null, null);
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			try {
				WizardDialog wizardDialog = new WizardDialog(shell, wizard);
				// create builds the dialog and its pages without opening it, so performFinish runs
				// with nothing shown on screen.
				wizardDialog.create();
				wizard.performFinish();
			} finally {
				shell.dispose();
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	private static IConfigurationElement getNewLiveValidationExampleWizardExtension() {
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.newWizards");
	    for (IConfigurationElement extension : config) {
	       if ("com.syvilia.bridges.ea.examples.newValidationProjectWizard".equals(extension.getAttribute("id"))) {
	    	   return extension;
	       }
	    }
	    // Returns null when no newWizards extension carries the id, and setInitializationData then
	    // receives null.
	    return null;
	}

}
