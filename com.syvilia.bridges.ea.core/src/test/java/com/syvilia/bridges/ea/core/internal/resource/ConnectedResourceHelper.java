/*
 * Builds an EAResourceImpl in its loaded state by writing its private fields and calling its
 * private setup methods by reflection, in the order a load uses, so tests can run it with a chosen
 * content factory and database. recordingDatabase answers IDatabaseControl calls through a dynamic
 * proxy that logs each method name into the caller's list. TestContentFactory logs its lifecycle
 * calls and hands out a proxy resolver for one settable object, and its adapter factory attaches
 * TestAdapter, whose change hooks do nothing, so edits to adapted objects reach no database.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyResolver;
import com.syvilia.bridges.ea.core.internal.jdbc.IDatabaseControl;
import com.syvilia.bridges.ea.core.internal.utils.EAAdapterFactory;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Test helper: builds an {@link EAResourceImpl} as it stands after a successful load (behind the
 * licence check), without a model file: its content factory, context and proxy resolver are set
 * up the way the load does it, and its database is a recording stand-in. Nothing outside the test
 * tree does this.
 */
public final class ConnectedResourceHelper {

	/**
	 * Content factory id and prefix of every URI fragment the tests build, as in FACTORY_ID +
	 * "_element_6".
	 */
	public static final String FACTORY_ID = "com.syvilia.bridges.ea.test";

	private ConnectedResourceHelper() {
	}

