/*
 * Links UML triggers to the EA adapters of their events and reads them back. Both directions
 * dispatch on four extended adapter types (call, change, signal and time event adapters), each of
 * which holds a trigger. Any other adapter type raises UnsupportedOperationException. The setter
 * that takes an Event first resolves the event's adapter, then delegates to the overload that
 * takes the adapter directly.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;

import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Trigger;

public class TriggerEventUtils {

    /**
     * Sets the trigger in the adapter of the given event
     *
     * @param event the event whose adapter receives the trigger
     * @param trigger the trigger
     */
    public static void setTriggerInEventAdapter(Event event, Trigger trigger) {
        // A null trigger or event is ignored, so this method never clears an existing trigger by
        // passing null.
        if (trigger == null || event == null)
            return;

        EAUMLAdapterImpl eaumlAdapter = EAUMLAdapterImpl.adapt(event);
        // Here an event without an adapter is an error, whereas getTriggerForEvent returns null in
        // the same case.
        if (eaumlAdapter == null) {
            throw new UnsupportedOperationException("TODO: check we should add this case or change logic?!");
        }

        setTriggerInEventAdapter(eaumlAdapter, trigger);
    }

    public static void setTriggerInEventAdapter(EAAdapter eventAdapter, Trigger trigger) {
        if (eventAdapter instanceof EAExtendedCallEventAdapter) {
            ((EAExtendedCallEventAdapter) eventAdapter).setTrigger(trigger);
        } else if (eventAdapter instanceof EAExtendedChangeEventAdapter) {
            ((EAExtendedChangeEventAdapter) eventAdapter).setTrigger(trigger);
        } else if (eventAdapter instanceof EAExtendedSignalEventAdapter) {
            ((EAExtendedSignalEventAdapter) eventAdapter).setTrigger(trigger);
        } else if (eventAdapter instanceof EAExtendedTimeEventAdapter) {
            ((EAExtendedTimeEventAdapter) eventAdapter).setTrigger(trigger);
        } else {
            // Also reached when eventAdapter is null, since instanceof is false for null.
            throw new UnsupportedOperationException("Unexpected event adapter: " + eventAdapter);
        }
    }

    public static Trigger getTriggerForEvent(Event event) {
        // A null adapter means the event is not adapted, so there is no trigger to report.
        EAUMLAdapterImpl eventAdapter = EAUMLAdapterImpl.adapt(event);
        if (eventAdapter == null) {
            return null;
        } else if (eventAdapter instanceof EAExtendedCallEventAdapter) {
            return ((EAExtendedCallEventAdapter) eventAdapter).getTrigger();
        } else if (eventAdapter instanceof EAExtendedChangeEventAdapter) {
            return ((EAExtendedChangeEventAdapter) eventAdapter).getTrigger();
        } else if (eventAdapter instanceof EAExtendedSignalEventAdapter) {
            return ((EAExtendedSignalEventAdapter) eventAdapter).getTrigger();
        } else if (eventAdapter instanceof EAExtendedTimeEventAdapter) {
            return ((EAExtendedTimeEventAdapter) eventAdapter).getTrigger();
        } else {
            throw new UnsupportedOperationException("Unexpected event adapter: " + eventAdapter);
        }
    }

}
