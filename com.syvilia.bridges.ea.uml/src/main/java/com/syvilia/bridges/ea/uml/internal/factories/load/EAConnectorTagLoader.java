/*
 * Reads connector tagged values from t_connectortag and attaches them to connectors found by id in
 * the factory context. On a message, the tags operation_guid and signal_guid are not stored;
 * instead they set the message signature to the operation or signal with that GUID. The same
 * signature is also copied to the paired reply, so setSyncMessagesWithReturn must be called before
 * such tags are processed.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectortagRow;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Signal;

/**
 * Loads the EA tagged values of connectors; message signatures are resolved
 * from their tags.
 */
/* package */ class EAConnectorTagLoader extends AbstractEATagLoader implements IConnectortagRow {

	/**
	 * Synchronous call mapped to its reply; it is read without a null check once a signature tag
	 * arrives.
	 */
	private Map<Message, Message> syncMessagesWithReturn;

	EAConnectorTagLoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super(context, crossReferences, "t_connectortag", IConnectortagRow.TABLE_COLUMNS,
				"PropertyID", "ElementID", "Property",
				"VALUE", "NOTES");
	}

	void setSyncMessagesWithReturn(Map<Message, Message> syncMessagesWithReturn) {
		this.syncMessagesWithReturn = syncMessagesWithReturn;
	}

	@Override
	protected EObject getObjectForId(Integer id) {
		return context.getConnectorForId(id);
	}

	@Override
	protected Integer getIdForObject(EObject element) {
		return context.getIdForConnector(element);
	}

	@Override
	protected void createTaggedValue(EObject element, Map<String, Object> row, String colKey, String colValue,
			String colNotes) {
		// Both tag names are consumed here, so they never become ordinary tagged values.
		if (element instanceof Message && ("operation_guid".equals(row.get(colKey)) || "signal_guid".equals(row.get(colKey)))) {
			setMessageSignature((Message) element, (String) row.get("VALUE"));
			return;
		}
		super.createTaggedValue(element, row, colKey, colValue, colNotes);
	}

	private void setMessageSignature(Message message, String operationGuid) {
		EObject signature = context.getElementForGuid(operationGuid);
		// A GUID that resolves to nothing, or to another kind of element, leaves the signature
		// unset without any report.
		if (signature instanceof Operation || signature instanceof Signal) {
			message.setSignature((NamedElement) signature);

			// a synchronous call's return message gets the same signature
			Message returnMessage = syncMessagesWithReturn.get(message);
			// A call with no paired reply gets the signature only on itself.
			if (returnMessage != null) {
				returnMessage.setSignature((NamedElement) signature);
			}
		}
	}

}
