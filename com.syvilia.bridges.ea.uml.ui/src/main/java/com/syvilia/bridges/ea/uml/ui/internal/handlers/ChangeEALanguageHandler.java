/*
 * Changes the code-engineering language of selected EA elements. createCommand rejects the
 * selection unless every element is connected to EA and has the element object type, then reads
 * each element's current language from the GenType column of t_object through the database of the
 * resource's EAFactoryContext. A combo dialog offers all EA languages and names the current ones
 * in its message, and a ChangeEALanguageCommand is built from the database, the new language and
 * the map of IDs to old languages. The base class then runs it on the command stack.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.ui.utils.EALanguages;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.ui.internal.commands.ChangeEALanguageCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.PackageableElement;

public class ChangeEALanguageHandler extends AbstractEditingDomainAwareHandler<PackageableElement> {

	private static final String MESSAGE_ELEMENT_NULL = "The current selection is not registered in the context of an EA model.\n" +
			"If you expect it to be connected, it may be an element that belongs to its parent " +
			"or that has been loaded by an extension.";
		private static final String MESSAGE_INVALID_ELEMENT = "The currently selected model element is not an EA Element with a language property.\n" +
			"Please select an EA Element with language property to change the language (most UML classifiers).";

	public ChangeEALanguageHandler() {
		super(PackageableElement.class);
	}

	@Override
	public Command createCommand(final Shell shell, final List<PackageableElement> selectedElements) {
		// An empty list yields no command; otherwise every element must pass both checks below,
		// and the first one that fails cancels the whole action with a message.
		if (selectedElements == null || selectedElements.isEmpty()) return null;

		// check selected objects so that the command only opens if they can be handled
		for (PackageableElement obj : selectedElements) {
			if (!EAResourceUtils.isEAConnectedElement(obj)) {
				MessageDialog.openInformation(shell, "Only EA Elements must be selected", MESSAGE_ELEMENT_NULL);
				return null;
			}
			
			Object objectType = EAResourceUtils.getObjectTypeForElement(obj);
			
			if (!EAObjectType.ELEMENT.name.equals(objectType)) {
				MessageDialog.openInformation(shell, "Invalid EA Element selected", MESSAGE_INVALID_ELEMENT);
				return null;
			}
		}
		
		// Only the first element's resource and factory context are used, also for reading the
		// other elements' languages.
		EAResourceImpl eaResource = (EAResourceImpl) selectedElements.get(0).eResource();
		EAFactoryContext context = (EAFactoryContext) eaResource.adapt(EAFactoryContext.class, null);
		
		Map<Integer, String> currentLanguagesById = getLanguages(context, selectedElements);
		// A mismatch arises when the query returned fewer rows than elements were selected, or
		// when two elements mapped to the same ID; the user is warned, but with a non-null map the
		// dialog still opens for the rows that were found.
		if (currentLanguagesById == null || currentLanguagesById.size() != selectedElements.size()) {
			MessageDialog.openWarning(shell, "Could not determine current languages", 
					"Failed to determine current languages for the selection.");
			if (currentLanguagesById == null) return null;
		}
		
		// Distinct languages in sorted order, e.g. {12: "Java", 13: "C++", 14: "Java"} gives
		// ["C++", "Java"]. An element without a language gives null, which comes first.
		List<String> currentLanguages = new ArrayList<>(new HashSet<>(currentLanguagesById.values()));
		Collections.sort(currentLanguages, Comparator.nullsFirst(Comparator.naturalOrder()));
		Collection<String> allLanguages = EALanguages.getAllEALanguages(eaResource);
		LanguageComboDialog dialog = new LanguageComboDialog(shell, currentLanguages, allLanguages);
		if (dialog.open() == Window.OK) {
			String newLanguage = dialog.getSelection();
			// Builds the command only if a language was chosen and it differs from a single
			// current one: current ["Java"] with "Java" picked gives null, while ["C++", "Java"]
			// with "Java" picked, or an empty current list, gives a command.
			if (newLanguage != null && (currentLanguages.isEmpty() || currentLanguages.size() > 1 || 
					!newLanguage.equals(currentLanguages.get(0)))) {
				return new ChangeEALanguageCommand(context.db, newLanguage, currentLanguagesById);
			}
		}
		
		return null;
	}

	/**
	 * Maps each selected element's EA ID to its GenType value; returns null if any element has no
	 * ID or the query throws, and an empty map if no row matches.
	 */
	private Map<Integer, String> getLanguages(final EAFactoryContext context, 
			final List<PackageableElement> selectedElements) {
		
		// get IDs for all selected elements
		Map<Integer, PackageableElement> elementsById = new HashMap<>(selectedElements.size());
		for (PackageableElement element : selectedElements) {
			Integer id = context.getIdForElement(element);
			if (id == null) return null;
			elementsById.put(id, element);
		}
		
		// The ID set and the "," separator are passed for the placeholder of the IN clause, so a
		// single query reads all selected rows.
		IDatabaseAccess.Where where = new IDatabaseAccess.Where("Object_ID IN (%s)", elementsById.keySet(), ",");
		try {
			List<Map<String,Object>> rows = context.db.select("t_object", where, 
					new String[] { "Object_ID", "GenType" });
			Map<Integer, String> languages = new HashMap<>();
			for (Map<String,Object> row : rows) {
				languages.put((Integer) row.get("Object_ID"), (String) row.get("GenType"));
			}
			return languages;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Question dialog with OK at index 0 and Cancel at index 1, plus a read-only combo of all
	 * languages in its custom area; getSelection returns the combo text only after OK, and null
	 * otherwise.
	 */
	private static class LanguageComboDialog extends MessageDialog {
		
		private static final String TITLE = 
				"Select EA Primitive Types (Code Engineering) Language";
		private static final String MESSAGE1 = "Please select an EA Primitive Types (Code Engineering) language for the selected element.\n" +
				"Current language(s): ";
		private static final String MESSAGE2 = "\n\nNote that changing the language may destroy existing references to primitive types!\n" +
				"You should reload the element and fix such broken references, if there are any.";
		
		private static final String[] BUTTONS = { "OK", "Cancel" };
		
		private final List<String> currentLanguages;
		private final Collection<String> allLanguages;
		
		private String selectedLanguage;
		private Combo combo;

		public LanguageComboDialog(final Shell parent, final List<String> currentLanguages, 
				final Collection<String> allLanguages) {
			// The last argument makes OK the default button; the current languages are joined into
			// the message text.
			super(parent, TITLE, null, MESSAGE1 + JoinStr.join(currentLanguages) + MESSAGE2, QUESTION, BUTTONS, 0);
			this.currentLanguages = currentLanguages;
			this.allLanguages = allLanguages;
		}
		
		@Override
		protected Control createCustomArea(final Composite parent) {
			combo = new Combo(parent, SWT.READ_ONLY);
			combo.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, false));
			combo.setItems(allLanguages.toArray(new String[allLanguages.size()]));
			// The combo is preset only when all elements share one non-null language; otherwise it
			// starts with no choice.
			if (currentLanguages.size() == 1 && currentLanguages.get(0) != null) {
				combo.setText(currentLanguages.get(0));
			}
			return parent;
		}
		
		@Override
		protected void buttonPressed(int buttonId) {
			if (buttonId == 0) {
				// The text is read before super.buttonPressed closes the dialog, because the combo
				// widget is disposed once the dialog is closed.
				selectedLanguage = combo.getText();
			}
			super.buttonPressed(buttonId);
		}
		
		public String getSelection() {
			return selectedLanguage;
		}
		
	}

}
