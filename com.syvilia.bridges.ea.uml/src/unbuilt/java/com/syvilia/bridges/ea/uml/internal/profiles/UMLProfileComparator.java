/*
 * Compares an EA profile XML with an Eclipse .profile.uml file and reports the differences as
 * readable strings. The file entry point loads the EA XML through a UMLProfileConverter, loads the
 * Eclipse profile, then compares the profile names, the stereotype sets by name, each stereotype's
 * generalizations, and tag names against owned attribute names. Messages collect in HashSets, so
 * identical messages collapse and their order is unspecified. A file may hold only one EA profile.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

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
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Compares an original profile from EA with the corresponding profile of the EA UML implementation.
 */
public class UMLProfileComparator {
	/**
	 * Used only to load EA XML and evaluate XPath queries; this instance serves every call on the
	 * comparator.
	 */
	private final UMLProfileConverter conv = new UMLProfileConverter(null);
	
	/**
	 * Returning true suppresses the "not found" message for that property. An Eclipse property
	 * skipped this way is never matched, so a same-named EA tag is still reported unless the
	 * EA-side check ignores it too.
	 */
	public static interface UMLProfileComparatorFilter {
		boolean isIgnoredEclipseStereotypeProperty(Property property);
		boolean isIgnoredEAStereotypeProperty(Element stereoTag);
	}

	/** Compares the given profiles.
	 * 
	 * @param eaProfile
	 *          the profile file from EA
	 * @param eclipseProfileUri
	 *          the URI of the Eclipse UML profile
	 * @param filter additional filter for ignorable properties (or null)
	 * @return a human readable set of differences (empty set if everything is equal)
	 */
	public Collection<String> compareProfiles(final File eaProfile, final URI eclipseProfileUri, final UMLProfileComparatorFilter filter) 
			throws CoreException, ParserConfigurationException, SAXException, IOException
	{
		// The loaded value is cast to a NodeList of EA profile nodes.
		final NodeList aProfileList = (NodeList) conv.loadAndCheckEaXmlProfile(new FileInputStream(eaProfile)).getValue();

		// A missing profile is reported as a message; more than one profile is rejected by the
		// exception below.
		if (aProfileList == null  ||  aProfileList.getLength() == 0) {
			return Collections.singleton("No profiles found in: " + eaProfile.getAbsolutePath());
		}
		if (aProfileList.getLength() > 1) {
			throw new UnsupportedOperationException("Please implement check for multiple profiles in: " + eaProfile.getAbsolutePath());
		}
		// The Eclipse profile is loaded only after the EA file has passed these checks.
		final Profile eclipse = loadEclipseProfile(eclipseProfileUri);

		return compareProfiles(aProfileList.item(0), eclipse, filter);
	}

	private Profile loadEclipseProfile(final URI umlFileUri) {
		// The check ignores case, so "Base.Profile.uml" passes and "model.uml" throws.
		if (!umlFileUri.lastSegment().toLowerCase().endsWith("profile.uml")) {
			throw new IllegalArgumentException("Invalid file extension (" + umlFileUri.lastSegment() +"), " +
					"expected: " + "profile.uml");
		}

		// A fresh ResourceSet for each load keeps these resources apart from any other set. The
		// true argument loads the resource on demand.
		final ResourceSet resourceSet = new ResourceSetImpl();
		final Resource resource = resourceSet.getResource(umlFileUri, true);

		Profile result = null;
		// Only top-level roots are examined. Exactly one of them must be a Profile; a second one
		// or none at all throws.
		for (final EObject root : resource.getContents()) {
			if (root instanceof Profile) {
				if (result != null) {
					throw new IllegalArgumentException("Exactly one profile expected but multiple profiles found in: " + umlFileUri);
				}
				result = (Profile)root;
			}
		}

		if (result == null) {
			throw new IllegalArgumentException("Could not find profile in: " + umlFileUri);
		}

		return result;
	}

