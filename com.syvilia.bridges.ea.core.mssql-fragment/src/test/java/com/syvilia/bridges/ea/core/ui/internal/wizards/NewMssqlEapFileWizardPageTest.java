package com.syvilia.bridges.ea.core.ui.internal.wizards;

import static org.junit.Assert.assertEquals;

import com.syvilia.bridges.ea.core.internal.jdbc.JTDSAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The MS SQL wizard page offers the drivers that the fragment registers, found by their labels.
 */
public class NewMssqlEapFileWizardPageTest {

	@Test
	public void pageOffersBothRegisteredDrivers() throws Exception {
		Map<String, String> registered = EAResourceImpl.getDatabaseDrivers();
		// as EAConnection publishes the labels of the key "mssql" (higher priority first)
		EAResourceImpl.setDBDrivers(Collections.singletonMap("mssql", JTDSAccess.DRIVER_NAME + ":::" + MSSQLAccess.DRIVER_NAME));
		try {
			NewMssqlEapFileWizardPage page = new NewMssqlEapFileWizardPage(null);
			Field drivers = NewMssqlEapFileWizardPage.class.getDeclaredField("mssqlDrivers");
			drivers.setAccessible(true);
			Map<?, ?> offered = (Map<?, ?>) drivers.get(page);
			assertEquals(Arrays.asList(JTDSAccess.DRIVER_NAME, MSSQLAccess.DRIVER_NAME), Arrays.asList(offered.keySet().toArray()));
			assertEquals(MSSQLAccess.class, offered.get(MSSQLAccess.DRIVER_NAME).getClass());
		} finally {
			EAResourceImpl.setDBDrivers(registered);
		}
	}
}
