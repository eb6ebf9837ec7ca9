package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;

public abstract class AbstractEapWizard extends Wizard {

	/**
	 * Resolved once when the class loads, so the activator must already be started. A missing icon
	 * entry gives a null URL.
	 */
	private static final URL WIZARD_URL = EABridgeUIActivator.getDefault()
			.getBundle().getEntry("icons/Syvilia-Bridges-Marke-64.png");
	public static final ImageDescriptor IMAGE_DESCRIPTOR = ImageDescriptor
			.createFromURL(WIZARD_URL);

	private IStructuredSelection selection;

	public AbstractEapWizard(String windowTitle) {
		setWindowTitle(windowTitle);
		setDefaultPageImageDescriptor(IMAGE_DESCRIPTOR);
	}

	/**
	 * Throws a {@link CoreException} with an error status carrying the given message.
	 * 
	 * @param message
	 * @throws CoreException
	 */
	protected void throwCoreException(String message) throws CoreException {
		// The plug-in id is written out here, and no cause is attached. Callers that need the
		// cause must build their own status.
		IStatus status = new Status(IStatus.ERROR, "com.syvilia.bridges.ea.core.ui", IStatus.OK, message,
				null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize
	 * from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Kept as given, possibly null. Subclass pages read it through getInitialSelection when
		// they are built.
		this.selection = selection;
	}

	protected IStructuredSelection getInitialSelection() {
		return selection;
	}
}
