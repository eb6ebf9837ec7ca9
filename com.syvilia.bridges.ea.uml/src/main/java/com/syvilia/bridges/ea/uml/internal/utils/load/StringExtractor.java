package com.syvilia.bridges.ea.uml.internal.utils.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Static parsers for the marker-delimited segments found in notes, xref and StyleEx text. Null or
 * empty input gives an empty result or null, never an exception.
 */
public final class StringExtractor {

	/**
	 * NAME and TYPE need at least one character; VALU and PRMT may be empty. The four parts must
	 * appear in exactly this order, or the segment is not matched.
	 */
	private static final Pattern PROPERTY_PATTERN = Pattern
			.compile("@PROP=@NAME=(.+?)@ENDNAME;@TYPE=(.+?)@ENDTYPE;@VALU=(.*?)@ENDVALU;@PRMT=(.*?)@ENDPRMT;@ENDPROP;");

	/**
	 * wrapper for "@PROP=@NAME=NAME_VAR@ENDNAME;@TYPE=AttrType@ENDTYPE;@VALU=ATTVAL@ENDVALU;@PRMT=PARMST@ENDPRMT;@ENDPROP;"
	 * segments in Notes.
	 * 
	 * <code>
         (@PROP=@NAME=(.+?)@ENDNAME;@TYPE=(.+?)@ENDTYPE;@VALU=(.*?)@ENDVALU;@PRMT=(.*?)@ENDPRMT;@ENDPROP;){1}
         segments|     Key         |      Value    ||   UNKNOWN
    </code>
	 * 
	 * @param description
	 *            notes text containing the property segments
	 * @return new map with property names and values, empty if
	 *         <b>description</b> is null or empty
	 */
	public static Map<String, String> extractProperties(String description) {
		// The empty map is immutable, while the map built below is a mutable HashMap.
		if (description == null || description.isEmpty())
			return Collections.emptyMap();

		Map<String, String> properties = new HashMap<>(8);
		Matcher matcher = PROPERTY_PATTERN.matcher(description);
		while (matcher.find()) {
			// a property can have a value or a parameter
			String name = matcher.group(1);
			// TYPE (group 2) is matched but not kept. If a name occurs twice, the later segment's
			// value wins.
			String value = matcher.group(3);
			properties.put(name, value);

			// A non-empty PRMT is only reported on stderr. The property's value has already been
			// stored.
			String unknown = matcher.group(4);
			if (unknown != null && !unknown.isEmpty()) {
				System.err.println("StringExtractor.extractProperties() found PRMT value: " + matcher.group(0));
			}
		}
		return properties;
	}

	public static final String UNNAMED_REGION = "<anonymous>";

	/**
	 * Size must be digits and GUID must be non-empty without ';'. Name may be empty.
	 */
	private static final Pattern PARTITION_PATTERN = Pattern
			.compile("@PAR;Name=(.*?);Size=\\d+;GUID=([^;]+);@ENDPAR;");

	/**
	 * extract partition names from segments like
	 * "@PAR;Name=PartitionName;Size=100;GUID=PartitionGuid;@ENDPAR;"
	 * 
	 * @param description
	 *            notes of an activity described
	 * @return map of partition GUIDs to names, in reverse order of occurrence
	 */
	public static Map<String, String> extractPartitionNames(String description) {
		if (description == null || description.isEmpty())
			return Collections.emptyMap();

		// LinkedHashMap to keep the order how the regions are found
		LinkedHashMap<String, String> partitions = new LinkedHashMap<>(6);
		Matcher matcher = PARTITION_PATTERN.matcher(description);
		while (matcher.find()) {
			String name = matcher.group(1);
			String guid = matcher.group(2);
			// handle empty names
			if (UNNAMED_REGION.equals(name))
				name = "";

			// A repeated GUID keeps its first position but takes the later name.
			partitions.put(guid, name);
		}

		// Segments found as A, B, C are returned as C, B, A.
		return reverse(partitions);
	}

	/**
	 * Builds a new map with the keys in the opposite insertion order. The input map is left
	 * unchanged.
	 */
	private static LinkedHashMap<String, String> reverse(LinkedHashMap<String, String> partitions) {
		List<String> keys = new ArrayList<>(partitions.keySet());
		LinkedHashMap<String, String> reversedPartition = new LinkedHashMap<>(partitions.size());
		for (int i = keys.size() - 1; i >= 0; i--) {
			String key = keys.get(i);
			reversedPartition.put(key, partitions.get(key));
		}

		return reversedPartition;
	}

