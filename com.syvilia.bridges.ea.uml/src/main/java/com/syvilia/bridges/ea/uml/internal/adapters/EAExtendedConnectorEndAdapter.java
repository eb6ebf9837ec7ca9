/*
 * Adapts a UML connector end so that its EA connection state follows its owning connector, and
 * records whether the end plays the source or the destination role. The role lives in one nullable
 * Boolean: null means unassigned, TRUE means source and FALSE means destination. Each setter
 * refuses to give an end the opposite role once it has one.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Element;

/**
 * EA adapter for {@link ConnectorEnd}s that additionally remembers whether the end is the source or the dest end of
 * its connector.
 */
public class EAExtendedConnectorEndAdapter extends EAConnectorEndAdapter {

	/**
	 * Null until a setter runs, so before then both isSourceEnd and isDestEnd return false.
	 */
	private Boolean isSourceNotDestEnd;

	public static EAExtendedConnectorEndAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedConnectorEndAdapter) EcoreUtil.getAdapter(target.eAdapters(),
				EAExtendedConnectorEndAdapter.class);
	}

	public EAExtendedConnectorEndAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	@Override
	public boolean isEAConnected() {
		// The end counts as connected only when its container is a Connector whose adapter reports
		// connected. A missing container, or a container of another kind, gives false.
		EObject connector = ((ConnectorEnd) adaptedElement).eContainer();
		if (connector instanceof Connector) {
			return EAConnectorAdapter.adapt(connector).isEAConnected();
		} else {
			return false;
		}
	}

	/**
	 * Calling this twice is allowed; only an earlier destination assignment makes it throw.
	 */
	public void setIsSourceEnd() {
		if (isDestEnd())
			throw new IllegalArgumentException("An end cannot be source AND dest end at the same time");

		this.isSourceNotDestEnd = Boolean.TRUE;
	}

	public boolean isSourceEnd() {
		return Boolean.TRUE.equals(isSourceNotDestEnd);
	}

	public void setIsDestEnd() {
		if (isSourceEnd())
			throw new IllegalArgumentException("An end cannot be source AND dest end at the same time");

		this.isSourceNotDestEnd = Boolean.FALSE;
	}

	public boolean isDestEnd() {
		return Boolean.FALSE.equals(isSourceNotDestEnd);
	}

}
