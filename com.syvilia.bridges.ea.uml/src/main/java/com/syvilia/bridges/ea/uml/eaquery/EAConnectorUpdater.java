/*
 * Updates a stored connector but rejects any change of its source or target element.
 * updateProperties runs both endpoint checks before handing the update to the shared
 * AbstractEAUpdater logic.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;

class EAConnectorUpdater extends AbstractEAUpdater<EAConnectorInformation> {

	public EAConnectorUpdater(EAConnectorInformation connectorInformation) {
		super(connectorInformation);
	}

	@Override
	protected void updateProperties(IDatabaseAccess db, PackageHierarchy hierarchy, UpdateMap updates) throws SQLException {
		// The checks come before the superclass call, so a changed endpoint throws before any
		// property is written.
		checkSourceId(updates, hierarchy);
		checkTargetId(updates, hierarchy);
		super.updateProperties(db, hierarchy, updates);
	}

	private void checkSourceId(UpdateMap updates, PackageHierarchy hierarchy) {
		// base holds the stored connector and info the new one; comparing their GUIDs detects a
		// change of endpoint.
		if (!base.sourceGuid.equals(info.sourceGuid)) {
			throw new UnsupportedOperationException("changing source element is not yet supported; please delete and add new connector");
		}
	}

	private void checkTargetId(UpdateMap updates, PackageHierarchy hierarchy) {
		if (!base.targetGuid.equals(info.targetGuid)) {
			throw new UnsupportedOperationException("changing target element is not yet supported; please delete and add new connector");
		}
	}

}
