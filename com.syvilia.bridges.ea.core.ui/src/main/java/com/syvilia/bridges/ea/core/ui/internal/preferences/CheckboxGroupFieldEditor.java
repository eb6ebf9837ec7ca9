package com.syvilia.bridges.ea.core.ui.internal.preferences;

import com.syvilia.bridges.ea.core.internal.utils.MapSerializationHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * A field editor which allows for selecting multiple things at once via checkboxes.
 * The selected items are stored as a serialized map.
 */
public class CheckboxGroupFieldEditor extends FieldEditor {

	/**
	 * The label and value pairs for the checkboxes.
	 */
	private final String[][] labelsAndValues;

	/**
	 * The map of the selected values for the checkboxes.
	 */
	private final Map<String, Boolean> values = new LinkedHashMap<>();

	/**
	 * The group widget; <code>null</code> if none (before creation or after disposal).
	 */
	private Group group;
	
	/**
	 * The checkbox button controls, or <code>null</code> if none.
	 */
	private Button[] buttons;

    /**
     * Creates a new group field editor.
     * 
     * @param preferenceName
     *            the name of the preference this field editor works on
     * @param labelText
     *            the label text of the field editor
     * @param labelsAndValues
     *            the label and value pairs for the checkboxes, of the form: 
     *            {{<i>label1</i>, <i>value1</i>}, {<i>label2</i>, <i>value2</i>}, ...}
     * @param parent
     *            the parent composite
     */
    public CheckboxGroupFieldEditor(String preferenceName, String labelText, String[][] labelsAndValues,
            Composite parent) {
        // labelsAndValues and values must be filled before createControl, because creating the
        // controls builds one checkbox per pair.
        init(preferenceName, labelText);
        this.labelsAndValues = labelsAndValues;
        // Entries are keyed by value, and all start unselected. Pairs with the same value share
        // one entry. LinkedHashMap keeps checkbox order for serialization.
        for (String[] labelAndValue : labelsAndValues) {
        	values.put(labelAndValue[1], false);
        }
        createControl(parent);
    }
    
    /**
     * The label control may be null. The group always spans all columns.
     */
    @Override
	protected void adjustForNumColumns(int numColumns) {
    	Control control = getLabelControl();
    	if (control != null) {
    		((GridData) control.getLayoutData()).horizontalSpan = numColumns;
    	}
    	((GridData) group.getLayoutData()).horizontalSpan = numColumns;
	}
    
    @Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
        Control control = getGroupControl(parent);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        control.setLayoutData(gd);
	}
    
    @Override
	protected void doLoad() {
    	String stringValue = getPreferenceStore().getString(getPreferenceName());
		updateValues(stringValue);
	}
    
    @Override
	protected void doLoadDefault() {
		String defaultString = getPreferenceStore().getDefaultString(getPreferenceName());
		updateValues(defaultString);
    }

    @Override
	protected void doStore() {
    	// Every known value is stored with its true or false state, not only the selected ones.
    	String enabledValues = MapSerializationHelper.serializeMap(values);
		getPreferenceStore().setValue(getPreferenceName(), enabledValues);
	}

    /**
     * Returns the map of selected values.
     * @return the selection
     */
    public Map<String, Boolean> getSelectedValues() {
        // This is a read-only view of the live map, so it reflects later checkbox changes.
        return Collections.unmodifiableMap(values);
    }

    @Override
	public int getNumberOfControls() {
        // Only the group occupies the grid, and the label text becomes the group title.
        return 1;
	}

    /**
     * Returns this field editor's group control.
     *
     * @param parent
     *            The parent control
     * @return the group control
     */
    public Composite getGroupControl(Composite parent) {
        if (group == null) {
            Font font = parent.getFont();
            group = new Group(parent, SWT.NONE);
            group.setFont(font);
            String text = getLabelText();
            if (text != null) {
				group.setText(text);
			}
            GridLayout layout = new GridLayout();
            layout.horizontalSpacing = 8;
            layout.numColumns = 1; // one checkbox per row
            group.setLayout(layout);

            buttons = new Button[labelsAndValues.length];
            for (int i = 0; i < labelsAndValues.length; i++) {
                Button button = new Button(group, SWT.CHECK | SWT.LEFT);
                buttons[i] = button;
                String[] labelAndValue = labelsAndValues[i];
                button.setText(labelAndValue[0]);
                button.setData(labelAndValue[1]);
                button.setFont(font);
                button.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
					setPresentsDefaultValue(false);
					// The old and new states are reported as map strings in the change event.
					String oldValue = values.toString();
					values.put(labelAndValue[1], button.getSelection());
					fireValueChanged(VALUE, oldValue, values.toString());
				}));
            }
            // Resetting on dispose lets a later getGroupControl call build fresh controls.
            group.addDisposeListener(event -> {
                group = null;
                buttons = null;
            });
        } else {
            // An existing group may only be reused with the parent it was created in.
            checkParent(group, parent);
        }
        return group;
    }
    
    @Override
	public void setEnabled(boolean enabled, Composite parent) {
        // Only the checkboxes are toggled; the group itself stays enabled.
        for (Button button : buttons) {
        	button.setEnabled(enabled);
        }
    }
	
	// private helper methods
	
	private void updateValues(String value) {
		// Without controls, neither the buttons nor the map are updated.
		if (buttons == null)
			return;
		updateValuesMap(value);
		for (Button button : buttons) {
			Boolean selected = values.get(button.getData());
			// A value missing from the map shows as unselected.
			button.setSelection(selected == null ? false : selected);
		}
	}

	private void updateValuesMap(String stringValue) {
		Map<String, Boolean> newValues = MapSerializationHelper.parseMap(stringValue);
		// Only keys the editor already knows are updated, and anything not exactly TRUE becomes
		// false. For example, parsed {a=true, x=true} with keys a and b gives a=true, b=false; x
		// is dropped.
		values.entrySet().forEach(entry -> entry.setValue(Boolean.TRUE.equals(newValues.get(entry.getKey()))));
	}
}
