/*
 * Base of the loaders, holding the factory context and a shared cross-reference list, plus helpers
 * that subclasses use to name elements, attach notes as UML comments, queue cross references and
 * mark partly supported elements with an EMF annotation. Names are stripped of line breaks with a
 * reported issue, and notes become owned comments that are also adapted through the context's
 * adapter factory. The extension manager is fetched from the context data on first use and then
 * cached.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAUMLAdapterImpl;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

abstract class AbstractEALoader  implements ILoaderConstants {
	
	protected final EAFactoryContext context;
	/**
	 * Supplied by the caller; this class only appends to it through addXref.
	 */
	private final List<CrossReference> crossReferences;
	private EAUMLExtensionManager extensionManager = null;
	
	
	AbstractEALoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		super();
		this.context = context;
		this.crossReferences = crossReferences;
	}
	
	
	protected EAUMLAdapterImpl adapt(final Element element) {
		return (EAUMLAdapterImpl) context.getAdapterFactory().adapt(element, EAUMLAdapterImpl.class);
	}

	protected EAUMLExtensionManager getExtensionManager() {
		// If the context holds no entry, the field stays null and the lookup is repeated on the
		// next call.
		if (extensionManager == null) {
			extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
		}
		return extensionManager;
	}
	
	
	
	
	protected <T extends NamedElement> T initNamedElement(final T it,
			final String name,
			final String visibility,
			final String note,
			final boolean escapeNote) {
		setAndValidateName(it, name);
		// A null visibility leaves the element's default visibility untouched.
		if (visibility != null) {
			it.setVisibility(EAFactoryHelper.convertVisibility(visibility));
		}
		addComment(it, note, escapeNote);
		return it;
	}
	
	protected void addComment(Element it, String body, boolean unescapeText) {
		// Null or empty notes add nothing; otherwise the comment both annotates and is owned by
		// the same element.
		if (!EAFactoryHelper.nullOrEmpty(body)) {
			final String unescapedComment = UMLCommentHelper.eaNoteToUmlCommentText(body, unescapeText);
			final Comment comment = UMLFactory.eINSTANCE.createComment();
			comment.setBody(unescapedComment);
			comment.getAnnotatedElements().add(it);
			it.getOwnedComments().add(comment);
			// register an adapter for the loaded comment
			context.getAdapterFactory().adapt(comment);
		}
	}
	
	protected void setAndValidateName(NamedElement it, String name) {
		// A null name leaves the element's current name unchanged.
		if (name == null) return;
		// For example, "Foo\r\nBar" becomes "FooBar", and one issue is reported under the key
		// "invalidNameRemoveLineBreaks".
		if (name.contains("\n") || name.contains("\r")) {
			name = name.replace("\r", "").replace("\n", "");
			it.setName(name);
			final String msg = "Name contains line breaks which is not allowed, they have been removed.";
			LoadErrorHandler.reportLoadIssue(null, it, UMLPackage.Literals.NAMED_ELEMENT__NAME, false, msg, context,
					"invalidNameRemoveLineBreaks");
		}
		else {
			it.setName(name);
		}
	}
	
	protected void addXref(CrossReference xref) {
		crossReferences.add(xref);
	}
	
	
	protected void addIncompleteDisclaimerAsAnnotation(final Element it, final boolean supportDisabled) {
		// Both cases write to the same annotation source with different keys, and the message
		// names the element's EClass.
		if (supportDisabled) {
			EcoreUtil.setAnnotation(it, "http://com.syvilia.bridges.ea.uml/LoadInfo", "Disabled Info",
					String.format("Support for UML %s is currently disabled; please enable it in preferences and reload the model.",
							it.eClass().getName()));
		}
		else {
			EcoreUtil.setAnnotation(it, "http://com.syvilia.bridges.ea.uml/LoadInfo", "Incomplete Info",
					String.format("UML %s support is not yet fully supported by the SYVILIA EA-Bridge. This model element is only partially loaded and/or write support is not possible or limited. Please contact us for requesting further, currently not yet supported UML features: support@vendor.example",
							it.eClass().getName()));
		}
	}
	
}
