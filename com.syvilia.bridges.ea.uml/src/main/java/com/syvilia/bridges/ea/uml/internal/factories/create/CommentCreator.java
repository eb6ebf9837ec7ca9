/*
 * Writes a UML comment to the Enterprise Architect store in one of two ways. When UMLCommentHelper
 * says the comment belongs in its parent's note column, the body is written by updating that
 * column, or by refreshing the owning instance's slots when the parent is a Slot, and IDs.EMPTY is
 * returned. Otherwise a Note element row is inserted under the parent, and a NoteLink connector
 * row is then inserted from the note to each annotated package, element, attribute or operation
 * that already has an id. Annotated connectors are not linked by connector rows; their ids go into
 * the note's PDATA4 column as idref entries, and connectors not yet in EA get an adapter that
 * hands them to CommentChanger once they arrive.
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

/**
 * Inserts UML comments into Enterprise Architect, either as note elements or
 * into note columns (see {@link UMLCommentHelper}).
 */
public class CommentCreator extends AbstractCreator {

	/**
	 * Returns the new note's IDs, or IDs.EMPTY for a note-column comment, since that case creates
	 * no row of its own.
	 */
	public static IDs insertComment(final EAFactoryContext context, final Comment comment, final Element parent) {

		if (UMLCommentHelper.isNoteColumnComment(comment, parent)) {
			// The checks run before the comment is adapted or written, so their reports come
			// before any column update.
			UMLCommentHelper.checkAnnotatedElements(context, comment, parent);
			// Only 1 Comment can be set to the note column
			checkForMultipleComments(context, parent);

			// The comment is adapted even when its body is empty, so it gets its adapter whether
			// or not anything is written.
			context.getAdapterFactory().adapt(comment);
			if (!EAFactoryHelper.nullOrEmpty(comment.getBody()))
				return insertCommentIntoNoteColumn(context, comment.getBody(), parent);

			// A null or empty body leaves the note column untouched.
			return IDs.EMPTY;

		}

		// 1 - save comment
		IDs ids = insertNote(context, comment, parent);

		// 2 - save comment with the corresponding source element
		for (Element annotatedElement : comment.getAnnotatedElements()) {
			// The id is first looked up by the element's own EA type, so an annotated element not
			// yet saved is skipped here entirely.
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType(annotatedElement);
			Integer id = context.getIdFor(annotatedElement, eaElementType);
			if (IDs.isValidId(id)) {
				String featureGuid = null;
				switch (eaElementType) {
				case PACKAGE:
					// A package is linked through its element row, so the package id is swapped
					// for that element id, and the link is skipped if there is none.
					id = context.getIdForElement(annotatedElement);
					if (!IDs.isValidId(id)) {
						continue;
					}
					break;
				case ELEMENT:
					break;
				case ATTRIBUTE:
				// The link ends on the owning element and names the feature by its GUID in
				// StyleEx; the continue keeps the shared insert below from adding a second link.
				case OPERATION:
					// features are linked via their owning element
					id = context.getIdForElement(annotatedElement.eContainer());
					if (IDs.isValidId(id)) {
						featureGuid = context.getGuidForElement(annotatedElement);
						insertNoteLink(context, ids.id, id, featureGuid);
					}
					continue;
				// Any other type, connectors included, gets no link row here; annotated connectors
				// were already written to PDATA4 by insertNote.
				default:
					continue;
				}

				insertNoteLink(context, ids.id, id, featureGuid);
			}
		}

		return ids;
	}

	/**
	 * Counts owned comments that would also go to this element's note column and have a non-blank
	 * body; more than one is reported, but the insert still goes ahead.
	 */
	private static void checkForMultipleComments(EAFactoryContext context, Element element) {
		int count = 0;
		for (Comment c : element.getOwnedComments()) {
			if (UMLCommentHelper.isNoteColumnComment(c, element) && c.getBody() != null
					&& !c.getBody().trim().isEmpty()) {
				++count;
			}
		}

		if (count > 1) {
			String msg = "Element must contain at most 1 comment that annotates it, but it has " + count;
			SaveErrorHandler.reportSaveIssue(null, element, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, true, msg,
					context);
		}
	}

