package com.syvilia.bridges.ea.core;

/**
 * Unchecked, so callers need not declare it. Message and cause are both optional.
 */
public class InconsistentEAModelException extends RuntimeException {
	private static final long serialVersionUID = 6750378130174948136L;

	public InconsistentEAModelException() { }

	public InconsistentEAModelException( String message, Throwable cause ) {
		super( message, cause );
	}

	public InconsistentEAModelException( String message ) {
		super( message );
	}

	public InconsistentEAModelException( Throwable cause ) {
		super( cause );
	}
}
