/*
 * Translates edits on UML relationships, such as associations, dependencies, generalizations,
 * flows, messages and connectors, into updates of EA database rows. Most of these rows are
 * t_connector columns and t_xref property entries. Each public static setter takes the changed
 * element and the new value, picks the source or destination column, converts the value to EA's
 * encoding and hands the write to inherited helpers such as setRegularValue, setXrefPropertyValue
 * and performUpdate. Setters return null on success or an error message. When a referenced element
 * has no EA id yet, the code reports a broken reference, writes 0 as a placeholder and attaches an
 * AddedToEAAdapter that reruns the setter once that element is stored. All state is reached
 * through the EAFactoryContext: id and guid lookups, the db handle and recorded errors.
 */
package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.AttributeCreator;
import com.syvilia.bridges.ea.uml.internal.factories.create.RelationshipCreator;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.ErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ComponentRealization;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interaction;
import org.eclipse.uml2.uml.Lifeline;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageOccurrenceSpecification;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

/** Provides all the modification instructions for EA connectors representing UML relationships and connectors. */
@SuppressWarnings("restriction")
public final class RelationshipChanger extends AbstractChanger implements IConnectorRow {
	/**
	 * Maps a connector end to the t_connector column that holds the object id of the element at
	 * that end.
	 */
	public static enum EAConnectorEnd {

		START("Start_Object_ID"),

		END("End_Object_ID");

		public final String	column;

		private EAConnectorEnd(final String column) {
			this.column = column;
		}

		/**
		 * Prefers the source or destination flag recorded on the end's extended adapter. Without
		 * an adapter, or with neither flag set, position 0 in the owning Connector's ends means
		 * START and any other position means END. The owner must be a Connector, or the cast
		 * fails.
		 */
		public static EAConnectorEnd get(final ConnectorEnd end) {
			final EAExtendedConnectorEndAdapter adapter = EAExtendedConnectorEndAdapter.adapt(end);
			if ((adapter != null) && adapter.isSourceEnd()) {
				return START;
			} else if ((adapter != null) && adapter.isDestEnd()) {
				return END;
			}
			return (((Connector) end.getOwner()).getEnds().indexOf(end) == 0) ? START : END;
		}
	}

	/**
	 * Non-Boolean values are rejected with a message. True becomes EA's "-1" in the isDerived xref
	 * property, while false and null both pass null.
	 */
	public static String setAssociationDerived(final EAFactoryContext context, final Association element, final Object value) {
		if (value != null && !(value instanceof Boolean))
			return "Derived value must be a boolean value but is '" + value.getClass().getSimpleName() + "' for association: "
					+ UMLUtil.getQualifiedText(element);

		final String newValue = value != null && (Boolean) value ? "-1" : null;
		return setXrefPropertyValue(context, element, "isDerived", "Boolean", newValue);
	}

	/**
	 * A non-empty String is validated against the association. Any other value, including an empty
	 * string, yields null and so clears the SourceRole or DestRole column.
	 */
	public static String setAssociationEndName(final EAFactoryContext context, final Property element, final Object value) {
		final Association association = element.getAssociation();
		final String newName = value instanceof String && !EAFactoryHelper.nullOrEmpty(value) ? validateName(context, value, association) : null;
		final String column = getAssocEndColumn(association, element, "SourceRole", "DestRole");

		return setRegularValue(context, association, newName, column);
	}

	/**
	 * The value argument is not read; the cardinality is recomputed from the property's current
	 * bounds, so this must run after the bounds have changed.
	 */
	public static String setAssociationEndCardinality(final EAFactoryContext context, final Property element, final Object value) {
		final Association association = element.getAssociation();
		final String column = getAssocEndColumn(association, element, "SourceCard", "DestCard");
		final String cardinality = EABounds.prepareBoundsForEA(element);

		return setRegularValue(context, association, cardinality, column);
	}

	/**
	 * A type change does not touch a single column; it rebuilds the whole connector row of the
	 * association through updateAssociation.
	 */
	public static String setAssociationEndType(final EAFactoryContext context, final Property element, final Object value) {
		return updateAssociation(context, element.getAssociation());
	}

