package com.syvilia.bridges.ea.core.internal.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>This class parses result saets from the Cloud driver in XML format. The XML looks like this:</p>
 * <pre><xmp>
 * message type="IRowset" descript="SQL Rowset" time="2016/12/09,20:41:59,097" size="2"
 * 	  Schema xmlns="uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882" xmlns:dt="uuid:C2F41010-65B3-11d1-A29F-00AA00C14882" xmlns:rs="urn:schemas-microsoft-com:rowset" xmlns:z="#RowsetSchema"
 * 		ElementType name="row" content="eltOnly" rs:CommandTimeout="3189427"
 * 			AttributeType name="RELATION_ID" rs:number="1" rs:nullable="true" rs:baseColumn="RELATION_ID" rs:keycolumn="true" rs:autoincrement="true"
 * 				datatype dt:type="int"
 * 			AttributeType name="ELEMENT_ID" rs:number="2" rs:nullable="true" rs:baseColumn="ELEMENT_ID" rs:keycolumn="false" rs:autoincrement="false"
 * 				datatype dt:type="int"
 * 		rs:data
 * 			z:row RELATION_ID="1" ELEMENT_ID="2"
 * 			z:row RELATION_ID="2" ELEMENT_ID="3"
 * </xmp></pre>
 *
 */
public class EAXmlResultSetXml {

    /**
     * Tag names are matched exactly, prefix included, so "Schema" or "x:Schema" would not count as
     * a schema tag.
     */
    private static final String TAG_SCHEMA = "s:Schema";
    private static final String TAG_ELEMENT_TYPE = "s:ElementType";
    private static final String TAG_ATTRIBUTE_TYPE = "s:AttributeType";
    private static final String TAG_DATATYPE = "s:datatype";
    private static final String TAG_DATA = "rs:data";
    private static final String TAG_ROW = "z:row";

    /**
     * Only these tags reach handleTag. Every other tag, closing tags included, is skipped by the
     * taganizer.
     */
    private static final Set<String> TOKENS;
    static {
        TOKENS = Stream.of(TAG_SCHEMA, TAG_ELEMENT_TYPE, TAG_ATTRIBUTE_TYPE, TAG_DATATYPE, TAG_DATA, TAG_ROW).collect(Collectors.toSet());
    }

    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_TYPE = "dt:type";
    private static final String ATTRIBUTE_VALUE_PATTERN = "(?:'([^']+)'|\"([^\"]+)\")";      //pattern for an attribute value in single (1st group) or double (2nd group) quotes

    private static final Pattern PATTERN_ATTRIBUTE_NAME = Pattern.compile("\\s" + ATTRIBUTE_NAME + "=" + ATTRIBUTE_VALUE_PATTERN);
    private static final Pattern PATTERN_ATTRIBUTE_TYPE = Pattern.compile("\\s" + ATTRIBUTE_TYPE + "=" + ATTRIBUTE_VALUE_PATTERN);
    /**
     * Needs whitespace before the name and at least one character in the value. An empty value
     * such as A="" is never matched, so that cell stays null.
     */
    private static final Pattern PATTERN_ATTRIBUTE = Pattern.compile("\\s([^\\s=]+)=(?:'([^']+)'|\"([^\"]+)\")", Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Takes numeric references of any length and other names of 2 to 5 characters, so "&amp;" and
     * "&#x41;" match, but "&#;" does not and is kept as text.
     */
    private static final Pattern PATTERN_ESCAPE_SEQENCE = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[^;]{2,5});");
    private static final int ESCAPE_CHAR = '&';

    public final List<String> columns = new ArrayList<>();
    public final List<String> columnTypes = new ArrayList<>();
    public final List<String[]> data = new ArrayList<>();

    
    private String lastTag;

    public EAXmlResultSetXml(InputStream stream) throws IOException {
        new SimpleXmlTaganizer(TOKENS, this::handleTag).parse(stream);
    }

    /**
     * Enforces the order Schema, ElementType, then (AttributeType, datatype)* pairs, rs:data, then
     * rows. Any other predecessor throws IllegalStateException. lastTag is only updated when the
     * handler does not throw.
     */
    private void handleTag(String tag, String tagContent, boolean containsEscapeCharacters) {
        if (TAG_SCHEMA.equals(tag)) {
            checkLastTag(tag);
        } else if (TAG_ELEMENT_TYPE.equals(tag)) {
            checkLastTag(tag, TAG_SCHEMA);
        } else if (TAG_ATTRIBUTE_TYPE.equals(tag)) {
            checkLastTag(tag, TAG_ELEMENT_TYPE, TAG_DATATYPE);
            parseColumnName(tag, tagContent);
        } else if (TAG_DATATYPE.equals(tag)) {
            checkLastTag(tag, TAG_ATTRIBUTE_TYPE);
            parseColumnType(tag, tagContent);
        } else if (TAG_DATA.equals(tag)) {
            checkLastTag(tag, TAG_ELEMENT_TYPE, TAG_ATTRIBUTE_TYPE, TAG_DATATYPE);
            checkColumns();
        } else if (TAG_ROW.equals(tag)) {
            checkLastTag(tag, TAG_DATA, TAG_ROW);
            parseRow(tagContent, containsEscapeCharacters);
        }

        lastTag = tag;
    }

