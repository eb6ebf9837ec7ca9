/*
 * Loads EA resources and resolves EMF proxies inside a modal, cancellable ProgressMonitorDialog.
 * The public methods check their input, then pass a Consumer to runWithProgressDialog. That method
 * puts the dialog's monitor into the resource set's load options under "PROGRESS_MONITOR" while
 * the work runs and removes it afterwards. Cancelling surfaces as InterruptedException, a
 * FileNotFoundException from loading is rethrown as is, and other failures reach callers
 * unchecked.
 */
package com.syvilia.bridges.ea.core.ui.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * EA-Resource helper utilities for common tasks in graphical user interfaces.
 */
@SuppressWarnings("restriction")
public class EAResourceUIUtils {

	public static EAResource loadEAResourceSilentWithProgressMonitorDialog(Shell shell, IFile file, final boolean readOnly)
			throws InterruptedException, FileNotFoundException {
		if (file == null) {
			throw new IllegalArgumentException("File must not be null");
		}
		// The true flag percent-encodes the workspace path so it forms a valid platform resource
		// URI.
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		return loadEAResourceSilentWithProgressMonitorDialog(shell, uri, readOnly);
	}

	public static EAResource loadEAResourceSilentWithProgressMonitorDialog(Shell shell, URI uri, final boolean readOnly)
			throws InterruptedException, FileNotFoundException {
		if (uri == null) {
			throw new IllegalArgumentException("URI must not be null");
		}
		// Existence is checked before the extension, so a missing file of any type is reported as
		// FileNotFoundException.
		if(!URIConverter.INSTANCE.exists(uri, null)) {
			throw new FileNotFoundException(uri.toString());
		}
		if (!EAResourceUtils.isEaUri(uri)) {
			throw new IllegalArgumentException("File extension must be 'eap': " + uri);
		}
		// One-element arrays let the lambda, which cannot assign captured locals, hand back the
		// loaded resource and the checked exception that Consumer.accept cannot throw.
		final EAResource[] eaResource = new EAResource[1];
		final FileNotFoundException[] fileNotFoundException = new FileNotFoundException[1];
		// The resource argument is null because no resource exists before loading, so setMonitor
		// and removeMonitor do nothing here.
		runWithProgressDialog(shell, null, monitor -> {
			try {
				eaResource[0] = EAResourceUtils.loadEAResourceSilent(uri, readOnly, monitor);
			} catch(FileNotFoundException e) {
				fileNotFoundException[0] = e;
			}
		}, "Loading resource: " + uri.lastSegment());
		if(fileNotFoundException[0]!=null) {
			throw fileNotFoundException[0];
		}
		// Any other exception thrown while loading reaches the caller as an unchecked exception
		// from the dialog runner.
		return eaResource[0];
	}

	/**
	 * Resolves AL-Proxies with a Progress Monitor Dialog
	 * @param shell
	 * @param resource
	 */
	public static void resolveAllWithProgressDialog(Shell shell, final Resource resource) throws InterruptedException {
		runWithProgressDialog(shell, resource, m -> {
			// Each root object is resolved together with its whole content tree.
			for(int i=0; i < resource.getContents().size(); i++) {
				EcoreUtil.resolveAll(resource.getContents().get(i));
			}
		}, "Resolving Model: " + resource.getURI().lastSegment());
	}

	/**
	 * Resolves AL-Proxies with a progress monitor dialog.
	 * @param shell
	 * @param object
	 */
	public static void resolveAllWithProgressDialog(Shell shell, final EObject object)
			throws InterruptedException {
		// A detached object has no resource, so this line throws NullPointerException before any
		// dialog opens.
		String task = "Resolving Model: " + object.eResource().getURI().lastSegment();
		runWithProgressDialog(shell, object.eResource(), m -> EcoreUtil.resolveAll(object), task);
	}

	private static void runWithProgressDialog(Shell shell, final Resource resource, final Consumer<IProgressMonitor> runnable, final String task)
			throws InterruptedException {
		IRunnableWithProgress operation = monitor -> {
				// A total of -1 (IProgressMonitor.UNKNOWN) gives an indeterminate progress bar.
				monitor.beginTask(task, -1);
				try {
					setMonitor(resource, monitor);
					runnable.accept(monitor);
				} catch(Exception e) {
					// A cancel arrives as a RuntimeException wrapping InterruptedException. It is
					// rethrown so the caller gets InterruptedException; every other exception is
					// passed on to the caller.
					if(e instanceof RuntimeException && e.getCause() instanceof InterruptedException) {
						throw (InterruptedException) e.getCause();
					}
					throw new InvocationTargetException(e);
				} finally {
					// Running in finally keeps the monitor from staying in the load options after
					// a cancel or failure.
					removeMonitor(resource, monitor);
				}

			};
		try {
			// The operation runs on a non-UI thread with the Cancel button enabled; an
			// InterruptedException from cancelling leaves this method directly.
			new ProgressMonitorDialog(shell).run(true, true, operation);
		} catch (InvocationTargetException e) {
			// Exceptions of the operation are passed on to the caller unchecked
			Throwable cause = e.getCause();
			// An extra InvocationTargetException layer is peeled off so that the exception thrown
			// by the work itself is rethrown.
			if (cause instanceof InvocationTargetException) {
				cause = cause.getCause();
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			// Other checked causes are wrapped because this method declares only
			// InterruptedException.
			throw new RuntimeException(cause);
		} 
	}
	
	private static void removeMonitor(Resource resource, IProgressMonitor monitor) {
		if (resource == null || resource.getResourceSet() == null) {
			return;
		}
		resource.getResourceSet().getLoadOptions().remove("PROGRESS_MONITOR");
	}

	private static void setMonitor(Resource resource, IProgressMonitor monitor) {
		ResourceSet resourceSet = resource == null ? null : resource.getResourceSet();
		if (resourceSet != null) {
			resourceSet.getLoadOptions().put("PROGRESS_MONITOR", monitor);
		}
	}

}
