/*
 * Writes UML activities, activity partitions and activity control nodes into EA as element rows,
 * each followed by a CustomProperties xref row when extra UML properties must be kept. Every
 * method fills an InsertionMap with the EA object type and node-specific columns, hands it to
 * ElementCreator for the common classifier or named-element columns, and uses the returned guid to
 * attach the xref row. Partitions and nodes first consult the extension manager's activity flag;
 * when it is off they report a save issue and return IDs.EMPTY without writing, while
 * insertActivity is not gated.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityFinalNode;
import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.ActivityPartition;
import org.eclipse.uml2.uml.DecisionNode;
import org.eclipse.uml2.uml.FlowFinalNode;
import org.eclipse.uml2.uml.ForkNode;
import org.eclipse.uml2.uml.InitialNode;
import org.eclipse.uml2.uml.JoinNode;
import org.eclipse.uml2.uml.MergeNode;

public class ActivityCreator extends AbstractCreator implements IObjectRow{

	public static IDs insertActivity(EAFactoryContext context, Activity activity, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, activity, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Activity.name());
		insertion.putBoolean("IsActive", activity.isActive());
		IDs ids = ElementCreator.insertClassifier(context, activity, parent, insertion);
		// A null result skips the properties; otherwise isReadOnly and isSingleExecution are
		// concatenated into one xref value using true/false literals.
		if(ids != null) {
			String readOnly = buildXrefProperty("isReadOnly", "Boolean", activity.isReadOnly() ? "true" : "false");
			String singleExecution = buildXrefProperty("isSingleExecution", "Boolean", activity.isSingleExecution() ? "true" : "false");
			performXrefInsert(context, "CustomProperties", "element property", readOnly + singleExecution, ids.guid, null, null);
		}
		return ids;
	}

	public static IDs insertActivityPartition(EAFactoryContext context, ActivityPartition activityPartition, EObject parent) {
		if(!isActivitySupport(context, activityPartition)) return IDs.EMPTY;
		
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, activityPartition, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ActivityPartition.name());
		// The represented element is stored by its guid; without one an empty value is written
		// rather than omitting the column.
		if(activityPartition.getRepresents() != null)
			insertion.putString("Classifier_guid", context.getGuidForElement(activityPartition.getRepresents()));
		else
			insertion.putString("Classifier_guid", "");
		IDs ids = ElementCreator.insertNamedElement(context, activityPartition, parent, insertion);
		if(ids != null) {
			// Unlike the activity flags, partition booleans are written as -1 for true and 0 for
			// false.
			String dimension = buildXrefProperty("isDimension", "Boolean", activityPartition.isDimension() ? "-1" : "0");
			String external = buildXrefProperty("isExternal", "Boolean", activityPartition.isExternal() ? "-1" : "0");
			performXrefInsert(context, "CustomProperties", "element property", dimension + external, ids.guid, null, null);
		}
		return ids;
	}

	public static IDs insertDecisionNode(EAFactoryContext context, DecisionNode decisionNode, EObject parent) {
		// Decision and merge nodes carry no extra properties, so null is passed and no xref row is
		// written.
		return insertActivityNode(context, decisionNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Decision, parent, null);
	}

	public static IDs insertInitialNode(EAFactoryContext context, InitialNode initialNode, EObject parent) {
		// Initial, activity final and flow final nodes all share the EA StateNode type;
		// insertActivityNode tells them apart through NType.
		return insertActivityNode(context, initialNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode, parent, null);
	}
	
	public static IDs insertActivityFinalNode(EAFactoryContext context, ActivityFinalNode activityFinalNode, EObject parent) {
		return insertActivityNode(context, activityFinalNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode, parent, null);
	}

	public static IDs insertFlowFinalNode(EAFactoryContext context, FlowFinalNode flowFinalNode, EObject parent) {
		return insertActivityNode(context, flowFinalNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode, parent, null);
	}

	public static IDs insertMergeNode(EAFactoryContext context, MergeNode mergeNode, EObject parent) {
		return insertActivityNode(context, mergeNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.MergeNode, parent, null);
	}
	
	public static IDs insertForkNode(EAFactoryContext context, ForkNode forkNode, EObject parent) {
		// Fork and join share the Synchronization type and differ only in the kind property.
		String kind = buildXrefProperty("kind", "ForkJoinKind", "fork");
		return insertActivityNode(context, forkNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization, parent, kind);
	}

	public static IDs insertJoinNode(EAFactoryContext context, JoinNode joinNode, EObject parent) {
		String kind = buildXrefProperty("kind", "ForkJoinKind", "join");
		String joinSpec = "";
		// joinSpec is appended only when present, so a join without one stores just the kind
		// property.
		if(joinNode.getJoinSpec() != null)
			joinSpec = buildXrefProperty("joinSpec", "string", joinNode.getJoinSpec().stringValue());
		return insertActivityNode(context, joinNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization, parent, kind + joinSpec);
	}

	private static IDs insertActivityNode(EAFactoryContext context, ActivityNode activityNode, IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES objectType, EObject parent, String properties) {
		if(!isActivitySupport(context, activityNode)) return IDs.EMPTY;
		
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, activityNode, context);
		insertion.putBoolean("IsLeaf", activityNode.isLeaf());
		insertion.putString("Object_Type", objectType.name());
		// Example: a FlowFinalNode gets Object_Type StateNode and NType 102, while a DecisionNode
		// gets no NType column at all.
		if(isStateNode(activityNode))
			insertion.putInteger("NType", getNType(activityNode));
		IDs ids = ElementCreator.insertNamedElement(context, activityNode, parent, insertion);
		if(ids != null) {
			// properties is null for decision, merge and the three state nodes, so only fork and
			// join nodes reach this insert.
			if(properties != null)
				performXrefInsert(context, "CustomProperties", "element property", properties, ids.guid, null, null);
		}
		return ids;
	}

	private static boolean isStateNode(ActivityNode activityNode) {
		return activityNode instanceof InitialNode || activityNode instanceof ActivityFinalNode || activityNode instanceof FlowFinalNode;
	}
	// EA distinguishes the kinds of StateNode elements by their NType value.
	private static int getNType(ActivityNode activityNode) {
		if(activityNode instanceof InitialNode)
			return 100;
		else if(activityNode instanceof ActivityFinalNode)
			return 101;
		else if(activityNode instanceof FlowFinalNode)
			return 102;
		// Not reached for the three types isStateNode accepts, and this is only called after that
		// check.
		return 0;
	}

	/**
	 * On false the issue is reported for each rejected element, so a disabled flag yields one
	 * report per partition or node, and callers write nothing.
	 */
	private static boolean isActivitySupport(EAFactoryContext context, EObject elementToSave) {
		boolean supportActivity = getExtensionManager(context).isSupportActivity();
		if (!supportActivity)  {
			SaveErrorHandler.reportSaveIssue(null, elementToSave, null, true, "Support for UML activities is currently disabled; please enable it and reload the model.", context);
		}
		return supportActivity;
	}
}
