package com.syvilia.bridges.ea.uml.internal.utils.save;

import com.syvilia.bridges.ea.core.InEANotSupportedException;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.uml.internal.changers.AttributeChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ElementChanger;
import com.syvilia.bridges.ea.uml.internal.changers.OperationChanger;
import com.syvilia.bridges.ea.uml.internal.changers.PackageChanger;
import com.syvilia.bridges.ea.uml.internal.changers.ParameterChanger;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipChanger;
import com.syvilia.bridges.ea.uml.internal.changers.RelationshipConnectorChanger;
import com.syvilia.bridges.ea.uml.internal.changers.StateMachineChanger;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;

import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Vertex;

/**
 * Utility class to delegate reordering and moving of elements 
 * to the specific change classes.
 *
 */
@SuppressWarnings("nls")
public final class EAMover {

	/**
	 * Reorder move event.
	 * @param movedElement moved element
	 * @param feature affected structural feature
	 * @param oldPosition old position of the element
	 * @param newPosition new position of the element
	 * @param context factory context
	 */
	public static void reorder(Element movedElement, EStructuralFeature feature, int oldPosition, int newPosition,
			final EAFactoryContext context) {
		// Failures never propagate to the caller: a null result means success, a message is
		// reported as an error, and any exception is caught and reported too. In every case the
		// collected issues are promoted in the finally block.
		try {
			String result = null;
			// Parameters are handled before the EA element type switch because their positions
			// must be converted to EA reckoning first.
			if (movedElement instanceof Parameter) {
				result = reorderParameter((Parameter)movedElement, oldPosition, newPosition, context);
			} else {
				switch (EAFactoryHelper.getEAElementType(movedElement)) {
				case ELEMENT:
					// Only properties can be reordered here. Any other ELEMENT-typed element
					// throws, and the catch below reports that as a change issue.
					if (movedElement instanceof Property) {
						result = ElementChanger.reorderElement((NamedElement) movedElement, oldPosition, newPosition, context);
						break;
					}
					throw new UnsupportedOperationException("TODO: reordering of: " + movedElement);
				case ATTRIBUTE:
					result = AttributeChanger.reorderAttribute((NamedElement)movedElement, oldPosition, newPosition,
							context);
					break;
				case OPERATION:
					result = OperationChanger.reorderOperation((BehavioralFeature)movedElement, oldPosition, newPosition,
							context);
					break;
				default:
					throw new UnsupportedOperationException("TODO: reordering of: " + movedElement);
				}
			}
			if (result != null) {
				SaveErrorHandler.reportChangeIssue(null, movedElement, feature, true, "Reordering failed: " + result, context);
			}
		} catch (final Exception e) {
			SaveErrorHandler.reportChangeIssue(e, movedElement, feature, true, 
					"Failed to reorder: " + movedElement, context);
		} finally {
			SaveErrorHandler.promoteSaveIssues(context);
		}
	}

	/**
	 * Reorder parameters.
	 * @param movedElement moved parameter
	 * @param oldPosition old position
	 * @param newPosition new position
	 * @param context factory context
	 * @return null if success, otherwise error message
	 */
	private static String reorderParameter(Parameter movedElement, int oldPosition, int newPosition, EAFactoryContext context) {
		// A parameter without an owning operation keeps its positions unchanged. Only operations
		// have a return result to account for.
		Operation operation = movedElement.getOperation();
		if (operation == null) {
			return ParameterChanger.reorderParameter(movedElement, oldPosition, newPosition, context);
		} else {
			Parameter returnParam = operation.getReturnResult();
			// A move of the return parameter itself is ignored, because EA has no row for it.
			if (returnParam == movedElement) {
				return null;
			}
			final int[] newPos = convertParameterPositions(movedElement, returnParam, oldPosition, newPosition);
			// When the move only crossed the return parameter, the EA order stays the same and
			// nothing is written.
			if (newPos[0] == newPos[1]) {
				return null;
			}
			return ParameterChanger.reorderParameter(movedElement, newPos[0], newPos[1], context);
		}
	}

	/**
	 * Converts an EMF parameter move to an EA parameter move because EA does not know 
	 * the return parameter.
	 * @param param moved parameter
	 * @param returnParam return parameter
	 * @param oldPos old position of <code>param</code>
	 * @param newPos new position of <code>param</code>
	 * @return the parameter's old and new position in EA reckoning 
	 */
	private static int[] convertParameterPositions(Parameter param, Parameter returnParam, int oldPos, int newPos) {
		// The EMF list includes the return parameter, so every index at or behind it is one higher
		// than its EA index. Example: [ret, a, b, c] with c moved from 3 to 1 (retPos 0) becomes
		// EA move 2 -> 0.
		final List<?> list = (List<?>)param.eContainer().eGet(param.eContainmentFeature());
		if (returnParam == null) {
			return new int[]{oldPos, newPos};
		}
		final int retPos = list.indexOf(returnParam);
		// No EA index exists for the slot of the return parameter.
		if (newPos == retPos) {
			throw new IllegalStateException("not possible because moved element would "
					+ "be return parameter");
		} else if ((retPos < oldPos) && (retPos < newPos)) {
			return new int[]{oldPos - 1, newPos - 1};
		} else if ((retPos > oldPos) && (retPos > newPos)) {
			return new int[]{oldPos, newPos};
		} else if ((oldPos < retPos) && (retPos < newPos)) {
			return new int[]{oldPos, newPos - 1};
		} else if ((newPos < retPos) && (retPos < oldPos)) {
			return new int[]{oldPos - 1, newPos};
		} else if ((oldPos == retPos) && (oldPos < newPos)) {
			return new int[]{oldPos, newPos - 1};
		} else if ((oldPos == retPos) && (oldPos > newPos)) {
			return new int[]{oldPos - 1, newPos};
		} else {
			// Only reached for position combinations that none of the cases above cover. The
			// exception ends up as a reported move failure.
			throw new UnsupportedOperationException("Add case for retPos = " + retPos + ", oldPos = " + oldPos 
					+ ", newPos = "+ newPos);
		}
	}


