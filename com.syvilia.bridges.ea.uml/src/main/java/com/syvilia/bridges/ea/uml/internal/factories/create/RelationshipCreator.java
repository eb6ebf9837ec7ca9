/*
 * Turns UML relationships into connector rows for the EA database. These include associations,
 * extensions, generalizations, dependencies, realizations, package imports and merges,
 * transitions, activity edges and information flows. Each insert method fills an InsertionMap with
 * column values, resolves the start and end object ids, writes the row with performInsert, and may
 * then add custom properties through performXrefInsert. When an endpoint has no valid id yet, the
 * id column is written as 0 and a broken reference is reported. An AddedToEAAdapter is then
 * attached to the endpoint, and once the endpoint is added it fixes the connector end through a
 * changer and clears the report. Association rows are assembled by prepareAssociationMap, which
 * calls back an IDRetriever once every column is set, so the caller decides how the row is
 * written.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAConnectorAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPropertyAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.AttributeChanger;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipChanger;
import com.syvilia.bridges.ea.uml.internal.changers.StateMachineChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Abstraction;
import org.eclipse.uml2.uml.Activity;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.ComponentRealization;
import org.eclipse.uml2.uml.ControlFlow;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Extension;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InformationFlow;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.Manifestation;
import org.eclipse.uml2.uml.Message;
import org.eclipse.uml2.uml.MessageEnd;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ObjectFlow;
import org.eclipse.uml2.uml.PackageImport;
import org.eclipse.uml2.uml.PackageMerge;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Realization;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;
import org.eclipse.uml2.uml.VisibilityKind;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Stateless holder of static insert methods; the connector row column names come from the
 * implemented IConnectorRow, and helpers such as performInsert, checkElementAndParent and the
 * ignoreStereotypes flag come from AbstractCreator.
 */
public class RelationshipCreator extends AbstractCreator implements IConnectorRow {

	/**
	 * Extension is a kind of Association, so it shares the association path and differs only in
	 * the Connector_Type value written to the row.
	 */
	public static IDs insertExtension(EAFactoryContext context, Extension extension) {
		return RelationshipCreator.insertAssociation(context, extension,
				IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Extension.name());
	}

	public static IDs insertAssociation(EAFactoryContext context, Association association) {
		return RelationshipCreator.insertAssociation(context, association,
				IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Association.name());
	}

	/**
	 * Builds the association row, inserts it through the callback passed to prepareAssociationMap,
	 * and then adds follow-up data keyed by the new connector guid: the derived flag and, for
	 * two-ended associations, redefined and subsetted properties of both ends.
	 */
	private static IDs insertAssociation(EAFactoryContext context, Association association, String connectorType) {
		checkElementAndParent(association, association.eContainer());
		UpdateMap insertion = new InsertionMap(EAObjectType.CONNECTOR, association, context);
		if (association.getName() != null) {
			insertion.putString("Name", association.getName());
		}
		// A one-element array lets the lambda store the insert result, because a local captured by
		// a lambda must be effectively final.
		IDs[] ids = new IDs[1];
		prepareAssociationMap(context, association, connectorType, insertion, () -> {
			// The cast holds because the map was created as an InsertionMap just above; the lambda
			// runs inside prepareAssociationMap after all columns are filled.
			ids[0] = performInsert(context, (InsertionMap) insertion);
			return ids[0]; 
		});
		// Only a derived association gets the custom property; the boolean is written as "-1" for
		// true, matching the "-1"/"0" encoding used for object flows below.
		if (ids[0] != null) {
			if (association.isDerived()) {
				String derived = buildXrefProperty("isDerived", "Boolean", "-1");
				RelationshipCreator.performXrefInsert(context, "CustomProperties", "connector property", derived,
						ids[0].guid, null, null);
			}
		}
		List<Property> ends = association.getMemberEnds();
		// Redefinitions and subsets are copied only for exactly two member ends; ends beyond the
		// second are reported in prepareAssociationMap instead.
		if (ends.size() == 2) {
			RelationshipCreator.setRedefinedProperty(context, ends.get(0), ids[0].guid, true);
			RelationshipCreator.setRedefinedProperty(context, ends.get(1), ids[0].guid, true);
			AttributeChanger.setSubsettedProperty(context, ends.get(0), ids[0].guid, true);
			AttributeChanger.setSubsettedProperty(context, ends.get(1), ids[0].guid, true);
		}
		return ids[0];
	}

	/**
	 * A message end has no row of its own. The end is adapted, and the message's send or receive
	 * column is updated instead; an end that is neither send nor receive is only reported, and
	 * IDs.EMPTY is returned in every case.
	 */
	public static IDs insertMessageEnd(EAFactoryContext context, MessageEnd end, Message message) {
		context.getAdapterFactory().adapt(end);
		if (end.isSend()) {
			RelationshipChanger.setMessageSend(context, message, end);
		} else if (end.isReceive()) {
			RelationshipChanger.setMessageReceive(context, message, end);
		} else {
			String msg = "Failed to determine message end kind for: " + end;
			SaveErrorHandler.reportChangeIssue(null, message, null, true, msg, context);
		}
		return IDs.EMPTY;
	}

	/**
	 * Adding a member end does not create a row; the whole association row is rewritten so its end
	 * columns reflect the new property.
	 */
	public static IDs insertAssociationEnd(EAFactoryContext context, Property end, Association association) {
		context.getAdapterFactory().adapt(end);
		RelationshipChanger.updateAssociation(context, association);
		return IDs.EMPTY;
	}

