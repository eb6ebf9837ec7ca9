package com.syvilia.bridges.ea.uml.extensions;

import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;

/**
 * <p>
 * Provides acces to the {@link IEASpecificExtensions UML model extensions} for
 * EA elements in a UML model.
 * </p>
 * 
 */
@SuppressWarnings("restriction")
public class EASpecifics implements IEASpecificExtensions {

	/**
	 * Every value is kept as a detail entry of the EAnnotation with this source on the element
	 * itself, keyed by the tag constant. Several element kinds share the tag "Alias". They do not
	 * clash because each element carries its own annotation. Changing this source leaves values
	 * written under the old source unread.
	 */
	private static final String SOURCE = EA_SPECIFICS_SOURCE;

	/**
	 * Returns whether the {@link Classifier} is a root classifer of its model
	 * or not.
	 * 
	 * @param classifier
	 *            The element whose root classifier flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the {@link Classifier} is a root classifer of its model
	 *         or not.
	 */
	public static Boolean isClassifierRoot(Classifier classifier) {
		// This getter is tri-state. It returns null when the tag was never set or when its text is
		// neither true nor false. Unboxing the result straight into a boolean then throws
		// NullPointerException.
		return getBooleanValue(classifier, EA_SPECIFICS_CLASSIFIER_ROOT);
	}

