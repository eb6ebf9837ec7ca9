/*
 * Writes UML connectors into the EA database as t_connector rows, storing each connector end as
 * Source or Dest columns of its connector's row. insertConnector resolves both ends through
 * getConnectorEndId, which returns either an Integer EA object ID or a String error. It then
 * inserts the row with fixed defaults and per-end cardinality, ordering and uniqueness, and either
 * reports a broken reference or marks the end adapters as source and destination. Ends that use a
 * part with port are resolved by walking the part hierarchy with buildPartHierarchy and
 * getOrCreatePartId. Where a part or type is not yet in EA, an adapter is registered that retries
 * through RelationshipConnectorChanger once it appears. insertConnectorEnd handles an end added to
 * an existing connector.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedConnectorEndAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipConnectorChanger;
import com.syvilia.bridges.ea.uml.internal.rows.IConnectorRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.EncapsulatedClassifier;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.VisibilityKind;

@SuppressWarnings("restriction")
public class ConnectorCreator extends AbstractCreator implements IConnectorRow {

	/**
	 * Ends at index 0 and 1 become source and target. Missing ends give null roles and IDs. The
	 * row is inserted even when an end cannot be resolved, and the error is reported afterwards
	 * because the message needs the new connector ID.
	 */
	public static IDs insertConnector(EAFactoryContext context, Connector connector, EObject parent) {
		ConnectorEnd sourceEnd = (connector.getEnds().size() > 0) ? connector.getEnds().get(0) : null;
		ConnectorEnd targetEnd = (connector.getEnds().size() > 1) ? connector.getEnds().get(1) : null;
		ConnectableElement sourceRole = (sourceEnd == null) ? null : sourceEnd.getRole();
		ConnectableElement targetRole = (targetEnd == null) ? null : targetEnd.getRole();
		Property sourcePartWithPort = (sourceEnd == null) ? null : sourceEnd.getPartWithPort();
		Property targetPartWithPort = (targetEnd == null) ? null : targetEnd.getPartWithPort();
		Integer sourceRoleId = (sourceRole == null) ? null : context.getIdForElement(sourceRole);
		Integer targetRoleId = (targetRole == null) ? null : context.getIdForElement(targetRole);
		// These defaults of 0 remain when an end resolves to an error String instead of an ID.
		Integer sourceId = 0;
		Integer targetId = 0;

		Object sourceIdOrError = getConnectorEndId(context, connector, sourceEnd, parent, sourceRole, sourcePartWithPort,
				sourceRoleId);
		Object targetIdOrError = getConnectorEndId(context, connector, targetEnd, parent, targetRole, targetPartWithPort,
				targetRoleId);

		// Only an Integer result replaces the default; a String result is kept for the error
		// report below.
		if (sourceIdOrError instanceof Integer)
			sourceId = (Integer) sourceIdOrError;
		if (targetIdOrError instanceof Integer)
			targetId = (Integer) targetIdOrError;

		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, connector, context);

		insertion.putString(COL_CONNECTOR_TYPE, "Connector");
		insertion.putString(COL_NAME, validateName(context, connector.getName(), connector,
				UMLPackage.Literals.NAMED_ELEMENT__NAME, true));

		insertion.putInteger(COL_START_OBJECT_ID, sourceId);
		insertion.putInteger(COL_END_OBJECT_ID, targetId);
		// Navigability is fixed (source not navigable, destination navigable) rather than taken
		// from the ends.
		insertion.putBoolean(COL_SOURCEISNAVIGABLE, false);
		insertion.putBoolean(COL_DESTISNAVIGABLE, true);
		insertion.putString(COL_DIRECTION, "Unspecified");
		// AllowDuplicates is the inverse of isUnique: a unique end writes 0, and a non-unique or
		// absent end writes 1.
		insertion.putString(COL_SOURCESTYLE,
				"Union=0;Derived=0;AllowDuplicates=" + ((sourceEnd != null && sourceEnd.isUnique()) ? "0" : "1")
						+ ";Owned=0;Navigable=Unspecified;");
		insertion.putString(COL_DESTSTYLE,
				"Union=0;Derived=0;AllowDuplicates=" + ((targetEnd != null && targetEnd.isUnique()) ? "0" : "1")
						+ ";Owned=0;Navigable=Unspecified;");
		// dummy position values
		insertion.putString(COL_PDATA5, "SX=" + 0 + ";SY=" + 0 + ";EX=" + 0 + ";EY=" + 0 + ";");

		// Cardinality columns are written only for ends that exist.
		if (sourceEnd != null)
			insertion.putString(COL_SOURCECARD, EABounds.prepareBoundsForEA(sourceEnd));
		if (targetEnd != null)
			insertion.putString(COL_DESTCARD, EABounds.prepareBoundsForEA(targetEnd));

		// The ordered flag is 1 only when the end exists and is ordered.
		insertion.putInteger(COL_SOURCEISORDERED, (sourceEnd == null || !sourceEnd.isOrdered()) ? 0 : 1);
		insertion.putInteger(COL_DESTISORDERED, (targetEnd == null || !targetEnd.isOrdered()) ? 0 : 1);

		// Both ends are always written with public access.
		insertion.putString(COL_SOURCEACCESS, EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));
		insertion.putString(COL_DESTACCESS, EAFactoryHelper.toEAString(VisibilityKind.PUBLIC_LITERAL));

		IDs ids = performInsert(context, insertion);

		// One report covers both ends. For example, when both fail the message reads "Could not
		// (yet) determine connector source end (...) and connector target end (...) for connector
		// with ID: N", with N from the inserted row.
		if (sourceIdOrError instanceof String || targetIdOrError instanceof String) {
			String msg = "Could not (yet) determine ";
			if (sourceIdOrError instanceof String) {
				msg = msg + "connector source end (" + sourceIdOrError + ")";
			}
			if (targetIdOrError instanceof String) {
				msg = msg + (sourceIdOrError instanceof String ? " and " : "") + "connector target end ("
						+ targetIdOrError + ")";
			}
			msg = msg + " for connector with ID: " + ids.id;
			reportBrokenEAReference(context, connector, ids.guid, EAObjectType.CONNECTOR, ids.id,
					UMLPackage.Literals.CONNECTOR_END__ROLE, msg, true);
		} else {
			// The casts rely on the adapter factory returning EAExtendedConnectorEndAdapter for
			// connector ends.
			EAAdapter sourceEndAdapter = context.getAdapterFactory().adapt(sourceEnd);
			EAAdapter targetEndAdapter = context.getAdapterFactory().adapt(targetEnd);
			((EAExtendedConnectorEndAdapter) sourceEndAdapter).setIsSourceEnd();
			((EAExtendedConnectorEndAdapter) targetEndAdapter).setIsDestEnd();
		}

		return ids;
	}

	/**
	 * Every path returns IDs.EMPTY, because an end has no row of its own and is stored in its
	 * connector's row.
	 */
	public static IDs insertConnectorEnd(EAFactoryContext context, ConnectorEnd child, Connector parent) {
		// An end that already has an adapter is skipped, so the same end is not processed twice.
		if (EAAdapterImpl.adapt(child) != null) {
			return IDs.EMPTY;
		}

		// When the new end lands at index 0 in front of an existing end, the existing end's data,
		// stored in the Source columns, is copied to the Dest columns first. After that, setting
		// the role on the new end can fill the source side.
		if (parent.getEnds().indexOf(child) == 0 && parent.getEnds().size() > 1) {
			// the existing end becomes the target end
			moveSourceToTarget(context, parent, parent.getEnds().get(1));
		}

		context.getAdapterFactory().adapt(child);

		// A non-null error is reported as a change issue on the parent's end feature, and the
		// source and destination marking is then skipped.
		String error = RelationshipConnectorChanger.setConnectorEndRole(context, child, child.getRole());
		if (error != null) {
			SaveErrorHandler.reportChangeIssue(null, parent, UMLPackage.Literals.CONNECTOR__END, true, error, context);
		}
		// Marking needs both ends; index 0 is always the source and index 1 the destination.
		if (parent.getEnds().size() > 1 && error == null) {
			EAAdapter sourceAdapter = context.getAdapterFactory().adapt(parent.getEnds().get(0));
			((EAExtendedConnectorEndAdapter) sourceAdapter).setIsSourceEnd();
			EAAdapter targetAdapter = context.getAdapterFactory().adapt(parent.getEnds().get(1));
			((EAExtendedConnectorEndAdapter) targetAdapter).setIsDestEnd();
		}
		return IDs.EMPTY;
	}

	/**
	 * A single UPDATE copies every Source column, including Start_Object_ID, into its Dest
	 * counterpart. The Source columns are left unchanged for the caller to overwrite. An SQL
	 * failure goes to handleSqlException instead of being thrown.
	 */
	private static void moveSourceToTarget(EAFactoryContext context, Connector connector, ConnectorEnd connectorEnd) {
		Integer connectorId = context.getIdForConnector(connector);
		String sql = "UPDATE t_connector SET"
				+ " End_Object_ID=Start_Object_ID,"
				+ "DestAccess=SourceAccess,DestCard=SourceCard,DestChangeable=SourceChangeable,DestConstraint=SourceConstraint,DestElement=SourceElement,DestIsAggregate=SourceIsAggregate,DestIsNavigable=SourceIsNavigable,DestIsOrdered=SourceIsOrdered,DestQualifier=SourceQualifier,DestRole=SourceRole,DestRoleNote=SourceRoleNote,DestRoleType=SourceRoleType,DestStereotype=SourceStereotype,DestStyle=SourceStyle WHERE Connector_ID="
				+ connectorId;
		try {
			context.db.executeSql(new String[] { sql }, new String[0]);
		} catch (SQLException e) {
			handleSqlException(e, "SQL update of t_connector failed to move source connector end to dest");
		}
	}

	/**
	 * Resolves one of three cases. With a part with port, the result is the ID of the port
	 * instance on that part. When the role is a port owned by the parent classifier, the result is
	 * roleId. Any other role must share the connector's container and also yields roleId. Every
	 * rule violation returns a descriptive String instead.
	 */
	public static Object getConnectorEndId(EAFactoryContext context, Connector connector, ConnectorEnd connectorEnd,
			EObject parent, ConnectableElement role, Property partWithPort, Integer roleId) {
		if (partWithPort != null) {
			if (!(role instanceof Port)) {
				return "PartWithPort is not null, thus, role must refer to a port: "
						+ connector.getQualifiedName();
			}
			if (partWithPort instanceof Port) {
				return "PartWithPort of a connector end must not be a port but it is: "
						+ partWithPort.getQualifiedName();
			}
			// The hierarchy is computed before the type checks but used only after they pass.
			List<Property> partHierarchy = buildPartHierarchy(parent, partWithPort);
			Type partType = partWithPort.getType();
			if (partType == null) {
				// One-shot listener: on the first SET of this part's type it writes the end's part
				// with port at once if the new type is already in EA. Otherwise it waits on the
				// new type's addition to EA, and then it removes itself.
				partWithPort.eAdapters().add(new AdapterImpl() {
					@Override
					public void notifyChanged(Notification msg) {
						if (msg.getEventType() == Notification.SET
								&& msg.getFeature() == UMLPackage.Literals.TYPED_ELEMENT__TYPE
								&& msg.getNotifier() == partWithPort) {
							Type newType = partWithPort.getType();
							if (EAResourceUtils.isEAConnectedElement(newType)) {
								RelationshipConnectorChanger.setConnectorEndPartWithPort(context, connectorEnd, partWithPort);
							} else {
								newType.eAdapters().add(new AddedToEAAdapter() {
									@Override
									protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
										// The retry writes only when the connector itself has
										// reached EA by then.
										if (EAResourceUtils.isEAConnectedElement(connector)) {
											RelationshipConnectorChanger.setConnectorEndPartWithPort(context, connectorEnd, partWithPort);
										}
										return true;
									}
								});
							}
							partWithPort.eAdapters().remove(this);
						}
					}
				});
				return "PartWithPort of a connector end must have a type but it does not: "
						+ partWithPort.getQualifiedName();
			}
			if (!(partType instanceof EncapsulatedClassifier)) {
				return "PartWithPort of a connector end must have an encapsulated classifier as type but it does not: "
						+ partType.getQualifiedName() + " : " + partType.eClass().getName();
			}
			if (!((EncapsulatedClassifier) partType).getOwnedPorts().contains(role)) {
				return "Type of PartWithPort of a connector end must own the end's role as port but it does not: "
						+ partType.getQualifiedName();
			}
			// For a nested part this may insert intermediate part instances, giving the ID of the
			// innermost one.
			Integer partId = getOrCreatePartId(context, partHierarchy);
			Integer partTypeId = context.getIdForElement(partType);

			// A missing part or part type ID registers a retry on the missing element and returns
			// an error, so the connector is saved with a 0 end for now.
			if (partId == null) {
				partWithPort.eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						if (EAResourceUtils.isEAConnectedElement(connector)) {
							RelationshipConnectorChanger.setConnectorEndPartWithPort(context, connectorEnd, partWithPort);
						}
						return true;
					}
				});
				return "Cannot find part ID, maybe it is not yet added to EA database: " + partWithPort;
			}
			if (partTypeId == null) {
				partType.eAdapters().add(new AddedToEAAdapter() {
					@Override
					protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
						if (EAResourceUtils.isEAConnectedElement(connector)) {
							RelationshipConnectorChanger.setConnectorEndPartWithPort(context, connectorEnd, partWithPort);
						}
						return true;
					}
				});
				return "Cannot find ID of part type, maybe it is not yet added to EA database: " + partType;
			}

			checkElementIds(partId, partTypeId);

			// make sure that there is a part with port inserted and cached into EAs, so this
			// connector end (port) can be referenced
			IDs portIDs = ElementCreator.getOrInsertPartPort(context, partId, roleId, ((Port) role));

			// The end refers to the port instance on the part, not to the port's own ID in roleId.
			return portIDs.id;
		} else {
			if (role instanceof Port) {
				if (!(parent instanceof EncapsulatedClassifier)
						|| !((EncapsulatedClassifier) parent).getOwnedPorts().contains(role)) {
					return "If role is of type port, then the containing classifier must own the role but it does not: "
							+ role.getQualifiedName();
				}
				return roleId;
			} else if (role != null) {
				// A plain part role must sit in the same container as the connector.
				if (!role.eContainer().equals(connector.eContainer())) {
					return "Role is expected to be a part of the same container as the connector's container but it is not: "
							+ role.getQualifiedName();
				}
				return roleId;
			} else {
				return "Role is not set";
			}
		}
	}

	/**
	 * Returns the chain of parts from one owned by root down to leafPart. For example, [a, b,
	 * leafPart] means a is a part of root, b is a part of a's type, and leafPart is a part of b's
	 * type. The list is empty when either argument is null or leafPart is unreachable.
	 */
	public static List<Property> buildPartHierarchy(EObject root, Property leafPart) {
		if (root == null || leafPart == null) {
			return Collections.emptyList();
		}
		if (leafPart.getOwner() == root) {
			return Collections.singletonList(leafPart);
		}

		LinkedList<Property> hierarchy = new LinkedList<Property>();
		if (buildPartHierarchy(root, leafPart, hierarchy)) {
			return hierarchy;
		}
		return Collections.emptyList();
	}

	/**
	 * Depth-first search over part types: hierarchy holds the current path, each part is appended
	 * before testing and removed on backtrack, so a true result leaves exactly the path in the
	 * list.
	 */
	private static boolean buildPartHierarchy(EObject current, Property leafPart, LinkedList<Property> hierarchy) {
		if (current instanceof EncapsulatedClassifier) {
			for (Property part : ((EncapsulatedClassifier) current).getParts()) {
				hierarchy.add(part);
				if (part == leafPart) {
					return true;
				}
				Type partType = part.getType();
				// Recursion stops once a type occurs twice on the path. A type A with a part p of
				// type A is entered for [p], but not again for [p, p], so the search through
				// cyclic types ends.
				if (!isTypeRepeated(hierarchy, partType) && buildPartHierarchy(partType, leafPart, hierarchy)) {
					return true;
				}
				hierarchy.removeLast();
			}
			return false;
		}
		return false;
	}

	/**
	 * The threshold is more than one because the part just appended already counts once.
	 */
	private static boolean isTypeRepeated(List<Property> hierarchy, Type type) {
		int count = 0;
		for (Property p : hierarchy) {
			if (p.getType() == type) {
				count++;
			}
		}
		return count > 1;
	}

	/**
	 * The first part's ID is looked up directly, and each later part is resolved inside the
	 * previous ID through getOrInsertPartPart. Any null stops the walk with null. An empty list
	 * skips the loop and also returns null.
	 */
	public static Integer getOrCreatePartId(EAFactoryContext context, List<Property> partHierarchy) {
		if (partHierarchy == null) {
			return null;
		}
		if (partHierarchy.size() == 1) {
			return context.getIdForElement(partHierarchy.get(0));
		} else {
			Integer id = null;
			for (Property part : partHierarchy) {
				if (id == null) {
					id = context.getIdForElement(part);
				} else {
					IDs ids = ElementCreator.getOrInsertPartPart(context, id, part);
					id = (ids != null) ? Integer.valueOf(ids.id) : null;
				}
				if (id == null) {
					return null;
				}
			}
			return id;
		}
	}

}
