/*
 * Before any test, reads the profile entry of the bundle's plugin.xml from the class path and
 * registers its namespace URI and location the way the platform would. It also redirects the
 * bundle's platform plugin URI to the class path folder, so that location resolves without a
 * running platform. The test then inserts two requirement rows into a small repository of each
 * format, loads it with a RequirementsContributor that is enabled, and checks the stereotype
 * values, both the ones set and the defaults.
 */
package com.syvilia.bridges.ea.uml.extensions.requirements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.IEAUMLLoadOptions;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPlugin;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Behind the licence check (see {@link UMLTestRepositories}): EA requirements load as classes with
 * the stereotype Requirement of the requirements profile, registered as plugin.xml registers it.
 */
public class RequirementsContributorTest {

	/**
	 * Names the bundle whose platform plugin URI registerProfile redirects.
	 */
	private static final String BUNDLE = "com.syvilia.bridges.ea.uml.extensions.requirements";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The profile registration of plugin.xml, done standalone; the bundle's files are on the class path. */
	@BeforeClass
	public static void registerProfile() throws Exception {
		// Only the first profile element of plugin.xml is read.
		try (InputStream in = RequirementsContributorTest.class.getResourceAsStream("/plugin.xml")) {
			Element profile = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("profile").item(0);
			UMLPlugin.getEPackageNsURIToProfileLocationMap().put(profile.getAttribute("uri"),
					URI.createURI(profile.getAttribute("location")));
		}
		// Maps the prefix platform:/plugin/<BUNDLE>/ to the folder of plugin.xml. For example,
		// file:/x/classes/plugin.xml is trimmed to file:/x/classes and then gains an empty segment
		// so it ends in '/', which EMF needs for a prefix mapping.
		URIConverter.URI_MAP.put(URI.createPlatformPluginURI("/" + BUNDLE + "/", true),
				URI.createURI(RequirementsContributorTest.class.getResource("/plugin.xml").toString()).trimSegments(1)
						.appendSegment(""));
	}

	@Test
	public void requirementsLoadAsTheProfileSays() throws Exception {
		for (String name : Arrays.asList("requirements.qea", "requirements.eap")) {
			File file = UMLTestRepositories.newRepository(folder.newFile(name));
			// Provides the Domain package and Person, whose row the inserts below copy Package_ID
			// from.
			UMLTestRepositories.fillSmallModel(file);
			// two requirements in Person's package: one with all values, one with values the profile does not name
			String sql = "INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid, Note, Stereotype,"
					+ " PDATA1, PDATA2, PDATA3, PDATA5, Phase, Alias, Version, Author) SELECT ?, ?, Package_ID, ?, ?,"
					+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM t_object WHERE ea_guid=?";
			// The columns become profile values: Stereotype Functional is type, PDATA1 Approved is
			// status, PDATA2 Low is priority, PDATA3 High is difficulty, PDATA5 access is
			// keywords, Note is notes, and Phase, Alias, Version and Author go to their namesakes.
			UMLTestRepositories.insert(file, sql, "Requirement", "Login", 0,
					"{6A0B5B1E-0201-4C1A-8B1A-000000000201}", "Users log in", "Functional", "Approved", "Low", "High",
					"access", "1.0", "REQ-1", "1.1", "Ann", UMLTestRepositories.PERSON_GUID);
			// Status is 'Unknown' and priority is missing, so the checks below expect the
			// profile's defaults.
			UMLTestRepositories.insert(file, sql, "Requirement", "Logout", 0, "{6A0B5B1E-0202-4C1A-8B1A-000000000202}",
					null, null, "Unknown", null, null, null, null, null, null, null, UMLTestRepositories.PERSON_GUID);

			EAResourceImpl resource = UMLTestRepositories.connect(file, true);
			try {
				// An anonymous subclass that is enabled by default, so the load uses it.
				resource.getResourceSet().getLoadOptions().put(IEAUMLLoadOptions.UML_LOAD_EXTENSION,
						new RequirementsContributor() {
							@Override
							public boolean isDefaultEnabled() {
								return true;
							}
						});
				UMLTestRepositories.load(resource);
				assertEquals(resource.getErrors().stream().map(Resource.Diagnostic::getMessage)
						.collect(Collectors.joining("\n")), 0, resource.getErrors().size());

				EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
				Package domain = (Package) context.getElementForGuid(UMLTestRepositories.DOMAIN_GUID);
				// the four elements of the small model and the two requirements
				assertEquals(6, domain.getPackagedElements().size());
				Class login = (Class) domain.getOwnedType("Login");
				assertNotNull(login);
				// The requirement's guid resolves to the very same class.
				assertSame(login, context.getElementForGuid("{6A0B5B1E-0201-4C1A-8B1A-000000000201}"));
				// The stereotype is qualified by the profile name EARequirements.
				Stereotype requirement = login.getAppliedStereotype("EARequirements::Requirement");
				assertNotNull(login.getAppliedStereotypes().toString(), requirement);
				assertEquals("REQ-1", login.getValue(requirement, "alias"));
				assertEquals("Users log in", login.getValue(requirement, "notes"));
				assertEquals("access", login.getValue(requirement, "keywords"));
				assertEquals("1.0", login.getValue(requirement, "phase"));
				assertEquals("1.1", login.getValue(requirement, "version"));
				assertEquals("Ann", login.getValue(requirement, "author"));
				// Enumeration values come back as elements and are compared by name through
				// literal.
				assertEquals("Approved", literal(login.getValue(requirement, "status")));
				assertEquals("Low", literal(login.getValue(requirement, "priority")));
				assertEquals("High", literal(login.getValue(requirement, "difficulty")));
				assertEquals("Functional", literal(login.getValue(requirement, "type")));

				// the profile's defaults
				Class logout = (Class) domain.getOwnedType("Logout");
				assertEquals("Proposed", literal(logout.getValue(requirement, "status")));
				assertEquals("Medium", literal(logout.getValue(requirement, "priority")));
			} finally {
				// Unloaded before the next format's repository is made.
				resource.unload();
			}
		}
	}

	/**
	 * Named elements such as enumeration literals give their name; anything else, null included,
	 * gives its String.valueOf text.
	 */
	private static String literal(Object value) {
		return value instanceof NamedElement ? ((NamedElement) value).getName() : String.valueOf(value);
	}
}
