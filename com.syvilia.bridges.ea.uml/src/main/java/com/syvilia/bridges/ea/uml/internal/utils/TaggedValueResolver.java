/*
 * Converts the string form of a stereotype tagged value into a typed object, and hands the
 * opposite direction to StereotypeCreator. The Property-based entry point finds the owning
 * stereotype and maps it to its Ecore feature through the registered profile definition.
 * resolveTypedObject then branches on the feature's type: enum literals, data type values, or
 * references. References are not resolved while parsing; their ids are collected as (id, lang)
 * pairs and looked up afterwards through an IXrefResolver. Problems go to an ILoadErrorDelegate
 * rather than being thrown, except when the default resolver finds the element is not
 * EA-connected.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import com.syvilia.bridges.ea.core.guid.DefaultGuidProvider;
import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.StereotypeCreator;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfilesRegistered;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public class TaggedValueResolver {
	/**
	 * Matches a proxy URI of the UML2 primitive types library with any dotted version number and
	 * captures the letters after the "Types#//" fragment, for example Integer or Boolean.
	 */
	private static final Pattern UML_TYPE_BASE_PATTERN = Pattern.compile("\\Qhttp://www.eclipse.org/uml2/\\E[\\d\\.]+\\Q/Types#//\\E([A-Za-z]+)");
	
	/**
	 * Falls back to String.valueOf(typedObject), or "" for a null object, in three cases: no
	 * element or name, no matching stereotype property, or no EA context. Only when all three are
	 * present does StereotypeCreator do the conversion.
	 */
	public static String getStringValueOf(EObject taggedElement, String stereotypePropertyName, Object typedObject) {
		Property stereotypeProperty;
		EAAdapter adapter;
		EAFactoryContext context;
		
		if (taggedElement == null || EAFactoryHelper.nullOrEmpty(stereotypePropertyName))
			return (typedObject == null) ? "" : String.valueOf(typedObject);
		stereotypeProperty = getStereotypeProperty(taggedElement, stereotypePropertyName);
		if (stereotypeProperty == null)
			return (typedObject == null) ? "" : String.valueOf(typedObject);
		adapter = EAAdapterImpl.adapt(taggedElement);
		context = adapter == null ? null : adapter.getEAContext();
		if (context == null)
			return (typedObject == null) ? "" : String.valueOf(typedObject);
		return StereotypeCreator.getStringValueOf(context, typedObject, stereotypeProperty);
	}

	/**
	 * Walks the applied stereotypes in order, and the first attribute with exactly this name wins;
	 * anything that is not a UML Element yields null.
	 */
	private static Property getStereotypeProperty(EObject eObject, String propertyName) {
		String propertyNamespace;
		
		if (eObject instanceof Element) {
			for (Stereotype appliedStereotype : ((Element) eObject).getAppliedStereotypes()) {
				for (Property stereotypeAttribute : appliedStereotype.getAllAttributes()) {
					propertyNamespace = stereotypeAttribute.getName();
					// base_ attributes are the extension ends pointing to the metaclass, not
					// tagged values, so they never match. The null check also keeps the equals
					// call below from failing.
					if (propertyNamespace == null || propertyNamespace.startsWith("base_"))
						continue;
					
					if (stereotypeAttribute.getName().equals(propertyName))
						return stereotypeAttribute;						
				}
			}
		}
		
		return null;
	}

	/**
	 * Used after parsing to turn collected ids into elements. The context is needed only when an
	 * id is not found and a primitive type proxy must be built from it.
	 */
	public static interface IXrefResolver {
		public EObject getElementForGuid(String xmiOrEaGuid);
		public EAFactoryContext getContextForPrimitiveTypeResolution();
	}
	
	/**
	 * Receives each load problem; the throwable is null unless a conversion exception was caught.
	 */
	public static interface ILoadErrorDelegate {
		public void report(Throwable t, ETypedElement stereotypeProperty, String message);
	}
	
	/**
	 * The property's owner is cast to Stereotype, so the property must belong to one.
	 */
	public static Object resolveTypedObject(EObject taggedElement, Property stereotypeProperty, String tagValue, ILoadErrorDelegate loadErrorDelegate) {
		Stereotype ownerStereotype;
		EStructuralFeature feature;
		
		ownerStereotype = (stereotypeProperty == null) ? null : (Stereotype) stereotypeProperty.getOwner();
		feature = getFeature(ownerStereotype, stereotypeProperty);
		return resolveTypedObject(taggedElement, ownerStereotype.getName(), feature, tagValue, loadErrorDelegate);
	}
	
	/**
	 * The default resolver caches the context after its first successful lookup. It throws
	 * IllegalArgumentException only when a reference or primitive proxy actually needs resolving,
	 * so enum and data type values load even on unconnected elements.
	 */
	public static Object resolveTypedObject(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagValue, ILoadErrorDelegate loadErrorDelegateOrNull) {
		return resolveTypedObject(taggedElement, stereotypeName, feature, tagValue, loadErrorDelegateOrNull, new IXrefResolver() {
			private EAFactoryContext context = null;						
			
			@Override
			public EAFactoryContext getContextForPrimitiveTypeResolution() {
				EAAdapter adapter;

				if (context != null)
					return context;
				
				adapter = EAAdapterImpl.adapt(taggedElement);
				if (adapter != null && adapter.isEAConnected()) {
					this.context = adapter.getEAContext();
					return this.context;
				}
				
				throw new IllegalArgumentException("Element is not EA-connected");
			}

			@Override
			public EObject getElementForGuid(String guid) {				
				return getContextForPrimitiveTypeResolution().getElementForGuid(guid);
			}
		});		
	}

	/**
	 * Returns the meta model feature corresponding to the given UML stereotype property name.
	 * 
	 * @param stereotypePropertyName - the property name as used in UML data.
	 * If no feature has this name, the method calls {@link UMLUtil.UML2EcoreConverter#getOriginalName}
	 * on the attributes for finding the correct feature.
	 * @param stereotypeDefinition - the according {@link EClass} for the stereotype.
	 * @return Either the found {@link EStructuralFeature} according to the given name or
	 * <code>null</code> if feature was not found.
	 */
	public static EStructuralFeature getFeature(String stereotypePropertyName, EClass stereotypeDefinition) {
		EStructuralFeature feature;
		String umlFeatureName;
		
		if (stereotypeDefinition == null)
			return null;
		
		// The exact Ecore name is tried first; the fallback below compares original UML names,
		// which differ when the UML name was not a valid Ecore identifier.
		feature = stereotypeDefinition.getEStructuralFeature(stereotypePropertyName);
		if (feature != null)
			return feature;
		
		// Only attributes are scanned here, so a reference whose Ecore name differs from its UML
		// name is not found by the fallback.
		for (EAttribute attribute : stereotypeDefinition.getEAttributes()) {
			umlFeatureName = UMLUtil.UML2EcoreConverter.getOriginalName(attribute);
			if (stereotypePropertyName.equals(umlFeatureName))
				return attribute;					
		}
		
		return null;
	}
	
	/**
	 * Resolves the stereotype's Ecore EClass from the profile's annotated definition and the
	 * registered profiles, then delegates to the name-based lookup. Either argument being null
	 * yields null.
	 */
	private static EStructuralFeature getFeature(Stereotype stereotype, Property stereotypeProperty) {
		EPackage profileDefinition;
		EClass stereotypeDefinition;

  		if (stereotype == null || stereotypeProperty == null)
			return null;

		profileDefinition = UMLProfileHelper.getProfileDefinitionFromAnnotation(stereotype.getProfile());										
		stereotypeDefinition = UMLProfilesRegistered.getStereotypeDefinition(stereotype.getName(), profileDefinition);
  		return getFeature(stereotypeProperty.getName(), stereotypeDefinition);
	}

	/**
	 * Lookup order: element by GUID, then a primitive type proxy when a language was supplied,
	 * otherwise report and return null. An empty id returns null without a report.
	 */
	private static Object resolveXref(IXrefResolver xrefResolver, String guidOrName, String primitiveTypeLangOrNull, Consumer<String> errorDelegate) {
		EObject xrefObject;
		
		if (EAFactoryHelper.nullOrEmpty(guidOrName))
			return null;					
		
		xrefObject = xrefResolver.getElementForGuid(guidOrName);
		if (xrefObject != null)
			return xrefObject;
		
		if (primitiveTypeLangOrNull != null)
			return EAPrimitiveTypes.getPrimitiveTypeProxy(xrefResolver.getContextForPrimitiveTypeResolution(), primitiveTypeLangOrNull, guidOrName, false);
		
		errorDelegate.accept("Failed to resolve element with GUID '" + guidOrName + "'");
		return null;
	}
	
	/**
	 * Works in two phases: parsing collects reference ids into xrefs, and only afterwards are they
	 * resolved, so the context lookup happens only if there are references. A string counts as a
	 * GUID only if it fully matches DefaultGuidProvider.GUID_PATTERN.
	 */
	public static Object resolveTypedObject(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagStringValue, ILoadErrorDelegate loadErrorDelegateOrNull, IXrefResolver xrefResolver) {
		List<Map.Entry<String, String>> xrefs;
		ILoadErrorDelegate loadErrorDelegate;
		Object value;
		
		// Without a feature there is no type information, so the raw string is returned unchanged.
		if (feature == null)
			return tagStringValue;
		
		// A no-op delegate lets the rest of the code report without null checks.
		loadErrorDelegate = (loadErrorDelegateOrNull != null) ? loadErrorDelegateOrNull : (e, p, m) -> {};		
		xrefs = new LinkedList<Map.Entry<String,String>>(); 
		value = resolveTypedObject(taggedElement, stereotypeName, feature, tagStringValue, loadErrorDelegate, (id, lang) -> xrefs.add(new AbstractMap.SimpleImmutableEntry<>(id, lang)), (s) -> DefaultGuidProvider.GUID_PATTERN.matcher(s).matches());
		// When there are no references, a null result on a many-valued feature becomes an empty
		// list, so callers get a list for every many-valued feature.
		if (xrefs.isEmpty())
			return value != null ? value : (feature.isMany() ? Collections.emptyList() : null);
		else if (feature.isMany()) {
			List<Object> values;
			
			values = new ArrayList<>(xrefs.size());
			for (Map.Entry<String, String> xref : xrefs) {
				Object resolved = resolveXref(xrefResolver, xref.getKey(), xref.getValue(), (msg) -> loadErrorDelegate.report(null, feature, msg));
				if (resolved != null) {
					values.add(resolved);
				}
			}
			return values;
		} else {
			// getReference adds exactly one id for a single-valued feature, so only the first
			// entry is used.
			Map.Entry<String, String> xref = xrefs.iterator().next();
			Object resolved = resolveXref(xrefResolver, xref.getKey(), xref.getValue(), (msg) -> loadErrorDelegate.report(null, feature, msg));
			return resolved;
		}
	}
	
	/**
	 * EEnum is tested before EDataType because an EEnum is also an EDataType; the other order
	 * would parse enums with createFromString. References return null here, because their ids only
	 * go to addXref.
	 */
	public static Object resolveTypedObject(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagStringValue, ILoadErrorDelegate loadErrorDelegate, BiConsumer<String, String> addXref, Predicate<String> guidChecker) {
		EClassifier referencedType;
		String referencedTypeName;
		
		referencedType = feature.getEType();
		referencedTypeName = referencedType.getName();
		if (referencedType instanceof EEnum)
			return getEnumLiterals(taggedElement, stereotypeName, feature, tagStringValue, referencedType, loadErrorDelegate);
		else if (referencedType instanceof EDataType)
			return getDataTypeValue(taggedElement, stereotypeName, feature, tagStringValue, referencedType, loadErrorDelegate);
		else if (referencedType instanceof EClass && feature instanceof EReference)
			return getReference(taggedElement, feature, tagStringValue, addXref, guidChecker);
		else {
			String message = "Unknown datatype detected for stereotype '" + stereotypeName + "' and property '" + feature.getName() + "': " + referencedTypeName;
			// The getAppliedStereotypes operation serves as the typed element in every report this
			// class makes, since no stereotype-specific element is at hand.
			loadErrorDelegate.report(null, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
		}
		
		return null;
	}
	
	/**
	 * The whole string is tried as one literal first, so "a" on a many-valued feature becomes [a].
	 * Only if that fails and a comma is present is it split: "a,b" becomes [a, b]. Pieces that do
	 * not match are reported and skipped.
	 */
	private static Object getEnumLiterals(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagStringValue, EClassifier referencedType, ILoadErrorDelegate loadErrorDelegate) {
		EEnum enumeration;
		Object enumLiteral;
		
		if (EAFactoryHelper.nullOrEmpty(tagStringValue))
			return null;
		
		enumeration = (EEnum) referencedType;
		enumLiteral = getEnumLiteral(tagStringValue, enumeration);
		if (enumLiteral != null)
			return feature.isMany() ? Collections.singletonList(enumLiteral) : enumLiteral;
		
		if (feature.isMany() && tagStringValue.contains(",")) {
			List<EEnumLiteral> list;
					
			list = new LinkedList<EEnumLiteral>();
			// The pieces are not trimmed, so "a, b" looks up " b" with its leading space.
			for (String tagValue : tagStringValue.split(",")) {
				EEnumLiteral singleLiteral;
				
				singleLiteral = getEnumLiteral(tagValue, enumeration);
				if (singleLiteral != null)
					list.add(singleLiteral);
				else {
					String message = "Enumeration literal '" + tagValue + "' not found for stereotype '" + stereotypeName + "' and property '" + feature.getName() + "'.";
					loadErrorDelegate.report(null, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
				}
			}
			
			return list;
		} else {		
			String message = "Enumeration literal '" + tagStringValue + "' not found for stereotype '" + stereotypeName + "' and property '" + feature.getName() + "'.";
			loadErrorDelegate.report(null, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
			return null;
		}
	}

	/**
	 * Lookup order: exact Ecore literal name, then exact original UML name or the Ecore name
	 * ignoring case; "READ" matches a literal named "read".
	 */
	private static EEnumLiteral getEnumLiteral(String tagStringValue, EEnum enumeration) {
		EEnumLiteral enumLiteral;
		String originalName;
		String capitalName;
		
		enumLiteral = enumeration.getEEnumLiteral(tagStringValue);
		if (enumLiteral != null)
			return enumLiteral;
		
		for (EEnumLiteral literal : enumeration.getELiterals()) {
			originalName = UMLUtil.UML2EcoreConverter.getOriginalName(literal);
			capitalName = literal.getName();
			if (tagStringValue.equals(originalName) || tagStringValue.equalsIgnoreCase(capitalName))
				return literal;
		}
		
		return null;
	}
	
	/**
	 * A many-valued feature yields a list even for null input. Pieces are split on commas without
	 * trimming, and null results are dropped; an empty string splits into one empty piece that is
	 * still converted.
	 */
	private static Object getDataTypeValue(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagStringValue, EClassifier referencedType, ILoadErrorDelegate loadErrorDelegate) {
		if (feature.isMany()) {
			List<Object> values;
			
			values = new LinkedList<>();			
			if (tagStringValue == null)
				return values;
			for (String tagValue : tagStringValue.split(",")) {
				Object dataTypeObject =
						getDataTypeSingleValue(taggedElement, stereotypeName, feature, tagValue, referencedType, loadErrorDelegate);
				
				if (dataTypeObject != null)
					values.add(dataTypeObject);
			}
			
			return values;
		} else
			return getDataTypeSingleValue(taggedElement, stereotypeName, feature, tagStringValue, referencedType, loadErrorDelegate);		
	}
	
	/**
	 * An unresolved proxy type cannot be used by the Ecore checks below, so UML primitive types
	 * are recognised by the type name taken from the proxy URI.
	 */
	private static Object getDataTypeSingleValue(EObject taggedElement, String stereotypeName, EStructuralFeature feature, String tagStringValue, EClassifier referencedType, ILoadErrorDelegate loadErrorDelegate) {
		String referencedTypeName;
		Matcher umlTypePatternMatcher;
		
		if (referencedType.eIsProxy()) {
			String proxyUri;
			
			proxyUri = ((InternalEObject) referencedType).eProxyURI().toString();
			umlTypePatternMatcher = UML_TYPE_BASE_PATTERN.matcher(proxyUri);
			referencedTypeName = umlTypePatternMatcher.matches() ? umlTypePatternMatcher.group(1) : null;
			if ("String".equals(referencedTypeName))
				return tagStringValue;
			else if ("Boolean".equals(referencedTypeName))
				return EAFactoryHelper.convertBooleanFlag(tagStringValue);
			else if ("Integer".equals(referencedTypeName))
				if (tagStringValue == null)
					return 0;
				else try {
					return Integer.valueOf(tagStringValue);
				} catch (NumberFormatException e) {
					String message = "Invalid integer value '" + tagStringValue + "' for stereotype '" + stereotypeName + "' and property '" + feature.getName() + "'.";
					loadErrorDelegate.report(null, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
					return null;
				}
			else if ("Real".equals(referencedTypeName))
				if (tagStringValue == null)
					return 0.0d;
				else try {
					return Double.valueOf(tagStringValue);
				} catch (NumberFormatException e) {
					String message = "Invalid floating value '" + tagStringValue + "' for stereotype '" + stereotypeName + "' and property '" + feature.getName() + "'.";
					loadErrorDelegate.report(null, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
					return null;
				}
			
			// Proxy types other than the four named ones fall through to the Ecore conversion
			// below.
			if (EABridgeActivator.DEBUG_MODE)
				System.err.println("AbstractEATagLoader.getTypedObject() TODO: break-point and decide how to handle proxy: " + proxyUri);					
		}
			
		try {		
			// Types are compared by identity with the Ecore literals; any other data type goes to
			// EcoreUtil.createFromString, which uses the type's factory. Any exception is reported
			// with its cause and the value becomes null.
			if (EcorePackage.Literals.EBOOLEAN == referencedType || EcorePackage.Literals.EBOOLEAN_OBJECT == referencedType)
				return EAFactoryHelper.convertBooleanFlag(tagStringValue);
			else if (EcorePackage.Literals.EBYTE_OBJECT == referencedType)
				return EAFactoryHelper.convertByteObject(tagStringValue);
			else if (EcorePackage.Literals.ESHORT_OBJECT == referencedType)
				return EAFactoryHelper.convertShortObject(tagStringValue);
			else if (EcorePackage.Literals.EINTEGER_OBJECT == referencedType)
				return EAFactoryHelper.convertIntegerObject(tagStringValue);
			else if (EcorePackage.Literals.ELONG_OBJECT == referencedType)
				return EAFactoryHelper.convertLongObject(tagStringValue);
			else if (EcorePackage.Literals.EFLOAT_OBJECT == referencedType)
				return EAFactoryHelper.convertFloatObject(tagStringValue);
			else if (EcorePackage.Literals.EDOUBLE_OBJECT == referencedType)
				return EAFactoryHelper.convertDoubleObject(tagStringValue);			
			else 
				return EcoreUtil.createFromString((EDataType) referencedType, tagStringValue);
		} catch (Exception e) {
			String message;
			String referencedTypeName2;
			
			referencedTypeName2 = referencedType.getName();
			message = "Could not load tagged value <<" + stereotypeName + ">>." + feature.getName() + " (" + referencedTypeName2 + ") from String: '" + tagStringValue + "'";
			loadErrorDelegate.report(e, UMLPackage.Literals.ELEMENT___GET_APPLIED_STEREOTYPES, message);
			return null;
		}
	}
	
	/**
	 * Always returns null: ids are only recorded through addXref for resolveTypedObject to resolve
	 * later.
	 */
	private static Object getReference(EObject taggedElement, EStructuralFeature feature, String tagStringValue, BiConsumer<String, String> addXref, Predicate<String> guidChecker) {
		if (EAFactoryHelper.nullOrEmpty(tagStringValue))
			return null;
		
		// For many-valued features, ids are trimmed, blank ones are skipped, and each is recorded
		// with no language, so an id that cannot be found is reported.
		if (tagStringValue != null && feature.isMany()) {
			String[] guids = tagStringValue.split(",");

			for (String id : guids) {
				String trimmedId = id.trim();
				if (!trimmedId.isEmpty())
					addXref.accept(trimmedId, null);
			}
			return null;
		} else if (tagStringValue != null && guidChecker.test(tagStringValue.trim())) {
			addXref.accept(tagStringValue.trim(), null);
		} else {
			// Anything else is recorded with the element's language. If no element has that id,
			// resolveXref can still make a primitive type proxy from the name.
			AbstractEAElementAdapter adapter;
			String lang;
			
			adapter = AbstractEAElementAdapter.adapt(taggedElement);
			lang = adapter == null ? null : adapter.getEALang();

			// may be GUID
			addXref.accept(tagStringValue.trim(), lang);
		}
		
		return null;
	}
}