    /**
     * Runs checkColumns first, so every AttributeType must get its datatype before the next
     * AttributeType starts.
     */
    public void parseColumnName(String tag, String tagContent) {
        String columnName = extractAttribute(tagContent, PATTERN_ATTRIBUTE_NAME);
        if (columnName == null) {
            throw new RuntimeException("Tag " + tag + " is missing attribute '" + ATTRIBUTE_NAME + "': " + tagContent);
        }

        checkColumns();
        columns.add(columnName);
    }

    public void parseColumnType(String tag, String tagContent) {
        String columnType = extractAttribute(tagContent, PATTERN_ATTRIBUTE_TYPE);
        if (columnType == null) {
            throw new RuntimeException("Tag " + tag + " is missing attribute '" + ATTRIBUTE_TYPE + "': " + tagContent);
        }

        // The type belongs to the column just added, so columns must be exactly one ahead of
        // columnTypes.
        if (columns.size() != columnTypes.size() + 1) {
            throw new IllegalStateException("Column and column-types lists are out of synch: " + columns + " / " + columnTypes);
        }
        columnTypes.add(columnType);
    }

    /**
     * Checked when rs:data starts so that the last column also has a type before any row is read.
     */
    public void checkColumns() {
        if (columns.size() != columnTypes.size()) {
            throw new IllegalStateException("Column and column-types lists are out of synch: " + columns + " / " + columnTypes);
        }
    }

    /**
     * Cells are placed by column name, not by attribute order. Missing attributes stay null, a
     * repeated attribute overwrites the earlier one, and an unknown name throws.
     */
    private void parseRow(final String content, final boolean containsEscapeCharacters) {
        final String[] row = new String[columns.size()];

        //Extract attributes from the content one after another
        final Matcher matcher = PATTERN_ATTRIBUTE.matcher(content);
        while (matcher.find()) {
            String attr = matcher.group(1);

            //We can search the attributes by name or by index
            int idx = columns.indexOf(attr);
            if (idx < 0) {
                throw new IllegalStateException("Unexpected column '" + attr + "', expected columns: " + columns);
            }

            attr = matcher.group(2);

            // Only tags that contained '&' are unescaped. Otherwise values are used exactly as
            // read.
            if (containsEscapeCharacters) {
                attr = unescape(attr != null ? attr : matcher.group(3));
            }
            row[idx] = attr != null ? attr : matcher.group(3);
        }

        data.add(row);
    }

