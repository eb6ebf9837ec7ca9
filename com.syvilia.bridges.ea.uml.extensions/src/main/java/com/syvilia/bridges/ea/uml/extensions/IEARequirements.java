/*
 * Declares shared string constants for requirements: one URI prefix and lowercase keys for each
 * requirement attribute, such as name, text, status and priority.
 */
package com.syvilia.bridges.ea.uml.extensions;

/**
 * Enumeration of requirements extensions.
 * 
 */
public interface IEARequirements {

	/**
	 * Unlike the keys below, this value is a full URI string.
	 */
	public static final String REQUIREMENT_PREFIX = "http://com.syvilia.bridges.ea.uml/requirement";
	public static final String REQUIREMENT_NAME = "name";
	public static final String REQUIREMENT_TEXT = "text";
	public static final String REQUIREMENT_TYPE = "type";
	public static final String REQUIREMENT_STATUS = "status";
	public static final String REQUIREMENT_STABILITY = "stability";
	public static final String REQUIREMENT_DIFFICULTY = "difficulty";
	public static final String REQUIREMENT_PRIORITY = "priority";
	/**
	 * This is the only key that contains a space.
	 */
	public static final String REQUIREMENT_LAST_UPDATE = "last update";
	public static final String REQUIREMENT_KEYWORDS = "keywords";
	public static final String REQUIREMENT_INTERNAL = "internal";

}
