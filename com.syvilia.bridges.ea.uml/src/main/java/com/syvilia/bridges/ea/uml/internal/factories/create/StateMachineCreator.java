/*
 * Stores UML state machine content in EA: state machines, states, pseudostates and final states as
 * elements, regions as partition text, and triggers as elements linked to their transitions. Every
 * method except insertStateMachine, insertRegion, insertEvent and insertTimeEventExpression first
 * checks the extension manager's state machine flag and reports a save issue when it is off. Each
 * region is written as a "@PAR;...;@ENDPAR;" entry in the parent's "Partitions" xref. Each vertex
 * then receives an OwningRegion property holding its region's guid, but only once that region has
 * a guid in the context. Regions stored later are registered along with their siblings, and the
 * vertices of those siblings are updated afterwards.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.TriggerEventUtils;
import com.syvilia.bridges.ea.uml.internal.changers.StateMachineChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.FinalState;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.TimeEvent;
import org.eclipse.uml2.uml.TimeExpression;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Vertex;
import org.eclipse.uml2.uml.util.UMLUtil;

public class StateMachineCreator extends AbstractCreator implements IObjectRow {

  /**
   * Written as the Size field of every partition entry built here.
   */
  public static final int PARTITION_SIZE = 50;

  /**
   * Inserts the given {@link StateMachine} into EA.
   * @param context the context for storing values in EA.
   * @param stateMachine the state machine to insert.
   * @param parent the EModelElement containing the given stateMachine.
   * @return Returns the EA IDs of the inserted State Machine.
   */
  public static IDs insertStateMachine(EAFactoryContext context, StateMachine stateMachine,
      EObject parent) {
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, stateMachine, context);
    insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateMachine.name());
    insertion.putInteger("NType", 8);

    // The Object_Type and NType values are passed into the shared classifier insertion, which
    // writes the row.
    return ElementCreator.insertClassifier(context, stateMachine, parent, insertion);
  }

  /**
   * Returns the region's new guid, or IDs.EMPTY when the parent is unsupported or when the region
   * is skipped.
   */
  public static IDs insertRegion(EAFactoryContext context, Region region, NamedElement parent) {
    if (!(parent instanceof StateMachine) && !(parent instanceof State)) {
      String msg = "Unsupported parent for region '" + region.getName() + "': " + UMLUtil.getQualifiedText(parent);
      SaveErrorHandler.reportSaveIssue(null, region, region.eContainingFeature(), true, msg, context);
      return IDs.EMPTY;
    }
    List<Region> containingList = parent instanceof State ? ((State) parent).getRegions() : ((StateMachine) parent).getRegions();
    // A single unnamed region needs no partition entry. It therefore gets no guid, and
    // checkOwningRegion will later skip its vertices.
    if (EAFactoryHelper.nullOrEmpty(region.getName()) && containingList.size() == 1) {
      // skip this first region if nothing is needed to be stored
      context.getAdapterFactory().adapt(region);
      return IDs.EMPTY;
    }
    String guid = InsertionMap.createNewGuid(region, context);
    String name = EAFactoryHelper.nullOrEmpty(region.getName()) ? "<anonymous>" : region.getName();
    // For example, a region named Main with guid G gives "@PAR;Name=Main;Size=50;GUID=G;@ENDPAR;".
    String partition = String.format("@PAR;Name=%s;Size=%d;GUID=%s;@ENDPAR;", name, PARTITION_SIZE, guid); //$NON-NLS-1$
    String parentGuid = context.getGuidForElement(parent);
    try {
      // Reads the parent's existing "Partitions" xref to decide between creating that xref and
      // extending it.
      String where = String.format("%s='%s' AND %s='%s'", "Client", parentGuid, "Name", "Partitions"); //$NON-NLS-1$
      String existingDescription = (String) context.db.selectSingle("t_xref", where, "Description");
      if (existingDescription == null) {
        insertPartitionsForStateOrStateMachine(context, region, containingList, partition, parentGuid);
      } else {
        // The new entry is placed in front of the existing text rather than appended.
        String newDescription = partition + existingDescription;
        context.db.update("t_xref", where, Collections.singletonMap("Description", newDescription));
      }
    } catch (SQLException e) {
      handleSqlException(e, "SQL update t_xref partition '" + name + "' for parent '" + parentGuid + "' failed: " + e.getMessage());
    }
    context.getAdapterFactory().adapt(region);
    return new IDs.GUID(guid);
  }

  /**
   * Creates the parent's first "Partitions" xref. When the parent has several regions, the entries
   * of sibling regions that are already EA-connected go in the same write.
   */
  private static void insertPartitionsForStateOrStateMachine(EAFactoryContext context, Region region, List<Region> containingList,
      String partition, String parentGuid) {
    if (containingList.size() != 1) {
      List<Region> additionallyRegisteredRegions = new LinkedList<>();
      List<String> partitions = new LinkedList<>();
      for (Region otherRegion : containingList) {
        if (otherRegion == region) {
          // Each entry is added at the front, so the stored order is the reverse of the region
          // list. For example, regions [A, B, C] with B being inserted and A, C connected build
          // [A], then [B, A], then [C, B, A].
          partitions.add(0, partition);
        } else if (context.isEAConnected(otherRegion)) {
          additionallyRegisteredRegions.add(otherRegion);
          partitions.add(0, createPartitionAndRegisterRegion(context, otherRegion));
        }
      }
      performXrefInsert(context, "Partitions", "element property", JoinStr.join(partitions), parentGuid,
          null, null);
      // The sibling regions received guids only just now, so their existing vertices can get their
      // OwningRegion property only after this point.
      for (Region region2 : additionallyRegisteredRegions) {
        for (Vertex vertex : region2.getSubvertices()) {
          checkOwningRegion(context, vertex, context.getGuidForElement(vertex));
        }
      }
    } else {
      performXrefInsert(context, "Partitions", "element property", partition, parentGuid,
          null, null);
    }
  }

  /**
   * Creates a guid for an already-connected sibling region and registers it in the context, so
   * getGuidForElement can find it. Returns that region's partition entry.
   */
  private static String createPartitionAndRegisterRegion(EAFactoryContext context, Region region) {
    String guid = InsertionMap.createNewGuid(region, context);
    context.addGuidElement(region, guid);
    String name = EAFactoryHelper.nullOrEmpty(region.getName()) ? "<anonymous>" : region.getName();
    return String.format("@PAR;Name=%s;Size=%d;GUID=%s;@ENDPAR;", name, PARTITION_SIZE, guid); //$NON-NLS-1$
  }

  public static IDs insertFinalState(EAFactoryContext context, FinalState pseudoState,
      NamedElement parent) {
    // A final state is stored through the pseudostate path with the fixed NType 4.
    return insertPseudoState(context, pseudoState, 4, parent);
  }

  public static IDs insertPseudoState(EAFactoryContext context, Pseudostate pseudoState,
      NamedElement parent) {
    if (!isStateMachineSupport(context, pseudoState)) {
      return IDs.EMPTY;
    }
    // A kind that has no EA NType mapping aborts the save with InEANotSupportedException instead
    // of being skipped.
    Integer nType = EAFactoryHelper.convertPseudostateKind(pseudoState.getKind());
    if (nType == null) {
      throw new InEANotSupportedException("Unsupported pseudostate kind: " + pseudoState.getKind()); //$NON-NLS-1$
    }
    return insertPseudoState(context, pseudoState, nType, parent);
  }

  /**
   * An NType of 1 or lower is stored as a Synchronization element, and any other NType as a
   * StateNode element.
   */
  private static IDs insertPseudoState(EAFactoryContext context, Vertex vertex, int nType,
      NamedElement parent) {
    if (!isStateMachineSupport(context, vertex)) {
      return IDs.EMPTY;
    }
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, vertex, context);
    insertion.putString("Object_Type",
        nType <= 1 ? IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Synchronization.name()
            : IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.StateNode.name());
    insertion.putInteger("NType", nType);
    IDs ids = ElementCreator.insertNamedElement(context, vertex, parent, insertion);
    if (vertex instanceof Pseudostate && nType <= 1) {
      // For a Synchronization pseudostate, any kind other than JOIN_LITERAL is written as "fork".
      String kind = ((Pseudostate) vertex).getKind() == PseudostateKind.JOIN_LITERAL ? "join"
          : "fork";
      performXrefPropertyUpdate(context, ids.guid, "kind", "ForkJoinKind", kind,
          "CustomProperties", "element property");
    }
    checkOwningRegion(context, vertex, ids.guid);
    return ids;
  }

  public static IDs insertState(EAFactoryContext context, State state, NamedElement parent) {
    if (!isStateMachineSupport(context, state)) {
      return IDs.EMPTY;
    }
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, state, context);
    insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.State.name());
    IDs ids = ElementCreator.insertNamedElement(context, state, parent, insertion);
    checkOwningRegion(context, state, ids.guid);
    return ids;
  }

  /**
   * regionGuid is null for a region that was skipped or not yet stored, and in that case nothing
   * is written.
   */
  public static void checkOwningRegion(EAFactoryContext context, Vertex vertex, String vertexGuid) {
    Region region = vertex.getContainer();
    // null if the region is not stored in EA
    String regionGuid = context.getGuidForElement(region);
    if (regionGuid != null) {
      performXrefPropertyUpdate(context, vertexGuid, "OwningRegion", "String", regionGuid,
          "CustomProperties", "element property");
    }
  }

  /**
   * Reports a save issue for each element that is refused, so a disabled flag yields one issue per
   * state machine element rather than one for the whole save.
   */
  private static boolean isStateMachineSupport(EAFactoryContext context, EObject elementToSave) {
    boolean supportStateMachine = getExtensionManager(context).isSupportStateMachine();
    if (!supportStateMachine) {
      SaveErrorHandler.reportSaveIssue(null, elementToSave, null, true,
          "Support for UML state machines is currently disabled; please enable it and reload the model.",
          context);
    }
    return supportStateMachine;
  }

  public static IDs insertEvent(EAFactoryContext context, Event child) {
    // Events are not directly stored in EA; they are only adapted.
    context.getAdapterFactory().adapt(child);
    return IDs.EMPTY;
  }

  /**
   * Inserts the trigger as an element and, when it has an event, records the trigger kind and
   * links the event. It then adds the trigger's guid to the transition's "trigger" xref and
   * appends the trigger's name to the connector's PDATA1 column.
   */
  public static IDs insertTrigger(EAFactoryContext context, Trigger trigger, Transition parent) {
    if (!isStateMachineSupport(context, trigger)) {
      return IDs.EMPTY;
    }
    InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, trigger, context);
    insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Trigger.name());

    // The trigger's EA owner is the owner of its event when there is one; otherwise it is the
    // owner of the transition's containing region.
    Element eaOwner = (trigger.getEvent() != null && trigger.getEvent().getOwner() != null) ? trigger.getEvent().getOwner() : parent.getContainer().getOwner();
    IDs ids = ElementCreator.insertNamedElement(context, trigger, eaOwner, insertion);
    if (trigger.getEvent() != null) {
      String triggerKind = EAFactoryHelper.getTriggerKindForEventClass(trigger.getEvent());
      if (triggerKind != null) {
        performXrefPropertyUpdate(context, ids.guid, "kind", "TriggerKind", triggerKind,
          "CustomProperties", "element property");
      }
      StateMachineChanger.setTriggerEvent(context, trigger.getEvent(), trigger, ids.guid);
    }

    String transitionGuid = context.getGuidForElement(parent);
    try {
      // register the trigger guid at the transition
      String where = String.format("%s='%s' AND %s='%s'", "Behavior", "trigger", "Client", //$NON-NLS-1$
          transitionGuid);
      String existingTriggerGuids = (String) context.db.selectSingle("t_xref", where,
          "Description");
      // The guids form a comma-separated list, for example "G1" becomes "G1,G2". A guid already in
      // the list is not added again.
      if (EAFactoryHelper.nullOrEmpty(existingTriggerGuids)) {
        performXrefInsert(context, "MOFProps", "connector property", ids.guid,
            transitionGuid, null, "trigger");
      } else if (!existingTriggerGuids.contains(ids.guid)) {
        String newDescription = existingTriggerGuids + "," + ids.guid; //$NON-NLS-1$
        UpdateMap update = new UpdateMap("Description", newDescription);
        performUpdate(context, "t_xref", where, update);
      }
    } catch (SQLException e) {
      handleSqlException(e,
          "SQL update t_xref trigger '" + trigger.getName() + "' for transition '" + transitionGuid //$NON-NLS-1$ //$NON-NLS-2$
              + "' failed: " + e.getMessage()); //$NON-NLS-1$
    }
    // Only a named trigger is appended, using ", " as the separator. For example, PDATA1 "a" with
    // trigger name "b" becomes "a, b".
    if (!EAFactoryHelper.nullOrEmpty(trigger.getName())) {
      try { // append the trigger name to the connector's PDATA1
        String where = String.format("%s='%s'", "ea_guid", transitionGuid); //$NON-NLS-1$
        String existingPDATA1 = (String) context.db.selectSingle("t_connector", where, "PDATA1");
        UpdateMap update;
        if (EAFactoryHelper.nullOrEmpty(existingPDATA1)) {
          update = new UpdateMap("PDATA1", trigger.getName());
        } else {
          update = new UpdateMap("PDATA1", existingPDATA1 + ", " + trigger.getName());
        }
        performUpdate(context, "t_connector", where, update);
      } catch (SQLException e) {
        handleSqlException(e,
            "SQL update trigger '" + trigger.getName() + "' for transition '" + transitionGuid //$NON-NLS-1$ //$NON-NLS-2$
                + "' failed: " + e.getMessage()); //$NON-NLS-1$
      }
    }
    return ids;
  }

  /**
   * Always returns IDs.EMPTY. When the trigger is not yet in EA, the call is deferred until it is
   * added; otherwise the trigger is updated right away.
   */
  public static IDs insertTimeEventExpression(EAFactoryContext context, TimeExpression child,
      TimeEvent parent) {
    Trigger trigger = TriggerEventUtils.getTriggerForEvent(parent);
    if (trigger != null) {
      if (!EAResourceUtils.isEAConnectedElement(trigger)) {
        trigger.eAdapters().add(new AddedToEAAdapter() {
          @Override
          protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id,
              String guid) {
            // Repeats the insert only if the expression still belongs to the same time event at
            // the moment the trigger is added.
            if (child.eContainer() == parent) {
              insertTimeEventExpression(context, child, parent);
            }
            return true;
          }
        });
      } else {
        StateMachineChanger.setTriggerEvent(context, trigger, parent);
      }
    }
    return IDs.EMPTY;
  }

}