	/**
	 * A resource of a new resource set with EAResourceFactory for "eap", connected as after a load.
	 */
	public static EAResourceImpl connect(String name, IEAContentFactory contentFactory, IDatabaseControl db)
			throws Exception {
		// A new resource set per call keeps resources of different tests apart even when they
		// share a name.
		final ResourceSet resourceSet = new ResourceSetImpl();
		// Without this registration createResource would find no factory for the .eap URI, and the
		// cast below needs an EAResourceImpl.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION,
				new EAResourceFactory());
		// The URI only gives the resource its identity and extension; no file is created at that
		// path.
		final EAResourceImpl resource = (EAResourceImpl) resourceSet.createResource(URI.createFileURI(new java.io.File(System.getProperty("java.io.tmpdir"), name + ".eap").getAbsolutePath()));
		return connect(resource, contentFactory, db);
	}

	/**
	 * Connects the given resource, e.g. one that was unloaded, as a load (or reload) does.
	 */
	public static EAResourceImpl connect(EAResourceImpl resource, IEAContentFactory contentFactory, IDatabaseControl db)
			throws Exception {
		set(resource, "db", db);
		set(resource, "contentFactory", contentFactory);
		// mergeOptions with an empty map yields the options a load would use; the result is stored
		// in loadOptions and passed to the next two steps.
		final Method mergeOptions = EAResourceImpl.class.getDeclaredMethod("mergeOptions", Map.class);
		mergeOptions.setAccessible(true);
		final Object options = mergeOptions.invoke(resource, Collections.emptyMap());
		set(resource, "loadOptions", options);
		// as a load does before the license check
		final Method removeLoadErrorMarkers = EAResourceImpl.class.getDeclaredMethod("removeLoadErrorMarkers", Map.class);
		removeLoadErrorMarkers.setAccessible(true);
		// Called with the merged options, as a load does before it checks the licence.
		removeLoadErrorMarkers.invoke(resource, options);
		final Method initContext = EAResourceImpl.class.getDeclaredMethod("initContext", Map.class);
		initContext.setAccessible(true);
		// initContext sets up the EAFactoryContext that tests later get from resource.adapt;
		// EAResourceImplTest expects no createContents or initializeContents on the factory, so
		// the contents stay empty.
		initContext.invoke(resource, options);
		// isLoaded is declared by EMF's ResourceImpl, so it is looked up there; the set helper
		// only searches EAResourceImpl.
		final Field loaded = ResourceImpl.class.getDeclaredField("isLoaded");
		loaded.setAccessible(true);
		// Writing the field instead of calling setLoaded sends no load notification.
		loaded.set(resource, true);
		return resource;
	}

	private static void set(EAResourceImpl resource, String field, Object value) throws Exception {
		// getDeclaredField finds only fields that EAResourceImpl declares itself; an inherited
		// field throws NoSuchFieldException.
		final Field f = EAResourceImpl.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(resource, value);
	}

	/**
	 * A database stand-in that records the names of the methods called on it.
	 */
	public static IDatabaseControl recordingDatabase(boolean readonly, List<String> calls) {
		return (IDatabaseControl) Proxy.newProxyInstance(IDatabaseControl.class.getClassLoader(),
				new Class<?>[] { IDatabaseControl.class }, (proxy, method, args) -> {
					// Every call is logged, toString, hashCode and equals included, so tests
					// filter the list before comparing it.
					calls.add(method.getName());
					switch (method.getName()) {
					case "isReadOnly":
						// EAResourceImplTest shows save committing only when this answers false.
						return readonly;
					case "commit":
						return true;
					case "escapeColumn":
						// Column names pass through unchanged.
						return args[0];
					case "toString":
						return "recording database";
					case "hashCode":
						// Identity-based hashCode and equals let the proxy sit in hash-based
						// collections.
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						final Class<?> type = method.getReturnType();
						// Any other method gets false, 0 or null by its return type; a method
						// returning another primitive, such as long, would get null, which the
						// proxy turns into a NullPointerException.
						return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
					}
				});
	}

	/** An EA adapter that writes nothing. */
	public static class TestAdapter extends EAAdapterImpl {
		public TestAdapter(EAFactoryContext context, EObject element) {
			// No structural features are passed to the adapter.
			super(context, element, Collections.<EStructuralFeature> emptySet());
		}

		/**
		 * All the do* hooks below are empty, so adapter changes are accepted and dropped.
		 */
		@Override
		protected void doAdd(EObject parent, List<EObject> elements, EReference feature) {
		}

		@Override
		protected void doAddReferences(EObject element, List<EObject> referencedElements, EStructuralFeature feature) {
		}

		@Override
		protected void doMove(EObject element, EObject newParent, EReference feature) {
		}

		@Override
		protected void doRemove(EObject parent, EObject element, int position) {
		}

		@Override
		protected void doRemove(EObject parent, EAnnotation annotation) {
		}

		@Override
		protected void doRemoveReference(EObject element, Object newElement, EStructuralFeature eStructuralFeature) {
		}

		@Override
		protected void doReorder(EObject parent, EStructuralFeature feature, Integer oldPos, int newPos) {
		}

		@Override
		protected void doSet(EObject element, Object newValue, EStructuralFeature feature) {
		}

		@Override
		protected void doReAdd(EObject element) {
		}
	}

	/** Adapts every EObject with a {@link TestAdapter}. */
	public static class TestAdapterFactory extends EAAdapterFactory {
		@Override
		protected Adapter createAdapter(Notifier target) {
			// context is inherited from EAAdapterFactory; the cast assumes each target is an
			// EObject, and any other notifier throws ClassCastException.
			return new TestAdapter(context, (EObject) target);
		}
	}

	/**
	 * A content factory that builds no contents; its proxy resolver answers the fragment
	 * "&lt;FACTORY_ID&gt;_special" with the object given to it.
	 */
	public static class TestContentFactory implements IEAContentFactory {
		/**
		 * Set by tests after connecting; the resolvers read it on every call, so a late assignment
		 * still takes effect.
		 */
		public EObject special;
		/**
		 * Lifecycle calls in the order they happened, for tests to compare.
		 */
		public final List<String> calls = new ArrayList<>();

		@Override
		public String getContentFactoryId() {
			return FACTORY_ID;
		}

		@Override
		public Set<String> getCompatibleContentTypes() {
			return Collections.singleton(FACTORY_ID);
		}

		@Override
		public void staticInitialize(EAResource resource) {
			calls.add("staticInitialize");
		}

		@Override
		public int createContents(EAFactoryContext ctx, Map<?, ?> options) {
			calls.add("createContents");
			return 0;
		}

		@Override
		public int initializeContents(EAFactoryContext ctx, Map<?, ?> options, EList<? extends EObject> contents) {
			calls.add("initializeContents");
			return 0;
		}

		@Override
		public int computeDataHash(EAFactoryContext ctx, Map<?, ?> options) {
			return 0;
		}

		@Override
		public EAAdapterFactory createAdapterFactory() {
			return new TestAdapterFactory();
		}

		@Override
		public void close(EAFactoryContext ctx) {
			calls.add("close");
		}

		@Override
		public IEAProxyResolver getProxyResolver(EAFactoryContext ctx) {
			// A new resolver per call, each reading the same factory's special field.
			return new IEAProxyResolver() {
				@Override
				public EObject resolve(String localGUID) {
					return (FACTORY_ID + "_special").equals(localGUID) ? special : null;
				}

				@Override
				public String getURIFragment(EObject localEObject) {
					// The null check keeps a null object from getting the fragment while special
					// is unset.
					return localEObject == special && special != null ? FACTORY_ID + "_special" : null;
				}

				@Override
				public void setMainResolver(IEAMainProxyResolver mainResolver) {
					// The main resolver is only logged, not kept.
					calls.add("setMainResolver");
				}
			};
		}
	}
}
