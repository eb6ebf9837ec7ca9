/*
 * Builds UML parameters from rows of the t_operationparams table and attaches each one to the
 * behavioral feature registered in the context under the row's OperationID, with a copy for each
 * method of that feature. loadDataFromDatabase reads all parameter rows ordered by Pos, records
 * the GUIDs of parameters belonging to the requested operations and reports parameters of hidden
 * operations to the shared HiddenIDs. createModelFromData then turns the returned rows into
 * parameters one by one. Type links are not set directly but handed to addXref as CrossReference
 * entries.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.rows.IOperationparamsRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.HiddenIDs;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Extends and slightly modifies the abstract data loading template to load operation parameters
 * from the database.
 */
class EAParameterLoader extends AbstractEALoaderWithHash implements IOperationparamsRow {


    /**
     * Starts empty, so a load without setOperationIds still runs; only an explicit null makes
     * loading fail.
     */
    private List<Integer> operationIds = Collections.emptyList();
    /**
     * A new set is built only when the query runs, so an early return keeps whatever set an
     * earlier load left.
     */
    private Set<String> parameterGuids = Collections.emptySet();

    EAParameterLoader(EAFactoryContext context, List<CrossReference> crossReferences,
            HiddenIDs hiddenIds) {
        super(context, crossReferences, hiddenIds);
    }

    /**
     * @param operationIds IDs of operations to load parameters for.
     */
    void setOperationIds(List<Integer> operationIds) {
        this.operationIds = operationIds;
    }

    /**
     * @return The set of parameter GUIDs loaded in the last load.
     */
    Set<String> getParameterGuids() {
        return this.parameterGuids;
    }

    @Override
    protected List<Map<String, Object>> loadDataFromDatabase() {
        if (this.operationIds == null) {
            throw new IllegalStateException("Operation IDs must be set first");
        }

        // The query is skipped only when there is neither an operation to load nor a hidden
        // operation whose parameters must be marked.
        if (operationIds.isEmpty() && hiddenIds.getHiddenOperationIds().isEmpty()) {
            return Collections.emptyList();
        }

        // The query has no filter, so rows for unrelated operations are returned too;
        // createParameter drops those whose operation is not registered in the context.
        try {
            // retrieve all parameters instead of filtering by operation ID
            List<Map<String, Object>> data = context.db
                    .selectOrdered("t_operationparams", null, new String[] {"Pos"}, TABLE_COLUMNS);

            // remember GUIDs; parameters of hidden operations are recorded as hidden
            parameterGuids = new HashSet<>(data.size());
            // Copied into a HashSet so each membership test in the loop is a hash lookup rather
            // than a list scan.
            Set<Integer> loadedOperationIds = new HashSet<>(operationIds);
            for (Map<String, Object> row : data) {
                String guid = (String) row.get("ea_guid");
                Integer operationId = (Integer) row.get("OperationID");

                // The hidden check comes first, so a parameter of a hidden operation is recorded
                // only as hidden, even if its ID is also in operationIds. For example, if
                // operation 7 is both hidden and requested, its parameter GUIDs go to HiddenIDs
                // and not to parameterGuids.
                if (hiddenIds.isHiddenOperation(operationId)) {
                    hiddenIds.addHiddenParameter(guid, operationId);
                } else if (loadedOperationIds.contains(operationId)) {
                    parameterGuids.add(guid);
                }
            }

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            String msg =
                    "Loading parameter data from database aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
            // On failure an empty list is returned, so createModelFromData creates no parameters.
            return Collections.emptyList();
        }
    }

    @Override
    protected void createModelFromData(List<Map<String, Object>> data) {
        try {
            for (Map<String, Object> row : data) {
                // Each row has its own try, so a failing row is reported and the loop goes on with
                // the next row.
                try {
                    createParameter(row);
                } catch (Exception e) {
                    String msg = "Failed to create parameter with guid " + row.get("ea_guid");
                    LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Creating parameters aborted due to an unexpected exception!";
            LoadErrorHandler.reportLoadIssue(e, true, msg, this.context);
        }
    }

    private void createParameter(Map<String, Object> row) {
        Integer opId = (Integer) row.get("OperationID");
        EObject op = this.context.getOperationForId(opId);
        // Rows for operations that were never registered, such as those for unrequested
        // operations, are skipped without a report.
        if (op == null) {
            return;
        }

        // Any other registered object is cast to BehavioralFeature further down.
        if (op instanceof OpaqueBehavior) {
            // state actions loaded as opaque behaviors get no parameters
            return;
        }

        // create and add basic parameter
        Parameter it = UMLFactory.eINSTANCE.createParameter();

        // configure properties
        addComment(it, (String) row.get("Notes"), false);
        it.setDirection(EAFactoryHelper.convertParameterDirection((String) row.get("Kind")));
        setAndValidateName(it, (String) row.get("Name"));

        // The map key contains literal double quotes around the column name. A missing key yields
        // null, which leaves the default unset.
        String defaultValue = (String) row.get("\"Default\"");
        if (defaultValue != null) {
            it.setDefault(defaultValue);
        }

        // add xref
        CrossReference paramTypeXRef = createTypeXRef(it, op, row);
        if (paramTypeXRef != null) {
            addXref(paramTypeXRef);
        }

        // add new parameter to the operation and its methods
        ((BehavioralFeature) op).getOwnedParameters().add(it);
        // This runs after the parameter is fully configured, so each copy carries its name,
        // direction, default and comment.
        createMatchingBehaviorParameter((BehavioralFeature) op, it, paramTypeXRef);

        String guid = (String) row.get("ea_guid");
        this.context.addGuidElement(it, guid);
    }

    private CrossReference createTypeXRef(Parameter it, EObject op, Map<String, Object> row) {
        String classifier = (String) row.get("Classifier");
        String type = (String) row.get("Type");
        // A type reference is made when the classifier is non-empty and not "0", or when type text
        // is present. For example, classifier "0" with type "int" still yields a reference with id
        // "0" and target name "int".
        if ((!EAFactoryHelper.nullOrEmpty(classifier)
                && !"0".equals(classifier)) || !EAFactoryHelper.nullOrEmpty(type)) {
            // add xref
            String language = AbstractEAElementAdapter.adapt(((Element) op).getOwner()).getEALang();
            return new CrossReference(it, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT,
                    classifier,
                    type,
                    language);
        }
        return null;
    }

    /**
     * Parameters are stored once per operation, whereas in UML each method owns its own
     * parameters. Hence, a copy of each new parameter is added to all methods of the operation.
     */
    private void createMatchingBehaviorParameter(BehavioralFeature op, Parameter it,
            CrossReference paramTypeXRef) {
        for (Behavior behavior : op.getMethods()) {
            // The copy is made before any type is set on the original, so each copy gets its own
            // cross reference with the same id, name and language.
            Parameter parameterCopy = (Parameter) EcoreUtil.copy(it);
            behavior.getOwnedParameters().add(parameterCopy);
            if (paramTypeXRef != null) {
                addXref(new CrossReference(parameterCopy, UMLPackage.Literals.TYPED_ELEMENT__TYPE,
                        EAObjectType.ELEMENT,
                        paramTypeXRef.id,
                        paramTypeXRef.targetName, paramTypeXRef.eaLanguage));
            }
        }
    }
}
