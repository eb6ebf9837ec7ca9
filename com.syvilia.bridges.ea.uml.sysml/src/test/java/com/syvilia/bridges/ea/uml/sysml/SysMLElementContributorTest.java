/*
 * Checks that an EA Requirement row placed under the class Address loads as a UML class nested in
 * Address and is found by its own GUID. The row is inserted by SQL into a small test repository
 * before loading, with a SysML contributor forced on, and the resource is unloaded at the end.
 */
package com.syvilia.bridges.ea.uml.sysml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.IEAUMLLoadOptions;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;

import java.io.File;

import org.eclipse.uml2.uml.Class;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check (see {@link UMLTestRepositories}): EA requirements load as classes
 * nested in the element that is their parent.
 */
public class SysMLElementContributorTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so every run starts
	 * from a new repository file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRequirementUnderTheSecondClassOfAPackageIsLoaded() throws Exception {
		File file = UMLTestRepositories.newRepository(folder.newFile("sysml.qea"));
		UMLTestRepositories.fillSmallModel(file);
		// Person is the first class of the package Domain, Address the second
		UMLTestRepositories.insert(file, "INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, ea_guid)"
				+ " SELECT ?, ?, Package_ID, Object_ID, ? FROM t_object WHERE ea_guid=?", "Requirement", "Audit",
				"{6A0B5B1E-0301-4C1A-8B1A-000000000301}", UMLTestRepositories.ADDRESS_GUID);

		EAResourceImpl resource = UMLTestRepositories.connect(file, true);
		try {
			// The anonymous subclass returns true from isDefaultEnabled, so the contributor is
			// active in this test. It is registered before load.
			resource.getResourceSet().getLoadOptions().put(IEAUMLLoadOptions.UML_LOAD_EXTENSION,
					new SysMLElementContributor() {
						@Override
						public boolean isDefaultEnabled() {
							return true;
						}
					});
			UMLTestRepositories.load(resource);
			assertEquals(0, resource.getErrors().size());

			EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
			Class address = (Class) context.getElementForGuid(UMLTestRepositories.ADDRESS_GUID);
			Class audit = (Class) address.getNestedClassifier("Audit");
			// If the assertion fails, its message lists Address's nested classifiers.
			assertNotNull(address.getNestedClassifiers().toString(), audit);
			assertSame(audit, context.getElementForGuid("{6A0B5B1E-0301-4C1A-8B1A-000000000301}"));
		} finally {
			// Runs in finally, so the resource is unloaded even when an assertion fails.
			resource.unload();
		}
	}
}
