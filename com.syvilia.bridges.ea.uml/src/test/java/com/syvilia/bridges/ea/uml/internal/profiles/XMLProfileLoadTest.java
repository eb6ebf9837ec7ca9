package com.syvilia.bridges.ea.uml.internal.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.emf.common.util.URI;

import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check: a repository whose element carries a stereotype of an XML profile,
 * stored in the repository (as EA does in t_trxtypes) or in a file along the profile lookup paths,
 * loads with the stereotype applied and its tagged values set.
 */
public class XMLProfileLoadTest {

	private static final String ADDRESS_GUID = UMLTestRepositories.ADDRESS_GUID;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void elementOfTheRepositoryGetsTheStereotypeOfItsXmlProfile() throws Exception {
		File model = newProfiledRepository("profiled.qea");
		// the profile stored in the repository
		UMLTestRepositories.update(model, "INSERT INTO t_trxtypes (Description, Notes) VALUES (?, ?)", "UMLProfile",
				UMLProfileConverterTest.PROFILE_XML);

		EAResourceImpl resource = UMLTestRepositories.connect(model, true);
		UMLTestRepositories.load(resource);

		assertStereotypeWithTaggedValues(resource);
	}

	@Test
	public void xmlProfileFileNextToTheRepositoryIsFound() throws Exception {
		File model = newProfiledRepository("sibling" + System.nanoTime() + ".qea");
		EAResourceImpl resource = UMLTestRepositories.connect(model, true);
		File profileFile = siblingOf(resource, "Devices.xml");
		File resourceFile = new File(resource.getURI().toFileString());
		try {
			// the folder of the resource's file is searched; the test's resource names a file of its own
			Files.write(resourceFile.toPath(), new byte[0]);
			Files.write(profileFile.toPath(), UMLProfileConverterTest.PROFILE_XML.getBytes(StandardCharsets.ISO_8859_1));
			resource.getResourceSet().getLoadOptions().put("UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", true);
			UMLTestRepositories.load(resource);

			Profile profile = assertStereotypeWithTaggedValues(resource);
			assertEquals(URI.createFileURI(profileFile.getAbsolutePath()).appendFileExtension("profile.uml"),
					profile.eResource().getURI());
		} finally {
			Files.deleteIfExists(profileFile.toPath());
			Files.deleteIfExists(resourceFile.toPath());
		}
	}

	@Test
	public void profilesOfAnMdgTechnologyFileAreFoundByTheirNames() throws Exception {
		File model = newProfiledRepository("mdg" + System.nanoTime() + ".qea");
		// Employee carries a stereotype of the technology's second profile
		UMLTestRepositories.update(model, "INSERT INTO t_xref (XrefID, Name, Type, Visibility, Description, Client)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", "{6A0B5B1E-0074-4C1A-8B1A-000000000074}", "Stereotypes",
				"element property", "Public", "@STEREO;Name=anything;FQName=Kinds::anything;@ENDSTEREO;",
				UMLTestRepositories.EMPLOYEE_GUID);
		EAResourceImpl resource = UMLTestRepositories.connect(model, true);
		File profileFile = siblingOf(resource, "DeviceTech.xml");
		File resourceFile = new File(resource.getURI().toFileString());
		try {
			// the folder of the resource's file is searched; the test's resource names a file of its own
			Files.write(resourceFile.toPath(), new byte[0]);
			Files.write(profileFile.toPath(), UMLProfileConverterTest.MDG_XML.getBytes(StandardCharsets.ISO_8859_1));
			resource.getResourceSet().getLoadOptions().put("UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", true);
			UMLTestRepositories.load(resource);

			Profile devices = assertStereotypeWithTaggedValues(resource);
			EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
			org.eclipse.uml2.uml.Class employee = (org.eclipse.uml2.uml.Class) context
					.getElementForGuid(UMLTestRepositories.EMPLOYEE_GUID);
			Stereotype anything = employee.getAppliedStereotype("Kinds::anything");
			assertNotNull("applied stereotypes: " + employee.getAppliedStereotypes(), anything);
			assertSame(devices.eResource(), anything.getProfile().eResource());
		} finally {
			Files.deleteIfExists(profileFile.toPath());
			Files.deleteIfExists(resourceFile.toPath());
		}
	}

