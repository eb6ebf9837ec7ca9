/*
 * Translates changes to a UML Parameter into updates of EA's t_operationparams table, each setter
 * returning null on success or an error message. Plain columns are written through
 * setParameterValue, keyed by the parameter's ea_guid from the context, while multiplicity,
 * uniqueness and ordering go to inherited xref storage. A parameter that has no guid but is its
 * operation's return result has no row of its own: its type lives on the operation, so type and
 * direction changes are routed to OperationChanger. Direction changes may also delete or insert
 * the parameter's row to move it between return result and regular parameter.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.factories.create.ParameterCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationparamsRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Changer for {@link Parameter} elements.
 */
public class ParameterChanger extends AbstractChanger implements IOperationparamsRow {

	public static String setParameterName(EAFactoryContext context, Parameter element, Object value) {
		return setParameterValue(context, element, value, "Name");
	}

	public static String setParameterUnique(EAFactoryContext context, Parameter element, Object value) {
		// Booleans are stored in the xref as "1" or "0"; any non-Boolean value, null included, is
		// rejected with a message.
		if (value != null && value instanceof Boolean) {
			String propValue = value != null && (Boolean) value ? "1" : "0";
			return setParameterXrefValue(context, element, "isUnique", "Boolean", propValue);
		} else
			return "Unique property must not be null for parameter: " + element;
	}

	public static String setParameterLower(EAFactoryContext context, Parameter element, Object value) {
		// A non-null value that prepareBoundForEA cannot convert is reported; a null value is not
		// rejected here and its converted form is passed on.
		String stringValue = EABounds.prepareBoundForEA(value, false);
		if (value != null && stringValue == null)
			return "Invalid value for lower bound of parameter: " + UMLUtil.getQualifiedText(element) + ", value: "
					+ value;
		return setParameterXrefValue(context, element, "lower", "Integer", stringValue);
	}

	public static String setParameterUpper(EAFactoryContext context, Parameter element, Object value) {
		// Same check as the lower bound, but with the flag set to true and stored under the
		// UnlimitedNatural type.
		String stringValue = EABounds.prepareBoundForEA(value, true);
		if (value != null && stringValue == null)
			return "Invalid value for upper bound of parameter: " + UMLUtil.getQualifiedText(element) + ", value: "
					+ value;
		return setParameterXrefValue(context, element, "upper", "UnlimitedNatural", stringValue);
	}

	public static String setParameterDefault(EAFactoryContext context, Parameter element, Object value) {
		// Integer and Boolean defaults become text, for example 5 becomes "5" and true becomes
		// "true"; null passes on unchanged.
		if (value != null && value instanceof Integer)
			value = String.valueOf((Integer) value);
		if (value != null && value instanceof Boolean)
			value = String.valueOf((Boolean) value);
		if (value != null && !(value instanceof String))
			return "Default property must be of type String for property: " + element;
		return setParameterValue(context, element, value, "Default");
	}

	public static String setParameterType(EAFactoryContext context, Parameter element, final Object value) {
		// Only parameters with their own t_operationparams row have a guid, so a return result
		// lands in the second branch.
		String guid = context.getGuidForElement(element);
		if (guid != null) // parameter is a method parameter
			return setClassifierAndType(context, element, guid, null, UMLPackage.Literals.TYPED_ELEMENT__TYPE, value,
					"t_operationparams", String.format("%s='%s'", "ea_guid", guid));
		else if (element.eContainer() instanceof Operation && element == ((Operation) element.eContainer()).getReturnResult()) // return result
			return OperationChanger.setOperationType(context, (Operation) element.eContainer(), value);
		else
			return "Could not find element in context.";
	}

	public static String setParameterOrdered(EAFactoryContext context, Parameter element, Object value) {
		if (value != null && value instanceof Boolean) {
			String propValue = value != null && (Boolean) value ? "1" : "0";
			return setParameterXrefValue(context, element, "isOrdered", "Boolean", propValue);
		} else
			return "Ordered property must not be null for parameter: " + element;
	}

	public static String setParameterDirection(EAFactoryContext context, Parameter element, Object value) {
		if (value != null && value instanceof ParameterDirectionKind) {
			// return parameter : transform to result of operation
			if (ParameterDirectionKind.RETURN_LITERAL == element.getDirection() && element.eContainer() instanceof Operation
					&& element == ((Operation) element.eContainer()).getReturnResult()) {
				// When the parameter still has the return direction and is its operation's return
				// result, its EA row is removed, the element is adapted again, and the operation's
				// type is taken from the parameter's type.
				EAEraser.delete(element, context); // remove the return parameter from EA
				context.getAdapterFactory().adapt(element); // re-adapt after deletion
				return OperationChanger.setOperationType(context, (Operation) element.eContainer(), element.getType());
			}
			
			// result or out : transform to regular parameter (order is relevant)
			if (EAAdapterImpl.adapt(element) != null && context.getGuidForElement(element) == null) {
				if (element.eContainer() instanceof Operation) {
					Operation operation = (Operation) element.eContainer();
					Parameter returnResult = operation.getReturnResult();
					IDs ids = ParameterCreator.insertParameter(context, element, element.eContainer());
					context.addGuidElement(element, ids.guid);
					return OperationChanger.setOperationType(context, operation, returnResult == null ? null : returnResult.getType());
				}
			}
			
			// In the ordinary case only the Kind column changes, holding the EA text for the
			// direction.
			String newValue = EAFactoryHelper.toEAString((ParameterDirectionKind) value);
			return setParameterValue(context, element, newValue, "Kind");
		} else
			return "Direction property must not be null for parameter: " + element;
	}

	/**
	 * Moves the parameter within the parameters of its operation.
	 * 
	 * @param param parameter (child element) to be moved
	 * @param oldPosition old index of moved element within its (sibling) parent
	 * @param newPosition new index of moved element within its (sibling) parent
	 * @param context factory context
	 */
	public static String reorderParameter(Parameter param, int oldPosition, int newPosition, EAFactoryContext context) {
		String table = "t_operationparams";
		String ascCol = "Pos";
		// The moved row is matched by guid, and the sibling filter keeps the Pos reordering inside
		// the parameters of the same operation.
		String moveElementWhere = new StringBuilder("ea_guid").append("='").append(context.getGuidForElement(param)).append("'").toString();
		String siblingWhere = new StringBuilder("OperationID").append("=").append(context.getIdForOperation(param.eContainer())).toString();
		
		return reorder(context, table, ascCol, moveElementWhere, siblingWhere, oldPosition, newPosition);
	}

	// general setter
	
	protected static String setParameterValue(EAFactoryContext context, Parameter parameter, Object value,
			final String column) {
		String guid = context.getGuidForElement(parameter);
		// An empty guid is treated like a missing one, so no update is attempted without a row to
		// match.
		if (guid != null && !guid.isEmpty()) {
			UpdateMap update = addValueToUpdateMap(new UpdateMap(), column, value);
			String where = new StringBuilder("ea_guid").append("='").append(guid).append("'").toString();
			
			// The update touches only the one given column of the matched row.
			performUpdate(context, "t_operationparams", where, update);
			return null;
		} else
			return "Could not find element in context.";
	}
}
