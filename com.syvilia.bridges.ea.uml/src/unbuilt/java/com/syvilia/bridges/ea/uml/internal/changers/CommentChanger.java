package com.syvilia.bridges.ea.uml.internal.changers;

import com.syvilia.bridges.ea.core.internal.adapters.AddedToEAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapter;
import com.syvilia.bridges.ea.core.internal.adapters.EAAdapterImpl;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.MapUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.EACommentAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.create.CommentCreator;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.StringExtractor;
import com.syvilia.bridges.ea.uml.internal.utils.save.EAEraser;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;
import com.syvilia.bridges.ea.uml.internal.utils.save.UpdateMap;

import java.sql.SQLException;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * @see org.eclipse.uml2.uml.Comment
 */
public final class CommentChanger extends AbstractChanger {

	/**
	 * Returns null on success and an error message when the value is not a String; null counts as
	 * a String here.
	 */
	public static String setComment(EAFactoryContext context, Comment element, Object value) {
		if (value == null || value instanceof String) {
			
			Element parent = element.getOwner();
			// A comment that only mirrors its owner's note column has no row of its own, so its
			// text is written into the parent instead.
			if (UMLCommentHelper.isNoteColumnComment(element, parent)) {
				return setCommentForParent(context, parent, (String) value);
			}
			
			Integer commentId = context.getIdForElement(element);
			if (commentId != null) {
				UpdateMap update = new UpdateMap(null);
				// A null value clears the Note column to an empty string and never writes SQL
				// NULL.
				update.putString("Note", value == null ? "" : (String) value);
				final String where = new StringBuilder().append("Object_ID=").append(
						commentId).toString();
				performUpdate(context, "t_object", where, update);
			} else {
				// I don't think we have to create and insert a new comment by ourselves...
				// the comment should be already in the database...
				throw new UnsupportedOperationException("TODO: missing implementation of changing comment!");
			}
			
		} else {
			return "Only strings are supported as comments";
		}
		return null;
	}
	
	/**
	 * Implicit, i.e. note column comment.
	 */
	public static String setCommentForParent(EAFactoryContext context, Element parent, String value) {
		if (parent instanceof Slot) {
			// there is no note column for slots in EA, instead we change the related attribute's or link's shown value
			SlotChanger.updateSlots(context, (InstanceSpecification) parent.eContainer());
		} else {
			// update parent's note column, not insert a new comment!
			CommentCreator.insertCommentIntoNoteColumn(
					context, value == null ? "" : value, parent);
		}
		return null;
	}

	/**
	 * Allows an explicit comment to annotate a parent's EA Notes field instead
	 * of creating a new note entry.
	 */
	public static void addAnnotatedElements(EAFactoryContext context, final Comment element, List<EObject> elements) {
		for (EObject element2 : elements) {
			addAnnotatedElement(context, element, element2);
		}
	}
	
	private static void addAnnotatedElement(EAFactoryContext context, final Comment element,
			EObject commentedElement) {
		// A comment that annotates its own owner is stored as the owner's EA Notes text rather
		// than as a separate note with a NoteLink.
		if (element.getOwner() == commentedElement) {
			// convert explicit comment to implicit / note property, i.e. add comment text to EA notes field
			final Element parent = (Element) commentedElement;
			final EAAdapter adapter = EAAdapterImpl.adapt(parent);
			if (!adapter.isEAConnected()) {
				throw new IllegalStateException("Comment is connected but its parent is not: " + parent);
			}
			UMLCommentHelper.CommentMetaInfo info = UMLCommentHelper.getCommentMetaInfo(context, parent);
			try {
				String note = (String) context.db.selectSingle(
						info.table,
						info.whereCondition,
						info.noteColumn);
				// Only an empty note column is taken over. A non-empty note with a different body
				// is reported as an error, and one with an equal body is left as it is.
				if (EAFactoryHelper.nullOrEmpty(note)) {
					// easy case: just add comment body to note
					CommentCreator.insertCommentIntoNoteColumn(context, element.getBody(), info);
	
					// check other comments' annotated element lists
					final List<Element> otherComments = UMLCommentHelper.checkAnnotatedElements(context, element, parent);
					// The ID is read before the comment is erased, so the other comments'
					// NoteLinks can still be matched by it.
					final Integer elementId = context.getIdForElement(element);
					for (Element other : otherComments) {
						deleteNoteLink(context, elementId, other);
					}
	
					// remove comment from EA
					EAEraser.deleteEAElement(context, element, null);
	
					// remove comment adapter from UML
					EACommentAdapter commentAdapter = EACommentAdapter.adapt(element);
					// Drops the adapter bound to the erased EA row and lets the factory attach a
					// new one to the same UML comment.
					if (commentAdapter != null) {
						element.eAdapters().remove(commentAdapter);
						context.getAdapterFactory().adapt(element);
					}
				} else {
					// If there's a 2nd note / parent on another comment - comment annotates 2 elements
					// Difference to above situation: Other comment has different content than current one.
					// This will be handled differently in EA than on UML: when we add the other comment's content as implicit comment
					// to the element, there will be only one (implicit) comment instead of two explicit ones in UML.
					// => report it as problem (error)
					if (!note.equals(element.getBody())) {
						final String msg = "There must only be a single comment per element that annotates its parent because it is stored in the EA Notes field: " + element;
						SaveErrorHandler.reportChangeIssue(null, parent, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, true,
																	  msg, context);
					}
				}
			} catch (SQLException e) {
				handleSqlException(e, "Failed to convert explicit note to note-column of element '" + parent + "' for comment: " + element);
			}
		} else if (commentedElement instanceof Element) {
			final Integer commentId = context.getIdForElement(element);
			// An implicit comment has no valid ID of its own, so it cannot be the start of a
			// NoteLink.
			if (!IDs.isValidId(commentId)) {
				// comment is implicit (Note "property")
				final String msg = "Could not add note link because comment is a Note property of: " + element.getOwner();
				SaveErrorHandler.reportChangeIssue(null, element, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT,
						true, msg, context);
			} else {
				final EAObjectType type = EAFactoryHelper.getEAElementType((Element) commentedElement);
				// Connectors cannot be NoteLink ends; they are listed in the comment's PDATA4
				// instead.
				if (type == EAObjectType.CONNECTOR) {
					// PDATA4
					addConnectorRef(context, element, commentId, commentedElement);
				} else {
					// create NoteLink connector
					addNoteLink(context, element, commentId, (Element) commentedElement);
				}
			}
		} else {
			final String msg = "Could not add note link because target is not a UML element: " + commentedElement;
			SaveErrorHandler.reportChangeIssue(null, element, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT,
					true, msg, context);
		}
	}
	