    /**
     * Handles numeric references (decimal "&#65;" and hex "&#x41;" both give "A") and the five
     * predefined entities. Other names get no replacement and are copied through unchanged by
     * appendTail or the next appendReplacement. A malformed number throws NumberFormatException.
     */
    private String unescape(final String s) {
        final StringBuffer sb = new StringBuffer(s.length());
        final Matcher matcher = PATTERN_ESCAPE_SEQENCE.matcher(s);
        while (matcher.find()) {
            final String seq = matcher.group(1);
            final char firstChar = seq.charAt(0);
            if (firstChar == '#') {
                if (seq.charAt(1) == 'x') {
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(Character.valueOf((char) Integer.parseInt(seq.substring(2), 16)).toString()));
                } else {
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(Character.valueOf((char) Integer.parseInt(seq.substring(1))).toString()));
                }
            } else if ("lt".equals(seq)) {
                matcher.appendReplacement(sb, "<");
            } else if ("gt".equals(seq)) {
                matcher.appendReplacement(sb, ">");
            } else if ("amp".equals(seq)) {
                matcher.appendReplacement(sb, "&");
            } else if ("quot".equals(seq)) {
                matcher.appendReplacement(sb, "\"");
            } else if ("apos".equals(seq)) {
                matcher.appendReplacement(sb, "'");
            }
        }

        return matcher.appendTail(sb).toString();
    }

    /**
     * Uses the first match only. Group 1 holds a single-quoted value and group 2 a double-quoted
     * value.
     */
    private String extractAttribute(final String tagContent, final Pattern attrPattern) {
        final Matcher m = attrPattern.matcher(tagContent);
        if (m.find()) {
            String val = m.group(1);
            return val != null ? val : m.group(2);
        }
        return null;
    }

    private void checkLastTag(final String currentTag, final String... expectedTags) {
        // With no expected tags, the current tag must be the first relevant tag in the stream.
        if (expectedTags == null || expectedTags.length == 0) {
            //No preceding tag expected

            if (lastTag != null) {
                throw new IllegalStateException("For current tag '" + currentTag + "', no preceding tag expected but was: '" + lastTag + "'!");
            }
            return;
        }

        //Check the preceding tag

        if (lastTag == null) {
            throw new IllegalStateException("Current tag '" + currentTag + "' expects one of these preceding tags " + Arrays.toString(expectedTags) + " but there was none!");
        }

        boolean found = false;
        for (String expected: expectedTags) {
            if (lastTag.equals(expected)) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new IllegalStateException("Current tag '" + currentTag + "' expects one of these preceding tags " + Arrays.toString(expectedTags) + ", not '" + lastTag + "'!");
        }
    }

    /**
     * A light-weight XML parser which makes no checks on the syntax, but returns only the tags and their text between the tags.
     * It works in a streaming manner by extracting the tags one-by-one from a given input stream.
     */
    private static class SimpleXmlTaganizer {

        //The users find a tag interested in
        private final Set<String> relevantTags;

        //Tag handler called during parse()
        private final SimpleXmlTagHandler tagHandler;

        //Buffer which contains a tag plus its enclosing tokens <>
        private final StringBuilder buffer = new StringBuilder(64);

        //If insideTag is true, we are inside a tag, otherwise in text area
        private boolean insideTag = false;

        //The name of the current tag without brackets and without trailing /
        private String currentTag = null;

        //If relevantTag is true, the current tag is of interest to the client
        private boolean relevantTag = true;

        private boolean containsEscapeChar = false;

        public SimpleXmlTaganizer(final Set<String> reletantTags, final SimpleXmlTagHandler tagHandler) {
            this.relevantTags = reletantTags;
            this.tagHandler = tagHandler;
        }

        /**
         * Starts the parsing in the given stream.
         * The stream is not closed at the end.
         *
         * @param stream Input stream.
         */
        public void parse(InputStream stream) throws IOException {
            // The buffer is only non-empty after a '<' has been read, so this guard catches a
            // repeated call only if the earlier parse saw a tag.
            if (buffer.length() > 0) {
                throw new IllegalStateException("parse may only be called once");
            }

            // With nothing to report, the stream is not read at all.
            if (relevantTags == null || relevantTags.isEmpty()) {
                return;
            }

            // Input is always decoded as UTF-8, whatever the XML declaration says. The reader is
            // not closed, so the stream stays open.
            final InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

            int c;
            while ((c = reader.read()) >= 0 /* stop on EOF */) {

                // A '<' resets all per-tag state. relevantTag starts true so that characters are
                // buffered until the name is known.
                if (c == '<') {
                    if (insideTag) {
                        throw new IOException("Illegal character '<' inside an XML tag: " + buffer);
                    }
                    insideTag = true;
                    currentTag = null;
                    buffer.setLength(0);
                    buffer.append((char) c);
                    relevantTag = true;
                    containsEscapeChar = false;
                } else if (c == '>') {
                    if (!insideTag) {
                        throw new IOException("Illegal character '>' outside an XML tag!");
                    }
                    insideTag = false;

                    // Reached for tags without whitespace. "<rs:data" gives "rs:data", "<x/" gives
                    // "x", and "</rs:data" gives "/rs:data", which is never in the set. A bare
                    // "<>" throws.
                    if (currentTag == null) {
                        //We have an XML tag that contains no whitespaces. We know the name of it and we know if it is relevant to us.

                        if (buffer.length() > 2 && buffer.charAt(buffer.length() - 1) == '/') {
                            currentTag = buffer.substring(1, buffer.length() -1);
                        } else if (buffer.length() > 1) {
                            currentTag = buffer.substring(1);
                        } else {
                            throw new IOException("Tag must not have whitespaces close to its brackets: " + buffer);
                        }

                        relevantTag = relevantTags.contains(currentTag);
                    }

                    //For irrelevant tags, we do not accumulate any characters. We are only in tags because of those, in which we have some interest.
                    if (relevantTag) {
                        // The handler receives the whole tag text including its brackets, for
                        // example <z:row A="1"/>.
                        buffer.append((char) c);

                        tagHandler.handle(currentTag, buffer.toString(), containsEscapeChar);
                    }
                } else /* other char */ {
                    if (insideTag) {

                        //If we are currently filling in an XML tag, we expect at most one space char before we know its name
                        if (currentTag == null && relevantTag && Character.isWhitespace(c)) {
                            if (buffer.length() > 1) {
                                currentTag = buffer.substring(1);
                                relevantTag = relevantTags.contains(currentTag);
                            } else {
                                throw new IOException("XML tags must not start with a whitespace");
                            }
                        }

                        if (relevantTag) {
                            // Tracked only for relevant tags and reset at each '<'. The handler
                            // uses it to skip unescaping where no '&' occurred.
                            containsEscapeChar |= c == ESCAPE_CHAR;
                            buffer.append((char) c);
                        }
                    }
                }
            }
        }

        public interface SimpleXmlTagHandler {
            void handle(String tag, String tagContent, boolean tagContainedEscapeCharacter);
        }
    }
}
