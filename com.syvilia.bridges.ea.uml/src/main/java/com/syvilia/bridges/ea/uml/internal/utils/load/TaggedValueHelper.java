package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Parameter;

/**
 * Maps model elements to the table that holds their tagged values.
 */
public class TaggedValueHelper {

    /**
	 * @param element for which the table name is determined
	 * @return table name where to look for tagged values belonging to the element
	 * @throws RuntimeException for an unknown element type
	 */
	public static String getTableForTaggedValueElement(EModelElement element) {

        // Parameters are checked before any type lookup and always use t_taggedvalue.
        if (element instanceof Parameter) {
            return "t_taggedvalue";
        }

        // A non-Element gives a null type, which falls back to t_taggedvalue.
        EAObjectType type = element instanceof Element ? EAFactoryHelper.getEAElementType((Element) element) : null;
        return getTaggedValueTableEAObjectType(type);
	}

    public static String getTaggedValueTableEAObjectType(EAObjectType type) {
        if (type == null) {
            return "t_taggedvalue";
        } else {
            switch (type) {

                // Packages share the element table.
                case PACKAGE:
                case ELEMENT:
                    return "t_objectproperties";
                case ATTRIBUTE:
                    return "t_attributetag";
                case OPERATION:
                    return "t_operationtag";
                case CONNECTOR:
                    return "t_connectortag";

                // Any other type throws, so a new EAObjectType needs its own case here.
                default:
                    throw new RuntimeException("Do we need to implement yet another type? -> " + type);
            }
        }
    }

	/**
	 * 
	 * @param context
	 * @param element
	 * @return object id but the numbering is different for packages
	 */
	public static Integer getElementIdForTaggedValueElement(EAFactoryContext context, EModelElement element) {
		
		EAObjectType type = element instanceof Element ? EAFactoryHelper.getEAElementType((Element) element) : null;
		// Packages are numbered differently and need their own lookup. Every other element goes to
		// the context, possibly with a null type.
		if (EAObjectType.PACKAGE == type) {
		    return EAFactoryHelper.getElementIdForPackage(context, (org.eclipse.uml2.uml.Package) element);
		} else {
			return context.getIdFor(element, type);
	    }
	}
}