	/**
	 * Element move event.
	 * @param toMove moved element
	 * @param newParent new parent
	 * @param feature affected structural feature
	 * @param context factory context
	 */
	public static void move(Element toMove, Element newParent, EStructuralFeature feature, EAFactoryContext context) {
		try {
			String result = null;
			// Element types other than package, element and connector are silently ignored.
			switch (EAFactoryHelper.getEAElementType(toMove)) {
			case PACKAGE:
				result = movePackage(toMove, newParent, feature, context);
				break;
			case ELEMENT:
				result = moveElement(toMove, newParent, feature, context);
				break;
			case CONNECTOR:
				result = moveConnector(toMove, newParent, feature, context);
				break;
			default:
				break;
			}
			if (result != null) {
				SaveErrorHandler.reportChangeIssue(null, toMove, feature, true, 
						"Move failed: " + result, context);
			}
		} catch (final Exception e) {
			SaveErrorHandler.reportChangeIssue(e, toMove, feature, true, 
					"Failed to move: " + toMove, context);
		} finally {
			SaveErrorHandler.promoteSaveIssues(context);
		}
	}

	/**
	 * Package move event.
	 * @param toMove moved element
	 * @param newParent new parent
	 * @param feature affected structural feature
	 * @param context factory context
	 * @return null if OK, otherwise error message
	 */
	private static String movePackage(Element toMove, Element newParent, EStructuralFeature feature,
			EAFactoryContext context) {
		if (!(newParent instanceof org.eclipse.uml2.uml.Package)) {
			return "EA packages may only be children of other packages, not: " + newParent;
		} else {
			// Any other containment feature of a package parent is accepted without change.
			if (UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT.equals(feature)) {
				return PackageChanger.movePackage(context, (org.eclipse.uml2.uml.Package)toMove,
						(org.eclipse.uml2.uml.Package)newParent);
			} else {
				return null;
			}
		}
	}

	/**
	 * Element move event.
	 * @param toMove moved element
	 * @param newParent new parent
	 * @param feature affected structural feature
	 * @param context factory context
	 * @return null if OK, otherwise error message
	 */
	private static String moveElement(Element toMove, Element newParent, EStructuralFeature feature,
			EAFactoryContext context) {
		// The casts rely on the feature check. A feature that matches none of the branches is
		// ignored, except for regions.
		if (UMLPackage.Literals.PACKAGE__PACKAGED_ELEMENT.equals(feature) && toMove instanceof PackageableElement) {
			return ElementChanger.moveElement(context, (NamedElement)toMove, (NamedElement)newParent);
		} else if (UMLPackage.Literals.COMPONENT__PACKAGED_ELEMENT.equals(feature) 
				&& toMove instanceof PackageableElement) {
			return ElementChanger.moveElement(context, (NamedElement)toMove, (NamedElement)newParent);
		} else if (UMLPackage.Literals.INTERFACE__NESTED_CLASSIFIER.equals(feature) && toMove instanceof Classifier) {
			return ElementChanger.moveElement(context, (NamedElement)toMove, (NamedElement)newParent);
		} else if (UMLPackage.Literals.REGION__SUBVERTEX.equals(feature) 
				&& toMove instanceof Vertex && newParent instanceof Region) {
			return StateMachineChanger.moveVertex(context, (Vertex)toMove, (Region)newParent);
		} else if (toMove instanceof Region) {
			// Thrown rather than returned, so it reaches the catch in move and is reported with
			// the exception as cause.
			throw new InEANotSupportedException("Regions cannot be moved in EA: " + toMove);
		} else {
			return null;
		}
	}

	/**
	 * Connector move event.
	 * @param toMove moved element
	 * @param newParent new parent
	 * @param feature affected structural feature
	 * @param context factory context
	 * @return null if OK, otherwise error message
	 */
	private static String moveConnector(Element toMove, Element newParent, EStructuralFeature feature,
			EAFactoryContext context) {
		// The casts assume the feature matches the element's type: a Connector for ownedConnector,
		// a Generalization with a Classifier parent for generalization. Other features are
		// ignored.
		if (UMLPackage.Literals.STRUCTURED_CLASSIFIER__OWNED_CONNECTOR.equals(feature)) {
			return RelationshipConnectorChanger.moveConnector(context, (Connector)toMove, 
					(NamedElement)newParent);
		} else if (UMLPackage.Literals.CLASSIFIER__GENERALIZATION.equals(feature)) {
			return RelationshipChanger.moveGeneralization(context, (Generalization)toMove, (Classifier)newParent);
		}
		return null;
	}




}
