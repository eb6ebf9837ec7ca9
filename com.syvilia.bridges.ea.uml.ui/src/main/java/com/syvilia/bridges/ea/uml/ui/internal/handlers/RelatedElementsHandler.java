/*
 * Shows, in an information dialog, the required and provided interfaces of the selected UML
 * component or port. execute unwraps the selection to a NamedElement and passes it to
 * getRelatedElements. That method picks the element kind and builds the text by chaining
 * addToResult calls, where each call appends one titled section. A warning dialog appears instead
 * when no named element can be found in the selection.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.util.UMLUtil;

public class RelatedElementsHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		NamedElement element = (NamedElement) SelectionUtil.unwrap(event, NamedElement.class);
		if (element != null) {
			String relatedElements = getRelatedElements(element);
			MessageDialog.openInformation(shell, "Related Elements", relatedElements);
		} else {
			MessageDialog.openWarning(shell, "Invalid element selected", "Could not find valid element in current selection.");
		}
		return null;
	}
	
	private String getRelatedElements(NamedElement element) {
		String result = "";
		// Only components and ports are examined; any other named element leaves the result empty
		// and gets the fallback message.
		if (element instanceof Component) {
			result = addToResult(result, "Required interfaces", ((Component)element).getRequireds());
			result = addToResult(result, "Provided interfaces", ((Component)element).getProvideds());
		} else if (element instanceof Port) {
			result = addToResult(result, "Required interfaces", ((Port)element).getRequireds());
			result = addToResult(result, "Provided interfaces", ((Port)element).getProvideds());
		}
		
		// For a component or port the result is never empty, because each section writes its title
		// and count even with no entries, so the fallback text is reached only for other element
		// kinds.
		if (!result.isEmpty()) {
			return result;
		}
		return "No related elements found.";
	}
	
	private String addToResult(String result, String title, List<? extends NamedElement> elements) {
		// Sections are separated by a blank line, and the first gets none; two empty lists give
		// "Required interfaces: 0\n\nProvided interfaces: 0".
		if (!result.isEmpty()) {
			result += "\n\n";
		}
		result += title + ": " + elements.size(); 
		for (NamedElement element : elements) {
			result += "\n - " + UMLUtil.getQualifiedText(element);
		}
		return result;
	}

}
