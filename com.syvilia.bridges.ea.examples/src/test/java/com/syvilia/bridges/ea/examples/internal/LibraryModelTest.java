/*
 * Runs once for each repository in LibraryRepository.MODELS. Each one is copied into the temporary
 * folder, connected and loaded through UMLTestRepositories, and its Library package is then
 * checked class by class. The first missing or mistyped element fails the test, and the resource
 * is unloaded in a finally block before the next model is tried.
 */
package com.syvilia.bridges.ea.examples.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check (uml's UMLTestRepositories): the example model Library.eap of each
 * example project loads with the elements that the cheat-sheet actions and the example files name.
 */
public class LibraryModelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exampleModelsHoldTheNamedElements() throws Exception {
		for (File model : LibraryRepository.MODELS) {
			// A new folder is made for each model because both copies are named Library.eap, and
			// Files.copy without options fails if the target already exists.
			File copy = new File(folder.newFolder(), "Library.eap");
			Files.copy(model.toPath(), copy.toPath());
			EAResourceImpl resource = UMLTestRepositories.connect(copy, true);
			try {
				UMLTestRepositories.load(resource);
				// The model path in the message tells which of the two repositories has load
				// errors.
				assertEquals(model + ": " + resource.getErrors(), 0, resource.getErrors().size());
				Model root = (Model) resource.getContents().get(0);
				assertEquals("LibraryModel", root.getName());
				Package library = root.getNestedPackage("Library");

				Class media = (Class) library.getOwnedType("Media");
				assertTrue(media.isAbstract());
				// A null type makes getOwnedAttribute match by name only.
				assertEquals("String", media.getOwnedAttribute("title", null).getType().getName());

				Property mediaList = ((Class) library.getOwnedType("Library")).getOwnedAttribute("media", media);
				assertEquals(VisibilityKind.PUBLIC_LITERAL, mediaList.getVisibility());
				assertTrue(mediaList.isMultivalued());

				Class book = (Class) library.getOwnedType("Book");
				assertEquals(media, book.getSuperClass("Media"));
				Enumeration bookCategory = (Enumeration) library.getOwnedType("BookCategory");
				assertEquals(bookCategory, book.getOwnedAttribute("category", null).getType());
				assertEquals(3, bookCategory.getOwnedLiterals().size());
				// This untyped length is the attribute that
				// SampleValidationRules.checkAttributeType reports for Book.
				assertNull(book.getOwnedAttribute("length", null).getType());
			} finally {
				resource.unload();
			}
		}
	}
}