	/**
	 * Fills the map with the association's connector columns. Member end 0 is treated as the
	 * source and member end 1 as the target. The idRetriever is then called to obtain the row ids,
	 * which are used for error reporting and for adapters that repair unresolved ends later.
	 */
	public static IDs prepareAssociationMap(final EAFactoryContext context, Association association, String connectorType,
			UpdateMap map, IDRetriever idRetriever) {
		List<Property> ends = association.getMemberEnds();
		// A missing end becomes null: with one member end, sourceEnd is set, and targetEnd and
		// target stay null, so targetId is 0.
		Property sourceEnd = ends.size() == 0 ? null : ends.get(0);
		Property targetEnd = ends.size() <= 1 ? null : ends.get(1);
		Type source = sourceEnd == null ? null : sourceEnd.getType();
		Type target = targetEnd == null ? null : targetEnd.getType();
		int sourceId = getIdForAssociationEnd(context, association, source);
		int targetId = getIdForAssociationEnd(context, association, target);
		if (connectorType != null) {
			map.putString("Connector_Type", connectorType);
		}
		// The association's own comment goes into Notes, while each end's comment goes into its
		// role note column further down.
		RelationshipCreator.addCommentToMap(context, map, association, "Notes");
		map.putInteger("Start_Object_ID", sourceId);
		map.putInteger("End_Object_ID", targetId);

		// Absent ends fall back to non-navigable, no aggregation and public visibility, so every
		// column is written even for incomplete associations.
		map.putBoolean("SourceIsNavigable", sourceEnd == null ? false : sourceEnd.isNavigable());
		// The aggregation kind of the source end is stored in DestIsAggregate, and the target
		// end's kind in SourceIsAggregate below.
		map.putInteger("DestIsAggregate", EAFactoryHelper.convertAggregationKind(
				sourceEnd == null ? AggregationKind.NONE_LITERAL : sourceEnd.getAggregation()));
		map.putString("SourceAccess",
				EAFactoryHelper.toEAString(sourceEnd == null ? VisibilityKind.PUBLIC_LITERAL : sourceEnd.getVisibility()));
		if (sourceEnd != null) {
			if (!EAFactoryHelper.nullOrEmpty(sourceEnd.getName())) {
				// Role names are written only when non-empty and pass through validateName with
				// the association as context.
				map.putString("SourceRole", RelationshipCreator.validateName(context, sourceEnd.getName(), association));
			}
			map.putString("SourceCard", EABounds.prepareBoundsForEA(sourceEnd));
			RelationshipCreator.addCommentToMap(context, map, sourceEnd, "SourceRoleNote");
		}
		map.putBoolean("DestIsNavigable", targetEnd == null ? false : targetEnd.isNavigable());
		map.putInteger("SourceIsAggregate", EAFactoryHelper.convertAggregationKind(
				targetEnd == null ? AggregationKind.NONE_LITERAL : targetEnd.getAggregation()));
		map.putString("DestAccess",
				EAFactoryHelper.toEAString(targetEnd == null ? VisibilityKind.PUBLIC_LITERAL : targetEnd.getVisibility()));
		if (targetEnd != null) {
			if (!EAFactoryHelper.nullOrEmpty(targetEnd.getName())) {
				map.putString("DestRole", RelationshipCreator.validateName(context, targetEnd.getName(), association));
			}
			map.putString("DestCard", EABounds.prepareBoundsForEA(targetEnd));
			RelationshipCreator.addCommentToMap(context, map, targetEnd, "DestRoleNote");
		}

		if (sourceEnd != null && targetEnd != null) {
			// Navigability of both ends selects the direction text; for example, source navigable
			// and target not gives "Destination -> Source".
			map.putString("Direction", RelationshipCreator.directionToEAString(sourceEnd.isNavigable(), targetEnd.isNavigable()));
		} else {
			map.putString("Direction", "Unspecified");
		}
		// The callback is invoked only now, after every column has been put, so an inserting
		// retriever writes the complete row.
		IDs ids = idRetriever.getIDs();
		// An id of 0 marks an unresolved end. Each side's message is null when that side is fine,
		// so only the failing sides are joined; for example, a resolved source and an unset target
		// type give just "target type not set".
		if (sourceId == 0 || targetId == 0) {
			String msg1 = RelationshipCreator.getErrorMessageForAssocEnd(association, sourceEnd, source, sourceId, "source");
			String msg2 = RelationshipCreator.getErrorMessageForAssocEnd(association, targetEnd, target, targetId, "target");
			String msg = msg1 == null ? msg2 : msg2 == null ? msg1 : (msg1 + " and " + msg2);
			RelationshipCreator.reportBrokenEAReference(context, association, ids.guid, EAObjectType.CONNECTOR,
					ids.id, UMLPackage.Literals.ASSOCIATION__MEMBER_END, 
					"Could not (yet) determine association ends: " + msg, true);
			// One adapter instance is shared by both ends. When either unresolved type is added,
			// it clears the broken-member-end report and rewrites the association through the
			// changer, and it always returns true.
			AddedToEAAdapter updateAssocOnAddedElementAdapter = new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(EObject addedElement, EAObjectType eaType, Integer newTypeId, String newTypeGuid) {
					RelationshipCreator.reportFixedEAReferenceIfValid(context, true, ids.guid, 
							UMLPackage.Literals.ASSOCIATION__MEMBER_END, true, true);
					RelationshipChanger.updateAssociation(context, association);
					return true;
				}
			};
			// Adapters are attached only to types that exist but have no id; a missing end or
			// missing type cannot be repaired this way.
			if (source != null && sourceId == 0) {
				source.eAdapters().add(updateAssocOnAddedElementAdapter);
			}
			if (target != null && targetId == 0) {
				target.eAdapters().add(updateAssocOnAddedElementAdapter);
			}
		} else {
			// Both ends resolved: any broken-member-end report earlier recorded for this guid is
			// cleared.
			RelationshipCreator.reportFixedEAReferenceIfValid(context, true, ids.guid,
					UMLPackage.Literals.ASSOCIATION__MEMBER_END, true, true);
		}
		// mark end properties of connector as source and destination
		EAAdapter sourceAdapter = sourceEnd == null ? null : context.getAdapterFactory().adapt(sourceEnd);
		// The source and destination markers are set only when both ends are adapted as extended
		// properties; otherwise neither is marked.
		EAAdapter targetAdapter = targetEnd == null ? null : context.getAdapterFactory().adapt(targetEnd);
		if (sourceAdapter instanceof EAExtendedPropertyAdapter && targetAdapter instanceof EAExtendedPropertyAdapter) {
			((EAExtendedPropertyAdapter)sourceAdapter).setIsSourceEnd(true);
			((EAExtendedPropertyAdapter)targetAdapter).setIsDestEnd(true);				
		}
		// Associations with more than two ends are still written using the first two ends, and the
		// extra ends are reported afterwards against the new row.
		if (ends.size() > 2) {
			String message = "Cannot add associations with more than 2 member ends ("+ends.size()+") because the EA does only "
					+ "support associations with exactly two member ends.";
			SaveErrorHandler.reportSaveIssue(null, association, ids.guid, EAObjectType.CONNECTOR, ids.id, 
				UMLPackage.Literals.ASSOCIATION__MEMBER_END, false, message, context);
		}
		return ids;
	}

	/**
	 * Returns 0 for any end that cannot be resolved yet. A type in the EA resource is resolved
	 * directly. An Extension end pointing into the standard UML metamodel resource is resolved
	 * through the profile's ElementImport. Any other foreign resource yields 0 without a report
	 * here.
	 */
	private static Integer getIdForAssociationEnd(EAFactoryContext context, Association association, Type target) {
		if (target == null) {
			return 0; // not set yet
		}
		Resource targetResource = target.eResource();
		if (targetResource == context.getEAResource()) {
			// same resource
			return getElementIdForAssociationEnd(context, target);
		} else if (targetResource != null && association instanceof Extension
				&& "pathmap://UML_METAMODELS/UML.metamodel.uml".equals(targetResource.getURI().toString())) {
			// an extended UML metaclass can only be referenced via an ElementImport of the profile
			org.eclipse.uml2.uml.Package nearestPackage = association.getNearestPackage();
			// The comparison fails when the nearest package is not a Profile or has no matching
			// metamodel import, because getReferencedUMLMetaModel then returns null.
			if (target.eContainer() == getReferencedUMLMetaModel(nearestPackage, targetResource)) {
				// get or create the ElementImport for the metaclass
				ElementImport metaclassReference = ((Profile) nearestPackage).getMetaclassReference(target, true);
				metaclassReference.setAlias(target.getName());
				// The new or existing ElementImport may not have a row yet, in which case the id
				// is null and the problem is reported below.
				Integer id = context.getIdForElement(metaclassReference);
				if (id != null) {
					return id;
				}
			}
			// Reached when the metaclass is not in an imported metamodel or its ElementImport has
			// no id yet.
			String msg = "Could not resolve " + association.eClass().getName() + " end to UML metaclass '"
					+ target.getName() + "' in " + nearestPackage.eClass().getName() + " '" + nearestPackage.getName()
					+ "'; try to add an ElementImport for it.";
			SaveErrorHandler.reportSaveIssue(null, association, UMLPackage.Literals.ASSOCIATION__MEMBER_END,
					false, msg, context);
		}
		return 0;
	}

	/**
	 * Types stored as EA elements resolve to their own id. Types stored as connectors are
	 * represented by a newly inserted proxy element whose id is used instead. Any other kind
	 * yields 0, with a debug print only in debug mode.
	 */
	private static Integer getElementIdForAssociationEnd(EAFactoryContext context, Type target) {
		EAObjectType eaElementType = EAFactoryHelper.getEAElementType(target);
		if (eaElementType == EAObjectType.ELEMENT) {
			Integer id = context.getIdForElement(target);
			if (IDs.isValidId(id)) {
				return id;
			}
		} else if (eaElementType == EAObjectType.CONNECTOR) {
			// A proxy row is inserted on every call that reaches this branch.
			IDs ids = RelationshipCreator.insertProxyConnector(context, target);
			if (ids != null && IDs.isValidId(ids.id)) {
				return ids.id;
			}
		} else {
			if (EABridgeActivator.DEBUG_MODE) {
				System.err.println("RelationshipCreator.getElementIdForAssociationEnd() unsupported target: " + target);
			}
		}
		return 0;
	}

	/**
	 * Returns null unless the target already has a connector adapter with a non-empty guid and a
	 * valid id. Otherwise it writes a ProxyConnector element in the target's nearest package,
	 * whose Classifier columns reference that connector, and records the proxy row for the target
	 * in the context.
	 */
	private static IDs insertProxyConnector(EAFactoryContext context, Type target) {
		AbstractEAConnectorAdapter adapter = AbstractEAConnectorAdapter.adapt(target);
		IDs connectorIds = adapter == null ? null : adapter.getIDs();
		if (connectorIds == null || EAFactoryHelper.nullOrEmpty(connectorIds.guid) || !IDs.isValidId(connectorIds.id)) {
			return null;
		}
		Integer packageId = context.getIdForPackage(target.getNearestPackage());
		InsertionMap map = new InsertionMap(EAObjectType.ELEMENT, null, context);
		map.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProxyConnector.name());
		map.putString("Name", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProxyConnector.name());
		map.putInteger("Package_ID", packageId);
		map.putInteger("Classifier", connectorIds.id);
		map.putString("Classifier_guid", connectorIds.guid);
		IDs proxyIds = performInsert(context, map);
		context.addAdditional(target, EAObjectType.ELEMENT, proxyIds.guid, proxyIds.id);
		return proxyIds;
	}

	/**
	 * Scans the profile's metamodel references and returns the first imported Model that is
	 * flagged as a metamodel and loaded from the given resource; otherwise it returns null.
	 */
	private static Model getReferencedUMLMetaModel(
			org.eclipse.uml2.uml.Package profile, Resource umlMetaModelResource) {
		if (profile instanceof Profile) {
			for (Iterator<?> iterator = ((Profile) profile).getMetamodelReferences().iterator(); iterator.hasNext(); ) {
				PackageImport packageImport = (PackageImport) iterator.next();
				org.eclipse.uml2.uml.Package importedPackage = packageImport.getImportedPackage();
				if (importedPackage instanceof Model && ((Model) importedPackage).isMetamodel()
						&& importedPackage.eResource() == umlMetaModelResource) {
					return (Model) importedPackage;
				}
			}
		}
		return null;
	}

	/**
	 * Checks in order: missing end, then missing type, then unregistered type. It returns null
	 * when the end is fine, which prepareAssociationMap relies on when joining the source and
	 * target messages.
	 */
	private static String getErrorMessageForAssocEnd(Association association, Property sourceEnd, Type source,
			int sourceIdAsInt, String endType) {
		if (sourceEnd == null) {
			return association.eClass().getName() + " is missing " + endType + " end";
		} else if (source == null) {
			return endType + " type not set";
		} else if (sourceIdAsInt == 0) {
			return endType + " type not registered in EA model";
		}
		return null;
	}

	/**
	 * EA holds one note per column, so only the first owned comment is written and any further
	 * comments are reported. A blank body writes nothing. Escaping is skipped for columns listed
	 * in UNESCAPED_NOTE_COLUMNS.
	 */
	private static void addCommentToMap(EAFactoryContext context, UpdateMap map, Element element, String column) {
		if (!element.getOwnedComments().isEmpty()) {
			if (element.getOwnedComments().size() > 1) {
				SaveErrorHandler.reportSaveIssue(null, element, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, true, 
						"Multiple comments are not supported in EA but found for: " + element, context);
			}
			String body = ((Comment) element.getOwnedComments().get(0)).getBody();
			if (body != null && !body.trim().isEmpty()) {
				String escapedBody = UMLCommentHelper.umlCommentToEANoteText(body, 
						!UMLCommentHelper.UNESCAPED_NOTE_COLUMNS.contains(column));
				map.putString(column, escapedBody);
			}
		}
	}

	/**
	 * Maps the two navigability flags to EA direction text; neither end navigable gives
	 * "Unspecified".
	 */
	public static String directionToEAString(boolean sourceNavigable, boolean targetNavigable) {
		if (sourceNavigable) {
			if (targetNavigable) {
				return "Bi-Directional";
			} else {
				return "Destination -> Source";
			}
		} else if (targetNavigable) {
			return "Source -> Destination";
		}
		return "Unspecified";
	}

	/**
	 * The parent is the specific classifier and becomes the start object. If the general
	 * classifier has no valid id, nothing is inserted and IDs.EMPTY is returned. A report is
	 * raised only when the general lives outside the EA resource; a missing general leaves
	 * End_Object_ID unset.
	 */
	public static IDs insertGeneralization(EAFactoryContext context, Generalization generalization, EObject parent) {
		Integer parentId = context.getIdForElement(parent);
		checkElementAndParent(generalization, parent, parentId);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, generalization, context);
		insertion.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Generalization.name());
		insertion.putInteger("Start_Object_ID", parentId);
		Classifier general = generalization.getGeneral();
		if (general != null) {
			Integer targetId = context.getIdForElement(general);
			if (!IDs.isValidId(targetId)) {
				String message = checkResource(context, general);
				if (message != null) {
					String msg = "Target element of " + generalization + " does not have a valid id (" + targetId + "): " + message;
					SaveErrorHandler.reportSaveIssue(null, generalization, null, true, msg, context);
				}
				return IDs.EMPTY;
			}
			insertion.putInteger("End_Object_ID", targetId);
		}
		IDs ids = performInsert(context, insertion);
		if (ids != null) {
			// Only a non-substitutable generalization gets a custom property ("0"), so the default
			// substitutable case writes none.
			if (!generalization.isSubstitutable()) {
				String substitutable = buildXrefProperty("isSubstitutable", "Boolean", "0");
				performXrefInsert(context, "CustomProperties", "connector property", substitutable, insertion.guid,
						null, null);
			}
		}
		return ids;
	}

	public static IDs insertControlFlow(EAFactoryContext context, ControlFlow controlFlow, EObject parent) {
		return RelationshipCreator.insertActivityEdge(context, controlFlow, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ControlFlow);
	}

	/**
	 * Both flags are concatenated into one xref insert for the new connector.
	 */
	public static IDs insertObjectFlow(EAFactoryContext context, ObjectFlow objectFlow, EObject parent) {
		IDs ids = RelationshipCreator.insertActivityEdge(context, objectFlow, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.ObjectFlow);
		if (ids != null) {
			String isMulticast = buildXrefProperty("isMulticast", "Boolean", objectFlow.isMulticast() ? "-1" : "0");
			String isMultireceive = buildXrefProperty("isMultireceive", "Boolean", objectFlow.isMultireceive() ? "-1" : "0");
			performXrefInsert(context, "CustomProperties", "connector property", isMulticast + isMultireceive, ids.guid, null, null);
		}
		return ids;
	}

	/**
	 * The model is changed before insertion: an Artifact parent is added as client when the
	 * manifestation has no clients, so the start end can be resolved.
	 */
	public static IDs insertManifestation(EAFactoryContext context, Manifestation manifestation, EObject parent) {
		if (parent instanceof Artifact && manifestation.getClients().isEmpty()) {
			manifestation.getClients().add((Artifact) parent);
		}
		return insertDependencyOrUsage(context, manifestation, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Manifest.name(), null);
	}

	/**
	 * Unlike usage and abstraction, a plain dependency also receives the "dependency" stereotype
	 * unless stereotypes are ignored.
	 */
	public static IDs insertDependency(EAFactoryContext context, DirectedRelationship dependency, EObject parent) {
		return insertDependencyOrUsage(context, dependency, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Dependency.name(), "dependency");
	}

	public static IDs insertUsage(EAFactoryContext context, Usage usage, EObject parent) {
		return insertDependencyOrUsage(context, usage, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Usage.name(), null);
	}

	public static IDs insertAbstraction(EAFactoryContext context, Abstraction abstraction, EObject parent) {
		return insertDependencyOrUsage(context, abstraction, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Abstraction.name(), null);
	}

	/**
	 * Information flows use their own source and target features. The conveyed items are written
	 * afterwards using the guid of the new connector.
	 */
	public static IDs insertInformationFlow(EAFactoryContext context, InformationFlow informationFlow, EObject parent) {
		IDs ids = insertRelationship(context, informationFlow, parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.InformationFlow.name(), 
				null, UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_SOURCE, UMLPackage.Literals.INFORMATION_FLOW__INFORMATION_TARGET);
		RelationshipChanger.setInformationFlowConveyed(context, informationFlow, ids.guid, true);
		return ids;
	}
	private static IDs insertDependencyOrUsage(EAFactoryContext context, DirectedRelationship relationship, EObject parent, String connectorType, String stereotype) {
		return insertRelationship(context, relationship, parent, connectorType, stereotype, 
				UMLPackage.Literals.DEPENDENCY__CLIENT, UMLPackage.Literals.DEPENDENCY__SUPPLIER);
	}

	/**
	 * Shared path for directed relationships: the direction is always source to destination,
	 * sourceFeature sets Start_Object_ID, destFeature sets End_Object_ID, and the stereotype is
	 * written only when given and not globally ignored.
	 */
	private static IDs insertRelationship(EAFactoryContext context, DirectedRelationship relationship,
			EObject parent, String connectorType, String stereotype, EReference sourceFeature, EReference destFeature) {
		checkElementAndParent(relationship, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, relationship, context);
		insertion.putString("Connector_Type", connectorType);
		insertion.putString("Direction", "Source -> Destination");
		if (relationship instanceof NamedElement && ((NamedElement) relationship).getName() != null) {
			insertion.putString("Name", ((NamedElement) relationship).getName());
		}
		setRelationshipEnd(context, relationship, sourceFeature, true, insertion);
		setRelationshipEnd(context, relationship, destFeature, false, insertion);
		if (stereotype != null && !ignoreStereotypes) {
			insertion.putString("Stereotype", stereotype);
		}
		return performInsert(context, insertion);
	}

	public static IDs insertPackageImport(EAFactoryContext context, PackageImport packImport, EObject parent) {
		checkElementAndParent(packImport, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, packImport, context);
		insertion.putString("Stereotype", "import");
		insertion.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Package.name());
		insertion.putString("Direction", "Source -> Destination");
		insertion.putString("SourceAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		// Only a public import keeps public access on the destination; every other visibility is
		// written as private.
		insertion.putString("DestAccess", EAFactoryHelper.toEAString( 
				(VisibilityKind.PUBLIC_LITERAL == packImport.getVisibility()) ? 
						VisibilityKind.PUBLIC_LITERAL : VisibilityKind.PRIVATE_LITERAL));
		// A package parent resolves through the package helper, and any other parent through its
		// element id.
		int parentId = parent instanceof org.eclipse.uml2.uml.Package 
				? EAFactoryHelper.getElementIdForPackage(context, (org.eclipse.uml2.uml.Package) parent) 
						: context.getIdForElement(parent);
		insertion.putInteger("Start_Object_ID", parentId);
		Map.Entry<EObject, Integer> packageId = getConnectorReferenceId(context, packImport, 
				UMLPackage.Literals.PACKAGE_IMPORT__IMPORTED_PACKAGE, insertion.guid, null);
		// A null entry means the imported package was missing and already reported. An entry with
		// id 0 is an existing but unresolved package, which gets an adapter.
		if (packageId == null || !IDs.isValidId(packageId.getValue())) {
			insertion.putInteger("End_Object_ID", 0);
			if (packageId != null && packageId.getKey() != null) {
				packageId.getKey().eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						// A notification without a guid is ignored and answers false; otherwise
						// the imported package is written and the report cleared.
						if (guid == null) {
							return false;
						}						
						RelationshipChanger.setPackageImportPackage(context, packImport, addedElement);
						return reportFixedEAReferenceIfValid(context, true, insertion.guid, 
								UMLPackage.Literals.PACKAGE_IMPORT__IMPORTED_PACKAGE, true, true);
					}
				});
			}
		} else {
			insertion.putInteger("End_Object_ID", packageId.getValue());
		}
		return performInsert(context, insertion);
	}

	/**
	 * Same flow as package import, but access is always public, and the parent must be a Package
	 * because it is cast without a check.
	 */
	public static IDs insertPackageMerge(EAFactoryContext context, PackageMerge packMerge, EObject parent) {
		checkElementAndParent(packMerge, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, packMerge, context);
		insertion.putString("Stereotype", "merge");
		insertion.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Package.name());
		insertion.putString("Direction", "Source -> Destination");
		insertion.putString("SourceAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		insertion.putString("DestAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		int parentId = EAFactoryHelper.getElementIdForPackage(context, (org.eclipse.uml2.uml.Package) parent);
		insertion.putInteger("Start_Object_ID", parentId);
		Map.Entry<EObject, Integer> packageId = getConnectorReferenceId(context, packMerge, 
				UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE, insertion.guid, null);
		if (packageId == null || !IDs.isValidId(packageId.getValue())) {
			insertion.putInteger("End_Object_ID", 0);
			if (packageId != null && packageId.getKey() != null) {
				packageId.getKey().eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						if (guid == null) {
							return false;
						}						
						RelationshipChanger.setPackageMergePackage(context, packMerge, addedElement);
						return reportFixedEAReferenceIfValid(context, true, insertion.guid,
								UMLPackage.Literals.PACKAGE_MERGE__MERGED_PACKAGE, true, true);
					}
				});
			}
		} else {
			insertion.putInteger("End_Object_ID", packageId.getValue());
		}
		return performInsert(context, insertion);
	}

	/**
	 * Writes a StateFlow connector with the standard columns and resolves the source and target
	 * vertices independently. An unresolved side gets an adapter that sets it through
	 * StateMachineChanger once the vertex is added. The transition kind is stored as a custom
	 * property after insertion.
	 */
	public static IDs insertTransition(EAFactoryContext context, Transition transition, EObject parent) {
		checkElementAndParent(transition, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, transition, context);
		insertion.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.StateFlow.name());
		if (transition.getName() != null) {
			insertion.putString("Name", transition.getName());
		}
		addStandardConnectorColumns(insertion);
		insertion.putString("SourceStyle", "Union=0;Derived=0;AllowDuplicates=0;");
		insertion.putString("DestStyle", "Union=0;Derived=0;AllowDuplicates=0;");
		Map.Entry<EObject, Integer> source = getConnectorReferenceId(context, transition, 
				UMLPackage.Literals.TRANSITION__SOURCE, insertion.guid, null);
		Map.Entry<EObject, Integer> target = getConnectorReferenceId(context, transition, 
				UMLPackage.Literals.TRANSITION__TARGET, insertion.guid, null);
		insertion.putInteger("Start_Object_ID", source == null ? 0 : source.getValue());
		insertion.putInteger("End_Object_ID", target == null ? 0 : target.getValue());
		// getConnectorReferenceId never returns an entry with a null key, so only the id needs
		// checking before attaching the adapter.
		if (source != null && !IDs.isValidId(source.getValue())) {
			source.getKey().eAdapters().add(new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					if (guid == null) {
						return false;
					}
					StateMachineChanger.setTransitionSource(context, transition, addedElement);
					return reportFixedEAReferenceIfValid(context, true, insertion.guid, UMLPackage.Literals.TRANSITION__SOURCE, true, true);
				}
			});
		}
		if (target != null && !IDs.isValidId(target.getValue())) {
			target.getKey().eAdapters().add(new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					if (guid == null) {
						return false;
					}
					StateMachineChanger.setTransitionTarget(context, transition, addedElement);
					return reportFixedEAReferenceIfValid(context, true, insertion.guid, UMLPackage.Literals.TRANSITION__TARGET, true, true);
				}
			});
		}
		IDs ids = performInsert(context, insertion);
		if (ids != null && transition.getKind() != null) {
			String kind = buildXrefProperty("kind", "TransitionKind", transition.getKind().getName());
			RelationshipCreator.performXrefInsert(context, "CustomProperties", "connector property", kind, insertion.guid, null, null);
		}
		return ids;
	}

	public static IDs insertComponentRealization(EAFactoryContext context, ComponentRealization realization, EObject parent) {
		return insertRealization(context, realization, parent, "componentrealization", false);
	}
	public static IDs insertInterfaceRealization(EAFactoryContext context, InterfaceRealization realization, EObject parent) {
		return insertRealization(context, realization, parent, "interfacerealization", false);
	}
	public static IDs insertRealization(EAFactoryContext context, Realization realization, EObject parent) {
		return insertRealization(context, realization, parent, "realization", false);
	}	
	/**
	 * The supplierIsOwner flag decides which end is the start. Every caller passes false, so the
	 * client is written as Start_Object_ID and the supplier as End_Object_ID.
	 */
	private static IDs insertRealization(EAFactoryContext context, Realization realization, EObject parent, String stereotype, boolean supplierIsOwner) {
		checkElementAndParent(realization, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, realization, context);
		if (stereotype != null && !ignoreStereotypes) {
			insertion.putString("Stereotype", stereotype);
		}
		insertion.putString("Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.Realisation.name());
		if (realization.getName() != null) {
			insertion.putString("Name", realization.getName());
		}
		addStandardConnectorColumns(insertion);
		insertion.putString("SourceStyle", "Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Non-Navigable;");
		insertion.putString("DestStyle", "Union=0;Derived=0;AllowDuplicates=0;Owned=0;Navigable=Navigable;");
		setRelationshipEnd(context, realization, UMLPackage.Literals.DEPENDENCY__SUPPLIER, supplierIsOwner, insertion);
		setRelationshipEnd(context, realization, UMLPackage.Literals.DEPENDENCY__CLIENT, !supplierIsOwner, insertion);
		return performInsert(context, insertion);
	}

	/**
	 * Defaults for directed connectors: public access at both ends, a non-navigable source and a
	 * navigable destination.
	 */
	public static void addStandardConnectorColumns(InsertionMap insertion) {
		insertion.putString("Direction", "Source -> Destination");
		insertion.putString("SourceAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		insertion.putString("DestAccess", EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		insertion.putString("SourceContainment", "Unspecified");
		insertion.putString("DestContainment", "Unspecified");
		insertion.putString("SourceChangeable", "none");
		insertion.putString("DestChangeable", "none");
		insertion.putString("SourceTS", "instance");
		insertion.putString("DestTS", "instance");
		insertion.putBoolean("SourceIsNavigable", false);
		insertion.putBoolean("DestIsNavigable", true);
	}

	/**
	 * Resolves one relationship end into Start_Object_ID or End_Object_ID. The Supplier produces a
	 * fresh adapter each time one is attached, so each attachment has its own listener.
	 */
	private static void setRelationshipEnd(EAFactoryContext context, DirectedRelationship relationship, EReference endFeature, 
			boolean start, InsertionMap insertion) {
		Map.Entry<EObject, Integer> target = getConnectorReferenceId(context, relationship, endFeature, insertion.guid, null);
		Supplier<Adapter> targetAddedAdapter = () -> {
			return new AddedToEAAdapter() {
				@Override
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					if (guid == null) {
						return false;
					}
					RelationshipChanger.setEAConnectorEnd(context, relationship, endFeature, 
							addedElement, start ? RelationshipChanger.EAConnectorEnd.START : RelationshipChanger.EAConnectorEnd.END);
					return reportFixedEAReferenceIfValid(context, true, insertion.guid, endFeature, true, true);
				}
			};
		};
		String column = start ? "Start_Object_ID" : "End_Object_ID";
		if (target == null || !IDs.isValidId(target.getValue())) {
			insertion.putInteger(column, 0);
			if (target != null && target.getKey() != null) {
				target.getKey().eAdapters().add(targetAddedAdapter.get());
			}
		} else {
			insertion.putInteger(column, target.getValue());
			if (target.getKey() instanceof Element) {
				EAObjectType objectType = EAFactoryHelper.getEAElementType((Element)target.getKey());
				// For attribute and operation ends, the id column holds the owner's id (see
				// getTargetIdForRelationship), so the specific feature is identified separately
				// through its guid.
				if (EAObjectType.ATTRIBUTE.equals(objectType) || EAObjectType.OPERATION.equals(objectType)) {
					// we have an attribute/operation as end - use style extension to connect to the 
					// correct row in the EA diagram
					String guid = context.getGuidForElement(target.getKey());
					if (guid != null) {
						// For example, a start end whose feature has guid G appends "LFSP=GL;",
						// and an end appends "LFEP=GL;"; putOrExtendString lets both ends share
						// the StyleEx column.
						String extRef = "LF" + (start ? "S" : "E") + "P=" + guid + "L;";
						insertion.putOrExtendString("StyleEx", extRef);
					} else {
						// update the connector end once the attribute/operation is added
						String msg = String.format("%s %s is not (yet?) added to the database: %s", 
								relationship.eClass().getName(), endFeature.getName(), target.getKey());
						RelationshipCreator.reportBrokenEAReference(context, relationship, insertion.guid, 
								EAObjectType.CONNECTOR, null, endFeature, msg, false);
						target.getKey().eAdapters().add(targetAddedAdapter.get());						
					}
				}
			}
		}
	}

	/**
	 * An Activity parent is set as the edge's activity when none is set. Weight and guard are
	 * stored as their string values in PDATA3 and PDATA2, and source and target are resolved
	 * afterwards.
	 */
	private static IDs insertActivityEdge(EAFactoryContext context, ActivityEdge activityEdge, EObject parent, IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES connectorType) {
		if (parent instanceof Activity && activityEdge.getActivity() == null) {
			activityEdge.setActivity((Activity) parent);
		}
		checkElementAndParent(activityEdge, parent);
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, activityEdge, context);
		insertion.putString("Connector_Type", connectorType.name());
		insertion.putString("Direction", "Source -> Destination");
		if (activityEdge.getName() != null) {
			insertion.putString("Name", activityEdge.getName());
		}
		if (activityEdge.getWeight() != null) {
			insertion.putString("PDATA3", activityEdge.getWeight().stringValue());
		}
		if (activityEdge.getGuard() != null) {
			insertion.putString("PDATA2", activityEdge.getGuard().stringValue());
		}
		insertion.putBoolean("IsLeaf", activityEdge.isLeaf());
		setActivityEdgeEnd(context, activityEdge, true, true, insertion);
		setActivityEdgeEnd(context, activityEdge, false, false, insertion);
		return performInsert(context, insertion);
	}

	/**
	 * Both callers pass the same value for source and start, so the edge source always becomes the
	 * start object and the target the end object.
	 */
	private static void setActivityEdgeEnd(EAFactoryContext context, ActivityEdge activityEdge, boolean source,
			boolean start, InsertionMap insertion) {
		EReference ref = source ? UMLPackage.Literals.ACTIVITY_EDGE__SOURCE : UMLPackage.Literals.ACTIVITY_EDGE__TARGET;
		Map.Entry<EObject, Integer> target = getConnectorReferenceId(context, activityEdge, ref, insertion.guid, null);
		String column = start ? "Start_Object_ID" : "End_Object_ID";
		if (target == null || !IDs.isValidId(target.getValue())) {
			insertion.putInteger(column, 0);
			if (target != null && target.getKey() != null) {
				target.getKey().eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						if (guid == null) {
							return false;
						}
						if (start) {
							RelationshipChanger.setActivityEdgeSource(context, activityEdge, addedElement);					
						} else {
							RelationshipChanger.setActivityEdgeTarget(context, activityEdge, addedElement);
						}
						return reportFixedEAReferenceIfValid(context, true, insertion.guid, ref, true, true);
					}
				});
			}
		} else {
			insertion.putInteger(column, target.getValue());
		}
	}

	/**
	 * Returns null when the reference is empty, unset or not an Element, and reports it. Returns
	 * an entry of (target, 0) when the target kind is unsupported or has no valid id yet. Returns
	 * (target, id) otherwise. For many-valued references only the first element is used.
	 */
	private static Map.Entry<EObject, Integer> getConnectorReferenceId(EAFactoryContext context, Element connector, 
			EReference reference, String connectorGuid, Integer connectorId) {
		String featureName = connector.eClass().getName() +"."+reference.getName();
		Element target = null;
		if (reference.isMany()) {
			List<?> list = (List<?>) connector.eGet(reference);
			if (new HashSet<>(list).size() > 1 &&
					(UMLPackage.Literals.DEPENDENCY__CLIENT != reference ||
					list.size() != 2 || list.get(0) != list.get(1))) {
				// exception for the Dependency 'client' end: two entries are accepted
				// if both reference the same element
				SaveErrorHandler.reportSaveIssue(null, connector, reference, false, 
						"EA does not support multiple elements to be referenced for " + featureName, context);
			}
			// Checked after the multiplicity report, so a list with several distinct entries is
			// both reported and then resolved through its first entry.
			if (list.isEmpty() || !(list.get(0) instanceof Element)) {
				String msg = "EA connector is missing target: " + featureName;
				reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, 
						reference, msg, true);
				return null;
			}
			target = (Element) list.get(0);
		} else {
			Object refTarget = connector.eGet(reference);
			if (refTarget == null || !(refTarget instanceof Element)) {
				String msg = "Mandatory reference "+featureName+" is missing.";
				reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, 
						reference, msg, true);
				return null;
			}
			target = (Element) refTarget;
		}
		EAObjectType objectType = EAFactoryHelper.getEAElementType(target);
		String msg = checkTarget(objectType, target, featureName);
		if (msg != null) {
			reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, 
					reference, msg, true);
			// An unsupported target is still returned with id 0, so callers attach adapters to it,
			// but the broken reference has already been reported.
			return new AbstractMap.SimpleImmutableEntry<>(target, 0);
		}
		Integer targetId = getTargetIdForRelationship(objectType, target, context);
		if (!IDs.isValidId(targetId)) {
			String msg2 = checkResource(context, target);
			// An unresolved target inside the EA resource is not reported here; only targets
			// outside it or dangling ones are, since in-resource targets may still be added later.
			if (msg2 != null) {
				String msg3 = "Target element of " + featureName + " does not have a valid id (" + targetId + "): " + msg2;
				reportBrokenEAReference(context, connector, connectorGuid, EAObjectType.CONNECTOR, connectorId, 
						reference, msg3, true);
			}
			return new AbstractMap.SimpleImmutableEntry<>(target, 0);
		}
		return new AbstractMap.SimpleImmutableEntry<>(target, targetId);
	}

	/**
	 * Attributes and operations resolve to their owner's id because connectors attach to element
	 * rows. Null, CONNECTOR and other kinds yield null, which the callers treat as invalid.
	 */
	public static Integer getTargetIdForRelationship(EAObjectType objectType, Element target, EAFactoryContext context) {
		if (objectType == null) {
			return null;
		}
		switch (objectType) {
		case PACKAGE:
			return EAFactoryHelper.getElementIdForPackage(context, (org.eclipse.uml2.uml.Package) target);
		case ELEMENT:
			return context.getIdForElement(target);
		case ATTRIBUTE:
			return context.getIdForElement(target.getOwner());
		case OPERATION:
			return context.getIdForElement(target.getOwner());
		default:
			return null;
		}
	}

	/**
	 * Returns null for acceptable targets. Attributes and operations are accepted only when their
	 * owner maps to an EA element, and connectors are always rejected with a message. Any other
	 * enum constant throws IllegalStateException.
	 */
	private static String checkTarget(EAObjectType objectType, Element target, String featureName) {
		if (objectType == null) {
			return "Invalid target for EA connector ("+featureName+"): " + target.eClass().getName();
		}
		switch (objectType) {
		case PACKAGE:
			return null;
		case ELEMENT:
			return null;
		case ATTRIBUTE:
			if (!EAObjectType.ELEMENT.equals(EAFactoryHelper.getEAElementType(target.getOwner()))) {
				return "Connectors ("+featureName+") are only supported to EA attributes if the attribute is owned by an EA 'element'.";
			}
			return null;
		case OPERATION:
			if (!EAObjectType.ELEMENT.equals(EAFactoryHelper.getEAElementType(target.getOwner()))) {
				return "Connectors ("+featureName+") are only supported to EA operations if the operation is owned by an EA 'element'.";
			}
			return null;
		case CONNECTOR:
			return "Connectors ("+featureName+") are only supported between EA 'elements', not to an element of type '" + target.eClass().getName() + "'.";
		default:
			throw new IllegalStateException("Unreachable code!");
		}
	}

	/**
	 * Returns null when the object is in the EA resource, so callers stay silent for in-resource
	 * objects that simply have no id yet. It returns a message for dangling objects or objects in
	 * another resource.
	 */
	private static String checkResource(EAFactoryContext context, EObject object) {
		if (object.eResource() == null) {
			return "Dangling model element is not contained in any resource: " + object;
		} else if (!object.eResource().equals(context.getEAResource())) {
			return "Model element is contained in a different Resource but the EA Resource does not support such cross-references: " + object.eResource().getURI() + "#" + UMLUtil.getQualifiedText(object);
		}
		return null;
	}

	/**
	 * Callback that prepareAssociationMap invokes once all columns are in the map. It must return
	 * non-null ids, because their guid and id are read for reporting; insertAssociation supplies
	 * one that performs the insert.
	 */
	public interface IDRetriever {

		IDs getIDs();
	}
}
