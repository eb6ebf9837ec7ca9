package com.syvilia.bridges.ea.core.ui.internal.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field editor that only shows a text spanning all columns (an empty text makes a spacer). It stores no
 * preference.
 */
public class LabelFieldEditor extends FieldEditor {

	/**
	 * Creates the label.
	 * 
	 * @param text
	 *            the text to show, may be empty
	 * @param parent
	 *            the parent composite
	 */
	public LabelFieldEditor(String text, Composite parent) {
		init("", text);
		createControl(parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		Control label = getLabelControl(parent);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		label.setLayoutData(gd);
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	// nothing is loaded or stored: the label has no preference (store() would set the empty name to default)

	@Override
	public void load() {
	}

	@Override
	public void loadDefault() {
	}

	@Override
	public void store() {
	}

	@Override
	protected void doLoad() {
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
	}
}
