package com.syvilia.bridges.ea.test.utils.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matching removes messages from the caller's collection. The returned list holds the expected
 * patterns that matched nothing.
 */
public final class TestMessageHelper {

    /**
     * Filters expected messages.<br>
     * <b>Note:</b> matches REGEX
     * 
     * @param messages the messages
     * @param expected the expected messages
     * @return a list with non matching expected messages.
     */
    public static List<String> filterExpectedStrings(Collection<String> messages, String... expected) {
        // With an empty suffix, each pattern alone must match a whole message.
        return filterExpectedStrings(messages, "", expected);
    }

    /**
     * Filters expected messages.<br>
     * <b>Note:</b> matches REGEX
     * 
     * @param diffMessages messages to filter
     * @param suffix filter trail
     * @param expected expected messages
     * @return a list with non matching expected messages.
     */
    public static List<String> filterExpectedStrings(Collection<String> diffMessages, String suffix,
            String... expected) {
        List<String> expectedStrings = new ArrayList<>(Arrays.asList(expected));
        Iterator<String> iter = diffMessages.iterator();
        while (iter.hasNext()) {
            String message = iter.next();
            for (String exp : expected) {
                // Pattern.matches needs the whole message to match, not a part of it. The suffix
                // is appended to each pattern, so "a.*" with suffix "x" becomes "a.*x". Literal
                // regex characters in expected strings must be escaped.
                boolean match = Pattern.matches(exp + suffix, message);
                if (match) {
                    // Each message consumes only the first pattern it matches. Every match removes
                    // one occurrence, so a pattern listed twice needs two matching messages to
                    // vanish from the result.
                    expectedStrings.remove(exp);
                    // The collection must support Iterator.remove. Afterwards it keeps only the
                    // messages that no pattern matched.
                    iter.remove();
                    break;
                }
            }
        }
        // An empty list means every expected pattern matched some message.
        return expectedStrings;
    }
}
