/*
 * Checks that the primitive-type library for a language can be loaded and survives a round trip
 * through an EA model file. Test models live in resources with fake: URIs built by
 * createFakeUmlFileName, types come from proxies supplied by EAPrimitiveTypes and resolved against
 * a resource, and EAModelSaver does the save and reload. Failures are gathered per type and
 * reported in one assertion, so a single run lists every broken type.
 */
package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.Assert;

public final class EAPrimitiveTypesTester {

	/**
	 * Builds Model, Package_<language> and one class with an attribute per library primitive type,
	 * round-trips the class and requires each restored attribute to still reference a type of the
	 * same name.
	 */
	public static void testPrimitiveTypeCreationFromExternalLib(String language) {
		ResourceSet resourceSet = new ResourceSetImpl();
		Resource resource = resourceSet.createResource(URI.createURI(createFakeUmlFileName(language)));
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("Model");
		resource.getContents().add(model);
		org.eclipse.uml2.uml.Package pack = model.createNestedPackage("Package_" + language);
		org.eclipse.uml2.uml.Class clazz = pack.createOwnedClass("PrimitiveTypesTest_" + language, false);
		
		Map<String, PrimitiveType> attributes = new HashMap<>();
		for (PrimitiveType type : loadPrimitiveTypes(resource, language)) {
			Property attr = UMLFactory.eINSTANCE.createProperty();
			attr.setName("type_" + language + "_" + type.getName());
			attr.setType(type);
			// The map links restored attributes back to their original types by attribute name,
			// which embeds the type name.
			attributes.put(attr.getName(), type);
			clazz.getOwnedAttributes().add(attr);
		}
		
		// saveAndRestoreUmlModel returns the counterpart class in the reloaded model, found by its
		// qualified name, so these are the attributes as read back from the EA file.
		List<Property> newAttributes = EAModelSaver.saveAndRestoreUmlModel(clazz).getOwnedAttributes();
		List<String> messages = new ArrayList<>();
		
		for (Property newAttr : newAttributes) {
			PrimitiveType oldType = attributes.get(newAttr.getName());
			if (newAttr.getType() == null) {
				messages.add("Primitive type '" + oldType.getName() + "' could not be restored");
			}
			else if (!oldType.getName().equals(newAttr.getType().getName())) {
				messages.add("Wrong primitive type loaded. Expected: " + oldType.getName()
						+ "; Actual: " + newAttr.getType().getName()); 
			}
		}
		
		Assert.assertTrue("Primitive types for '" + language + "' failed:\n" + JoinStr.join("\n", messages), messages.isEmpty());
	}

	private static String createFakeUmlFileName(String language) {
		final String uri;
		// Every character outside letters, digits and underscore becomes an underscore, so 'C#'
		// gives 'fake:/primitiveType_C_.uml'.
		String fileName = language.replaceAll("[^a-zA-Z0-9_]", "_"); // javascript-test => javascript_test
		uri = "fake:/primitiveType_" + fileName + ".uml";
		return uri;
	}
	
	public static List<PrimitiveType> loadPrimitiveTypes(Resource resource, String language) {
		// Only an EA resource can supply a factory context; for any other resource, such as the
		// UML resource built above, the library proxy is looked up with a null context.
		EAFactoryContext context = (resource instanceof EAResourceImpl) ?
				(EAFactoryContext) ((EAResourceImpl)resource).adapt(EAFactoryContext.class, null) : null;

		org.eclipse.uml2.uml.Package proxy = EAPrimitiveTypes.getPrimitiveTypeLibPackageProxy(context, language);
		EObject pack = (proxy == null) ? null : EcoreUtil.resolve(proxy, resource);
		Assert.assertTrue("Could not load primitive type lib package '" + language + "': " + pack, 
				pack instanceof org.eclipse.uml2.uml.Package && !pack.eIsProxy());
		
		ArrayList<PrimitiveType> types = new ArrayList<>();
		// Owned types of other kinds are dropped; the list keeps the library's order.
		for (EObject child : ((org.eclipse.uml2.uml.Package) pack).getOwnedTypes()) {
			if (child instanceof PrimitiveType) {
				types.add((PrimitiveType) child);
			}
		}
		return types;
	}

	public static PrimitiveType loadPrimitiveType(Resource resource, String language, String name) {
		// Unlike loadPrimitiveTypes, this casts without a check, so the resource must be an
		// EAResourceImpl.
		EAFactoryContext context = (EAFactoryContext) ((EAResourceImpl)resource).adapt(EAFactoryContext.class, null);
		PrimitiveType proxy = EAPrimitiveTypes.getPrimitiveTypeProxy(context, language, name, false);
		EObject type = (proxy == null) ? null : EcoreUtil.resolve(proxy, resource);
		Assert.assertTrue("Could not load primitive type '" + name + "' from library " + language, 
				type instanceof PrimitiveType && !type.eIsProxy());
		return (PrimitiveType) type;
	}

	/**
	 * Gets a resource whose name contains the language and a proxies for the given list of primitive type names and checks that
	 * the proxies refer to an existing PrimitiveType, which means that all library information are on the classpath
	 * and the programmer has not mis-typed any type names.
	 * @param language the language for which the types will be loaded
	 * @param types the names of the primitive types
	 */
	public static void testTypes(String language, String... types) {
		// A model must be saved and reloaded to obtain an EA resource with a factory context for
		// the proxy lookups below.
		Resource eaResource = createEmptyEAResource(language);
		EAFactoryContext context = (EAFactoryContext) ((EAResourceImpl)eaResource).adapt(EAFactoryContext.class, null);
		Assert.assertNotNull(context);
		List<String> missingTypes = new ArrayList<>();
		for (String type : types) {
			PrimitiveType proxy = EAPrimitiveTypes.getPrimitiveTypeProxy(context, language, type, false);
			EObject aType = (proxy == null) ? null : EcoreUtil.resolve(proxy, eaResource);
			// A missing proxy and one that stays a proxy after resolving are both reported as
			// missing.
			if (aType == null || aType.eIsProxy()) {
				missingTypes.add(type);
			}
		}
		Assert.assertTrue("The following primitive types cannot be loaded for language '" + language + "':\n" + missingTypes, 
				missingTypes.isEmpty());
	}
	
	private static Resource createEmptyEAResource(String language) {
		Resource resource = new ResourceSetImpl().createResource(URI.createURI(createFakeUmlFileName(language + "_empty")));
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("Model");
		resource.getContents().add(model);
		// For language 'java' the source URI is fake:/primitiveType_java_empty.uml, so the saver
		// writes primitiveType_java_empty.uml.eap in a new temp directory, which stays until
		// EAModelSaver.cleanup runs.
		Resource eaResource = EAModelSaver.saveAndRestoreUmlModel(resource);
		return eaResource;
	}
}
