/*
 * Shared vocabulary for reading Enterprise Architect MDG Technology XML profiles and relating them
 * to Eclipse UML. XPath expressions and regular expressions are built from the element and
 * attribute names in the two nested enums, so a changed literal there changes every query that
 * uses it. The string and pattern maps translate EA metaclass, enumeration, literal and primitive
 * type names into UML names. Every map is wrapped with Collections.unmodifiableMap, so callers get
 * a read-only view.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.utils.MapUtils;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Constants relevant for both, {@link UMLProfileConverter} and {@link UMLProfileComparator}.
 */
interface IUMLProfileConverterConstants {
    String ROOT = "/MDG.Technology";
    String SLASH = "/";
    String DOT_SLASH = "./";
    String SLASH_AT = "/@";

    String XML_PROFILE_EXTENSION = "xml";

    /**
     * The first path finds profiles nested in an MDG Technology file. The second finds a document
     * whose root element is itself UMLProfile.
     */
    String[] XPathsToUMLProfiles ={
            ROOT+SLASH+ XML_TAGS.umlprofiles.literal +SLASH+XML_TAGS.umlprofile.literal,
            SLASH+ XML_TAGS.umlprofile.literal};
    String XPathToStereotypes = DOT_SLASH + XML_TAGS.content.literal +SLASH+ XML_TAGS.stereotypes.literal +SLASH+ XML_TAGS.stereotype.literal;
    String XPathToGetModelName = ROOT+ SLASH + XML_TAGS.documentation.literal + SLASH_AT + XML_ATTR.name.literal;
    String XPathToGetProfileName = DOT_SLASH + XML_TAGS.documentation.literal + SLASH_AT + XML_ATTR.name.literal;
    String XPathToTaggedValueTypes = DOT_SLASH + XML_TAGS.content.literal +SLASH+ XML_TAGS.taggedvaluetypes.literal +SLASH+ XML_TAGS.taggedvaluetype.literal;
    String XPathToApplyRelativeFromStereotype = DOT_SLASH + XML_TAGS.appliesto.literal +SLASH+ XML_TAGS.apply.literal;
    String XPathToPropertyRelativeFromApply = DOT_SLASH + XML_TAGS.property.literal;
    String XPathToTagRelativeFromStereotype = DOT_SLASH + XML_TAGS.taggedvalues.literal +SLASH+ XML_TAGS.tag.literal;
    
