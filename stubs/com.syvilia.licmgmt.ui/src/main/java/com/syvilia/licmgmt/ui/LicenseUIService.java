/*
 * Stand-in for the license management UI library: shows the license manager's status message
 * in an error dialog on the active shell, run on the UI thread.
 */
package com.syvilia.licmgmt.ui;

import com.syvilia.licmgmt.IEclipseLicenseManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

final class LicenseUIService implements IEclipseLicenseUIService {

	@Override
	public void openHandleInvalidLicenseDialog(IEclipseLicenseManager licenseManager) {
		String message = licenseManager == null ? "No license manager is available." : licenseManager.getStatusMessage();
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		display.syncExec(() -> MessageDialog.openError(display.getActiveShell(), "Invalid or missing license", message));
	}
}
