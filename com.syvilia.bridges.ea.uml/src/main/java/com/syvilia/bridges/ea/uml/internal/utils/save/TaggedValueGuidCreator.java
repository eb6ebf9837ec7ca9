package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Creates GUIDs for tagged values. Parts of such a GUID are based on hash 
 * codes of the profile, stereotype and tagged value names, the rest is random.
 */
@SuppressWarnings("nls")
public class TaggedValueGuidCreator {

	/**
	 * Hash codes of the GUIDs generated so far, used to keep them unique.
	 */
	private static final Set<Integer> GENERATED_GUIDS = new HashSet<>();
	
	/**
	 * @param guid1 first GUID, may be null or empty
	 * @param guid2 second GUID, may be null or empty
	 * @return <code>true</code> if both guids are longer than 20 characters and share the first 20 characters
	 */
	public static boolean belongsToSameStereotype(String guid1, String guid2) {
		// The 20 characters cover the opening brace, the 18-character hash prefix and the hyphen
		// after it. Only the random UUID part may differ.
		if (EAFactoryHelper.nullOrEmpty(guid1) || 
				EAFactoryHelper.nullOrEmpty(guid2)) {
			return false;
		} else if (guid1.length() > 20 && guid2.length() > 20) {
			String first20chars = guid1.substring(0, 20);
			return guid2.startsWith(first20chars);
		} else {
			return false;
		}
	}

	/**
	 * Creates a tagged value GUID. It starts with the hash of the lower case 
	 * tagged value name, followed by two parts of the hash of 
	 * "profile::stereotype::taggedValue"; the remaining characters are taken 
	 * from a random UUID. The hash code of the result must not have been 
	 * generated before, otherwise up to 1000 attempts are made.
	 * 
	 * @param profileDTDName
	 * @param stereotypeName
	 * @param taggedValueName
	 * @return the GUID enclosed in curly braces
	 */
	public static String createTaggedValueGuid(final String profileDTDName, final String stereotypeName, 
			final String taggedValueName) {

		// The name is lower-cased only for this part, so names differing only in case share the
		// first 8 characters.
		final String simpleTaggedValueHashString = ghash5(taggedValueName.toLowerCase());
		final String deepTaggedValueHashString =
				ghash5(profileDTDName + "::" + stereotypeName + "::" + taggedValueName);

		// The prefix is 8 + 1 + 4 + 1 + 4 = 18 characters. It takes the last 4 and the middle 4
		// hex digits of the deep hash, and these overlap in 2 digits.
		StringBuilder guidPattern = new StringBuilder(simpleTaggedValueHashString.toUpperCase());
		guidPattern.append("-");
		guidPattern.append(deepTaggedValueHashString.substring(4).toUpperCase());
		guidPattern.append("-");
		guidPattern.append(deepTaggedValueHashString.substring(2, 6).toLowerCase());

		// fill the rest with characters of a random UUID until the GUID is unique:
		int tryCounter = 0;
		// Synchronized because the set is static and may be used by concurrent saves.
		synchronized (GENERATED_GUIDS) {
			do {
				String generatedGuid = 
						UUID.randomUUID().toString().toUpperCase();

				// Only the UUID characters from index 18 on are kept, which starts with its
				// hyphen, so the result keeps the 36-character UUID layout.
				String newGuid = guidPattern + generatedGuid.substring(guidPattern.length());
				
				// If already in the set, try again:
				boolean success = GENERATED_GUIDS.add(newGuid.hashCode());
				
				if (success) {
					return "{" + newGuid + "}";
				}
			} while (++tryCounter < 1000);
		}
		// Reached only after 1000 hash collisions in a row.
		throw new RuntimeException("GUID generation failed because 1000 generated GUIDs are not unique!");
	}

	/**
	 * @param myString some string
	 * @return the hash of the string as hex string, padded to 8 digits
	 */
	private static String ghash5(String myString) {
		final int gHash5 = ghash5(myString.getBytes());
		String myHex = Integer.toHexString(gHash5);
		// Pads to a fixed 8 digits so the prefix positions are stable. Example: "a" hashes to 97,
		// giving hex "61", padded to "00000061".
		return "00000000".substring(myHex.length()) + myHex;
	}

	/**
	 * Simple hash: for each byte, the accumulated value is multiplied by 33 
	 * (shift left by 5 plus value) and the byte is added.
	 * 
	 * @param byteArray
	 * @return the hash value
	 */
	private static int ghash5(final byte[] byteArray) {
		int hashCodeValue = 0;
		for (int i = 0; i < byteArray.length; i++) {
			// Int arithmetic wraps on overflow without error. Java bytes are signed, so bytes of
			// non-ASCII characters subtract.
			hashCodeValue = ((hashCodeValue << 5) + hashCodeValue) + byteArray[i];
		}
		return hashCodeValue;
	}
	
}
