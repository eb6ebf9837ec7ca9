/*
 * Compares an Enterprise Architect XML profile export with an Eclipse UML profile and reports each
 * difference as a readable message instead of failing. The public file-based entry point loads the
 * EA document through the shared converter and requires exactly one profile node. It then loads
 * the single Eclipse profile and hands both to the node-based overload. That overload checks the
 * profile names, then matches stereotypes by name in both directions. For each matched pair it
 * compares generalizations and tag names against owned attributes. Messages are gathered in hash
 * sets, so duplicates collapse and their order is unspecified.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.profiles.IUMLProfileConverterConstants.XML_ATTR;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class which can be used to compare Enterprise Architect (EA) XML exports with eclipse UML profiles.
 * 
 * The comparison is purely structural: profile names, stereotypes, their generalizations and their properties.
 */
public class UMLProfileComparator {
	
	/**
	 * An interface, which allows filter to ignore discrepancies which do not matter 
	 */
	public interface UMLProfileComparatorFilter {

		/**
		 * Returns <code>true</code> if the difference of the property does not matter to the comparison.
		 * 
		 * @param eclipseProperty
		 * @return <code>true</code> if the property is ignored in the comparison
		 */
		boolean isIgnoredEclipseStereotypeProperty(Property eclipseProperty);

		/**
		 * Returns <code>true</code> if the difference of the property does not matter to the comparison.
		 * 
		 * @param eaProp
		 * @return <code>true</code> if the property is ignored in the comparison
		 */
		boolean isIgnoredEAStereotypeProperty(Element eaProp);
	}

	/**
	 * Created once per comparator from the given context and reused both for loading the EA XML
	 * and for every XPath query.
	 */
	private final UMLProfileConverter conv;
	
	public UMLProfileComparator(EAFactoryContext context) {
		conv = new UMLProfileConverter(context);
	}

	/**
	 * Compare a EA-exported XML Profile with an eclipse UML profile
	 * 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public Collection<String> compareProfiles(File eaProfile, URI eclipseProfileUri, UMLProfileComparatorFilter filter) throws CoreException, ParserConfigurationException, SAXException, IOException {
		NodeList profileNodes = conv.loadAndCheckEaXmlProfile(new FileInputStream(eaProfile)).getValue();
		
		// An empty result is reported as a single message rather than an exception, while more
		// than one profile node aborts with UnsupportedOperationException. Only single-profile
		// exports are ever compared.
		if (profileNodes == null || profileNodes.getLength() == 0) {
			return Collections.singleton("No profiles found in: " + eaProfile.getAbsolutePath());
		}
		
		if (profileNodes.getLength() > 1) {
			throw new UnsupportedOperationException("Please implement check for multiple profiles in: " + eaProfile.getAbsolutePath());
		}
		
		// The Eclipse side is loaded only after the EA side has yielded exactly one profile node.
		Profile eclipseUmlProfile = loadEclipseProfile(eclipseProfileUri);
		
		return compareProfiles(profileNodes.item(0), eclipseUmlProfile, filter);
	}

	/**
	 * Load the eclipse UML profile.
	 * 
	 * @param umlFileUri
	 * @return the profile found in the file
	 * @throws IllegalArgumentException if there are multiple or no profiles in this file
	 */
	private Profile loadEclipseProfile(URI umlFileUri) {
		// The file-name check is case-insensitive, so "Sys.Profile.UML" is accepted while
		// "sys.uml" is rejected before anything is loaded.
		if (!umlFileUri.lastSegment().toLowerCase().endsWith("profile.uml")) 
			throw new IllegalArgumentException("Invalid file extension ("+umlFileUri.lastSegment()+"), expected: "+"profile.uml");
		
		// A fresh resource set is used on each call. Only the top-level contents are scanned, so a
		// profile nested inside another root object is neither found nor counted.
		Resource resource = new ResourceSetImpl().getResource(umlFileUri, true);
		Profile profile = null;
		for (EObject root : resource.getContents()) {
			if (root instanceof Profile) {
				if (profile != null) {
					throw new IllegalArgumentException("Exactly one profile expected but multiple profiles found in: " + umlFileUri);
				}
				profile = (Profile) root;
			}
		}
		
		if (profile == null) {
			throw new IllegalArgumentException("Could not find profile in: " + umlFileUri);
		}
		
		return profile;
	}

