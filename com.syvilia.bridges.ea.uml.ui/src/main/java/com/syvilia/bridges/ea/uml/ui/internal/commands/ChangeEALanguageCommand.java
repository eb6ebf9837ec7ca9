/*
 * Undoable EMF command that writes one language into the GenType column of t_object for each
 * object ID in the given map. Undo writes back each ID's previous value from the same map, and
 * execute simply delegates to redo.
 */
package com.syvilia.bridges.ea.uml.ui.internal.commands;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.command.AbstractCommand;

public class ChangeEALanguageCommand extends AbstractCommand {
	
	/**
	 * The keys select the rows to change and the values are what undo restores; the map is stored
	 * as passed, not copied.
	 */
	private final Map<Integer, String> oldLanguagesById;
	private final String newLanguage;
	
	private final IDatabaseAccess db;
	
	public ChangeEALanguageCommand(IDatabaseAccess db, String language, Map<Integer, String> currentLanguagesById) {
		this.db = db;
		this.newLanguage = language;
		this.oldLanguagesById = currentLanguagesById;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
		this.redo();
	}

	@Override
	public void redo() {
		try {
			// Rows are updated one at a time, so an SQLException partway through leaves the
			// earlier rows changed before it is rethrown unchecked.
			for(Integer id : oldLanguagesById.keySet()) {
				db.update("t_object", "Object_ID=" + id, Collections.singletonMap("GenType", this.newLanguage));
			}
		} catch (SQLException e) {
			throw new RuntimeException ("Failed to set language to '" + newLanguage + "'", e);
		}
	}

	@Override
	public void undo() {
		try {
			for(Integer id : oldLanguagesById.keySet()) {
				db.update("t_object", "Object_ID=" + id, Collections.singletonMap("GenType", this.oldLanguagesById.get(id)));
			}
		} catch (SQLException e) {
			throw new RuntimeException ("Failed to reset languages", e);
		}
	}

}