	/**
	 * Looser than PARTITION_PATTERN: any fields may surround GUID. Without DOTALL, a segment
	 * cannot span a line break.
	 */
	private static final Pattern PATTERN_XREF_PARTITION = Pattern.compile("@PAR;.*?GUID=([^;]+);.*?@ENDPAR;");

	/**
	 * split all partition from the activity in order to update a potential
	 * change of the partition name (see {@link #setPartitionName(String, String)})
	 * 
	 * @param description
	 *            xref of an activity containing several partitions
	 * @return a Map key #getGuid values: value = 'raw' partition, null = 'raw'
	 *         partition not found
	 */
	public static Map<String, String> splitPartitionsByGuid(String description) {
		// Each value is the raw segment text, so it can go through setPartitionName and be joined
		// again.
		if (EAFactoryHelper.nullOrEmpty(description)) {
			return Collections.emptyMap();
		}

		Map<String, String> partitionsByGuid = new LinkedHashMap<>(6);
		Matcher matcher = PATTERN_XREF_PARTITION.matcher(description);
		while (matcher.find()) {
			String guid = matcher.group(1);
			partitionsByGuid.put(guid, matcher.group());
		}

		return partitionsByGuid;
	}

	private static final Pattern PARTITION_NAME_PATTERN = Pattern.compile("(@PAR;[^@]*Name=).*?(;[^@]*@ENDPAR;)");

	/**
	 * Once partitioned is split, and one wants to update the name of the partition,
	 * this methods serves to change the name and combine the partition again.
	 * 
	 * @param partition
	 *            to indicate which partition
	 * @param name
	 *            to set
	 * @return replaced string
	 */
	public static String setPartitionName(String partition, String name) {
		// The text must start with "@PAR;" and contain no second "@PAR;", meaning exactly one
		// partition. Anything else is returned unchanged.
		if (EAFactoryHelper.nullOrEmpty(partition) || partition.lastIndexOf("@PAR;") != 0) {
			return partition;
		}

		// An empty name is stored as the placeholder, which extractPartitionNames turns back into
		// "".
		if (name == null || name.isEmpty()) {
			name = UNNAMED_REGION;
		}

		Matcher matcher = PARTITION_NAME_PATTERN.matcher(partition);
		// matches() needs the whole string, so trailing text after @ENDPAR; leaves the partition
		// unchanged.
		if (matcher.matches()) {
			return matcher.group(1) + name + matcher.group(2);
		} else {
			return partition;
		}
	}

	/**
	 * @param objectGuid
	 *            the GUID of the object to extract type information
	 * @return native type that should be replaced with the native EA type | UML model type name.
	 *         Maybe we need to use DI to make this more flexible for cases where we
	 *         would like to only use a 'UML' transformation and keep the EA specifics
	 * 
	 */
	public static String extractSpecialTypeFromGuid(String objectGuid) {
		if (objectGuid == null)
			return null;

		// The prefix check is case-sensitive. Any other prefix gives null.
		if (objectGuid.startsWith("{EAUNAT00-"))
			return "UnlimitedNatural";
		else if (objectGuid.startsWith("{EABOOL00-"))
			return "Boolean";
		else if (objectGuid.startsWith("{EAINT000-"))
			return "Integer";
		else if (objectGuid.startsWith("{EASTRING-"))
			return "String";

		return null;
	}

	/**
	 * Only the digits 0 and 1 match; any other value yields null.
	 */
	private static final Pattern UNION_PATTERN = Pattern.compile("Union=(0|1);");
	private static final Pattern DERIVED_PATTERN = Pattern.compile("Derived=(0|1);");
	private static final Pattern ALLOW_DUPLICATES_PATTERN = Pattern.compile("AllowDuplicates=(0|1);");

	/**
	 * flag is stored in <code>EAObject.StyleEx</code>.
	 * 
	 * @param input
	 *            normally we expect here a String
	 * @return value from the string or null
	 */
	public static Integer extractAssocDerivedFlag(Object input) {
		return matchInteger(DERIVED_PATTERN, input);
	}

	/**
	 * flag is stored in <code>EAObject.StyleEx</code>.
	 * 
	 * @param input
	 *            normally we expect here a String
	 * @return value from the string or null
	 */
	public static Integer extractAssocUnionFlag(Object input) {
		return matchInteger(UNION_PATTERN, input);
	}

