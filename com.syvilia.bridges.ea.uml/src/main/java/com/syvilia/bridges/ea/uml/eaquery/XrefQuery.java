/*
 * Reads t_xref rows joined with a table chosen by the caller and parses their Description text
 * into maps the caller passes in: trigger kind and event per element GUID, and trigger GUID lists
 * per connector GUID. Each caller supplies the extra table and a function that builds the filter
 * from the xref alias x. Both methods return without querying when the given map is empty. Both
 * also add entries for GUIDs that were not yet in the map.
 */
package com.syvilia.bridges.ea.uml.eaquery;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess.Where;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.sql.SQLException;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XrefQuery {
	
	private static final Pattern TRIGGER_EVENT_PATTERN = Pattern.compile("RefGUID=([^;]+);RefName=([^;]*);");
	
	private static final Pattern TRIGGER_KIND_PATTERN = Pattern.compile("@PROP=@NAME=kind@ENDNAME;@TYPE=TriggerKind@ENDTYPE;@VALU=(\\w+)@ENDVALU;@PRMT=@ENDPRMT;@ENDPROP;");
	
	public static void fillElementMap(IDatabaseAccess db, Map<String, Entry<String, String>> triggerKindAndEvents,
			String additionalTable, Function<String, String> additionalWhere) throws SQLException {
		if (triggerKindAndEvents.isEmpty())
			return;
		// The comma makes a plain cross join of t_xref and the extra table, so the join condition
		// must come from additionalWhere.
		String table = "t_xref x," + additionalTable;
		String where = additionalWhere.apply("x");
		// current DB server may not guarantee the sort order, but at least we have a
		// deterministic way to overwrite trigger kind and event by different xrefs if
		// the results are sorted by trigger kind manually
		List<Map<String, Object>> rows = db.selectOrdered(table, where, new String[] { "Behavior" },
				new String[] { "Behavior", "Description", "Client" });
		for (Map<String, Object> row : rows) {
			String guid = (String) row.get("Client");
			String behavior = (String) row.get("Behavior");
			String description = (String) row.get("Description");
			// Processing order matters here: a kind row keeps any event already stored, and an
			// event row reads the stored kind. If an event row comes first, the kind defaults to
			// "Signal" and the reference GUID is kept as the event, even when a later kind row
			// changes the kind.
			if (EAFactoryHelper.nullOrEmpty(behavior) && !EAFactoryHelper.nullOrEmpty(description)) { // trigger kind
				// @PROP=@NAME=kind@ENDNAME;@TYPE=TriggerKind@ENDTYPE;@VALU=TimerTrigger@ENDVALU;@PRMT=@ENDPRMT;@ENDPROP;
				Matcher matcher = TRIGGER_KIND_PATTERN.matcher(description);
				if (matcher.matches()) {
					String kind = matcher.group(1);
					Entry<String, String> existingKindAndEvent = triggerKindAndEvents.get(guid);
					String event = existingKindAndEvent == null ? null : existingKindAndEvent.getValue();
					Entry<String, String> newKindAndEvent = new SimpleImmutableEntry<>(kind, event);
					triggerKindAndEvents.put(guid, newKindAndEvent);
				}
			} else if ("event".equals(behavior)) {
				// RefGUID=EAID_BAC7FD7F_9F32_4d1d_A1FE_06F791A1A1E5;RefName=start;
				Matcher matcher = TRIGGER_EVENT_PATTERN.matcher(description);
				if (matcher.matches()) {
					String refGuid = matcher.group(1);
					String refName = matcher.group(2);
					Entry<String, String> existingKindAndEvent = triggerKindAndEvents.get(guid);
					String kind = existingKindAndEvent == null || existingKindAndEvent.getKey() == null ? "Signal" : existingKindAndEvent.getKey();
					// Example: with stored kind "TimerTrigger" and the description
					// RefGUID=g;RefName=start; the event is "start". With no stored kind, the kind
					// becomes "Signal" and the event is "g".
					String event = "Signal".equals(kind) || "Call".equals(kind) ? refGuid : refName;
					Entry<String, String> newKindAndEvent = new SimpleImmutableEntry<>(kind, event);
					triggerKindAndEvents.put(guid, newKindAndEvent);
				}
			}
		}
	}

	public static void fillConnectorMap(IDatabaseAccess db, Map<String, List<String>> transitionTriggerGuids,
			String additionalTable, Function<String, Where> additionalWhere)
			throws SQLException {
		if (transitionTriggerGuids.keySet().isEmpty())
			return;
		String table = "t_xref x," + additionalTable;
		Where where = additionalWhere.apply("x");
		List<Map<String, Object>> rows = db.select(table, where, new String[] { "Behavior", "Description", "Client" });
		for (Map<String, Object> row : rows) {
			String guid = (String) row.get("Client");
			String behavior = (String) row.get("Behavior");
			String description = (String) row.get("Description");
			if ("trigger".equals(behavior) && !EAFactoryHelper.nullOrEmpty(description)) {
				// For example, "a,b," gives [a, b], because split drops trailing empty strings;
				// the parts are not trimmed. A later row for the same connector replaces the
				// earlier list.
				List<String> triggerGuids = Arrays.asList(description.split(","));
				transitionTriggerGuids.put(guid, Collections.unmodifiableList(triggerGuids));
			}
		}
	}
}
