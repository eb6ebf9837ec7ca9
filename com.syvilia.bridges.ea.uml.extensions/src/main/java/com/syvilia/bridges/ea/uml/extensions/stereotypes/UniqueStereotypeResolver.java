/*
 * Resolves a stereotype name without qualification to a stereotype of the registered profiles by
 * matching the simple name. It returns a result only when exactly one distinct stereotype matches.
 * It has no further hooks: nothing happens after application, and there is no property map.
 */
package com.syvilia.bridges.ea.uml.extensions.stereotypes;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;

import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

public class UniqueStereotypeResolver implements IStereotypeResolver {

	@Override
	public String getLabel() {
		return "Resolve non-qualified stereotypes by searching for a unique match";
	}

	@Override
	public String getDescription() {
		return "By default, EA stereotypes are mapped to stereotypes of registered Eclipse UML2 profiles via their fully qualified names.\n"+
			   "Non-qualified stereotypes are not resolved and yield a load warning.\n"+
			   "This extensions also maps non-qualified stereotypes that can unambiguously be matched via their simple names.";
	}
	
	@Override
	public int getPriority() {
		return 0;
	}
	
	@Override
	public boolean isDefaultEnabled() {
		return true;
	}

	@Override
	public Stereotype getMatchingStereotype(List<Profile> registeredProfiles,
			String stereotypeName,	EAResource resource, Element stereotypedElement) 
	{
		// A null or empty profile list or name yields null before any search.
		if(registeredProfiles==null || registeredProfiles.isEmpty() || stereotypeName==null || stereotypeName.isEmpty()) {
			return null;
		}
		Stereotype result = null;
		for (int i = 0; i < registeredProfiles.size(); i++) {
			Profile profile = registeredProfiles.get(i);
			for (Stereotype stereotype : profile.getOwnedStereotypes()) {
				// Matching ignores case, so "block" matches a stereotype named "Block".
				if(stereotypeName.equalsIgnoreCase(stereotype.getName())) {
					if(result==null) {
						result = stereotype;
					} else {
						// Seeing the same stereotype twice, for example from a profile listed
						// twice, is not ambiguous. Two distinct matches, such as "Block" owned by
						// two different profiles, stop the search with null.
						if(!result.equals(stereotype)) {
							return null; // >1
						}
					}
				}
			}
		}
		// The resource and the stereotyped element are not used; only the name and the profiles
		// decide the result.
		return result; // null|1
	}

	@Override
	public void stereotypeApplied(Element element, Stereotype stereotype,
			List<String> eaStereotypes) 
	{
		// nothing
	}

	@Override
	public Map<String, String> getStereotypePropertyMap(String stereotypeFqn) {
		return null;
	}
}
