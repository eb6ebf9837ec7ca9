/*
 * Works out the column updates for an EA element by comparing the edited information (info) with
 * its base state (base) and recording changed fields in an UpdateMap. The archive columns are
 * compared only when the object type is "element", ignoring case. The parent check then runs for
 * every object type before the superclass handles the remaining properties. The updater rejects
 * any change to an element's parent path, and the name override requires a non-empty name.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Updater for EA elements described by {@link EAElementInformation}.
 */
class EAElementUpdater extends AbstractEAUpdater<EAElementInformation> {

	public EAElementUpdater(EAElementInformation elementInformation){
		super(elementInformation);
	}

	@Override
	protected void updateProperties(IDatabaseAccess db, PackageHierarchy hierarchy,
			UpdateMap updates) throws SQLException{
		if("element".equalsIgnoreCase(info.eaObjectType)){
			checkStringField(updates, "Author", base.author, info.author);
			checkStringField(updates, "Version", base.version, info.version);
			checkStringField(updates, "Phase", base.phase, info.phase);
			checkStringField(updates, "PDATA2", base.priority, info.priority);
			checkStringField(updates, "PDATA3", base.difficulty, info.difficulty);
			checkStringField(updates, "PDATA5", base.keywords, info.keywords);
			checkStringField(updates, "Status", base.status, info.status);
			// Compares status a second time against PDATA1, so the PDATA1 column follows any
			// status change.
			checkStringField(updates, "PDATA1", base.status, info.status); // same status for state!
		}
		checkParent(db, hierarchy, updates);
		super.updateProperties(db, hierarchy, updates);
	}

	/**
	 * Writes nothing to updates: it only throws UnsupportedOperationException when the
	 * qualified-name depth or the parent path differs.
	 */
	private void checkParent(IDatabaseAccess db, PackageHierarchy hierarchy, UpdateMap updates){
		// check whether parent changed

		if (info.qualifiedNameSegments.size() != base.qualifiedNameSegments.size()){
			// not yet supported
			throw new UnsupportedOperationException(
					"Moves are not yet supported");
		}
		List<EANameSegment> newParentFqn = new ArrayList<>(info.qualifiedNameSegments);
		List<EANameSegment> oldParentFqn = new ArrayList<>(base.qualifiedNameSegments);

		// Dropping the last segment leaves only the parent path. An empty segment list makes
		// remove(-1) throw IndexOutOfBoundsException.
		newParentFqn.remove(newParentFqn.size()-1);
		oldParentFqn.remove(oldParentFqn.size()-1);

		// List.equals compares the segments pairwise with their equals method, so for
		// EANameSegmentImpl the names and the guids of every parent must match.
		if (!newParentFqn.equals(oldParentFqn)){
			// not yet supported
			throw new UnsupportedOperationException("Moves are not yet supported");
		}
	}

	/**
	 * Rejects a null or empty name before the inherited name comparison runs.
	 */
	@Override
	protected void checkName(UpdateMap updates, PackageHierarchy hierarchy){
		if(info.name != null && !info.name.isEmpty()){
			super.checkName(updates, hierarchy);
		}
		else{
			throw new IllegalArgumentException("Element's name must not be null or empty");
		}
	}
}
