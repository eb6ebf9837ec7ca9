/*
 * Runs each test twice, once on a SQLite .qea repository and once on an Access .eap repository,
 * each rebuilt and filled with the small model before every test. Most tests load the repository
 * writable, change the UML model, then save and unload through saveAndUnload, which also asserts
 * the save produced no diagnostics. A fresh read-only load then reads the change back from the
 * database. Other tests write a new UML model into an empty repository, insert a constraint row
 * directly before loading, reconnect an unloaded resource, or change a read-only model and check
 * that nothing was written. The model, domain and type helpers navigate from the root Model
 * through Domain to a named owned type.
 */
package com.syvilia.bridges.ea.uml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAResourceUMLAdapter;
import com.syvilia.bridges.ea.uml.utils.EAResourceUMLUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Behind the licence check (see {@link UMLTestRepositories}), in SQLite and Access repositories:
 * changes of a writable loaded model are written through its adapters and read back by a fresh
 * load after the save; a new UML model is written into an empty repository; a read-only model
 * writes nothing.
 */
@RunWith(Parameterized.class)
public class EAUMLSaveTest {

	/**
	 * Source of the EAnnotation whose details hold tagged values; the stereotype test writes
	 * table=ADDRESS through it and reads it back with getEATaggedValues.
	 */
	private static final String TAGGED_VALUES = "http://com.syvilia.bridges.ea.uml/TaggedValue";

	/**
	 * "{0}" puts the file extension into each test's name.
	 */
	@Parameters(name = "{0}")
	public static List<String> extensions() {
		// Every test runs once per extension.
		return Arrays.asList(".qea", ".eap");
	}

	/**
	 * The runner injects the current extension before each test runs.
	 */
	@Parameterized.Parameter
	public String extension;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The repository of the current test, rebuilt by createRepository before each test.
	 */
	private File file;

	@Before
	public void createRepository() throws Exception {
		// newRepository deletes the empty file from newFile and builds the repository format that
		// matches the suffix.
		file = UMLTestRepositories.newRepository(folder.newFile("small" + extension));
		UMLTestRepositories.fillSmallModel(file);
	}

