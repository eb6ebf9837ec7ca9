package com.syvilia.bridges.ea.examples.internal.wizards;

import org.eclipse.emf.common.ui.wizard.ExampleInstallerWizard;

/**
 * Installs the live code generation example project (projects/codegen of this bundle) into the
 * workspace. What it installs is registered in plugin.xml: the new-wizard
 * com.syvilia.bridges.ea.examples.newCodegenProjectWizard and its example
 * (org.eclipse.emf.common.ui.examples), which names the project and its content folder.
 */
public class NewCodegenProjectWizard extends ExampleInstallerWizard {
}
