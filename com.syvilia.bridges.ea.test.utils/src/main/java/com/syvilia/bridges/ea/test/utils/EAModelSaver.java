package com.syvilia.bridges.ea.test.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;
import com.syvilia.bridges.ea.core.internal.utils.EAFileUtils;
import com.syvilia.bridges.ea.test.utils.compare.ICompareFacade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.junit.Assert;

/**
 * Provides utility methods to write an EA model that was created in Java to a
 * temporary file system location and to load it back into Java so that it can 
 * be asserted.
 */
public final class EAModelSaver {

	/**
	 * Records every temporary directory for cleanup(). The list is never cleared, but delete()
	 * skips paths that no longer exist, so repeated cleanup is harmless.
	 */
	private static final List<String> TMP_DIRS = new ArrayList<>();
	
	/**
	 * Saves and reloads the UML model that contains the given argument.
	 * In the reloaded model, tries to find the counterpart of the given argument.
	 * Having a non-null result is not a guarantee that it is the exact same instance
	 * in the reloaded model, but at least a match with the same qualified text.
	 * @param argument An element whose top-level parent must be added to an EA model.
	 * @param expectedDifferences optional array of regex strings containing allowed differences between original model and restored model
	 * @return An EA instances corresponding to the input argument in its parent model
	 * @throws NullPointerException if the input argument is null or has no qualified text
	 * @throws AssertionError if an UML model cannot be found in the EA model
	 */
	public static <T extends PackageableElement> T saveAndRestoreUmlModel(T argument, String... expectedDifferences) {

		// The qualified text is taken before saving; the reloaded element is found by this text. A
		// null argument throws here.
		String qualifiedText = TestModelHelper.getUMLName(argument, true);
		Assert.assertNotNull("Could not get qualified text for: " + argument, qualifiedText);
		// The EClass is matched as well, so an element of another kind with the same qualified
		// text is not picked.
		EClass clazz = argument.eClass();
		EAResource savedEa = EAModelSaver.saveAndRestoreUmlModel(argument.eResource(), expectedDifferences);

		T result = null;
		// Walks the whole reloaded resource and asserts that at most one element matches.
		for (TreeIterator<EObject> iter = savedEa.getAllContents(); iter.hasNext();) {
			EObject elem = iter.next();
			if (clazz.isInstance(elem) && qualifiedText.equals(TestModelHelper.getUMLName(elem, true))) {
				Assert.assertNull("Qualified text is not unique in reloaded model: " + qualifiedText + "\nElement 1: " + result + "\nElement 2: " + elem, result);
				result = (T) elem;
			}
		}
		Assert.assertNotNull("Could not find UML element in reloaded EA model: " + qualifiedText, result);
		return result;
	}

	/**
	 * Saves the given UML model as EA model, reloads it and compares it with the original one.
	 * @param umlResource UML model that will be saved, reloaded, and returned
	 * @param expectedDifferences optional array of regex strings containing allowed differences between original model and restored model
	 * @return The reloaded EA resource
	 */
	public static EAResource saveAndRestoreUmlModel(Resource umlResource, String... expectedDifferences) {
		// Prints comparison details on difference by default.
		return saveAndRestoreUmlModel(umlResource, true, expectedDifferences);
	}

	/**
	 * Saves an EA model and then reloads it from the temporary location,
	 * returning the reloaded resource.
	 * At the same time, it also compares the two resources using the given ICompareFacade instance.
	 * 
	 * @param umlResource The UML model that provides the content of the EA resource. The method assumes to not be in read-only mode.
	 * @param printModels whether comparison results should be printed to System.err in case of a difference. Creates a lot of output, so
	 * 					  do not use in test suites, but it can be helpful to quickly analyze a failing test case
	 * @param comparator Comparison object to compare EA model with UML model
	 * @return The loaded EA resource
	 * 
	 * @throws IllegalArgumentException if the given resource is not a UMLResource or has no contents
	 * 									or if the compareFacade is not specified (null)
	 * @throws RuntimeException if an exception occurs during saving the resource, reloading it, or comparing the two
	 */
	public static EAResource saveAndRestoreUmlModel(Resource umlResource, boolean printModels, ICompareFacade comparator, String... expectedDifferences) {
		if ( !(umlResource instanceof UMLResource) ) {
			throw new IllegalArgumentException("The input resource must be of type UMLResource: " + umlResource);
		}
		if (umlResource.getContents().isEmpty()) {
			throw new IllegalArgumentException("The input resource must not be empty");
		}
		if (comparator == null) {
			throw new IllegalArgumentException("The compare facade must not be null");
		}
		
		// A copy is saved because adding EMF objects to another resource's contents moves them.
		// The original resource stays intact as the comparison baseline.
		Collection<EObject> modelCopy = EcoreUtil.copyAll(umlResource.getContents());
		final EAResource eaResource = createTmpEAResource(umlResource);
		try {
			eaResource.getContents().addAll(modelCopy);

			// reload() saves, unloads and loads the file again, so the comparison sees what was
			// actually written.
			EAResource reloadedEaResource = reload(eaResource);
			Object diffs = comparator.compare(reloadedEaResource, umlResource);
			comparator.checkForDifferences(diffs, "EA model", "UML model",
					printModels, true, false, // do not throw an exception, to ensure that we can clean up
					concat(getExpectedDiffs(comparator), expectedDifferences)); 
			return reloadedEaResource;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to save and restore UML model to: " + eaResource.getURI(), e);
		}
	}