    /** Matches: <code>&lt;UMLProfile [Attribute="xyz"]&gt;\s*&lt;Documentation Attribute1="." Attribute2="." [Attribute="xyz"]/&gt;</code>*/
    Pattern XML_PROFILE_DOCUMENTATION_PATTERN = Pattern.compile("<"+ XML_TAGS.umlprofile.literal +"[^>]*>\\s*<"+ XML_TAGS.documentation.literal +"\\s+([^>]+)/>", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Same shape as the profile pattern, but anchored on the MDG.Technology opening tag. Group 1
     * captures the attribute text of the first self-closing Documentation element that follows it.
     */
    Pattern XML_MDG_TECHNOLOGY_DOCUMENTATION_PATTERN = Pattern.compile("<"+ XML_TAGS.mdgtechnology.literal +"[^>]*>\\s*<"+ XML_TAGS.documentation.literal +"\\s+([^>]+)/>", Pattern.DOTALL | Pattern.MULTILINE);
    /** Matches: <code>name="xyz"</code>*/
    Pattern XML_PROFILE_NAME_PATTERN = Pattern.compile(XML_ATTR.name.literal+"\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Group 1 is one of the four keys and group 2 is its value. Example: "Stereotypes=Block,Part"
     * gives "Stereotypes" and "Block,Part".
     */
    Pattern NESTED_ASSIGNMENT_PATTERN = Pattern.compile("(Metatype|BaseStereotype|Stereotypes|Values)\\s*=\\s*([a-zA-Z0-9_,]+)");
    /**
     * Each assignment must end in ";". Example: "Type=RefGUIDList;Metatype=Class;Values=a,b;"
     * matches. Because the outer group repeats, a capturing group keeps only its last repetition.
     */
    Pattern TAGGED_VALUE_TYPE_PATTERN = Pattern.compile("Type=RefGUID(?:List)?;(" + NESTED_ASSIGNMENT_PATTERN.pattern() + ";)+");
    
    /** The following constants translate EA vocabulary issues to the Eclipse meta-model. */
    Map<String,String> MISSING_APPLIED_TO_KNOWN_ONES = Collections.unmodifiableMap( 
        MapUtils.of (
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

    /**
     * Maps EA enumeration tag types to UML enumeration type names. Keys are compared
     * case-sensitively, so "verifyMethod" and "Verdict" must be looked up exactly as spelled.
     */
    Map<String,String> ENUMTYPE_MAP = Collections.unmodifiableMap( 
    MapUtils.of (
        "featuredirection", "FeatureDirection",
        "visibility", "VisibilityKind",
        "direction", "FlowDirection",
        "risk", "RiskKind",
        "verifyMethod", "VerificationMethodKind",
        "Verdict", "VerdictKind"
    ));

    Map<Pattern, String> LITERAL_REGEX_RELPACEMENT = Collections.unmodifiableMap( 
            MapUtils.of (
            Pattern.compile("<(\\w+)>"), "lt_$1_gt",
            Pattern.compile("([^-]+)-([^-]+)-([^-]+)"), "$1_$2_$3",
            Pattern.compile("([^-]+)-([^-]+)"), "$1_$2",
            Pattern.compile("(\\w+) (\\w+)"), "$1_$2",
            Pattern.compile("N/A"), "NotAssigned",
            Pattern.compile("(\\w+)\\s+(\\w+)\\((\\w+)\\)"), "$1_$2_lbr_$3_rbr"
    ));

    /**
     * Maps EA tagged-value metatypes either to UML metaclasses, such as "RefGUIDList" to Element,
     * or to UML primitive types. Every integral type, including char and byte, becomes Integer,
     * and both float and double become Real.
     */
    Map<String, String> METATYPE_MAP = Collections.unmodifiableMap(MapUtils.of(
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
     * The same primitive entries as METATYPE_MAP, without the metaclass entries.
     */
    Map<String,String> UML_TYPE_MAP = Collections.unmodifiableMap( 
            MapUtils.of (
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
     * Each constant's literal is the element name exactly as it is written in EA XML; the constant
     * name is only the lower-case key.
     */
    enum XML_TAGS {
        apply("Apply"),
        appliesto("AppliesTo"),
        documentation("Documentation"),
        /**
         * Shares the literal "UMLProfile" with umlprofile, so either constant yields the same
         * query text.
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
        umlprofile("UMLProfile"), // can appear alone or nested within UMLProfiles
        umlprofiles("UMLProfiles"),
        mdgtechnology("MDG.Technology");

        /**
         * This text, not the constant name, is spliced into the XPaths and patterns above.
         */
        final String literal;

        XML_TAGS(String theLiteral) {
            literal = theLiteral;
        }
    }

    enum XML_ATTR {
        /**
         * The literal is plural "baseStereotypes", unlike the constant name.
         */
        baseStereotype("baseStereotypes"),
        /**
         * The trailing underscore is needed because default is a Java keyword; the literal is
         * still "default".
         */
        default_("default"),
        description("description"),
        generalizes("generalizes"), // for "stereotypes" this attribute may be "generalizes" instead of "baseStereotypes"
        isabstract("isAbstract"),
        metatype("metatype"),   // for "taggedvaluetype"
        name("name"),
        notes("notes"),
        property("property"),
        strictness("strictness"),
        type("type"),
        unit("unit"),
        value("value"),
        values("values");

        final String literal;

        XML_ATTR(String theLiteral) {
            literal = theLiteral;
        }
    }

}
