/*
 * Writes interaction changes to EA. A behavior is linked to its specification through the
 * specification's t_operation row and a MOFProps cross-reference. Message updates are delegated to
 * the interaction creator.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAMessageAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.InteractionCreator;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.util.Map;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;

public final class InteractionChanger extends AbstractChanger {

/**
 * Returns null on success, or a message when the behavior has no GUID or the value is not an
 * element. An element value that has no GUID yet also returns null, and nothing is written.
 */
public static String setInteractionSpecification(EAFactoryContext context, Behavior element, Object value) {
    String guid = context.getGuidForElement(element);
    if(guid == null) { return IChangeMessages.NOT_FOUND; }
    String specGuid = null;
    if (value instanceof Element) {
        specGuid = context.getGuidForElement((Element) value);
        if (specGuid == null) { return null; }
    } else if (value != null) {
        return "Specification must be an EA element but it isn't: " + value;
    }

    // The map writes the behavior's GUID into the Behaviour column of the operation row whose
    // ea_guid is the specification's GUID.
    UpdateMap updateMap = new UpdateMap("Behaviour", guid);
    // ... and the reference
    performUpdate(context, "t_operation", "ea_guid" + "=" + "'" + specGuid + "'", updateMap);
    // Also records the specification as an element property cross-reference of the behavior.
    setXrefValue(context, "MOFProps", "element property", "specification", specGuid, guid, null);

    return null; // OK
}

public static EAMessageAdapter updateMessage(EAFactoryContext context, Message message, Map<Lifeline, Integer> lifelineToIds, int position) {
  return InteractionCreator.insertOrUpdateMessage(context, message, lifelineToIds, position, false);
}

} // end class
