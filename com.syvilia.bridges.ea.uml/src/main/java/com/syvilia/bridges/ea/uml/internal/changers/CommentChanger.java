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
 * Writes changes of UML comments to the EA database.
 */
public final class CommentChanger extends AbstractChanger {

	/**
	 * Returns null on success, otherwise an error message; a null text is stored as an empty note.
	 */
	public static String setComment(EAFactoryContext context, Comment el, Object newVal) {

		if (newVal != null && !(newVal instanceof String))
			return "Only strings are supported as comments";

		Element parent = el.getOwner();
	
		// If the comment is stored in the EA element's notes field instead of as a separate element,
		// update the parent.
		if (UMLCommentHelper.isNoteColumnComment(el, parent)) {
			// Such comments have no EA element of their own; their text lives in the parent's
			// notes field.
			return setCommentForParent(context, parent, (String)newVal);
		}

		// If its not an implicit comment (at least one of its annotated elements is not its parent), then
		// the comment is saved in a separate EA element.
		
		Integer commentId = context.getIdForElement(el);
		if (commentId != null) {
			
			UpdateMap map = new UpdateMap(null);
			// Converts the UML text to EA note text; passing true requests the escaped form.
			map.putString("Note", newVal == null ? "" : UMLCommentHelper.umlCommentToEANoteText((String)newVal, true));
			String where = "Object_ID=" + commentId;
			
			performUpdate(context, "t_object", where, map);			
			return null;
		}

		// Reached when the comment is neither stored in the parent's notes nor has an EA ID.
		throw new UnsupportedOperationException("TODO: missing implementation of changing comment!");
	}
	
	/**
	 * Updates the EA parent of a comment whose text is given as String.
	 * 
	 * @param context
	 * @param parent
	 * @param newText
	 * @return null if ok, else error message 
	 */
	public static String setCommentForParent(EAFactoryContext context, Element parent, String newText) {
		
		// For slots newText is not used; all slots of the owning InstanceSpecification are
		// rewritten.
		if (parent instanceof Slot) {
			// EA does not support Slots as annotated elements and the Notes fields doesn't exist for
			// InstanceSpecifications in EA. Thus, changing the comment of such slots changes all their 
			// comments.
			InstanceSpecification spec = (InstanceSpecification)parent.eContainer();
			SlotChanger.updateSlots(context, spec);
		}
		else
			CommentCreator.insertCommentIntoNoteColumn(context, (newText == null ? "" : newText), parent);
		return null;
	}
	
	public static void addAnnotatedElements(EAFactoryContext context, Comment el, List<EObject> addedValues) {
		
		for (EObject newObj : addedValues) {
			
			addAnnotatedElement(context, el, newObj);
		}
	}
	
