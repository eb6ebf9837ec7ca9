/*
 * Builds the Ecore definition of a UML profile and stores it in the profile, and applies the Ecore
 * profile's EPackage stereotype to set the generated package's metadata. defineProfile runs in a
 * fixed order: it repairs enumeration-typed property defaults, calls define, renames enumeration
 * literals to Java identifiers, and then files the resulting EPackage under the profile's UML
 * annotation. Both applyEcoreProfileStereotype overloads load the Ecore profile through a resource
 * set. The longer one takes that set from the profile's own resource and then overwrites the
 * stereotype's tagged values.
 */
package com.syvilia.bridges.ea.uml.internal.profiles;

import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UMLProfileDefiner {

	private static final String ANNOTATION_DETAIL__ORIGINAL_NAME = "originalName";
	private static final URI ECORE_PROFILE_URI = URI.createURI("pathmap://UML_PROFILES/Ecore.profile.uml", true);

	public static EPackage defineProfile(final Profile profile) {
		// register EPackage for the profile
		EAnnotation annotation = profile.getEAnnotation("http://www.eclipse.org/uml2/2.0.0/UML");
		// An existing annotation is reused, so a profile never gets a second annotation with this
		// source.
		if (annotation == null) {
			annotation = profile.createEAnnotation("http://www.eclipse.org/uml2/2.0.0/UML");
		}
		// Must come before define, because it rewrites the defaults that define cannot handle.
		checkProfileForDefinitionIssues(profile);

		EPackage definition = profile.define();

		escapeEnumLiteralNames(definition);

		// EAnnotation contents is a containment list, so the profile owns the definition and the
		// definition is stored with the profile's resource.
		annotation.getContents().add(definition);
		return definition;
	}
	
	/**
	 * Renames each literal whose name is not a valid Java identifier, for example one containing a
	 * space, and keeps the old name in an originalName detail. Literals that already carry that
	 * detail are skipped, so a second run neither escapes a name twice nor overwrites the first
	 * original name.
	 */
	private static void escapeEnumLiteralNames(EPackage definition) {
		TreeIterator<EObject> iter = definition.eAllContents();
		while (iter.hasNext()) {
			EObject obj = iter.next();
			if (obj instanceof EEnumLiteral) {
				EEnumLiteral literal = (EEnumLiteral) obj;
				String name = literal.getName();
				if (!UMLUtil.isEmpty(name) && UML2Util.isEmpty(org.eclipse.emf.ecore.util.EcoreUtil.getAnnotation(literal, "http://www.eclipse.org/uml2/2.0.0/UML", ANNOTATION_DETAIL__ORIGINAL_NAME))) {
					String nameEscaped = UML2Util.getValidJavaIdentifier(name);
					// Keeps the name unchanged when escaping yields nothing usable or gives the
					// same text.
					if (!name.equals(nameEscaped) && nameEscaped != null && !nameEscaped.isEmpty()) {
						literal.setName(nameEscaped);
						EcoreUtil.setAnnotation(literal, "http://www.eclipse.org/uml2/2.0.0/UML", ANNOTATION_DETAIL__ORIGINAL_NAME, name);
					}
				}
			}
			// Descends only into packages and classifiers, which include enums. Everything else,
			// such as literals, attributes and annotations, is pruned, so its subtree is never
			// walked.
			if (obj instanceof EPackage || obj instanceof EClassifier) {
				continue;
			}
			iter.prune();
		}
	}

	private static void checkProfileForDefinitionIssues(final Profile profile) {
		TreeIterator<EObject> iter = profile.eAllContents();
		while(iter.hasNext()) {
			EObject obj = iter.next();
			if (obj instanceof Property) {
				checkDefaultValue((Property) obj);
			}
		}
	}
	
	private static void checkDefaultValue(final Property prop) {
		// check default value:
		// org.eclipse.uml2.uml.Enumeration#define() ->
		// org.eclipse.uml2.uml.Enumeration#createEEnum(Stereotype) ->
		// org.eclipse.uml2.uml.Enumeration#createEEnumLiteral(EnumerationLiteral) ..
		// throws NPE, if value is not in enumeration
		final boolean enumerationHasNoDefault =	
			prop.getType() instanceof Enumeration &&
			!EAFactoryHelper.nullOrEmpty(prop.getDefault());

		// True only when the type is an Enumeration and a non-empty default is set.
		if (enumerationHasNoDefault) {
			final Enumeration enumeration = (Enumeration) prop.getType();
			final String defaultValue = prop.getDefault();
			// Example: a default "red" on an enumeration whose literal is "RED" fails the exact
			// lookup. The case-insensitive lookup, whose last argument stops a literal from being
			// created, finds the literal and the default becomes "RED". A default "purple" that
			// matches nothing has its default value removed.
			if (enumeration.getOwnedLiteral(defaultValue) == null) {
				final EnumerationLiteral defaultLiteral = enumeration.getOwnedLiteral(defaultValue, true, false);
				if (defaultLiteral != null) {
					prop.setDefault(defaultLiteral.getName());
				} else {
					prop.setDefaultValue(null);
				}
			}
		}
	}

	/**
	 * Loads the Ecore profile from its pathmap URI into the given set, loading on demand, and
	 * treats the first root as the Profile. The packageName tagged value is set to the profile's
	 * own name.
	 */
	public static Stereotype applyEcoreProfileStereotype(final Profile profile, final ResourceSet set) {
		final Resource ecoreProfileResource = set.getResource(ECORE_PROFILE_URI, true);
		final Profile ecoreProfile = (Profile) ecoreProfileResource.getContents().get(0);
		profile.applyProfile(ecoreProfile);

		final Stereotype ePackageStereotype = ecoreProfile.getOwnedStereotype("EPackage");
		profile.applyStereotype(ePackageStereotype);
		profile.setValue(ePackageStereotype, "packageName", profile.getName());
		return ePackageStereotype;
	}

	public static Stereotype applyEcoreProfileStereotype(
			final Profile profile, final String nsPrefix, final String nsUri, final String prefix,
			final String packageName, final String basePackage) {
		// Requires the profile to be in a resource that belongs to a resource set; the Ecore
		// profile is loaded into that same set.
		final ResourceSet resourceSet = profile.eResource().getResourceSet();
		final Stereotype stereotype = applyEcoreProfileStereotype(profile, resourceSet);
		profile.setValue(stereotype, "nsPrefix", nsPrefix);
		profile.setValue(stereotype, "nsURI", nsUri);
		profile.setValue(stereotype, "prefix", prefix);
		// Replaces the packageName that the called overload derived from the profile name.
		profile.setValue(stereotype, "packageName", packageName);
		profile.setValue(stereotype, "basePackage", basePackage);
		return stereotype;
	}
}
