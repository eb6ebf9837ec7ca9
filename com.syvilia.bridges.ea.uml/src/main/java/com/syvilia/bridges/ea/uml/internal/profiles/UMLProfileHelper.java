package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Utilities related to the consumption of UML profiles, stereotypes and
 * applications from the user's model.
 */
public final class UMLProfileHelper {

	/**
	 * Source of the EAnnotation that carries a profile's EPackage definition; both the definition
	 * lookup and the containment check compare against this exact string.
	 */
	public static final String UML2_NS_URI_PROFILE_SOURCE = "http://www.eclipse.org/uml2/2.0.0/UML";

	/*
	 * Context data keys exposed by this class:
	 */
	public static final String DATA_KEY = UMLProfileHelper.class.getSimpleName();
	/**
	 * Context key for a map from (meta stereotype name, metaclass) pairs to GUIDs.
	 * getEAStereotypeGuid creates it on first use, and every caller sharing the context shares it.
	 */
	public static final String META_STEREOTYPE_GUIDS_KEY = "META_STEREOTYPE_GUIDS";

	/**
	 * Pattern for the identification of the GUID of the stereotype in the
	 * xref-description.
	 */
	private static final Pattern GUID_FOR_STEREOTYPE_PATTERN = Pattern
			.compile(Pattern.quote("@STEREO;Name=stereotype;GUID=") + "([^;]+)" + Pattern.quote(";@ENDSTEREO;"));

	private final EAFactoryContext context;

	/**
	 * The context must hold an EAUMLExtensionManager under its DATA_KEY before
	 * mapStereotypePropertyNameToEA is called.
	 */
	public UMLProfileHelper(EAFactoryContext context) {
		this.context = context;
	}

	/**
	 * For the given stereotype's FQN and EA's property name of a stereotype
	 * property retrieve the EMF property name of the stereotype definition.
	 * 
	 * @param stereotypeFqn
	 *            in real UML the fully qualified name of the stereotype
	 * @param propertyName
	 *            in EA property name as shown in the advanced view of the
	 *            stereotype property
	 * @return the EMF property name as it is used in the stereotype definition
	 */
	public String mapStereotypePropertyNameToEA(String stereotypeFqn, String propertyName) {

		// Where is the mapping between the names in the EAP file and the EMF
		// definition?
		// A: In the EAUMLExtensionManager you will find the different resolvers
		// for elements and stereotypes.
		// For stereotypes those resolvers contribute the method
		// getStereotypePropertyMap
		// to allow you to renaming EAProperty Names in the resolved profiles.

		EAUMLExtensionManager eAExtManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);

		// The first resolver whose map contains the property name wins. Resolvers returning null
		// or lacking the key are skipped, and if none matches, the EA name is returned unchanged.
		for (IStereotypeResolver resolver : eAExtManager.getStereotypeResolvers()) {
			// TODO optimize call to IStereotypeResolver#getStereotypePropertyMap
			Map<String, String> propertyMap = resolver.getStereotypePropertyMap(stereotypeFqn);
			if (propertyMap == null || !propertyMap.containsKey(propertyName)) {
				continue;
			}
			return propertyMap.get(propertyName);
		}

