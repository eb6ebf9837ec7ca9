/*
 * Writes an MS SQL connection file in the same properties format as the wizard, pointing at a
 * local port where nothing listens. The file is then used in two ways. Loaded through an EMF
 * resource set, it must end with a single licence refusal. Opened through TestDatabases,
 * EAConnection must fail with an IllegalStateException that names both drivers. That exception's
 * cause is the SQLException from the driver the file names, as the two driver-specific tests show
 * through its message.
 */
package com.syvilia.bridges.ea.core.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.jdbc.DatabaseHelper;
import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.JTDSAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLDriversTest;
import com.syvilia.interop.enterprise.architect.EAConnectionString;
import com.syvilia.interop.enterprise.architect.EAConnectionString.EADatabaseType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An MS SQL connection file, written as the MS SQL wizard writes its properties format, pointing
 * at an address where no server answers (MS SQL Server cannot run here): through the front door
 * the load ends at the licence check; behind the check (core's TestDatabases) the chosen driver's
 * connection attempt reports that no server answers.
 */
public class MSSQLConnectionFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The lines NewMssqlFileWizard writes in its properties format (through PropertiesHelper.saveToFile).
     */
    private File writeConnectionFile(String server, String driver) throws Exception {
        // Insertion order is kept, so the header comes first and the keys follow the wizard's
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        // The header is used as a key ending in "# Creation date", and the date plus a newline is
        // its value. This yields the line "# Creation date=<date>" followed by a blank line.
        map.put("# Configuration file for MSSQL database\n"
                + "# Please note:\n"
                + "#  - option 'driver' is optional; if no driver is specified, the default driver from the preferences will be used.\n"
                + "#  - if the windows login creadentials should be used, leave login and password empty"
                + " and make sure the authentication DLLs are located in your path.\n"
                + "# Tipp: use the 'New EA MSSQL Configuration' wizard to test your connection configuration.\n"
                + "#\n"
                + "# Created by MSSQL Configuration for EA Model Wizard.\n"
                + "# Creation date", new Date() + "\n");
        map.put("server", server);
        map.put("database", "ea");
        map.put("login", "sa");
        // The password is stored encoded, as the drivers expect when they decode it.
        map.put("password", DatabaseHelper.enc("secret"));
        // The driver label written here decides which driver's failure becomes the cause checked
        // below.
        map.put("driver", driver);
        map.put("connectionURLAddon", "");
        StringBuilder text = new StringBuilder();
        // Each entry becomes one "key=value" line, with no escaping of its characters.
        map.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        File file = new File(folder.getRoot(), "sample.mssql.eap");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The drivers as a standalone resource set passes them, with the fragment's drivers. */
    private static Map<String, List<IDBDriver>> drivers() {
        Map<String, List<IDBDriver>> drivers = TestDatabases.standaloneDrivers();
        // Both fragment drivers are registered under "mssql", with jTDS listed first.
        drivers.put("mssql", Arrays.asList(new JTDSAccess(), new MSSQLAccess()));
        return drivers;
    }

    @Test
    public void connectionFileLoadsUpToTheLicenceCheck() throws Exception {
        File file = writeConnectionFile(MSSQLDriversTest.deadServer(), MSSQLAccess.DRIVER_NAME);
        // The file must parse as the MSSQL database type before it is loaded.
        assertEquals(EADatabaseType.MSSQL, new EAConnectionString(file.getPath()).getEADatabaseType());

        ResourceSet resourceSet = new ResourceSetImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(EAResource.FILE_EXTENSION,
                new EAResourceFactory());
        resourceSet.getLoadOptions().put(EAResource.OPTION_DB_DRIVER, drivers());
        // The resource factory registered for the EA file extension handles the load, and passing
        // true loads it right away.
        Resource resource = resourceSet.getResource(URI.createFileURI(file.getAbsolutePath()), true);

        // The load must report exactly one error, which is the licence refusal.
        assertEquals(1, resource.getErrors().size());
        String refusal = resource.getErrors().get(0).getMessage();
        assertTrue(refusal, refusal.startsWith("Invalid or missing license for SYVILIA EA-Bridge: "));
        resource.unload();
    }

    @Test
    public void behindTheCheckTheMicrosoftDriverNamedInTheFileReportsThatNoServerAnswers() throws Exception {
        String server = MSSQLDriversTest.deadServer();
        // Here the file names the Microsoft driver, so the cause is its TCP/IP failure message for
        // the dead port.
        Throwable cause = connectionFailure(writeConnectionFile(server, MSSQLAccess.DRIVER_NAME));
        assertTrue(String.valueOf(cause), cause.getMessage().startsWith("The TCP/IP connection to the host 127.0.0.1, port "
                + server.substring(server.indexOf(':') + 1) + " has failed."));
    }

    @Test
    public void behindTheCheckTheJTDSDriverNamedInTheFileReportsThatNoServerAnswers() throws Exception {
        // Here the file names the jTDS driver, so the cause is its network-error message instead.
        Throwable cause = connectionFailure(writeConnectionFile(MSSQLDriversTest.deadServer(), JTDSAccess.DRIVER_NAME));
        assertTrue(String.valueOf(cause), cause.getMessage().startsWith("Network error IOException: "));
    }

    /** The cause of EAConnection's failure to connect: the failure of the first driver tried. */
    private static Throwable connectionFailure(File file) throws Exception {
        try {
            // close runs only if a connection was made, and then fail ends the test.
            TestDatabases.open(file, true, drivers(), Collections.emptyMap()).close();
            fail("connected to " + file);
            // fail always throws, so this return is there only to satisfy the compiler.
            return null;
        } catch (InvocationTargetException wrapped) { // TestDatabases calls EAConnection by reflection
            Throwable e = wrapped.getCause();
            assertTrue(String.valueOf(e), e instanceof IllegalStateException
                    && e.getMessage().startsWith("Could not create a database connection for "));
            // The message names both drivers, which shows that both were listed for the attempt.
            assertTrue(e.getMessage(), e.getMessage().contains(MSSQLAccess.DRIVER_NAME) && e.getMessage().contains(JTDSAccess.DRIVER_NAME));
            // The cause must be the JDBC driver's SQLException and not some other failure.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof java.sql.SQLException);
            return e.getCause();
        }
    }
}
