/*
 * Writes the bridge's default preference values into the default scope node, which Eclipse falls
 * back to when no other scope holds a value. Boolean defaults come from the constants interface.
 * The GUID provider default is the label of the first registered provider. Each database driver
 * gets its own key, formed by appending the driver name to the driver key prefix.
 */
package com.syvilia.bridges.ea.core.internal.preferences;

import com.syvilia.bridges.ea.core.internal.extensions.EAExtensionManager;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.Map;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Initializes the default preferences of the EA Bridges.
 */
public class EAPreferencesInitializer extends AbstractPreferenceInitializer
implements IEAPreferencesConstants {
	

	public EAPreferencesInitializer() {
	}

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences defaultScopeNode = DefaultScope.INSTANCE.getNode(EA_PREFERENCES_NODE);
		defaultScopeNode.putBoolean(ACTIVATE_REFRESH_KEY, ACTIVATE_REFRESH_DEFAULT_VALUE);
		defaultScopeNode.putBoolean(READ_ONLY_KEY, READ_ONLY_DEFAULT_VALUE);
		defaultScopeNode.putBoolean(ABORT_ON_FIRST_ERROR_KEY, ABORT_ON_FIRST_ERROR_VALUE);
		defaultScopeNode.putBoolean(REPORT_ERROR_TO_ERROR_LOG_KEY, REPORT_ERROR_TO_ERROR_LOG_VALUE);
		defaultScopeNode.putBoolean(REPORT_ERROR_AS_RESOURCE_MARKER_KEY, REPORT_ERROR_AS_RESOURCE_MARKER_VALUE);
		defaultScopeNode.putBoolean(RELOAD_ONLY_ON_HASH_CHANGE_KEY, RELOAD_ONLY_ON_HASH_CHANGE_VALUE);
		defaultScopeNode.putBoolean(TAGGED_VALUE_NOTES_KEY, TAGGED_VALUE_NOTES_DEFAULT_VALUE);
		defaultScopeNode.putBoolean(DUPLICATE_TAGGED_VALUE_KEYS_KEY, DUPLICATE_TAGGED_VALUE_KEYS_DEFAULT_VALUE);
		
		// With no providers registered, no GUID provider default is stored at all.
		if (!EAExtensionManager.ALL_GUID_PROVIDERS.isEmpty())
			defaultScopeNode.put(GUID_PROVIDER_KEY, EAExtensionManager.ALL_GUID_PROVIDERS.get(0).getLabel());
		
		Map<String, String> dbDrivers = EAResourceImpl.getDatabaseDrivers();
		for (String driver : dbDrivers.keySet()) {
			// For example, a driver named foo is stored under "database.driver.foo" with the value
			// from the map.
			defaultScopeNode.put(DATABASE_DRIVERS_KEY + driver, dbDrivers.get(driver));
		}
	}
}