		return propertyName;
	}

	public static boolean isStereotypeApplication(Object object) {
		// Null and non-EObject arguments have no EClass and therefore never count as stereotype
		// applications.
		EClass eClass = object instanceof EObject ? ((EObject) object).eClass() : null;
		if (eClass == null) {
			return false;
		}

		return isStereotypeDefinition(eClass);
	}

	/**
	 * Check if the provided EClass is a stereotype definition, i.e. its
	 * EPackage is either registered as a profile location at the UMLPlugin or
	 * is contained in a UML2 profile annotation.
	 * 
	 * @return true if the EClass is a stereotype
	 */
	private static boolean isStereotypeDefinition(EClass eClass) {

		if (eClass == null) {
			return false;
		}

		EPackage profileDefinition = eClass.getEPackage();
		String nsUri = profileDefinition != null ? profileDefinition.getNsURI() : null;
		// A registered profile location for the package's nsURI is enough. Packages without an
		// nsURI, or without a registration, fall through to the annotation check.
		if (nsUri != null && UMLPlugin.getEPackageNsURIToProfileLocationMap().containsKey(nsUri)) {
			return true;
		}

		// No profile location is registered for the given EPackage, so check
		// whether it is the definition placed in a profile annotation.

		if (isProfileDefinitionInAnnotation(profileDefinition)) {
			return true;
		}

		return false;
	}

	public static Model loadRootModel(ResourceSet set, String uri) {

		// The resource is loaded on demand. Only the first Model among its top-level contents is
		// returned; nested models are not searched.
		Resource resource = set.getResource(URI.createURI(uri, true), true);

		for (EObject obj : resource.getContents()) {
			if (obj instanceof Model) {
				return (Model) obj;
			}
		}

		throw new IllegalStateException("Could not load root <Model> from URI: " + uri);

	}

	/**
	 * Returns the base classes of the given stereotype definition INCLUDING
	 * base classes through inheritance!
	 */
	public static Collection<EClass> getStereotypeDefinitionBaseClasses(EClass stereotypeDefinition) {
		Set<EClass> baseClasses = new HashSet<>();

		// A null EClass or a non-stereotype gives an empty set, never null.
		if (!isStereotypeDefinition(stereotypeDefinition)) {
			return baseClasses;
		}

		// All structural features are walked, inherited ones included, so base_ features of super
		// stereotypes count as well. Types that are not EClasses are ignored, and the set keeps
		// each EClass once.
		for (EStructuralFeature structuralFeature : stereotypeDefinition.getEAllStructuralFeatures()) {
			if (structuralFeature.getName().startsWith("base_")) {
				EClassifier baseClass = structuralFeature.getEType();
				if (baseClass instanceof EClass) {
					baseClasses.add((EClass) baseClass);
				}
			}
		}
		return baseClasses;
	}

	public static String getMetaclassStereotypeGuid(EAFactoryContext context) throws SQLException {

		return getEAStereotypeGuid(context, "metaclass", "class");
	}

	public static String getStereotypeStereotypeGuid(EAFactoryContext context) throws SQLException {

		return getEAStereotypeGuid(context, "stereotype", "class", "classifier");
	}

	public static String getProfileStereotypeGuid(EAFactoryContext context) throws SQLException {

		return getEAStereotypeGuid(context, "profile", "package");
	}

	/**
	 * Retrieve the GUID of one of EA's meta stereotypes (e.g. metaclass,
	 * stereotype, profile).
	 * 
	 * Most UML users are not aware of the metaclass stereotype, because all
	 * operations related to metaclass associations are hidden in all the UI
	 * elements related to stereotypes.
	 * 
	 * For EA one would use <StereotypeName>(from <extended UML-metaclass>). The
	 * underlying UML model is "just" a stereotype <StereotypeName> and a
	 * <<metaclass>> association to the extended UML-metaclass.
	 * 
	 * Call with multiple metaclasses is allowed. If a GUID is already cached
	 * for one of them, that one is used.
	 * 
	 * @return the GUID to be used (in <xref>) to apply the meta stereotype.
	 */
	// TODO this code is not 100% working. It resolves "just" the
	// stereotype, but not the stereotype currently to be associated with
	// the metaclass.
	private static String getEAStereotypeGuid(EAFactoryContext context, String stereotypeName,
			String... compatibleMetaclasses) throws SQLException {

		// Context's map for metamodel guids.
		@SuppressWarnings("unchecked")
		Map<Map.Entry<String, String>, String> metaStereotypeNamesAndMetaclassToGuid = (Map<Map.Entry<String, String>, String>) context
				.getData(META_STEREOTYPE_GUIDS_KEY);

		// The first call on a context creates and registers the cache. Since nothing can be cached
		// yet, the cache lookup is skipped.
		if (metaStereotypeNamesAndMetaclassToGuid == null) {
			metaStereotypeNamesAndMetaclassToGuid = new HashMap<>();
			context.addData(META_STEREOTYPE_GUIDS_KEY, metaStereotypeNamesAndMetaclassToGuid);
		} else {

			// Every compatible metaclass is tried in order. For example, a GUID cached under
			// ("stereotype", "classifier") is reused by a call passing "class", "classifier".
			for (String compatibleMetaclass : compatibleMetaclasses) {
				Map.Entry<String, String> key = new AbstractMap.SimpleImmutableEntry<String, String>(stereotypeName,
						compatibleMetaclass);
				String guid = metaStereotypeNamesAndMetaclassToGuid.get(key);
				if (guid != null)
					return guid;
			}
		}

		// EA's db's xref table stores the guid of 'metaclass' and 'stereotype'.
		String where = context.db.sqlIndexOf("Description",
				"'" + "@STEREO;Name=" + stereotypeName + ";GUID='") + ">0";
		String description = (String) context.db.selectSingle("t_xref", where, "Description");

		Matcher matcher = description != null ? GUID_FOR_STEREOTYPE_PATTERN.matcher(description) : null;
		// New results are cached only under the first metaclass, so at least one compatible
		// metaclass must be passed.
		Map.Entry<String, String> key = new AbstractMap.SimpleImmutableEntry<String, String>(stereotypeName,
				compatibleMetaclasses[0]);
		// matches() requires the whole Description to fit the pattern. Any surrounding text makes
		// the GUID count as not found.
		if (matcher != null && matcher.matches()) {
			// prevent endless attempts to re-fetch the same guid.
			String appliedGuid = matcher.group(1);
			metaStereotypeNamesAndMetaclassToGuid.put(key, appliedGuid);
			return appliedGuid;
		}

		// not found
		String newGuid = InsertionMap.createNewGuid(null, context);
		// A freshly created GUID is cached as well, so repeated calls for the same pair return the
		// same GUID within this context.
		metaStereotypeNamesAndMetaclassToGuid.put(key, newGuid);
		return newGuid;
	}

	/**
	 * @return true if the stereotype can be applied to the given element.
	 */
	public static boolean isStereotypeApplicable(Element element, Stereotype stereotype) {

		EClass elementType = element.eClass();

		// Lookup if a EPackage is annotated which points to the Profile's
		// URI. The EPackage will contain the Registered profile which might
		// not be visible to the current problem space.
		EPackage profileDefinition = getProfileDefinitionFromAnnotation(stereotype.getProfile());

		// When the profile has no annotated definition, or the stereotype has no profile, the
		// registered definition is used instead.
		if (profileDefinition == null) {
			// Try to get the registered profile definition.
			profileDefinition = UMLProfilesRegistered.getRegisteredProfileDefinition(stereotype.getProfile(), null);
		}

		EClass stereotypeDefinition = UMLProfilesRegistered.getStereotypeDefinition(stereotype.getName(),
				profileDefinition);

		if (stereotypeDefinition != null) {
			// Check the base_ references of the stereotype definition against
			// the element's type.

			for (EReference ref : stereotypeDefinition.getEAllReferences()) {
				if (ref.getName().startsWith("base_")) {
					EClass type = ref.getEReferenceType();
					// The element's metaclass must equal a base_ reference type or derive from it.
					// For example, a base_Class reference accepts elements whose EClass is Class
					// or a subtype of it.
					if (elementType == type || type.isSuperTypeOf(elementType)) {
						return true;
					}
				}
			}
			// Once a definition is found, its base_ references alone decide. UML's own check runs
			// only when no definition exists.
			return false;
		} else {
			// No definition found, so let UML decide.
			return element.isStereotypeApplicable(stereotype);
		}
	}

	/**
	 * Lookup the profile definition placed in the UML2 annotation of the given
	 * profile.
	 * 
	 * @param profile
	 *            the profile whose annotation is searched; may be null
	 * @return the profile definition or null
	 */
	public static EPackage getProfileDefinitionFromAnnotation(Profile profile) {
		if (profile == null) {
			return null;
		}

		EPackage definitionFromAnnotation = getDefinitionFromAnnotation(profile);
		if (definitionFromAnnotation != null) {
			return definitionFromAnnotation;
		}
		return null;
	}

	/**
	 * @return the EPackage placed in the profile annotation or null
	 */
	private static EPackage getDefinitionFromAnnotation(Profile profile) {

		EAnnotation eAnnotation = profile.getEAnnotation(UML2_NS_URI_PROFILE_SOURCE);
		if (eAnnotation != null) {

			// Only the first EPackage in the annotation's contents is returned.
			for (EObject obj : eAnnotation.getContents()) {
				if (obj instanceof EPackage) {
					return (EPackage) obj;
				}
			}
		}
		return null;
	}

	private static boolean isProfileDefinitionInAnnotation(EPackage profileDefinition) {
		if (profileDefinition == null) {
			return false;
		}

		EObject container = profileDefinition.eContainer();
		// The package counts only when its direct container is an annotation with the UML2 profile
		// source.
		if (container instanceof EAnnotation && UML2_NS_URI_PROFILE_SOURCE.equals(((EAnnotation) container).getSource())) {
			return true;
		}
		return false;
	}

	public static boolean isUMLMetamodel(Object model) {

		if (model instanceof Model) {
			if (((Model) model).eResource() instanceof UMLResource) {
				// Only the metamodel loaded from the standard pathmap URI counts; the same model
				// loaded from any other URI does not.
				if ("pathmap://UML_METAMODELS/UML.metamodel.uml".equals(((Model) model).eResource().getURI().toString()))
					return true;
			}
		}

		return false;
	}

}
