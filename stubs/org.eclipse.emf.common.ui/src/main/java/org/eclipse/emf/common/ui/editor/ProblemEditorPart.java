/*
 * Stand-in for EMF's org.eclipse.emf.common.ui.editor.ProblemEditorPart: an editor page that shows a diagnostic
 * (its message and the messages of its children) when a model could not be opened cleanly.
 */
package org.eclipse.emf.common.ui.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.EditorPart;

public class ProblemEditorPart extends EditorPart {

	private Diagnostic diagnostic;
	private Text text;

	public void setDiagnostic(Diagnostic diagnostic) {
		this.diagnostic = diagnostic;
		if (text != null && !text.isDisposed()) {
			text.setText(toText(diagnostic));
		}
	}

	/** The message of the diagnostic, then one line per child diagnostic, indented by depth. */
	public static String toText(Diagnostic diagnostic) {
		StringBuilder text = new StringBuilder();
		append(text, diagnostic, "");
		return text.toString();
	}

	private static void append(StringBuilder text, Diagnostic diagnostic, String indent) {
		if (diagnostic == null) {
			return;
		}
		String severity = diagnostic.getSeverity() == Diagnostic.ERROR ? "Error: "
				: diagnostic.getSeverity() == Diagnostic.WARNING ? "Warning: " : "";
		text.append(indent).append(severity).append(diagnostic.getMessage()).append('\n');
		for (Diagnostic child : diagnostic.getChildren()) {
			append(text, child, indent + "    ");
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		setSite(site);
		setInputWithNotify(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		text.setText(toText(diagnostic));
	}

	@Override
	public void setFocus() {
		if (text != null && !text.isDisposed()) {
			text.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
