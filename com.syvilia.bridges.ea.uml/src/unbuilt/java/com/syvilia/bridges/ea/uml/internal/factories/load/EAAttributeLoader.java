/*
 * Reads attribute rows from t_attribute for a chosen set of owning element IDs and turns them into
 * UML properties or enumeration literals. setElementIds must be called before
 * loadDataFromDatabase, which otherwise throws. That method returns the visible rows, records
 * their IDs and GUIDs for the getters, and registers attributes of hidden elements with hiddenIds
 * instead of returning them. createModelFromData builds one object per given row, attaches it to
 * its parent found in the context, and registers it there. Each property's type is left to a
 * queued cross-reference.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IAttributeRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AttributeOwner;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

class EAAttributeLoader extends AbstractEALoaderWithHash implements IAttributeRow {

    /**
     * Stays null until setElementIds is called; loadDataFromDatabase throws IllegalStateException
     * while it is null. An empty list makes the load return no rows without querying.
     */
    private List<Integer> elementIds;
    /**
     * Replaced on each load. Entry i here and entry i of attributeGuids describe row i of the
     * returned data; rows of hidden elements never appear here.
     */
    private List<Integer> attributeIds = Collections.emptyList();
    private List<String> attributeGuids = Collections.emptyList();
    /**
     * Properties given a type cross-reference, except those typed only by the name "void".
     */
    private final Set<Property> typedAttributes = new HashSet<>();

    EAAttributeLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
        super(context, crossReferences, hiddenIds);
    }

    /**
     * The list is kept by reference and is read both to build the IN clause and to filter rows in
     * the fallback path.
     */
    void setElementIds(List<Integer> elementIds) {
        this.elementIds = elementIds;
    }

    List<Integer> getAttributeIds() {
        return attributeIds;
    }

    List<String> getAttributeGuids() {
        return attributeGuids;
    }

    @Override
    protected List<Map<String, Object>> loadDataFromDatabase() {
        if (elementIds == null) {
            throw new IllegalStateException("Element IDs must be set first");
        }
        try {
            List<Map<String, Object>> data = loadAttributeData();
            List<Map<String, Object>> hiddenData = loadHiddenAttributeData();
            // Fresh lists are created only after both queries succeed; if a query fails, the
            // getters keep returning the lists from the previous load.
            attributeIds = new ArrayList<>(data.size());
            attributeGuids = new ArrayList<>(data.size());
            for (Map<String, Object> row : data) {
                Integer id = (Integer) row.get("ID");
                String guid = (String) row.get("ea_guid");
                attributeIds.add(id);
                attributeGuids.add(guid);
            }
            // Attributes of hidden elements are not built into the model; only their ID, GUID and
            // owner ID are recorded.
            for (Map<String, Object> row : hiddenData) {
                Integer id = (Integer) row.get("ID");
                Integer elementId = (Integer) row.get("Object_ID");
                String guid = (String) row.get("ea_guid");
                hiddenIds.addHiddenAttribute(id, guid, elementId);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Loading attribute data from database aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
        }
        return Collections.emptyList();
    }

    private List<Map<String, Object>> loadAttributeData() throws SQLException {
        // Skips the query so that no empty "IN ()" clause is sent.
        if (elementIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // For element IDs 3, 7 and 12, the IDs are joined by commas, giving "Object_ID IN
            // (3,7,12)".
            String where = new StringBuilder("Object_ID")
                    .append(" IN (")
                    .append(JoinStr.join(",", elementIds))
                    .append(")")
                    .toString();
            List<Map<String, Object>> rows = //
                    context.db.selectOrdered( //
                            "t_attribute", where, new String[]{"Pos"}, TABLE_COLUMNS);
            return rows;
        } catch (SQLException e) {
            // If the database rejects the filtered query as too complex, the whole table is read
            // and filtered in memory. removeIf keeps the Pos order, so the result matches the
            // filtered query.
            if (context.db.isSqlExceptionTooComplexQuery(e)) {
                List<Map<String, Object>> rows = //
                        context.db.selectOrdered( //
                                "t_attribute", null, new String[]{"Pos"}, TABLE_COLUMNS);
                rows.removeIf(row -> !elementIds.contains(row.get("Object_ID")));
                return rows;
            }
            // Other SQL errors propagate to the catch in loadDataFromDatabase.
            throw e;
        }
    }

    private List<Map<String, Object>> loadHiddenAttributeData() throws SQLException {
        // Only ID, owner and GUID are fetched, because hidden attributes are only recorded and
        // never built.
        Set<Integer> hiddenElementIds = hiddenIds.getHiddenElementIds();
        if (hiddenElementIds.isEmpty()) {
            return Collections.emptyList();
        }
        IDatabaseAccess.Where where = //
                new IDatabaseAccess.Where( //
                        "Object_ID IN (%s)", hiddenElementIds, ",");
        return context.db.select( //
                "t_attribute", where, new String[]{"ID", "Object_ID", "ea_guid"});
    }

    @Override
    protected void createModelFromData(List<Map<String, Object>> data) {
        try {
            // The inner catch reports a failing row and continues with the next one, so one bad
            // row does not stop the rest.
            for (Map<String, Object> row : data) {
                try {
                    createAttribute(row);
                } catch (Exception e) {
                    String msg = new StringBuilder("Failed to create attribute with ID ") //
                            .append(row.get("ID")) //
                            .toString();
                    LoadErrorHandler.reportLoadIssue(e, true, msg, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Creating attributes aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, context);
        }
    }

    private void createAttribute(Map<String, Object> row) {
        Integer id = (Integer) row.get("ID");
        Integer parentId = (Integer) row.get("Object_ID");

        // Rows whose owner is not registered in the context are skipped silently and never
        // registered.
        EObject parent = context.getElementForId(parentId);
        if (parent == null) {
            return;
        }

        String style = (String) row.get("StyleEx");
        // A row becomes a literal only when StyleEx carries this flag and the parent is an
        // Enumeration; a flagged row under any other attribute owner becomes a property.
        boolean isLiteral = style != null && style.contains("IsLiteral=1;");
        // This test must come before the AttributeOwner test. An Enumeration is also an
        // AttributeOwner (see the cast below), so literal rows would otherwise become properties.
        if (parent instanceof Enumeration) {
            if (isLiteral) {
                EnumerationLiteral literal = createEnumerationLiteral(row);
                ((Enumeration) parent).getOwnedLiterals().add(literal);
            } else {
                Property attribute = createProperty((NamedElement) parent, row);
                ((AttributeOwner) parent).getOwnedAttributes().add(attribute);
            }
        } else if (parent instanceof AttributeOwner) {
            Property attribute = createProperty((NamedElement) parent, row);
            ((AttributeOwner) parent).getOwnedAttributes().add(attribute);
        } else {
            // Any other parent drops the row unregistered. A message is printed only in debug
            // mode, and only for parents that isAttributeToIgnore does not accept.
            if (!isAttributeToIgnore(row, parent)) {
                if (EABridgeActivator.DEBUG_MODE) {
                    System.err.println(new StringBuilder("EAAttributeLoader.createAttribute() unhandled attribute (id=") //
                            .append(id) //
                            .append(") parent: ") //
                            .append(parent) //
                            .toString());
                }
            }
        }
    }

    /**
     * Returns true only when the parent is an ElementImport.
     */
    private boolean isAttributeToIgnore(Map<String, Object> row, EObject parent) {
        // attributes owned by element imports are skipped without a debug message
        if (parent instanceof ElementImport) {
            return true;
        }
        return false;
    }

    private EnumerationLiteral createEnumerationLiteral(Map<String, Object> row) {
        EnumerationLiteral literal //
                = initNamedElement( //
                        UMLFactory.eINSTANCE.createEnumerationLiteral(), //
                        (String) row.get("Name"), //
                        (String) row.get("Scope"), //
                        (String) row.get("Notes"));

        // The map key contains literal double quotes, so the lookup must use exactly this quoted
        // form.
        String defaultValue = (String) row.get("\"Default\"");
        // A null or empty default leaves the literal without a specification; otherwise the raw
        // text becomes a LiteralString value.
        if (defaultValue != null && !defaultValue.isEmpty()) {
            LiteralString value = UMLFactory.eINSTANCE.createLiteralString();
            value.setValue(defaultValue);
            literal.setSpecification(value);
        }

        Integer id = (Integer) row.get("ID");
        String guid = (String) row.get("ea_guid");
        // Literals are registered in the same attribute registry as properties, under their row ID
        // and GUID.
        context.addAttribute(literal, id, guid);
        return literal;
    }

    private Property createProperty(NamedElement parent, Map<String, Object> row) {
        Property attribute //
                = initNamedElement( //
                        UMLFactory.eINSTANCE.createProperty(), //
                        (String) row.get("Name"), //
                        (String) row.get("Scope"), //
                        (String) row.get("Notes"));

        attribute.setIsStatic(EAFactoryHelper.convertBooleanFlag(row.get("IsStatic")));
        attribute.setIsReadOnly(EAFactoryHelper.convertBooleanFlag(row.get("Const")));
        attribute.setIsOrdered(EAFactoryHelper.convertBooleanFlag(row.get("IsOrdered")));
        attribute.setIsDerived(EAFactoryHelper.convertBooleanFlag(row.get("Derived")));

        Integer allowDuplicates = (Integer) row.get("AllowDuplicates");
        // Uniqueness is the inverse of AllowDuplicates: null or 0 gives isUnique true, and 1 gives
        // false.
        attribute.setIsUnique(!(allowDuplicates != null && allowDuplicates.intValue() != 0));

        attribute.setAggregation(EAFactoryHelper.convertAggregationKind(row.get("Containment")));

        String defaultValue = (String) row.get("\"Default\"");
        if (defaultValue != null && !defaultValue.isEmpty()) {
            attribute.setDefault(defaultValue);
        }

        // The raw column values are passed unconverted; EABounds.apply receives them as they are.
        EABounds.apply( //
                context, //
                attribute, //
                row.get("LowerBound"), //
                row.get("UpperBound") //
        );

        String type = (String) row.get("Type");
        String classifier = (String) row.get("Classifier");
        // The owner's language, read from its adapter, travels with each type cross-reference. If
        // adapt returns another adapter type, the cast throws, and the per-row catch reports it.
        String eaLang = ((AbstractEAElementAdapter) adapt(parent)).getEALang();
        // Classifier is used as an element ID only when it is an optionally signed integer other
        // than "0". For example, "42" queues a reference to element 42, while "0", "" or "Foo"
        // fall back to the Type name.
        if (!EAFactoryHelper.nullOrEmpty(classifier) && !String.valueOf(0).equals(classifier)
                && classifier.matches("\\-?\\d+")) {
            // set from classifier
            Integer id = Integer.valueOf(classifier);
            addXref( //
                    new CrossReference( //
                            attribute, //
                            UMLPackage.Literals.TYPED_ELEMENT__TYPE, //
                            type, //
                            EAObjectType.ELEMENT, //
                            id, //
                            type, //
                            eaLang) //
            );
            // Recorded even when Type says "void", because only the name-based branch checks for
            // it.
            typedAttributes.add(attribute);
        } else {
            // set from type
            if (!EAFactoryHelper.nullOrEmpty(type)) {
                // This reference is by name only, with no element ID. When Type is also empty,
                // nothing is queued and the property stays untyped.
                addXref( //
                        new CrossReference( //
                                attribute, //
                                UMLPackage.Literals.TYPED_ELEMENT__TYPE, //
                                null, //
                                type, //
                                eaLang) //
                );
                // A "void" type still gets a cross-reference but is not recorded as typed.
                if (!"void".equals(type)) {
                    typedAttributes.add(attribute);
                }
            }
        }

        Integer id = (Integer) row.get("ID");
        String guid = (String) row.get("ea_guid");
        // Registration comes last, so a row that fails earlier in this method leaves no attribute
        // in the context.
        context.addAttribute(attribute, id, guid);
        return attribute;
    }

}