	/**
	 * A property flagged as the source end therefore writes DestIsAggregate. The aggregation kind
	 * is converted to EA's integer code before the write.
	 */
	public static String setAssociationEndAggregation(final EAFactoryContext context, final Property element) {
		final Association association = element.getAssociation();
		// EA starts counting the association end at dest -> flipped
		final String column = getAssocEndColumn(association, element, "DestIsAggregate", "SourceIsAggregate");
		final Integer aggregationValue = EAFactoryHelper.convertAggregationKind(element.getAggregation());

		return setRegularValue(context, association, aggregationValue, column);
	}

	/**
	 * Uses the same rule as EAConnectorEnd.get, but for association member ends. For example, with
	 * no adapter flags, a property at index 0 gets sourceColumn, and one at index 1 (or one not
	 * found, index -1) gets destColumn.
	 */
	private static String getAssocEndColumn(final Association assoc, final Property element, final String sourceColumn, final String destColumn) {
		final EAExtendedPropertyAdapter adapter = EAExtendedPropertyAdapter.adapt(element);
		if (adapter == null || !adapter.isSourceEnd() && !adapter.isDestEnd())
			return assoc.getMemberEnds().indexOf(element) == 0 ? sourceColumn : destColumn;

		return adapter.isSourceEnd() ? sourceColumn : destColumn;
	}

	/**
	 * Only works once the association already carries EA ids; otherwise it returns a message. The
	 * supplier passed to prepareAssociationMap hands back the existing ids, and the map is applied
	 * as an update on that Connector_ID.
	 */
	public static String updateAssociation(final EAFactoryContext context, final Association association) {
		final EAAdapter assocAdapter = EAAdapterImpl.adapt(association);
		if (assocAdapter == null)
			return "Association not yet EA-connected";
		final IDs ids = assocAdapter.getIDs();
		final UpdateMap map = new UpdateMap(EAObjectType.CONNECTOR);
		RelationshipCreator.prepareAssociationMap(context, association, null, map, () -> ids);
		performUpdate(context, "t_connector", "Connector_ID=" + ids.id, map);

		return null;// OK
	}

	/**
	 * Handles a property that becomes an association end, or that loses its association while it
	 * has no EA representation.
	 */
	@SuppressWarnings("unchecked")
	public static String setPropertyAssociation(final EAFactoryContext context, final Property element, final Object value) {
		final Integer attributeId = context.getIdForAttribute(element);
		final Integer elementId = context.getIdForElement(element);
		final Association association = element.getAssociation();

		if (association != null) {
			// element is represented as attribute/element in EA, turn it into an association end
			if (attributeId != null || elementId != null) {
				// Errors recorded under this property's guid in the context's BROKEN_REFERENCES
				// map are recalled before its old EA row is deleted, so they do not outlive that
				// row.
				try {
					// prepare errors to be recalled
					final String guid = context.getGuidForElement(element);
					final Map<String, List<ErrorHandler.EAUmlModelError>> allErrors = (Map<String, List<ErrorHandler.EAUmlModelError>>) context
							.getData("BROKEN_REFERENCES");
					if (allErrors != null) {
						SaveErrorHandler.recallIssues(context, allErrors.get(guid));
					}

					// When both ids are valid, only the attribute row is deleted.
					if (IDs.isValidId(attributeId)) {
						EAEraser.deleteEAAttribute(context, element, null);
					} else if (IDs.isValidId(elementId)) {
						EAEraser.deleteEAElement(context, element, null);
					} else
						System.err.println("RelationshipChanger.setPropertyAssociation() MUST NEVER HAPPEN: " + attributeId + ", " + elementId);
				} catch (SQLException e) {
					// A database failure is reported against the association's member ends, and
					// execution still continues to updateAssociation below.
					final String msg = "Failed to turn UML property to association end in database";
					SaveErrorHandler.reportChangeIssue(e, association, UMLPackage.Literals.ASSOCIATION__MEMBER_END, true, msg, context);
				}
			}

			// The association row is rewritten in every case where the property has an
			// association, whether or not an old representation was removed.
			updateAssociation(context, association);
		} else if (attributeId == null && elementId == null) {
			if (element.getOwner() == null) {
				// do nothing yet -- let's wait until this element is added/moved into some class or type
			} else {
				// within some classifier or interaction -> model it as an attribute (preserving its qualified name
				// etc.)
				context.add(element, AttributeCreator.insertProperty(context, element, element.getOwner()));
			}
		}
		return null;// XXX signal error?
	}

