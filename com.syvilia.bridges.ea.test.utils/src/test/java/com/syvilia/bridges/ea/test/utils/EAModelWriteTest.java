package com.syvilia.bridges.ea.test.utils;

import static org.junit.Assert.assertEquals;

import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.test.utils.compare.TestMessageHelper;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.VisibilityKind;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Behind the licence check (see {@link UMLTestRepositories}), in SQLite and Access repositories: a UML
 * model built with this bundle's factories is written into an empty repository and loads back
 * equal, compared line by line in this bundle's model dumps; the differences that the repository's
 * format makes are tolerated by name.
 */
@RunWith(Parameterized.class)
public class EAModelWriteTest {

	/**
	 * Dump lines of the written model ("- ") or of the loaded one ("+ ") that the other lacks, as the
	 * repository stores them: a constraint is its text only (its name and its specification's name are
	 * lost); the multiplicity 1..1 (UML's default) of an association's owned end is read back unset.
	 */
	private static final String[] TOLERATED = {
			"- +\\(ownedRule\\) newConstraint_\\S+ : Constraint \\(Attr: name = '\\S+'\\)(.*)",
			"\\+ +\\(ownedRule\\) <Constraint> \\(unnamed\\) : Constraint(.*)",
			"- +\\(specification\\) newOpaqueExpression_\\S+ : OpaqueExpression \\(Attr: name = '\\S+', (.*)",
			"\\+ +\\(specification\\) <OpaqueExpression> \\(unnamed\\) : OpaqueExpression \\(Attr: (.*)",
			"- +\\((lower|upper)Value\\) <Literal\\w+> \\(unnamed\\) : Literal\\w+ \\(Attr: value = 1\\)" };

	@Parameters(name = "{0}")
	public static List<String> extensions() {
		return Arrays.asList(".qea", ".eap");
	}

	@Parameterized.Parameter
	public String extension;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void newModelIsWrittenIntoAnEmptyRepositoryAndLoadsBackEqual() throws Exception {
		Model model = TestFactory.newElement(Model.class, "Written");
		Package shop = model.createNestedPackage("Shop");
		Class order = shop.createOwnedClass("Order", false);
		Class item = shop.createOwnedClass("Item", true);
		order.createAssociation(true, AggregationKind.COMPOSITE_LITERAL, "items", 0, -1, item, false,
				AggregationKind.NONE_LITERAL, "order", 1, 1).setName("contains");
		TestModelFactory.createConstraint(order, "total >= 0");
		TestModelFactory.createDependency(item, order).setName("uses");
		TestModelFactory.createPackageWithInterfaceAndOperation(shop);
		// the repository writes the visibility of properties out (public: UML's default)
		model.eAllContents().forEachRemaining(o -> {
			if (o instanceof Property) {
				((Property) o).setVisibility(VisibilityKind.PUBLIC_LITERAL);
			}
		});
		Set<String> written = lines(model);

		File file = UMLTestRepositories.newRepository(folder.newFile("empty" + extension));
		EAResourceImpl resource = UMLTestRepositories.connect(file, false);
		resource.getContents().add(model);
		resource.adapt(IEAContentFactory.class, null).initializeContents(resource.adapt(EAFactoryContext.class, null),
				resource.getResourceSet().getLoadOptions(), resource.getContents());
		try {
			resource.save(null);
			assertEquals(messages(resource.getErrors()), 0, resource.getErrors().size());
			assertEquals(messages(resource.getWarnings()), 0, resource.getWarnings().size());
		} finally {
			resource.unload();
		}

		resource = UMLTestRepositories.connect(file, true);
		try {
			UMLTestRepositories.load(resource);
			assertEquals(messages(resource.getErrors()), 0, resource.getErrors().size());
			EAModelResolver.checkResolveAll(resource);
			TestModelHelper.checkForDanglingReferences(resource.getContents());
			Model loaded = TestModelHelper.collectElements(resource.getContents().get(0), Model.class, "Written").get(0);

			List<String> differences = new ArrayList<>();
			Set<String> read = lines(loaded);
			written.stream().filter(line -> !read.contains(line)).forEach(line -> differences.add("- " + line));
			read.stream().filter(line -> !written.contains(line)).forEach(line -> differences.add("+ " + line));
			TestMessageHelper.filterExpectedStrings(differences, TOLERATED);
			AssertCollections.assertEmpty("The loaded model differs from the written one:", differences);
		} finally {
			resource.unload();
		}
	}

	/** The model's dump, a line per element (the order of owned elements is the repository's). */
	private static Set<String> lines(Model model) {
		return new LinkedHashSet<>(Arrays.asList(TestModelHelper.printModelElementRecursive(model).split("\n")));
	}

	private static String messages(List<Resource.Diagnostic> diagnostics) {
		return diagnostics.stream().map(Resource.Diagnostic::getMessage).collect(Collectors.joining("\n"));
	}
}
