/*
 * Turns changes to single features of UML attributes, properties and enumeration literals into
 * updates of their stored attribute records. Each public setter checks the incoming value and
 * converts it into the encoding its column expects: 0/1 integers, "1"/"0" strings, EA strings for
 * visibility and aggregation, or bound strings from EABounds. It then hands the value to an
 * inherited helper such as setRegularValue or setXrefPropertyValue, and returns a message string
 * when the value is rejected. An aggregation change can instead move a property between attribute
 * storage and part-element storage by deleting its record, inserting a new one and registering the
 * new ids in the shared context. Subsetted properties are written as cross-reference records, and
 * reordering rewrites the Pos column among rows with the same owner.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.factories.create.AttributeCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.ElementCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.TypedElement;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Update functionality for UML elements that are stored as t_attribute records in the Enterprise Architect database.
 * <p>
 * Current support: 
 * </p><ul>
 * <li>EnumerationLiteral.name</li>
 * <li>Attribute.name</li>
 * <li>Property.visibility</li>
 * <li>Property.isOrdered</li>
 * <li>Property.isId</li>
 * <li>Property.isUnique</li>
 * <li>Property.isDerived</li>
 * <li>Property.isStatic</li>
 * <li>Property.upperValue</li>
 * <li>Property.lowerValue</li>
 * <li>Property.changeable</li>
 * <li>Property.aggregation</li>
 * <li>EnumerationLiteral.value & Property.default</li>
 * <li>Property.type</li>
 * </ul>
 */
public class AttributeChanger extends AbstractChanger implements IAttributeRow {
	
	public static String setAttributeName(EAFactoryContext context, NamedElement element, Object guidValue) {
		// The name goes through validateName first, and its result, not the raw input, is written
		// to the Name column.
		guidValue = validateName(context, guidValue, element);
		return setRegularValue(context, element, guidValue, "Name");
	}
	
	public static String setAttributeType(EAFactoryContext context, TypedElement element, Object guidValue) {
		Integer attrId = getAttributeId(context, element);
		// Without a valid attribute id there is no row to target, so nothing is written and a
		// message is returned. Otherwise the update is limited by a clause such as the id column
		// equal to 42 for attribute 42.
		if (IDs.isValidId(attrId)) {
			String guid = context.getGuidForElement(element);
			return setClassifierAndType(context, 
					element, guid, EAObjectType.ATTRIBUTE, UMLPackage.Literals.TYPED_ELEMENT__TYPE, guidValue, 
					EAObjectType.ATTRIBUTE.table, EAObjectType.ATTRIBUTE.idColumn + "=" + attrId); 
		} else {
			return "Could not find element in context.";
		}
	}
	
	public static String setAttributeVisibility(EAFactoryContext context, 
			NamedElement element, Object guidValue) {
		// A wrong type is rejected with the same "must not be null" message as a null value.
		if (guidValue == null || (guidValue instanceof VisibilityKind) == false) {
			return "Visibility property must not be null for attribute: " + element;
		}
		guidValue = EAFactoryHelper.toEAString((VisibilityKind) guidValue);
		return setRegularValue(context, element, guidValue, "Scope");
	}
	
