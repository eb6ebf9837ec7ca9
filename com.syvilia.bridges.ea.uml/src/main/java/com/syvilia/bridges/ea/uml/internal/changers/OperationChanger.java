/*
 * Static setters turn UML changes of operations and receptions into updates of their t_operation
 * rows, each returning null on success or a message explaining the refusal. Boolean and enum
 * values are checked first and then converted to the strings EA stores before they go to
 * setRegularValue. Signal and return type references go through setClassifierAndType, keyed by the
 * operation ID. updateOperationBehavior gathers the Behaviour and Code columns from all methods
 * and writes them in one call, deferring references to behaviors not yet in EA. reorderOperation
 * shifts the Pos column among operations of the same owner.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedOpaqueBehaviorAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.CallConcurrencyKind;
import org.eclipse.uml2.uml.Feature;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;

public final class OperationChanger extends AbstractChanger implements IOperationRow {

/**
 * @see IOperationRow
 */
public static String setReceptionSignal(EAFactoryContext context, Reception element, Object value) {
  // Null passes this check and reaches setClassifierAndType; only a non-null value that is not a
  // Signal is refused.
  if(value != null && !(value instanceof Signal)) {
    return "Signal must not be null for reception: " + element;
  }
  // The row is addressed by operation ID, so an element without a valid ID is reported as
  // NOT_FOUND before any write.
  Integer id = getOperationId(context, element);
  if(IDs.isValidId(id)) { // OK
    String guid = context.getGuidForElement(element);
    return setClassifierAndType(context, element, guid, EAObjectType.OPERATION,
                                UMLPackage.Literals.RECEPTION__SIGNAL, value,
                                "t_operation", EAObjectType.OPERATION.idColumn + "=" + id);
  } else {
    return IChangeMessages.NOT_FOUND;
  }
}

/**
 * @see IOperationRow
 */
public static String setOperationType(EAFactoryContext context, Operation element, Object value) {
  Integer id = getOperationId(context, element);
  if(IDs.isValidId(id)) { // OK
    String guid = context.getGuidForElement(element);
    return setClassifierAndType(context, element, guid, EAObjectType.OPERATION,
                                UMLPackage.Literals.OPERATION__TYPE, value,
                                "t_operation", EAObjectType.OPERATION.idColumn + "=" + id);
  } else {
    return IChangeMessages.NOT_FOUND;
  }
}

/**
 * @see IOperationRow
 */
public static String setOperationAbstract(EAFactoryContext context, BehavioralFeature element, Object value) {
  if(value == null || !(value instanceof Boolean)) {
    return "Abstract property must not be null for operation: " + element;
  }
  // Abstract is stored as the string "1" or "0", while IsLeaf and IsQuery below receive the
  // Boolean itself.
  return setRegularValue(context, element, ((Boolean) value).booleanValue() ? "1" : "0", "Abstract");
}

/**
 * @see IOperationRow
 */
public static String setOperationLeaf(EAFactoryContext context, RedefinableElement element, Object value) {
  if(value == null || !(value instanceof Boolean)) {
    return "Leaf property must not be null for operation: " + element;
  }
  return setRegularValue(context, element, value, "IsLeaf");
}


/**
 * @see IOperationRow
 */
public static String setOperationStatic(EAFactoryContext context, Feature element, Object value) {
  if(value == null || !(value instanceof Boolean)) {
    return "Static property must not be null for operation: " + element;
  }
  return setRegularValue(context, element, ((Boolean) value).booleanValue() ? "1" : "0", "IsStatic");
}

/**
 * @see IOperationRow
 */
public static String setOperationQuery(EAFactoryContext context, Operation element, Object value) {
  if(value == null || !(value instanceof Boolean)) {
    return "Query property must not be null for operation: " + element;
  }
  return setRegularValue(context, element, value, "IsQuery");
}

/**
 * @see IOperationRow
 */
public static String setOperationConcurrency(EAFactoryContext context, BehavioralFeature element, Object value) {
  if(value == null || !(value instanceof CallConcurrencyKind)) {
    return "Concurrency property must not be null for operation: " + element;
  }
  // The enum literal is mapped to EA's own concurrency string by EAFactoryHelper.toEAString; Scope
  // below uses the same helper for visibility.
  return setRegularValue(context, element, EAFactoryHelper.toEAString((CallConcurrencyKind) value), "Concurrency");
}

/**
 * @see IOperationRow
 */
public static String setOperationVisibility(EAFactoryContext context, NamedElement element, Object value) {
  if(value == null || !(value instanceof VisibilityKind)) {
    return "Visibility property must not be null for operation: " + element;
  }
  return setRegularValue(context, element, EAFactoryHelper.toEAString((VisibilityKind) value), "Scope");
}

/**
 * @see IOperationRow
 */
public static String setOperationName(EAFactoryContext context, NamedElement element, Object value) {
  // validateName turns the raw value into the name that is stored in the Name column.
  String result = setRegularValue(context, element, validateName(context, value, element), "Name");
  return result;
}

/**
 * Rebuilds the Behaviour and Code columns from scratch on every call, so an operation with no
 * methods gets both columns cleared to empty strings.
 */