	/** Checks, if the given EA profile definition is equal in it's content with the given reference UML profile. */
	public Collection<String> compareProfiles(final Node aProfileNode, final Profile eclipseProfile, final UMLProfileComparatorFilter filter)  
			throws ParserConfigurationException, SAXException, IOException 
	{
		// Throws IllegalArgumentException if either argument is null; the filter may be null.
		requireArgs(aProfileNode, eclipseProfile);

		// extract the name from Documentation
		final String eaProfileName = conv.getStringByXPath(aProfileNode, UMLProfileConverter.XPathToGetProfileName);

		// A missing name or a name mismatch returns one message and skips the stereotype
		// comparison. The name match is exact and case-sensitive.
		if (eaProfileName == null || eaProfileName.isEmpty()) {
			return Collections.singleton("Could not find the name of a single UML profile in XML file! "
					+ "It is expected at XPath: \n\t" + UMLProfileConverter.XPathToGetProfileName);
		}
		if (!eclipseProfile.getName().equals(eaProfileName)) {
			return Collections.singleton("Profile names do not match: EA='" + eaProfileName +"' vs. Eclipse='" + eclipseProfile.getName()+"'");
		}

		final Set<String> messages = new HashSet<>();


		// Holds every EA stereotype name, including those missing in Eclipse, for the reverse
		// check below.
		Set<String> eaStereotypes = new HashSet<>();

		// check stereotypes
		final NodeList stereotypes = conv.getNodeListByXPath(aProfileNode, UMLProfileConverter.XPathToStereotypes);

		for (int i=0; i<stereotypes.getLength(); i++) {
			final Element stereotypeNode = (Element)stereotypes.item(i);
			final String eaStereotype = stereotypeNode.getAttribute(IUMLProfileConverterConstants.XML_ATTR.name.literal);
			eaStereotypes.add(eaStereotype);
			// Stereotypes are matched by exact name only.
			final Stereotype eclipseStereotype = eclipseProfile.getOwnedStereotype(eaStereotype);
			if (eclipseStereotype == null) {
				messages.add("EA stereotype '" + eaStereotype + "' does not exist in Eclipse profile.");
			} else {
				messages.addAll(compareStereotype(stereotypeNode, eclipseStereotype, filter));
			}
		}

		// check, if Eclipse has more elements:
		for (final Stereotype stereotype : eclipseProfile.getOwnedStereotypes()) {
			// Reports Eclipse stereotypes that no EA stereotype named.
			if (!eaStereotypes.contains(stereotype.getName())) {
				messages.add("Eclipse stereotype '" + stereotype.getName() + "' does not exist in EA profile.");
			}
		}

		return messages;
	}

	/**
	 * Matched Eclipse attributes are removed from the EA tag map, so whatever stays in the map
	 * afterwards exists only in EA. Example: Eclipse owns base_Class, priority and owner, and EA
	 * has tags priority and status. The result reports owner as missing in EA and status as
	 * missing in Eclipse.
	 */
	private Set<String> compareStereotype(final Element eaStereotype, final Stereotype eclipseStereotype,
			final UMLProfileComparatorFilter filter) 
	{
		final String name = eaStereotype.getAttribute(IUMLProfileConverterConstants.XML_ATTR.name.literal);
		if (eclipseStereotype == null) {
			return Collections.singleton("EA stereotype '" + name + "' does not exist in Eclipse profile.");
		}

		final Set<String> messages = new HashSet<>();

		// fill map with EA stereotype properties, remove as they match ones in the Eclipse profile...
		final Map<String,Element> eaProps = getEAStereotypeProperties(eaStereotype);

		final String reasonNotEqualGeneralization =  isEqualBaseStereotypes(eaStereotype, eclipseStereotype);
		if (reasonNotEqualGeneralization != null) {
			messages.add("EA stereotype generalization of '"+name+"' does not match Eclipse generalization: " + reasonNotEqualGeneralization);
		}

		for (final Property eclipseProp : eclipseStereotype.getOwnedAttributes()) {
			// In UML2, base_ attributes are the stereotype's metaclass extension ends, so they are
			// left out of the comparison.
			if (!eclipseProp.getName().startsWith("base_")) {
				if (filter != null && filter.isIgnoredEclipseStereotypeProperty(eclipseProp)) {
					continue;
				}
				// remove returns null when EA has no tag with this name.
				if (eaProps.remove(eclipseProp.getName()) == null) {
					messages.add("Eclipse stereotype property '"+name+"."+eclipseProp.getName()+"' not found in EA profile.");
				}
			}
		}
		for (final String eaProp : eaProps.keySet()) {
			if (filter != null && filter.isIgnoredEAStereotypeProperty(eaProps.get(eaProp))) {
				continue;
			}
			messages.add("EA stereotype property '"+name+"."+eaProp+"' not found in Eclipse profile.");
		}
		return messages;
	}

