/*
 * Runs a workbench new-file wizard and reports the workspace path of a file created while it is in
 * use. runNewFileWizard resolves a wizard descriptor, letting the user pick one when several IDs
 * are given. It then registers a resource change listener, opens the wizard with an initial
 * container selection, and returns a runnable that unregisters the listener. While registered, the
 * listener searches each post-change delta for the first added file and passes its full path to
 * the caller's callback on the UI thread. The listener stays registered after the dialog closes
 * until the returned runnable is run.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class NewWizardRunner {

	/*
	 * Small interface with one method to be used as runnable callback with one
	 * input parameter of type String.
	 */
	public interface RunnableWithParameter {
		/**
		 * Receives the full workspace path of the added file, for example "/proj/dir/a.eap".
		 */
		void run(String parameter);
	}

	/*
	 * This class implements the Listener for resource changes, on creating a
	 * new file over wizards.
	 */
	private static class NewFileResourceChangeListener implements IResourceChangeListener {
		private final Shell shell;
		private final RunnableWithParameter runnable;

		private NewFileResourceChangeListener(Shell shell, RunnableWithParameter runnable) {
			this.shell = shell;
			this.runnable = runnable;
		}

		/**
		 * Any file added anywhere in the workspace while the listener is registered is reported,
		 * and only the first one found in each event. syncExec makes the notifying thread wait
		 * until the callback has finished on the display thread.
		 */
		public void resourceChanged(IResourceChangeEvent event) {
			if (event.getType() == IResourceChangeEvent.POST_CHANGE && shell != null) {
				final IPath addedFile = getAddedFile(event.getDelta());
				if (addedFile != null) {
					shell.getDisplay().syncExec(() -> {
						runnable.run(addedFile.toString());
					});
				}
			}
		}

	}

	/**
	 * Returned when no wizard was chosen and no listener was registered, so callers can run the
	 * result without a null check.
	 */
	private static final IRunnableWithProgress EMPTY_RUNNABLE = monitor -> {
		/* do nothing */};

	/**
	 * Runs one of the given new wizards in a new wizard dialog. Embeds an
	 * IResourceChangeListener for waiting on the new created file and allowing
	 * to initialize the result with the Runnable parameter.
	 * 
	 * @param shell
	 * @param runnable
	 *            (with path of the new created resource)
	 * @param initialUri
	 *            (platform resource URI used for the initial selection)
	 * @param wizardIDs
	 *            (IDs of the new wizards to choose from)
	 * @return a runnable to close the resource change listener
	 */
	public static IRunnableWithProgress runNewFileWizard(Shell shell, RunnableWithParameter runnable,
			String initialUri, String... wizardIDs) {
		// May show an error or a selection dialog, and returns null when the wizard is not found
		// or the selection is cancelled.
		final IWizardDescriptor descriptor = getWizardDescriptor(shell, wizardIDs);

		if (descriptor == null) {
			return EMPTY_RUNNABLE;
		}

		final NewFileResourceChangeListener resourceChangeListener = new NewFileResourceChangeListener(shell,
				runnable);
		// Registered before the dialog opens, so a file the wizard creates on finish is seen by
		// the listener.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener);
		try {
			INewWizard newWizard = (INewWizard) descriptor.createWizard();
			newWizard.init(PlatformUI.getWorkbench(), getInitialSelection(initialUri));
			WizardDialog wizardDialog = new WizardDialog(shell, newWizard);
			wizardDialog.setTitle(newWizard.getWindowTitle());
			// The dialog blocks by default, so this call returns only after the wizard has been
			// finished or cancelled.
			wizardDialog.open();

		} catch (CoreException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Could not open Wizard",
					"Could not open Wizard with ID: " + descriptor.getId() + "\n\nError: " + e.getMessage());
		}

		// The caller must run this runnable to stop receiving paths. Until then the listener stays
		// registered.
		return monitor -> {
			if (resourceChangeListener != null && ResourcesPlugin.getWorkspace() != null) {
				ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
			}
		};
	}

	/**
	 * Example: "platform:/resource/proj/dir/a.eap" loses the "platform:/resource" prefix, becoming
	 * "/proj/dir/a.eap". The file is then found and its folder "/proj/dir" is selected. A
	 * container found this way is selected directly. Other URI schemes, null, or a missing member
	 * give an empty selection.
	 */
	protected static IStructuredSelection getInitialSelection(String initialUri) {
		if (initialUri != null && initialUri.startsWith("platform:/resource/")) {
			IResource member = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(initialUri.substring("platform:/resource".length()));
			IContainer container = member instanceof IFile ? member.getParent() : (IContainer) member;
			if (container != null) {
				return new StructuredSelection(container);
			}
		}
		return StructuredSelection.EMPTY;
	}

	private static IWizardDescriptor getWizardDescriptor(Shell shell, String... newWizardIds) {
		// Keys are labels, not IDs. An unknown ID is listed as "<id>" with a null descriptor. Two
		// wizards with the same label keep only the later one.
		final Map<String, IWizardDescriptor> descriptors = new HashMap<>();
		for (int i = 0; i < newWizardIds.length; i++) {
			final IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard(newWizardIds[i]);
			final String label = descriptor == null ? "<" + newWizardIds[i] + ">" : descriptor.getLabel();
			descriptors.put(label, descriptor);
		}

		// With one ID no choice is offered. With zero or several IDs the list dialog is shown, and
		// it is empty for zero.
		if (newWizardIds.length == 1) {
			final IWizardDescriptor descriptor = descriptors.values().iterator().next();
			if (descriptor != null) {
				return descriptor;
			}
			MessageDialog.openError(shell, "Could not find Wizard",
					"Could not open Wizard to create a new file." + "\nWizard ID: " + newWizardIds[0]);
		} else {
			final ListDialog dialog = new ListDialog(shell);
			dialog.setContentProvider(new ArrayContentProvider());
			dialog.setLabelProvider(new LabelProvider());
			dialog.setInput(descriptors.keySet().toArray());
			dialog.setTitle("Please select Wizard for creating new file");
			dialog.setMessage("Please select one of the Wizards below for creating a new file.");
			dialog.setHelpAvailable(false);
			if (dialog.open() == Window.OK) {
				// The result holds the chosen label string, which is mapped back to its
				// descriptor. Choosing a "<id>" entry yields null and shows the error.
				if (dialog.getResult() != null && dialog.getResult().length == 1) {
					final IWizardDescriptor descriptor = descriptors.get(dialog.getResult()[0]);
					if (descriptor != null) {
						return descriptor;
					}
					MessageDialog.openError(shell, "Could not find Wizard",
							"Could not open Wizard to create a new file." + "\nWizard ID: " + dialog.getResult()[0]);
				}
			}
		}

		return null;
	}

	/**
	 * Walks the delta depth first, descending only into changed containers, and returns the first
	 * added file. A file placed in a newly added folder is not found, because the added folder is
	 * neither a file nor a changed container.
	 */
	private static IPath getAddedFile(IResourceDelta delta) {
		if (delta.getKind() == IResourceDelta.ADDED && delta.getResource() instanceof IFile) {
			return delta.getFullPath();
		} else if (delta.getKind() == IResourceDelta.CHANGED && delta.getResource() instanceof IContainer) {
			for (final IResourceDelta child : delta.getAffectedChildren()) {
				IPath addedFile = getAddedFile(child);
				if (addedFile != null) {
					return addedFile;
				}
			}
			return null;
		}
		return null;
	}

}
