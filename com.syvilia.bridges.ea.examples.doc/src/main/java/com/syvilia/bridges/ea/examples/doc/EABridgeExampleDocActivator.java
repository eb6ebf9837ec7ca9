package com.syvilia.bridges.ea.examples.doc;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the examples documentation bundle: its image registry holds the cheat-sheet images
 * (see CheatSheetImageExtension).
 */
public class EABridgeExampleDocActivator extends AbstractUIPlugin {

	private static EABridgeExampleDocActivator INSTANCE;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		INSTANCE = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		INSTANCE = null;
		super.stop(context);
	}

	public static EABridgeExampleDocActivator getDefault() {
		return INSTANCE;
	}
}