	/**
	 * flag is stored in <code>EAObject.StyleEx</code>.
	 * 
	 * @param input
	 *            normally we expect here a String
	 * @return value from the string or null
	 */
	public static Integer extractAssocDuplicateFlag(Object input) {
		return matchInteger(ALLOW_DUPLICATES_PATTERN, input);
	}

	/**
	 * The GUID must be braced in 8-4-4-4-12 form and followed by L or R, which is not captured.
	 * LFSP fills index 0, LFEP fills index 1.
	 */
	private static final Pattern LINK_FEATURE_PATTERN = Pattern
			.compile("LF([SE])P=(\\{........\\-....\\-....\\-....\\-............\\})[LR];");

	/**
	 * @param styleEx
	 *            the style value to be analyzed
	 * @return array with link feature. Index 0 is start, index 1 is end link
	 *         feature
	 */
	public static String[] extractLinkFeatureGuids(String styleEx) {
		// The result is always a two-element array and never null. A missing feature stays null,
		// and a later occurrence overwrites an earlier one.
		String[] result = new String[2];
		if (styleEx == null || styleEx.isEmpty())
			return result;

		Matcher matcher = LINK_FEATURE_PATTERN.matcher(styleEx);
		while (matcher.find()) {
			// 0 for start link feature, 1 is for end entry
			int index = "S".equals(matcher.group(1)) ? 0 : 1;

			String guid = matcher.group(2);
			result[index] = guid;
		}
		return result;
	}

	// full qualified name pattern matching @STEREO;Name=NAME_VAR;GUID=STRGUID;FQName=STRQFN;@ENDSTEREO;
	// groups :          1: name
	//                   2: full qualified name
	private static final Pattern STEREOTYPE_FQNAME_PATTERN = Pattern.compile(
			"@STEREO;Name=(.+?);(?:GUID=\\{........\\-....\\-....\\-....\\-............\\};)?FQName=(.+);@ENDSTEREO;");

	/**
	 * Stereotype is stored in <i>t_object.xref</i> columns.
	 * 
	 * @param description
	 *            to analyzed
	 * @param context
	 *            the error handling
	 * @param elementForErrorReporting
	 *            the element for an error. needed for reporting the error
	 * @return null or the full qualified name of the stereotype. Can be e.g.
	 *         <code>ProfileName::Blocks::Block</code>
	 */
	public static String extractStereotypeFQName(String description, EAFactoryContext context, Element elementForErrorReporting) {
		if (EAFactoryHelper.nullOrEmpty(description))
			return null;

		Matcher fqnameMatcher = STEREOTYPE_FQNAME_PATTERN.matcher(description);
		// matches() requires the whole description to be a single stereotype segment.
		if (fqnameMatcher.matches()) {
			String name = fqnameMatcher.group(1);
			String fqname = fqnameMatcher.group(2);
			String fqNameTrimmed = fqname.trim();
			// The FQName must end in "::" plus the name and have a prefix. For name "Block",
			// "P::Block" (8 > 7) passes, while "::Block" (7) fails. The untrimmed FQName is
			// returned.
			if (fqNameTrimmed.endsWith("::" + name) && fqNameTrimmed.length() > (name.length() + "::".length())) {
				return fqname;
			} else {
				// Without a context, an inconsistent name gives null silently.
				if (context != null) {
					String message = "inconsistent stereotype name detected! name = '" + name
							+ "', full qualified name: '" + fqname + "'";
					LoadErrorHandler.reportLoadIssue(null, elementForErrorReporting,
							UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, false, message, context);
				}
			}
		}

		return null;
	}

	// pattern matching @STEREO;Name=NAME_VAR;GUID=STRGUID;@ENDSTEREO; (GUID optional)
	// groups :          1: name
	//                   2: guid
	private static final Pattern STEREOTYPE_GUID_PATTERN = Pattern.compile(
			"@STEREO;Name=(.+?);(?:GUID=(\\{........\\-....\\-....\\-....\\-............\\});)?@ENDSTEREO;");

	/**
	 * Stereotype is stored in <i>t_object.xref</i> columns.
	 * 
	 * @param description
	 *            to analyzed
	 * @return pair with stereotype name and stereotype guid
	 */
	public static Map.Entry<String, String> extractStereotypeWithGuid(String description) {
		if (!EAFactoryHelper.nullOrEmpty(description)) {
			Matcher guidMatcher = STEREOTYPE_GUID_PATTERN.matcher(description);
			if (guidMatcher.matches()) {
				String stereotypeName = guidMatcher.group(1);
				// Null when the optional GUID part is absent.
				String stereotypeGuid = guidMatcher.group(2);

				return new AbstractMap.SimpleImmutableEntry<>(stereotypeName, stereotypeGuid);
			}
		}

		return null;
	}