	/**
	 * The note is the start object and the annotated element the end object; with a feature GUID
	 * such as {A1}, StyleEx becomes "LFEP={A1}R;".
	 */
	public static IDs insertNoteLink(final EAFactoryContext context, final Integer commentId,
			final Integer elementId, final String featureGuid) {
		InsertionMap insertion = new InsertionMap(EAObjectType.CONNECTOR, null, context);
		insertion.putString(
				"Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name());
		insertion.putInteger("Start_Object_ID", commentId);
		insertion.putInteger("End_Object_ID", elementId);
		insertion.putBoolean("DestIsNavigable", Boolean.TRUE);
		if (!EAFactoryHelper.nullOrEmpty(featureGuid))
			insertion.putString("StyleEx", "LFEP=" + featureGuid + "R;");

		return performInsert(context, insertion);
	}

	/**
	 * parentIDs[0] is used as the package id and parentIDs[1] as the parent element id of the new
	 * note row.
	 */
	private static IDs insertNote(final EAFactoryContext context, final Comment comment, final Element parent) {

		// element + parent check
		final int[] parentIDs = getParentIDs(context, parent);
		checkElementAndParent(comment, parent, parentIDs);

		// update and validate name
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, comment, context);
		insertion.putString(
				"Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Note.name());

		insertion.putInteger("Package_ID", parentIDs[0]);
		insertion.putInteger("ParentID", parentIDs[1]);

		String escapedNote = UMLCommentHelper.umlCommentToEANoteText(comment.getBody(), false);
		// A null escaped body is stored as an empty string.
		insertion.putString("Note", escapedNote == null ? "" : escapedNote);
		insertion.putString("Name", validateName(context, null, comment));

		// update connectors
		addNoteLinkConnectors(comment, comment.getAnnotatedElements(), insertion, context);

		return performInsert(context, insertion);
	}

	/**
	 * Only linked elements whose EA type is CONNECTOR are handled; all others are ignored here.
	 */
	public static void addNoteLinkConnectors(final Element element, final List<Element> linkedElements,
			final UpdateMap map, final EAFactoryContext context) {

		List<Integer> connectorIds = new LinkedList<>();
		for (Element linkedElement : linkedElements) {
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType(linkedElement);
			if (eaElementType == EAObjectType.CONNECTOR) {
				Integer id = context.getIdForConnector(linkedElement);
				if (IDs.isValidId(id)) {
					connectorIds.add(id);
					continue;
				}

				// A connector not yet in EA gets an adapter that passes it to CommentChanger once
				// it is added; one already in EA but without an id cannot be recovered and is
				// reported against the annotated or constrained element feature.
				if (!EAResourceUtils.isEAConnectedElement(linkedElement)) {
					linkedElement.eAdapters().add(new AddedToEAAdapter() {
						@Override
						protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
							// update parent
							if (element instanceof Comment) {
								CommentChanger.addAnnotatedElements(context, (Comment) element,
										Collections.singletonList(addedElement));
							} else {
								System.err.println("CommentCreator.addNoteLinkConnectors(...) ADD SUPPORT FOR: "
										+ element.eClass().getName());
							}
							return true;
						}
					});
				} else {
					String msg = "Could not save ID for constrained connector: " + linkedElement;
					SaveErrorHandler.reportSaveIssue(null, element,
							element instanceof Comment ? UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT
									: UMLPackage.Literals.CONSTRAINT__CONSTRAINED_ELEMENT,
							true, msg, context);
				}
			}
		}

		// PDATA4 is only set when at least one connector id was found, so an existing value is not
		// overwritten by an empty one.
		if (!connectorIds.isEmpty()) {
			String idrefString = buildConnectorIdRefString(connectorIds);
			map.putString("PDATA4", idrefString);
		}
	}

	/**
	 * Numbers entries from 1 in list order, e.g. ids [12, 40] give "idref1=12;idref2=40;"; a null
	 * or empty list gives null.
	 */
	public static String buildConnectorIdRefString(List<Integer> connectorIds) {
		if (EAFactoryHelper.nullOrEmpty(connectorIds))
			return null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < connectorIds.size(); i++) {
			sb.append("idref").append(i + 1).append("=").append(connectorIds.get(i)).append(";");
		}

		return sb.toString();
	}

	public static IDs insertCommentIntoNoteColumn(final EAFactoryContext context, final String body,
			final Element parent) {

		// For a slot the body is not written directly; the owning instance's slots are updated as
		// a whole through SlotChanger.
		if (parent instanceof Slot) {
			SlotChanger.updateSlots(context, ((Slot) parent).getOwningInstance());
		} else {

			UMLCommentHelper.CommentMetaInfo info = UMLCommentHelper.getCommentMetaInfo(context, parent);
			insertCommentIntoNoteColumn(context, body, info);
		}

		return IDs.EMPTY;
	}

	/**
	 * Writes the escaped body into the single column named by info, in info's table, on rows
	 * matching info's where condition; whether the text is escaped depends on
	 * info.isEscapedNote().
	 */
	public static void insertCommentIntoNoteColumn(final EAFactoryContext context, final String body,
			final UMLCommentHelper.CommentMetaInfo info) {
		UpdateMap update = new UpdateMap(null);
		String escapedNote = UMLCommentHelper.umlCommentToEANoteText(body, info.isEscapedNote());
		update.putString(info.noteColumn, escapedNote);
		performUpdate(context, info.table, info.whereCondition, update);
	}
}