	/**
	 * Both early returns yield a single message and skip the stereotype comparison entirely,
	 * because stereotype names are only meaningful once the profiles are known to correspond.
	 */
	public Collection<String> compareProfiles(Node aProfileNode, Profile eclipseProfile, UMLProfileComparatorFilter filter) throws ParserConfigurationException, SAXException, IOException {
		if (aProfileNode == null || eclipseProfile == null) throw new IllegalArgumentException("Arguments must not be null");

		String eaProfileName = conv.getStringByXPath(aProfileNode, IUMLProfileConverterConstants.XPathToGetProfileName);
		if (eaProfileName == null || eaProfileName.isEmpty()) {
			return Collections.singleton("Could not find the name of a single UML profile in XML file! It is expected at XPath: \n\t" + IUMLProfileConverterConstants.XPathToGetProfileName);
		}

		if (!eclipseProfile.getName().equals(eaProfileName)) {
			return Collections.singleton("Profile names do not match: EA='" + eaProfileName + "' vs. Eclipse='" + eclipseProfile.getName() + "'");
		}
		
		Set<String> messages = new HashSet<>();
		// Collects every EA stereotype name so the second loop can report Eclipse stereotypes that
		// have no EA counterpart.
		Set<String> eaStereotypes = new HashSet<>();

		NodeList stereotypes = conv.getNodeListByXPath(aProfileNode, IUMLProfileConverterConstants.XPathToStereotypes);
		
		for (int i = 0; i < stereotypes.getLength(); i++) {
			Element stereotypeNode = (Element) stereotypes.item(i);
			String eaStereotype = stereotypeNode.getAttribute(XML_ATTR.name.literal);
			eaStereotypes.add(eaStereotype);
			// The lookup is by exact name among the profile's own stereotypes. A missing match is
			// reported and the stereotype is not compared further.
			Stereotype eclipseStereotype = eclipseProfile.getOwnedStereotype(eaStereotype);
			if (eclipseStereotype == null) {
				messages.add("EA stereotype '" + eaStereotype + "' does not exist in Eclipse profile.");
				continue;
			}
			
			messages.addAll(compareStereotype(stereotypeNode, eclipseStereotype, filter));
		}
		
		for (Stereotype stereotype : eclipseProfile.getOwnedStereotypes()) {
			if (!eaStereotypes.contains(stereotype.getName())) {
				messages.add("Eclipse stereotype '" + stereotype.getName() + "' does not exist in EA profile.");
			}
		}
		
		return messages;
	}

	private Set<String> compareStereotype(Element eaStereotype, Stereotype eclipseStereotype, UMLProfileComparatorFilter filter) {
		String name = eaStereotype.getAttribute(XML_ATTR.name.literal);
		if (eclipseStereotype == null) {
			return Collections.singleton("EA stereotype '" + name + "' does not exist in Eclipse profile.");
		}
		
		Set<String> messages = new HashSet<>();
		// The map is mutable on purpose: the attribute loop below removes each matched tag, so
		// only EA-only tags remain for the second loop.
		Map<String, Element> eaProps = getEAStereotypeProperties(eaStereotype);
		
		String reasonNotEqualGeneralization = isEqualBaseStereotypes(eaStereotype, eclipseStereotype);
		if (reasonNotEqualGeneralization != null) {
			messages.add("EA stereotype generalization of '" + name + "' does not match Eclipse generalization: " + reasonNotEqualGeneralization);
		}

		for (Property eclipseProp : eclipseStereotype.getOwnedAttributes()) {
			// Attributes named "base_..." are the extension ends that link a stereotype to its
			// metaclass. EA tags have no equivalent, so comparing them would always report a false
			// difference.
			if (eclipseProp.getName().startsWith("base_")) continue;
			
			if (filter != null && filter.isIgnoredEclipseStereotypeProperty(eclipseProp)) continue;
			
			// Removing and testing in one step both consumes the match and detects absence. For
			// example, with EA tags {a, b} and Eclipse attributes {a, c}, "c" is reported here and
			// "b" is left for the loop below.
			if (eaProps.remove(eclipseProp.getName()) == null) {
				messages.add("Eclipse stereotype property '" + name + "." + eclipseProp.getName() + "' not found in EA profile.");
			}
		}
		
		for (String eaProp : eaProps.keySet()) {
			// The filter receives the EA tag element itself, so it can decide based on any of the
			// tag's attributes.
			if (filter != null && filter.isIgnoredEAStereotypeProperty(eaProps.get(eaProp))) continue;
			
			messages.add("EA stereotype property '" + name + "." + eaProp + "' not found in Eclipse profile.");
		}
		
		return messages;
	}

