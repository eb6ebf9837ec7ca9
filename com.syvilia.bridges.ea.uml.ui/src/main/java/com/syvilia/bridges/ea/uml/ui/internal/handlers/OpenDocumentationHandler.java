package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the UI page of the EA Bridge documentation in the help system.
 */
public class OpenDocumentationHandler extends AbstractHandler {
	
	/**
	 * Help resource path: the first segment names the documentation plug-in, the rest the page
	 * inside it.
	 */
	private static final String UI_DOCUMENTATION_LINK = "/com.syvilia.bridges.ea.uml.doc/doc/ui/ui.html";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(UI_DOCUMENTATION_LINK);
		return null;
	}

}
