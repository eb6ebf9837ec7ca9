/*
 * Builds JFace preference field editors with an optional tooltip taken from a description. Each
 * factory creates the editor on the parent composite. When the description is non-null, it becomes
 * the tooltip of the editor's description, label or group control.
 */
package com.syvilia.bridges.ea.core.ui.internal.utils;

import com.syvilia.bridges.ea.core.ui.internal.preferences.CheckboxGroupFieldEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;

public class PreferencesFieldEditorHelper {

	public static BooleanFieldEditor createBooleanFieldEditor(Composite parent, String preferenceName, String label,
			String description, IPropertyChangeListener... listeners) {
		// Anonymous subclass so that extra listeners hear every value change as well as the page's
		// own listener.
		BooleanFieldEditor editor = new BooleanFieldEditor(preferenceName, label, parent) {
			@Override
			protected void fireValueChanged(String property, Object oldValue, Object newValue) {
				// Called first so the editor's registered listener is notified before the extra
				// ones. Each extra listener gets one shared event whose source is this editor.
				super.fireValueChanged(property, oldValue, newValue);
				if (listeners != null && listeners.length > 0) {
					PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
					for (IPropertyChangeListener iPropertyChangeListener : listeners) {
						iPropertyChangeListener.propertyChange(event);
					}
				}
			}
		};
		if(description != null) {
			editor.getDescriptionControl(parent).setToolTipText(description);
		}
		return editor;
	}

	public static ComboFieldEditor createComboFieldEditor(Composite parent, String preferenceName, String label,
			String[][] values, String description) {
		// Each row of values is a label and stored-value pair, as ComboFieldEditor expects.
		ComboFieldEditor comboEditor = new ComboFieldEditor(preferenceName, label, values, parent);
		if(description != null) {
			comboEditor.getLabelControl(parent).setToolTipText(description);
		}
		return comboEditor;		
	}

	public static CheckboxGroupFieldEditor createCheckboxGroupFieldEditor(Composite parent, String preferenceName,
			String label, String[][] values, String description) {
		CheckboxGroupFieldEditor comboEditor = new CheckboxGroupFieldEditor(preferenceName, label, values, parent);
		if(description != null) {
			comboEditor.getGroupControl(parent).setToolTipText(description);
		}
		return comboEditor;		
	}

}
