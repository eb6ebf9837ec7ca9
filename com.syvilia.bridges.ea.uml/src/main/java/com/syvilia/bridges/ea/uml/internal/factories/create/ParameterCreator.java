/*
 * Writes a UML parameter into the t_operationparams table, or records it as its operation's type
 * when it is the operation's return result. For an ordinary parameter it builds one insertion row
 * with the name, direction, default, classifier and position, then renumbers the operation's other
 * rows and performs the insert. After the insert it attaches bounds, uniqueness and ordering as an
 * xref property string keyed by the row's guid. A primitive type also triggers ensureGenType on
 * the element two containment levels up.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.changers.OperationChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationparamsRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import java.util.Collections;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.UMLPackage;

public class ParameterCreator extends AbstractCreator implements IOperationparamsRow {

  /**
   * Returns IDs.EMPTY for a return result, because no row is written for it; otherwise returns the
   * guid of the new t_operationparams row.
   */
  public static IDs insertParameter(EAFactoryContext context, Parameter parameter, EObject parent) {
    // The return result is matched by identity, so only the operation's own return parameter takes
    // this branch.
    if (parent instanceof Operation
        && parameter == ((Operation) parent).getReturnResult()){
      OperationChanger.setOperationType(context, (Operation) parent, parameter.getType());
      // Adapting the parameter still ties it to the EA resource even though no row of its own is
      // written.
      context.getAdapterFactory().adapt(parameter);
      return IDs.EMPTY;
    } else {
      // The parent's operation id becomes OperationID in the row and scopes the position
      // renumbering below.
      Integer parentId = context.getIdForOperation(parent);
      checkElementAndParent(parameter, parent, parentId);
    InsertionMap insertion = new InsertionMap(parameter, context);
    insertion.putString("Name", validateName(context, parameter.getName(), parameter));
    insertion.putInteger("OperationID", parentId);
    insertion.putString("Kind", EAFactoryHelper.toEAString(parameter.getDirection()));
    if (parameter.getDefault() != null) {
      insertion.putString("Default", parameter.getDefault());
    }
    // The callback maps a resolved id to a Classifier column update, for example 17 becomes
    // {"Classifier" -> "17"}.
    Integer classifierId = getClassifierIdForType(context, parameter.getType(), parameter, insertion.guid, null,
        UMLPackage.Literals.TYPED_ELEMENT__TYPE, "t_operationparams", id -> Collections.singletonMap("Classifier", String.valueOf(id)));
    insertion.putString("Classifier", String.valueOf(classifierId));
    insertion.putString("Type", EAFactoryHelper.getTypeStringForType(parameter.getType()));
    int position = EAFactoryHelper.getPositionInContainer(parameter);
    insertion.putInteger("Pos", position);
    // Runs before the insert, limited to rows that match "OperationID=<parentId>" (for example
    // "OperationID=42"), so only this operation's parameter positions are touched.
    increasePositions(context, "t_operationparams", "Pos", "OperationID" + "=" + parentId, position);

    performCustomInsert(context, "t_operationparams", null, insertion);

    // A null bound adds no text to the property string, while isUnique and isOrdered are always
    // written as "1" or "0".
    String lowerBound = EABounds.prepareBoundForEA(parameter.getLowerValue(), false);
    String upperBound = EABounds.prepareBoundForEA(parameter.getUpperValue(), true);
    String lower = lowerBound == null ? "" : buildXrefProperty("lower", "Integer", lowerBound);
    String upper = upperBound == null ? "" : buildXrefProperty("upper", "UnlimitedNatural", upperBound);
    String unique = buildXrefProperty("isUnique", "Boolean", parameter.isUnique() ? "1" : "0");
    String ordered = buildXrefProperty("isOrdered", "Boolean", parameter.isOrdered() ? "1" : "0");

    String props = lower + upper + unique + ordered;
    performXrefInsert(context, "CustomProperties", "parameter property", props, insertion.guid,
        null, null);

    if (parameter.getType() instanceof PrimitiveType) {
      // Parameter, then operation, then the operation's container: this is the element whose id
      // ensureGenType receives.
      Integer elementId = context.getIdForElement(parameter.eContainer().eContainer());
      ensureGenType(context, elementId, parameter.getType());
    }
    return new IDs.GUID(insertion.guid);
    }

  }
}
