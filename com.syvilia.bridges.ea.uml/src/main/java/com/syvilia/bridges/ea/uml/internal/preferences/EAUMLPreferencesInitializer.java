/*
 * Sets the default-scope values of this plugin's UML preferences: fixed boolean flags taken from
 * the implemented constants interface, an empty default for the loading-statistics entry, and one
 * enable flag per element contributor and stereotype resolver, keyed by its converted label. After
 * the defaults are written, an older instance-scope setting is moved into the current
 * serialized-map format. The Eclipse preference runtime calls initializeDefaultPreferences, so the
 * migration runs whenever defaults are initialized.
 */
package com.syvilia.bridges.ea.uml.internal.preferences;

import com.syvilia.bridges.ea.core.internal.utils.MapSerializationHelper;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;
import com.syvilia.bridges.ea.uml.contributors.IStereotypeResolver;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Implementing the constants interface lets the *_VALUE defaults and LABEL_TO_KEY_CONVERTER be
 * used unqualified.
 */
public class EAUMLPreferencesInitializer extends AbstractPreferenceInitializer implements IEAUMLPreferencesConstants {

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences defaultNode = DefaultScope.INSTANCE.getNode("com.syvilia.bridges.ea.uml");

		defaultNode.putBoolean("UML_PRIMITIVE_TYPE_CASE", UML_IGNORE_PRIMITIVE_TYPE_CASE_VALUE);
		defaultNode.putBoolean("UML_ASSOCIATION_ENDS_AT_ASSOCIATION", UML_ASSOCIATION_OWNS_ENDS_VALUE);
		defaultNode.putBoolean("UML_PORT_ADD_EXPOSED_INTERFACES", UML_PORT_ADD_EXPOSED_INTERFACES_VALUE);
		defaultNode.putBoolean("UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED",
				UML_PORT_PROVIDED_REQUIRED_INTERFACES_IGNORE_CONJUGATED_VALUE);
		// The default is an empty string, while the migration looks for a missing instance value
		// (null), so this default does not stop the migration.
		defaultNode.put("UML_LOADING_STATISTICS", "");
		defaultNode.putBoolean("UML_LOAD_WARNING_SLOW_EXTENSIONS", UML_LOAD_WARNING_SLOW_EXTENSIONS_VALUE);
		defaultNode.putBoolean("UML_SHOW_HIDDEN_PACKAGES", UML_SHOW_HIDDEN_PACKAGES_VALUE);
		defaultNode.putBoolean("UML_SUPPORT_INTERACTIONS", UML_SUPPORT_INTERACTIONS_VALUE);
		defaultNode.putBoolean("UML_SUPPORT_STATE_MACHINES", UML_SUPPORT_STATE_MACHINES_VALUE);
		defaultNode.putBoolean("UML_SUPPORT_ACTIVITIES", UML_SUPPORT_ACTIVITIES_VALUE);
		defaultNode.putBoolean("UML_IGNORE_UNKNOWN_PROFILES", UML_IGNORE_UNKNOWN_PROFILES_VALUE);

		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_RESOURCE", UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_FOLDER", UML_PROFILE_LOOKUP_IN_SAME_FOLDER_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_PROJECT", UML_PROFILE_LOOKUP_IN_SAME_PROJECT_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES", UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML", UML_PROFILE_LOOKUP_IN_SAME_RESOURCE_AS_XML_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML", UML_PROFILE_LOOKUP_IN_SAME_FOLDER_AS_XML_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML", UML_PROFILE_LOOKUP_IN_SAME_PROJECT_AS_XML_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_APPDATA", UML_PROFILE_LOOKUP_IN_APPDATA_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST", UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST_VALUE);
		defaultNode.putBoolean("UML_PROFILE_LOOKUP_IN_INSTALLPATH", UML_PROFILE_LOOKUP_IN_INSTALLPATH_VALUE);

		// An extension with a null label gets no key. If two labels convert to the same key, the
		// later extension's default overwrites the earlier one.
		for (IElementContributor contributor : EAUMLExtensionManager.ALL_ELEMENT_CONTRIBUTORS) {
			String label = contributor.getLabel();
			if (label != null)
				defaultNode.putBoolean(LABEL_TO_KEY_CONVERTER.convert(label), contributor.isDefaultEnabled());
		}
		for (IStereotypeResolver resolver : EAUMLExtensionManager.ALL_STEREOTYPE_RESOLVERS) {
			String label = resolver.getLabel();
			if (label != null)
				defaultNode.putBoolean(LABEL_TO_KEY_CONVERTER.convert(label), resolver.isDefaultEnabled());
		}

		// The migration reads and writes only the instance scope, so the defaults written above do
		// not affect its check.
		migrateOldValues();
	}

	/**
	 * Namenswechsel/Speicherformatwechsel von Preferences.
	 */
	private void migrateOldValues() {
		IEclipsePreferences instanceNode = InstanceScope.INSTANCE.getNode("com.syvilia.bridges.ea.uml");
		// The null fallback separates "never stored" from a stored value. If the new key already
		// exists, the old key is left as it is.
		String oldVal = instanceNode.get("UML_LOADING_STATISTICS", null);
		if (oldVal == null) {
			oldVal = instanceNode.get("UML_LOADING_STATISTICS_AS_INFO_STATUS", null);
			if (oldVal != null) {
				// For example, an old value "true" becomes the map
				// {UML_LOADING_STATISTICS_STATUS=true}. Any other text, such as "yes", parses to
				// false.
				Map<String, Boolean> oldMap = Collections.singletonMap("UML_LOADING_STATISTICS_STATUS", Boolean.parseBoolean(oldVal));
				instanceNode.put("UML_LOADING_STATISTICS", MapSerializationHelper.serializeMap(oldMap));
				// Once the new key is written and the old one removed, later runs find the new key
				// and skip this branch.
				instanceNode.remove("UML_LOADING_STATISTICS_AS_INFO_STATUS");
			}
		}
	}

}