	// pattern matching @STEREO;Name=NAME_VAR;[...]@ENDSTEREO;
	// groups :          1: full content
	private static final Pattern STEREOTYPES_PATTERN = Pattern
			.compile("(@STEREO;.+?@ENDSTEREO;)");

	/**
	 * 
	 * @param input
	 *            notes field, feature field, notes field of the data types, ...
	 * @return a new list with all found entries within the notes field or an empty
	 *         list
	 */
	public static List<String> extractStereotypeEntries(String input) {

		// Mutable even for empty input, so callers may add to it.
		List<String> result = new ArrayList<>(2);
		if (EAFactoryHelper.nullOrEmpty(input)) {
			return result;
		}

		Matcher matcher = STEREOTYPES_PATTERN.matcher(input);
		while (matcher.find()) {
			result.add(matcher.group());
		}
		return result;
	}

	/**
	 * 
	 * @param pattern
	 *            pattern whose first group holds the number
	 * @param string
	 *            <b>must</b> be a {@link CharSequence}, other values lead to null
	 * @return the decoded first group or null
	 */
	private static Integer matchInteger(Pattern pattern, Object string) {
		if (string != null && string instanceof CharSequence) {
			Matcher matcher = pattern.matcher((CharSequence) string);
			// The groupCount check protects against a pattern without a group.
			if (matcher.find() && matcher.groupCount() >= 1) {
				String group = matcher.group(1);
				try {
					return Integer.decode(group);
				}
				catch (NumberFormatException e) {
					// A failed decode is only printed, and null is returned.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Sample eg: <code>Derived=1;LFSP=EAStyle20140215203003;LFEP=EAStyle20140215203003;PPP=1;</code>
	 * 
	 * @param styleEx
	 *            text
	 * @return map of keys to an array with one value, or two values for a range
	 *         <code>a..b</code>
	 */
	public static Map<String, String[]> extractMessageConstraintsFromStyle(String styleEx) {

		if (EAFactoryHelper.nullOrEmpty(styleEx))
			return Collections.emptyMap();

		// 1st step: split 'properties'
		String[] segments = styleEx.split(";");

		// 2nd step: extract property 'name / value' pair, optional also a range...
		Map<String, String[]> result = new HashMap<String, String[]>(segments.length);

		for (String entry : segments) {
			if (entry.isEmpty())
				continue;

			int pos = entry.indexOf("=");
			// Entries without '=' or with an empty key are ignored. Only the first '=' splits, so
			// "Op==" gives key "Op" and value "=".
			if (pos > 0) {
				String key = entry.substring(0, pos);
				String value = entry.substring(pos + 1);

				// The first ".." splits: "1..5" gives ["1","5"], and "..5" gives ["","5"]. For a
				// repeated key, the last entry wins.
				int rangeIndex = value.indexOf("..");
				if (rangeIndex >= 0) {
					String value1 = value.substring(0, rangeIndex);
					String value2 = value.substring(rangeIndex + 2);
					result.put(key, new String[] { value1, value2 });
				} else {
					result.put(key, new String[] { value });
				}
			}
		}
		return result;
	}

	/**
	 * Accepts negative ids and any idref index. Ids keep their order of appearance.
	 */
	private static final Pattern CONNECTOR_IDREF_PATTERN = Pattern.compile("idref\\d+=(\\-?\\d+);");

	/**
	 * Sample format: idref0=1988;idref1=1987;
	 *
	 * @param idsString the ID string
	 * @return the extracted ids if any
	 */
	public static List<Integer> extractConnectorIds(String idsString) {
		List<Integer> ids = new LinkedList<>();
		if (EAFactoryHelper.nullOrEmpty(idsString)) {
			return ids;
		}

		Matcher matcher = CONNECTOR_IDREF_PATTERN.matcher(idsString);
		while (matcher.find()) {
			// A number outside the int range throws NumberFormatException to the caller.
			ids.add(Integer.parseInt(matcher.group(1)));
		}
		return ids;
	}

	// Defined Run State = @VAR;Variable=varName;Value=varValue;Note=varNote;Op=varOp;@ENDVAR;
	private final static Pattern RUN_STATE_PATTERN = Pattern
			.compile("@VAR;Variable=(.+?);Value=(.*?);(?:Note=(.*?);)?Op=([^;]+);@ENDVAR;", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * @param runStates
	 *            eg <code>@VAR;Variable=ProcReadOn;Value=1;Op==;@ENDVAR;</code>
	 * @return a map with the variable name as <i>key</i>, and value, note and
	 *         operation as <i>array value</i>. The tokens have the
	 *         index 0 value, index 1 note, index: 2 operation.
	 */
	public static Map<String, String[]> extractSlots(String runStates) {
		if (EAFactoryHelper.nullOrEmpty(runStates)) {
			return Collections.emptyMap();
		}

		Map<String, String[]> slots = new LinkedHashMap<>();
		Matcher matcher = RUN_STATE_PATTERN.matcher(runStates);
		while (matcher.find()) {
			boolean withNote = matcher.groupCount() == 4;

			String variable = matcher.group(1);
			String value = matcher.group(2);
			// group(3) is null when the optional Note part is absent.
			String note = withNote ? matcher.group(3) : null;
			String op = matcher.group(withNote ? 4 : 3);

			// A repeated variable keeps its first position and takes the later values.
			slots.put(variable, new String[] { value, note, op });
		}
		return slots;
	}

    private static final Pattern TAGGED_VALUE_STRUCTURE_PATTERN =
        Pattern.compile("<tagStructure>.*<property name=\"ea_note\">(.+)</property>.*</tagStructure>", Pattern.MULTILINE | Pattern.DOTALL);

    /**
	 * Unwraps t_attributetag, t_connectortag, ... <b>notes</b> from the fixed
	 * structure they have. <br>
	 * Following s structures are removed:
	 * 
	 * <pre>
	 * &lt;tagStructure&gt;
	 *     &lt;property name="ea_note"&gt;start &lt;&gt;   &gt;:&lt;:      :end &lt;/property&gt;
	 * &lt;/tagStructure&gt;
	 * </pre>
	 * 
	 * @param notes
	 *            the raw notes containing the structures
	 * @return notes with removed structure, the raw notes itself if no fixed
	 *         structure is found, or null if the structure has no note property
	 */
	public static String extractTaggedValueNotes(String notes) {
		if (EAFactoryHelper.nullOrEmpty(notes)) {
			return notes;
		}

		String trimmedNotes = notes.trim();
		// Text that is not wrapped is returned as given, untrimmed.
		if (!trimmedNotes.startsWith("<tagStructure>") ||
		         !trimmedNotes.endsWith("</tagStructure>"))
		{
		    return notes;
		}

		Matcher matcher = TAGGED_VALUE_STRUCTURE_PATTERN.matcher(trimmedNotes);
		if (matcher.matches())
		{
		    String extracted = matcher.group(1);
		    // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Other entities
		    // stay as they are.
		    String extractedUnescaped = extracted
		                    .replaceAll("&gt;", ">")
		                    .replaceAll("&lt;", "<")
		                    .replaceAll("&amp;", "&");
		    return extractedUnescaped;
		} else
		{
		    // null, unlike the unchanged return above, signals a structure without a usable note.
		    return null;
		}

	}
 	private static final Pattern EVENT_GUID_AND_NAME = Pattern.compile("(RefGUID|RefName)=([^;]*);",Pattern.CASE_INSENSITIVE);

	/**
	 * Extract GUID and name of an event contained in a trigger of an event call
	 * @param description with inlined GUID and name such as the StyleEx field
	 * @return {@code Map.Entry<GUID, name>}
	 */
	public static Map.Entry<String, String> extractEvent(String description) {
		if(EAFactoryHelper.nullOrEmpty(description)) return null;

		Matcher matcher = EVENT_GUID_AND_NAME.matcher(description);
		// A missing part stays "" in the returned entry, and a later occurrence overwrites an
		// earlier one.
		String guid = "";
		String name = "";
		while (matcher.find()) {
			String key = matcher.group(1);
			if("RefName".equalsIgnoreCase(key)) {
				name = matcher.group(2);
			} else if("RefGUID".equalsIgnoreCase(key)) {
				guid = matcher.group(2);
			}
		}

		// An entry is returned if either the GUID or the name is non-empty.
		if(!(EAFactoryHelper.nullOrEmpty(name) && EAFactoryHelper.nullOrEmpty(guid)))
			return new AbstractMap.SimpleImmutableEntry<>(guid,name);

		return null;
	}

}
