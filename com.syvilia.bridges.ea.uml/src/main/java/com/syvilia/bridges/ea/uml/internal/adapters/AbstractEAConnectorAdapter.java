/*
 * Holds an EA direction and an EA connector type for a UML element. The type is either set by name
 * or derived lazily from the element's EClass through a fixed table. In debug mode a type set by
 * name is checked against the derived one, and some mismatches are tolerated while the context is
 * loading. adapt finds an instance already attached to an EObject.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.EABridgeActivator;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes.SUPPORTED_EA_CONNECTOR_TYPES;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.Usage;

public class AbstractEAConnectorAdapter extends EAUMLAdapterImpl {

	/**
	 * Each constant carries the display label used for EA direction text; fromLabel maps a label
	 * back.
	 */
	public static enum ConnectorDirection {
		
		Unspecified("Unspecified"),
		BiDirectional("Bi-Directional"),
		SourceToDestination("Source -> Destination"),
		DestinationToSource("Destination -> Source");

		public final String label;

		ConnectorDirection(String label) {
			this.label = label;
		}

		/**
		 * Exact, case-sensitive match, so "Source -> Destination" gives SourceToDestination, while
		 * an unknown or null label gives null instead of throwing.
		 */
		public static ConnectorDirection fromLabel(String label) {
			for (ConnectorDirection direction : values()) {
				if (direction.label.equals(label)) {
					return direction;
				}
			}
			return null;
		}
	}
	
	public static AbstractEAConnectorAdapter adapt(EObject object) {
		
		if (object == null) {
			return null;
		}

		return (AbstractEAConnectorAdapter) EcoreUtil.getAdapter(object.eAdapters(), AbstractEAConnectorAdapter.class);
	}

	/**
	 * Starts null and is only changed through setDirection; nothing derives it.
	 */
	private ConnectorDirection direction;
	/**
	 * Null until set by name or filled by the first getConnectorType call.
	 */
	private SUPPORTED_EA_CONNECTOR_TYPES connectorType;

	public AbstractEAConnectorAdapter(EAFactoryContext context, Element adaptedElement,
			Set<EStructuralFeature> features) {
		super(context, adaptedElement, features);
	}

	public ConnectorDirection getDirection() {
		return direction;
	}

	public void setDirection(ConnectorDirection direction) {
		this.direction = direction;
	}

	/**
	 * Derives and caches on the first call, so a later change to the adapted element is not
	 * reflected. A null derivation is not cached and is retried on each call. The result is the
	 * enum constant name, for example "Realisation".
	 */
	public String getConnectorType() {
		if (connectorType == null) {
			connectorType = deriveConnectorType(adaptedElement);
		}
		return connectorType == null ? null : connectorType.name();
	}

	public void setConnectorType(String connectorType) {
		SUPPORTED_EA_CONNECTOR_TYPES type = null;
		if (connectorType != null) {
			try {
				// valueOf needs the exact constant name, so "association" fails where
				// "Association" succeeds.
				type = SUPPORTED_EA_CONNECTOR_TYPES.valueOf(connectorType);
			} catch (IllegalArgumentException e) {
				// reported below with the list of valid types
			}
		}
		// Both a null argument and an unknown name end here, with every valid name listed in the
		// message.
		if (type == null) {
			throw new IllegalArgumentException(
					"Invalid connector type: " + connectorType + "; valid types: " //$NON-NLS-1$//$NON-NLS-2$
							+ JoinStr.join(SUPPORTED_EA_CONNECTOR_TYPES.values()));
		}
		// Assigned before the debug check because the check compares this field with the derived
		// type.
		this.connectorType = type;
		if (EABridgeActivator.DEBUG_MODE) {
			selfCheckObjectType(connectorType);
		}
	}

	private void selfCheckObjectType(String connectorType) {
		
		SUPPORTED_EA_CONNECTOR_TYPES derivedConnectorType = deriveConnectorType(adaptedElement);
		// A null derivation also counts as a mismatch. For example, with an Association element
		// the derived type is Association; setting "Aggregation" while the context is loading
		// returns quietly, but outside loading it throws.
		if (!this.connectorType.equals(derivedConnectorType)) {
			// for associations we have aggregation
			if ((adaptedElement instanceof Association)
					&& context.isLoading()
					&& (SUPPORTED_EA_CONNECTOR_TYPES.Association.name().equals(connectorType)
							|| SUPPORTED_EA_CONNECTOR_TYPES.Aggregation.name().equals(connectorType))) {
				return;
			}
			// A UML Connector always derives Connector, yet EA may name it Assembly or Delegate,
			// which is accepted only during loading.
			if ((adaptedElement instanceof Connector)
					&& context.isLoading()
					&& (SUPPORTED_EA_CONNECTOR_TYPES.Connector.name().equals(connectorType)
							|| SUPPORTED_EA_CONNECTOR_TYPES.Assembly.name().equals(connectorType)
							|| SUPPORTED_EA_CONNECTOR_TYPES.Delegate.name().equals(connectorType))) {
				return;
			}
			if ((adaptedElement instanceof Usage) 
					&& SUPPORTED_EA_CONNECTOR_TYPES.Dependency.name().equals(connectorType) 
					&& context.isLoading()) {
				// a usage may be loaded as a dependency
				return;
			}
			// Reached for any mismatch not excused above.
			throw new IllegalArgumentException("EA connector type from argument '" + connectorType //$NON-NLS-1$
					+ "' does not match connector type derived from adapted element: " + adaptedElement); //$NON-NLS-1$
		}
	}

	// maps UML element types to the corresponding EA connector types
	private static final Map<EClass, SUPPORTED_EA_CONNECTOR_TYPES> UML_TYPE_TO_EA_TYPE = Collections.unmodifiableMap(
			new HashMap<EClass, SUPPORTED_EA_CONNECTOR_TYPES>() {{
				put(UMLPackage.Literals.ABSTRACTION, SUPPORTED_EA_CONNECTOR_TYPES.Abstraction);
				put(UMLPackage.Literals.ASSOCIATION, SUPPORTED_EA_CONNECTOR_TYPES.Association);
				put(UMLPackage.Literals.CONNECTOR, SUPPORTED_EA_CONNECTOR_TYPES.Connector); // Assembly / Delegate
				put(UMLPackage.Literals.CONTROL_FLOW, SUPPORTED_EA_CONNECTOR_TYPES.ControlFlow);
				put(UMLPackage.Literals.OBJECT_FLOW, SUPPORTED_EA_CONNECTOR_TYPES.ObjectFlow);
				put(UMLPackage.Literals.DEPENDENCY, SUPPORTED_EA_CONNECTOR_TYPES.Dependency);
				put(UMLPackage.Literals.EXTENSION, SUPPORTED_EA_CONNECTOR_TYPES.Extension);
				put(UMLPackage.Literals.GENERALIZATION, SUPPORTED_EA_CONNECTOR_TYPES.Generalization);
				put(UMLPackage.Literals.INFORMATION_FLOW, SUPPORTED_EA_CONNECTOR_TYPES.InformationFlow);
				put(UMLPackage.Literals.MANIFESTATION, SUPPORTED_EA_CONNECTOR_TYPES.Manifest);
				// Import, merge and package all collapse to the single Package type, so the
				// mapping cannot be reversed uniquely.
				put(UMLPackage.Literals.PACKAGE_IMPORT, SUPPORTED_EA_CONNECTOR_TYPES.Package);
				put(UMLPackage.Literals.PACKAGE_MERGE, SUPPORTED_EA_CONNECTOR_TYPES.Package);
				put(UMLPackage.Literals.PACKAGE, SUPPORTED_EA_CONNECTOR_TYPES.Package);
				// Lookup uses the exact EClass without walking supertypes, which is why both
				// realization subtypes are listed beside Realization.
				put(UMLPackage.Literals.REALIZATION, SUPPORTED_EA_CONNECTOR_TYPES.Realisation);
				put(UMLPackage.Literals.COMPONENT_REALIZATION, SUPPORTED_EA_CONNECTOR_TYPES.Realisation);
				put(UMLPackage.Literals.INTERFACE_REALIZATION, SUPPORTED_EA_CONNECTOR_TYPES.Realisation);
				put(UMLPackage.Literals.MESSAGE, SUPPORTED_EA_CONNECTOR_TYPES.Sequence);
				put(UMLPackage.Literals.USAGE, SUPPORTED_EA_CONNECTOR_TYPES.Usage);
				put(UMLPackage.Literals.TRANSITION, SUPPORTED_EA_CONNECTOR_TYPES.StateFlow);
			}}
	);
	
	public static SUPPORTED_EA_CONNECTOR_TYPES deriveConnectorType(EObject obj) {
		
		if (obj == null) {
			return null;
		}

		// For example, a Transition gives StateFlow and a Message gives Sequence.
		SUPPORTED_EA_CONNECTOR_TYPES connectorType = UML_TYPE_TO_EA_TYPE.get(obj.eClass());
		if (connectorType != null) {
			return connectorType;
		}
		
		// An unmapped class is reported on standard error on every call and yields null.
		System.err.println("AbstractEAConnectorAdapter.deriveConnectorType(" + obj.eClass() 
				+ ") returns null -> please add this case!");

		return null;
	}
}
