/*
 * Checks that loading a model through a standalone EMF resource set ends at the licence check,
 * both for an .eap file copied from a bundled template and for a .qea repository built by test
 * helpers. Both tests share assertRefused, which expects exactly one error starting with the
 * refusal text, a single EClass root named after that error plus a hint, and a read-only
 * EAResource.
 */
package com.syvilia.bridges.ea.uml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Outside Eclipse, through EAResourceUMLUtils.initStandaloneResourceSet (the README's example):
 * opening a model ends at the licence check, whose refusal is the resource's error and root.
 */
public class EAUMLLicenceTest {

	/**
	 * Only a prefix: the refusal message is matched with startsWith, so any text after it still
	 * passes.
	 */
	private static final String REFUSAL = "Invalid or missing license";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void standaloneExampleEndsWithTheLicenceRefusal() throws Exception {
		File file = folder.newFile("model.eap");
		try (InputStream template = EAResourceImpl.class.getResourceAsStream("/template/empty.eap")) {
			// REPLACE_EXISTING is required because newFile has already created the empty file, and
			// without it the copy would fail with FileAlreadyExistsException.
			Files.copy(template, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		// the README's example
		ResourceSet resourceSet = new ResourceSetImpl();
		EAResourceUMLUtils.initStandaloneResourceSet(resourceSet);
		Resource resource = resourceSet.getResource(URI.createFileURI(file.getAbsolutePath()), true);
		System.out.println(resource.getErrors().get(0).getMessage());

		assertRefused(resource);
	}

	@Test
	public void qeaModelInAResourceSetEndsWithTheLicenceRefusal() throws Exception {
		File file = UMLTestRepositories.newRepository(folder.newFile("model.qea"));
		UMLTestRepositories.fillSmallModel(file);

		ResourceSet resourceSet = new ResourceSetImpl();
		EAResourceUMLUtils.initStandaloneResourceSet(resourceSet);
		// initStandaloneResourceSet registers the factory for eap and eapx only
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("qea", new EAResourceFactory());
		Resource resource = resourceSet.getResource(URI.createFileURI(file.getAbsolutePath()), true);

		assertRefused(resource);
	}

	private static void assertRefused(Resource resource) {
		assertTrue(resource instanceof EAResource);
		assertEquals(1, resource.getErrors().size());
		String refusal = resource.getErrors().get(0).getMessage();
		// The refusal text is the failure message, so a mismatch shows what was actually reported.
		assertTrue(refusal, refusal.startsWith(REFUSAL));
		assertEquals(1, resource.getContents().size());
		assertTrue(resource.getContents().get(0) instanceof EClass);
		// The root's name is the error message with LICENSE_HINT appended, which ties the content
		// to the same refusal.
		assertEquals(refusal + EAResourceImpl.LICENSE_HINT, ((EClass) resource.getContents().get(0)).getName());
		assertTrue(((EAResource) resource).isReadonly());
	}
}