	/**
	 * Add a connector reference to comment's PDATA4 attribute.
	 */
	private static void addConnectorRef(EAFactoryContext context,
			final Comment comment, final Integer id, EObject commentedElement) {
		// PDATA4 is rebuilt from the whole annotated-element list, so the new element must already
		// be in it or it would be lost.
		if (!comment.getAnnotatedElements().contains(commentedElement)) {
			throw new IllegalStateException("New annotated element is expected to be in list of comment annotated element but it's not");
		}
		final UpdateMap updateMap = new UpdateMap(EAObjectType.ELEMENT);
		// PDATA4 in t_object points to whole set of connections at once
		CommentCreator.addNoteLinkConnectors(comment, comment.getAnnotatedElements(), updateMap, context);
		// For example, ID 42 gives "Object_ID=42".
		final String where = String.format("%s=%d", "Object_ID", id);
		performUpdate(context, "t_object", where, updateMap);
	}

	/**
	 * Creates a NoteLink connector from the comment to the commented element, or
	 * defers it until the commented element has been added to EA.
	 */
	public static void addNoteLink(EAFactoryContext context,
			final Element comment, final Integer commentId, final Element commentedElement) {
		if (EAResourceUtils.isEAConnectedElement(commentedElement)) {
			EAObjectType eaElementType = EAFactoryHelper.getEAElementType(commentedElement);
			Integer endId = context.getIdFor(commentedElement, eaElementType);
			switch (eaElementType) {
			case ELEMENT:
				// ok
				break;
			case PACKAGE:
				// For packages, the end ID comes from getIdForElement, not from the type-specific
				// lookup.
				endId = context.getIdForElement(commentedElement);
				break;
			case ATTRIBUTE:
			case OPERATION:
				// attributes and operations are linked via their owner and their GUID
				final String featureGuid = context.getGuidForElement(commentedElement);
				final Integer parentId = context.getIdForElement(commentedElement.getOwner());
				// Both the feature GUID and the owner's ID are needed. If either is missing, the
				// issue is reported and no connector is inserted.
				if (EAFactoryHelper.nullOrEmpty(featureGuid) || !IDs.isValidId(parentId)) {
					final String msg = "Could not find GUID / parent ID to create NoteLink for " + eaElementType.name + ": " + UMLUtil.getQualifiedText(commentedElement);
					SaveErrorHandler.reportChangeIssue(null, comment, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, msg, context);
					return;
				}
				CommentCreator.insertNoteLink(context, commentId, parentId, featureGuid);
				return;
			// No connector is made here; addConnectorRef writes connector references.
			case CONNECTOR:
				// connector references are stored in PDATA4 instead
				return;
			default:
				System.err.println("CommentChanger.addNoteLink() TODO: add NoteLink to " + commentedElement.eClass().getName() + ": " + UMLUtil.getQualifiedText(commentedElement));
				return;
			}
			// Only ELEMENT and PACKAGE reach this point; an invalid end ID is reported instead of
			// inserted.
			if (IDs.isValidId(endId)) {
				// TODO unknown if other types require unique values in StyleEx
				CommentCreator.insertNoteLink(context, commentId, endId, /* uniqueRef*/ null);
			} else {
				final String msg = "Could not find ID to create NoteLink for element: " + UMLUtil.getQualifiedText(commentedElement);
				SaveErrorHandler.reportChangeIssue(null, comment, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, msg, context);
			}
		} else {
			// element not yet added to EA: add the note link once it is
			commentedElement.eAdapters().add(new AddedToEAAdapter() {
				protected boolean notifyAdded(EObject addedElement, EAObjectType type, Integer id, String guid) {
					// The deferred link is only created if the comment still has the ID captured
					// when the listener was registered. When the commented element is added later,
					// this call runs again with it connected.
					if (commentId.equals(context.getIdForElement(comment))) {
						CommentChanger.addNoteLink(context, comment, commentId, commentedElement);
					}
					return true;
				}
			});
		}
	}
	