	/**
	 * Three cases: the owner becomes annotated (implicit comment), another element becomes
	 * annotated (note link), or the target is no UML element.
	 */
	private static void addAnnotatedElement(EAFactoryContext context, Comment el, EObject newObj) {

		if (el.getOwner() == newObj) {
			
			// This is an implicit comment of the element -> store comment as EA notes in parent
			Element newParent = (Element)newObj;
			EAAdapter adapt = EAAdapterImpl.adapt(newParent);
			// The owner must already be in EA; otherwise its notes field cannot be written.
			if (!adapt.isEAConnected())
				throw new IllegalStateException("Comment is connected but its parent is not: " + newParent);	// this should never happen
			
			UMLCommentHelper.CommentMetaInfo info = UMLCommentHelper.getCommentMetaInfo(context, newParent);
			
			try {
				
				String cmt = (String)context.db.selectSingle(info.table, info.whereCondition, info.noteColumn);
				
				// The parent's notes field is empty, so the comment moves into it and its separate
				// EA element is removed.
				if (EAFactoryHelper.nullOrEmpty(cmt)) {
					// This is a comment that annotates its owner (the simplest case) -> store the comment text in the
					// notes column of the parent and delete the comment.
					CommentCreator.insertCommentIntoNoteColumn(context, el.getBody(), info);
					
					// Delete the note links to the other annotated elements of the comment.
					List<Element> additionalImplicitComments = UMLCommentHelper.checkAnnotatedElements(context, el, newParent);
					// The note links are deleted before the comment element itself is erased.
					Integer commentId = context.getIdForElement(el);
					for (Element implicitComment : additionalImplicitComments)
						deleteNoteLink(context, commentId, implicitComment);
					
					// Delete the actual comment:
					EAEraser.deleteEAElement(context, el, null);
					
					// Remove corresponding EACommentAdapter and create regular adapter instead
					// because the comment doesn't exist anymore as separate EA element:
					EACommentAdapter adapter = EACommentAdapter.adapt(el);
					if (adapter != null) {
						// A comment adapter is kept only while the comment is a separate EA
						// element.
						el.eAdapters().remove(adapter);
						
						// Simply re-adapt the element with a regular adapter:
						context.getAdapterFactory().adapt(el);
					}
				}
				else 	if (! UMLCommentHelper.eaNoteToUmlCommentText(cmt, info.isEscapedNote()).equals(el.getBody())) {
					
					// The notes column of the parent already holds a different text. We generate a warning because
					// the two comments are different modeling elements in UML but not in EA.
					
					String message = "There must only be a single comment per element that annotates its parent because it " +
							"is stored in the EA Notes field: " + el;
					SaveErrorHandler.reportChangeIssue(
							null, newParent, UMLPackage.Literals.ELEMENT__OWNED_COMMENT, true, message, context);
				}
			} catch (SQLException e) {
				handleSqlException(e, "Failed to convert explicit note to note-column of element '" + newParent + "' for comment: " + el);
			}
		}
		else if (newObj instanceof Element) {
			
			// NOTE LINK CONNECTORS
			Integer commentId = context.getIdForElement(el);

			// Only comments with their own EA element can have note links.
			if (IDs.isValidId(commentId)) {
				
				// Connectors are referenced through the comment's own property, all other elements
				// through NoteLink connectors.
				if (EAFactoryHelper.getEAElementType((Element)newObj) == EAObjectType.CONNECTOR)
					addConnectorRef(context, el, commentId, newObj);
				else
					addNoteLink(context, el, commentId, (Element)newObj);
			}
			else {											// the comment has no separate EA element
				
				String messageText = "Could not add note link because comment is a Note property of: " + el.getOwner();
				SaveErrorHandler.reportChangeIssue(null, el, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, messageText, context);
			}
		}
		else {
			String messageText = "Could not add note link because target is not a UML element: " + newObj;
			SaveErrorHandler.reportChangeIssue(null, el, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, messageText, context);
		}
	}
	
	private static void addConnectorRef(EAFactoryContext context, Comment comment, Integer commentId, EObject newConnector) {

		// The whole connector reference list is rebuilt, so the new connector must already be in
		// it.
		if (!comment.getAnnotatedElements().contains(newConnector))
			throw new IllegalStateException("New annotated element is expected to be in list of comment annotated element but it's not");
		
		// Simply reset the entire Note property of the comment with all annotated connectors!
		UpdateMap map = new UpdateMap(EAObjectType.ELEMENT);
		CommentCreator.addNoteLinkConnectors(comment, comment.getAnnotatedElements(), map, context);
		// For example, commentId 42 gives "Object_ID=42".
		String where = String.format("%s=%d", "Object_ID", commentId);
		performUpdate(context, "t_object", where, map);
	}
	
	public static void addNoteLink(final EAFactoryContext context, final Element comment, final Integer commentId, final Element commentedElement) {

		if (EAResourceUtils.isEAConnectedElement(commentedElement)) {
			
			EAObjectType objTy = EAFactoryHelper.getEAElementType(commentedElement);
			Integer id = context.getIdFor(commentedElement, objTy);
			
			switch (objTy) {
			// Packages are linked through their element row: the ID is replaced, then control
			// falls through to ELEMENT.
			case PACKAGE:
				id = context.getIdForElement(commentedElement);
			case ELEMENT:
				break;
			// Features have no object row, so the link goes to the owner and the GUID identifies
			// the feature.
			case ATTRIBUTE:
			case OPERATION:

				String guid = context.getGuidForElement(commentedElement);
				Integer parentId = context.getIdForElement(commentedElement.getOwner());
				if (!EAFactoryHelper.nullOrEmpty(guid) && IDs.isValidId(parentId)) {
					CommentCreator.insertNoteLink(context, commentId, parentId, guid);
				}
				else {
					String messageText = "Could not find GUID / parent ID to create NoteLink for " + objTy.name + ": " + UMLUtil.getQualifiedText(commentedElement);
					SaveErrorHandler.reportChangeIssue(null, comment, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, messageText, context);
				}
				return;

			case CONNECTOR:
				// Connector refs are handled in another method. Just ignore it here.
				return;
			default:
				System.err.println("CommentChanger.addNoteLink() TODO: add NoteLink to " + commentedElement.eClass().getName() + ": " + UMLUtil.getQualifiedText(commentedElement));
				return;
			}

			// Reached only for PACKAGE and ELEMENT.
			if (IDs.isValidId(id)) {
				CommentCreator.insertNoteLink(context, commentId, id, null);
			}
			else {
				String messageText = "Could not find ID to create NoteLink for element: " + UMLUtil.getQualifiedText(commentedElement);
				SaveErrorHandler.reportChangeIssue(null, comment, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, messageText, context);
			}
		}
		else {

			// Deferred until the element is added to EA; the ID check skips the link when the
			// comment was deleted or got another ID in the meantime.
			commentedElement.eAdapters().add(new AddedToEAAdapter() {

				@Override
				protected boolean notifyAdded(EObject eObject, EAObjectType eaType, Integer id, String guid) {

					// check if comment still exists
					if (commentId.equals(context.getIdForElement(comment))) {
						addNoteLink(context, comment, commentId, commentedElement);
					}
					return true;
				}
			});
		}
	}
	
