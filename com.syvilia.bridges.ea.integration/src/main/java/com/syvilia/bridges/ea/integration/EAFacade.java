/*
 * Exposes EA-Bridge operations to other Eclipse plugins as static calls that open or close an EA
 * file, load stereotypes, read the Project view selection and select an element in EA's Project
 * browser. Each operation has IFile, URI and String overloads. The IFile and URI overloads check
 * that the resource exists, turn it into an OS path through URIToOSPathConverter and delegate to
 * the String overload, which hands the path to EALink. The EObject overload of
 * showElementInEAProjectView instead resolves GUID and type through the resource's
 * EAFactoryContext. It falls back to containers or a connector's source element, asking the user
 * first when a Shell is given.
 */
package com.syvilia.bridges.ea.integration;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.core.utils.URIToOSPathConverter;
import com.syvilia.interop.enterprise.architect.EALink;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The EA-Bridge's integration facade provides API wrapper methods around core
 * functionality of the EA-Bridge. This eases the integration of EA model import
 * aspects into other Eclipse plugins.
 */
public class EAFacade {
	public static void openEA(IFile eaFile) {
		// A missing IFile is reported as an IllegalArgumentException wrapping a
		// FileNotFoundException. That exception's message is the file's toString, or "null" when
		// no file is given. Every IFile overload below checks the same way.
		if (eaFile == null || !eaFile.exists())
			throw new IllegalArgumentException(new FileNotFoundException(
					eaFile == null ? "null" : eaFile.toString()));
		openEA(URIToOSPathConverter.getFileFromIFile(eaFile));
	}

	public static void openEA(URI eaModelResourceURI) {
		// Existence is checked through the shared URIConverter with no options before the URI is
		// converted to an OS path. Every URI overload below repeats this check.
		if (eaModelResourceURI == null
				|| !URIConverter.INSTANCE.exists(eaModelResourceURI, null))
			throw new IllegalArgumentException(new FileNotFoundException(
					eaModelResourceURI == null ? "null" : eaModelResourceURI
							.toString()));
		openEA(URIToOSPathConverter.getFileFromURI(eaModelResourceURI));
	}

	/**
	 * Open the given EA file in EA.
	 * 
	 * @param fileName
	 *            The absolute OS path of the EA file to be opened
	 */
	public static void openEA(String fileName) {
		// Only null is rejected here, and the path is passed on as given. Callers of this overload
		// skip the existence check that the IFile and URI variants make.
		if (fileName == null)
			throw new NullPointerException("Argument must not be null");

		EALink.showEA(fileName);
	}

	public static void closeEA(IFile eaFile) {
		if (eaFile == null || !eaFile.exists())
			throw new IllegalArgumentException(new FileNotFoundException(
					eaFile == null ? "null" : eaFile.toString()));
		closeEA(URIToOSPathConverter.getFileFromIFile(eaFile));
	}

	public static void closeEA(URI eaModelResourceURI) {
		if (eaModelResourceURI == null
				|| !URIConverter.INSTANCE.exists(eaModelResourceURI, null))
			throw new IllegalArgumentException(new FileNotFoundException(
					eaModelResourceURI == null ? "null" : eaModelResourceURI
							.toString()));
		closeEA(URIToOSPathConverter.getFileFromURI(eaModelResourceURI));
	}

	/**
	 * Close the given EA file if opened in EA.
	 * 
	 * @param fileName
	 *            The absolute OS path of the EA file to be closed
	 */
	public static void closeEA(String fileName) {
		if (fileName == null)
			throw new NullPointerException("Argument must not be null");

		EALink.closeEA(fileName);
	}

	public static void syncStereotypes(IFile eaFile, String modelElementType,
			Collection<String> stereotypeNames) {
		if (eaFile == null || !eaFile.exists())
			throw new IllegalArgumentException(new FileNotFoundException(
					eaFile == null ? "null" : eaFile.toString()));
		// The element type string is forwarded in the profile-name position of the String
		// overload.
		syncStereotypes(URIToOSPathConverter.getFileFromIFile(eaFile),
				modelElementType, stereotypeNames);
	}

	public static void syncStereotypes(URI eaModelResourceURI,
			String modelElementType, Collection<String> stereotypeNames) {
		if (eaModelResourceURI == null
				|| !URIConverter.INSTANCE.exists(eaModelResourceURI, null))
			throw new IllegalArgumentException(new FileNotFoundException(
					eaModelResourceURI == null ? "null" : eaModelResourceURI
							.toString()));
		syncStereotypes(URIToOSPathConverter.getFileFromURI(eaModelResourceURI),
				modelElementType, stereotypeNames);
	}

