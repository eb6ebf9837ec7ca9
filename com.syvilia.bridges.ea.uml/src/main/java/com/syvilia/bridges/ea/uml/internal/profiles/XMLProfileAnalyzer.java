/*
 * Pulls profile and technology names out of profile XML text using the regular expressions from
 * IUMLProfileConverterConstants. extractProfileNames narrows the text to the umlprofiles block
 * when present and takes one name from each matching documentation element. It rejects the result
 * if any name repeats ignoring case. extractMdgTechnologyName reads the name from the first
 * technology documentation match, or returns null.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Extract useful information from XML fragments
 *
 */
public class XMLProfileAnalyzer implements IUMLProfileConverterConstants {

	public static List<String> extractProfileNames(String xmlProfile) {
		String xmlProfileExtract = extractProfileXml(xmlProfile);
		List<String> profilNames = extractProfileNamesFromExtract(xmlProfileExtract);
		checkForDuplicatedProfileNames(profilNames);
		return profilNames;
	}

	/**
	 * 
	 * @param umlProfileNames must not be null
	 * @throws RuntimeException if at least one name occurs multiple times (case insensitive)
	 */
	public static void checkForDuplicatedProfileNames(List<String> umlProfileNames) {
		Set<String> uniqueProfiles = new HashSet<>();
		Set<String> duplicatedProfiles = new HashSet<>();

		for (String name : umlProfileNames) {
			// Uniqueness is checked on the lower-cased form, but the spelling reported is the one
			// that collided, e.g. ["Foo", "foo"] reports "foo".
			if (!uniqueProfiles.add(name.toLowerCase()))
				duplicatedProfiles.add(name);
		}

		if (!duplicatedProfiles.isEmpty()) {
			String msg = "The following profiles have multiple occurences: " + String.join(", ", duplicatedProfiles);
			throw new RuntimeException(msg);
		}
	}

	private static String extractProfileXml(String xmlProfile) {
		// extract embedded profile from within <umlprofiles> if required
		int startIndex = xmlProfile.indexOf("<" + XML_TAGS.umlprofiles.literal + ">");
		// A tag found at index 0 does not count, so in that case, as with no tag at all, the whole
		// input is analyzed.
		boolean hasMultipleProfiles = startIndex > 0;
		if (!hasMultipleProfiles)
			return xmlProfile;

		int endIndex = xmlProfile.indexOf("</" + XML_TAGS.umlprofiles.literal + ">");
		// The extract starts at the opening tag and stops before the closing tag; without a
		// closing tag after it, the whole input is used.
		if (endIndex > startIndex)
			return xmlProfile.substring(startIndex, endIndex);
		if (EABridgeActivator.DEBUG_MODE) {
			System.err.println("UMLProfileConverter.extractProfileXml() found invalid XML with opening tag '"
					+ XML_TAGS.umlprofiles.literal + "' that does not have a closing tag:\n" + xmlProfile);
		}
		return xmlProfile;
	}

	private static List<String> extractProfileNamesFromExtract(String xmlProfileExtract) {
		List<String> profileNames = new LinkedList<>();
		// extract profile names from the documentation elements
		Matcher xmlDocMatcher = XML_PROFILE_DOCUMENTATION_PATTERN.matcher(xmlProfileExtract);
		// Each documentation match contributes at most one name, the first name match inside its
		// captured group; a match without a name adds nothing.
		while (xmlDocMatcher.find()) {
			String xmlDoc = xmlDocMatcher.group(1);
			Matcher xmlProfileNameMatcher = XML_PROFILE_NAME_PATTERN.matcher(xmlDoc);
			if (xmlProfileNameMatcher.find())
				profileNames.add(xmlProfileNameMatcher.group(1));
		}
		return profileNames;
	}

	public static String extractMdgTechnologyName(final String xmlContent) {
		Matcher mdgMatcher = XML_MDG_TECHNOLOGY_DOCUMENTATION_PATTERN.matcher(xmlContent);
		if (mdgMatcher.find()) {
			String docAttributes = mdgMatcher.group(1);
			Matcher nameMatcher = XML_PROFILE_NAME_PATTERN.matcher(docAttributes);
			if (nameMatcher.find()) {
				return nameMatcher.group(1);
			}
		}
		return null;
	}
}
