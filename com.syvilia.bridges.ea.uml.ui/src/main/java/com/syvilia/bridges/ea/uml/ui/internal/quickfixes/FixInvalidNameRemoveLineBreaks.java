/*
 * Strips carriage returns and line feeds from the name of one element in a loaded EA resource. The
 * element is looked up by the marker's fragment, and the location is tried as a fragment when that
 * finds nothing. It returns true whenever a non-empty name was rewritten, so the caller saves;
 * otherwise it returns false.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

import com.syvilia.bridges.ea.core.EAResource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public class FixInvalidNameRemoveLineBreaks implements IEAModelQuickFix {

	@Override
	public String getId() {
		return "invalidNameRemoveLineBreaks";
	}

	@Override
	public String getLabel() {
		return "Remove line breaks from database";
	}

	@Override
	public String getDescription() {
		return getLabel() + ".";
	}

	@Override
	public boolean fix(EAResource resource, String fragment, String feature, String message, String location)
			throws Exception {

		// The location is used only when the fragment is null or does not resolve.
		EObject obj = fragment == null ? null : resource.getEObject(fragment);
		if (obj == null && location != null && !location.isEmpty()) {
			obj = resource.getEObject(location);
		}

		if (obj instanceof NamedElement) {
			String name = ((NamedElement) obj).getName();
			if (name != null && !name.isEmpty()) {
				// "Foo\r\nBar" becomes "FooBar".
				String fixedName = name.replace("\r", "").replace("\n", "");
				// The loader removed the line breaks in memory already, so an equal name would not be
				// written: it is unset first.
				((NamedElement) obj).setName(null);
				((NamedElement) obj).setName(fixedName);
				// True even when the name held no line breaks, which still makes the caller save.
				return true;
			}
		}

		return false;
	}

}
