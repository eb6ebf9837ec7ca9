package com.syvilia.bridges.ea.workbench.check;

import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;
import com.syvilia.bridges.ea.core.internal.utils.ReflectionUtil;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.UMLTestRepositories;
import com.syvilia.bridges.ea.uml.internal.factories.EAUMLContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Workspace EA files opened as they stand after a successful licence check, which the licence stand-in never gives,
 * by core's and uml's test helpers (TestDatabases, ConnectedResourceHelper, UMLTestRepositories, compiled into this
 * bundle by host/check.sh): the model database as TestDatabases opens it, the resource connected as
 * ConnectedResourceHelper connects it, its contents loaded as UMLTestRepositories loads them. From there everything is
 * the project's own code. Test tree only.
 */
final class BehindLicenceCheck {

    static {
        try {
            defineTestDatabases();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BehindLicenceCheck() {
    }

    /** The file's model database, read-only or writable, as TestDatabases opens it. */
    static EAModelDB open(IFile file, boolean readonly) throws Exception {
        return TestDatabases.open(file.getLocation().toFile(), readonly, TestDatabases.standaloneDrivers(),
                new HashMap<>());
    }

    /**
     * The first column of the first row of the query, run with the values as its parameters on the JDBC connection of
     * the model database (reached as SqlConsole reaches it); null without rows.
     */
    static Object value(IDatabaseAccess db, String sql, Object... values) throws Exception {
        Connection connection = (Connection) ReflectionUtil.getPrivateFieldValue(ReflectionUtil.getPrivateFieldValue(db, "eaConnection"), "connection");
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getObject(1) : null;
            }
        }
    }

    /** The file as an EA resource of the resource set (its URI the workspace file's), loaded with UML contents. */
    static EAResourceImpl load(ResourceSet resourceSet, IFile file, boolean readonly) throws Exception {
        EAResourceImpl resource = (EAResourceImpl) resourceSet
                .createResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
        connect(resource, file, readonly);
        return resource;
    }

    /** Connects the resource to the file's database as a load does, then loads its UML contents. */
    private static void connect(EAResourceImpl resource, IFile file, boolean readonly) throws Exception {
        ConnectedResourceHelper.connect(resource, new EAUMLContentFactory(), open(file, readonly));
        UMLTestRepositories.load(resource);
    }

    /**
     * Until {@link #restore}: EA files (*.eap) that code loads through a resource set load behind the licence check,
     * writable. Returns the factory it replaces.
     */
    static Object install() {
        return Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("eap", new ResourceFactoryImpl() {
            @Override
            public Resource createResource(URI uri) {
                return new EAResourceImpl(uri) {
                    @Override
                    public void load(Map<?, ?> options) throws IOException {
                        if (isLoaded()) {
                            return;
                        }
                        try {
                            connect(this, ResourcesPlugin.getWorkspace().getRoot()
                                    .getFile(new Path(uri.trimFragment().toPlatformString(true))), false);
                        } catch (Exception e) {
                            throw new IOException("Failed to load " + uri + " behind the licence check", e);
                        }
                    }
                };
            }
        });
    }

    /** Puts back the factory that {@link #install} replaced. */
    static void restore(Object factory) {
        if (factory == null) {
            Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().remove("eap");
        } else {
            Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("eap", factory);
        }
    }

    /**
     * Defines core's test helper TestDatabases (compiled into this bundle) in core's class loader, where it reaches
     * core's package-private classes; this bundle then gets it from core (Require-Bundle). Runs before its first use.
     */
    private static void defineTestDatabases() throws Exception {
        String name = "com.syvilia.bridges.ea.core.internal.resource.TestDatabases";
        try {
            Class.forName(name, false, EAResourceImpl.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try (InputStream in = BehindLicenceCheck.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
                MethodHandles.privateLookupIn(EAResourceImpl.class, MethodHandles.lookup()).defineClass(in.readAllBytes());
            }
        }
    }
}