	@Test
	public void xmlProfileFileThatIsNoXmlDoesNotStopTheLoad() throws Exception {
		File model = newProfiledRepository("broken" + System.nanoTime() + ".qea");
		EAResourceImpl resource = UMLTestRepositories.connect(model, true);
		File profileFile = siblingOf(resource, "Devices.xml");
		File resourceFile = new File(resource.getURI().toFileString());
		try {
			// the folder of the resource's file is searched; the test's resource names a file of its own
			Files.write(resourceFile.toPath(), new byte[0]);
			// found by its name, but no XML
			String broken = UMLProfileConverterTest.PROFILE_XML.replace("</Stereotypes>", "</Stereotype>");
			Files.write(profileFile.toPath(), broken.getBytes(StandardCharsets.ISO_8859_1));
			resource.getResourceSet().getLoadOptions().put("UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", true);
			UMLTestRepositories.load(resource);

			org.eclipse.uml2.uml.Class address = getAddress(resource);
			assertEquals("Address", address.getName());
			assertTrue(address.getAppliedStereotypes().isEmpty());
			// the tagged values are kept as plain tagged values
			assertEquals("Initech", address.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValue")
					.getDetails().get("vendor"));
		} finally {
			Files.deleteIfExists(profileFile.toPath());
			Files.deleteIfExists(resourceFile.toPath());
		}
	}

	@Test
	public void xmlProfileFileChangedBeforeTheNextScopeIsIndexedAgain() throws Exception {
		// the loader indexes the sibling scope first, then the project scope, which holds the same file
		File profileFile = folder.newFile("Devices.xml");
		URI uri = URI.createFileURI(profileFile.getAbsolutePath());
		Files.write(profileFile.toPath(), UMLProfileConverterTest.PROFILE_XML.getBytes(StandardCharsets.ISO_8859_1));
		UMLProfileIndexer indexer = new UMLProfileIndexer();
		indexer.addProfiles(Arrays.asList(uri), UMLProfileIndexer.Scope.XmlSibling);

		String renamed = UMLProfileConverterTest.PROFILE_XML.replace("name=\"Devices\"", "name=\"Gadgets\"");
		Files.write(profileFile.toPath(), renamed.getBytes(StandardCharsets.ISO_8859_1));
		profileFile.setLastModified(profileFile.lastModified() + 2000);
		indexer.addProfiles(Arrays.asList(uri), UMLProfileIndexer.Scope.XmlInProject);

		assertEquals(Arrays.asList(uri), indexer.getProfiles("Gadgets", UMLProfileIndexer.Scope.XmlInProject));
	}

	/**
	 * The small repository, whose class Address carries the stereotype "device" of the profile
	 * "Devices" with two tagged values.
	 */
	private File newProfiledRepository(String name) throws Exception {
		File model = UMLTestRepositories.newRepository(folder.newFile(name));
		UMLTestRepositories.fillSmallModel(model);
		UMLTestRepositories.update(model, "UPDATE t_object SET Stereotype=? WHERE ea_guid=?", "device", ADDRESS_GUID);
		UMLTestRepositories.update(model, "INSERT INTO t_xref (XrefID, Name, Type, Visibility, Description, Client)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", "{6A0B5B1E-0071-4C1A-8B1A-000000000071}", "Stereotypes",
				"element property", "Public", "@STEREO;Name=device;FQName=Devices::device;@ENDSTEREO;", ADDRESS_GUID);
		UMLTestRepositories.update(model, "INSERT INTO t_objectproperties (Object_ID, Property, [Value], ea_guid)"
				+ " SELECT Object_ID, ?, ?, ? FROM t_object WHERE ea_guid=?", "vendor", "Initech",
				"{6A0B5B1E-0072-4C1A-8B1A-000000000072}", ADDRESS_GUID);
		UMLTestRepositories.update(model, "INSERT INTO t_objectproperties (Object_ID, Property, [Value], ea_guid)"
				+ " SELECT Object_ID, ?, ?, ? FROM t_object WHERE ea_guid=?", "slots", "8",
				"{6A0B5B1E-0073-4C1A-8B1A-000000000073}", ADDRESS_GUID);
		return model;
	}

	/**
	 * A file in the folder of the resource (the lookup path "same folder"), named after the
	 * resource.
	 */
	private static File siblingOf(EAResourceImpl resource, String name) {
		File resourceFile = new File(resource.getURI().toFileString());
		return new File(resourceFile.getParentFile(), resourceFile.getName() + "-" + name);
	}

	private static org.eclipse.uml2.uml.Class getAddress(EAResourceImpl resource) {
		EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
		org.eclipse.uml2.uml.Class address = (org.eclipse.uml2.uml.Class) context.getElementForGuid(ADDRESS_GUID);
		assertNotNull(address);
		return address;
	}

	private static Profile assertStereotypeWithTaggedValues(EAResourceImpl resource) {
		org.eclipse.uml2.uml.Class address = getAddress(resource);
		Stereotype device = address.getAppliedStereotype("Devices::device");
		assertNotNull("applied stereotypes: " + address.getAppliedStereotypes(), device);
		Profile profile = device.getProfile();
		assertTrue(profile.isDefined());
		assertSame(resource.getResourceSet(), profile.eResource().getResourceSet());
		assertEquals(1, address.getAppliedStereotypes().size());
		assertEquals("Initech", address.getValue(device, "vendor"));
		assertEquals(8, address.getValue(device, "slots"));
		// the tagged values became stereotype properties, not plain tagged values
		assertNull(address.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValue"));
		return profile;
	}
}