	/**
	 * Keys tags by their name attribute. Duplicate names keep the last tag, and a tag with no name
	 * attribute is keyed by the empty string that DOM returns for it.
	 */
	private Map<String,Element> getEAStereotypeProperties(final Element eaStereotype) {
		final Map<String,Element> props = new HashMap<>();
		final NodeList propList = conv.getNodeListByXPath(eaStereotype, UMLProfileConverter.XPathToTagRelativeFromStereotype);
		for (int j=0; j < propList.getLength(); j++) {
			final Node prop = propList.item(j);
			props.put(((Element)prop).getAttribute(IUMLProfileConverterConstants.XML_ATTR.name.literal), (Element)prop);
		}
		return props;
	}

	/**
	 * Compares the generalizations of the EA stereotype with those of the Eclipse stereotype.
	 * 
	 * @param aProperty the EA stereotype element
	 * @param eClass the Eclipse stereotype
	 * @return null, if both have the same generalizations, otherwise a description of the difference
	 */
	private String isEqualBaseStereotypes(final Element aProperty, final Stereotype eClass) {
		// Reads baseStereotypes first and falls back to generalizes only when it is empty.
		String eaGeneralization = aProperty.getAttribute(IUMLProfileConverterConstants.XML_ATTR.baseStereotype.literal);
		if (EAFactoryHelper.nullOrEmpty(eaGeneralization)) {
			eaGeneralization = aProperty.getAttribute(IUMLProfileConverterConstants.XML_ATTR.generalizes.literal);
		}
		final List<String> eaGeneralizations = splitStereotypeNameList(eaGeneralization);

		final List<String> eclipseGeneralizations = eClass.getGeneralizations().stream()
				.map(p -> p.getGeneral().getName())
				// sorted to compare independent of the order
				.sorted()
				.collect(Collectors.toList());

		// Both lists are sorted, so order does not matter, but repeated names do. Example: EA
		// "Lib::Base Extra" gives [Base, Extra], which equals an Eclipse stereotype generalizing
		// Extra and Base.
		if (eaGeneralizations.equals(eclipseGeneralizations)) {
			return null;
		}

		// The Eclipse list comes first in the message.
		return String.format("'%s' (Eclipse) vs. '%s' (EA)", eclipseGeneralizations, eaGeneralizations);
	}

	private List<String> splitStereotypeNameList(final String string) {
		if (EAFactoryHelper.nullOrEmpty(string)) {
			return Collections.emptyList();
		}

		// Splits on single spaces; the empty entries that repeated spaces leave behind are
		// skipped.
		final String[] entries = string.trim().split(" ");
		final List<String> list = new LinkedList<>();

		for (final String entry : entries) {
			if (entry.trim().isEmpty()) {
				continue;
			}
			// URL-decodes each entry: "My%20Type" becomes "My Type" and "+" becomes a space.
			final String decodedEntry = decodeUrlEncodedString(entry);

			// strip a qualifying prefix up to the first '::'
			final int separator = decodedEntry.indexOf("::");
			// Cuts only at the first "::": "A::B::C" becomes "B::C". A name that starts with "::"
			// is kept whole, because the index is then 0.
			final String simpleName = separator > 0 ? decodedEntry.substring(separator + 2) : decodedEntry;
			list.add(simpleName);
		}
		Collections.sort(list);

		return list;
	}

	/**
	 * A malformed escape such as "50%" makes decoding throw, and the entry is then returned
	 * unchanged.
	 */
	private String decodeUrlEncodedString(final String entry) {
		try {
			return URLDecoder.decode(entry, StandardCharsets.UTF_8.name());
		} catch (final Exception e) {
			// fall back to the undecoded entry
			return entry;
		}
	}

	private void requireArgs(final Node aProfileNode, final Profile eclipseProfile) {
		if (aProfileNode == null ||
				eclipseProfile == null
				) {
			throw new IllegalArgumentException("Arguments must not be null");
		}
	}

}
