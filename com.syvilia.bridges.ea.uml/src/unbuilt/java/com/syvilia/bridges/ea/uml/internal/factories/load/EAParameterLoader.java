/*
 * Loads operation parameters from t_operationparams and adds them to operations already registered
 * in the context, giving each method behavior of that operation its own copy. setOperationIds must
 * be called before loading. loadDataFromDatabase reads all rows ordered by Pos, records parameters
 * of hidden operations in hiddenIds, and collects the GUIDs of the rest for getParameterGuids.
 * createModelFromData builds one Parameter per row, queues cross references for its type, and
 * registers its GUID.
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

class EAParameterLoader extends AbstractEALoaderWithHash implements IOperationparamsRow {

	/**
	 * With this empty default the load returns nothing unless hidden operations exist. Setting
	 * null explicitly makes the load throw.
	 */
	private List<Integer> operationIds = Collections.emptyList();
	/**
	 * Replaced with a new set on each successful read, and left as the empty set when the load
	 * returns early or fails.
	 */
	private Set<String> parameterGuids = Collections.emptySet();
	
	EAParameterLoader(EAFactoryContext context, List<CrossReference> crossReferences, HiddenIDs hiddenIds) {
		super(context, crossReferences, hiddenIds);
	}
	
	/**
	 * Must be called previously with all operations of the current model.
	 */
	void setOperationIds(List<Integer> operationIds) {
		this.operationIds = operationIds;
	}
	
	/**
	 * Returns guids of all loaded, non-hidden parameters after the load has been performed. 
	 */
	Set<String> getParameterGuids() {
		return parameterGuids;
	}

	@Override
	protected List<Map<String, Object>> loadDataFromDatabase() {
		if (operationIds == null) {
			throw new IllegalStateException("Operation IDs must be set first");
		}
		// With no operations and no hidden operations, no row can matter, so the query is skipped.
		if (operationIds.isEmpty() && hiddenIds.getHiddenOperationIds().isEmpty()) {
			return Collections.emptyList(); // optimization
		}
		try {
			// The whole table is read rather than filtered by operationIds. Rows of hidden
			// operations are recorded below but stay in the returned list.
			List<Map<String, Object>> data = context.db.selectOrdered("t_operationparams", null, new String[] {"Pos"}, TABLE_COLUMNS);
			parameterGuids = new HashSet<String>(data.size());
			for (Map<String, Object> row : data) {
				String guid = (String)row.get("ea_guid");
				Integer operationId = (Integer)row.get("OperationID");
				if (hiddenIds.isHiddenOperation(operationId)) {
					hiddenIds.addHiddenParameter(guid, operationId);
				} else {
					parameterGuids.add(guid);
				}
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Loading parameter data from database aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
			return Collections.emptyList();
		}
	}

	@Override
	protected void createModelFromData(List<Map<String, Object>> data) {
		try {
			for (Map<String, Object> row : data) {
				try {
					// A failing row is reported on its own, and the remaining rows are still
					// created.
					createParameter(row);
				} catch (Exception e) {
					String msg = new StringBuilder("Failed to create parameter with guid ").append(row.get("ea_guid")).toString();
					LoadErrorHandler.reportLoadIssue(e, true, msg, context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Creating parameters aborted due to an unexpected exception!";
			LoadErrorHandler.reportLoadIssue(e, true, msg, context);
		}
	}
		
	private void createParameter (Map<String, Object> row) {
		Integer opId = (Integer)row.get("OperationID");
		EObject op = context.getOperationForId(opId);
		if (op == null) {
			// Parameters whose operation is not in the context are dropped without any report.
			return; // silently ignore parameters of missing operations
		}
		if(op instanceof OpaqueBehavior) {
			// do not create an additional parameter for Operation Bodies
			return;
		}
		
		Parameter parameter = UMLFactory.eINSTANCE.createParameter();
		addComment(parameter, (String)row.get("Notes"));
		parameter.setDirection(EAFactoryHelper.convertParameterDirection((String)row.get("Kind")));
		setAndValidateName(parameter, (String)row.get("Name"));
		
		// The row key is the quoted form of the column name, not the bare Default.
		String defaultValue = (String)row.get("\"Default\"");
		if (defaultValue != null) {
			parameter.setDefault(defaultValue);
		}
		
		CrossReference paramTypeXRef = createTypeXRef(parameter, op, row);
		if (paramTypeXRef != null) {
			addXref(paramTypeXRef);
		}
		
		((BehavioralFeature)op).getOwnedParameters().add(parameter);
		// Runs after the comment, direction, name and default are set, so every copy carries them.
		createMatchingBehaviorParameter((BehavioralFeature) op, parameter, paramTypeXRef);
		
		// only add the ID if we could actually create the parameter
		String guid = (String)row.get("ea_guid");
		// Both early returns above leave the GUID unregistered, so only attached parameters can be
		// found by GUID.
		context.addGuidElement(parameter, guid);
		
	}

	private CrossReference createTypeXRef(Parameter parameter, EObject op,	Map<String, Object> row) {
		String classifier = (String)row.get("Classifier");
		String type = (String)row.get("Type");
		
		// A type is referenced when the classifier is set and not "0", or when a type name is
		// given. Classifier "0" with type "int" gives a reference by name, while "0" with an empty
		// type gives an untyped parameter and null.
		if (((!EAFactoryHelper.nullOrEmpty(classifier) && !"0".equals(classifier)) || !EAFactoryHelper.nullOrEmpty(type))) {
			// The language comes from the adapter of the element that owns the operation.
			String language = AbstractEAElementAdapter.adapt(((Element)op).getOwner()).getEALang() ;
			return new CrossReference(parameter, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, classifier, type, language);
		} else {
			return null;
		}
	}
	
	private void createMatchingBehaviorParameter(BehavioralFeature op, Parameter parameter, CrossReference paramTypeXRef) {
		for (Behavior behavior : op.getMethods()) {
			// The type is only set when the cross reference is resolved later, so each copy gets
			// its own reference queued below.
			Parameter parameterCopy = (Parameter)EcoreUtil.copy(parameter);
			behavior.getOwnedParameters().add(parameterCopy);
			// untyped parameters have no type reference to copy
			if (paramTypeXRef != null) {
				addXref(new CrossReference(parameterCopy, UMLPackage.Literals.TYPED_ELEMENT__TYPE, EAObjectType.ELEMENT, paramTypeXRef.id, paramTypeXRef.targetName, paramTypeXRef.eaLanguage));
			}
		}
	}
}