	public static String setPropertyOrdered(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "Ordered property must not be null for property: " + element;
		}
		// IsOrdered and IsStatic are written as the integers 1/0, while IsId and Derived use the
		// strings "1"/"0".
		guidValue = ((Boolean) guidValue).booleanValue() ? 1 : 0;
		return setRegularValue(context, element, guidValue, "IsOrdered");
	}
	
	
	public static String setPropertyIsId(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "IsId property must not be null for property: " + element;
		}
		guidValue = ((Boolean) guidValue).booleanValue() ? "1" : "0";
		// isId has no column of its own and is stored as a Boolean-typed cross-reference property
		// entry named isID.
		return setXrefPropertyValue(context, element, "isID", "Boolean", (String) guidValue);
	}

	public static String setPropertyUnique(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "Unique property must not be null for property: " + element;
		}
		// The flag is inverted because the column holds the opposite meaning: isUnique true writes
		// AllowDuplicates 0, and false writes 1.
		guidValue = ((Boolean) guidValue).booleanValue() ? 0 : 1;
		return setRegularValue(context, element, guidValue, "AllowDuplicates");
	}

	public static String setPropertyDerived(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "Derived property must not be null for property: " + element;
		}
		guidValue = ((Boolean) guidValue).booleanValue() ? "1" : "0";
		return setRegularValue(context, element, guidValue, "Derived");
	}
	
	public static String setPropertyStatic(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "Static property must not be null for property: " + element;
		}
		guidValue = ((Boolean) guidValue).booleanValue() ? 1 : 0;
		return setRegularValue(context, element, guidValue, "IsStatic");
	}
	
	public static String setPropertyAggregation(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof AggregationKind) == false) {
			return "Aggregation kind property must not be null for property: " + element;
		} else if (isPart(element) && IDs.isValidId(context.getIdForAttribute(element))) {
			return convertAttributeToPart(context, element);
		} else if (!isPart(element) && IDs.isValidId(context.getIdForElement(element))) {
			return convertPartToAttribute(context, element);
		} else {
			String eaGuid = EAFactoryHelper.toEAString((AggregationKind) guidValue);
			return setRegularValue(context, element, eaGuid, "Containment");
		}
	}
	
	private static boolean isPart(Property element) {
		// A property counts as a part only when its owner is a StructuredClassifier, it is
		// composite, and it has no association; anything else stays an attribute.
		if (element.eContainer() instanceof StructuredClassifier) {
			if (element.isComposite() && element.getAssociation() == null) {
				return true;
			}
		}
		return false;
	}

	private static String convertAttributeToPart(EAFactoryContext context, Property element) {
		// The guid is read before deletion so the new element record keeps the same guid.
		String guid = context.getGuidForElement(element);
		try {
			EAEraser.deleteEAAttribute(context, element, null);
		} catch (SQLException e) {
			String msg = "Failed to convert attribute to part b/c attribute could not be deleted";
			SaveErrorHandler.reportChangeIssue(e, element, UMLPackage.Literals.PROPERTY__AGGREGATION, true, msg, context);
			return msg;
		}
		
		EObject parent = element.eContainer();
		Integer parentId = context.getIdForElement(parent);
		
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, guid, element, context);
		// The cast holds because this path is reached only after isPart found a
		// StructuredClassifier owner.
		IDs ids = ElementCreator.insertPart(context, element, (StructuredClassifier) parent, parentId, insertion );
		// Registering the new ids lets later lookups in this save find the element record instead
		// of the deleted attribute.
		context.add(element, ids);
		
		return null;
	}

	private static String convertPartToAttribute(EAFactoryContext context, Property element) {
		String guid = context.getGuidForElement(element);
		try {
			// Deleting the part element comes first. On failure nothing is inserted and the error
			// is reported against the aggregation feature.
			EAEraser.deleteEAElement(context, element, null);
		} catch (SQLException e) {
			String msg = "Failed to convert part to attribute b/c part could not be deleted";
			SaveErrorHandler.reportChangeIssue(e, element, UMLPackage.Literals.PROPERTY__AGGREGATION, true, msg, context);
			return msg;
		}
		
		InsertionMap insertion = new InsertionMap(EAObjectType.ATTRIBUTE, guid, element, context);
		Integer parentId = context.getIdForElement(element.eContainer());
		// The new attribute row is attached to the owner's element id and reuses the guid captured
		// before deletion.
		IDs ids = AttributeCreator.insertProperty(context, element, parentId, insertion);
		context.add(element, ids);
		return null;
	}

	public static String setPropertyReadOnly(EAFactoryContext context, 
			Property element, Object guidValue) {
		if (guidValue == null || (guidValue instanceof Boolean) == false) {
			return "ReadOnly kind property must not be null for property: " + element;
		}
		// Const receives the Boolean unchanged, with no 0/1 conversion as in the other flags.
		return setRegularValue(context, element, guidValue, "Const");
	}
	
	public static String setEnumLiteralValue(EAFactoryContext context, 
			EnumerationLiteral element, Object guidValue) {
		//string value is same as in EA, no mapping required
		if (guidValue instanceof ValueSpecification) {
			// A ValueSpecification is stored through its stringValue(), null or a String passes
			// straight through so null clears the column, and a Number such as 3 becomes "3". Any
			// other type is rejected.
			return setRegularValue(context, element, ((ValueSpecification) guidValue).stringValue(), "Default");
		} else if (guidValue == null || (guidValue instanceof String) == true) {
			return setRegularValue(context, element, guidValue, "Default");
		} else if (guidValue instanceof Number) {
			return setRegularValue(context, element, String.valueOf(guidValue), "Default");
		} else {
			return "Invalid enumeration literal value (" + guidValue + ") for: " + element;
		}
	}
	
	public static String setPropertyDefault(EAFactoryContext context, 
			Property element, Object guidValue) {
		// An Integer 5 becomes "5" and a Boolean true becomes "true". null is not converted and is
		// passed on, so it clears Default.
		if (guidValue != null && guidValue instanceof Integer) {
			guidValue = String.valueOf(((Integer) guidValue).intValue());
		}
		if (guidValue != null && guidValue instanceof Boolean) {
			guidValue = String.valueOf(((Boolean) guidValue).booleanValue());
		}
		if (guidValue != null && (guidValue instanceof String) == false) {
			return "Default property must be of type String for property: " + element;
		}
		return setRegularValue(context, element, guidValue, "Default");
	}
	
	public static String setPropertyLower(EAFactoryContext context, 
			Property element, Object guidValue) {
		// The second argument tells EABounds whether this is an upper bound. A non-null input it
		// cannot convert comes back as null and is rejected, while a null input is stored as null.
		String stringValue = EABounds.prepareBoundForEA(guidValue, false);
		if (guidValue != null && stringValue == null) {
			return "Invalid value for lower bound of attribute: " + UMLUtil.getQualifiedText(element) + 
					", value: " + guidValue;
		}
		return setRegularValue(context, element, stringValue, "LowerBound");
	}

	public static String setPropertyUpper(EAFactoryContext context, 
			Property element, Object guidValue) {
		String stringValue = EABounds.prepareBoundForEA(guidValue, true);
		if (guidValue != null && stringValue == null) {
			return "Invalid value for upper bound of attribute: " + UMLUtil.getQualifiedText(element) + 
					", value: " + guidValue;
		}
		return setRegularValue(context, element, stringValue, "UpperBound");
	}

	public static void setSubsettedProperty(EAFactoryContext context, Property client, String clientGuid, 
			boolean onlyInsertNotUpdate) {
		// Missing client or guid ends the call silently, with no message.
		if (client == null || clientGuid == null) {
			return;
		}
		String guid = getSubsettedElementGuid(context, client);
		// In insert-only mode a property without subsetted properties needs no record. In update
		// mode the call continues even with a null guid.
		if (onlyInsertNotUpdate && EAFactoryHelper.nullOrEmpty(guid)) {
			return;
		}
		String xrefType = EAFactoryHelper.getXrefType(client);
		if (onlyInsertNotUpdate) {
			// Insert-only mode adds a new MOFProps cross-reference, while the other mode updates
			// the existing subsettedProperty entry.
			performXrefInsert(context, "MOFProps", xrefType, guid, clientGuid, "<None>", "subsettedProperty");
		} else {
			setXrefValue(context, "MOFProps", xrefType, "subsettedProperty", guid, clientGuid, "<None>");
		}
	}
	
	private static String getSubsettedElementGuid(EAFactoryContext context, Property client) {
		if (client.getSubsettedProperties().isEmpty()) {
			return null;
		}
		// Only the first subsetted property is stored; any further ones are not written.
		Property subsettedElement = client.getSubsettedProperties().get(0);
		return getRedefinedOrSubsettedElementGuid(context, client, subsettedElement);
	}
	
	/**
	 * Move the attribute to the new position
	 */
	public static String reorderAttribute(NamedElement attr, int oldPosition, int newPosition, EAFactoryContext context) {
		String table = "t_attribute";
		String orderColumn = "Pos";
		// The moved row is chosen by its attribute id, and its siblings are all rows whose
		// Object_ID is the owner's element id. The old and new positions are passed to reorder as
		// given.
		String moveElementWhere = "ID=" + context.getIdForAttribute(attr);
		String siblingWhere = "Object_ID=" + context.getIdForElement(attr.eContainer());
		
		return reorder(context, table, orderColumn, moveElementWhere, siblingWhere, oldPosition, newPosition);
	}
}
