package com.syvilia.bridges.ea.core.ui.internal.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;

/**
 * A field editor that shows a text with a link (marked with {@code <A>...</A>}) spanning all columns; selecting the
 * link opens a help resource. It stores no preference.
 */
public class LinkFieldEditor extends FieldEditor {

	private final String helpResourcePath;
	private Link link;

	/**
	 * Creates the link.
	 * 
	 * @param textWithAnchor
	 *            the text, the link part marked with {@code <A>...</A>}
	 * @param helpResourcePath
	 *            the help resource the link opens, e.g. "/plugin.id/doc/page.html#anchor"
	 * @param parent
	 *            the parent composite
	 */
	public LinkFieldEditor(String textWithAnchor, String helpResourcePath, Composite parent) {
		this.helpResourcePath = helpResourcePath;
		init("", textWithAnchor);
		createControl(parent);
	}

	/**
	 * Creates a help link in the parent; it lays itself out, so it need not be added to the page as a field.
	 * 
	 * @return the link editor
	 */
	public static LinkFieldEditor createHelpLink(String textWithAnchor, String helpResourcePath, Composite parent) {
		return new LinkFieldEditor(textWithAnchor, helpResourcePath, parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) link.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		link = new Link(parent, SWT.NONE);
		link.setFont(parent.getFont());
		link.setText(getLabelText());
		link.addSelectionListener(SelectionListener.widgetSelectedAdapter(
				e -> PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(helpResourcePath)));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		link.setLayoutData(gd);
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		link.setEnabled(enabled);
	}

	// nothing is loaded or stored: the link has no preference (store() would set the empty name to default)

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
