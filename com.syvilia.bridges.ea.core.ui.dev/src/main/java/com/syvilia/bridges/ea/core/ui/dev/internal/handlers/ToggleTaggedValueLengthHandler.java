/*
 * Lets the user choose new length limits for the tagged value columns of a selected eap file and
 * applies them to a new copy of that file. The handler first checks that the selection resolves to
 * an existing file with the extension eap (any case). It then picks an unused sibling name for the
 * copy and reads each table's current column type. A dialog shows one combo per table, and the
 * file is changed only if the dialog closes with OK. Any exception along the way is printed and
 * then shown in an error dialog.
 */
package com.syvilia.bridges.ea.core.ui.dev.internal.handlers;

import com.syvilia.bridges.ea.core.ui.utils.SelectionUtil;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class ToggleTaggedValueLengthHandler extends AbstractHandler {

	private static final String DEV_HELP_LINK = "/com.syvilia.bridges.ea.dev.doc/doc/dev/dev.html#Change_Tagged_Values_Length_Limit";
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile file = SelectionUtil.extractIFile(HandlerUtil.getCurrentSelection(event));
		Shell shell = HandlerUtil.getActiveShell(event);
		if (file != null && file.exists() && "eap".equalsIgnoreCase(file.getFileExtension())) {
			try {
				// The copy's name is chosen before the dialog opens so the dialog can show the
				// path where changes will go.
				IFile changedFile = getChangedFile(file, "_ext");
				Map<String, String> map = EAResourceUtils.getTaggedValueColumnType(file);
				ToggleDialog dialog = new ToggleDialog(shell, changedFile.getFullPath().toString(), map);
				// Cancelling changes nothing. If every combo is left at "<no change>", OK passes
				// an empty map.
				if (dialog.open() == Dialog.OK)
					EAResourceUtils.setExtendedTaggedValueLength(file, changedFile, dialog.getSelection());
			} catch (Exception e) {
				e.printStackTrace();
				String msg = "Operation failed: " + e.getMessage();
				MessageDialog.openError(shell, "Operation failed", msg);
			}
		} else if (file != null) 
			MessageDialog.openError(shell, "Not a valid eap file", "The selected file is not a valid eap file:\n" + file.getFullPath());
		else
			MessageDialog.openError(shell, "Not a valid eap file", "The selected file is not a valid eap file.");
		return null;
	}

	/**
	 * Tries base + postfix first, then base + postfix + 1, and so on up to 999, returning the
	 * first name its parent does not already hold. For example, with model.eap and "_ext" it tries
	 * model_ext.eap, then model_ext1.eap. Only the returned handle is created here, not the file
	 * itself.
	 */
	private IFile getChangedFile(IFile file, String postfix) {
		String extension = file.getFileExtension();
		String name = file.getName();
		// Removes the extension and its dot: "model.eap" has length 9, so 9 - 3 - 1 = 5 and the
		// base is "model". This needs a non-null extension, which the caller's eap check ensures.
		String baseFileName = name == null ? null : name.substring(0, name.length() - extension.length() - 1);
		for (int i = 0; i < 1000; ++i) {
			String newFileName = baseFileName + postfix + (i > 0 ? i : "") + "." + extension;
			if (!file.getParent().exists(new Path(newFileName))) {
				return file.getParent().getFile(new Path(newFileName));
			}
		}
		// Reached only after all 1000 candidate names exist. The message shows only the first
		// candidate.
		throw new RuntimeException("File already exists: " + baseFileName + postfix + "." + extension);
	}
	
	private static class ToggleDialog extends Dialog {
		private static final String[] MESSAGES = {
				"Please specify which tagged value columns should be changed.",
				"Original length is VARCHAR(255)",
				"Extended length is LONGVARCHAR(<length>)",
		};
		private final String fileName;
		private final Map<String, String> tableToTypes;
		/**
		 * Holds one combo per map entry, in the map's key order. The array is sized in the
		 * constructor and filled in createDialogArea.
		 */
		private final Combo[] combos;
		/**
		 * Maps each table name to its parsed new length. It is filled in okPressed and read after
		 * the dialog closes.
		 */
		private final Map<String, Integer> selection = new HashMap<>();
		protected ToggleDialog(Shell parentShell, String fileName, Map<String, String> tableToTypes) {
			super(parentShell);
			this.fileName = fileName;
			this.tableToTypes = tableToTypes;
			this.combos = new Combo[tableToTypes.size()];
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Toggle tagged value length limit");
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			new Label(composite, SWT.NONE).setText("Changes will be made to a copy of the selected file:");
			Text text = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
			text.setText(fileName);
			text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			new Label(composite, SWT.NONE).setText(JoinStr.join("\n", MESSAGES));
			int i = 0;
			for (String table : tableToTypes.keySet()) {
				String currentType = tableToTypes.get(table);
				Group group = new Group(composite, SWT.FILL);
				group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				group.setText("Current column type for " + table + " values: " + currentType);
				group.setLayout(new RowLayout(SWT.HORIZONTAL));
				new Label(group, SWT.NONE).setText("New length: ");
				// A combo created with SWT.NONE is editable, so a user may type a length other
				// than the listed ones.
				combos[i] = new Combo(group, SWT.NONE);
				// Stores the table name on the combo so okPressed can link the chosen text back to
				// its table.
				combos[i].setData(table);
				combos[i].setItems(new String[] {
						"<no change>",
						"255",
						"4096",
						"65536",
				});
				combos[i].setText("<no change>");
				++i;
			}
			Link link = new Link(composite, SWT.NONE);
			link.setFont(composite.getFont());
			link.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(DEV_HELP_LINK);
				}
			});
			link.setText("Before changing your database schema, you should read the <A>documentation</A> for this feature.");
            return composite;
		}
		
		@Override
		protected void okPressed() {
			selection.clear();
			for (Combo combo : combos) {
				try {
					// Any text that is not a number, such as "<no change>", throws here, and that
					// table is left out of the selection. Text like " 4096 " trims to 4096.
					int length = Integer.parseInt(combo.getText().trim());
					selection.put((String) combo.getData(), length);
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			// The selection map is built before the dialog closes, because the combos are not used
			// once it closes.
			super.okPressed();
		}
		
		private Map<String, Integer> getSelection() {
			return selection;
		}
	}
	
}
