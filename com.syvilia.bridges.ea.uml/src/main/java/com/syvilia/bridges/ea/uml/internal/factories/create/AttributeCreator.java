package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.changers.AttributeChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;

import java.util.Collections;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Default creator for attributes ({@link Property}, {@link EnumerationLiteral}): each becomes a
 * t_attribute row of its owner, written with the column encodings that EAAttributeLoader reads
 * back and AttributeChanger writes. The returned ids are not registered at the context; callers
 * do that.
 */
public class AttributeCreator extends AbstractCreator implements IAttributeRow {

    // ------------------------------------------------------------------------

    public static IDs insertProperty(final EAFactoryContext context, final Property property, final EObject parent) {
        final Integer parentId = context.getIdForElement(parent);
        checkElementAndParent(property, parent, parentId);
        return insertProperty(context, property, parentId, new InsertionMap(EAObjectType.ATTRIBUTE, property, context));
    }

    /**
     * The insertion may come pre-filled, e.g. with the GUID the property had as a part, so that the
     * new attribute row keeps it. The parent must have an element id.
     */
    public static IDs insertProperty(final EAFactoryContext context, final Property property, final Integer parentId, final InsertionMap insertion) {
        checkElementIds(parentId);

        // insertion row: t_attribute
        insertion.putString ("Name", validateName(context, property.getName(), property));
        insertion.putInteger("Object_ID", parentId);
        insertion.putString ("Scope", EAFactoryHelper.toEAString(property.getVisibility()));

        // The callback turns a classifier id into the Classifier column value of t_attribute.
        final Integer classifierId = getClassifierIdForType(context, property.getType(), property, insertion.guid, EAObjectType.ATTRIBUTE, UMLPackage.Literals.TYPED_ELEMENT__TYPE, "t_attribute", id -> Collections.singletonMap("Classifier", String.valueOf(id)));
        insertion.putString("Classifier", String.valueOf(classifierId));
        // An untyped attribute gets an empty type, which the loader does not resolve.
        insertion.putString("Type", property.getType() == null ? "" : EAFactoryHelper.getTypeStringForType(property.getType()));

        // A null bound leaves its column empty, which loads as the UML default.
        final String lowerBound = EABounds.prepareBoundForEA(property.getLowerValue(), false);
        final String upperBound = EABounds.prepareBoundForEA(property.getUpperValue(), true);
        if (lowerBound != null) {
            insertion.putString("LowerBound", lowerBound);
        }
        if (upperBound != null) {
            insertion.putString("UpperBound", upperBound);
        }
        if (property.getDefault() != null) {
            insertion.putString("Default", property.getDefault());
        }

        insertion.putInteger("IsStatic", property.isStatic() ? 1 : 0);
        insertion.putInteger("Const", property.isReadOnly() ? 1 : 0);
        insertion.putInteger("IsOrdered", property.isOrdered() ? 1 : 0);
        // UML isUnique is stored inverted in the AllowDuplicates column.
        insertion.putInteger("AllowDuplicates", property.isUnique() ? 0 : 1);
        insertion.putInteger("Derived", property.isDerived() ? 1 : 0);
        insertion.putString ("Containment", EAFactoryHelper.toEAString(property.getAggregation()));

        // position
        final int position = EAFactoryHelper.getPositionInContainer(property);
        insertion.putInteger("Pos", Integer.valueOf(position));

        final IDs ids = performInsert(context, insertion);

        // update position
        UpdateFeaturePositions.add(property, "t_attribute", "ID", "Pos", context);

        // isId has no t_attribute column, see AttributeChanger.setPropertyIsId
        if (property.isID()) {
            performXrefInsert(context, "CustomProperties", "attribute property", buildXrefProperty("isID", "Boolean", "1"), ids.guid, null, null);
        }
        setRedefinedProperty(context, property, ids.guid, true);
        AttributeChanger.setSubsettedProperty(context, property, ids.guid, true);

        if (property.getType() instanceof PrimitiveType) {
            ensureGenType(context, parentId, property.getType());
        }
        return ids;
    }

    /**
     * A literal is an attribute row that the loader tells from a property by "IsLiteral=1;" in
     * StyleEx; its specification is written as text into the Default column.
     */
    public static IDs insertEnumerationLiteral(final EAFactoryContext context, final EnumerationLiteral literal, final EObject parent) {
        final Integer parentId = context.getIdForElement(parent);
        checkElementAndParent(literal, parent, parentId);

        final InsertionMap insertion = new InsertionMap(EAObjectType.ATTRIBUTE, literal, context);
        insertion.putString ("Name", validateName(context, literal.getName(), literal));
        insertion.putInteger("Object_ID", parentId);
        insertion.putString ("Scope", EAFactoryHelper.toEAString(literal.getVisibility()));
        insertion.putString ("Stereotype", "enum");
        insertion.putString ("StyleEx", "IsLiteral=1;");
        if (literal.getSpecification() != null && literal.getSpecification().stringValue() != null) {
            insertion.putString("Default", literal.getSpecification().stringValue());
        }

        // position
        final int position = EAFactoryHelper.getPositionInContainer(literal);
        insertion.putInteger("Pos", Integer.valueOf(position));

        final IDs ids = performInsert(context, insertion);

        // update position
        UpdateFeaturePositions.add(literal, "t_attribute", "ID", "Pos", context);

        return ids;
    }

    // --------------------------------------------------------------------------

}
