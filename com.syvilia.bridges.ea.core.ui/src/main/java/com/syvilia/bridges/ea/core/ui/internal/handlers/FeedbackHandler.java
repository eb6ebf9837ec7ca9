/*
 * Asks the user for feedback in a dialog with an editable text area, then launches a mailto link
 * whose body is the URL-encoded text followed by an encoded version footer. The anonymous dialog
 * encodes the text in its close override and passes it back through a one-element array.
 * Cancelling leaves no body, so nothing is launched.
 */
package com.syvilia.bridges.ea.core.ui.internal.handlers;

import com.syvilia.bridges.ea.core.ui.internal.EABridgeUIActivator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.Supplier;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a mail containing encoded user feedback.
 */
public class FeedbackHandler extends AbstractHandler {

	private static final String TITLE = "Report Bug or give Feedback";
	private static final String MESSAGE = "To help us making the SYVILIA EA-Bridge better, we " +
			"appreciate any feedback from you. For bug reports, please provide steps to reproduce it.";
	private static final String INITIAL_FEEDBACK = "You may provide a bug report, information about your desired " +
			"use cases, or any other kind of feedback.";
	private static final String MAIL_COMMAND = "mailto:feedback@vendor.example?Subject=Feedback&body=";
	/**
	 * Read once at class load from the core bundle, so the footer shows the core bundle's version,
	 * not this UI bundle's.
	 */
	private static final String VERSION = String.valueOf(Platform.getBundle("com.syvilia.bridges.ea.core").getVersion());
	/**
	 * Computed once at class load; if UTF-8 encoding were unsupported, a short unencoded marker
	 * with the version is used instead.
	 */
	private static final String FOOTER = ((Supplier<String>) () -> {
		try {
			return URLEncoder.encode("\n\n[ SYVILIA EA-Bridge version " + VERSION + " ]", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "_v" + VERSION;
		}
	}).get();
	
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		
		String body = getFeedbackFromDialog(shell);
		if (body != null) {
			// URLEncoder encodes spaces as '+', so they are turned back into spaces before launching
			String cmd = MAIL_COMMAND + body + FOOTER;
			// Literal plus signs typed by the user were already encoded as %2B, so only the
			// encoded spaces are affected.
			Program.launch(cmd.replace("+", " "));
		}

		return null;
	}
	

	private String getFeedbackFromDialog(Shell shell) {
		// A one-element array, so the anonymous dialog can write the encoded text into a variable
		// this method still reads.
		final String[] body = new String[1];

		MessageDialog dialog = new MessageDialog(shell, TITLE, null, MESSAGE, MessageDialog.QUESTION, 0,
				new String[] {"Send Feedback", "Cancel"}) {

			private Text text;
			
			@Override
			public Image getQuestionImage() {
				return EABridgeUIActivator.getImageFromPlugin("Feedback-32.png");
			}
			
			@Override
			protected Control createCustomArea(Composite parent) {
				parent.setLayout(new FillLayout());
				text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
				text.setText(INITIAL_FEEDBACK + "\n\n\n\n\n\n\n\n\n\n");
				return text;
			}
			
			/*
			 * The padded initial text determines the shell size; afterwards
			 * it is replaced by the plain initial text, which gets selected.
			 */
			@Override
			protected void constrainShellSize() {
				super.constrainShellSize();
				text.setText(INITIAL_FEEDBACK);
				text.setSelection(0, INITIAL_FEEDBACK.length());
			}
			
			@Override
			public boolean close() {
				// Only a confirmed dialog is encoded; returning false on an encoding failure keeps
				// the dialog open with the user's text.
				if (getReturnCode() == OK) {
					try {
						body[0] = URLEncoder.encode(text.getText(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						MessageDialog.openError(getShell(), "Invalid characters", e.getMessage());
						return false;
					}
				}
				return super.close();
			}

		};
		
		// The return code is the button index: "Send Feedback" is index 0, which equals OK, and
		// "Cancel" is index 1, so only sending yields a body.
		if (dialog.open() == MessageDialog.OK)
			return body[0];
		return null;
	}


}
