/*
 * Builds UML model elements from connector rows already read from the EA database.
 * createAssociation and createExtension each build an association whose two ends come from
 * createAssocEnd, are placed by addEndToOwner according to isNavigableEnd, and are packaged with
 * the start element. Rows linking two instance specifications are held in associationSlotRows
 * instead, and become slots only when createSlotsFromAssociations is called after the instances'
 * defining features exist. Ends whose type is not loaded yet are typed later through
 * cross-references added with addXref.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.AttributeOwner;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

class EAConnectorAssociationLoader extends AbstractEAConnectorLoader {
  /**
   * Connector rows between two instance specifications, kept in arrival order until
   * createSlotsFromAssociations turns them into slots.
   */
  private final List<Map<String, Object>> associationSlotRows;

  EAConnectorAssociationLoader(final EAFactoryContext context, final List<CrossReference> xref, HiddenIDs hiddenElements) {
    super(context, xref, hiddenElements);
    associationSlotRows = new LinkedList<>();
  }

  /**
   * Always throws, so this loader never fetches or processes rows on its own; rows reach it only
   * through the package-level create methods.
   */
  @Override
  protected List<Map<String, Object>> loadDataFromDatabase() {
    throw new UnsupportedOperationException("Use EAConnectorLoader");
  }

  @Override
  protected void createModelFromData(final List<Map<String, Object>> data) {
    throw new UnsupportedOperationException("Use EAConnectorLoader");
  }

  /**
   * Create a stereotype extension.
   * 
   * <p>
   * A 'Generalization' connector between a Stereotype (<EAObject,EAObject>) and any kind of meta class.
   * </p>
   *
   * @param start
   *          a Stereotype (<EAObject,EAObject>).
   * @param startID
   *          ID of the start element.
   * @param end
   *          a meta class (EAObject).
   * @param endID
   *          ID of the end element.
   */
  void createExtension(final Map<String, Object> row, final EObject start, final Integer startID, final EObject end, final Integer endID) {
    // Rejects the row unless the start is a stereotype and the end an element import of the meta
    // class, and also when the direction runs from destination to source; the issue is reported
    // and nothing is created.
    if (!(start instanceof Stereotype && end instanceof ElementImport) || "Destination -> Source".equals(row.get("Direction"))) {
      final String msg = new StringBuilder().append("Failed to load stereotype extension with id = ").append(row.get("Connector_ID"))
          .append(" because start is not a stereotype or end is not a meta class").toString();
      LoadErrorHandler.reportLoadIssue(null, true, msg, context);
      return;
    }
    // Meta class (should be org.eclipse.uml2.uml.Classifier) is not in the same model -> can be proxy
    final EObject importedElement = (EObject) end.eGet(UMLPackage.Literals.ELEMENT_IMPORT__IMPORTED_ELEMENT, false);
    final Extension extension = UMLFactory.eINSTANCE.createExtension();
    // The end typed by the stereotype is created as an ExtensionEnd and the end typed by the meta
    // class as a plain Property.
    initAssociation(extension, row, start, startID, importedElement, endID, UMLPackage.Literals.EXTENSION_END, UMLPackage.Literals.PROPERTY);
    // initAssociation adds the end typed by the stereotype first, so index 1 is the end typed by
    // the meta class; the name it got from the row is replaced by base_ followed by the meta class
    // name.
    final Property baseEnd = (Property) extension.getMemberEnds().get(1);
    if (importedElement.eIsProxy()) {
      // A proxy has no loaded name, so the fragment of its URI supplies it.
      baseEnd.setName(new StringBuilder("base_").append(((InternalEObject) importedElement).eProxyURI().fragment()).toString());
    } else {
      baseEnd.setName(new StringBuilder("base_").append(((Type) importedElement).getName()).toString());
    }
  }

  void createAssociation(final Map<String, Object> row, final EObject start, final Integer startID, final EObject end, final Integer endID) {
    // Linked instances get slots rather than an association; any other pair gets a plain
    // association with two Property ends.
    if (start instanceof InstanceSpecification && end instanceof InstanceSpecification) {
      // we can not create slots now, since the defining features might not be loaded yet
      // we create them later
      associationSlotRows.add(row);
    } else {
      initAssociation(UMLFactory.eINSTANCE.createAssociation(), row, start, startID, end, endID, UMLPackage.Literals.PROPERTY,
          UMLPackage.Literals.PROPERTY);
    }
  }

  /**
   * For each held row, DestRole yields a slot on the start instance pointing at the end instance,
   * and SourceRole a slot on the end instance pointing at the start; a blank role makes no slot,
   * so a row with both roles gives two slots. Returns the number of held rows, including those
   * skipped for a missing instance.
   */
  int createSlotsFromAssociations() {
    for (final Map<String, Object> row : associationSlotRows) {
      final Integer startID = (Integer) row.get("Start_Object_ID");
      final Integer endID = (Integer) row.get("End_Object_ID");
      final InstanceSpecification start = (InstanceSpecification) context.getElementForId(startID);
      final InstanceSpecification end = (InstanceSpecification) context.getElementForId(endID);
      // An ID with no loaded element is reported and only this row is skipped.
      if (start == null || end == null) {
        final String msg = new StringBuilder().append("Failed to load link between object instances with ids ").append(startID).append(" and ")
            .append(endID).toString();
        LoadErrorHandler.reportLoadIssue(null, true, msg, context);
        continue;
      }
      final String destRole = (String) row.get("DestRole");
      if (!EAFactoryHelper.nullOrEmpty(destRole)) {
        createSlotFromAssociation(row, start, destRole, end, (String) row.get("DestRoleNote"));
      }
      final String sourceRole = (String) row.get("SourceRole");
      if (!EAFactoryHelper.nullOrEmpty(sourceRole)) {
        createSlotFromAssociation(row, end, sourceRole, start, (String) row.get("SourceRoleNote"));
      }
    }
    return associationSlotRows.size();
  }

  private void createSlotFromAssociation(final Map<String, Object> row, final InstanceSpecification owner, final String definingFeatureName,
      final InstanceSpecification value, final String roleNote) {
    // Only the first classifier of the owner is passed on; an instance with no classifier passes
    // null.
    final Classifier classifier = owner.getClassifiers().isEmpty() ? null : owner.getClassifiers().get(0);
    final Slot slot = EAElementLoader.createSlot(context, owner, classifier, definingFeatureName,
        (StructuralFeature definingFeature) -> {
          final InstanceValue instanceValue = UMLFactory.eINSTANCE.createInstanceValue();
          instanceValue.setInstance(value);
          instanceValue.setName(value.getName());
          final Integer connectorID = (Integer) row.get("Connector_ID");
          final EObject existingConnector = context.getConnectorForId(connectorID);
          // Only the first value built from a connector is registered under its ID; when both
          // roles are set, the second finds the ID taken and a non-fatal issue is reported
          // instead.
          if (existingConnector == null) {
            context.addConnector(instanceValue, connectorID, (String) row.get("ea_guid"));
          } else {
            LoadErrorHandler.reportLoadIssue(null, instanceValue, null, false,
                "Bi-directional links between instance specifications are only partially supported", context);
          }
          return instanceValue;
        });
    // A role note takes precedence; the connector's general Notes are used only when the role has
    // none.
    if (!EAFactoryHelper.nullOrEmpty(roleNote)) {
      addComment(slot, roleNote, false);
    } else if (!EAFactoryHelper.nullOrEmpty(row.get("Notes"))) {
      addComment(slot, (String) row.get("Notes"), true);
    }
  }

  /**
   * The end typed by start reads the Source columns and the end typed by end reads the Dest
   * columns. Each end is handed to the element on the opposite side, which may own it as an
   * attribute. The association goes into start if that is a package or component, otherwise
   * through addDeepestPackageableElement. Finally, ends with an extended property adapter are
   * marked as source or destination end.
   */
  void initAssociation(final Association association, final Map<String, Object> row, final EObject start, final Integer startID, final EObject end,
      final Integer endID, final EClass startEClass, final EClass endEClass) {
    final Property targetEnd = createAssocEnd(row, "Source", "Dest", start, startID, startEClass);
    final Property sourceEnd = createAssocEnd(row, "Dest", "Source", end, endID, endEClass);

    final boolean assocOwnesNavEnds = getExtensionManager().isAssociationOwnesNavigableEnds();
    // The end typed by start is checked with sourceNotDest false, so Destination -> Source makes
    // it navigable, while Source -> Destination makes the end typed by end navigable.
    final boolean targetNav = isNavigableEnd(targetEnd, false, row);
    final boolean sourceNav = isNavigableEnd(sourceEnd, true, row);
    // The target end is added first and so becomes member end 0; createExtension relies on this
    // order.
    addEndToOwner(association, end, targetNav, targetEnd, assocOwnesNavEnds);
    addEndToOwner(association, start, sourceNav, sourceEnd, assocOwnesNavEnds);
    if (start instanceof org.eclipse.uml2.uml.Package) {
      ((org.eclipse.uml2.uml.Package) start).getPackagedElements().add(association);
    } else if (start instanceof Component) {
      ((Component) start).getPackagedElements().add(association);
    } else {
      addDeepestPackageableElement(association, (Element) start);
    }
    setNameAndCommendAndAddToContext(association, row);

    final EAAdapter sourceEndAdapter = adapt(sourceEnd);
    final EAAdapter targetEndAdapter = adapt(targetEnd);
    if (targetEndAdapter instanceof EAExtendedPropertyAdapter) {
      ((EAExtendedPropertyAdapter) targetEndAdapter).setIsSourceEnd(true);
    }
    if (sourceEndAdapter instanceof EAExtendedPropertyAdapter) {
      ((EAExtendedPropertyAdapter) sourceEndAdapter).setIsDestEnd(true);
    }
  }

  /**
   * Checks run in order: Bi-Directional makes every end navigable; otherwise the direction picks
   * the end whose flag matches, with later rules for aggregates and extensions. Example: an
   * Association row with Source -> Destination returns true for the end checked with sourceNotDest
   * true and false for the other end.
   */
  private boolean isNavigableEnd(final Property end, final boolean sourceNotDest, final Map<String, Object> row) {
    final String direction = (String) row.get("Direction");
    if ("Bi-Directional".equals(direction)) {
      return true;
    }
    // Aggregation rows going Source -> Destination decide by aggregation alone and skip the
    // direction branches; an end without aggregation then fails the later checks too and returns
    // false. The end's aggregation was read from the opposite role's IsAggregate column in
    // createAssocEnd.
    if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Aggregation.name().equals(row.get("Connector_Type"))
        && "Source -> Destination".equals(direction)) {
      // EA does not store navigability for aggregates
      // If Composition == 1 or Shared == 1 then navigable
      if (end.getAggregation() == AggregationKind.COMPOSITE_LITERAL || end.getAggregation() == AggregationKind.SHARED_LITERAL) {
        return true;
      }
    } else if (sourceNotDest && "Source -> Destination".equals(direction)) {
      return true;
    } else if (!sourceNotDest && "Destination -> Source".equals(direction)) {
      return true;
    }
    if ("Unspecified".equals(direction)
        && (end.getAggregation() == AggregationKind.COMPOSITE_LITERAL || end.getAggregation() == AggregationKind.SHARED_LITERAL)) {
      // aggregation are always navigable
      return true;
    }
    // Add extensions: In enterprise architect navigability between meta object and extension is
    // unspecified but in plain UML source is always navigable.
    if (IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Extension.name().equals(row.get("Connector_Type"))) {
      // The end counts as navigable only if its type comes from the UML metamodel resource,
      // matched on the proxy URI prefix when unresolved and on the exact resource URI when loaded.
      final Type endType = end.getType();
      if (endType.eIsProxy()) {
        if (((InternalEObject) endType).eProxyURI().toString().startsWith("pathmap://UML_METAMODELS/UML.metamodel.uml")) {
          return true;
        }
      } else {
        if (endType.eResource().getURI().toString().equals("pathmap://UML_METAMODELS/UML.metamodel.uml")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A navigable end is owned as an attribute by the element on the other side only when
   * associations are not set to own navigable ends and that element can own attributes, is not a
   * proxy and lies in the resource being loaded; otherwise the association owns it as a navigable
   * owned end. A non-navigable end is always an owned end of the association.
   */
  private void addEndToOwner(final Association association, final EObject otherEndType, final boolean navigable, final Property end,
      final boolean assocOwnesNavEnds) {
    if (navigable) {
      final AttributeOwner attributeOwner = otherEndType instanceof AttributeOwner ? ((AttributeOwner) otherEndType) : null;
      final boolean targetOwnsProps = !assocOwnesNavEnds && attributeOwner != null && !((InternalEObject) attributeOwner).eIsProxy()
          && otherEndType.eResource() == context.getEAResource();
      if (targetOwnsProps) {
        attributeOwner.getOwnedAttributes().add(end);
        // Being owned by a classifier does not make the property a member end, so it is added to
        // the association's member ends here.
        association.getMemberEnds().add(end);
      } else {
        association.getNavigableOwnedEnds().add(end);
      }
    } else {
      association.getOwnedEnds().add(end);
    }
  }

  /**
   * Columns are read by prefix: with rolePrefix Source the end reads SourceStyle, SourceIsOrdered,
   * SourceAccess, SourceRole, SourceCard and SourceRoleNote, while its aggregation comes from the
   * opposite role's DestIsAggregate. The property is created from endClass so it can also be an
   * ExtensionEnd.
   */
  private Property createAssocEnd(final Map<String, Object> row, final String rolePrefix, final String invRolePrefix, final EObject type,
      final Integer typeId, final EClass endClass) {
    final Integer isDerived = StringExtractor.extractAssocDerivedFlag(row.get(String.valueOf(rolePrefix) + "Style"));
    final Integer isDerivedUnion = StringExtractor.extractAssocUnionFlag(row.get(String.valueOf(rolePrefix) + "Style"));
    final Integer allowDuplicates = StringExtractor
        .extractAssocDuplicateFlag(row.get(String.valueOf(rolePrefix) + "Style"));
    final Integer isOrdered = (Integer) row.get(String.valueOf(rolePrefix) + "IsOrdered");
    final String scope = (String) row.get(String.valueOf(rolePrefix) + "Access");
    final Integer aggregationKind = (Integer) row.get(String.valueOf(invRolePrefix) + "IsAggregate");

    final Property property = (Property) EcoreUtil.create(endClass);
    property.setName((String) row.get(String.valueOf(rolePrefix) + "Role"));
    property.setIsOrdered(EAFactoryHelper.convertBooleanFlag(isOrdered));
    property.setIsDerived(EAFactoryHelper.convertBooleanFlag(isDerived));
    property.setIsDerivedUnion(EAFactoryHelper.convertBooleanFlag(isDerivedUnion));
    // A missing or zero duplicate flag means unique; for example a flag of 1 makes the end
    // non-unique.
    property.setIsUnique(allowDuplicates == null || allowDuplicates == 0);
    // A visibility that cannot be converted is reported and the property keeps its default;
    // aggregation below is handled the same way.
    try {
      property.setVisibility(EAFactoryHelper.convertVisibility(scope));
    } catch (final Exception e) {
      LoadErrorHandler.reportLoadIssue(e, property, UMLPackage.Literals.NAMED_ELEMENT__VISIBILITY, true,
          new StringBuilder().append("Could not read visibility: ").append(scope).toString(), context);
    }
    try {
      property.setAggregation(EAFactoryHelper.convertAggregationKind(aggregationKind));
    } catch (final Exception e) {
      LoadErrorHandler.reportLoadIssue(e, property, UMLPackage.Literals.PROPERTY__AGGREGATION, true,
          new StringBuilder().append("Could not read aggregation: ").append(aggregationKind).toString(), context);
    }
    EABounds.apply(context, property, (String) row.get(String.valueOf(rolePrefix) + "Card"));
    addComment(property, (String) row.get(String.valueOf(rolePrefix) + "RoleNote"), false);
    // A proxy of a type is still a Type and is set directly. A missing or non-type element becomes
    // a cross-reference resolved later, unless its ID is a hidden element, in which case the end
    // stays untyped.
    if (type instanceof Type) {
      property.setType((Type) type);
    } else if (!hiddenIds.isHiddenElement(typeId)) {
      addXref(new CrossReference(property, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, typeId));
    }
    return property;
  }

}
