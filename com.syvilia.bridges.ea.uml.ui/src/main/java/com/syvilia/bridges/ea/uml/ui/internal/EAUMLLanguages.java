package com.syvilia.bridges.ea.uml.ui.internal;

import com.syvilia.bridges.ea.core.IEALanguages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class EAUMLLanguages implements IEALanguages {

	/**
	 * Keyed by library name; the value says whether the library counts as default. Filled lazily
	 * by getCustomEALanguagesStatic.
	 */
	private static Map<String, Boolean> primitiveTypes;

	private static String primitiveTypesList = null;

	public static String getCustomPrimitiveTypeLibrariesAsString() {
		if (primitiveTypesList == null) {
			// Sort by Key, only distinct values
			List<String> sortedList = new ArrayList<String>(getCustomEALanguagesStatic().keySet());
			sortedList.remove("<none>");
			Collections.sort(sortedList);

			String list = "";
			int lineLength = 0;
			for (int i = 0; i < sortedList.size(); i++) {
				String entry = sortedList.get(i);
				// lineLength counts the current line, including two characters per separator. With
				// lineLength 78, a 5-character entry gives 83 > 80, so the entry starts a new line
				// and lineLength becomes 5.
				if (lineLength + entry.length() > 80) {
					list += ",\n" + entry;
					lineLength = entry.length();
				} else {
					list += (list.isEmpty() ? "" : ", ") + entry;
					lineLength = lineLength + entry.length() + 2;
				}
			}
			primitiveTypesList = list;
		}
		return primitiveTypesList;
	}

	public Set<String> getSupportedEALanguages() {
		Set<String> supportedEALanguages = new HashSet<String>(4);
		for (Map.Entry<String, Boolean> language : getCustomEALanguagesStatic().entrySet()) {
			if (Boolean.TRUE.equals(language.getValue())) {
				supportedEALanguages.add(language.getKey());
			}
		}
		return supportedEALanguages;
	}

	private static Map<String, Boolean> getCustomEALanguagesStatic() {
		if (primitiveTypes == null) {
			primitiveTypes = new HashMap<String, Boolean>();

			final IExtensionRegistry registry = Platform.getExtensionRegistry();
			final IConfigurationElement[] config = registry.getConfigurationElementsFor("com.syvilia.bridges.ea.uml.primitiveTypesLibrary");

			for (IConfigurationElement e : config) {

				String defaultLang = e.getAttribute("primitivetype_lib_default");
				// A missing attribute counts as default; any other value except "true" (ignoring
				// case) means not default.
				boolean isDefault = defaultLang == null || "true".equalsIgnoreCase(defaultLang);
				String name = e.getAttribute("primitivetype_lib_name");

				// A later contribution with the same name overwrites the earlier flag.
				primitiveTypes.put(name, isDefault);
			}
		}
		return primitiveTypes;
	}
	
}
