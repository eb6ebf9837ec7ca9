/*
 * Connects EAResourceImpl instances through ConnectedResourceHelper, each with a
 * TestContentFactory and either a recording database proxy or a SQLite model opened by
 * TestDatabases, then checks what the resource does once loaded. The fragment and proxy tests
 * register objects in the resource's EAFactoryContext and resolve them back. The save test reads
 * the order of listener and database calls from one shared list. The options test reads the values
 * back from the database after saving.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper.FACTORY_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper.TestContentFactory;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.Test;

/**
 * The resource behind the licence check (see {@link ConnectedResourceHelper} and
 * {@link TestDatabases}): URI fragments, proxies, saving and global options.
 */
public class EAResourceImplTest {

	@Test
	public void fragmentsOfIdsAndGuidsResolveThroughTheContext() throws Exception {
		final TestContentFactory factory = new TestContentFactory();
		final EAResourceImpl resource = ConnectedResourceHelper.connect("fragments", factory,
				ConnectedResourceHelper.recordingDatabase(true, new ArrayList<>()));
		final EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
		final EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
		final EClass withGuid = EcoreFactory.eINSTANCE.createEClass();
		final EClass withIdOnly = EcoreFactory.eINSTANCE.createEClass();
		final EClass special = EcoreFactory.eINSTANCE.createEClass();
		final EClass unknown = EcoreFactory.eINSTANCE.createEClass();
		pkg.getEClassifiers().addAll(Arrays.asList(withGuid, withIdOnly, special, unknown));
		resource.getContents().add(pkg);
		// Packages are registered by id only; -3 shows that negative ids survive in fragments.
		context.addPackage(pkg, -3, null);
		context.addElement(withGuid, 5, "{AB-12}");
		context.addElement(withIdOnly, 6, null);
		factory.special = special;

		// A GUID, when given, wins over the numeric id in the fragment; withIdOnly falls back to
		// element_6.
		assertEquals(FACTORY_ID + "_{AB-12}", resource.getURIFragment(withGuid));
		assertEquals(FACTORY_ID + "_element_6", resource.getURIFragment(withIdOnly));
		assertEquals(FACTORY_ID + "_package_-3", resource.getURIFragment(pkg));
		assertEquals(FACTORY_ID + "_special", resource.getURIFragment(special));
		// An object unknown to the context and to the factory's resolver gets EMF's default path
		// fragment.
		assertTrue(resource.getURIFragment(unknown).startsWith("/"));

		assertSame(withGuid, resource.getEObject(FACTORY_ID + "_{AB-12}"));
		// %7B and %7D are the percent-encoded braces and resolve to the same object as the plain
		// GUID.
		assertSame(withGuid, resource.getEObject(FACTORY_ID + "_%7BAB-12%7D"));
		assertSame(withGuid, resource.getEObject(FACTORY_ID + "_element_5"));
		assertSame(pkg, resource.getEObject(FACTORY_ID + "_package_-3"));
		assertSame(special, resource.getEObject(FACTORY_ID + "_special"));
		assertSame(unknown, resource.getEObject(resource.getURIFragment(unknown)));
		// unknown ids, other factories and ids beyond int resolve to nothing
		assertNull(resource.getEObject(FACTORY_ID + "_element_404"));
		assertNull(resource.getEObject("other.factory_element_5"));
		assertNull(resource.getEObject("other.factory_{AB-12}"));
		// 99999999999 is beyond Integer.MAX_VALUE (2147483647) and resolves to null without
		// throwing.
		assertNull(resource.getEObject(FACTORY_ID + "_element_99999999999"));
		// resolve_internal does not find the object that only the factory's resolver knows.
		assertNull(resource.resolve_internal(FACTORY_ID + "_special"));
		// No createContents, initializeContents or close reached the factory.
		assertEquals(Arrays.asList("staticInitialize", "setMainResolver"), factory.calls);
	}

	@Test
	public void proxiesOfTheDefaultCreatorResolveInTheResourceSet() throws Exception {
		final EAResourceImpl resource = ConnectedResourceHelper.connect("proxies", new TestContentFactory(),
				ConnectedResourceHelper.recordingDatabase(true, new ArrayList<>()));
		final EAFactoryContext context = resource.adapt(EAFactoryContext.class, null);
		final EClass element = EcoreFactory.eINSTANCE.createEClass();
		resource.getContents().add(element);
		context.addElement(element, 7, "{CD-34}");

		final EObject proxy = context.getProxyCreator().createProxy(context, EcorePackage.Literals.ECLASS,
				FACTORY_ID + "_element_7");
		assertTrue(proxy.eIsProxy());
		assertEquals(resource.getURI().appendFragment(FACTORY_ID + "_element_7"), EcoreUtil.getURI(proxy));
		assertSame(element, EcoreUtil.resolve(proxy, resource.getResourceSet()));
		// A GUID fragment built with the static creator resolves to the same element.
		assertSame(element, EcoreUtil.resolve(EAProxyCreator.createProxy(EcorePackage.Literals.ECLASS,
				resource.getURI(), FACTORY_ID + "_{CD-34}"), resource.getResourceSet()));
	}