	/**
	 * Ensures that the given stereotypes with the given profile are loaded into
	 * the EA model.
	 * 
	 * @param fileName
	 *            The absolute OS path of the EA file
	 * @throws NullPointerException
	 *             if any of the given arguments is null - this also includes a
	 *             null-entry in the given stereotypeNames
	 */
	public static void syncStereotypes(String fileName, String profileName,
			Collection<String> stereotypeNames) {
		// An empty stereotype collection is also rejected with NullPointerException, not only null
		// arguments.
		if (fileName == null || profileName == null || stereotypeNames == null
				|| stereotypeNames.isEmpty())
			throw new NullPointerException(
					"Arguments must not be null or empty");
		// Every entry is checked before EALink is called, so a null name fails without any call
		// reaching EA.
		for (String name : stereotypeNames) {
			if (name == null)
				throw new NullPointerException(
						"Stereotypes collection must not contain null");
		}
		EALink.syncStereotypes(fileName, profileName, stereotypeNames);
	}

	public static Collection<String> getSelectedElementGuidsInProjectView(
			IFile eaFile) {
		if (eaFile == null || !eaFile.exists())
			throw new IllegalArgumentException(new FileNotFoundException(
					eaFile == null ? "null" : eaFile.toString()));
		return getSelectedElementGuidsInProjectView(URIToOSPathConverter
				.getFileFromIFile(eaFile));
	}

	public static Collection<String> getSelectedElementGuidsInProjectView(
			URI eaModelResourceURI) {
		if (eaModelResourceURI == null
				|| !URIConverter.INSTANCE.exists(eaModelResourceURI, null))
			throw new IllegalArgumentException(new FileNotFoundException(
					eaModelResourceURI == null ? "null" : eaModelResourceURI
							.toString()));
		return getSelectedElementGuidsInProjectView(URIToOSPathConverter
				.getFileFromURI(eaModelResourceURI));
	}

	/**
	 * Opens the EA model and returns the GUIDs of the elements that are
	 * currently selected in the Project view.
	 * 
	 * @param fileName
	 *            The absolute OS path of the EA file to be opened
	 */
	public static Collection<String> getSelectedElementGuidsInProjectView(
			String fileName) {
		if (fileName == null)
			throw new NullPointerException("Argument must not be null");

		return EALink.getSelectedElementGuidInProjectView(fileName);
	}

	public static boolean showElementInEAProjectView(IFile eaFile,
			String elementGUID, String elementTypeString) {
		if (eaFile == null || !eaFile.exists())
			throw new IllegalArgumentException(new FileNotFoundException(
					eaFile == null ? "null" : eaFile.toString()));
		return showElementInEAProjectView(
				URIToOSPathConverter.getFileFromIFile(eaFile), elementGUID, elementTypeString);
	}

	public static boolean showElementInEAProjectView(URI eaModelResourceURI,
			String elementGUID, String elementTypeString) {
		if (eaModelResourceURI == null
				|| !URIConverter.INSTANCE.exists(eaModelResourceURI, null))
			throw new IllegalArgumentException(new FileNotFoundException(
					eaModelResourceURI == null ? "null" : eaModelResourceURI
							.toString()));
		return showElementInEAProjectView(
				URIToOSPathConverter.getFileFromURI(eaModelResourceURI), elementGUID, elementTypeString);
	}

	/**
	 * Selects the model element with the given elementGUID in EA's Project
	 * browser.
	 */
	public static boolean showElementInEAProjectView(String fileName,
			String elementGUID, String elementTypeString) {
		// The type string is matched case-insensitively to an EALink.EAObjectType constant, so
		// "element" becomes ELEMENT. An unknown name makes valueOf throw IllegalArgumentException,
		// and a null string passes a null type on. Unlike the other String overloads, fileName is
		// not null-checked here.
		EALink.EAObjectType elementType = elementTypeString != null
				? EALink.EAObjectType.valueOf(elementTypeString.toUpperCase())
				: null;
		return EALink.showElementInEAProjectView(fileName, elementGUID,
				elementType);
	}

