/*
 * Tests load small EA repositories through the load option UML_LOAD_EXTENSION with contributors of
 * this bundle and check what they produce. Most cases run on a .qea and a .eap file alike.
 * repository builds and fills a file in the temporary folder, and load connects, sets the option,
 * loads and fails on any load error. Every loaded resource is unloaded in a finally block before
 * the file is used again. Edits are saved from a writable load and checked on a read-only reload,
 * and the last two tests need no repository.
 */
package com.syvilia.bridges.ea.uml.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.IEAUMLLoadOptions;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.ClassifierElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.ConnectorElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.ExposedInterfaceContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.OperationElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.ParameterElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.PropertyElementContributor;
import com.syvilia.bridges.ea.uml.extensions.internal.annotations.RequirementsElementContributor;
import com.syvilia.bridges.ea.uml.extensions.stereotypes.UniqueStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.preferences.IEAUMLPreferencesConstants;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check (see {@link UMLTestRepositories}): the contributors of this bundle on a
 * loaded repository. Without the extension registry and preferences, contributors are given by
 * the load option {@link IEAUMLLoadOptions#UML_LOAD_EXTENSION}, which takes those enabled by
 * default.
 */
public class EAExtensionsLoadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The contributor as one that is enabled (by default). */
	static IElementContributor enabled(IElementContributor contributor) {
		// Each call except isDefaultEnabled is passed on to the wrapped contributor.
		// isDefaultEnabled answers true, so the load option takes this contributor even though the
		// annotation contributors report false.
		return (IElementContributor) Proxy.newProxyInstance(IElementContributor.class.getClassLoader(),
				new Class<?>[] { IElementContributor.class }, (proxy, method, args) -> "isDefaultEnabled"
						.equals(method.getName()) ? Boolean.TRUE : method.invoke(contributor, args));
	}

	/** The small repository; Person has alias, status, version, phase, keywords, complexity and root. */
	private File repository(String name) throws Exception {
		File file = UMLTestRepositories.newRepository(folder.newFile(name));
		UMLTestRepositories.fillSmallModel(file);
		// Only Person gets these values, so Address keeps an empty alias. The asserts below read
		// PDATA5 "people" back as keywords, Complexity "2" as "Medium" and IsRoot 1 as true.
		UMLTestRepositories.update(file, "UPDATE t_object SET Alias=?, Status=?, Version=?, Phase=?, PDATA5=?,"
				+ " Complexity=?, IsRoot=? WHERE ea_guid=?", "Human", "Proposed", "1.1", "2.0", "people", "2", 1,
				UMLTestRepositories.PERSON_GUID);
		return file;
	}

	private static EAResourceImpl load(File file, boolean readonly, Object contributors) throws Exception {
		EAResourceImpl resource = UMLTestRepositories.connect(file, readonly);
		resource.getResourceSet().getLoadOptions().put(IEAUMLLoadOptions.UML_LOAD_EXTENSION, contributors);
		UMLTestRepositories.load(resource);
		// The message joins every error message with newlines, so a failed load shows all its
		// diagnostics at once.
		assertEquals(resource.getErrors().stream().map(Resource.Diagnostic::getMessage)
				.collect(Collectors.joining("\n")), 0, resource.getErrors().size());
		return resource;
	}

	private static Classifier element(EAResourceImpl resource, String guid) {
		// The lookup goes by GUID through the EAFactoryContext adapter. The cast assumes that the
		// GUID belongs to a classifier.
		return (Classifier) resource.adapt(EAFactoryContext.class, null).getElementForGuid(guid);
	}

	@Test
	public void classAnnotationsLoadAndAChangeIsWrittenBack() throws Exception {
		for (File file : Arrays.asList(repository("annotations.qea"), repository("annotations.eap"))) {
			// The same proxy is used for both loads of a file, so the reload reads with the same
			// contributor.
			IElementContributor contributor = enabled(new ClassifierElementContributor());
			// The resource is loaded writable here, which lets the annotation edits below reach
			// the database.
			EAResourceImpl resource = load(file, false, contributor);
			try {
				Classifier person = element(resource, UMLTestRepositories.PERSON_GUID);
				assertEquals("Human", EASpecifics.getClassifierAlias(person));
				assertEquals("Proposed", EASpecifics.getClassifierStatus(person));
				assertEquals("1.1", EASpecifics.getClassifierVersion(person));
				assertEquals("2.0", EASpecifics.getClassifierPhase(person));
				assertEquals("people", EASpecifics.getClassifierKeywords(person));
				assertEquals("Medium", EASpecifics.getClassifierComplexity(person));
				assertEquals(Boolean.TRUE, EASpecifics.isClassifierRoot(person));
				assertEquals("", EASpecifics.getClassifierAlias(element(resource, UMLTestRepositories.ADDRESS_GUID)));

				EASpecifics.setClassifierAlias(person, "Someone");
				EASpecifics.setClassifierStatus(person, "Approved");
				EASpecifics.setClassifierVersion(person, "1.2");
				// The three setters change alias, status and version before this save, and phase
				// is left as it was. The reload checks both.
				resource.save(null);
			} finally {
				resource.unload();
			}

			// The reload is read-only, so the asserts see only what the save wrote.
			resource = load(file, true, contributor);
			try {
				Classifier person = element(resource, UMLTestRepositories.PERSON_GUID);
				assertEquals("Someone", EASpecifics.getClassifierAlias(person));
				assertEquals("Approved", EASpecifics.getClassifierStatus(person));
				assertEquals("1.2", EASpecifics.getClassifierVersion(person));
				assertEquals("2.0", EASpecifics.getClassifierPhase(person));
				// written to t_object only, not as tagged values
				assertEquals(Collections.singletonMap("table", "PERSON"), EAResourceUMLUtils.getEATaggedValues(person));
			} finally {
				resource.unload();
			}
		}
	}

	@Test
	public void disabledContributorAddsNoAnnotations() throws Exception {
		File file = repository("disabled.qea");
		// not given, and given but not enabled
		for (Object contributors : Arrays.asList(null, new ClassifierElementContributor())) {
			EAResourceImpl resource = load(file, true, contributors);
			try {
				Classifier person = element(resource, UMLTestRepositories.PERSON_GUID);
				// The element has no annotation under the EA-specifics source, and the classifier
				// alias reads as null rather than "".
				assertNull(person.getEAnnotation(IEASpecificExtensions.EA_SPECIFICS_SOURCE));
				assertNull(EASpecifics.getClassifierAlias(person));
			} finally {
				resource.unload();
			}
		}
	}

	@Test
	public void realizedAndInternalRequirementsLoadAsAnnotations() throws Exception {
		for (File file : Arrays.asList(repository("requirements.qea"), repository("requirements.eap"))) {
			// The Requirement copies Person's Package_ID. Its returned value is used at 401 as the
			// End_Object_ID of a Realisation that starts at Person, which makes Person the
			// realizer.
			int login = UMLTestRepositories.insert(file, "INSERT INTO t_object (Object_Type, Name, Package_ID,"
					+ " ParentID, ea_guid, Stereotype, PDATA1, PDATA2, PDATA3, Note, ModifiedDate) SELECT ?, ?,"
					+ " Package_ID, ?, ?, ?, ?, ?, ?, ?, ? FROM t_object WHERE ea_guid=?", "Requirement", "Login", 0,
					"{6A0B5B1E-0101-4C1A-8B1A-000000000101}", "Functional", "Approved", "High", "Low", "Users log in",
					"2024-05-01 10:00:00", UMLTestRepositories.PERSON_GUID);
			UMLTestRepositories.insert(file, "INSERT INTO t_connector (Connector_Type, Start_Object_ID, End_Object_ID,"
					+ " ea_guid) SELECT ?, Object_ID, ?, ? FROM t_object WHERE ea_guid=?", "Realisation", login,
					"{6A0B5B1E-0102-4C1A-8B1A-000000000102}", UMLTestRepositories.PERSON_GUID);
			// This requirement is a t_objectrequires row of Address, not an object of its own. The
			// asserts expect "true" for REQUIREMENT_INTERNAL here and "false" for the realized
			// one.
			UMLTestRepositories.insert(file, "INSERT INTO t_objectrequires (Object_ID, Requirement, ReqType, Status,"
					+ " Stability, Difficulty, Priority, LastUpdate) SELECT Object_ID, ?, ?, ?, ?, ?, ?, ?"
					+ " FROM t_object WHERE ea_guid=?", "Valid zip code", "Functional", "Proposed", "High", "Medium",
					"Low", "2024-05-02 11:00:00", UMLTestRepositories.ADDRESS_GUID);

			// The contributor is given without the enabled proxy, yet the asserts below expect its
			// annotations.
			EAResourceImpl resource = load(file, true, new RequirementsElementContributor());
			try {
				// realized by Person
				Map<String, String> details = element(resource, UMLTestRepositories.PERSON_GUID)
						.getEAnnotation(IEARequirements.REQUIREMENT_PREFIX + "/Requirement_Login").getDetails().map();
				assertEquals("Login", details.get(IEARequirements.REQUIREMENT_NAME));
				assertEquals("Users log in", details.get(IEARequirements.REQUIREMENT_TEXT));
				assertEquals("Approved", details.get(IEARequirements.REQUIREMENT_STATUS));
				assertEquals("High", details.get(IEARequirements.REQUIREMENT_PRIORITY));
				assertEquals("false", details.get(IEARequirements.REQUIREMENT_INTERNAL));
				// Only the text up to the minute is compared, so the test does not depend on how
				// seconds are written out.
				assertTrue(details.get(IEARequirements.REQUIREMENT_LAST_UPDATE).startsWith("2024-05-01 10:00"));
				// internal to Address
				details = element(resource, UMLTestRepositories.ADDRESS_GUID)
						.getEAnnotation(IEARequirements.REQUIREMENT_PREFIX + "/Requirement_Valid_zip_code").getDetails()
						.map();
				// The annotation source shows the name "Valid zip code" as
				// "Requirement_Valid_zip_code", with spaces turned into underscores.
				assertEquals("Valid zip code", details.get(IEARequirements.REQUIREMENT_NAME));
				assertEquals("High", details.get(IEARequirements.REQUIREMENT_STABILITY));
				assertEquals("true", details.get(IEARequirements.REQUIREMENT_INTERNAL));
				assertTrue(details.get(IEARequirements.REQUIREMENT_LAST_UPDATE).startsWith("2024-05-02 11:00"));
			} finally {
				resource.unload();
			}
		}
	}

	@Test
	public void enablementIsReadFromTheNodeAndKeysNamedHere() {
		// The extension preferences live in the same node as the general EA UML preferences.
		assertEquals(IEAUMLPreferencesConstants.EA_UML_PREFERENCES_NODE,
				IEASpecificExtensions.EA_SPECIFICS_PREFERENCES_NODE);
		// Each expected key comes from the contributor's label, so renaming a label changes its
		// preference key.
		assertEquals(key(new ClassifierElementContributor()), IEASpecificExtensions.EA_SPECIFICS_CLASSIFIER_PREF_KEY);
		assertEquals(key(new ConnectorElementContributor()), IEASpecificExtensions.EA_SPECIFICS_CONNECTOR_PREF_KEY);
		assertEquals(key(new OperationElementContributor()), IEASpecificExtensions.EA_SPECIFICS_OPERATION_PREF_KEY);
		assertEquals(key(new ParameterElementContributor()), IEASpecificExtensions.EA_SPECIFICS_PARAMETER_PREF_KEY);
		assertEquals(key(new PropertyElementContributor()), IEASpecificExtensions.EA_SPECIFICS_PROPERTY_PREF_KEY);
		assertEquals(key(new ExposedInterfaceContributor()),
				IEASpecificExtensions.EA_SPECIFICS_EXPOSED_INTERFACES_PREF_KEY);
	}

	private static String key(IElementContributor contributor) {
		// LABEL_TO_KEY_CONVERTER turns a label into the key under which enablement is stored.
		return IEAUMLPreferencesConstants.LABEL_TO_KEY_CONVERTER.convert(contributor.getLabel());
	}

	@Test
	public void uniqueStereotypeResolverResolvesAnUnqualifiedName() {
		ResourceSet resourceSet = new ResourceSetImpl();
		EAResourceUMLUtils.initStandaloneResourceSet(resourceSet);
		// initStandaloneResourceSet runs first so that the standard profile URI resolves without a
		// running platform.
		Profile standard = (Profile) resourceSet.getResource(URI.createURI(UMLResource.STANDARD_PROFILE_URI),
				true).getContents().get(0);
		Profile other = UMLFactory.eINSTANCE.createProfile();
		other.createOwnedStereotype("Entity", false);
		other.createOwnedStereotype("Block", false);
		UniqueStereotypeResolver resolver = new UniqueStereotypeResolver();

		// The name "entity" finds the standard profile's "Entity", so the match ignores case.
		assertEquals(standard.getOwnedStereotype("Entity"),
				resolver.getMatchingStereotype(Collections.singletonList(standard), "entity", null, null));
		// The same profile listed twice still counts as one stereotype, so the result is unique.
		assertEquals(other.getOwnedStereotype("Block"),
				resolver.getMatchingStereotype(Arrays.asList(standard, other, other), "Block", null, null));
		// two different stereotypes of that name, or none
		assertNull(resolver.getMatchingStereotype(Arrays.asList(standard, other), "Entity", null, null));
		assertNull(resolver.getMatchingStereotype(Arrays.asList(standard, other), "Unknown", null, null));
		// Unlike the annotation contributors, the resolver reports itself as enabled by default.
		assertTrue(resolver.isDefaultEnabled());
	}
}
