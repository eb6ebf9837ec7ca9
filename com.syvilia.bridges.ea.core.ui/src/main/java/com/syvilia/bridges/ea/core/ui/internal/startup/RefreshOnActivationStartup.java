package com.syvilia.bridges.ea.core.ui.internal.startup;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * While the preference {@value IEAPreferencesConstants#ACTIVATE_REFRESH_KEY} is on, refreshes the EA files open in
 * the editors of a workbench window when the window is activated and the file was changed outside the workspace
 * (e.g. by EA). The editors react to the refresh (the UML editor reloads its model; with
 * {@value IEAPreferencesConstants#RELOAD_ONLY_ON_HASH_CHANGE_KEY} the resource keeps its contents if their data are
 * unchanged).
 */
public class RefreshOnActivationStartup implements IStartup, IWindowListener {

	@Override
	public void earlyStartup() {
		PlatformUI.getWorkbench().addWindowListener(this);
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
		if (!EAExtensionManager.getPreferenceBoolean(IEAPreferencesConstants.EA_PREFERENCES_NODE,
				IEAPreferencesConstants.ACTIVATE_REFRESH_KEY, IEAPreferencesConstants.ACTIVATE_REFRESH_DEFAULT_VALUE)) {
			return;
		}
		for (IWorkbenchPage page : window.getPages()) {
			for (IEditorReference editor : page.getEditorReferences()) {
				try {
					if (editor.getEditorInput() instanceof IFileEditorInput) {
						refresh(((IFileEditorInput) editor.getEditorInput()).getFile());
					}
				} catch (PartInitException e) {
					// an editor whose input cannot be read is skipped
				}
			}
		}
	}

	private static void refresh(IFile file) {
		if (EAResourceUtils.isEaFile(file) && file.exists() && !file.isSynchronized(IResource.DEPTH_ZERO)) {
			try {
				file.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
	}
}
