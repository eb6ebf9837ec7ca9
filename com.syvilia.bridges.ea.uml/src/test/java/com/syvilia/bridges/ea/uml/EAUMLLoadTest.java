/*
 * Builds a small repository with UMLTestRepositories in a temporary file, connects it, loads it
 * through the UML content factory, checks the UML2 model element by element, and unloads the
 * resource in a finally block. The repository format is chosen by the file suffix: .qea builds a
 * SQLite database and .eap copies an Access template. One test stores a name with a line break in
 * a row and checks the loaded name, the warning, its quick fix and its location. Another test
 * compares data hashes taken by fresh connections of two identically filled repositories, then
 * after a row is changed and changed back.
 */
package com.syvilia.bridges.ea.uml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvilia.bridges.ea.core.EAModelError;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check (see {@link UMLTestRepositories}): a small repository loads into a
 * UML2 model, and its data hash follows its data.
 */
public class EAUMLLoadTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so no repository is
	 * shared between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void smallSQLiteRepositoryLoadsIntoAUml2Model() throws Exception {
		// newFile creates an empty file; newRepository deletes it and then builds a SQLite
		// database from core's DDL script, because the name ends in .qea.
		assertSmallModelLoads(folder.newFile("small.qea"));
	}

	@Test
	public void smallAccessRepositoryLoadsIntoAUml2Model() throws Exception {
		// The .eap suffix makes newRepository copy the empty Access template, and connection then
		// uses a UCanAccess URL instead of SQLite.
		assertSmallModelLoads(folder.newFile("small.eap"));
	}

	/**
	 * Shared body of both load tests; every assertion below holds for either file format.
	 */
	private void assertSmallModelLoads(File repository) throws Exception {
		File file = UMLTestRepositories.newRepository(repository);
		UMLTestRepositories.fillSmallModel(file);
		// true opens the repository read-only, which is enough because this test only loads.
		EAResourceImpl resource = UMLTestRepositories.connect(file, true);
		try {
			UMLTestRepositories.load(resource);
			// The joined diagnostic messages serve as the failure message, so a failing count
			// shows the loader's own texts.
			assertEquals(messages(resource.getErrors()), 0, resource.getErrors().size());
			assertEquals(messages(resource.getWarnings()), 0, resource.getWarnings().size());

			// the root model (stereotype applications are roots too)
			List<Model> models = resource.getContents().stream().filter(Model.class::isInstance).map(Model.class::cast)
					.collect(Collectors.toList());
			assertEquals(1, models.size());
			Model model = models.get(0);
			assertEquals("Model", model.getName());
			Package domain = model.getNestedPackage("Domain");
			assertNotNull(domain);
			// Domain holds exactly Person, Address, Employee and the association lives; on a
			// mismatch, names() lists what was found.
			assertEquals(names(domain.getPackagedElements()), 4, domain.getPackagedElements().size());

			// getOwnedType returns null for an unknown name, which the assertNotNull checks below
			// catch; a non-class element fails here with a ClassCastException.
			Class person = (Class) domain.getOwnedType("Person");
			Class address = (Class) domain.getOwnedType("Address");
			Class employee = (Class) domain.getOwnedType("Employee");
			assertNotNull(person);
			assertNotNull(address);
			assertNotNull(employee);

			// attributes: a primitive type of UML's library and a class of the model
			Property name = person.getOwnedAttribute("name", null);
			// The row's Scope "Private" maps to UML's private visibility.
			assertEquals(VisibilityKind.PRIVATE_LITERAL, name.getVisibility());
			assertTrue(name.getType() instanceof PrimitiveType);
			assertEquals("String", name.getType().getName());
			assertTrue(String.valueOf(name.getType().eResource().getURI()), name.getType().eResource().getURI()
					.toString().endsWith("UMLPrimitiveTypes.library.uml"));
			Property addressAttribute = person.getOwnedAttribute("address", null);
			assertSame(address, addressAttribute.getType());
			// The row's LowerBound "0" and UpperBound "*" become lower 0 and upper -1, which is
			// UML's unlimited upper bound.
			assertEquals(0, addressAttribute.getLower());
			assertEquals(-1, addressAttribute.getUpper());

			// operation with its parameter and return type
			Operation setName = person.getOwnedOperation("setName", null, null);
			// getOwnedOperation with null name and type lists matches by name alone.
			assertNotNull(setName);
			assertEquals("Boolean", setName.getType().getName());
			// The return type "Boolean" is held as a return-direction parameter, so only IN
			// parameters are counted, and exactly one is expected.
			List<Parameter> in = setName.getOwnedParameters().stream()
					.filter(p -> p.getDirection() == ParameterDirectionKind.IN_LITERAL).collect(Collectors.toList());
			assertEquals(1, in.size());
			assertEquals("name", in.get(0).getName());
			assertEquals("String", in.get(0).getType().getName());
			// since=1.0 comes from the t_operationtag row written for setName.
			assertEquals(Collections.singletonMap("since", "1.0"), EAResourceUMLUtils.getEATaggedValues(setName));
			assertEquals(1, setName.getPreconditions().size());
			// The OCL text of the t_operationpres row becomes the first body of an opaque
			// expression.
			assertEquals("name <> null", ((OpaqueExpression) setName.getPreconditions().get(0).getSpecification())
					.getBodies().get(0));
			assertEquals(1, setName.getPostconditions().size());
			assertEquals("self.name = name", ((OpaqueExpression) setName.getPostconditions().get(0).getSpecification())
					.getBodies().get(0));
			// Preconditions must also appear among the operation's owned rules.
			assertTrue(setName.getOwnedRules().containsAll(setName.getPreconditions()));

			// generalization
			assertEquals(Collections.singletonList(person), employee.getGenerals());

			// association Person - Address with the navigable end "home"
			Association lives = (Association) domain.getPackagedElement("lives");
			// getPackagedElement returns null for an unknown name, so a missing association fails
			// here instead of in the casts below.
			assertNotNull(lives);
			assertTrue(lives.getEndTypes().contains(person));
			assertTrue(lives.getEndTypes().contains(address));
			// The end is looked up by its DestRole name "home" and its type Address; the member
			// ends listed by names() form the failure message.
			Property home = lives.getMemberEnd("home", address);
			assertNotNull(names(lives.getMemberEnds()), home);
			assertTrue(home.isNavigable());
			// lives is the only association in the repository, so Person must have exactly one.
			assertEquals(1, person.getAssociations().size());

			// stereotype defined in the repository, applied to Person, and Person's tagged value
			List<Stereotype> stereotypes = person.getAppliedStereotypes();
			assertEquals(1, stereotypes.size());
			assertEquals("entity", stereotypes.get(0).getName());
			// The stereotype application is a separate root object of the resource.
			assertNotNull(person.getStereotypeApplication(stereotypes.get(0)));
			assertTrue(address.getAppliedStereotypes().isEmpty());
			// table=PERSON comes from the t_objectproperties row of Person.
			assertEquals(Collections.singletonMap("table", "PERSON"), EAResourceUMLUtils.getEATaggedValues(person));

			// the elements are known to the context by their GUIDs
			EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
			// The context maps GUIDs to loaded elements and back, in both directions.
			assertSame(person, context.getElementForGuid(UMLTestRepositories.PERSON_GUID));
			assertSame(domain, context.getElementForGuid(UMLTestRepositories.DOMAIN_GUID));
			assertEquals(UMLTestRepositories.EMPLOYEE_GUID, context.getGuidForElement(employee));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void nameWithALineBreakLoadsWithoutItAndWithItsWarningAndQuickFix() throws Exception {
		File file = UMLTestRepositories.newRepository(folder.newFile("linebreak.qea"));
		UMLTestRepositories.fillSmallModel(file);
		// Writes CR LF into Address's name directly in the database, bypassing the model.
		UMLTestRepositories.update(file, "UPDATE t_object SET Name=? WHERE ea_guid=?", "Add\r\nress",
				UMLTestRepositories.ADDRESS_GUID);
		EAResourceImpl resource = UMLTestRepositories.connect(file, true);
		try {
			UMLTestRepositories.load(resource);
			// Looked up by GUID because the stored name no longer matches "Address".
			EObject address = resource.adapt(EAFactoryContext.class, null).getElementForGuid(UMLTestRepositories.ADDRESS_GUID);
			// The loader strips the line breaks, so "Add\r\nress" loads as "Address".
			assertEquals("Address", ((NamedElement) address).getName());
			assertEquals(messages(resource.getWarnings()), 1, resource.getWarnings().size());
			EAModelError warning = (EAModelError) resource.getWarnings().get(0);
			assertTrue(warning.getMessage(), warning.getMessage().startsWith("Name contains line breaks"));
			// getQuickFixes returns the quick-fix id as a single string.
			assertEquals("invalidNameRemoveLineBreaks", warning.getQuickFixes());
			assertSame(address, warning.getContextElement());
			// The warning's location is a URI whose fragment must resolve to the same element
			// within this resource.
			assertSame(address, resource.getEObject(URI.createURI(warning.getLocation()).fragment()));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void dataHashIsTheSameForTheSameDataAndChangesWithARow() throws Exception {
		File first = UMLTestRepositories.newRepository(folder.newFile("first.qea"));
		UMLTestRepositories.fillSmallModel(first);
		File second = UMLTestRepositories.newRepository(folder.newFile("second.qea"));
		UMLTestRepositories.fillSmallModel(second);

		// Zero is ruled out so that an unset hash cannot pass the equality checks.
		int firstHash = hash(first);
		assertNotEquals(0, firstHash);
		assertEquals(firstHash, hash(first));
		// Two repositories filled by identical inserts must hash alike.
		assertEquals(firstHash, hash(second));

		// Renaming Person changes one row, so the hash must change; renaming it back must restore
		// the first value.
		UMLTestRepositories.update(second, "UPDATE t_object SET Name=? WHERE ea_guid=?", "Human",
				UMLTestRepositories.PERSON_GUID);
		int changedHash = hash(second);
		assertNotEquals(firstHash, changedHash);
		assertEquals(changedHash, hash(second));

		UMLTestRepositories.update(second, "UPDATE t_object SET Name=? WHERE ea_guid=?", "Person",
				UMLTestRepositories.PERSON_GUID);
		assertEquals(firstHash, hash(second));
	}

	/**
	 * Each hash is taken from a fresh read-only connection that is not loaded and is unloaded
	 * afterwards.
	 */
	private static int hash(File file) throws Exception {
		EAResourceImpl resource = UMLTestRepositories.connect(file, true);
		try {
			return UMLTestRepositories.computeDataHash(resource);
		} finally {
			resource.unload();
		}
	}

	private static String names(List<? extends EObject> elements) {
		// Elements without a name fall back to String.valueOf, so failure messages still list
		// them.
		return elements.stream().map(e -> e instanceof NamedElement ? ((NamedElement) e).getName() : String.valueOf(e))
				.collect(Collectors.joining(", "));
	}

	private static String messages(List<Resource.Diagnostic> diagnostics) {
		// One diagnostic message per line, used as an assertion message.
		return diagnostics.stream().map(Resource.Diagnostic::getMessage).collect(Collectors.joining("\n"));
	}
}
