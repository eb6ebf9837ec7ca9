package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

interface IUMLProfileConverterConstants {
	
	
	
	/**
	 * A basic XPath to the root element
	 */
	String ROOT = "/MDG.Technology";

	/**
	 * A default slash separator for XML paths
	 */
	String SLASH = "/";
	
	/**
	 * Basic XPath to to refer the current context node
	 */
	String DOT_SLASH = "./";

	/**
	 * A XPath prefix for attributes 
	 */
	String SLASH_AT = "/@";

	/**
	 * The file extension of XML UML profiles from EA
	 */
	String XML_PROFILE_EXTENSION = "xml";

	/**
	 * The basic XPath string to get to the untouched UMLProfile node of a profile specification from EA
	 */
	public static final String[] XPathsToUMLProfiles = { ROOT + SLASH + XML_TAGS.umlprofiles.literal + SLASH
			+ XML_TAGS.umlprofile.literal, SLASH + XML_TAGS.umlprofile.literal };
	
	/**
	 * A XPath (in the context of UMLProfile nodes), which points to the stereotype elements
	 */
	String XPathToStereotypes = DOT_SLASH + XML_TAGS.content.literal + SLASH + XML_TAGS.stereotypes.literal + SLASH + XML_TAGS.stereotype.literal;
	
	
	/**
	 * A XPath which points to the name of the UML model
	 */
	String XPathToGetModelName = ROOT + SLASH + XML_TAGS.documentation.literal + SLASH_AT + XML_ATTR.name.literal;

	/**
	 * A XPath (in the context of UMLProfile nodes), which points to the name of the UML profile
	 */
	String XPathToGetProfileName = DOT_SLASH + XML_TAGS.documentation.literal + SLASH_AT + XML_ATTR.name.literal;

	/**
	 * A XPath (in the context of UMLProfile nodes), which points to the tagged value type elements
	 */
	String XPathToTaggedValueTypes = DOT_SLASH + XML_TAGS.content.literal + SLASH + XML_TAGS.taggedvaluetypes.literal + SLASH + XML_TAGS.taggedvaluetype.literal;
	
	
	/**
	 * A XPath (in the context of Stereotypes nodes), which points to apply element
	 */
	String XPathToApplyRelativeFromStereotype = DOT_SLASH + XML_TAGS.appliesto.literal + SLASH + XML_TAGS.apply.literal;
	
	/**
	 * A XPath (in the context of Apply nodes), which points to property element
	 */
	String XPathToPropertyRelativeFromApply = DOT_SLASH + XML_TAGS.property.literal;

	/**
	 * A XPath (in the context of Stereotypes nodes), which points to tag element
	 */
	String XPathToTagRelativeFromStereotype = DOT_SLASH + XML_TAGS.taggedvalues.literal + SLASH + XML_TAGS.tag.literal;

	// @formatter:off
	
	/**
	 * A pattern to select (and extract) the documentation of the UML profile. The pattern is specified without line breaks.
	 * <code> <UMLProfile[^>]*>\\s*<Documentation\\s+([^>]+)/></code>
	 */
	public static final Pattern XML_PROFILE_DOCUMENTATION_PATTERN = Pattern.compile(""
				+ "<" + XML_TAGS.umlprofile.literal + "[^>]*>\\s*"
				+ "<" + XML_TAGS.documentation.literal +"\\s+([^>]+)/>",
			Pattern.DOTALL | Pattern.MULTILINE);
	
	
	/**
	 * A pattern to select (and extract) the documentation of the UML model. The pattern is specified without line breaks.
	 * <code> <MDG.Technology[^>]*>\\s*<Documentation\\s+([^>]+)/></code>
	 */
	public static final Pattern XML_MDG_TECHNOLOGY_DOCUMENTATION_PATTERN = Pattern.compile(""
				+ "<" + XML_TAGS.mdgtechnology.literal + "[^>]*>\\s*"
				+ "<" + XML_TAGS.documentation.literal +"\\s+([^>]+)/>",
			Pattern.DOTALL | Pattern.MULTILINE);
			
	/**
	 * A pattern to select (and extract) the value of a name attribute. The pattern is specified without line breaks.
	 * <code> name\\s*=\\s*"([^"]+)"</code>
	 */
	public static final Pattern XML_PROFILE_NAME_PATTERN = Pattern.compile(""
				+ XML_ATTR.name.literal + "\\s*=\\s*"
				+ "\"([^\"]+)\"",
			Pattern.DOTALL | Pattern.MULTILINE);
	
	
	
		
	/**
	 * A pattern to select Metatype, BaseStereotype, Stereotypes or Values assignments of tagged value attributes.
	 * <code>(Metatype|BaseStereotype|Stereotypes|Values)\\s*=\\s*([a-zA-Z0-9_,]+)</code>
	 */
	public static final Pattern NESTED_ASSIGNMENT_PATTERN = Pattern.compile(""
				+ "(Metatype|BaseStereotype|Stereotypes|Values)\\s*=\\s*"
				+ "([a-zA-Z0-9_,]+)");
	