	/**
	 * Unlike the derived flag, false and null here write "0" rather than null.
	 */
	public static String setGeneralizationSubstitutable(final EAFactoryContext context, final Generalization element,
			final Object value) {
		if (value != null && !(value instanceof Boolean))
			return "Substitutable value must be a boolean value but is '" + value.getClass().getSimpleName()
					+ "' for generalization: " + UMLUtil.getQualifiedText(element);
		final String newValue = value != null && (Boolean) value ? "-1" : "0";
		return setXrefPropertyValue(context, element, "isSubstitutable", "Boolean", newValue);
	}

	/**
	 * As with association ends, the value is ignored and the cardinality comes from the end's
	 * bounds; the owner is assumed to be a Connector.
	 */
	public static String setConnectorEndCardinality(final EAFactoryContext context, final ConnectorEnd element, final Object value) {
		final Connector connector = (Connector) element.getOwner();
		final String column = getConnectorEndColumn(element, "SourceCard", "DestCard");
		final String cardinality = EABounds.prepareBoundsForEA(element);
		return setRegularValue(context, connector, cardinality, column);
	}

	/**
	 * Null gives 0 and true gives 1. These are plain integers in t_connector, not the "-1"
	 * encoding used for xref booleans.
	 */
	public static String setConnectorEndOrdered(final EAFactoryContext context, final ConnectorEnd element, final Object value) {
		if (value != null && !(value instanceof Boolean))
			return "IsOrdered value must be a boolean value but is '" + value.getClass().getSimpleName()
					+ "' for connector end: " + UMLUtil.getQualifiedText(element);
		final Integer isOrdered = value instanceof Boolean && (Boolean) value ? 1 : 0;
		final String column = getConnectorEndColumn(element, "SourceIsOrdered", "DestIsOrdered");
		return setRegularValue(context, element.getOwner(), isOrdered, column);
	}

	/**
	 * Same column selection as getAssocEndColumn, except the fallback position is taken from the
	 * owning Connector's ends.
	 */
	private static String getConnectorEndColumn(final ConnectorEnd element, final String sourceColumn, final String destColumn) {
		final EAExtendedConnectorEndAdapter adapter = EAExtendedConnectorEndAdapter.adapt(element);
		if (adapter == null || !adapter.isSourceEnd() && !adapter.isDestEnd())
			return ((Connector) element.getOwner()).getEnds().indexOf(element) == 0 ? sourceColumn : destColumn;
		return adapter.isSourceEnd() ? sourceColumn : destColumn;
	}

	/**
	 * After the type check, every path returns a message string and nothing is written to the
	 * database.
	 */
	public static String setConnectorEndUnique(final EAFactoryContext context, final ConnectorEnd element, final Object value) {
		if (value != null && !(value instanceof Boolean))
			return "IsUnique value must be a boolean value but is '" + value.getClass().getSimpleName()
					+ "' for connector end: " + UMLUtil.getQualifiedText(element);
		return "changing connector end unique flag is not yet implemented; please contact us: support@mail.example";
	}

