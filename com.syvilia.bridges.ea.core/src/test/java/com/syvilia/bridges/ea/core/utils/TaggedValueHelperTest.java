/*
 * Opens a copy of the empty template model through TestDatabases three times, around two calls of
 * TaggedValueHelper.setExtendedTaggedValueLength made on a resource connected to the open model.
 * It inserts one short tag into each of the three tag tables, widens all three value columns and
 * checks they became LONGVARCHAR with long rows accepted in two of them, then narrows only
 * t_connectortag and checks it is VARCHAR again with its short row kept.
 */
package com.syvilia.bridges.ea.core.utils;

import static org.junit.Assert.assertEquals;

import com.syvilia.bridges.ea.core.internal.resource.ConnectedResourceHelper;
import com.syvilia.bridges.ea.core.internal.resource.EAModelDB;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.resource.TestDatabases;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Behind the licence check (core's TestDatabases): the tagged value columns of an Access model
 * change their type, and back, as the Toggle Tagged Value Length Limit tool changes them.
 */
public class TaggedValueHelperTest {

	private static final List<String> TABLES = Arrays.asList("t_attributetag", "t_operationtag", "t_connectortag");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void valueColumnsBecomeMemoColumnsAndBackWithEveryRow() throws Exception {
		File model = folder.newFile("tags.eap");
		Files.copy(TestDatabases.EMPTY_EAP.toPath(), model.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Every open of the same file commits before closing, so the next open sees its rows and
		// column types.
		EAModelDB db = TestDatabases.open(model, false, TestDatabases.standaloneDrivers(), new HashMap<>());
		try {
			for (String table : TABLES) {
				db.insert(table, "PropertyID", tag(table, "short"));
				assertEquals("VARCHAR", db.getColumnType(table, "\"VALUE\""));
			}
			db.commit();
		} finally {
			db.close();
		}

		Map<String, Integer> lengths = new LinkedHashMap<>();
		TABLES.forEach(table -> lengths.put(table, 4096));
		change(model, lengths);
		// 1000 characters, inserted only after the columns were widened.
		String longValue = "x".repeat(1000);
		db = TestDatabases.open(model, false, TestDatabases.standaloneDrivers(), new HashMap<>());
		try {
			for (String table : TABLES) {
				assertEquals("LONGVARCHAR", db.getColumnType(table, "\"VALUE\""));
			}
			// t_connectortag keeps values that fit its type of before, so it can change back
			for (String table : TABLES.subList(0, 2)) {
				db.insert(table, "PropertyID", tag(table, longValue));
				// Rows come back ordered by PropertyID, so the short row inserted first precedes
				// the long one.
				assertEquals(Arrays.asList("short", longValue), db.selectListOrdered(table, null, new String[] { "PropertyID" }, "\"VALUE\""));
			}
			db.commit();
		} finally {
			db.close();
		}

		change(model, java.util.Collections.singletonMap("t_connectortag", 255));
		// Read-only, since this step only checks.
		db = TestDatabases.open(model, true, TestDatabases.standaloneDrivers(), new HashMap<>());
		try {
			assertEquals("VARCHAR", db.getColumnType("t_connectortag", "\"VALUE\""));
			assertEquals("LONGVARCHAR", db.getColumnType("t_attributetag", "\"VALUE\""));
			assertEquals(Arrays.asList("short"), db.selectList("t_connectortag", (String) null, "\"VALUE\""));
		} finally {
			db.close();
		}
	}

	private static Map<String, Object> tag(String table, String value) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("ElementID", 1);
		row.put("Property", "note");
		row.put("\"VALUE\"", value);
		// The guid joins the table name and the value length, such as {t_attributetag5} for
		// "short", so each row's guid differs.
		row.put("ea_guid", "{" + table + value.length() + "}");
		return row;
	}

	/** The tool's change on a resource connected to the model, then its commit (as for a file). */
	private static void change(File model, Map<String, Integer> lengths) throws Exception {
		// The resource is connected to this open database, and the tool's change is committed
		// through it before closing.
		EAModelDB db = TestDatabases.open(model, false, TestDatabases.standaloneDrivers(), new HashMap<>());
		try {
			EAResourceImpl resource = ConnectedResourceHelper.connect(model.getName(),
					new ConnectedResourceHelper.TestContentFactory(), db);
			TaggedValueHelper.setExtendedTaggedValueLength(resource, lengths);
			db.commit();
		} finally {
			db.close();
		}
	}
}
