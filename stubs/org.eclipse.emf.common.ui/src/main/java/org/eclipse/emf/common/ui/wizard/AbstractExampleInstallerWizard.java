/*
 * Stand-in for EMF's org.eclipse.emf.common.ui.wizard.AbstractExampleInstallerWizard: a new-wizard that creates
 * example projects in the workspace and copies their content (a folder) into them.
 */
package org.eclipse.emf.common.ui.wizard;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * A new-wizard whose one page lists the subclass's project descriptors; finishing runs one
 * workspace operation that, for each descriptor in turn, creates the project if absent, opens it,
 * copies every regular file under its content folder into it (creating parent folders and
 * overwriting existing files) and refreshes it. The first failure ends the loop and its cause is
 * shown in an error dialog.
 */
public abstract class AbstractExampleInstallerWizard extends Wizard implements INewWizard {

	/** One example project: its name, its content (a folder) and a description. */
	public static class ProjectDescriptor {
		protected String name;
		protected URI contentURI;
		protected String description;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public URI getContentURI() {
			return contentURI;
		}

		public void setContentURI(URI contentURI) {
			this.contentURI = contentURI;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/** The workspace project of this name (it need not exist yet). */
		public IProject getProject() {
			return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		}
	}

	public AbstractExampleInstallerWizard() {
		setNeedsProgressMonitor(true);
		setWindowTitle("Example");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/** The projects to install. */
	protected abstract List<ProjectDescriptor> getProjectDescriptors();

	@Override
	public void addPages() {
		addPage(new WizardPage("projects", "Example projects", null) {
			@Override
			public void createControl(Composite parent) {
				Label label = new Label(parent, SWT.WRAP);
				StringBuilder text = new StringBuilder("These projects are created in the workspace:\n");
				for (ProjectDescriptor descriptor : getProjectDescriptors()) {
					text.append("\n").append(descriptor.getName())
							.append(descriptor.getDescription() == null ? "" : ": " + descriptor.getDescription());
				}
				label.setText(text.toString());
				setControl(label);
			}
		});
	}

	/** Installs every project (in a workspace operation); on failure shows the error and returns false. */
	@Override
	public boolean performFinish() {
		WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
			@Override
			protected void execute(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException {
				try {
					for (ProjectDescriptor descriptor : getProjectDescriptors()) {
						installProject(descriptor, monitor);
					}
				} catch (Exception e) {
					throw new java.lang.reflect.InvocationTargetException(e);
				}
			}
		};
		try {
			operation.run(new NullProgressMonitor());
			return true;
		} catch (Exception e) {
			Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			MessageDialog.openError(getShell(), "Example installation failed", String.valueOf(cause));
			return false;
		}
	}

	/** Creates and opens the project, then copies its content into it. */
	protected void installProject(ProjectDescriptor projectDescriptor, IProgressMonitor progressMonitor) throws Exception {
		IProject project = projectDescriptor.getProject();
		if (!project.exists()) {
			project.create(progressMonitor);
		}
		project.open(progressMonitor);
		URI content = projectDescriptor.getContentURI();
		if (content != null) {
			// Content must resolve through FileLocator to a folder on disk; this stub does not
			// unpack a zip archive, unlike EMF's wizard, which also accepts a zip file as a
			// project's content.
			File folder = new File(FileLocator.toFileURL(new URL(content.toString())).getPath());
			Path root = folder.toPath();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					try (InputStream in = Files.newInputStream(file)) {
						write(project, IPath.fromOSString(root.relativize(file).toString()), in, progressMonitor);
					}
				}
			}
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, progressMonitor);
	}

	private static void write(IProject project, IPath path, InputStream in, IProgressMonitor monitor) throws CoreException {
		for (int i = 1; i < path.segmentCount(); i++) {
			IFolder folder = project.getFolder(path.uptoSegment(i));
			if (!folder.exists()) {
				folder.create(true, true, monitor);
			}
		}
		IFile file = project.getFile(path);
		if (file.exists()) {
			file.setContents(in, true, false, monitor);
		} else {
			file.create(in, true, monitor);
		}
	}
}
