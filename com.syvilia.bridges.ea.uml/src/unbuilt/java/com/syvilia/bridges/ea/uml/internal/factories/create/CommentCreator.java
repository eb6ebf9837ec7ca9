/*
 * Saves UML comments through insertion and update maps keyed by column name. insertComment picks
 * one of two paths: a comment that counts as the parent's note-column comment is written into a
 * column of the parent's own row, while any other comment becomes a new Note element plus NoteLink
 * connectors to the elements it annotates. The Note row is inserted before its links because each
 * link uses the note's new ID as its start object. Annotated connectors are instead listed in the
 * note's PDATA4 field, and ones not yet saved get an adapter that links them once they are added.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.changers.CommentChanger;
import com.syvilia.bridges.ea.uml.internal.changers.SlotChanger;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLPackage;

public class CommentCreator extends AbstractCreator {

	public static IDs insertComment(EAFactoryContext context, Comment comment, Element parent) {
		// Note-column path: the body goes into the parent's row, so an empty or null body writes
		// nothing and returns IDs.EMPTY.
		if (UMLCommentHelper.isNoteColumnComment(comment, parent)) {
			UMLCommentHelper.checkAnnotatedElements(context, comment, parent);
			// should not have multiple "note" comments!
			checkForMultipleComments(context, parent);

			context.getAdapterFactory().adapt(comment);

			if (!EAFactoryHelper.nullOrEmpty(comment.getBody())) {
				return insertCommentIntoNoteColumn(context, comment.getBody(), parent);

			} else {
				return IDs.EMPTY;
			}
		}

		// The note must exist first, since ids.id becomes the Start_Object_ID of every link
		// created below.
		IDs ids = insertNote(context, comment, parent);

		// handle annotated elements
		for (Element element : comment.getAnnotatedElements()) {
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType(element);
			// Annotated elements without a valid ID are skipped silently; for ELEMENT this ID is
			// used as is, while PACKAGE is re-resolved through getIdForElement.
			Integer id = context.getIdFor(element, eaElementType);

			if (IDs.isValidId(id)) {
				switch (eaElementType) {
				case ELEMENT: {
					break;
				}
				case PACKAGE: {
					id = context.getIdForElement(element);
					if (!IDs.isValidId(id)) {
						continue;
					}
					break;
				}
				// Features are not link endpoints themselves: the connector ends at the containing
				// element and carries the feature GUID, and continue skips the generic link below
				// so each feature gets only one connector.
				case ATTRIBUTE:
				case OPERATION: {
					id = context.getIdForElement(element.eContainer());
					if (IDs.isValidId(id)) {
						// link to the containing element, pointing at the feature via its GUID
						String featureGuid = context.getGuidForElement(element);
						insertNoteLink(context, ids.id, id, featureGuid);
					}
					continue;
				}
				default: {
					continue;
				}
				}

				// adding annotatedElement (not a feature, just a link from
				// element to some other element)
				insertNoteLink(context, ids.id, id, null);
			}
		}

		return ids;
	}

	/**
	 * Only note-column comments with a non-blank body are counted; bodies "a", "  " and "b" give a
	 * count of 2, which is reported as a save issue.
	 */
	private static void checkForMultipleComments(EAFactoryContext context, Element element) {

		int count = 0;
		for (Comment c : element.getOwnedComments()) {
			if (UMLCommentHelper.isNoteColumnComment(c, element)) {

				// only count comments with a non-blank body
				if (c.getBody() != null && !c.getBody().trim().isEmpty()) {
					count++;
				}
			}
		}

		if (count > 1) {
			String msg = "Element must contain at most 1 comment that annotates it, but it has " + count;
			SaveErrorHandler.reportSaveIssue(null, element, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, true, msg, context);
		}
	}

	/**
	 * The comment's note is the start object and the annotated element the end object.
	 */
	public static IDs insertNoteLink(EAFactoryContext context, Integer commentId, Integer elementId,
			String featureGuid) {
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, null, context);

		insertion.putString("Connector_Type",
				IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name());
		insertion.putInteger("Start_Object_ID", commentId);
		insertion.putInteger("End_Object_ID", elementId);
		insertion.putBoolean("DestIsNavigable", Boolean.TRUE);

		// see if we have a Feature/Property
		if (!EAFactoryHelper.nullOrEmpty(featureGuid)) {
			// For a feature GUID G this stores "LFEP=GR;", tying the link end to that feature of
			// the end element.
			insertion.putString("StyleEx", "LFEP=" + featureGuid + "R;");
		}

		return performInsert(context, insertion);
	}

	private static IDs insertNote(EAFactoryContext context, Comment comment, Element parent) {
		// find parent ID
		int[] parentIDs = getParentIDs(context, parent);

		// check validity
		checkElementAndParent(comment, parent, parentIDs);

		// insert object
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, comment, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Note.name());
		insertion.putInteger("Package_ID", parentIDs[0]);
		insertion.putInteger("ParentID", parentIDs[1]);
		insertion.putString("Note", comment.getBody() == null ? "" : comment.getBody());
		// PDATA4 is filled into this same map before the insert, so connector references are
		// stored with the note row.
		insertion.putString("Name", validateName(context, null, comment));

		addNoteLinkConnectors(comment, comment.getAnnotatedElements(), insertion, context);

		return performInsert(context, insertion);
	}

	public static void addNoteLinkConnectors(final Element element, List<Element> linkedElements,
			UpdateMap map, final EAFactoryContext context) {

		// we only allow connectors here
		List<Integer> ids = new LinkedList<Integer>();
		for (Element linkedElement : linkedElements) {

			EAObjectType eaElementType = EAFactoryHelper.getEAElementType(linkedElement);
			// Only connectors can be referenced here; other annotated elements are linked by
			// insertComment instead.
			if (eaElementType != EAObjectType.CONNECTOR) {
				continue;
			}

			Integer id = context.getIdForConnector(linkedElement);
			if (IDs.isValidId(id)) {
				ids.add(id);
			} else {
				// A connector not yet saved gets an adapter that adds it as an annotated element
				// once it is saved; the adapter returns true after handling the notification.
				if (!EAResourceUtils.isEAConnectedElement(linkedElement)) {
					linkedElement.eAdapters().add(new AddedToEAAdapter() {
						@Override
						protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
							if (element instanceof Comment) {
								CommentChanger.addAnnotatedElements(context, (Comment) element,
										Collections.singletonList(addedElement));
							} else {
								// TODO: add support for other elements
								System.err.println("CommentCreator.addNoteLinkConnectors(...) ADD SUPPORT FOR: "
										+ element.eClass().getName());
							}

							return true;
						}
					});
				} else {
					// The connector is already connected but has no ID, so the issue is reported
					// on the annotated-element or constrained-element feature, depending on the
					// owner's kind.
					String msg = "Could not save ID for constrained connector: " + linkedElement;
					SaveErrorHandler.reportSaveIssue(null, element,
							element instanceof Comment ? UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT
									: UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT, true, msg, context);
				}
			}
		}

		// When no connector IDs were found, PDATA4 is not written at all.
		if (!ids.isEmpty()) {
			String idrefString = buildConnectorIdRefString(ids);
			map.putString("PDATA4", idrefString);
		}
	}

	/**
	 * Numbers entries from 1 in list order, so [7, 12] yields "idref1=7;idref2=12;"; a null or
	 * empty list yields null.
	 */
	public static String buildConnectorIdRefString(List<Integer> connectorIds) {
		if (EAFactoryHelper.nullOrEmpty(connectorIds)) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < connectorIds.size(); i++) {
			sb.append("idref").append(i + 1).append("=").append(connectorIds.get(i)).append(";");
		}

		return sb.toString();
	}

	public static IDs insertCommentIntoNoteColumn(EAFactoryContext context, String body, Element parent) {
		// For a slot the body is not written directly; the owning instance's slots are updated as
		// a whole by SlotChanger.
		if (parent instanceof Slot) {
			SlotChanger.updateSlots(context, ((Slot) parent).getOwningInstance());

		} else {
			UMLCommentHelper.CommentMetaInfo info = UMLCommentHelper.getCommentMetaInfo(context, parent);
			insertCommentIntoNoteColumn(context, body, info);
		}

		// Both branches update existing rows and create none, so no new IDs are returned.
		return IDs.EMPTY;
	}

	public static void insertCommentIntoNoteColumn(EAFactoryContext context, String body,
			UMLCommentHelper.CommentMetaInfo info) {
		// Writes body into info.noteColumn of info.table for the rows matched by
		// info.whereCondition.
		UpdateMap update = new UpdateMap(null);
		update.putString(info.noteColumn, body);

		performUpdate(context, info.table, info.whereCondition, update);
	}
}
