package com.syvilia.bridges.ea.core.ui.internal.preferences;

import com.syvilia.bridges.ea.core.internal.preferences.IEAPreferencesConstants;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Orders the installed database drivers of one driver key (the file extension before ".eap": "" for model files,
 * e.g. "mssql"). The preference holds the driver labels joined by
 * {@value IEAPreferencesConstants#DATABASE_DRIVER_SEPARATOR}, the first one is tried first. Drivers can only be moved
 * up and down: the installed ones are all listed, none can be added or removed.
 */
public class DatabaseListEditor extends ListEditor {

	private final String key;

	/**
	 * Creates the list for one driver key.
	 * 
	 * @param prefPrefix
	 *            the preference name's prefix, e.g. "database.driver."
	 * @param key
	 *            the driver key, appended to the prefix
	 * @param label
	 *            the label text
	 * @param parent
	 *            the parent composite
	 */
	public DatabaseListEditor(String prefPrefix, String key, String label, Composite parent) {
		super(prefPrefix + key, label, parent);
		this.key = key;
		hide(getAddButton());
		hide(getRemoveButton());
	}

	private static void hide(Button button) {
		button.setVisible(false);
		((GridData) button.getLayoutData()).exclude = true;
		button.getParent().layout();
	}

	/**
	 * Returns the labels of the installed drivers for the key, in their registered order.
	 * 
	 * @param key
	 *            the driver key
	 * @return the labels, empty if there is none
	 */
	public static Set<String> getAllDrivers(String key) {
		Set<String> drivers = new LinkedHashSet<>();
		String labels = EAResourceImpl.getDatabaseDrivers().get(key);
		if (labels != null && !labels.isEmpty()) {
			drivers.addAll(Arrays.asList(labels.split(IEAPreferencesConstants.DATABASE_DRIVER_SEPARATOR)));
		}
		return drivers;
	}

	@Override
	protected String createList(String[] items) {
		return String.join(IEAPreferencesConstants.DATABASE_DRIVER_SEPARATOR, items);
	}

	@Override
	protected String getNewInputObject() {
		// no driver can be added
		return null;
	}

	/**
	 * The stored order, less the drivers that are no longer installed, then the installed drivers it does not name.
	 */
	@Override
	protected String[] parseString(String stringList) {
		Set<String> installed = getAllDrivers(key);
		Set<String> drivers = new LinkedHashSet<>();
		if (stringList != null && !stringList.isEmpty()) {
			for (String driver : stringList.split(IEAPreferencesConstants.DATABASE_DRIVER_SEPARATOR)) {
				if (installed.contains(driver)) {
					drivers.add(driver);
				}
			}
		}
		drivers.addAll(installed);
		return drivers.toArray(new String[drivers.size()]);
	}
}
