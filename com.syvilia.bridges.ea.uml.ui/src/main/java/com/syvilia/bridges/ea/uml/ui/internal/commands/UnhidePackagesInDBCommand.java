/*
 * Un-hides packages directly in the EA database: one UPDATE blanks the Value of the
 * EABridge-hidePackage tagged value for the given package object IDs, and undo sets it back to
 * "true". The name list is used only to build the command label, and execute delegates to redo.
 */
package com.syvilia.bridges.ea.uml.ui.internal.commands;

import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.utils.load.TaggedValueHelper;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.AbstractCommand;

public class UnhidePackagesInDBCommand extends AbstractCommand {

	private static final String HIDE_TAG = "EABridge-hidePackage";
	
	private final Collection<Integer> hiddenPackageIds;

	private final IDatabaseAccess db;

	public UnhidePackagesInDBCommand(Collection<Integer> hiddenPackageIds, List<String> hiddenPackageNames, IDatabaseAccess db) {
		// An empty name list throws IllegalArgumentException from the label builder; the ID
		// collection is not checked.
		super(getCommandLabel(hiddenPackageNames), "Un-hide EA packages by unsetting tagged value '" + HIDE_TAG + "'.");
		this.hiddenPackageIds = hiddenPackageIds;
		this.db = db;
	}

	private static String getCommandLabel(List<String> packages) {
		if (packages.size() == 1) {
			return "Un-hide package '" + packages.get(0) + "'";		
		} else if (packages.size() > 1) {
			return "Un-hide " + packages.size() +" packages";						
		}
		throw new IllegalArgumentException("At least one package is required for this command.");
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
		setTaggedValue(hiddenPackageIds, "");
	}

	private void setTaggedValue(Collection<Integer> ids, String value) {
		// One statement covers every ID through an IN list built by JoinStr.join; rows whose
		// Property is not the hide tag are left untouched.
		final String where = "Object_ID in (" + JoinStr.join(ids) + ") AND Property='" + HIDE_TAG + "'";
		final Map<String, Object> updates = Collections.singletonMap("Value", value); 
		
		try {
			db.update(TaggedValueHelper.getTaggedValueTableEAObjectType(EAObjectType.PACKAGE), where, updates);
		} catch (SQLException e) {		
			e.printStackTrace();
			throw new RuntimeException("An exception occurred while updating tagged values in database" ,e);
		}
	}

	@Override
	public void undo() {
		// Undo writes "true" for every ID, whatever its value was before.
		setTaggedValue(hiddenPackageIds, "true");
	}

}