public static String updateOperationBehavior(EAFactoryContext context, BehavioralFeature operation) {
  final Map<String, Object> newValues = new HashMap<>();
  // add default values
  newValues.put("Behaviour", "");
  newValues.put("Code", "");
  // Values are put into one map, so when several methods target the same column the last one in
  // method order wins.
  for(Behavior behavior: operation.getMethods()) {
    if(behavior instanceof OpaqueBehavior) {
      // opaque behaviors are written into the database as text: into column 'Code' when the language is "code", into column 'Behaviour' for any other given language
      EAExtendedOpaqueBehaviorAdapter adapter = (EAExtendedOpaqueBehaviorAdapter) context.getAdapterFactory().adapt(behavior, EAExtendedOpaqueBehaviorAdapter.class);
      adapter.setBehavioralFeature(operation);
      OpaqueBehavior opaqueBehavior = (OpaqueBehavior) behavior;
      // An opaque behavior without bodies leaves the defaults untouched.
      if(!opaqueBehavior.getBodies().isEmpty()) {
        int numberOfBodies = opaqueBehavior.getBodies().size();
        // For example, three bodies produce one non-fatal issue report, and only body 0 is stored.
        if(numberOfBodies > 1) {
          String msg = new StringBuilder("Opaque behaviors with ")
                            .append(numberOfBodies).append(" bodies are not possible in EA; ignoring all but the first body.").toString();
          SaveErrorHandler.reportChangeIssue(null, operation, UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, false, msg, context);
        }
        // Only the first language decides the target column; with no languages it is null.
        String language = opaqueBehavior.getLanguages().isEmpty() ? null : opaqueBehavior.getLanguages().get(0);
        // TODO check against a defined list of languages?
        if("Code".equalsIgnoreCase(language)) { // compare case-insensitively
          newValues.put("Code", opaqueBehavior.getBodies().get(0));
        } else if(!EAFactoryHelper.nullOrEmpty(language)) { // A language is given and it is not 'Code'
          if(!"Behaviour".equalsIgnoreCase(language)) {
            String msg = new StringBuilder("Opaque behavior has unsupported langauge '")
                              .append(language).append("'; using '").append("Behaviour")
                              .append("' instead.").toString();
            SaveErrorHandler.reportChangeIssue(null, operation, UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, false, msg, context);
          }
          newValues.put("Behaviour", opaqueBehavior.getBodies().get(0));
        }
      }
    } else {
      // Non-opaque behaviors are referenced by GUID in the Behaviour column instead of by text.
      String guid = context.getGuidForElement(behavior);
      if(guid != null) {
        newValues.put("Behaviour", guid);
      } else { // otherwise, behavior is not yet added to EA; its reference is set once it has been added
        // The operation's GUID and ID are captured now so the listener below can report against
        // them after the behavior is added.
        String operationGuid = context.getGuidForElement(operation);
        Integer operationId = context.getIdForOperation(operation);
        String msg = "Behavior must be added to EA model before set it as method for this operation!";
        // The broken reference is reported, and Behaviour keeps its empty default for this save.
        reportBrokenEAReference(context, operation, operationGuid, EAObjectType.OPERATION, operationId,
                                UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, msg, true);
        // When the behavior is later added to EA, the fix is reported, and the Behaviour column is
        // written with the GUID passed to notifyAdded, which shadows the null outer guid. This
        // write happens only if the behavior is then EA-connected, and a failed write is reported
        // as broken again.
        behavior.eAdapters().add(new AddedToEAAdapter() {
          @Override
          protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
            reportFixedEAReferenceIfValid(context, true, operationGuid,
                                          UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, false, true);
            if(EAResourceUtils.isEAConnectedElement(behavior)) {
              String result = setRegularValue(context, operation, guid, "Behaviour");
              if(result != null) {
                reportBrokenEAReference(context, operation, operationGuid, EAObjectType.OPERATION, operationId,
                                        UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD, result, true);
              }
            }
            return true;
          }
        });
      }
    }
  }

  // All collected columns are written in a single update of the operation row.
  return setRegularValues(context, operation, newValues);
}

public static void removeOperationBehavior(EAFactoryContext context, BehavioralFeature element, Behavior target) {
  // Uses the same routing as updateOperationBehavior: an opaque behavior whose first language is
  // Code clears the Code column, and anything else clears Behaviour.
  if((target instanceof OpaqueBehavior) && !((OpaqueBehavior) target).getLanguages().isEmpty() && "Code".equalsIgnoreCase(((OpaqueBehavior) target).getLanguages().get(0))) {
    setRegularValue(context, element, "", "Code");
  } else {
    setRegularValue(context, element, "", "Behaviour");
  }
}

public static String reorderOperation(BehavioralFeature op, int oldPosition, int newPosition, EAFactoryContext context) {
  String table = "t_operation";
  String orderColumn = "Pos";
  // The moved row is chosen by its operation ID.
  String moveElementWhere = "OperationID" + "=" + context.getIdForOperation(op);
  // Siblings are restricted to operations whose Object_ID is the owner's element ID, so positions
  // only shift within one classifier.
  String siblingWhere = "Object_ID" + "=" + context.getIdForElement(op.eContainer());
  return reorder(context, "t_operation", "Pos", moveElementWhere, siblingWhere, oldPosition, newPosition);
}

} // end class
