package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.internal.utils.EAMarkerHelper;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * This class is a sub-class of {@link EAMarkerHelper} which works for UML specific classes (and their
 * super classes) as well.
 *
 */
public class EAUMLMarkerHelper extends EAMarkerHelper {

	/** Singleton instance of this helper class. */
	public static final EAUMLMarkerHelper INSTANCE = new EAUMLMarkerHelper();


	/**
	 * This method gets a string denoting the position of the given object within the hierarchy in a
	 * user-friendly manner.
	 *
	 * @param obj object to get a location string for
	 * @return location string; <code>null</code> if the given object is <code>null</code>
	 *
	 * @see EAMarkerHelper#getFormattedLocation(EObject)
	 */
	@Override
	public String getFormattedLocation(final EObject obj) {
		// A null object short-circuits here, so null never reaches the superclass and is returned
		// as the location.
		if (obj == null) {
			return null;

		} else if (obj instanceof NamedElement) {
			// get qualified name if object is named element and qualified name does exist
			final String qualifiedName = UMLUtil.getQualifiedText(obj);
			// Only a non-null qualified text is used. Otherwise the element falls through to the
			// superclass location, as non-named objects do.
			if (qualifiedName != null) {
				return qualifiedName;
			}
		}

		// use default if qualified name did not work
		return super.getFormattedLocation(obj);
	}

	/**
	 * This method gets a user-friendly name of the given object.
	 *
	 * @param obj object to get a name for
	 * @return name of the object
	 *
	 * @see EAMarkerHelper#getFormattedName(EObject)
	 */
	@Override
	protected String getFormattedName(final EObject obj) {
		if (obj instanceof NamedElement) {
			// get name if object is named element and name does exist
			final String name = ((NamedElement) obj).getName();
			// Blank names such as "  " count as missing and fall back to the superclass name. A
			// usable name is returned as is, without trimming.
			if (name != null && !name.trim().isEmpty()) {
				return name;
			}
		}

		// use default if name did not work
		return super.getFormattedName(obj);
	}

}
