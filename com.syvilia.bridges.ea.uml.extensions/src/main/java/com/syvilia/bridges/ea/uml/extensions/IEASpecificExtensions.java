package com.syvilia.bridges.ea.uml.extensions;

import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enumeration of model extensions used to store or access EA-specific model
 * values or properties, together with the labels and preference keys of the
 * defined sets of EA-specific properties.
 * 
 */
public interface IEASpecificExtensions {

	/**
	 * The source attribute of generated UML 2 annotations for the EA-specific
	 * properties, constants, preferences and labels
	 */
	public static final String EA_SPECIFICS_SOURCE = "http://com.syvilia.bridges.ea.uml/EA-specifics";

	/**
	 * The category of this set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_CATEGORY = "Annotations for EA-specific properties";

	/**
	 * The name of the node in the preferences tree where all EA-specific
	 * preferences are saved.
	 */
	public static final String EA_SPECIFICS_PREFERENCES_NODE = IEAUMLPreferencesConstants.EA_UML_PREFERENCES_NODE;
	/**
	 * The alternative name to be shown for the classifier in EA instead of the
	 * name given in the UML model.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_ALIAS = "Alias";
	/**
	 * Values are assumed to be one of
	 * {@link #EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_COMPLEXITY = "Complexity";
	/**
	 * The keywords for the classifier that help EA identifying similar items in
	 * the current document.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_KEYWORDS = "Keywords";
	/**
	 * The alternative name to be shown for the phase of the classifier's
	 * development.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_PHASE = "Phase";
	/**
	 * Whether or not the classifier is a root element of a model and to be
	 * published in the current EA repository or not. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_ROOT = "Root";
	/**
	 * The alternative status to be shown for the classifer instead of the
	 * status given in the UML model. Values are assumed to be one of
	 * {@link #EA_SPECIFICS_CLASSIFIER_STATUS_VALUES}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS = "Status";
	/**
	 * The alternative version of the classifier to be shown for the version
	 * numbers of the classifiers version instead of the one given in the UML
	 * model.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_VERSION = "Version";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_LABEL = "Classifiers: " + EA_SPECIFICS_CLASSIFIER_ALIAS + ", "
			+ EA_SPECIFICS_CLASSIFIER_COMPLEXITY + ", " + EA_SPECIFICS_CLASSIFIER_KEYWORDS + ", "
			+ EA_SPECIFICS_CLASSIFIER_PHASE + ", " + EA_SPECIFICS_CLASSIFIER_ROOT + ", "
			+ EA_SPECIFICS_CLASSIFIER_STATUS + ", " + EA_SPECIFICS_CLASSIFIER_VERSION;
	/**
	 * The preferences key for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_CLASSIFIER_LABEL);

	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS_PROPOSED = "Proposed";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS_APPROVED = "Approved";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS_MANDATORY = "Mandatory";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS_VALIDATED = "Validated";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_STATUS_IMPLEMENTED = "Implemented";
	/**
	 * All defined values of the {@value #EA_SPECIFICS_CLASSIFIER_STATUS}.
	 */
	public static final Set<String> EA_SPECIFICS_CLASSIFIER_STATUS_VALUES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(EA_SPECIFICS_CLASSIFIER_STATUS_APPROVED,
			EA_SPECIFICS_CLASSIFIER_STATUS_IMPLEMENTED, EA_SPECIFICS_CLASSIFIER_STATUS_MANDATORY,
			EA_SPECIFICS_CLASSIFIER_STATUS_PROPOSED, EA_SPECIFICS_CLASSIFIER_STATUS_VALIDATED)));
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_COMPLEXITY}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_COMPLEXITY_DIFFICULT = "Difficult";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_COMPLEXITY}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_COMPLEXITY_MEDIUM = "Medium";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CLASSIFIER_COMPLEXITY}.
	 */
	public static final String EA_SPECIFICS_CLASSIFIER_COMPLEXITY_EASY = "Easy";
	/**
	 * All defined values of the {@value #EA_SPECIFICS_CLASSIFIER_COMPLEXITY}.
	 */
	public static final Set<String> EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(EA_SPECIFICS_CLASSIFIER_COMPLEXITY_DIFFICULT,
			EA_SPECIFICS_CLASSIFIER_COMPLEXITY_MEDIUM, EA_SPECIFICS_CLASSIFIER_COMPLEXITY_EASY)));

	/**
	 * The alternative name to be shown for the property instead of the name
	 * given in the UML model.
	 */
	public static final String EA_SPECIFICS_PROPERTY_ALIAS = "Alias";
	/**
	 * Whether or not the property is transient or not. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_PROPERTY_TRANSIENT = "Transient";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_PROPERTY_LABEL = "Properties: " + EA_SPECIFICS_PROPERTY_ALIAS
			+ " (Attribute), Role (Port/Part), " + EA_SPECIFICS_PROPERTY_TRANSIENT;
	/**
	 * This key is computed by calling the converter during interface initialisation. Unlike the
	 * labels it is not a compile-time constant, so reading it causes IEAUMLPreferencesConstants to
	 * be loaded. The label embeds the Alias and Transient tag strings plus the fixed text
	 * "(Attribute), Role (Port/Part)". Changing any of these changes the key, and preferences
	 * saved under the old key are not found under the new one.
	 */
	public static final String EA_SPECIFICS_PROPERTY_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_PROPERTY_LABEL);

	/**
	 * The alternative name to be shown for the operation instead of the name
	 * given in the UML model.
	 */
	public static final String EA_SPECIFICS_OPERATION_ALIAS = "Alias";
	/**
	 * Whether or not the operation is constant or not. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_OPERATION_CONST = "Const";
	/**
	 * Whether or not the operation is native or not. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_OPERATION_NATIVE = "Native";
	/**
	 * Whether or not the operation is pure or not. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_OPERATION_PURE = "Pure";
	/**
	 * Whether or not the operation returns an array. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_OPERATION_RETURN_ARRAY = "ReturnArray";
	/**
	 * Whether or not the operation must be synchronized. Must be either "true"
	 * or "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_OPERATION_SYNCHRONIZED = "Synchronized";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_OPERATION_LABEL = "Operations: " + EA_SPECIFICS_OPERATION_ALIAS + ", "
			+ EA_SPECIFICS_OPERATION_CONST + ", " + EA_SPECIFICS_OPERATION_PURE + ", "
			+ "Return Array" + ", " + EA_SPECIFICS_OPERATION_SYNCHRONIZED;
	/**
	 * The label reads "Operations: Alias, Const, Pure, Return Array, Synchronized". "Return Array"
	 * is spelled out with a space instead of using the ReturnArray tag. Renaming that tag
	 * therefore leaves this key unchanged, while renaming the Alias, Const, Pure or Synchronized
	 * tag changes it.
	 */
	public static final String EA_SPECIFICS_OPERATION_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_OPERATION_LABEL);

	/**
	 * The alternative name to be shown for the parameter instead of the name
	 * given in the UML model.
	 */
	public static final String EA_SPECIFICS_PARAMETER_ALIAS = "Alias";
	/**
	 * Whether or not the parameter's value is fixed. Must be either "true" or
	 * "false" and no other strings.
	 */
	public static final String EA_SPECIFICS_PARAMETER_FIXED_VALUE = "Fixed Value";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_PARAMETER_LABEL = "Parameters: " + EA_SPECIFICS_PARAMETER_ALIAS + ", "
			+ EA_SPECIFICS_PARAMETER_FIXED_VALUE;
	/**
	 * This key is converted from the label "Parameters: Alias, Fixed Value". Renaming either
	 * parameter tag changes the label and therefore the key.
	 */
	public static final String EA_SPECIFICS_PARAMETER_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_PARAMETER_LABEL);

	/**
	 * The alternative name to be shown for the connector instead of the name
	 * given in the UML model.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_ALIAS = "Alias";
	/**
	 * The values for the directions are assumed to be one of
	 * {@link #EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES}.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_DIRECTION = "Direction";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_LABEL = "Connectors: " + EA_SPECIFICS_CONNECTOR_ALIAS + ", "
			+ EA_SPECIFICS_CONNECTOR_DIRECTION;
	/**
	 * This key is converted from "Connectors: Alias, Direction". The direction values below, like
	 * the status and complexity values, are held in a HashSet behind an unmodifiable view.
	 * Iteration order is unspecified, and add or remove throws UnsupportedOperationException.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_CONNECTOR_LABEL);

	/**
	 * A possible value of the {@value #EA_SPECIFICS_CONNECTOR_DIRECTION}.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_DIRECTION_SRC_DEST = "Source -> Destination";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CONNECTOR_DIRECTION}.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_DIRECTION_DEST_SRC = "Destination -> Source";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CONNECTOR_DIRECTION}.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_DIRECTION_BI = "Bi-Directional";
	/**
	 * A possible value of the {@value #EA_SPECIFICS_CONNECTOR_DIRECTION}.
	 */
	public static final String EA_SPECIFICS_CONNECTOR_DIRECTION_UNSPECIFIED = "Unspecified";
	/**
	 * All defined values of the {@value #EA_SPECIFICS_CONNECTOR_DIRECTION}.
	 */
	public static final Set<String> EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(EA_SPECIFICS_CONNECTOR_DIRECTION_SRC_DEST,
			EA_SPECIFICS_CONNECTOR_DIRECTION_DEST_SRC, EA_SPECIFICS_CONNECTOR_DIRECTION_BI,
			EA_SPECIFICS_CONNECTOR_DIRECTION_UNSPECIFIED)));

	/**
	 * The name of the provided interfaces of a part or a port or a structured
	 * classifier to be exported.
	 */
	public static final String EA_SPECIFICS_EXPOSED_INTERFACES_PROVIDED = "ProvidedInterface";
	/**
	 * The name of the required interfaces of a part or a port or a structured
	 * classifier to be exported.
	 */
	public static final String EA_SPECIFICS_EXPOSED_INTERFACES_REQUIRED = "RequiredInterface";
	/**
	 * The label for this defined set of EA-specific properties.
	 */
	public static final String EA_SPECIFICS_EXPOSED_INTERFACES_LABEL = "Parts, Ports, StructuredClassifiers: Exposed Interfaces";
	/**
	 * This label is a literal that names no tag constant. Renaming ProvidedInterface or
	 * RequiredInterface leaves this key as it is, and only editing the label text changes it.
	 */
	public static final String EA_SPECIFICS_EXPOSED_INTERFACES_PREF_KEY = IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER
			.convert(EA_SPECIFICS_EXPOSED_INTERFACES_LABEL);

}
