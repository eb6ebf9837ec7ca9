package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.factories.create.ConnectorCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;

import java.sql.SQLException;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

public class RelationshipConnectorChanger extends AbstractChanger implements IConnectorRow {

	/**
	 * Every path that finds no valid end id stores 0 in the end's column, so no earlier id is left
	 * behind. A non-null value that is not a ConnectableElement reports nothing and also stores 0.
	 */
	public static String setConnectorEndRole(final EAFactoryContext context, final ConnectorEnd element, final Object value) {
		final Connector connector = (Connector) element.getOwner();
		Integer connectorId = context.getIdForConnector(connector);
		String connectorGuid = context.getGuidForElement(connector);
		
		RelationshipChanger.EAConnectorEnd end = RelationshipChanger.EAConnectorEnd.get(element);
		if (value == null) {
			String msg = "Connector end role missing (connector with id " + connectorId + " is currently incomplete): " + UMLUtil.getQualifiedText(element);
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__ROLE, msg, true);
		} else if (value instanceof ConnectableElement) {
			Integer roleId = context.getIdForElement((EObject) value);
			if (IDs.isValidId(roleId)) {
				// we do not know which end is source / which is target
				// we have to do the strange calculation to find out
				Object actualTargetIdOrError = ConnectorCreator.getConnectorEndId(context, connector, element, connector.eContainer(), (ConnectableElement) value, element.getPartWithPort(), roleId);
				// getConnectorEndId returns either the Integer id of the end or a String error
				// message.
				if (!(actualTargetIdOrError instanceof String)) {	// operation successful
					String result = setRegularValue(context, connector, (Integer) actualTargetIdOrError, end.column);
					
					// The end just written has a valid id, so only the other end is checked.
					// Setting START checks the target, and setting END checks the source.
					checkConnector(context, connectorId, connectorGuid, end != RelationshipChanger.EAConnectorEnd.START, end != RelationshipChanger.EAConnectorEnd.END, true);
					return result;
				} else {
					// end id lookup failed, result is an error message
					String msg = "ID for Connector end role cannot be found (connector with id " + connectorId + " is currently incomplete): " + actualTargetIdOrError;
					reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__ROLE, msg, true);
				}
			} else {
				// wait until the element gets an ID
				String msg = "Connector end role cannot be set because EA id cannot be found for it (connector with id " + connectorId + " is currently incomplete): " + UMLUtil.getQualifiedText((EObject) value);
				// Besides reporting the error, a listener is added to the role element. When that
				// element is added to EA, the role is set again, but only if the connector is
				// still connected to EA.
				reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__ROLE, msg, true);
				
