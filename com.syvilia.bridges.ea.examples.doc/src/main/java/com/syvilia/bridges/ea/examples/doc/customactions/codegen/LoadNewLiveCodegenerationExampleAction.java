/*
 * Installs the live codegen example project by driving the registered new-project wizard without
 * ever showing it. It then opens the project's Library.eap model and, in the UML editor, opens the
 * media property followed by the Library class. The wizard subclass adds a step after project
 * installation that strips lines matching a pattern from SampleCodegenTemplates.xtend. The wizard
 * is configured from the newWizards extension whose id matches, which is found by scanning the
 * extension registry.
 */
package com.syvilia.bridges.ea.examples.doc.customactions.codegen;

import com.syvilia.bridges.ea.core.ui.internal.utils.OpenEditorByURIHelper;
import com.syvilia.bridges.ea.examples.doc.CheatSheetConstants;
import com.syvilia.bridges.ea.examples.doc.utils.EditorActionUtil;
import com.syvilia.bridges.ea.examples.doc.utils.UMLResourceUtil;
import com.syvilia.bridges.ea.examples.internal.utils.FileUtil;
import com.syvilia.bridges.ea.examples.internal.wizards.NewCodegenProjectWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.ui.wizard.AbstractExampleInstallerWizard;
import org.eclipse.emf.common.ui.wizard.ExampleInstallerWizard;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Property;

public class LoadNewLiveCodegenerationExampleAction extends Action {

	private static class NewCodegenProjectExampleInstallerWizard extends NewCodegenProjectWizard {
		@Override
		protected void installProject(AbstractExampleInstallerWizard.ProjectDescriptor projectDescriptor,
				IProgressMonitor progressMonitor) throws Exception {
			// The project has to be installed before its template file can be edited.
			super.installProject(projectDescriptor, progressMonitor);
			// Lines matching CheatSheetConstants.REMOVE_XXX_PATTERN are removed from the installed
			// template file.
			FileUtil.wipeLinesFromFile(projectDescriptor.getProject(), "SampleCodegenTemplates.xtend",
					CheatSheetConstants.REMOVE_XXX_PATTERN);
		}
	}

	@Override
	public void run() {

		ExampleInstallerWizard wizard = new NewCodegenProjectExampleInstallerWizard();
		try {
			// Passing a null selection gives the wizard only the workbench.
			wizard.init(PlatformUI.getWorkbench(), null);
			// Hands the wizard its extension element, which is null when no newWizards extension
			// has the expected id.
			wizard.setInitializationData(getNewLiveCodegenExampleWizardExtension(), null, null);
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			try {
				WizardDialog wizardDialog = new WizardDialog(shell, wizard);
				// create() builds the dialog and its pages under a hidden shell; open() is never
				// called, and performFinish runs the install directly.
				wizardDialog.create();
				wizard.performFinish();
			} finally {
				// Disposing the temporary shell in finally releases the dialog's widgets even if
				// finishing throws.
				shell.dispose();
			}
		} catch (CoreException e) {
			// A CoreException is only printed, and the method still goes on to open the model
			// file.
			e.printStackTrace();
		}
		// once the example project is loaded, open Library.eap in the UML
		// editor with highlighted Media type
		EditorActionUtil.openEditorForFile("SYVILIA EA-Bridge Live Codegen Example Project",
				"model/Library.eap");
		// This lookup runs only after Library.eap has been opened above.
		Property media = UMLResourceUtil.getTypeLoadedInUmlEditor(Property.class, "media");
		if (media != null) {
			IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			OpenEditorByURIHelper.openInUMLEditor(media, activePage);
			// Library is looked up and opened only when media was found, and it is opened after
			// media.
			org.eclipse.uml2.uml.Class library = UMLResourceUtil.getTypeLoadedInUmlEditor(
					org.eclipse.uml2.uml.Class.class, "Library");
			if (library != null) {
				OpenEditorByURIHelper.openInUMLEditor(library, activePage);
			}
		}
	}

	private static IConfigurationElement getNewLiveCodegenExampleWizardExtension() {
		// Scans every contribution to the org.eclipse.ui.newWizards extension point and returns
		// the first one with the expected id, or null if none matches.
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.newWizards");
		for (IConfigurationElement e : config) {
			if ("com.syvilia.bridges.ea.examples.newCodegenProjectWizard".equals(e.getAttribute("id"))) {
				return e;
			}
		}
		return null;
	}

}
