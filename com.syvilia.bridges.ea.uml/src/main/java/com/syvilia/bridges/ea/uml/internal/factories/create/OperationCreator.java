/*
 * Writes t_operation rows for UML operations and receptions. insertOperation and insertReception
 * each build an InsertionMap with their own columns: IsQuery or the signal stereotype, plus
 * Classifier and Type. Each then hands the map to insertBehavioralFeature. That method checks the
 * parent, adds the shared columns, inserts the row, registers its position and cross-links the
 * first method that already has a GUID. It then sets the redefined property. insertOpaqueBehavior
 * writes no row: it either only adapts a behavior that has no specification or refreshes the
 * behavior of the operation that specifies it.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.changers.OperationChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import java.util.Collections;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Default creator for Operations ({@link Operation}, {@link Reception}).
 */
public class OperationCreator extends AbstractCreator implements IOperationRow {

    // ------------------------------------------------------------------------

    public static IDs insertOperation(final EAFactoryContext context, final Operation operation, final EObject parent) {
        final InsertionMap insertion = new InsertionMap(EAObjectType.OPERATION, operation, context);
        insertion.putBoolean("IsQuery", operation.isQuery());

        // The classifier id is resolved from the operation's return type, and the lambda maps an
        // id to a Classifier value written as text, the same form used on the next line.
        final Integer classifierId = getClassifierIdForType(context, operation.getType(), operation, insertion.guid, EAObjectType.OPERATION, UMLPackage.Literals.OPERATION__TYPE, "t_operation", id -> Collections.singletonMap("Classifier", String.valueOf(id)));
        insertion.putString("Classifier", String.valueOf(classifierId));

        final String typeString = EAFactoryHelper.getTypeStringForType(operation.getType());
        // An empty string is stored when no type string exists, so the Type key is always present
        // when insertBehavioralFeature checks for it.
        insertion.putString ("Type", typeString == null ? "" : typeString);

        // handle return result
        final Parameter returnResult = operation.getReturnResult();
        // A present return parameter is adapted, and for a primitive return type a gen type is
        // ensured under the parent's id before the operation row is inserted.
        if (returnResult != null) {
            context.getAdapterFactory().adapt(returnResult);
            if (returnResult.getType() instanceof PrimitiveType) {
                final Integer parentId = context.getIdForElement(parent);
                ensureGenType(context, parentId, returnResult.getType());
            }
        }

        return insertBehavioralFeature(context, operation, parent, insertion);
    }

    public static IDs insertReception(final EAFactoryContext context, final Reception reception, final EObject parent) {
        final InsertionMap insertion = new InsertionMap(EAObjectType.OPERATION, reception, context);
        // Receptions carry the signal stereotype and take Classifier and Type from the received
        // signal instead of a return type.
        insertion.putString("Stereotype", "signal");

        final Integer classifierId = getClassifierIdForType(context, reception.getSignal(), reception, insertion.guid, EAObjectType.OPERATION, UMLPackage.Literals.RECEPTION__SIGNAL, "t_operation", id -> Collections.singletonMap("Classifier", String.valueOf(id)));
        insertion.putString("Classifier", String.valueOf(classifierId));

        // As for operations, a missing type string becomes an empty Type, which keeps the key
        // check in insertBehavioralFeature satisfied.
        final String typeString = EAFactoryHelper.getTypeStringForType(reception.getSignal());
        insertion.putString ("Type", typeString == null ? "" : typeString);

        return insertBehavioralFeature(context, reception, parent, insertion);
    }

    /**
     * Both callers must already have put Type and Classifier into the map; the two exceptions
     * below enforce that order of calls.
     */
    private static IDs insertBehavioralFeature(final EAFactoryContext context, final BehavioralFeature feature, final EObject parent, final InsertionMap insertion) {
        final Integer parentId = context.getIdForElement(parent);
        // The parent's id from the context is checked together with the feature before any shared
        // column is written.
        checkElementAndParent(feature, parent, parentId);

        // insertion row: t_operation (piece)
        if (!insertion.containsKey("Type")) {
            throw new IllegalArgumentException("Insertion key 'Type' is missing!");
        } else if (!insertion.containsKey("Classifier")) {
            throw new IllegalArgumentException("Insertion key 'Classifier' is missing!");
        }
        // insertion row: t_operation (remaining)
        insertion.putString ("Name", validateName(context, feature.getName(), feature));
        insertion.putInteger("Object_ID", parentId);

        insertion.putString ("Scope", EAFactoryHelper.toEAString(feature.getVisibility()));
        // IsStatic and Abstract are written as the strings "1" or "0", while IsLeaf and IsQuery go
        // through putBoolean.
        insertion.putString ("IsStatic", feature.isStatic() ? "1" : "0");
        insertion.putBoolean("IsLeaf", feature.isLeaf());
        insertion.putString ("Concurrency", EAFactoryHelper.toEAString(feature.getConcurrency()));
        insertion.putString ("Abstract", feature.isAbstract() ? "1" : "0");

        // position
        final int position = EAFactoryHelper.getPositionInContainer(feature);
        // Pos is the feature's index within its container, and UpdateFeaturePositions is told
        // about the feature only after the row exists.
        insertion.putInteger("Pos", Integer.valueOf(position));

        // handle method
        String behaviorGuid = null;
        // Only the first method whose GUID is known is used; if no method has one, behaviorGuid
        // ends as null and no Behaviour column is set.
        for (final Behavior behavior : feature.getMethods()) {
            behaviorGuid = context.getGuidForElement(behavior);
            if (behaviorGuid != null) {
                insertion.putString("Behaviour", behaviorGuid);
                break;
            }
        }

        // The insert must come before the cross-reference and the redefined property, because both
        // use the new row's GUID.
        final IDs ids = performInsert(context, insertion);

        // update position
        UpdateFeaturePositions.add(feature, "t_operation", "OperationID", "Pos", context);

        // link the method as specification of this feature
        if (behaviorGuid != null) {
            // Links the feature's GUID to the behavior's GUID as a MOFProps element property named
            // specification.
            performXrefInsert(context, "MOFProps", "element property", ids.guid, behaviorGuid, null, "specification");
        }

        setRedefinedProperty(context, feature, ids.guid, true);

        return ids;

    }

    /**
     * Always returns IDs.EMPTY, because no row is inserted here for the behavior itself.
     */
    public static IDs insertOpaqueBehavior(final EAFactoryContext context, final OpaqueBehavior bodyBehavior) {
        final BehavioralFeature operation = bodyBehavior.getSpecification();
        // Without a specifying feature only an adapter is created; with one, OperationChanger
        // updates that feature's behavior data instead.
        if (operation == null) {
            // create the adapter for the behavior
            context.getAdapterFactory().adapt(bodyBehavior);
        } else {
            OperationChanger.updateOperationBehavior(context, operation);
        }
        return IDs.EMPTY;
    }

    // --------------------------------------------------------------------------

}
