/*
 * Shared base for connector loaders. setProxyConnectorIds hands over two maps about proxy
 * connectors and must run before setNameAndCommendAndAddToContext, which reads the GUID map
 * directly. That method applies a row's name, notes and direction and registers the element with
 * the context under the connector's ID and GUID. It also attaches the IDs of proxy connectors that
 * share the GUID as redundant IDs. addDeepestPackageableElement places a packageable connector
 * element into the nearest Package or Component found above a given element.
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

abstract class AbstractEAConnectorLoader extends AbstractEALoaderWithHash  implements IConnectorRow {
	
	/**
	 * Keyed by a proxy connector element ID; each value pairs two GUID strings.
	 */
	protected Map<Integer, Map.Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids;
	/**
	 * Keyed by connector GUID; each list holds the IDs of proxy connectors for that connector.
	 */
	private Map<String, List<IDs>> connectorGuidToProxyConnectorIDs;

	AbstractEAConnectorLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}
	
	
	protected void setProxyConnectorIds(Map<Integer,Map.Entry<String, String>> proxyConnectorElementIdToGuidAndConnectorGuids,
			Map<String, List<IDs>> connectorGuidToProxyConnectorIDs)
	{
		this.proxyConnectorElementIdToGuidAndConnectorGuids = proxyConnectorElementIdToGuidAndConnectorGuids;
		this.connectorGuidToProxyConnectorIDs = connectorGuidToProxyConnectorIDs;
	}
	
	
	protected void setNameAndCommendAndAddToContext(Element it, Map<String,Object> row) {
		
		if (it instanceof NamedElement) {
			setAndValidateName((NamedElement) it, (String) row.get("Name"));
		}
		// Connector notes are always passed with unescaping requested.
		addComment(it, (String) row.get("Notes"), true);
		
		Integer id = (Integer) row.get("Connector_ID");
		String guid = (String) row.get("ea_guid");
		// The adapter returned here is used for direction and proxy IDs, so registration has to
		// come before those two steps.
		AbstractEAConnectorAdapter adapter = (AbstractEAConnectorAdapter) context.addConnector(it, id, guid);
		
		// set the connector direction for later use
		String direction = (String) row.get("Direction");
		// A missing or empty direction leaves the adapter's direction as it was.
		if (!EAFactoryHelper.nullOrEmpty(direction)) {
			adapter.setDirection(AbstractEAConnectorAdapter.ConnectorDirection.fromLabel(direction));
		}
		
		// link proxy IDs
		List<IDs> proxyConnectorIDs = connectorGuidToProxyConnectorIDs.get(guid);
		// A GUID with no proxy connectors gives null or an empty list, and nothing is added.
		if (!EAFactoryHelper.nullOrEmpty(proxyConnectorIDs)) {
			adapter.addRedundantIDs(proxyConnectorIDs);
		}
		
	}
	
	/**
	 * Adds the specified {@link PackageableElement} deepest in
	 * the model hierarchy to a {@link org.eclipse.uml2.uml.Package} or to a {@link Component}
	 * that is found in the parent relations of
	 * the specified {@link Element}.
	 * 
	 * Regards that a {@link Component} can be contained in a
	 * {@link org.eclipse.uml2.uml.Package}.
	 */
	protected void addDeepestPackageableElement(PackageableElement it, Element element) {
		if (element == null) {
			throw new IllegalArgumentException("Parameter 'element' must not be null");
		}
		// Starts from the owner: a Package or Component receives the element; a missing owner, or
		// an owner that has no container itself, is reported; otherwise the search repeats from
		// the owner. For a Property in a Class in a Package, the Class matches neither type, so
		// the next call adds the element to the Package.
		Element parent = element.getOwner();
		if (parent instanceof org.eclipse.uml2.uml.Package) {
			((org.eclipse.uml2.uml.Package)parent).getPackagedElements().add(it);
		}
		else if (parent instanceof Component) {
			((Component)parent).getPackagedElements().add(it);
		}
		else if (parent == null || parent.eContainer() == null) {
			final String msg = "Could not determine UML parent for EA connector: " + it
					+ "   -> invalid parent: " + element;
			LoadErrorHandler.reportLoadIssue(null, element, null, false, msg, context);
		}
		else {
			addDeepestPackageableElement(it, parent);
		}
	}
	
}
