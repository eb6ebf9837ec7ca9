package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedOpaqueBehaviorAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.CallOperationAction;
import org.eclipse.uml2.uml.InputPin;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.OperationOwner;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Reception;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Extends and slightly modifies the abstract data loading template to load operations and operation
 * bodies from the database. One must call {@link #setElementIds(List)} before loading.
 */
class EAOperationLoader extends AbstractEALoaderWithHash implements IOperationRow {

    /**
     * Stays null until setElementIds is called; loading before that throws IllegalStateException.
     */
    private List<Integer> elementIds;
    /**
     * Empty until the first successful load, so the getters never return null.
     */
    private List<Integer> operationIds = Collections.emptyList();
    private List<String> operationGuids = Collections.emptyList();

    EAOperationLoader(EAFactoryContext context, List<CrossReference> crossReferences,
            HiddenIDs hiddenIds) {
        super(context, crossReferences, hiddenIds);
    }

    /**
     * @param elementIds The IDs of the elements whose operations are loaded.
     */
    void setElementIds(List<Integer> elementIds) {
        this.elementIds = elementIds;
    }

    /**
     * @return The list of operation IDs in order of original selection.
     */
    List<Integer> getOperationIds() {
        return this.operationIds;
    }

    /**
     * @return The list of operation GUIDs in order of original selection.
     */
    List<String> getOperationGuids() {
        return this.operationGuids;
    }

    @Override
    protected List<Map<String, Object>> loadDataFromDatabase() {
        if (this.elementIds == null) {
            throw new IllegalStateException("Element IDs must be set first");
        }

        try {
            List<Map<String, Object>> data = loadOperationData();
            List<Map<String, Object>> hiddenData = loadHiddenOperationData();

            // Both lists are rebuilt on each load and run parallel to the returned rows, in Pos
            // order: index i of the IDs and index i of the GUIDs describe the same row.
            this.operationIds = new ArrayList<>(data.size());
            this.operationGuids = new ArrayList<>(data.size());

            for (Map<String, Object> row : data) {
                Integer id = (Integer) row.get("OperationID");
                String guid = (String) row.get("ea_guid");
                this.operationIds.add(id);
                this.operationGuids.add(guid);
            }

            // Operations of hidden elements are only recorded in hiddenIds and are not returned,
            // so no model elements are created for them.
            for (Map<String, Object> row : hiddenData) {
                Integer id = (Integer) row.get("OperationID");
                Integer elementId = (Integer) row.get("Object_ID");
                String guid = (String) row.get("ea_guid");
                this.hiddenIds.addHiddenOperationId(id, guid, elementId);
            }

            return data;
        } catch (Exception e) {
            // On any failure the loader yields no rows, so no operation is created for the whole
            // batch.
            e.printStackTrace();
            String msg =
                    "Loading operation data from database aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
            return Collections.emptyList();
        }
    }

    private List<Map<String, Object>> loadOperationData() throws SQLException {
        // An empty ID list would give an empty IN () clause, so it returns early with no rows.
        if (this.elementIds.isEmpty()) {
            return Collections.emptyList();
        }

        IDatabaseAccess.Where where = new IDatabaseAccess.Where("Object_ID IN (%s)", this.elementIds, ",");
        try {
            return this.context.db.selectOrdered("t_operation", where.toString(), new String[] {"Pos"},
                    TABLE_COLUMNS);
        } catch (SQLException e) {
            // some DBMS do not support this many comparison operations at once (too complex query),
            // hence we still load all and do the ordering ourselves
            if (this.context.db.isSqlExceptionTooComplexQuery(e)) {
                List<Map<String, Object>> rows = this.context.db.select("t_operation", where,
                        TABLE_COLUMNS);
                // Fallback ordering: a null Pos counts as 0, so positions null, 2, 0 sort as null,
                // 0, 2. List.sort is stable, so rows with equal Pos keep the database order.
                if (rows.size() > 1) {
                    rows.sort((row1, row2) -> {
                        Integer pos1 = (Integer) row1.get("Pos");
                        Integer pos2 = (Integer) row2.get("Pos");
                        return (pos1 == null ? Integer.valueOf(0) : pos1)
                                .compareTo(pos2 == null ? Integer.valueOf(0) : pos2);
                    });
                }
                return rows;
            }
            // else pass on
            throw e;
        }
    }

    private List<Map<String, Object>> loadHiddenOperationData() throws SQLException {
        Set<Integer> hiddenElementIds = this.hiddenIds.getHiddenElementIds();
        // Skips the query when nothing is hidden, which avoids an empty IN () clause.
        if (hiddenElementIds.isEmpty()) {
            return Collections.emptyList();
        }

        IDatabaseAccess.Where where = new IDatabaseAccess.Where("Object_ID IN (%s)", hiddenElementIds, ",");
        return this.context.db.select("t_operation", where,
                new String[] {"OperationID", "Object_ID", "ea_guid"});
    }

    @Override
    protected void createModelFromData(List<Map<String, Object>> data) {
        try {
            // The inner catch reports a failing row and goes on with the next one. The outer catch
            // covers failures outside a single row.
            for (Map<String, Object> row : data) {
                try {
                    createOperation(row);
                } catch (Exception e) {
                    String msg = "Failed to create operation with ID " + row.get("OperationID");
                    LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Creating operations aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
        }
    }

    private void createOperation(Map<String, Object> row) {
        Integer parentId = (Integer) row.get("Object_ID");
        EObject parent = this.context.getElementForId(parentId);
        // Rows whose owner was not loaded are skipped without a report.
        if (parent == null) {
            return;
        }

        String stereotype = (String) row.get("Stereotype");
        // Only a Class or Interface turns a "signal" row into a Reception. Any other operation
        // owner gets an ordinary Operation, whatever the stereotype.
        if (((parent instanceof org.eclipse.uml2.uml.Class)
                || (parent instanceof Interface))
                && "signal".equals(stereotype)) {

            Reception it = createReception((NamedElement) parent, row);
            if (parent instanceof Interface) {
                ((Interface) parent).getOwnedReceptions().add(it);
            } else if (parent instanceof org.eclipse.uml2.uml.Class) {
                ((org.eclipse.uml2.uml.Class) parent).getOwnedReceptions().add(it);
            }

        } else if (parent instanceof OperationOwner) {
            Operation it = createOperation((NamedElement) parent, row);
            ((OperationOwner) parent).getOwnedOperations().add(it);
        } else if (parent instanceof State) {
            configureStateAction((State) parent, row);
        } else {
            String msg = "Operation '" + row.get("Name")
            + "' cannot be added because owner does not own operations in UML: "
            + UMLUtil.getQualifiedText(parent);
            LoadErrorHandler.reportLoadIssue(null, parent,
                    UMLPackage.Literals.ELEMENT__OWNED_ELEMENT, false, msg, this.context);
        }
    }

    private Reception createReception(NamedElement parent, Map<String, Object> row) {
        Reception it = UMLFactory.eINSTANCE.createReception();
        configureBehavioralFeature(it, parent, row, null);

        String classifier = (String) row.get("Classifier");
        // Null, empty or "0" means no signal is referenced.
        if (classifier == null || classifier.isEmpty() || "0".equals(classifier)) {
            // no extra information in this case
        } else {
            addXref(new CrossReference(it, UMLPackage.Literals.RECEPTION__SIGNAL, EAObjectType.ELEMENT,
                    classifier));
        }

        return it;
    }

    private Operation createOperation(NamedElement parent, Map<String, Object> row) {
        Operation it = UMLFactory.eINSTANCE.createOperation();
        it.setIsQuery(EAFactoryHelper.convertBooleanFlag(row.get("IsQuery")));

        // create and add basic return parameter
        Parameter param = createEmptyReturnParameter(it.getOwnedParameters());

        // create reference to return type parameter
        CrossReference returnTypeXref = createReturnTypeXref(parent, row, param);
        // The xref is computed before configureBehavioralFeature because the methods created there
        // copy its id, name and language onto their own return parameters.
        if (returnTypeXref != null) {
            addXref(returnTypeXref);
        }

        // continue with completing the behavioral feature base
        configureBehavioralFeature(it, parent, row, returnTypeXref);
        // attach the adapter to the return parameter
        this.adapt(param);

        return it;
    }

    private Parameter createEmptyReturnParameter(List<Parameter> ownedParameters) {
        Parameter param = UMLFactory.eINSTANCE.createParameter();
        param.setDirection(ParameterDirectionKind.RETURN_LITERAL);
        ownedParameters.add(param);
        return param;
    }

    private CrossReference createReturnTypeXref(NamedElement parent, Map<String, Object> row,
            Parameter param) {
        String classifier = (String) row.get("Classifier");
        String type = (String) row.get("Type");
        // The parent's EA language is stored with the xref for resolving the type name.
        String eaLang = ((AbstractEAElementAdapter) this.adapt(parent)).getEALang();

        // Stays 0 when Classifier is missing, "0" or not numeric, e.g. "abc".
        int classifierId = 0;
        if (classifier == null || classifier.isEmpty() || "0".equals(classifier)) {
            // fallback
        } else {
            try {
                classifierId = Integer.parseInt(classifier);
            } catch (NumberFormatException e) {
                // stick to fallback
            }
        }

        // A type name alone is enough. The xref then carries id 0 together with the name.
        if ((type != null && !type.isEmpty()) || IDs.isValidId(classifierId)) {
            return new CrossReference(param, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT,
                    Integer.valueOf(classifierId), type, eaLang);
        }
        return null;
    }

    private void configureStateAction(State state, Map<String, Object> row) {
        EReference feature;

        String kind = (String) row.get("Type");
        // Kinds are matched case-insensitively, so "Entry" and "ENTRY" both map to the entry
        // behavior.
        if ("entry".equalsIgnoreCase(kind)) {
            feature = UMLPackage.Literals.STATE__ENTRY;
        } else if ("exit".equalsIgnoreCase(kind)) {
            feature = UMLPackage.Literals.STATE__EXIT;
        } else if ("do".equalsIgnoreCase(kind)) {
            feature = UMLPackage.Literals.STATE__DO_ACTIVITY;
        } else {
            String msg = "Operation '" + row.get("Name")
            + "' cannot be loaded as state action because of its unexpected type '" + kind + "': "
            + UMLUtil.getQualifiedText(state);
            LoadErrorHandler.reportLoadIssue(null, state,
                    UMLPackage.Literals.ELEMENT__OWNED_ELEMENT, false, msg, this.context);
            return;
        }

        // create and embed the relevant kind of behavior
        Behavior behavior =
                createStateAction((String) row.get("Behaviour"), state, feature, (String) row.get("Name"));
        // Null means an unsupported element was referenced (already reported), or there was no
        // text and no name. The state is then left unchanged.
        if (behavior == null) {
            return;
        }
        // The feature is single-valued, so a second row of the same kind replaces the earlier
        // behavior.
        state.eSet(feature, behavior);

        // configure common behavior properties
        addComment(behavior, (String) row.get("Notes"), true);
        Integer id = (Integer) row.get("OperationID");
        String guid = (String) row.get("ea_guid");
        // Registered as an operation so parameter rows can find it. The parameter loader skips
        // OpaqueBehavior results.
        this.context.addOperation(behavior, id, guid);
    }

    private Behavior createStateAction(String text, State state, EReference feature,
            String effectName) {
        // try to resolve the action to an existing element
        EObject behavior = (text == null || text.length() <= 20) ? null
                : this.context.getElementForGuid(text);

        // maybe the action already matches exactly a known element?
        if ((behavior instanceof Activity)
                || (behavior instanceof Interaction)
                || (behavior instanceof StateMachine)) {
            // add a delegating behavior to keep separation of elements
            return createDelegatingBehavior((Behavior) behavior, null);
        } else if (behavior instanceof Operation) {
            // create a call to the operation
            return createCallOperationEffect((Operation) behavior, null);
        } else if (behavior == null) {
            // literally define the state action by the given effect text
            return createOpaqueEffect(text, effectName);
        } else {
            // found something that does not fit
            String msg = "State refers to unsupported effect: " + "<" + behavior.eClass() + "> "
                    + UMLUtil.getQualifiedText(behavior);
            LoadErrorHandler.reportLoadIssue(null, state, feature, false, msg, this.context);
            return null;
        }
    }

    /**
     * Creates a behavior of the same kind that wraps the given behavior by generalization. Note
     * that the new behavior is not added to the UML model yet.
     *
     * @param behavior the behavior to be wrapped
     * @param name optional name of the wrapping behavior, may be {@code null}
     * @return the created wrapping behavior.
     */
    public static Behavior createDelegatingBehavior(Behavior behavior, String name) {
        // Creates the same EClass as the wrapped behavior. The result has no container, so the
        // caller must add it to the model.
        Behavior it = (Behavior) UMLFactory.eINSTANCE.create(behavior.eClass());
        // A null or empty name falls back to the wrapped behavior's name.
        it.setName(EAFactoryHelper.nullOrEmpty(name) ? behavior.getName() : name);

        // create a generalization to the existing behavior
        it.createGeneralization(behavior);

        return it;
    }

    /**
     * Creates and returns an activity representing the {@code operation} call.
     */
    public static Activity createCallOperationEffect(Operation operation, String name) {
        Activity activity = UMLFactory.eINSTANCE.createActivity();
        activity
        .setName(
                EAFactoryHelper.nullOrEmpty(name) ? "OperationCall_" + operation.getName() : name);

        // The action is created inside the activity and named after the operation.
        CallOperationAction action =
                (CallOperationAction) activity.createOwnedNode(operation.getName(),
                        UMLPackage.Literals.CALL_OPERATION_ACTION);
        action.setOperation(operation);

        // The target pin is created without a type or an incoming value.
        InputPin inputPin = UMLFactory.eINSTANCE.createInputPin();
        action.setTarget(inputPin);

        return activity;
    }

    /**
     * Creates an opaque state action for an {@code effect} string. Its {@code body} will be this
     * {@code effect}, and its name will be derived from it as a valid Java identifier.
     *
     * @param effect the effect, either a name or a multi-line body
     * @param name to use in case that {@code effect} is empty or {@code null}, or no name can be
     *        derived from it
     * @return The opaque effect or {@code null}, if {@code effect} is empty or {@code null} and
     *         {@code name} is {@code null}.
     */
    public static OpaqueBehavior createOpaqueEffect(String effect, String name) {
        OpaqueBehavior behavior = UMLFactory.eINSTANCE.createOpaqueBehavior();
        if (effect == null || effect.isEmpty()) {
            // Empty effect text with a null name yields null, which callers must handle.
            if (name == null) {
                return null;
            }
            behavior.setName(name);
        } else {
            behavior.getBodies().add(effect);

            String effectTrimmed = effect.trim();
            // Only the first line of the trimmed text names the behavior. For example, "
            // doIt();\n x = 1;" is named from "doIt();", while the body keeps the full untrimmed
            // text.
            int firstLinebreakIndex = effectTrimmed.indexOf("\n");
            String effectName = firstLinebreakIndex > 0
                    ? effectTrimmed.substring(0, firstLinebreakIndex).trim()
                            : effectTrimmed;
                    effectName = UMLUtil.getValidJavaIdentifier(effectName);
                    // If no identifier can be derived, the given name is used, which may be null.
                    behavior.setName(effectName.isEmpty() ? name : effectName);
        }
        return behavior;
    }

    private void configureBehavioralFeature(BehavioralFeature it, NamedElement parent,
            Map<String, Object> row, CrossReference returnTypeXref) {
        // configure basic properties
        initNamedElement(it, (String) row.get("Name"), (String) row.get("Scope"),
                (String) row.get("Notes"), true);

        // abstract and leaf
        it.setIsAbstract(EAFactoryHelper.convertBooleanFlag(row.get("Abstract")));
        it.setIsLeaf(EAFactoryHelper.convertBooleanFlag(row.get("IsLeaf")));

        // static
        it.setIsStatic(EAFactoryHelper.convertBooleanFlag(row.get("IsStatic")));

        // concurrency
        it.setConcurrency(EAFactoryHelper.convertConcurrency((String) row.get("Concurrency")));

        // collect for later reference
        Integer id = (Integer) row.get("OperationID");
        String guid = (String) row.get("ea_guid");
        // Registered before any methods are created, so parameter rows can later be attached by
        // operation ID.
        this.context.addOperation(it, id, guid);

        // import behavior definition
        String behaviorTextOrGuid = (String) row.get("Behaviour");
        if (!EAFactoryHelper.nullOrEmpty(behaviorTextOrGuid)) {
            // A GUID in Behaviour refers to an existing method, unless that method is hidden. Any
            // other text becomes an opaque behavior. Both Behaviour and Code may be set, which
            // gives two methods.
            if (EAResource.PATTERN_GUID.matcher(behaviorTextOrGuid).matches()) {
                if (!this.hiddenIds.isHiddenGuid(behaviorTextOrGuid)) {
                    addXref(new CrossReference(it, UMLPackage.Literals.BEHAVIORAL_FEATURE__METHOD,
                            behaviorTextOrGuid));
                }
            } else {
                createOpaqueBehavior(it, "Behaviour", behaviorTextOrGuid, parent, returnTypeXref);
            }
        }

        // import code definition
        String initialCode = (String) row.get("Code");
        if (!EAFactoryHelper.nullOrEmpty(initialCode)) {
            createOpaqueBehavior(it, "Code", initialCode, parent, returnTypeXref);
        }
    }

    /**
     * Creates an opaque behavior containing textual {@code behaviorText} information.
     *
     * @param behavioralFeature Annotated as a {@code method} to {@code behavioralFeature}.
     * @param name The language name of the body.
     * @param behaviorText The opaque behavior.
     * @param behavioralFeatureParent owner of the {@code behavioralFeature}.
     */
    private void createOpaqueBehavior(BehavioralFeature behavioralFeature, String name,
            String behaviorText, NamedElement behavioralFeatureParent, CrossReference returnTypeXref) {
        OpaqueBehavior opaqueBehavior = UMLFactory.eINSTANCE.createOpaqueBehavior();
        // For example, operation "start" with language "Code" gives "start_Code".
        opaqueBehavior.setName(behavioralFeature.getName() + "_" + name);
        opaqueBehavior.getBodies().add(behaviorText);
        opaqueBehavior.getLanguages().add(name);
        behavioralFeature.getMethods().add(opaqueBehavior);

        // Initialize adapter with EA specific properties **before** references and assignments
        ((EAExtendedOpaqueBehaviorAdapter) this.adapt(opaqueBehavior))
        .setBehavioralFeature(behavioralFeature);

        // Receptions get no return parameter, because only operations have one.
        if (behavioralFeature instanceof Operation) {
            // always parallel structure to the operation
            // create and add basic return parameter
            Parameter param = createEmptyReturnParameter(opaqueBehavior.getOwnedParameters());

            // create reference to return type parameter
            if (returnTypeXref != null) {
                // Each xref targets one object, so the method's return parameter gets its own xref
                // with the same id, name and language.
                addXref(new CrossReference(param, UMLPackage.Literals.TYPED_ELEMENT__TYPE,
                        EAObjectType.ELEMENT, returnTypeXref.id, returnTypeXref.targetName,
                        returnTypeXref.eaLanguage));
            }
        }

        // Owner choice: a BehavioredClassifier owns the behavior directly, an Interface nests it
        // as a classifier, and anything else puts it in the nearest package.
        if (behavioralFeatureParent instanceof BehavioredClassifier) {
            ((BehavioredClassifier) behavioralFeatureParent).getOwnedBehaviors().add(opaqueBehavior);
        } else if (behavioralFeatureParent instanceof Interface) {
            ((Interface) behavioralFeatureParent).getNestedClassifiers().add(opaqueBehavior);
        } else {
            behavioralFeatureParent.getNearestPackage().getPackagedElements().add(opaqueBehavior);
        }
    }
}
