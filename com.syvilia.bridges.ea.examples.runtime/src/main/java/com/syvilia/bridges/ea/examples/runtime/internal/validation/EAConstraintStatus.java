package com.syvilia.bridges.ea.examples.runtime.internal.validation;

import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.ConstraintStatus;
import org.eclipse.emf.validation.model.IConstraintStatus;

/**
 * A special {@link ConstraintStatus}, that carries additional information (the quickfixes).
 * 
 */
public class EAConstraintStatus extends ConstraintStatus {
	
	/**
	 * Null when the rule declares no quickfix ids.
	 */
	private final String quickfixes;

	private EAConstraintStatus(final IConstraintStatus status, String message, int severity, String quickfixes) {
		// Constraint, target, code and locus are copied from the template status. Only the
		// severity and message are replaced.
		super(status.getConstraint(), status.getTarget(), severity, status.getCode(), message, status.getResultLocus());
		this.quickfixes = quickfixes;
	}

	public EAConstraintStatus(final IValidationContext ctx, String message, int sev, String quickfixes) {
		// The failure status serves only as a template; its severity is overridden by sev.
		this((IConstraintStatus) ctx.createFailureStatus(new Object[] { message }), message, sev, quickfixes);
	}
	
	/**
	 * Gets the quickfixes applicable to this constraint status, encoded as a string.
	 * 
	 * @return the quickfix string, or <code>null</code> if there are none
	 */
	public String getQuickfixes() {
		return quickfixes;
	}
}
