/*
 * Names the two EA UML profiles and lists the standard stereotypes of each. It then builds a
 * lookup from stereotype name to the profile that owns it. The lookup is filled from the two lists
 * as it is initialized, so the lists must be declared above it.
 */
package com.syvilia.bridges.ea.uml.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default EA stereotypes<br><br>
 * 
 * UML profiles supported in EA:<br>
 * - {@link IEAUMLStandardStereotypes#EAUML_PROFILE_NAME EAUML Profile}<br>
 * - {@link IEAUMLStandardStereotypes#EA_STANDARD_PROFILE_NAME StandardProfileL2}
 */
public interface IEAUMLStandardStereotypes {
	
	String EAUML_PROFILE_NAME             = "EAUML"; //$NON-NLS-1$
	String EA_STANDARD_PROFILE_NAME       = "StandardProfileL2"; //$NON-NLS-1$
	
	List<String> EAUML_STANDARD_STEREOTYPES = Collections.unmodifiableList(Arrays.asList(
		"derive",
		"call",
		"instantiate",
		"send", //$NON-NLS-1$
		"trace" //$NON-NLS-1$
	));

	List<String> EA_STANDARD_STANDARD_STEREOTYPES = Collections.unmodifiableList(Arrays.asList(
		"Auxiliary",
		"Document",
		"Document", //$NON-NLS-1$
		"Entity",
		"Executable",
		"File",
		"Focus",
		"Framework",
		"Implement",
		"ImplementationClass",
		"Library",
		"Metaclass",
		"ModelLibrary",
		"Process",
		"Realization",
		"Refine",
		"Script",
		"Service",
		"Source",
		"Specification",
		"Subsystem",
		"Type",
		"Utility" //$NON-NLS-1$
	));

	/**
	 * Unlike the two lists, this map is a plain HashMap subclass and is not wrapped as
	 * unmodifiable. Keys match case-sensitively: get("trace") gives "EAUML", get("Utility") gives
	 * "StandardProfileL2", and a name in neither list gives null.
	 */
	Map<String, String> UML_STANDARD_STEREOTYPE_MAPPING_TO_EA_PROFILE = new HashMap<String, String>() {{ 
		for (String stereotypeName : EAUML_STANDARD_STEREOTYPES) {
			put(stereotypeName, EAUML_PROFILE_NAME);
		}
		// This loop runs after the first, so a name present in both lists would end up mapped to
		// StandardProfileL2.
		for (String stereotypeName : EA_STANDARD_STANDARD_STEREOTYPES) {
			put(stereotypeName, EA_STANDARD_PROFILE_NAME);
		}
	}};
}