	/**
	 * Returns a list of expected differences that happen between UML model and EA model.
	 * It returns the right diff patterns for the given ICompareFacade instance.
	 *
	 * @param c Reference to the compare facade which is used to load the proper patterns for comparison
	 * @return list of expected differences between UML and EA model in regex patterns
	 */
	private static String[] getExpectedDiffs(ICompareFacade c) {
		// A new array is built on every call from the facade's own pattern factory, so the
		// patterns match that facade's diff format.
		return new String[] {
				// X and Y may match to either the bound or the lower/upper bound attributes,
				// so apply a more relaxed pattern to avoid unnecessary failed tests
				c.getComparisonDiffPatternsFactory().boundsChange(),

				// Order of some elements may be different between UML and EA model,
				// so just ignore the order. The checks will fail anyways
				// should anything be wrong with different sub-element-types.
				c.getComparisonDiffPatternsFactory().orderChange("(?:end|owned[a-zA-Z]+|nestedClassifier)"),

				// We may need to add a documentation to EA that does not map to a literal in the UML model
				c.getComparisonDiffPatternsFactory().addStringLiteralChange(),

				// Profiles may be applied or removed in the conversion bridge.
				c.getComparisonDiffPatternsFactory().addOrRemoveProfileApplication(),
		};
	}

	/**
	 * Saves an EA model and then reloads it from the temporary location,
	 * returning the reloaded resource.
	 * At the same time, it also compares the two resources using the default compare facade.
	 * 
	 * @param umlResource The UML model that provides the content of the EA resource. The method assumes to not be in read-only mode.
	 * @param printModels whether comparison results should be printed to System.err in case of a difference. Creates a lot of output, so
	 * 					  do not use in test suites, but it can be helpful to quickly analyze a failing test case
	 * @param expectedDifferences optional array of regex strings containing allowed differences between original model and restored model
	 * @return		The loaded EA resource
	 * 
	 * @throws IllegalArgumentException if the given resource is not a UMLResource or has no contents
	 * @throws RuntimeException if an exception occurs during saving the resource, reloading it, or comparing the two
	 */
	public static EAResource saveAndRestoreUmlModel(Resource umlResource, boolean printModels, String... expectedDifferences) {
		return saveAndRestoreUmlModel(umlResource, printModels, ICompareFacade.DEFAULT, expectedDifferences); 
	}

	private static String[] concat(String[] given, String[] added) {
		// With no extra patterns, the given array itself is returned. Otherwise, e.g. 4 given and
		// 2 added yield 6, given first.
		if (added == null || added.length == 0) {
			return given;
		}
		String[] result = new String[given.length + added.length];
		System.arraycopy(given, 0, result, 0, given.length);
		System.arraycopy(added, 0, result, given.length, added.length);
		return result;
	}

	/**
	 * Modifies the input list by replacing each element if it is a UML Package but not a UML Model. 
	 * Each such element is converted into a new Model; packages with applied profiles are rejected.
	 * 
	 * @param expectedEaModel
	 *            EA Model that is modified in-place
	 */
	public static void convertRootPackagesToModels(List<EObject> expectedEaModel) {

		// An index loop with set() replaces entries in place. The size never changes, so the
		// indices stay valid.
		for (int i = 0; i < expectedEaModel.size(); i++) {
			EObject elem = expectedEaModel.get(i);

			if (elem instanceof Model) {
				continue;
			} 
			if (elem instanceof org.eclipse.uml2.uml.Package) {
				org.eclipse.uml2.uml.Package pack = (org.eclipse.uml2.uml.Package) elem;

				// Packages with profiles are rejected before any new Model is created, so the list
				// is unchanged for that entry.
				if (!pack.getProfileApplications().isEmpty()) {
					throw new IllegalArgumentException("Cannot convert package with applied profile to model: " + pack);
				}

				Model model = UMLFactory.eINSTANCE.createModel();
				model.setName(pack.getName());
				model.setURI(pack.getURI());
				// These are containment lists, so addAll moves the children out of the package
				// into the new model and leaves the package empty.
				model.getPackagedElements().addAll(pack.getPackagedElements());
				model.getOwnedComments().addAll(pack.getOwnedComments());
				model.getEAnnotations().addAll(pack.getEAnnotations());
				// The model takes the package's index, so the order of the roots is kept.
				expectedEaModel.set(i, model);
			}
		}
	}
	
