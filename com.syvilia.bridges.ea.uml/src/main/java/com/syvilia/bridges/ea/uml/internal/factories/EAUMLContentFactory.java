/*
 * Plugs the UML bridge into the EA core as a content factory: it loads a UML resource from an EA
 * database, writes new UML models into an empty one, and computes a data hash of what is stored.
 * Every entry point first rejects a null context and checks the database version, then stores a
 * fresh extension manager and profile helper in the context before an EAModelLoader or EAAdder is
 * run on that same context. Loading and initializing also attach an EAResourceUMLAdapter to the
 * resource, which close removes again. Version messages are logged once per JVM through a static
 * set shared by all instances.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.InconsistentEAModelException;
import com.syvilia.bridges.ea.core.internal.factories.IEAContentFactory;
import com.syvilia.bridges.ea.core.internal.factories.IEAProxyResolver;
import com.syvilia.bridges.ea.core.internal.utils.EAAdapterFactory;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLConstants;
import com.syvilia.bridges.ea.uml.internal.EABridgeUMLActivator;
import com.syvilia.bridges.ea.uml.internal.adapters.EAResourceUMLAdapter;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.factories.load.EAModelLoader;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAAdder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Model;

public final class EAUMLContentFactory implements IEAContentFactory {

	/**
	 * Messages already logged; Set.add returning true gates each log call, so a given message
	 * appears once however many resources are checked. It is synchronized because it is static and
	 * shared by every instance.
	 */
	private static final Set<String> MESSAGE_SINGLETONS  = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public String getContentFactoryId() {
		return "com.syvilia.bridges.ea.uml";
	}

	@Override
	public Set<String> getCompatibleContentTypes() {
		return IEAUMLConstants.CONTENT_TYPES;
	}

	@Override
	public int createContents(EAFactoryContext context, Map<?,?> options) throws InconsistentEAModelException, InterruptedException {
		initialChecks(context);
		initializeContextData(context, options, true);
		EAModelLoader eaModelLoader = new EAModelLoader(context);
		return eaModelLoader.loadResourceContents();
	}

	@Override
	public int initializeContents(EAFactoryContext context, Map<?,?> options, EList<? extends EObject> contents) throws Exception {
		initialChecks(context);
		if(contents == null || contents.isEmpty())
			throw new IllegalArgumentException("Contents must not be null or empty!");
		if(context.isReadonly())
			throw new IllegalArgumentException("Resource must not be readonly when initializing contents!");

		// All roots are validated before the database is touched, so one unsupported root, for
		// example a plain Package, aborts the call with nothing deleted or written. Stereotype
		// applications are accepted alongside models.
		List<EObject> roots = new ArrayList<EObject>();
		for(EObject root : contents) {
			if(!(root instanceof Model) && !(UMLProfileHelper.isStereotypeApplication(root))) 
				throw new InEANotSupportedException("As root elements, only UML models are supported, not: " + root);
			roots.add(root);
		}

		// The target must be empty apart from at most one package, which is deleted here; only
		// then are the helpers registered and the roots written.
		removeDefaultModel(context);
		initializeContextData(context, options, true);
		EAAdder.add(roots, context);
		
		EAModelLoader eaModelLoader = new EAModelLoader(context);
		// The returned hash is read back through a new loader on the freshly written database, not
		// computed from the given objects.
		return eaModelLoader.getDataHash();
	}

	@Override
	public int computeDataHash(EAFactoryContext context, Map<?,?> options) {
		initialChecks(context);
		// Passing false leaves the resource's adapter list untouched, because hashing does not
		// load contents.
		initializeContextData(context, options, false);
		EAModelLoader eaModelLoader = new EAModelLoader(context);
		return eaModelLoader.getDataHash();
	}

	/**
	 * Requires a database with no elements and at most one package, and deletes that package if
	 * there is one. Any SQL failure is rethrown as a RuntimeException.
	 */
	private void removeDefaultModel(EAFactoryContext context) {
		Object objects;
		try { objects = context.db.selectSingle("t_object", null, "COUNT(*) as objects"); } catch(SQLException e) { throw new RuntimeException("Could not check database for emptyness."); }
		// The COUNT(*) value may come back as Long or Integer depending on the JDBC driver; both
		// are accepted, and anything else, including null, aborts.
		if(objects instanceof Long) {
			long lobjects = ((Long) objects).longValue();
			if(lobjects > 0)
				throw new IllegalStateException("Empty database expected but it contains " + objects + " objects.");
		} else if(objects instanceof Integer) {
			int iobjects = ((Integer) objects).intValue();
			if(iobjects > 0)
				throw new IllegalStateException("Empty database expected but it contains " + objects + " objects.");
		} else
			throw new RuntimeException("Could not count objects in database: '" + objects + "' (integer expected)");

		List<String> packages;
		try { packages = context.db.selectList("t_package", (String) null, "Name"); } catch(SQLException e) { throw new RuntimeException("Could not check database for emptyness."); }
		// Example: names [Model] pass and that package is deleted; [Model, Other] throws; an empty
		// list deletes nothing.
		if(packages.size() > 1)
			throw new IllegalStateException("Only one single root model expected but found: " + JoinStr.join(packages));
		if(packages.size() == 1) {
			// The delete has no condition; the size check above means it removes exactly the one
			// package just found.
			try { context.db.delete("t_package", (String) null); } catch(SQLException e) { throw new RuntimeException("Could not remove single and empty root model '" + packages.get(0) + "'."); }
		}
	}


	private void initialChecks(EAFactoryContext context) {
		if(context == null)
			throw new IllegalArgumentException("Context must not be null!");
		checkDatabaseVersion(context);
	}

	/**
	 * Stores a new extension manager built from the options and a new profile helper built from
	 * the context under their data keys.
	 */
	private void initializeContextData(EAFactoryContext context, Map<?, ?> options, boolean registerResourceAdapter) {
		context.addData(EAUMLExtensionManager.DATA_KEY, new EAUMLExtensionManager(options));
		context.addData(UMLProfileHelper.DATA_KEY, new UMLProfileHelper(context));
		if(registerResourceAdapter)
			context.getEAResource().eAdapters().add(new EAResourceUMLAdapter(context));
	}

	/**
	 * Reports problems by logging instead of throwing, so loading goes on. A missing version is a
	 * warning, logged once per URI because the message contains it; an unsupported version is an
	 * error, logged once per version string; an SQL failure is logged on every call.
	 */
	private void checkDatabaseVersion(EAFactoryContext context) {
		try {
			String sql = "select Value as v from usys_system where Property = 'Version'";
			@SuppressWarnings("nls") String version = (String) context.db.executeSql(new String[] { sql }, new String[] { "v" }).get("v");
			if(version == null) {
				String message = "Could not load version from EA database: " + context.getUri();
				if(MESSAGE_SINGLETONS .add(message))
					EABridgeUMLActivator.log(message, IStatus.WARNING, null, false, false);
			} else if(!IEAUMLConstants.SUPPORTED_EA_DB_VERSIONS.contains(version)) {
				String message = "Unsupported EA Database detected: " + version
								+ "\nSupported database versions are: " + JoinStr.join(IEAUMLConstants.SUPPORTED_EA_DB_VERSIONS);
				if(MESSAGE_SINGLETONS.add(message))
					EABridgeUMLActivator.log(message, IStatus.ERROR, null, true, true);
			}
		} catch(SQLException e) {
			EABridgeUMLActivator.log("Cannot access EA database", IStatus.ERROR, e, true, true);
		}
	}

	@Override
	public IEAProxyResolver getProxyResolver(EAFactoryContext context) {
		return new EAUMLProxyResolver(context);
	}

	@Override
	public void close(EAFactoryContext context) {
		// the resource adapter attached by the load goes with its context; a reload attaches a new one
		context.getEAResource().eAdapters().removeIf(EAResourceUMLAdapter.class::isInstance);
	}

	@Override
	public void staticInitialize(EAResource eaResource) { }

	@Override
	public EAAdapterFactory createAdapterFactory() {
		return new EAUMLAdapterFactory();
	}

}