	public static void removeAnnotatedElement(EAFactoryContext context, Comment comment, Object commentedElement) {
		// Annotating the owner is handled as an implicit note, so reaching this branch means the
		// model and the EA state disagree.
		if (comment.getOwner() == commentedElement) {
			throw new IllegalStateException(
					"Comment's parent was removed from annotated elements, so comment should have been an implicit one before. But then this mthod should not have been called...");
		} else if (commentedElement instanceof Element) {
			// delete note link
			final Integer commentId = context.getIdForElement(comment);
			if (IDs.isValidId(commentId)) {
				deleteNoteLink(context, commentId, (Element) commentedElement);
			} else {
				throw new IllegalStateException("Comment must have a valid ID!");
			}
		} else {
			final String msg = "Could not remove note link because target is not a UML element: " + commentedElement;
			SaveErrorHandler.reportChangeIssue(null, comment,
					UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, msg, context);
		}
	}
	
	public static void deleteNoteLink(EAFactoryContext context, final Integer commentId, Element commentedElement) {
		// A null element is ignored, and so is an element whose type-specific ID is not valid.
		if (commentedElement == null)
			return;
		
		EAObjectType eaElementType = EAFactoryHelper.getEAElementType(commentedElement);
		Integer endId = context.getIdFor(commentedElement, eaElementType);
		
		if (IDs.isValidId(endId)) {
			try {
				String where;
				switch (eaElementType) {
				case PACKAGE:
					endId = context.getIdForElement(commentedElement);
					// fall-through
				case ELEMENT:
					where = String.format(
							"%s='%s' AND ((%s=%d AND %s=%d) OR (%5$s=%4$d AND %3$s=%6$d))",
							"Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name(),
							"Start_Object_ID", commentId, "End_Object_ID", endId);
					// Matches the NoteLink in either direction. For example, comment 5 and end 9
					// give "Connector_Type='NoteLink' AND ((Start_Object_ID=5 AND End_Object_ID=9)
					// OR (End_Object_ID=5 AND Start_Object_ID=9))".
					context.db.delete("t_connector", where);
					break;
				case ATTRIBUTE:
				case OPERATION:
					// the NoteLink is attached to the owner and references the feature's GUID in StyleEx
					final String featureGuid = context.getGuidForElement(commentedElement);
					final Integer parentId = context.getIdForElement(commentedElement.getOwner());
					// The owner can carry NoteLinks for several features; requiring the quoted
					// GUID at a position above 0 in StyleEx narrows the delete to this feature's
					// link.
					if (IDs.isValidId(parentId) &&
							!EAFactoryHelper.nullOrEmpty(featureGuid)) {
						where = String.format(
								"%s='%s' AND ((%s=%d AND %s=%d) OR (%5$s=%4$d AND %3$s=%6$d)) AND %s>0",
								"Connector_Type", IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name(),
								"Start_Object_ID", commentId, "End_Object_ID", parentId,
								context.db.sqlIndexOf("StyleEx", new StringBuilder().append("'").append(
										featureGuid).append("'").toString()));
						context.db.delete("t_connector", where);
					}
					break;
				case CONNECTOR:
					// PDATA4
					where = new StringBuilder().append("Object_ID=").append(commentId).toString();
					final String pdata4 = (String) context.db.selectSingle("t_object", where, "PDATA4");
					final List<Integer> ids = StringExtractor.extractConnectorIds(pdata4);
					// endId is an Integer, so this removes that value rather than an index. PDATA4
					// is only rewritten if the ID was present.
					if (ids.remove(endId)) {
						// remove our found ID and re-write attribute
						final String idrefString = CommentCreator.buildConnectorIdRefString(ids);
						context.db.update("t_object", where, MapUtils.of("PDATA4", idrefString));
					}
					break;
				default:
					break;
				}
			} catch (SQLException e) {
				// SQL failures are passed to handleSqlException instead of being thrown from here.
				handleSqlException(e, "Failed to delete NoteLink connector between " + endId + " and " + commentId);
			}
		}
	}
}