	/**
	 * A realizing classifier sits at the START end of the EA connector.
	 */
	public static String setComponentRealizationClassifier(final EAFactoryContext context, final ComponentRealization element,
			final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.COMPONENT_REALIZATION__REALIZING_CLASSIFIER, value, EAConnectorEnd.START);
	}

	/**
	 * The information source maps to START and the information target to END.
	 */
	public static String setInformationFlowSource(final EAFactoryContext context, final InformationFlow element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_SOURCE, value, EAConnectorEnd.START);
	}

	public static String setInformationFlowTarget(final EAFactoryContext context, final InformationFlow element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_TARGET, value, EAConnectorEnd.END);
	}

	/**
	 * Keeps in step the t_xref row keyed by Client = flow guid and Behavior = 'conveyed', whose
	 * Description lists conveyed guids separated by commas. With alwaysInsert set, an empty
	 * conveyed list returns at once and the existing row is not read.
	 */
	public static String setInformationFlowConveyed(final EAFactoryContext context, final InformationFlow element, final String elementGuid,
			final boolean alwaysInsert) {
		if (alwaysInsert && element.getConveyeds().isEmpty())
			return null;

		final List<String> conveyGuids = new ArrayList<>(element.getConveyeds().size());
		final List<Classifier> missing = new ArrayList<>(conveyGuids.size());
		// Conveyed classifiers that have no guid yet are kept aside for a later retry instead of
		// being written.
		for (final Classifier convey : element.getConveyeds()) {
			final String conveyGuid = context.getGuidForElement(convey);
			if (conveyGuid != null) {
				conveyGuids.add(conveyGuid);
			} else {
				missing.add(convey);
			}
		}
		final String where = String.format("%s='%s' AND %s='%s'", "Client", elementGuid, "Behavior", "conveyed");
		try {
			// If no conveyed item has a guid, the xref row is deleted, even when some items are
			// still waiting to be added.
			if (conveyGuids.isEmpty()) {
				context.db.delete("t_xref", where);
			} else {
				// If no row exists (or alwaysInsert skips the lookup), a new one is inserted.
				// Otherwise Description is updated only when the set of guids differs: stored
				// "B,A" against new [A, B] causes no write.
				final String description = alwaysInsert ? null : (String) context.db.selectSingle("t_xref", where, "Description");
				if (description == null) {
					performXrefInsert(context, "MOFProps", "connector property", JoinStr.join(",", conveyGuids),
							elementGuid, null, "conveyed");
				} else if (!equalSet(conveyGuids, description)) {
					final UpdateMap update = new UpdateMap("Description", JoinStr.join(",", conveyGuids));
					performUpdate(context, "t_xref", where, update);
				}
			}
		} catch (final SQLException e) {
			// SQL errors go to handleSqlException, and the handling of missing items below still
			// runs.
			handleSqlException(e, "Failed to updated conveyed elements of information flow: " + UMLUtil.getQualifiedText(element));
		}
		if (!missing.isEmpty()) {
			// For example, one missing item yields "1 conveyed item is not (yet?) added to
			// database: ..."; two yield "2 conveyed items are ...".
			final String msg = String.format("%d conveyed item%s not (yet?) added to database: %s", missing.size(),
					missing.size() == 1 ? " is" : "s are", JoinStr.join(missing));
			final ErrorHandler.EAUmlModelError error = SaveErrorHandler.reportSaveIssue(null, element,
					UMLPackage.Literals.INFORMATION_FLOW__CONVEYED, true, msg, context);
			// One adapter instance is shared by all missing items. When any of them reaches EA, it
			// recalls the reported error and reruns with alwaysInsert false, which recomputes the
			// full guid list and reattaches adapters to items still missing.
			final ConveyedItemAddedToEAAdapter adapter = new ConveyedItemAddedToEAAdapter(element) {
				@Override
				protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
					SaveErrorHandler.recallIssues(context, Collections.singleton(error));
					setInformationFlowConveyed(context, element, elementGuid, false);
					return true;
				}
			};
			// notAdapts keeps an item from collecting a second retry adapter for the same flow
			// when this method runs again.
			missing.stream().filter(adapter::notAdapts).forEach(e -> e.eAdapters().add(adapter));
		}
		return null;// OK
	}

	/**
	 * Base for retry adapters tied to one InformationFlow; the flow is compared by reference, not
	 * by equality.
	 */
	private static abstract class ConveyedItemAddedToEAAdapter extends AddedToEAAdapter {

		final InformationFlow element;

		ConveyedItemAddedToEAAdapter(final InformationFlow element) {
			this.element = element;
		}

		/**
		 * True for null, or when none of the object's adapters is a ConveyedItemAddedToEAAdapter
		 * for this very flow.
		 */
		boolean notAdapts(final EObject obj) {
			return obj == null || !obj.eAdapters().stream()
					.anyMatch(a -> a instanceof ConveyedItemAddedToEAAdapter && element == ((ConveyedItemAddedToEAAdapter) a).element);
		}
	}

	/**
	 * Compares the two as sets, so order and duplicates are ignored. A single-element list is
	 * compared as a whole string, so [A] against "A,A" is false. An empty or blank description
	 * only matches an empty list, and the caller never passes a null description.
	 */
	private static boolean equalSet(final List<String> listOfValues, final String commaSeparatesValues) {
		if (listOfValues.size() == 1)
			return listOfValues.get(0).equals(commaSeparatesValues);
		if (commaSeparatesValues.trim().isEmpty())
			return listOfValues.isEmpty();
		// Example: [A, B] against "B,A" splits into {B, A}, which equals {A, B}, so the result is
		// true.
		return Stream.of(commaSeparatesValues.split(",")).collect(Collectors.toSet()).equals(new HashSet<>(listOfValues));
	}

	/**
	 * The supplier is the END of the connector and the client is its START.
	 */
	public static String setDependencySupplier(final EAFactoryContext context, final Dependency element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.DEPENDENCY__SUPPLIER, value, EAConnectorEnd.END);
	}

	public static String setDependencyClient(final EAFactoryContext context, final Dependency element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.DEPENDENCY__CLIENT, value, EAConnectorEnd.START);
	}

	/**
	 * The target of an activity edge is END and its source is START.
	 */
	public static String setActivityEdgeTarget(final EAFactoryContext context, final ActivityEdge element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.ACTIVITY_EDGE__TARGET, value, EAConnectorEnd.END);
	}

	public static String setActivityEdgeSource(final EAFactoryContext context, final ActivityEdge element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.ACTIVITY_EDGE__SOURCE, value, EAConnectorEnd.START);
	}

	/**
	 * The guard is stored as text in PDATA2. A ValueSpecification contributes its stringValue, a
	 * String is used as is, and anything else writes null.
	 */
	public static String setActivityEdgeGuard(final EAFactoryContext context, final ActivityEdge element, final Object value) {
		String newValue = null;
		if (value instanceof ValueSpecification) {
			newValue = ((ValueSpecification) value).stringValue();
		} else if (value instanceof String) {
			newValue = (String) value;
		}
		return setRegularValue(context, element, newValue, "PDATA2");
	}

	/**
	 * The weight goes to PDATA3. It also accepts an Integer written as decimal text, so 5 becomes
	 * "5".
	 */
	public static String setActivityEdgeWeight(final EAFactoryContext context, final ActivityEdge element, final Object value) {
		String newValue = null;
		if (value instanceof ValueSpecification) {
			newValue = ((ValueSpecification) value).stringValue();
		} else if (value instanceof String) {
			newValue = (String) value;
		} else if (value instanceof Integer) {
			newValue = ((Integer) value).toString();
		}
		return setRegularValue(context, element, newValue, "PDATA3");
	}

	/**
	 * True becomes "-1" and false "0"; null or a non-Boolean passes null to the xref helper.
	 */
	public static String setObjectFlowMulticast(final EAFactoryContext context, final ObjectFlow element, final Object value) {
		String newValue = null;
		if (value instanceof Boolean) {
			newValue = ((Boolean) value).booleanValue() ? "-1" : "0";
		}
		return setXrefPropertyValue(context, element, "isMulticast", "Boolean", newValue);
	}

	public static String setObjectFlowMultireceive(final EAFactoryContext context, final ObjectFlow element, final Object value) {
		String newValue = null;
		if (value instanceof Boolean) {
			newValue = ((Boolean) value).booleanValue() ? "-1" : "0";
		}
		return setXrefPropertyValue(context, element, "isMultireceive", "Boolean", newValue);
	}

	/**
	 * The general classifier is the END; moveGeneralization below writes the START column.
	 */
	public static String setGeneralizationGeneral(final EAFactoryContext context, final Generalization element,
			final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.GENERALIZATION__GENERAL, value, EAConnectorEnd.END);
	}

	/**
	 * The send event is START and the receive event is END.
	 */
	public static String setMessageSend(final EAFactoryContext context, final Message element, final Object value) {
		return setMessageEnd(context, element, value, EAConnectorEnd.START);
	}

	public static String setMessageReceive(final EAFactoryContext context, final Message element, final Object value) {
		return setMessageEnd(context, element, value, EAConnectorEnd.END);
	}

	/**
	 * Resolves a message end to an EA element in this order: the first covered lifeline if it has
	 * an EA id, then whatever the lifeline represents. A null value goes straight to
	 * setEAConnectorEnd, which reports the end as unset.
	 */
	private static String setMessageEnd(final EAFactoryContext context, final Message element, final Object value, final EAConnectorEnd end) {
		final EStructuralFeature feature = EAConnectorEnd.START.equals(end) ? UMLPackage.Literals.MESSAGE__SEND_EVENT
				: UMLPackage.Literals.MESSAGE__RECEIVE_EVENT;
		if (value == null) {
			return setEAConnectorEnd(context, element, feature, null, end);
		} else if (value instanceof MessageOccurrenceSpecification) {
			final MessageOccurrenceSpecification occurrence = (MessageOccurrenceSpecification) value;
			// Only the first covered lifeline is used. With none covered, nothing is written and
			// null is returned.
			final Lifeline lifeline = occurrence.getCovereds().isEmpty() ? null : occurrence.getCovereds().get(0);
			if (lifeline != null) {
				// TODO ensure we only reach registered elements
				final Integer lifelineId = context.getIdForElement(lifeline);
				if (lifelineId != null)
					return setEAConnectorEnd(context, element, feature, lifeline, end);

				final ConnectableElement represents = lifeline.getRepresents();
				// Without a represented element, the adapter waits until either represents is set
				// or the lifeline is added to EA, then reruns the whole resolution with the same
				// value.
				if (represents == null) {
					// wait until the lifeline represents something or is added to EA
					final AddedToEAAdapter adapter = new AddedToEAAdapter() {

						@Override
						public void notifyChanged(final Notification msg) {
							final AddedToEAAdapter thisAdapter = this;
							// If the lifeline has turned into a proxy, the adapter removes itself
							// and no retry happens.
							if (lifeline.eIsProxy()) {// XXX a user may create dysfunctional elements -> what then? add handling?
								lifeline.eAdapters().remove(thisAdapter);
							} else if (UMLPackage.Literals.LIFELINE__REPRESENTS.equals(msg.getFeature()) && Notification.SET == msg.getEventType()) {
								lifeline.eAdapters().remove(thisAdapter);
								setMessageEnd(context, element, value, end);
							} else {
								// All other notifications are left to the base adapter's handling.
								super.notifyChanged(msg);
							}
						}

						@Override
						protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
							setMessageEnd(context, element, value, end);
							return true;// remove adapter from lifeline
						}
					};
					lifeline.eAdapters().add(adapter);
				} else {
					// TODO handle further kinds of represented elements
					final String guid = context.getGuidForElement(represents);
					final Integer elementId = context.getIdForElement(represents);
					// Ports and composite properties serve directly as the connector end when they
					// have both a valid id and a guid. Otherwise an adapter on the represented
					// element retries with whatever element gets added.
					if ((represents instanceof Port || represents instanceof Property && ((Property) represents).isComposite())) {
						if (IDs.isValidId(elementId) && guid != null)
							return setEAConnectorEnd(context, element, feature, represents, end);
						represents.eAdapters().add(new AddedToEAAdapter() {
							@Override
							protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
								setEAConnectorEnd(context, element, feature, addedElement, end);
								return true;// remove adapter from represents property/port
							}
						});
					} else if (represents instanceof Property && represents.getOwner() instanceof Interaction) {
						final Element instance = represents.getType();
						if (instance != null) {
							if (context.getGuidForElement(instance) != null) {
								setEAConnectorEnd(context, element, feature, instance, end);
							} else {
								instance.eAdapters().add(new AddedToEAAdapter() {
									@Override
									protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
										setEAConnectorEnd(context, element, feature, addedElement, end);
										return true;// remove adapter from instance
									}
								});
							}
						}
					}
				}
			}
		} else {// unsupported kind of message end
			// Values of any other type are only logged, and the method still returns null.
			System.err.println("RelationshipChanger.setMessageEnd() TODO set message end: " + value);
		}
		return null;// OK
	}

	public static String setPackageImportPackage(final EAFactoryContext context, final PackageImport element,
			final Object value) {
		// The imported package and the merged package are END elements.
		return setEAConnectorEnd(context, element, UMLPackage.Literals.PACKAGE_IMPORT__IMPORTED_PACKAGE, value, EAConnectorEnd.END);
	}

	public static String setPackageMergePackage(final EAFactoryContext context, final PackageMerge element, final Object value) {
		return setEAConnectorEnd(context, element, UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE, value, EAConnectorEnd.END);
	}

	/** Sets the name of the EA connector. */
	public static String setConnectorName(final EAFactoryContext context, final NamedElement element, final Object value) {
		// The name passes through validateName before it is written to the Name column.
		return setRegularValue(context, element, validateName(context, value, element), "Name");
	}

	/**
	 * Do the generic relationship code.
	 *
	 * @param connector
	 *            our connector created (as EMF element)
	 * @param feature
	 *            the structural feature with a target and originally triggered this change function
	 * @param target
	 *            the target object referred by feature as EMF object
	 * @return error message or <code>null</code> if successful
	 */
	public static String setEAConnectorEnd(final EAFactoryContext context, final Element connector, final EStructuralFeature feature,
			final Object target, final EAConnectorEnd end) {
		// A connector without an EA id is not yet stored, so the call does nothing and reports
		// success.
		final Integer connectorId = context.getIdForConnector(connector);
		final String connectorGuid = context.getGuidForElement(connector);
		if (connectorId == null)
			return null;

		// A null target and a proxy target are both reported as broken references and then fall
		// through to write the 0 placeholder.
		if (target == null) {
			final String msg = "Relationship target '" + feature.getName() + "' not set (EA connector with id " + connectorId
					+ " is currently incomplete).";
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, feature, msg, true);
		} else if (target instanceof EObject && ((EObject) target).eIsProxy()) {
			final String msg = "Relationship target '" + feature.getName() + "' of EA connector with id " + connectorId
					+ " cannot be set because it is a proxy: " + ((InternalEObject) target).eProxyURI();
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, feature, msg, true);
		} else if (target instanceof Element) {
			// check if element was added to EA now, set relationship here (then) and error flag
			final EAObjectType objectType = EAFactoryHelper.getEAElementType((Element) target);
			final Integer id = RelationshipCreator.getTargetIdForRelationship(objectType, (Element) target, context);
			if (IDs.isValidId(id)) {
				reportFixedEAReferenceIfValid(context, true, connectorGuid, feature, true, true);
				updateConnectorStyleEx(context, connectorId, objectType, (Element) target, EAConnectorEnd.START.equals(end));
				return setRegularValue(context, connector, id, end.column);
			}

			final String msg = "Relationship target '" + feature.getName() + "' is not registered in EA (EA connector with id " + connectorId
					+ " is currently incomplete).";
			// An unregistered target gets an adapter that reruns with the object it is attached
			// to, but only while the connector is still EA-connected. The adapter always detaches
			// after one run.
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, feature, msg, true);
			((EObject) target).eAdapters().add(new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(final EObject addedElement, final EAObjectType type, final Integer id, final String guid) {
					if (EAResourceUtils.isEAConnectedElement(connector)) {// only if the connector is still EA-connected
						setEAConnectorEnd(context, connector, feature, this.target, end);
					}
					return true;// remove adapter I'm in
				}
			});
		}
		// values are filled in once all EA elements are created, IDs are known, and retries are performed
		return setRegularValue(context, connector, 0, end.column);
	}

	/** Updates the link feature entries (attribute/operation ends) in the StyleEx column of the connector. */
	private static void updateConnectorStyleEx(final EAFactoryContext context, final Integer connectorId, final EAObjectType objectType,
			final Element target, final boolean start) {
		// Only attribute and operation targets carry a link-feature guid. Any other target type
		// means this end's link entry has to go.
		final String targetGuid = EAObjectType.ATTRIBUTE.equals(objectType) || EAObjectType.OPERATION.equals(objectType)
				? context.getGuidForElement(target)
				: null;
		try {
			final String styleEx = (String) context.db.selectSingle("t_connector",
					"Connector_ID=" + connectorId, "StyleEx");
			final String[] existingLinks = StringExtractor.extractLinkFeatureGuids(styleEx);
			// existingLinks is read as [start, end], so index selects this end and otherIndex the
			// opposite one.
			final int index = start ? 0 : 1;
			final int otherIndex = start ? 1 : 0;
			// Example: the start end with target guid G gives "LFSP=GL;", and the end side gives
			// "LFEP=GL;".
			final String newLink = targetGuid == null ? null : "LF" + (start ? "S" : "E") + "P=" + targetGuid + "L;";
			String newStyleEx;
			// When removing a link, StyleEx is rebuilt from the other end's link alone, or set to
			// an empty string if there is none; any other StyleEx content is dropped.
			if (targetGuid == null) {
				if (existingLinks[index] == null) {
					newStyleEx = styleEx;
				} else if (existingLinks[otherIndex] == null) {
					newStyleEx = ""; // both gone
				} else {
					newStyleEx = "LF" + (start ? "E" : "S") + "P=" + existingLinks[otherIndex] + "L;"; // transfer end link info
				}
			} else {
				// With no old link at this end, the new entry is appended to the existing StyleEx,
				// or used alone when neither end had a link.
				if (existingLinks[index] == null) {
					if (existingLinks[otherIndex] == null) {
						newStyleEx = newLink;
					} else {
						newStyleEx = styleEx + newLink;
					}
				} else {
					// A changed guid rebuilds StyleEx from scratch with the other end's entry
					// first and the new one second; the same guid leaves it untouched.
					if (!targetGuid.equals(existingLinks[index])) { // target changed, don't know how EA creates these modified objects
						if (existingLinks[otherIndex] == null) {
							newStyleEx = newLink;
						} else {
							newStyleEx = "LF" + (start ? "E" : "S") + "P=" + existingLinks[otherIndex] + "L;" + newLink;
						}
					} else {
						newStyleEx = styleEx;
					}
				}
			}

			// Writes only on a real change, and the comparison handles a null StyleEx on either
			// side.
			if (styleEx == null ? newStyleEx != null : !styleEx.equals(newStyleEx)) {
				performUpdate(context, "t_connector", "Connector_ID=" + connectorId,
						new UpdateMap("StyleEx", newStyleEx));
			}
		} catch (final SQLException e) {
			// Database errors are only printed here, and the caller still writes the end's id
			// column.
			e.printStackTrace(); // XXX anything needed here?
		}
	}

	/**
	 * Both general and specific must be set. Otherwise it reports a broken reference and returns.
	 * Moving a generalization rewrites Start_Object_ID to the new parent's element id, and nothing
	 * is written when that parent has no id yet.
	 */
	public static String moveGeneralization(final EAFactoryContext context, final Generalization element, final Classifier newParent) {
		final Integer connectorId = context.getIdForConnector(element);
		final String connectorGuid = context.getGuidForElement(element);
		if (element.getGeneral() != null && element.getSpecific() != null);
		else {// we can get here if element is incompletely restored
			final String msg = "Generalization is not connected to two elements (required in EA models)";
			reportBrokenEAReference(context, element, connectorGuid, EAObjectType.CONNECTOR, connectorId, null, msg, true);
			return null;// done and handled (invalid model)
		}
		final Integer newId = context.getIdForElement(newParent);
		if (newId != null) {
			final UpdateMap updateMap = new UpdateMap(EAObjectType.CONNECTOR);
			updateMap.putInteger("Start_Object_ID", newId);
			performUpdate(context, "t_connector", "Connector_ID=" + connectorId, updateMap);
		}
		return null;
	}
}
