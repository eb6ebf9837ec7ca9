/*
 * Adapts a UML message and holds values cached by one setCachedData call: two int ids, a
 * constraint string, a sequence number and a diagram id. The getters return them as stored. Before
 * that call the ids read 0 and the other values read null.
 */
package com.syvilia.bridges.ea.uml.internal.adapters;

import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;

public class EAExtendedMessageAdapter extends EAMessageAdapter {

	private int startId;
	private int endId;
	private String constraintString;
	private Integer seqNo;
	private Integer diagramId;

	public static EAExtendedMessageAdapter adapt(EObject target) {
		if (target == null) {
			return null;
		}
		return (EAExtendedMessageAdapter) EcoreUtil.getAdapter(target.eAdapters(), EAExtendedMessageAdapter.class);
	}

	public EAExtendedMessageAdapter(EAFactoryContext context, Element adaptedElement) {
		super(context, adaptedElement);
	}

	/**
	 * Returns this adapter so the call can be chained. Every field is overwritten, including with
	 * null values.
	 */
	public EAExtendedMessageAdapter setCachedData(final int startId, final int endId, final String constraintString,
			final Integer seqNo, final Integer diagramId) {
		this.startId = startId;
		this.endId = endId;
		this.seqNo = seqNo;
		this.constraintString = constraintString;

		this.diagramId = diagramId;
		return this;
	}

	public String getConstraintString() {

		return constraintString;
	}

	public int getStartId() {
		return startId;
	}

	public int getEndId() {
		return endId;
	}

	public Integer getSeqNo() {
		return seqNo;
	}

	public Integer getDiagramId() {
		return diagramId;
	}

}