	private static EAResource reload(EAResource eaResource) {
		URI uri = eaResource.getURI();

		try {
			// Save before unload, so the next load reads the file rather than memory.
			eaResource.save(null);
			eaResource.unload();
		} catch (IOException e) {
			e.printStackTrace();
			// Assert.fail throws, so a failed save never reaches the lock release or the reload.
			Assert.fail("Could not save EA resource: " + e.getMessage());
		}

		// Release any database locks before the saved file is loaded again
		HXTTAccess.releaseLocks();

		// A fresh resource set, so the unloaded resource is not reused and the file is really
		// read.
		ResourceSetImpl rSet = createResourceSet();
		try {
			Resource reloadedResource = rSet.getResource(uri, true);
			// Resolving everything here makes load problems surface inside this try block.
			EcoreUtil.resolveAll(reloadedResource);
			return (EAResource) reloadedResource;
		} catch (Exception e) {
			// Prints the lock settings before rethrowing the original exception unchanged.
			System.err.println("EAModelSaver.reload() failed with " + e.getClass().getSimpleName());
			System.err.println("HXTTAccess.getReleaseLocksOnClose: " + HXTTAccess.getReleaseLocksOnClose());
			System.err.println("Lock type load option: " + rSet.getLoadOptions().get("OPTION_LOCK_TYPE"));
			e.printStackTrace();
			throw e;
		}
	}

	private static EAResource createTmpEAResource(Resource umlResource) {
		File tmpDir = createTempDir();
		URI umlUri = umlResource.getURI();
		// The temp file is named after the UML file. E.g. "fake:/primitiveType_java.uml" gives
		// "primitiveType_java.uml.eap"; with no URI or last segment, "test.eap".
		String fileBase = umlUri == null || umlUri.lastSegment() == null ? "test" : umlUri.lastSegment();
		String tmpFile = tmpDir.getAbsolutePath() + File.separator + fileBase + "." + "eap";
		URI uri = URI.createFileURI(tmpFile);
		
		ResourceSetImpl rSet = createResourceSet();
		Resource resource = rSet.createResource(uri);
		// The resource type comes from whatever factory handles this URI; anything but an
		// EAResource is rejected.
		if (!(resource instanceof EAResource)) {
			throw new RuntimeException("For some unknown reason, the resource did not create an EAResource for URI '" + uri + "' but: " + resource);
		}
		return (EAResource) resource;
	}

	private static ResourceSetImpl createResourceSet() {
		ResourceSetImpl rSet = new ResourceSetImpl();
		// Writable, abort on the first error, and no database locking.
		rSet.getLoadOptions().put("OPTION_READONLY", Boolean.FALSE);
		rSet.getLoadOptions().put("OPTION_ABORT_ON_FIRST_ERROR", Boolean.TRUE);
		rSet.getLoadOptions().put("OPTION_LOCK_TYPE", HXTTAccess.LockType.NONE);
		return rSet;
	}
	
	private static File createTempDir() {
		File t = EAFileUtils.createTempDir();
		TMP_DIRS.add(t.getAbsolutePath());
		return t;
	}

	
	
	/**
	 * Releases database locks and deletes the temporary directories created while saving models.
	 */
	public static void cleanup() {
		try {
			// Locks are released first so open connections do not keep the files from being
			// deleted.
			HXTTAccess.releaseLocks();
		} catch (Throwable t) {
			/* may happen in some situations where connections weren't opened or already closed - ignore */
		}
		for (String tmpDirName : TMP_DIRS) {
			try {
				delete(new File(tmpDirName));
			} catch (IOException e) {
				// A failed deletion is only logged, and the remaining directories are still
				// processed.
				System.err.println("EAModelSaver.cleanup() " + e.getMessage());
			}
		}
	}

	private static void delete(File f) throws IOException {
		if (!f.exists()) {
			return;
		}
		// Children are deleted first because File.delete() fails on a non-empty directory.
		// listFiles() may return null on an I/O error.
		if (f.isDirectory()) {
			// Also recursively delete the folder's content
			File[] files = f.listFiles();
			if (files != null) {
				for (File c : files) {
					delete(c);
				}
			}
		}
		if (!f.delete()) {
			throw new IOException("Failed to delete file: " + f);
		}
	}
}
