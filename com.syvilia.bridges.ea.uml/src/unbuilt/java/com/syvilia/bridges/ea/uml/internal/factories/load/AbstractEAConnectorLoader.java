/*
 * Provides shared steps for connector loaders: naming a connector element, attaching its notes,
 * registering it in the context by ID and GUID, setting its direction and attaching IDs of
 * redundant proxy connectors. It also places a packageable element under the nearest Package or
 * Component above a given element. setProxyConnectorIds must run before
 * setNameAndCommendAndAddToContext, because that method reads the GUID map unguarded.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAConnectorAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageableElement;

abstract class AbstractEAConnectorLoader extends AbstractEALoaderWithHash implements IConnectorRow {

	/**
	 * Only assigned in this class; keyed by element ID, each value pairs a GUID with a connector
	 * GUID string for subclasses to read.
	 */
	protected Map<Integer, Map.Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids;

	/**
	 * Maps a connector GUID to the IDs of proxy connectors standing for the same connector.
	 */
	private Map<String, List<IDs>> connectorGuidToProxyConnectorIDs;

	AbstractEAConnectorLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}

	protected void setProxyConnectorIds(
			Map<Integer, Map.Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids,
			Map<String, List<IDs>> connectorGuidToProxyConnectorIDs) {
		this.proxyConnectorElementIdToGuidAndConnectorGuids = proxyConnectorElementIdToGuidAndConnectorGuids;
		this.connectorGuidToProxyConnectorIDs = connectorGuidToProxyConnectorIDs;
	}

	/**
	 * Registration through context.addConnector comes before the direction and proxy steps,
	 * because both act on the adapter it returns.
	 */
	protected void setNameAndCommendAndAddToContext(Element it, Map<String, Object> row) {
		if (it instanceof NamedElement) {
			setAndValidateName((NamedElement) it, (String) row.get("Name"));
		}

		addComment(it, (String) row.get("Notes"));

		final Integer id = (Integer) row.get("Connector_ID");
		final String guid = (String) row.get("ea_guid");
		final AbstractEAConnectorAdapter adapter = (AbstractEAConnectorAdapter) context.addConnector(it, id, guid);

		String direction = (String) row.get("Direction");
		// A null or empty direction leaves the adapter's direction untouched.
		if (!EAFactoryHelper.nullOrEmpty(direction)) {
			adapter.setDirection(AbstractEAConnectorAdapter.ConnectorDirection.fromLabel(direction));
		}

		// add ids of redundant proxy connectors
		List<IDs> proxyConnectorIDs = connectorGuidToProxyConnectorIDs.get(guid);
		// For example, a GUID with two proxy entries adds both IDs; a GUID with no entry adds
		// none.
		if (!EAFactoryHelper.nullOrEmpty(proxyConnectorIDs)) {
			adapter.addRedundantIDs(proxyConnectorIDs);
		}
	}

	/**
	 * The search starts at the owner of element, not element itself, and stops at the first
	 * Package or Component.
	 */
	protected void addDeepestPackageableElement(PackageableElement it, Element element) {
		if (element == null) {
			throw new IllegalArgumentException("Parameter 'element' must not be null");
		}

		final Element parent = element.getOwner();
		if (parent instanceof org.eclipse.uml2.uml.Package) {
			((org.eclipse.uml2.uml.Package) parent).getPackagedElements().add(it);
		} else if (parent instanceof Component) {
			((Component) parent).getPackagedElements().add(it);
		} else if (parent != null && parent.eContainer() != null) {
			// Recursion continues only while the parent is itself contained; a root parent that is
			// neither Package nor Component ends in the report below.
			addDeepestPackageableElement(it, parent);
		} else {
			String msg = "Could not determine UML parent for EA connector: " + it;
			msg += "   -> invalid parent: " + element;
			// Non-fatal report; the element stays without an owner.
			LoadErrorHandler.reportLoadIssue(null, element, null, false, msg, context);
		}
	}
}
