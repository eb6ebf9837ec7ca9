/*
 * Serves as the base of all loaders, holding the factory context and the cross-reference list that
 * loaders append to. Its helpers set names with line breaks stripped, convert visibility, attach
 * notes as owned comments, fetch the extension manager lazily from context data and annotate
 * elements whose UML kind is disabled or only partly supported.
 */
package com.syvilia.bridges.ea.uml.internal.factories.load;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.adapters.EAUMLAdapterImpl;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.load.LoadErrorHandler;

import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;

abstract class AbstractEALoader implements ILoaderConstants {

	protected final EAFactoryContext context;
	/**
	 * The list comes from the constructor and addXref appends to it, so the caller sees references
	 * collected by each loader built with it.
	 */
	private final List<CrossReference> crossReferences;

	private EAUMLExtensionManager extensionManager = null;

	AbstractEALoader(EAFactoryContext context, List<CrossReference> crossReferences) {
		this.context = context;
		this.crossReferences = crossReferences;
	}

	protected EAUMLAdapterImpl adapt(Element element) {
		return (EAUMLAdapterImpl) context.getAdapterFactory().adapt(element, EAUMLAdapterImpl.class);
	}

	protected EAUMLExtensionManager getExtensionManager() {
		// Cached after the first non-null lookup; a null result is looked up again on the next
		// call.
		if (extensionManager == null) {
			extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
		}

		return extensionManager;
	}

	/**
	 * Returns the same instance for chaining; a null visibility keeps the current one and a null
	 * or empty note adds no comment.
	 */
	protected <T extends NamedElement> T initNamedElement(T it, String name, String visibility, String note) {
		setAndValidateName(it, name);

		if (visibility != null) {
			it.setVisibility(EAFactoryHelper.convertVisibility(visibility));
		}

		addComment(it, note);
		return it;
	}

	protected void addComment(Element it, String body) {
		if (!EAFactoryHelper.nullOrEmpty(body)) {
			final Comment comment = UMLFactory.eINSTANCE.createComment();
			// The comment both annotates and is owned by the same element, and is then adapted so
			// it gets an adapter like other loaded elements.
			comment.getAnnotatedElements().add(it);
			comment.setBody(body);
			it.getOwnedComments().add(comment);
			context.getAdapterFactory().adapt(comment);
		}
	}

	protected void setAndValidateName(NamedElement it, String name) {
		// A null name leaves any existing name in place, while an empty name is still set.
		if (name == null) {
			return;
		}

		// For example "Foo\r\nBar" becomes "FooBar" and a non-fatal issue keyed
		// invalidNameRemoveLineBreaks is reported.
		if (!name.contains("\n") && !name.contains("\r")) {
			it.setName(name);
		} else {
			// remove line break characters from the name
			final String fixedName = name.replace("\r", "").replace("\n", "");
			it.setName(fixedName);
			String msg = "Name contains line breaks which is not allowed, they have been removed.";
			LoadErrorHandler.reportLoadIssue(null, it, UMLPackage.Literals.NAMED_ELEMENT__NAME, false, msg, context,
					"invalidNameRemoveLineBreaks");
		}
	}

	protected void addXref(CrossReference xref) {
		crossReferences.add(xref);
	}

	protected void addIncompleteDisclaimerAsAnnotation(Element it, boolean supportDisabled) {
		// Both branches use one annotation source with different keys, so calling with both flags
		// leaves both entries; the message embeds the element's EClass name, such as "Activity".
		if (supportDisabled) {
			EcoreUtil.setAnnotation(it, "http://com.syvilia.bridges.ea.uml/LoadInfo", "Disabled Info", String
					.format("Support for UML %s is currently disabled; please enable it in preferences and reload the model.", it.eClass().getName()));
		} else {
			EcoreUtil.setAnnotation(it, "http://com.syvilia.bridges.ea.uml/LoadInfo", "Incomplete Info", String
					.format("UML %s support is not yet fully supported by the SYVILIA EA-Bridge. This model element is only partially loaded and/or write support is not possible or limited. Please contact us for requesting further, currently not yet supported UML features: support@vendor.example", it.eClass().getName()));
		}
	}

}
