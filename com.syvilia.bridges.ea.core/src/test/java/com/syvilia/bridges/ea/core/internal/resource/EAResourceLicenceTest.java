/*
 * Runs two tests that load or save a model through an EAResourceFactory registered for the EA file
 * extension, with HXTTAccess passed as the database driver load option, and checks that without a
 * valid licence both paths end in the same refusal message. The first loads a temporary file and
 * checks that the refusal becomes the resource's single error, the name of its single root EClass,
 * a read-only state and the message of a failed save. The second creates a new resource and checks
 * that a failing save still leaves a file equal to the class path template.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Assume;
import org.junit.Test;

/**
 * Loading a model outside Eclipse ends at the licence check: the refusal is the resource's error,
 * and its root is the EClass the UML editor looks for.
 */
public class EAResourceLicenceTest {

	@Test
	public void refusalIsTheErrorAndRootOfTheResource() throws Exception {
		// createTempFile leaves an empty file; the template is copied over it only when found
		// relative to the working directory, and otherwise the same refusal is expected on the
		// empty file.
		final File model = File.createTempFile("licence", ".eap");
		model.deleteOnExit();
		final File template = new File("template/empty.eap");
		if (template.isFile()) {
			Files.copy(template.toPath(), model.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		final ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION,
				new EAResourceFactory());
		// The driver travels as a load option, which the resource set hands to the resource when
		// getResource loads it on demand.
		resourceSet.getLoadOptions().put(EAResource.OPTION_DB_DRIVER, new HXTTAccess());

		final Resource resource = resourceSet.getResource(URI.createFileURI(model.getAbsolutePath()), true);

		assertTrue(resource instanceof EAResourceImpl);
		assertEquals(1, resource.getErrors().size());
		final String refusal = resource.getErrors().get(0).getMessage();
		assertTrue(refusal, refusal.startsWith("Invalid or missing license for SYVILIA EA-Bridge: "));
		assertEquals(1, resource.getContents().size());
		final EClass root = (EClass) resource.getContents().get(0);
		assertEquals(refusal + "; please make sure you have a valid license: http://www.syvilia.com/eabridge/",
				root.getName());
		// The refused resource has no EAFactoryContext to adapt to.
		assertNull(((EAResourceImpl) resource).adapt(EAFactoryContext.class, null));
		assertTrue(((EAResource) resource).isReadonly());

		try {
			resource.save(null);
			fail("saved without a licence");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(refusal));
		}
		// Unloading empties the contents, so the error root goes as well.
		resource.unload();
		assertTrue(resource.getContents().isEmpty());
	}

	@Test
	public void savingANewModelMakesItsFileFromTheTemplateThenMeetsTheRefusal() throws Exception {
		final URL template = EAResourceImpl.class.getResource("/template/empty.eap");
		// Skips rather than fails when the template is not on the class path.
		Assume.assumeNotNull(template);
		// Only a name is made here, with no file created, so any file found later was written by
		// the save.
		final File model = new File(System.getProperty("java.io.tmpdir"), "new" + System.nanoTime() + ".eap");
		model.deleteOnExit();
		final ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION,
				new EAResourceFactory());
		resourceSet.getLoadOptions().put(EAResource.OPTION_DB_DRIVER, new HXTTAccess());
		final Resource resource = resourceSet.createResource(URI.createFileURI(model.getAbsolutePath()));
		resource.getContents().add(EcoreFactory.eINSTANCE.createEPackage());

		try {
			resource.save(null);
			fail("saved without a licence");
		} catch (IOException e) {
			// The save stops at the licence check with the refusal text in its message.
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid or missing license for SYVILIA EA-Bridge: "));
		}
		// The file that save made already holds exactly the template's bytes, so the copy comes
		// before the check.
		try (InputStream in = template.openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(model.toPath()));
		}
	}
}
