package com.syvilia.bridges.ea.core.guid;

import com.syvilia.bridges.ea.core.IGuidProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EObject;

/**
 * Default implementation of {@link IGuidProvider}.
 */
public class DefaultGuidProvider implements IGuidProvider {

	/**
	 * The label of this guid provider.
	 */
	public static final String DEFAULT_GUID_PROVIDER_LABEL = "Default GUID provider";
	
    
	/**
	 * Overrides {@link IGuidProvider#getLabel()}
	 * @return The label {@link #DEFAULT_GUID_PROVIDER_LABEL}.
	 */
    public String getLabel() {
        return DEFAULT_GUID_PROVIDER_LABEL;
    }
    
    /**
     * Overrides {@link IGuidProvider#getPriority()}
     * @return The priority is always '0' for this implementation.
     */
    public int getPriority() {
        return 0;
    }
    
	/**
	 * {@link Set} of the hash codes of the already generated guids, used to ensure that created
	 * guids are unique. Access is synchronized on the set itself.
	 */
    private static final Set<Integer> GENERATED_GUIDS = new HashSet<Integer>();

    /**
     * Overrides {@link IGuidProvider#createNewGuid(EObject)}:
     *      Creates a new unique guid with maximum 1000 tries and throws a
     *      {@link RuntimeException} if it could not find one.
     *      A unique guid looks like '{CECF7BEE-C809-4BD8-AE82-9A525E222468}'
     * 
     * @param element The element that needs the guid, will not be used by this implementation.
     * @return A unique guid as a {@link String}
     * 
     * @throws RuntimeException
     *             When no unique id could be created in 1000 tries.
     */
    public String createNewGuid(final EObject element) {
        int counter = 0;
        // The lock is the static set, so all instances share one registry and GUID creation is
        // serialized across threads. Entries are only ever added, never removed.
        synchronized (GENERATED_GUIDS) {
            while (true) {
                // UUID text is 36 characters long. With the braces added below, the result is 38
                // characters.
                final String guid = UUID.randomUUID().toString().toUpperCase();
                // Only the hash code is stored. A new GUID whose hash equals an earlier one's
                // counts as taken and is retried.
                if (GENERATED_GUIDS.add(guid.hashCode()))
                    return new StringBuilder("{").append(guid).append("}").toString();
                if (++counter >= 1000) {
                    // give up after a fixed number of unsuccessful tries
                    throw new RuntimeException("Could not generate a new unique GUID!");
                }
            }
        }
    }
    
    /**
     * The pattern that a valid guid has to match.
     */
    public final static Pattern GUID_PATTERN = Pattern
            .compile("\\{........\\-....\\-....\\-....\\-............\\}");

    /**
     * Return {@code true} if the given value can be used as a valid GUID.
     * It checks the {@link String} for matching {@link #GUID_PATTERN}.
     * 
     * @param guid
     *            {@link String} containing the guid
     * @return {@code true} if the String is not {@code null} and matches the {@link #GUID_PATTERN}
     */
    public boolean isValidGuid(final String guid) {
        // In GUID_PATTERN the dots match any character, so only the length and the dash and brace
        // positions are checked: 8-4-4-4-12 inside braces, 38 characters in all. matches()
        // requires the whole string to fit.
        if (guid != null && GUID_PATTERN.matcher(guid).matches())
            return true;
        return false;
    }
}