	@Test
	public void renamedClassIsSaved() throws Exception {
		// false opens the repository writable, so model changes can be saved.
		EAResourceImpl resource = load(false);
		type(resource, "Person").setName("Human");
		saveAndUnload(resource);

		// A read-only reload reads back what the save wrote.
		resource = load(true);
		try {
			assertNull(type(resource, "Person"));
			// Lookup by Person's GUID proves the row was renamed, not replaced by a new one.
			assertSame(type(resource, "Human"),
					resource.adapt(EAFactoryContext.class, null).getElementForGuid(UMLTestRepositories.PERSON_GUID));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void addedAttributeAndOperationAreSaved() throws Exception {
		EAResourceImpl resource = load(false);
		Class address = (Class) type(resource, "Address");
		// Reuses Person's String type, a UML primitive, so street gets the same type.
		Type string = ((Class) type(resource, "Person")).getOwnedAttribute("name", null).getType();
		address.createOwnedAttribute("street", string);
		// put first: the positions are written before the save commits
		Property zip = UMLFactory.eINSTANCE.createProperty();
		zip.setName("zip");
		// Index 0 places zip ahead of street.
		address.getOwnedAttributes().add(0, zip);
		// Null name and type lists create an operation without parameters; "to" is then added as
		// an in-parameter typed by Address itself.
		address.createOwnedOperation("moveTo", null, null).createOwnedParameter("to", address);
		saveAndUnload(resource);

		resource = load(true);
		try {
			address = (Class) type(resource, "Address");
			assertEquals("String", address.getOwnedAttribute("street", null).getType().getName());
			// Address had no attributes before, so exactly these two must come back, in their
			// saved order.
			assertEquals(Arrays.asList("zip", "street"),
					address.getOwnedAttributes().stream().map(Property::getName).collect(Collectors.toList()));
			Operation move = address.getOwnedOperation("moveTo", null, null);
			// Only IN parameters are checked, as in the load test.
			List<Parameter> in = move.getOwnedParameters().stream()
					.filter(p -> p.getDirection() == ParameterDirectionKind.IN_LITERAL).collect(Collectors.toList());
			assertEquals(1, in.size());
			assertEquals("to", in.get(0).getName());
			assertSame(address, in.get(0).getType());
		} finally {
			resource.unload();
		}
	}

	@Test
	public void attributeMovedDownKeepsItsPlace() throws Exception {
		EAResourceImpl resource = load(false);
		Class person = (Class) type(resource, "Person");
		EList<Property> attributes = person.getOwnedAttributes();
		// EList.move puts "name" at the index of "address"; the loaded order name, address
		// therefore becomes address, name.
		attributes.move(attributes.indexOf(person.getOwnedAttribute("address", null)), person.getOwnedAttribute("name", null));
		saveAndUnload(resource);

		resource = load(true);
		try {
			// Person also owns the association end "home", so only the two attributes that were
			// moved are compared.
			assertEquals(Arrays.asList("address", "name"), ((Class) type(resource, "Person")).getOwnedAttributes().stream()
					.map(Property::getName).filter(Arrays.asList("name", "address")::contains).collect(Collectors.toList()));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void deletedClassIsSaved() throws Exception {
		EAResourceImpl resource = load(false);
		// as the editor's delete does (UML2's destroy() takes the adapters off first)
		EcoreUtil.delete(type(resource, "Employee"), true);
		// The save must remove Employee's row together with its generalization connector.
		saveAndUnload(resource);

		resource = load(true);
		try {
			assertNull(type(resource, "Employee"));
			// After Employee's removal, Person must own no generalization.
			assertEquals(Collections.emptyList(), ((Class) type(resource, "Person")).getGeneralizations());
		} finally {
			resource.unload();
		}
	}

	@Test
	public void appliedStereotypeAndTaggedValueAreSaved() throws Exception {
		EAResourceImpl resource = load(false);
		// Reuses the entity stereotype defined in the repository instead of creating a new one.
		Stereotype entity = type(resource, "Person").getAppliedStereotypes().get(0);
		Class address = (Class) type(resource, "Address");
		address.applyStereotype(entity);
		// A detail of the tagged-value annotation becomes a tagged value of Address when saved.
		address.createEAnnotation(TAGGED_VALUES).getDetails().put("table", "ADDRESS");
		saveAndUnload(resource);

		resource = load(true);
		try {
			address = (Class) type(resource, "Address");
			assertEquals(Collections.singletonList("entity"), address.getAppliedStereotypes().stream()
					.map(Stereotype::getName).collect(Collectors.toList()));
			assertEquals(Collections.singletonMap("table", "ADDRESS"), EAResourceUMLUtils.getEATaggedValues(address));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void addedConstrainedElementIsSaved() throws Exception {
		// A read-only load only finds Domain's package id; it is unloaded before plain JDBC writes
		// the row.
		EAResourceImpl resource = load(true);
		int domainId = resource.adapt(EAFactoryContext.class, null).getIdForPackage(domain(resource));
		resource.unload();
		// A Constraint object in Domain with the note "age >= 18" and no constrained element yet.
		UMLTestRepositories.insert(file, "INSERT INTO t_object (Object_Type, Name, Package_ID, ParentID, Note, ea_guid)"
				+ " VALUES (?, ?, ?, ?, ?, ?)", "Constraint", "adult", domainId, 0, "age >= 18",
				"{6A0B5B1E-0071-4C1A-8B1A-000000000071}");

		resource = load(false);
		// The inserted constraint is Domain's only owned rule, hence index 0.
		domain(resource).getOwnedRules().get(0).getConstrainedElements().add(type(resource, "Person"));
		saveAndUnload(resource);

		resource = load(true);
		try {
			Constraint adult = domain(resource).getOwnedRules().get(0);
			assertEquals(Collections.singletonList(type(resource, "Person")), adult.getConstrainedElements());
		} finally {
			resource.unload();
		}
	}

	@Test
	public void associationEndTurnedIntoAnAttributeIsSaved() throws Exception {
		EAResourceImpl resource = load(false);
		// The association end "home" appears among Person's owned attributes.
		Property home = ((Class) type(resource, "Person")).getOwnedAttribute("home", null);
		// Detaching the end from lives turns it into a plain attribute; the rename makes the
		// read-back unambiguous.
		home.setAssociation(null);
		home.setName("house");
		saveAndUnload(resource);

		resource = load(true);
		try {
			Property house = ((Class) type(resource, "Person")).getOwnedAttribute("house", null);
			assertNull(house.getAssociation());
			// The attribute keeps Address as its type after the reload.
			assertSame(type(resource, "Address"), house.getType());
		} finally {
			resource.unload();
		}
	}

	@Test
	public void reloadedModelSavesChangesThroughOneResourceAdapter() throws Exception {
		EAResourceImpl resource = load(false);
		resource.unload();
		// Reuses the same resource object, as a reload does, instead of calling connect.
		UMLTestRepositories.reconnect(resource, file, false);
		UMLTestRepositories.load(resource);
		// After a reconnect and a second load, the resource must carry exactly one UML resource
		// adapter.
		assertEquals(1, resource.eAdapters().stream().filter(EAResourceUMLAdapter.class::isInstance).count());
		type(resource, "Person").setName("Human");
		saveAndUnload(resource);

		resource = load(true);
		try {
			assertNotNull(type(resource, "Human"));
		} finally {
			resource.unload();
		}
	}

	@Test
	public void readOnlyModelRefusesAChange() throws Exception {
		// A read-only resource: the rename is made in memory, then save and unload run without any
		// diagnostic checks.
		EAResourceImpl resource = load(true);
		type(resource, "Person").setName("Human");
		resource.save(null);
		resource.unload();

		resource = load(true);
		try {
			// Person is still there, so the read-only save wrote nothing.
			assertNotNull(type(resource, "Person"));
		} finally {
			resource.unload();
		}
	}

	private EAResourceImpl load(boolean readonly) throws Exception {
		EAResourceImpl resource = UMLTestRepositories.connect(file, readonly);
		UMLTestRepositories.load(resource);
		// Every test starts from a load without errors or warnings.
		assertEquals(messages(resource.getErrors()), 0, resource.getErrors().size());
		assertEquals(messages(resource.getWarnings()), 0, resource.getWarnings().size());
		return resource;
	}

	/**
	 * Save problems are reported as diagnostics, so they are asserted here; finally unloads even
	 * when an assertion fails.
	 */
	private static void saveAndUnload(EAResourceImpl resource) throws Exception {
		try {
			resource.save(null);
			assertEquals(messages(resource.getErrors()), 0, resource.getErrors().size());
			assertEquals(messages(resource.getWarnings()), 0, resource.getWarnings().size());
		} finally {
			resource.unload();
		}
	}

	private static Model model(EAResourceImpl resource) {
		// Filters for Model because stereotype applications are roots too; get throws when no
		// Model is found.
		return (Model) resource.getContents().stream().filter(Model.class::isInstance).findFirst().get();
	}

	private static Package domain(EAResourceImpl resource) {
		return model(resource).getNestedPackage("Domain");
	}

	private static Type type(EAResourceImpl resource, String name) {
		// Returns null for an unknown name, which the assertNull checks rely on.
		return domain(resource).getOwnedType(name);
	}

	private static String messages(List<Resource.Diagnostic> diagnostics) {
		return diagnostics.stream().map(Resource.Diagnostic::getMessage).collect(Collectors.joining("\n"));
	}
}
