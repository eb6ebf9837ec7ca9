package com.syvilia.bridges.ea.core.ui.internal.wizards;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.core.internal.utils.LInfo;
import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * This is a sample new wizard. Its role is to create a new file 
 * resource in the provided container. If the container
 * resource (a folder or a project) is selected in the
 * workspace when the wizard is opened, it will accept it
 * as the target container. The wizard creates one file with the
 * extension "eap".
 */

abstract public class AbstractNewEapFileWizard extends AbstractEapWizard implements INewWizard {

    private NewEapFileWizardPage page;

    protected void setLanguageAndSaveResource(IFile newFile, String language) {
        URI eapUri = URI.createPlatformResourceURI(
                newFile.getFullPath().toString(), true);
        try {

            ResourceSet resourceSet = new ResourceSetImpl();
            // The resource is loaded with the read-only option off because it is changed and saved
            // right after loading.
            resourceSet.getLoadOptions().put("OPTION_READONLY", Boolean.FALSE);

            EAResourceImpl eaResource = (EAResourceImpl) resourceSet.getResource(
                    eapUri, true);

            // The chosen language is stored as a global option of the model, so it travels with
            // the saved file.
            eaResource.setGlobalEAOption("sLang", language);

            eaResource.save(null);
            // Unloading frees the model held by this private resource set; the editor opened later
            // loads its own copy from disk.
            eaResource.unload();
        } catch (IOException e1) {
            String msg = new StringBuilder().append(
                    "Failed to set language '").append(language).append(
                    "' to file: ").append(newFile.getFullPath().toString())
                    .toString();
            EABridgeUIActivator.log(msg, IStatus.WARNING, e1, false, true);
        }
    }

    /**
     * Constructor for AbstractNewEapFileWizard.
     */
    public AbstractNewEapFileWizard() {
        super("New EAP file");
        setNeedsProgressMonitor(true);
    }

    /**
     * Adding the page to the wizard.
     */

    public void addPages() {
        page = new NewEapFileWizardPage(getInitialSelection());
        addPage(page);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We
     * will create an operation and run it using wizard as execution context.
     */
    public boolean performFinish() {
        // Widget values are read here on the UI thread, because the operation below runs in a
        // forked thread that must not touch widgets.
        final String containerName = page.getContainerName();
        final String fileName = page.getFileName();
        final String eaLanguage = page.getEALanguage();
        // CoreException is wrapped because IRunnableWithProgress.run may only throw
        // InvocationTargetException or InterruptedException. done() runs on every path.
        IRunnableWithProgress op = monitor -> {
            try {
                doFinish(containerName, fileName, eaLanguage, monitor);
            } catch (CoreException e) {
                throw new InvocationTargetException(e);
            } finally {
                monitor.done();
            }
        };
        try {
            // The operation is forked and not cancelable; a failure surfaces as
            // InvocationTargetException and keeps the wizard open.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), "Error",
                    realException.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The worker method. It will create the file in the container and open
     * the editor on the newly created file.
     */

    private void doFinish(String containerName, String fileName, String language,
            IProgressMonitor monitor) throws CoreException {
        monitor.beginTask("Creating " + fileName, 4);
        monitor.worked(1);
        try {

            IFile newFile = EAFileUtils.copyBaseEapFile(containerName, fileName, monitor);

            // The language is written only when one was chosen and both LInfo checks allow it;
            // otherwise the copied base file keeps its own setting.
            if (language != null && 
                    LInfo.isV() == null && !LInfo.isT()) {
                setLanguageAndSaveResource(newFile, language);
            }
            monitor.worked(1);
            monitor.setTaskName("Opening file...");
            openFileInEditor(newFile, getEditorId(newFile));
        } catch (FileNotFoundException e) {
            throw new CoreException(new Status(Status.ERROR, "com.syvilia.bridges.ea.core.ui",
                    "Could not create new EAP file", e));
        }
        monitor.worked(1);
    }

    /**
     * Returns the editor ID to open the provided file. May be overwritten by sub-classes
     */
    protected String getEditorId(IFile fileAboutToOpen) {
        // Null means no preferred editor, and the workbench picks one for the file.
        return null;
    }

    private void openFileInEditor(final IFile file, final String editorId) {
        // The editor must be opened on the UI thread; asyncExec lets the worker finish without
        // waiting for it.
        getShell().getDisplay().asyncExec(() -> {
            IWorkbenchPage page = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage();
            try {
                // A null or empty id falls back to the editor the workbench associates with the
                // file.
                if (editorId == null || editorId.isEmpty()) {
                    IDE.openEditor(page, file, true);
                } else {
                    IDE.openEditor(page, file, editorId, true);
                }
            } catch (PartInitException e) {
            	final String fmsg = "Could not open file: " + file.getFullPath() + "\nError: " + e.getMessage();
                MessageDialog.openError(getShell(), "Could not open file", fmsg);
            }
        });
    }

}