	@Test
	public void saveRunsTheListenersThenCommitsUnlessReadOnly() throws Exception {
		final List<String> calls = new ArrayList<>();
		final EAResourceImpl writable = ConnectedResourceHelper.connect("writable", new TestContentFactory(),
				ConnectedResourceHelper.recordingDatabase(false, calls));
		final Recorder first = new Recorder("first", calls);
		final Recorder second = new Recorder("second", calls);
		writable.addAboutToSaveListener(first);
		writable.addAboutToSaveListener(second);
		// first is added a second time; it still runs once and keeps its first place.
		writable.addAboutToSaveListener(first);
		// A throwing listener does not stop the save: the error lands in getErrors and the commit
		// still follows.
		writable.addAboutToSaveListener(() -> {
			throw new IllegalStateException("listener failed");
		});
		// Drops the calls made while connecting and adding listeners.
		calls.clear();
		writable.save(null);
		assertEquals(Arrays.asList("first", "second", "commit"), filter(calls));
		assertEquals(1, writable.getErrors().size());
		// Filtering by Recorder leaves out the lambda listener.
		assertEquals(Arrays.asList(first, second), new ArrayList<>(writable.getAboutToSaveListeners(Recorder.class)));

		writable.removeAboutToSaveListener(second);
		writable.unload();
		// Unloading closes the database, drops the listeners and removes the factory context.
		assertTrue(filter(calls).contains("close"));
		assertTrue(writable.getAboutToSaveListeners(Runnable.class).isEmpty());
		assertNull(writable.adapt(EAFactoryContext.class, null));

		final List<String> readonlyCalls = new ArrayList<>();
		final EAResourceImpl readonly = ConnectedResourceHelper.connect("readonly", new TestContentFactory(),
				ConnectedResourceHelper.recordingDatabase(true, readonlyCalls));
		readonly.addAboutToSaveListener(() -> readonlyCalls.add("listener"));
		readonlyCalls.clear();
		readonly.save(null);
		// A read-only resource runs no listener and does not commit.
		assertEquals(new ArrayList<String>(), filter(readonlyCalls));
	}

	@Test
	public void globalOptionsAreUpdatedOrInserted() throws Exception {
		final File file = File.createTempFile("options", ".qea");
		file.deleteOnExit();
		// The temporary file is removed so the model is built where no file exists.
		file.delete();
		TestDatabases.newSQLiteModel(file);
		final EAModelDB db = TestDatabases.open(file, false, new SQLiteAccess(), new HashMap<>());
		final EAResourceImpl resource = ConnectedResourceHelper.connect("options", new TestContentFactory(), db);

		resource.setGlobalEAOption("sLang", "Java");
		// The second value replaces the first in a single row, and its quote is stored intact.
		resource.setGlobalEAOption("sLang", "C'#");
		resource.setGlobalEAOption("Version", "4.01");
		// The values are read back from the database after save.
		resource.save(null);
		assertEquals(Arrays.asList("C'#"), db.selectList("usys_system", "Property='sLang'", "Value"));
		assertEquals(Arrays.asList("4.01"), db.selectList("usys_system", "Property='Version'", "Value"));
		resource.unload();

		final EAResourceImpl readonly = ConnectedResourceHelper.connect("options", new TestContentFactory(),
				TestDatabases.open(file, true, new SQLiteAccess(), new HashMap<>()));
		try {
			// A read-only model rejects the option right away, before any save.
			readonly.setGlobalEAOption("sLang", "Java");
			fail("wrote a read-only model");
		} catch (IllegalStateException e) {
			// expected
		}
		readonly.unload();
	}

	/**
	 * Compared by identity, so adding the same instance twice counts as a duplicate.
	 */
	private static class Recorder implements Runnable {
		private final String name;
		private final List<String> calls;

		Recorder(String name, List<String> calls) {
			this.name = name;
			this.calls = calls;
		}

		@Override
		public void run() {
			calls.add(name);
		}
	}

	/** The calls that write or close, without the queries for the read-only state. */
	private static List<String> filter(List<String> calls) {
		// Works on a copy, leaving the shared list intact for later assertions.
		final List<String> result = new ArrayList<>(calls);
		result.removeIf(call -> call.equals("isReadOnly") || call.equals("escapeColumn"));
		return result;
	}
}