	public static void removeAnnotatedElement(EAFactoryContext context, Comment el, Object oldObj) {

		if (el.getOwner() == oldObj) {
			// Removing the owner from the annotated elements has to be handled as an implicit
			// comment before this method is called.
			throw new IllegalStateException("Comment's parent was removed from annotated elements, so comment should have been an implicit one before. But then this mthod should not have been called...");
		}
		else if (oldObj instanceof Element) {

			// NOTE LINK
			Integer commentId = context.getIdForElement(el);
			if (!IDs.isValidId(commentId))		// this should not be called when comment is orphan
				throw new IllegalStateException("Comment must have a valid ID!");
			
			deleteNoteLink(context, commentId, (Element)oldObj);
		}
		else {

			String messageText = "Could not remove note link because target is not a UML element: " + oldObj;
			SaveErrorHandler.reportChangeIssue(null, el, UMLPackage.Literals.COMMENT__ANNOTATED_ELEMENT, true, messageText, context);
		}
	}
	
	public static void deleteNoteLink(final EAFactoryContext context, final Integer commentId, Element commentedElement) {
		
		// Orphaned comments have no annotated element, so there is nothing to delete.
		if (commentedElement == null)	// the comment is an orphaned one
			return;
		
		EAObjectType objTy = EAFactoryHelper.getEAElementType(commentedElement);
		Integer id = context.getIdFor(commentedElement, objTy);

		// Without a valid ID nothing is deleted and nothing is reported.
		if (IDs.isValidId(id)) {
			try {
				String where = null;

				switch (objTy) {
	
				case PACKAGE:
					id = context.getIdForElement(commentedElement);
				case ELEMENT:

					where = String.format("%s='%s' AND ((%s=%d AND %s=%d) OR (%5$s=%4$d AND %3$s=%6$d))",
							"Connector_Type",
							IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name(),
							"Start_Object_ID", commentId,
							"End_Object_ID", id);
					context.db.delete("t_connector", where);
					break;

				case ATTRIBUTE:
				case OPERATION:

					String guid = context.getGuidForElement(commentedElement);
					Integer parentId = context.getIdForElement(commentedElement.getOwner());
					if (IDs.isValidId(parentId) && !EAFactoryHelper.nullOrEmpty(guid)) {

						where = String.format("%s='%s' AND ((%s=%d AND %s=%d) OR (%5$s=%4$d AND %3$s=%6$d)) AND %s>0",
								"Connector_Type",
								IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES.NoteLink.name(),
								"Start_Object_ID", commentId,
								"End_Object_ID", parentId,
								context.db.sqlIndexOf("StyleEx", "'" + guid + "'"));
						context.db.delete("t_connector", where);
					}

					break;

				case CONNECTOR:
					
					where = "Object_ID="+commentId;
					// PDATA4 of the comment holds the IDs of the annotated connectors.
					String pdata4 = (String)context.db.selectSingle("t_object", where, "PDATA4");
					
					List<Integer> existingIds = StringExtractor.extractConnectorIds(pdata4);
					
					// id is an Integer, so remove(Object) is used and it removes the value, not an
					// index; the column is rewritten only if the ID was there.
					if (existingIds.remove(id)) {		// id was in list, remove it
						
						String idAsString = CommentCreator.buildConnectorIdRefString(existingIds);
						context.db.update("t_object", where, MapUtils.of("PDATA4", idAsString));
					}
					break;

				default:
					break;
				}
			} catch (SQLException e) {
				// Any SQL error in the cases above ends here; the note link stays in place.
				handleSqlException(e, "Failed to delete NoteLink connector between " + id + " and " + commentId);
			}
		}
	}
}