				((ConnectableElement) value).eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						if (EAResourceUtils.isEAConnectedElement(connector))
							setConnectorEndRole(context, element, value);
						return true;
					}
				});
			}
		}
		return setRegularValue(context, connector, 0, end.column); // no valid end id: store zero
	}

	/**
	 * Here value is the new part-with-port and is cast to Property. The role comes from the end
	 * itself, so a missing or unidentified role stores 0, just as in setConnectorEndRole.
	 */
	public static String setConnectorEndPartWithPort(EAFactoryContext context, ConnectorEnd element, Object value) {
		Connector connector = (Connector) element.getOwner();
		Integer connectorId = context.getIdForConnector(connector);
		String connectorGuid = context.getGuidForElement(connector);
		
		RelationshipChanger.EAConnectorEnd end = RelationshipChanger.EAConnectorEnd.get(element);
		ConnectableElement role = element.getRole();
		Integer roleId = role == null ? null : context.getIdForElement(role);
		
		if (role == null) {
			// role is null
			String msg = "Connector end role missing (connector with id " + connectorId + " is currently incomplete): " + UMLUtil.getQualifiedText((EObject) value);
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__ROLE, msg, true);
		} else if (IDs.isValidId(roleId)) {
			// we do not know which end is source / which is target
			// we have to do the strange calculation to find out
			Object actualTargetIdOrError = ConnectorCreator.getConnectorEndId(context, connector, element, connector.eContainer(), role, (Property) value, roleId);
			if (!(actualTargetIdOrError instanceof String)) {	// operation successful
				String result = setRegularValue(context, connector, (Integer) actualTargetIdOrError, end.column);
				
				checkConnector(context, connectorId, connectorGuid, end != RelationshipChanger.EAConnectorEnd.START, end != RelationshipChanger.EAConnectorEnd.END, true);
				return result;
			} else {
				// end id lookup failed, result is an error message
				String msg = "ID for Connector end role cannot be found (connector with id " + connectorId + " is currently incomplete): " + actualTargetIdOrError;
				reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__PART_WITH_PORT, msg, true);
			}
		} else {
			// role has no EA id
			String msg = "Connector end role cannot be set because EA id cannot be found for it (connector with id " + connectorId + " is currently incomplete): " + UMLUtil.getQualifiedText((EObject) value);
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, UMLPackage.Literals.CONNECTOR_END__PART_WITH_PORT, msg, true);
		}
		return setRegularValue(context, connector, 0, end.column); // no valid end id: store zero
	}

	public static String moveConnector(EAFactoryContext context, Connector element, NamedElement newParent) {
		Integer connectorId = context.getIdForConnector(element);
		String connectorGuid = context.getGuidForElement(element);
		
		// EA connectors need exactly two ends. Any other count is reported, and null is returned
		// rather than an error message.
		if (element.getEnds().size() != 2) {
			String msg = "Connector is not connected to two elements (required in EA models)";
			reportBrokenEAReference(context, element, connectorGuid, EAObjectType.CONNECTOR, connectorId, null, "Connector is not connected to two elements (required in EA models)", false);
			return null;
		}
		
		ConnectorEnd e1, e2;
		e1 = element.getEnds().get(0);
		e2 = element.getEnds().get(1); // we assume that only two ends are linked with each connector
		// Both ends are written again from their current roles, so their ids are worked out for
		// the new parent.
		String e1Msg = setConnectorEndRole(context, e1, e1.getRole());
		String e2Msg = setConnectorEndRole(context, e2, e2.getRole());
		
		// When both ends fail, the two messages are joined with "; ".
		if (e1Msg != null) {
			if (e2Msg != null)
				return e1Msg + "; " + e2Msg;
			else
				return e1Msg;
		} else if (e2Msg != null)
			return e2Msg;
		else {
			// no error message is returned, check connector (without possible error marker reporting)
			checkConnector(context, connectorId, connectorGuid, true, true, false);
			return null;
		}
	}
	
	/**
	 * Checks the source and/or target id of the connector with the given <code>connectorId</code> and reports the
	 * EA reference of the connector as fixed if it is valid.
	 * 
	 * <p><b>Makes a database select call if any of the two flags to check for valid ids is true.</b></p>
	 * 
	 * @param context factory context
	 * @param connectorId EA id of the connector
	 * @param connectorGuid EA guid of the connector
	 * @param checkSource check for valid source id
	 * @param checkTarget check for valid target id
	 * @param isError passed on when reporting the fixed reference
	 * @return the result of reporting the fixed reference
	 */
	private static boolean checkConnector(EAFactoryContext context, Integer connectorId, String connectorGuid, boolean checkSource, boolean checkTarget, boolean isError) {
		boolean valid = checkConnectorValid(context, connectorId, checkSource, checkTarget);
		boolean validAfterRecall = reportFixedEAReferenceIfValid(context, valid, connectorGuid, UMLPackage.Literals.CONNECTOR_END__ROLE, true, isError);
		return validAfterRecall;
	}
	
	/**
	 * Returns true when neither flag is set. If the select throws, the exception goes to
	 * handleSqlException and valid stays true.
	 */
	private static boolean checkConnectorValid(EAFactoryContext context, Integer connectorId, boolean checkSource, boolean checkTarget) {
		boolean valid = true;
		if (checkSource || checkTarget) {
			try {
				Map<String, Object> connectedIds = context.db.selectSingleRow("t_connector", new StringBuilder("Connector_ID").append("=").append(connectorId).toString(),
						new String[] { RelationshipChanger.EAConnectorEnd.START.column, RelationshipChanger.EAConnectorEnd.END.column });
				if (checkSource) {
					Integer sourceId = (Integer) connectedIds.get(RelationshipChanger.EAConnectorEnd.START.column);
					valid = IDs.isValidId(sourceId);
				}
				
				// The target is checked only if the source check (when asked for) passed. One
				// database row serves both checks.
				if (valid && checkTarget) {
					Integer targetId = (Integer) connectedIds.get(RelationshipChanger.EAConnectorEnd.END.column);
					valid = IDs.isValidId(targetId);
				}
			} catch (SQLException e) {
				handleSqlException(e, "SQL select from t_connector failed: " + e.getMessage());
			}
		}
		return valid;
	}
}
