package com.syvilia.bridges.ea.core;

/**
 * Unchecked, so callers need not declare it. Message and cause are both optional.
 */
public class InEANotSupportedException extends RuntimeException {
	private static final long serialVersionUID = 6750378130174948136L;

	public InEANotSupportedException() { }

	public InEANotSupportedException( String message, Throwable cause ) {
		super( message, cause );
	}

	public InEANotSupportedException( String message ) {
		super( message );
	}

	public InEANotSupportedException( Throwable cause ) {
		super( cause );
	}
}
