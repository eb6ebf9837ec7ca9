/*
 * Opens a new-file wizard chosen from one or more registered wizard ids and reports the file it
 * creates through a callback. runNewFileWizard resolves the descriptor, asking the user when
 * several ids are given, registers a workspace listener, and runs the wizard modally. While the
 * listener is registered, each post-change event that holds an added file hands that file's
 * workspace path to the callback on the UI thread. The caller must run the returned runnable to
 * remove the listener; until then, files added by anything else are reported as well.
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
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class NewWizardRunner {

	/**
	 * Returned when no wizard was chosen, so callers can run the result unconditionally; in that
	 * case no listener was registered.
	 */
	private static final IRunnableWithProgress EMPTY_RUNNABLE = new IRunnableWithProgress() {
		public void run(IProgressMonitor monitor) {
		}
	};

	public static IRunnableWithProgress runNewFileWizard(Shell shell, RunnableWithParameter runnable, String initialUri, String... newWizardIds) {
		IWizardDescriptor descriptor = getWizardDescriptor(shell, newWizardIds);
		if(descriptor == null) {
			return EMPTY_RUNNABLE;
		}
		final NewFileResourceChangeListener listener = new NewFileResourceChangeListener(shell, runnable);
		// Registered before the dialog opens so that the file the wizard creates on finish is
		// seen.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener);
		try {
			final INewWizard wizard = (INewWizard) descriptor.createWizard();

			wizard.init(PlatformUI.getWorkbench(), getInitialSelection(initialUri));

			WizardDialog wizardDialog = new WizardDialog(shell, wizard);
			wizardDialog.setTitle(wizard.getWindowTitle());
			wizardDialog.open();
		} catch (CoreException e) {
			e.printStackTrace();
			MessageDialog.openError(shell, "Could not open Wizard", "Could not open Wizard with ID: " + descriptor.getId()
					+ "\n\nError: " + e.getMessage());
		}
		// The listener stays registered after this method returns, including when the wizard was
		// cancelled or failed to open.
		IRunnableWithProgress removeListener = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				if (listener != null && ResourcesPlugin.getWorkspace() != null) {
					ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
				}
			}
		};
		return removeListener;
	}

	protected static IStructuredSelection getInitialSelection(String initialUri) {
		IStructuredSelection result = StructuredSelection.EMPTY;
		// Example: "platform:/resource/proj/models/a.xml" is trimmed to "/proj/models/a.xml". A
		// file there selects its parent folder, a folder or project selects itself, and a path not
		// in the workspace leaves the empty selection.
		if (initialUri != null && initialUri.startsWith("platform:/resource/")) {
			IResource resource = ResourcesPlugin.getWorkspace().getRoot()
					.findMember(initialUri.substring("platform:/resource".length()));
			IContainer container = resource instanceof IFile ? resource.getParent() : (IContainer) resource;
			if (container != null) {
				result = new StructuredSelection(container);
			}
		}
		return result;
	}

	private static IWizardDescriptor getWizardDescriptor(Shell shell, String[] newWizardIds) {
		// Keyed by label, with "<id>" standing for an id the registry does not know; two ids with
		// the same label keep only the last descriptor.
		Map<String, IWizardDescriptor> descriptors = new HashMap<String, IWizardDescriptor>();
		for (int i = 0; i < newWizardIds.length; i++) {
			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(newWizardIds[i]);
			String desc = descriptor == null ? "<" + newWizardIds[i] + ">" : descriptor.getLabel();
			descriptors.put(desc, descriptor);
		}
		// With a single id the wizard is used without asking; an unknown id shows an error and
		// yields null.
		if (newWizardIds.length == 1) {
			IWizardDescriptor iWizardDescriptor = descriptors.values().iterator().next();
			if (iWizardDescriptor != null) {
				return iWizardDescriptor;
			}
			MessageDialog.openError(shell, "Could not find Wizard",
					"Could not open Wizard to create a new file.\nWizard ID: " + newWizardIds[0]);
		} else {
			ListDialog listDialog = new ListDialog(shell);
			listDialog.setContentProvider(new ArrayContentProvider());
			listDialog.setLabelProvider(new LabelProvider());
			listDialog.setInput(descriptors.keySet().toArray());
			listDialog.setTitle("Please select Wizard for creating new file");
			listDialog.setMessage("Please select one of the Wizards below for creating a new file.");
			listDialog.setHelpAvailable(false);
			// Cancelling the list returns null; picking an unknown "<id>" entry shows an error and
			// also returns null.
			if (listDialog.open() != ListDialog.OK) {
				return null;
			}
			if (listDialog.getResult() != null && listDialog.getResult().length == 1) {
				IWizardDescriptor iWizardDescriptor = descriptors.get(listDialog.getResult()[0]);
				if (iWizardDescriptor != null) {
					return iWizardDescriptor;
				}
				MessageDialog.openError(shell, "Could not find Wizard",
						"Could not open Wizard to create a new file.\nWizard ID: " + listDialog.getResult()[0]);
			}
		}
		return null;

	}

	/**
	 * Searches depth-first for the first added file. It descends only through changed containers,
	 * so a file inside a newly added folder is not found, and child order decides which file wins
	 * when several are added.
	 */
	private static IPath getAddedFile(IResourceDelta delta) {
		if (delta.getKind() == IResourceDelta.ADDED && delta.getResource() instanceof IFile) {
			return delta.getFullPath();
		}

		if (delta.getKind() == IResourceDelta.CHANGED && delta.getResource() instanceof IContainer) {
			for (IResourceDelta child : delta.getAffectedChildren()) {
				IPath result = getAddedFile(child);
				if (result != null) {
					return result;
				}
			}
			return null;
		}

		return null;
	}
	private static class NewFileResourceChangeListener implements IResourceChangeListener {

		private final Shell shell;
		private final RunnableWithParameter runnable;

		private NewFileResourceChangeListener(Shell shell, RunnableWithParameter runnable ) {
			this.shell = shell;
			this.runnable = runnable;
		}

		public void resourceChanged(IResourceChangeEvent event) {
			// Only POST_CHANGE events are handled, which arrive after the workspace change is
			// complete.
			if (event.getType() == IResourceChangeEvent.POST_CHANGE && shell != null) {
				final IPath addedFile = NewWizardRunner.getAddedFile(event.getDelta());
				if (addedFile != null) { 
					// syncExec runs the callback on the display thread and blocks the notifying
					// thread until it finishes; the path is the full workspace path, such as
					// "/proj/models/a.xml".
					shell.getDisplay().syncExec(() -> runnable.run(addedFile.toString()));
				}
			}

		}
	}

    public interface RunnableWithParameter {
        void run(String pathAsString);
    }

}
