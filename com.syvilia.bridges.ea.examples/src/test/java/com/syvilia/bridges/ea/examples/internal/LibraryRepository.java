package com.syvilia.bridges.ea.examples.internal;

import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Makes the example model Library.eap of both example projects: core's DDL script
 * (../com.syvilia.bridges.ea.core/template/empty.sql), then template/Library.sql, run through the Access driver
 * stand-in, as core's TestDatabases makes template/empty.eap. From the folder com.syvilia.bridges.ea.examples, with the
 * test class path: {@code java com.syvilia.bridges.ea.examples.internal.LibraryRepository}.
 */
public final class LibraryRepository {

    public static final File[] MODELS = { new File("projects/validation/model/Library.eap"),
            new File("projects/codegen/model/Library.eap") };

    public static void main(String[] args) throws Exception {
        Class.forName("com.hxtt.sql.access.AccessDriver");
        Properties properties = new Properties();
        properties.setProperty("newDatabaseVersion", "V2000");
        for (File model : MODELS) {
            Files.createDirectories(model.getParentFile().toPath());
            Files.deleteIfExists(model.toPath());
            try (Connection connection = DriverManager
                    .getConnection("jdbc:access:///" + model.getAbsolutePath().replace('\\', '/'), properties)) {
                TestDatabases.runScript(connection, new File("../com.syvilia.bridges.ea.core/template/empty.sql"), false);
                TestDatabases.runScript(connection, new File("template/Library.sql"), false);
            }
            System.out.println("Written: " + model.getAbsolutePath());
        }
    }
}
