/*
 * Shows a sorted, read-only, single-column table of strings in a resizable status dialog, with
 * optional copy-to-clipboard support and double-click handling. The caller picks the window icon
 * by calling one of the open variants, which store a system image that configureShell applies
 * while the dialog opens. Clicking a row records its text for getSelectedText, and double-clicking
 * either closes the dialog with OK or copies that row, depending on the two flags. Custom button
 * labels replace the default button bar and make the dialog return the clicked button's index;
 * without them only an OK button appears.
 */
package com.syvilia.bridges.ea.uml.ui.internal.dialogs;

import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A simple dialog displaying a list of Strings to the user. Also provides a
 * 'copy to clipboard' button.
 *
 */
public class StringListDialog extends StatusDialog {

	private final List<String> message;
	private final String labelText;
	/**
	 * Kept so the open variants can reach the display for system images before the dialog has a
	 * shell of its own.
	 */
	private final Shell shell;
	private final String[] buttons;
	private final boolean copyToClipboard;
	private final boolean doubleClickToClose;
	private Label copyLabel;
	/**
	 * Stays null until a row is clicked, so callers must handle a null result.
	 */
	private String selectedText;
	private Image shellImage;

	public StringListDialog(Shell shell, String title, String labelText, List<String> message, boolean copyToClipboard, boolean doubleClickToClose,
			String... buttons) {
		super(shell);
		setHelpAvailable(false);
		setTitle(title);
		this.shell = shell;
		this.message = message;
		this.labelText = labelText;
		this.copyToClipboard = copyToClipboard;
		this.doubleClickToClose = doubleClickToClose;
		this.buttons = buttons != null ? buttons : new String[0];
		// Sorts the caller's list in place, so the caller sees the new order and the list must be
		// modifiable.
		Collections.sort(message);
	}

	public String getSelectedText() {
		return selectedText;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (this.shellImage != null)
			shell.setImage(shellImage);
	}

	/**
	 * Each open variant sets the icon first because configureShell runs during open and reads
	 * shellImage there.
	 */
	public int openError() {
		this.shellImage = this.shell.getDisplay().getSystemImage(SWT.ICON_ERROR);
		return open();
	}

	public int openWarning() {
		this.shellImage = this.shell.getDisplay().getSystemImage(SWT.ICON_WARNING);
		return open();
	}

	public int openInfo() {
		this.shellImage = this.shell.getDisplay().getSystemImage(SWT.ICON_INFORMATION);
		return open();
	}

	public int openQuestion() {
		this.shellImage = this.shell.getDisplay().getSystemImage(SWT.ICON_QUESTION);
		return open();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (copyToClipboard) {
			// This calls super.createButton directly, so the override below, which drops every id
			// except OK, does not suppress it.
			Button copyButton = super.createButton(parent, 18, "Copy all to clipboard", false);
			copyButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					copyToClipboard(JoinStr.join("\n", message));
					// the label only exists when double-click does not close the dialog
					if (copyLabel != null) {
						copyLabel.setText("All " + message.size() + " lines copied to clipboard.");
					}
				}
			});
		}
		if (buttons.length > 0) {
			for (int i = 0; i < buttons.length; i++) {
				// final so we can use it in listener
				final int code = i;
				// The last label becomes the default button, so with "Yes", "No" pressing Enter
				// picks "No".
				boolean isDefaultButton = i == buttons.length - 1;
				Button button = super.createButton(parent, IDialogConstants.CLIENT_ID + i, buttons[i], isDefaultButton);
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// The return code is the index, not the button id, so with "Yes", "No"
						// clicking "No" makes open return 1.
						setReturnCode(code);
						close();
					}
				});
			}
		} else {
			// The default bar asks for OK and Cancel, but the createButton override returns null
			// for Cancel, leaving only OK.
			super.createButtonsForButtonBar(parent);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		final Composite composite = (Composite) super.createDialogArea(parent);
		if (labelText != null) {
			Label label = new Label(composite, SWT.NONE);
			label.setText(labelText);
		}
		final Table table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.READ_ONLY);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableColumn one = new TableColumn(table, SWT.LEFT);
		table.setHeaderVisible(false);
		for (String row : message) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(row);
		}
		// Packed after the rows are added so the column is as wide as the longest string.
		one.pack();
		if (copyToClipboard && !doubleClickToClose) {
			copyLabel = new Label(composite, SWT.NONE);
			copyLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			copyLabel.setText("Tip: double-click a row to copy value to clipboard.");
		}

		if (doubleClickToClose || copyToClipboard) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					TableItem item = table.getItem(new Point(e.x, e.y));
					if (item != null) {
						selectedText = item.getText();
						if (doubleClickToClose) {
							setReturnCode(IDialogConstants.OK_ID);
							close();
						} else if (copyToClipboard) {
							copyToClipboard(selectedText);
							// copyLabel cannot be null here, because this branch runs only when
							// copying is on and double-click closing is off, the same condition
							// that creates the label.
							copyLabel.setText("Copied to clipboard: " + selectedText);
						}
					}
				}

				@Override
				public void mouseDown(MouseEvent e) {
					TableItem item = table.getItem(new Point(e.x, e.y));
					if (item != null) {
						selectedText = item.getText();
					}
				}
			});
		}
		return composite;
	}
	
	protected void copyToClipboard(String text) {
		Clipboard cb = new Clipboard(getShell().getDisplay());
		TextTransfer textTransfer = TextTransfer.getInstance();
		
		try {
			cb.setContents(new Object[] {text}, new Transfer[] {textTransfer});
		} finally {
			// The clipboard holds a native resource, so it is disposed even when setContents
			// throws.
			cb.dispose();
		}
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		if (id == IDialogConstants.OK_ID) {
			return super.createButton(parent, id, label, defaultButton);
		} else {
			return null;
		}
	}

}