	/**
	 * Sets whether the {@link Classifier} is a root classifer of its model or
	 * not.
	 * 
	 * @param classifier
	 *            The element whose root classifier flag is to be set.
	 * @param root
	 *            Whether the classifier is to be a root classifer of its model
	 *            or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierRoot(Classifier classifier, boolean root) {
		// The flag is stored as the text "true" or "false", which getBooleanValue reads back.
		// Because the parameter is primitive, this setter cannot return the flag to the unset
		// (null) state.
		setBooleanValue(classifier, EA_SPECIFICS_CLASSIFIER_ROOT, root);
	}

	/**
	 * Returns the alias of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose alias is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The alias of the given classifier.
	 */
	public static String getClassifierAlias(Classifier classifier) {
		// Null means the tag was never set. After setClassifierAlias(null) this returns ""
		// instead, because the setter stores null as an empty string.
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_ALIAS);
	}

	/**
	 * Sets the alias of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose alias is to be set.
	 * @param alias
	 *            The new alias to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierAlias(Classifier classifier, String alias) {
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_ALIAS, alias);
	}

	/**
	 * Returns the phase of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose phase is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The phase of the given classifier.
	 */
	public static String getClassifierPhase(Classifier classifier) {
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_PHASE);
	}

	/**
	 * Sets the phase of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose phase is to be set.
	 * @param phase
	 *            The new phase to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierPhase(Classifier classifier, String phase) {
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_PHASE, phase);
	}

	/**
	 * Returns the status of the given classifier. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CLASSIFIER_STATUS_VALUES}.
	 * 
	 * @param classifier
	 *            The element whose status is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The status of the given classifier.
	 */
	public static String getClassifierStatus(Classifier classifier) {
		// The text is returned as stored. Nothing checks it against
		// EA_SPECIFICS_CLASSIFIER_STATUS_VALUES.
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_STATUS);
	}

	/**
	 * Sets the status of the given classifier. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CLASSIFIER_STATUS_VALUES}.
	 * 
	 * @param classifier
	 *            The element whose status is to be set.
	 * @param status
	 *            The new status to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierStatus(Classifier classifier, String status) {
		// Neither this setter nor the complexity and direction setters check the value against its
		// set of defined values. Any string is written, including one outside the set.
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_STATUS, status);
	}

	/**
	 * Returns the version of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose version is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The version of the given classifier.
	 */
	public static String getClassifierVersion(Classifier classifier) {
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_VERSION);
	}

	/**
	 * Sets the version of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose version is to be set.
	 * @param version
	 *            The new version to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierVersion(Classifier classifier, String version) {
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_VERSION, version);
	}

	/**
	 * Returns the keywords of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose keywords are to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The keywords of the given classifier.
	 */
	public static String getClassifierKeywords(Classifier classifier) {
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_KEYWORDS);
	}

	/**
	 * Sets the keywords of the given classifier.
	 * 
	 * @param classifier
	 *            The element whose keywords are to be set.
	 * @param keywords
	 *            The new keywords to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierKeywords(Classifier classifier, String keywords) {
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_KEYWORDS, keywords);
	}

	/**
	 * Returns the complexity of the given classifier. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES}.
	 * 
	 * @param classifier
	 *            The element whose complexity is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The complexity of the given classifier.
	 */
	public static String getClassifierComplexity(Classifier classifier) {
		return getStringValue(classifier, EA_SPECIFICS_CLASSIFIER_COMPLEXITY);
	}

	/**
	 * Sets the complexity of the given classifier. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CLASSIFIER_COMPLEXITY_VALUES}.
	 * 
	 * @param classifier
	 *            The element whose complexity is to be set.
	 * @param complexity
	 *            The new complexity to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setClassifierComplexity(Classifier classifier, String complexity) {
		setStringValue(classifier, EA_SPECIFICS_CLASSIFIER_COMPLEXITY, complexity);
	}

	/**
	 * Returns whether the {@link Parameter parameter}'s value is fixed or not.
	 * 
	 * @param parameter
	 *            The element whose fixed value flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the {@link Parameter parameter}'s value is fixed or not.
	 */
	public static Boolean isParameterFixedValue(Parameter parameter) {
		// The tag "Fixed Value" contains a space and is used as the annotation key exactly as
		// written.
		return getBooleanValue(parameter, EA_SPECIFICS_PARAMETER_FIXED_VALUE);
	}

	/**
	 * Sets whether the {@link Parameter parameter}'s value is fixed or not.
	 * 
	 * @param parameter
	 *            The element whose fixed value flag is to be set.
	 * @param fixedValue
	 *            Whether the parameter's value is to be fixed or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setParameterFixedValue(Parameter parameter, boolean fixedValue) {
		setBooleanValue(parameter, EA_SPECIFICS_PARAMETER_FIXED_VALUE, fixedValue);
	}

	/**
	 * Returns the alias of the given parameter.
	 * 
	 * @param parameter
	 *            The element whose alias is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The alias of the given parameter.
	 */
	public static String getParameterAlias(Parameter parameter) {
		return getStringValue(parameter, EA_SPECIFICS_PARAMETER_ALIAS);
	}

	/**
	 * Sets the alias of the given parameter.
	 * 
	 * @param parameter
	 *            The element whose alias is to be set.
	 * @param alias
	 *            The new alias to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setParameterAlias(Parameter parameter, String alias) {
		setStringValue(parameter, EA_SPECIFICS_PARAMETER_ALIAS, alias);
	}

	/**
	 * Returns whether the {@link Property property}'s value is transient or
	 * not.
	 * 
	 * @param property
	 *            The element whose transient flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the {@link Property property}'s value is transient or
	 *         not.
	 */
	public static Boolean isPropertyTransient(Property property) {
		return getBooleanValue(property, EA_SPECIFICS_PROPERTY_TRANSIENT);
	}

	/**
	 * Sets whether the {@link Property property}'s value is transient or not.
	 * 
	 * @param property
	 *            The element whose transient value flag is to be set.
	 * @param _transient
	 *            Whether the property's value is to be transient or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setPropertyTransient(Property property, boolean _transient) {
		setBooleanValue(property, EA_SPECIFICS_PROPERTY_TRANSIENT, _transient);
	}

	/**
	 * Returns the alias of the given property.
	 * 
	 * @param property
	 *            The element whose alias is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The alias of the given property.
	 */
	public static String getPropertyAlias(Property property) {
		return getStringValue(property, EA_SPECIFICS_PROPERTY_ALIAS);
	}

	/**
	 * Sets the alias of the given property.
	 * 
	 * @param property
	 *            The element whose alias is to be set.
	 * @param alias
	 *            The new alias to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setPropertyAlias(Property property, String alias) {
		setStringValue(property, EA_SPECIFICS_PROPERTY_ALIAS, alias);
	}

	/**
	 * Returns whether the operation's {@link Operation operationl} value is
	 * pure virtual or not.
	 * 
	 * @param operation
	 *            The element whose pure flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the operation's {@link Operation operationl} value is
	 *         pure virtual or not.
	 */
	public static Boolean isOperationPure(Operation operation) {
		// Each operation flag lives under its own tag. Pure, const, return-array, synchronized and
		// native are therefore independent, and setting one never changes another.
		return getBooleanValue(operation, EA_SPECIFICS_OPERATION_PURE);
	}

	/**
	 * Sets whether the operation's {@link Operation operationl} value is pure
	 * virtual or not.
	 * 
	 * @param operation
	 *            The element whose pure flag is to be set.
	 * @param pure
	 *            Whether the operation is to be pure virtual or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationPure(Operation operation, boolean pure) {
		setBooleanValue(operation, EA_SPECIFICS_OPERATION_PURE, pure);
	}

	/**
	 * Returns whether the operation's {@link Operation operationl} value is
	 * constant or not.
	 * 
	 * @param operation
	 *            The element whose constant flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the operation's {@link Operation operationl} value is
	 *         constant or not.
	 */
	public static Boolean isOperationConst(Operation operation) {
		return getBooleanValue(operation, EA_SPECIFICS_OPERATION_CONST);
	}

	/**
	 * Sets whether the operation's {@link Operation operationl} value is
	 * constant or not.
	 * 
	 * @param operation
	 *            The element whose constant flag is to be set.
	 * @param _const
	 *            Whether the operation is to be constant or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationConst(Operation operation, boolean _const) {
		setBooleanValue(operation, EA_SPECIFICS_OPERATION_CONST, _const);
	}

	/**
	 * Returns whether the {@link Operation operation} returns an array or not.
	 * 
	 * @param operation
	 *            The element whose return array flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the {@link Operation operation} returns an array or not.
	 */
	public static Boolean isOperationReturnArray(Operation operation) {
		return getBooleanValue(operation, EA_SPECIFICS_OPERATION_RETURN_ARRAY);
	}

	/**
	 * Sets whether the {@link Operation operation} returns an array or not.
	 * 
	 * @param operation
	 *            The element whose return array flag is to be set.
	 * @param returnArray
	 *            Whether the operation returns an array or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationReturnArray(Operation operation, boolean returnArray) {
		setBooleanValue(operation, EA_SPECIFICS_OPERATION_RETURN_ARRAY, returnArray);
	}

	/**
	 * Returns whether the {@link Operation operation} is synchronized or not.
	 * 
	 * @param operation
	 *            The element whose synchronized flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the {@link Operation operation} is synchronized or not.
	 */
	public static Boolean isOperationSynchronized(Operation operation) {
		return getBooleanValue(operation, EA_SPECIFICS_OPERATION_SYNCHRONIZED);
	}

	/**
	 * Sets whether the {@link Operation operation} is synchronized or not.
	 * 
	 * @param operation
	 *            The element whose synchronized flag is to be set.
	 * @param _synchronized
	 *            Whether the operation is synchronized or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationSynchronized(Operation operation, boolean _synchronized) {
		setBooleanValue(operation, EA_SPECIFICS_OPERATION_SYNCHRONIZED, _synchronized);
	}

	/**
	 * Returns whether the operation's {@link Operation operationl} value is
	 * native or not.
	 * 
	 * @param operation
	 *            The element whose native flag is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return Whether the operation's {@link Operation operationl} value is
	 *         native or not.
	 */
	public static Boolean isOperationNative(Operation operation) {
		return getBooleanValue(operation, EA_SPECIFICS_OPERATION_NATIVE);
	}

	/**
	 * Sets whether the operation's {@link Operation operationl} value is native
	 * or not.
	 * 
	 * @param operation
	 *            The element whose native flag is to be set.
	 * @param _native
	 *            Whether the operation is native or not.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationNative(Operation operation, boolean _native) {
		setBooleanValue(operation, EA_SPECIFICS_OPERATION_NATIVE, _native);
	}

	/**
	 * Returns the alias of the given operation.
	 * 
	 * @param operation
	 *            The element whose alias is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The alias of the given operation.
	 */
	public static String getOperationAlias(Operation operation) {
		return getStringValue(operation, EA_SPECIFICS_OPERATION_ALIAS);
	}

	/**
	 * Sets the alias of the given operation.
	 * 
	 * @param operation
	 *            The element whose alias is to be set.
	 * @param alias
	 *            The new alias to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setOperationAlias(Operation operation, String alias) {
		setStringValue(operation, EA_SPECIFICS_OPERATION_ALIAS, alias);
	}

	/**
	 * Returns the direction of the given connector. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES}.
	 * 
	 * @param connector
	 *            The element whose direction is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The direction of the given connector.
	 */
	public static String getConnectorDirection(Connector connector) {
		return getStringValue(connector, EA_SPECIFICS_CONNECTOR_DIRECTION);
	}

	/**
	 * Sets the direction of the given connector. May be one of the values
	 * specified in {@link #EA_SPECIFICS_CONNECTOR_DIRECTION_VALUES}.
	 * 
	 * @param connector
	 *            The connector whose direction is to be set.
	 * @param direction
	 *            The new direction to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setConnectorDirection(Connector connector, String direction) {
		setStringValue(connector, EA_SPECIFICS_CONNECTOR_DIRECTION, direction);
	}

	/**
	 * Returns the alias of the given connector.
	 * 
	 * @param connector
	 *            The element whose alias is to be returned.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 * 
	 * @return The alias of the given connector.
	 */
	public static String getConnectorAlias(Connector connector) {
		return getStringValue(connector, EA_SPECIFICS_CONNECTOR_ALIAS);
	}

	/**
	 * Sets the alias of the given connector.
	 * 
	 * @param connector
	 *            The connector whose alias is to be set.
	 * @param alias
	 *            The new alias to set.
	 * @throws IllegalArgumentException
	 *             if the model element is not a supported EA model element.
	 */
	public static void setConnectorAlias(Connector connector, String alias) {
		setStringValue(connector, EA_SPECIFICS_CONNECTOR_ALIAS, alias);
	}

	private static void setBooleanValue(Element element, String tag, boolean newValue) {
		// Validation comes first, so nothing is written to a null or unsupported element.
		checkEAElement(element);
		// String.valueOf yields "true" or "false", the same text that getBooleanValue compares
		// against.
		final String value = String.valueOf(newValue).toLowerCase();
		// This replaces any earlier value stored under the same tag for this element.
		EcoreUtil.setAnnotation(element, SOURCE, tag, value);
	}

	private static Boolean getBooleanValue(Element element, String tag) {
		checkEAElement(element);
		// This is null when the element has no annotation with this source, or when the annotation
		// has no entry for this tag.
		final String value = EcoreUtil.getAnnotation(element, SOURCE, tag);
		if (value != null) {
			// Surrounding whitespace and letter case are ignored, so " TRUE " reads as true. Text
			// written by means other than setBooleanValue is accepted in these forms.
			final String trimmedValue = value.trim();
			if ("true".equalsIgnoreCase(trimmedValue)) {
				return true;
			}
			if ("false".equalsIgnoreCase(trimmedValue)) {
				return false;
			}
		}
		// Any other text, such as "yes" or "1", gives null rather than false. An unreadable flag
		// is thus never mistaken for a false one, but it looks the same as an unset flag.
		return null;
	}

	private static void setStringValue(Element element, String tag, String newValue) {
		checkEAElement(element);
		// Null is written as "". A cleared value therefore reads back as "", while a tag that was
		// never set reads back as null.
		EcoreUtil.setAnnotation(element, SOURCE, tag, newValue == null ? "" : newValue);
	}

	private static String getStringValue(Element element, String tag) {
		checkEAElement(element);
		// The raw text is returned without trimming. The result is null if the tag is unset.
		return EcoreUtil.getAnnotation(element, SOURCE, tag);
	}

	/**
	 * This is the shared precondition of every public accessor. Both failures throw
	 * IllegalArgumentException, as the public methods declare, before any annotation is read or
	 * created.
	 */
	private static void checkEAElement(Element element) {
		if (element == null) {
			throw new IllegalArgumentException("Model element must not be null.");
		}
		// EAResourceUMLUtils decides which elements count as supported. A rejected element cannot
		// be read here either, even if it already carries an annotation with this source.
		if (!EAResourceUMLUtils.isEASupportedElement(element)) {
			throw new IllegalArgumentException("Model element is not an EA model element.");
		}
	}

}