	public static boolean showElementInEAProjectView(EObject element, final Shell shell) {
		if (!EAResourceUtils.isEAConnectedElement(element))
			throw new IllegalArgumentException("The given element is not a supported EA model element");
		// The resource's adapter lookup yields the EAFactoryContext that supplies the element's
		// GUID, its object type and the database handle used below.
		EAResourceImpl eaResource = (EAResourceImpl) element.eResource();
		EAFactoryContext context = (EAFactoryContext) eaResource.adapt(EAFactoryContext.class, element);
		// Without a context, a shell lets the user choose to show the container, which recurses
		// one level up. If there is no container, an error dialog is shown instead. Without a
		// shell the method just returns false.
		if (context == null) {
			if (shell != null) {
				EObject parentElement = element.eContainer();
				if (parentElement != null) {
					final String message = "Cannot find "+element.eClass().getName()+" in EA. Try to show parent element instead?";
					if (!MessageDialog.openQuestion(shell, "Cannot find element - show parent?", message)) {
						return false;
					}
					return showElementInEAProjectView(parentElement, shell);
				} else {
					MessageDialog.openError(shell, "Cannot find element in EA", "Cannot find "+element.eClass().getName()+" in EA.");
				}
			}
			return false;
		}
		String elementGuid = context.getGuidForElement(element);
		EAObjectType elementType = context.getObjectType(element);
		String fileName = URIToOSPathConverter.getFileFromURI(eaResource.getURI());
		// When the element itself has no GUID, walk up the containers to the nearest one that has
		// a GUID and recurse on it, after confirmation when a shell exists. If no ancestor has a
		// GUID, report an error (shell only) and return false.
		if (elementGuid == null) {
			EObject parentElement = element.eContainer();
			while (parentElement != null) {
				String parentGuid = context.getGuidForElement(parentElement);
				if (parentGuid != null) {
					if (shell != null) {
						final String message = "Cannot find "+(elementType == null ? "element" : elementType.name.toLowerCase())+" in EA. Show parent element instead?";
						if (!MessageDialog.openQuestion(shell, "Cannot find element - show parent?", message)) {
							return false;
						}					
					}
					// The recursion restarts the full lookup on that ancestor, so its context,
					// connector and type checks all apply again there.
					return showElementInEAProjectView(parentElement, shell);
				}
				parentElement = parentElement.eContainer();
			}
			if (shell != null) {
				MessageDialog.openError(shell,
						"Cannot find element",
						"Cannot find GUID for " + (elementType == null ? "element" : elementType) + " in EA.");
			}
			return false;
		}
		// Connectors are shown through their source element. With no shell to ask, this case
		// throws instead of returning false.
		if (EAObjectType.CONNECTOR.equals(elementType)) {
			final String message = "Connectors cannot be shown in the project browser of the EA.";
			if (shell == null)
				throw new IllegalArgumentException(message);
			if (!MessageDialog.openQuestion(shell, "Cannot show connector - show source element?",
						message + " Show for source element instead?")) {
				return false;
			}					
			try {
				// Reads the ea_guid of the t_object row whose Object_ID equals the connector's
				// Start_Object_ID, with the connector GUID embedded as a single-quoted literal.
				String sourceElementGUID = (String) context.db.selectSingle(
					"t_connector c, t_object o", "c.ea_guid = '" + quoteLiteral(elementGuid) + "' and c.Start_Object_ID = o.Object_ID",
					"o.ea_guid");
				return EALink.showElementInEAProjectView(fileName, sourceElementGUID, EALink.EAObjectType.ELEMENT);
			} catch (SQLException e) {
				MessageDialog.openError(shell, "Could not get source element ID of selected connector",
						"An error occurred while getting the source element id of the selected connector:\n"
						+ e.getMessage());
				return false;
			} 
		}
		// A null type short-circuits to false without calling EA, which leads to the parent
		// fallback below. Otherwise the core type is mapped to the EALink type with the same
		// name().
		boolean result = elementType != null
				&& EALink.showElementInEAProjectView(fileName, elementGuid, EALink.EAObjectType.valueOf(elementType.name()));
		if (result) {
			return true;
		} else {
			if (shell != null) {
				final String message = "Cannot find element " + (elementType == null ? "" : ("of type '"+elementType+"' "))
						+"with GUID '"+elementGuid+"' in EA. Show parent element instead?";
				if (!MessageDialog.openQuestion(shell, "Cannot find element - show parent?", message)) {
					return false;
				}					
			}
			EObject parentElement = element.eContainer();
			// Unlike the earlier fallbacks, the container is tested with isEAConnectedElement
			// first. A parent outside the EA model therefore yields false, not the
			// IllegalArgumentException thrown at the start of this method.
			if (EAResourceUtils.isEAConnectedElement(parentElement)) {
				return showElementInEAProjectView(parentElement, shell);
			} else {
				return false;
			}
		}
	}

	/**
	 * Doubles each single quote so the value can sit inside a single-quoted SQL literal; for
	 * example, a'b becomes a''b. A null value throws NullPointerException.
	 */
	private static String quoteLiteral(String value) {
		return value.replace("'", "''");
	}
}
