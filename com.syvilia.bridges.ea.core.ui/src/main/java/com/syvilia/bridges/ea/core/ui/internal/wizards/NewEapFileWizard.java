package com.syvilia.bridges.ea.core.ui.internal.wizards;

/**
 * Wizard that creates a new eap file resource in the chosen container and
 * opens it in the default editor.
 */
public class NewEapFileWizard extends AbstractNewEapFileWizard {

}