	/**
	 * A pattern to select tagged value type definitions in the attribute XML_ATTR.metatype tag.
	 * <code>Type=RefGUID(?:List)?;(NESTED_ASSIGNMENT_PATTERN;)+</code>
	 */
	public static final Pattern TAGGED_VALUE_TYPE_PATTERN = Pattern.compile(""
				+ "Type=RefGUID(?:List)?;("+NESTED_ASSIGNMENT_PATTERN.pattern()+";)+");
	
	// @formatter:on
	
	/**	A properties, which reference ModelElements inside of EA, but were not properly mapped to UML
	 */
	public static final Map<String, String> MISSING_APPLIED_TO_KNOWN_ONES = Collections.unmodifiableMap(MapUtils.of(
			"note", "Comment",
			"attribute", "Property",
			"part", "Property",
			"object", "InstanceSpecification",
			"<all>", "Element",
			"actionpin", "Pin",
			"activityparameter", "Parameter",
			"requirement", "Class",
			"composition", "Association",
			"aggregation", "Association",
			"associationend", "Property",
			"realisation", "Realization"
			));


	/** A values which does not properly map to UML */
	public static final Map<String, String> ENUMTYPE_MAP = Collections.unmodifiableMap(MapUtils.of(
			"featuredirection", "FeatureDirection",
			"visibility", "VisibilityKind",
			"direction", "FlowDirection",
			"risk", "RiskKind",
			"verifyMethod", "VerificationMethodKind",
			"Verdict", "VerdictKind"
			));

	/**	values which do not properly map to UML */
	public static final Map<Pattern, String> LITERAL_REGEX_RELPACEMENT = Collections.unmodifiableMap(MapUtils.of(
			Pattern.compile("<(\\w+)>"), "lt_$1_gt",
			Pattern.compile("([^-]+)-([^-]+)-([^-]+)"), "$1_$2_$3",
			Pattern.compile("([^-]+)-([^-]+)"), "$1_$2",
			Pattern.compile("(\\w+) (\\w+)"), "$1_$2",
			Pattern.compile("N/A"), "NotAssigned",
			Pattern.compile("(\\w+)\\s+(\\w+)\\((\\w+)\\)"), "$1_$2_lbr_$3_rbr"
			));

	/**
	 * Metatype keyword to UML metatype
	 */
	public static final Map<String, String> METATYPE_MAP = Collections.unmodifiableMap(MapUtils.of(
			"concern", "Comment",
			"concernList", "Comment",
			"Object", "Element",
			"text", "LiteralString",
			"Classifier:rate", "InstanceSpecification",
			"itemProperty", "Property",
			"RefGUIDList", "Element",
			"boolean", "Boolean",
			"string", "String",
			"float", "Real",
			"double", "Real",
			"integer", "Integer",
			"int", "Integer",
			"short", "Integer",
			"long", "Integer",
			"char", "Integer",
			"byte", "Integer"
			));
		
	/**
	 * values which do not properly map to UML
	 */
	public static final Map<String, String> UML_TYPE_MAP = Collections.unmodifiableMap(MapUtils.of(
			"boolean", "Boolean",
			"string", "String",
			"float", "Real",
			"double", "Real",
			"integer", "Integer",
			"int", "Integer",
			"short", "Integer",
			"long", "Integer",
			"char", "Integer",
			"byte", "Integer"
			));
		



	
	/**
	 * The attributes used in the XML file
	 */
	enum XML_ATTR {
		/**
		 * The literal is plural, and DOM attribute lookup matches it exactly and case-sensitively.
		 */
		baseStereotype("baseStereotypes"),
		/**
		 * The trailing underscore exists only because default is a Java keyword; the XML attribute
		 * itself has no underscore.
		 */
		default_("default"),
		description("description"),
		generalizes("generalizes"),
		isabstract("isAbstract"),
		metatype("metatype"),
		name("name"),
		notes("notes"),
		property("property"),
		strictness("strictness"),
		type("type"),
		unit("unit"),
		value("value"),
		values("values");

		/**
		 * This is the exact spelling in the XML. Constant names differ in case (isabstract vs.
		 * "isAbstract"), so lookups must use literal, never name().
		 */
		final String literal;

		private XML_ATTR(String _literal) {
			this.literal = _literal;
		}
	}

	/**
	 * The element tags used in the XML file
	 */
	enum XML_TAGS {
		/**
		 * XPath element names are case-sensitive, so each literal must match the EA export
		 * character for character.
		 */
		apply("Apply"),
		appliesto("AppliesTo"),
		documentation("Documentation"),
		/**
		 * This has the same literal as umlprofile; the paths and patterns above are built from
		 * umlprofile.
		 */
		profile("UMLProfile"),
		content("Content"),
		property("Property"),
		stereotypes("Stereotypes"),
		stereotype("Stereotype"),
		tag("Tag"),
		taggedvalue("TaggedValue"),
		taggedvalues("TaggedValues"),
		taggedvaluetypes("TaggedValueTypes"),
		taggedvaluetype("TaggedValueType"),
		umlprofile("UMLProfile"),
		umlprofiles("UMLProfiles"),
		/**
		 * The dot is part of the element name in XPath.
		 */
		mdgtechnology("MDG.Technology");

		final String literal;

		private XML_TAGS(String _literal) {
			this.literal = _literal;
		}
	}
	
}