	private Map<String, Element> getEAStereotypeProperties(Element eaStereotype) {
		Map<String, Element> props = new HashMap<>();
		NodeList propList = conv.getNodeListByXPath(eaStereotype, IUMLProfileConverterConstants.XPathToTagRelativeFromStereotype);
		for (int j = 0; j < propList.getLength(); j++) {
			Node prop = propList.item(j);
			// When two tags share a name, the later one replaces the earlier, so duplicate EA tags
			// are compared only once.
			props.put(((Element)prop).getAttribute(XML_ATTR.name.literal), (Element)prop);
		}
		return props;
	}
	
	private String isEqualBaseStereotypes(Element eaStereotype, Stereotype eclipseStereotype) {
		// The baseStereotypes attribute takes precedence. The generalizes attribute is read only
		// when the first is missing or empty.
		String eaGeneralization = eaStereotype.getAttribute(XML_ATTR.baseStereotype.literal);
		if (EAFactoryHelper.nullOrEmpty(eaGeneralization)) {
			eaGeneralization = eaStereotype.getAttribute(XML_ATTR.generalizes.literal);
		}
		List<String> eaGeneralizations = splitStereotypeNameList(eaGeneralization);
		
		// Only the simple names of the general types are kept and then sorted. Together with the
		// sorted EA list, this makes the comparison independent of order while duplicates still
		// count.
		List<String> eclipseGeneralizations = eclipseStereotype.getGeneralizations().stream()
			.map(Generalization::getGeneral)
			.map(Type::getName)
			.sorted()
			.collect(Collectors.toList());
		
		if (eaGeneralizations.equals(eclipseGeneralizations)) {
			return null;
		}
		else {
			return String.format("'%s' (Eclipse) vs. '%s' (EA)", eclipseGeneralizations, eaGeneralizations);
		}
	}
	
	private List<String> splitStereotypeNameList(String string) {
		if (EAFactoryHelper.nullOrEmpty(string)) return Collections.emptyList();
		// Entries are separated by spaces. Runs of spaces produce empty entries, which the loop
		// skips.
		String[] entries = string.trim().split(" ");
		List<String> list = new LinkedList<>();
		for (String entry : entries) {
			if (entry.trim().isEmpty()) continue;
			
			// For example, "My%20Profile%3A%3ABase" decodes to "My Profile::Base", from which the
			// qualifier is then dropped, leaving "Base".
			String decodedEntry = decodeUrlEncodedString(entry);

			int separator = decodedEntry.indexOf("::");
			String simpleName;
			// The split happens at the first "::" only when it is preceded by at least one
			// character, so "A::B::C" becomes "B::C" and "::X" is kept whole.
			if (separator > 0) {
				simpleName = decodedEntry.substring(separator + 2);
			}
			else {
				simpleName = decodedEntry;
			}
			list.add(simpleName);
		}
		Collections.sort(list);
		return list;
	}

	private String decodeUrlEncodedString(String entry) {
		try {
			// URLDecoder rejects a malformed percent sequence such as "50%" by throwing. In that
			// case the raw entry is used unchanged, which also covers names that were never
			// encoded.
			return URLDecoder.decode(entry, StandardCharsets.UTF_8.name());
		} catch (Exception ex) {
			// not url encoded
			return entry;
		}
	}

}
