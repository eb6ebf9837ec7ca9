/*
 * Stand-in for EMF's org.eclipse.emf.common.ui.wizard.ExampleInstallerWizard: the example installer wizard of a
 * org.eclipse.ui.newWizards contribution; its projects are the projectDescriptor elements of the
 * org.eclipse.emf.common.ui.examples contributions whose wizardID is the wizard's id.
 */
package org.eclipse.emf.common.ui.wizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;

/**
 * Builds the project list on first use and keeps it until setInitializationData resets it: every
 * projectDescriptor child of an examples contribution whose wizardID equals this wizard's id, with
 * a relative contentURI resolved against the contributing plug-in's platform:/plugin/ root.
 */
public class ExampleInstallerWizard extends AbstractExampleInstallerWizard implements IExecutableExtension {

	public static final String EXAMPLES_EXTENSION_POINT = "org.eclipse.emf.common.ui.examples";

	protected IConfigurationElement wizardConfigurationElement;
	protected List<ProjectDescriptor> projectDescriptors;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		wizardConfigurationElement = config;
		projectDescriptors = null;
	}

	@Override
	protected List<ProjectDescriptor> getProjectDescriptors() {
		if (projectDescriptors == null) {
			projectDescriptors = new ArrayList<>();
			String wizardId = wizardConfigurationElement == null ? null : wizardConfigurationElement.getAttribute("id");
			if (wizardId != null) {
				for (IConfigurationElement example : Platform.getExtensionRegistry().getConfigurationElementsFor(EXAMPLES_EXTENSION_POINT)) {
					if (!wizardId.equals(example.getAttribute("wizardID"))) {
						continue;
					}
					URI base = URI.createURI("platform:/plugin/" + example.getContributor().getName() + "/");
					for (IConfigurationElement project : example.getChildren("projectDescriptor")) {
						ProjectDescriptor descriptor = new ProjectDescriptor();
						descriptor.setName(project.getAttribute("name"));
						descriptor.setDescription(project.getAttribute("description"));
						String content = project.getAttribute("contentURI");
						if (content != null) {
							URI uri = URI.createURI(content);
							descriptor.setContentURI(uri.isRelative() ? uri.resolve(base) : uri);
						}
						projectDescriptors.add(descriptor);
					}
				}
			}
		}
		return projectDescriptors;
	}
}
