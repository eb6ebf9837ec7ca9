/*
 * Asks for confirmation and then hides the selected packages by tagging them with
 * EABridge-hidePackage, skipping models and packages whose tag already reads true.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.ui.internal.commands.HidePackagesByAnnotationCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

/**
 * Hides the selected packages by adding the corresponding tagged value.
 */
public class HidePackagesHandler extends AbstractEditingDomainAwareHandler<Package> {
	
	private static final String HIDE_MESSAGE = "The SYVILIA EA-Bridge ignores all packages that contain the following tagged value:" +
			"\n\n     EABridge-hidePackage = true" +
			"\n\nDo you want to add this tagged value for the follwing package(s)?\n\n     ";

	public HidePackagesHandler() {
		super(Package.class);
	}

	@Override
	protected Command createCommand(Shell shell, List<Package> packages) {
		List<String> packageNames = new ArrayList<String>();
		// remove already hidden packages and models from selection
		Iterator<Package> iter = packages.iterator();
		// Removes skipped entries from the list passed in, so the command receives exactly the
		// packages whose names appear in the dialog.
		while (iter.hasNext()) {
			Package pack = iter.next();
			if (isHidden(pack) || pack instanceof Model) {
				iter.remove(); // already hidden or cannot be hidden
			} else {
				packageNames.add(pack.getName());
			}
		}
		if (packages.isEmpty()) {
			MessageDialog.openInformation(shell, "Packages already hidden", "All selected packages are already hidden or cannot be hidden.");
			return null;
		}

		// E.g. one package gives "Hide 1 package?", three give "Hide 3 packages?".
		String title = "Hide " + packages.size() + " package" + (packages.size() == 1 ? "" : "s") + "?";
		String msg = HIDE_MESSAGE + "'" + JoinStr.join("', '", packageNames) + "'";
		if (!MessageDialog.openQuestion(shell, title, msg))
			return null;
		
		return new HidePackagesByAnnotationCommand(packages, true);
	}

	/**
	 * Reads the tag from an EAnnotation with the TaggedValue source URI; the match ignores case,
	 * so "TRUE" also counts, and a missing tag counts as not hidden.
	 */
	private boolean isHidden(final Package pack) {
		String existingTag = EcoreUtil.getAnnotation(pack, 
				"http://com.syvilia.bridges.ea.uml/TaggedValue", 
				"EABridge-hidePackage");
		return "true".equalsIgnoreCase(existingTag);
	}

}
