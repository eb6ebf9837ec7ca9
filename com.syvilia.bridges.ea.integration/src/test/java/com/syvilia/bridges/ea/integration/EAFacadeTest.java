/*
 * Swaps System.out in setUp for a buffer, so the calls EALink prints can be read back by
 * linkCalls; tearDown restores it. Each test gets a fresh small repository in a temporary folder.
 * Calls that take a URI or a path are judged by the lines they print. Element calls first load the
 * model through load(), and tearDown unloads that resource. thrown runs a call and hands back the
 * expected exception, failing on any other outcome.
 */
package com.syvilia.bridges.ea.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;
import com.syvilia.bridges.ea.uml.internal.factories.EAUMLContentFactory;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EAFacade's calls on a repository, with the EALink stand-in, which reports that the modelling tool
 * is not running: actions only print, the selection is null, nothing can be shown. The element calls
 * run on a small model loaded behind the licence check (see UMLTestRepositories).
 */
public class EAFacadeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File model;
	private URI uri;
	private EAResourceImpl resource;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The real System.out, restored in tearDown so later tests do not print into this buffer.
	 */
	private PrintStream stdout;

	@Before
	public void setUp() throws Exception {
		model = UMLTestRepositories.newRepository(folder.newFile("small.eap"));
		UMLTestRepositories.fillSmallModel(model);
		uri = URI.createFileURI(model.getAbsolutePath());
		stdout = System.out;
		// From here on, every line EALink prints lands in out, which linkCalls parses.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
		// Only tests that called load() have a resource to release.
		if (resource != null) {
			resource.unload();
		}
	}

	@Test
	public void actionsOnAModelFileReachTheToolWhichIsNotRunning() {
		String path = model.getAbsolutePath();
		EAFacade.openEA(uri);
		EAFacade.openEA(path);
		EAFacade.syncStereotypes(uri, "profile", Arrays.asList("entity"));
		EAFacade.closeEA(uri);
		// openEA prints as showEA, and the URI and the path overloads print the same absolute
		// path.
		assertEquals(Arrays.asList("showEA(" + path + ")", "showEA(" + path + ")", "syncStereotypes(" + path + ")",
				"closeEA(" + path + ")"), linkCalls());
	}

	@Test
	public void theToolReportsNoSelectionAndShowsNothing() {
		assertNull(EAFacade.getSelectedElementGuidsInProjectView(uri));
		assertNull(EAFacade.getSelectedElementGuidsInProjectView(model.getAbsolutePath()));
		assertFalse(EAFacade.showElementInEAProjectView(uri, UMLTestRepositories.PERSON_GUID, "element"));
		assertFalse(EAFacade.showElementInEAProjectView(model.getAbsolutePath(), UMLTestRepositories.PERSON_GUID, null));
		// The four queries print four calls between them, though none of them succeeds.
		assertEquals(4, linkCalls().size());
	}

	@Test
	public void wrongArgumentsAreRefusedAsDocumented() {
		// This file is never created, so the facade cannot open it.
		URI missing = URI.createFileURI(new File(folder.getRoot(), "missing.eap").getAbsolutePath());
		// openEA wraps the FileNotFoundException in an IllegalArgumentException.
		assertEquals(FileNotFoundException.class, thrown(IllegalArgumentException.class, () -> {
			EAFacade.openEA(missing);
			return null;
		}).getCause().getClass());
		thrown(IllegalArgumentException.class, () -> EAFacade.getSelectedElementGuidsInProjectView(missing));
		thrown(NullPointerException.class, () -> {
			EAFacade.closeEA((String) null);
			return null;
		});
		thrown(NullPointerException.class, () -> {
			// An empty stereotype list is refused like a null path, with a NullPointerException.
			EAFacade.syncStereotypes(model.getAbsolutePath(), "profile", Collections.<String> emptyList());
			return null;
		});
		thrown(IllegalArgumentException.class,
				() -> EAFacade.showElementInEAProjectView(uri, UMLTestRepositories.PERSON_GUID, "no such type"));
		// None of the refused calls prints anything: the arguments are checked before EALink is
		// called.
		assertEquals(Collections.emptyList(), linkCalls());
	}

	@Test
	public void anElementThatCannotBeShownFallsBackToItsParentsWithoutShell() throws Exception {
		Package domain = load().getNestedPackage("Domain");
		Class person = (Class) domain.getOwnedType("Person");
		assertTrue(EAResourceUtils.isEAConnectedElement(person));
		// Drops what loading printed, so only the show calls are counted.
		out.reset();

		assertFalse(EAFacade.showElementInEAProjectView(person.getOwnedAttribute("name", null), null));
		String path = model.getAbsolutePath();
		// the attribute, then Person, Domain and the root model: the tool shows none of them
		assertEquals(Collections.nCopies(4, "showElementInEAProjectView(" + path + ")"), linkCalls());
	}

	@Test
	public void aConnectorWithoutShellIsRefusedAsDocumented() throws Exception {
		Class employee = (Class) load().getNestedPackage("Domain").getOwnedType("Employee");
		out.reset();
		assertEquals("Connectors cannot be shown in the project browser of the EA.",
				thrown(IllegalArgumentException.class,
						() -> EAFacade.showElementInEAProjectView(employee.getGeneralizations().get(0), null))
						.getMessage());
		// The connector is refused before EALink is called.
		assertEquals(Collections.emptyList(), linkCalls());
	}

	@Test
	public void aPlainUmlElementIsNotAnEAElement() {
		// Made by the plain UML factory, outside any EA resource.
		Class plain = UMLFactory.eINSTANCE.createModel().createOwnedClass("Plain", false);
		assertEquals("The given element is not a supported EA model element",
				thrown(IllegalArgumentException.class, () -> EAFacade.showElementInEAProjectView(plain, null))
						.getMessage());
	}

	/** The small model loaded behind the licence check, its resource at the model file's URI. */
	private Model load() throws Exception {
		ResourceSet resourceSet = new ResourceSetImpl();
		EAResourceUMLUtils.initStandaloneResourceSet(resourceSet);
		// Stored in the field so tearDown unloads it; the cast needs createResource to give an
		// EAResourceImpl for the file URI.
		resource = ConnectedResourceHelper.connect((EAResourceImpl) resourceSet.createResource(uri),
				new EAUMLContentFactory(), TestDatabases.open(model, true, TestDatabases.standaloneDrivers(),
						new HashMap<Object, Object>()));
		UMLTestRepositories.load(resource);
		// get() throws if no root object is a Model; roots of other kinds are skipped.
		return (Model) resource.getContents().stream().filter(Model.class::isInstance).findFirst().get();
	}

	/** The stand-in's calls printed since the test began, e.g. "showEA(/path/small.eap)". */
	private List<String> linkCalls() {
		// Keeps the lines starting with EALink. and cuts each one from after that prefix to the
		// parenthesis before '): ', so 'EALink.showEA(/t/small.eap): ...' gives
		// 'showEA(/t/small.eap)'; every such line must contain '): '.
		return Arrays.stream(out.toString().split("\\R")).filter(line -> line.startsWith("EALink."))
				.map(line -> line.substring("EALink.".length(), line.indexOf("): ") + 1)).collect(Collectors.toList());
	}

	private static <T extends Throwable> T thrown(java.lang.Class<T> type, Callable<?> call) {
		try {
			call.call();
		} catch (Throwable t) {
			// A throwable of any other type becomes an AssertionError with that throwable as its
			// cause.
			if (type.isInstance(t)) {
				return type.cast(t);
			}
			throw new AssertionError("expected " + type.getName() + ", got " + t, t);
		}
		// Reached only when the call returned normally; fail throws, and the return only satisfies
		// the compiler.
		fail("expected " + type.getName());
		return null;
	}
}
