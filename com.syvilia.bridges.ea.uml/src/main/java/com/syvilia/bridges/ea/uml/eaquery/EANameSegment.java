/*
 * Gives one qualified-name segment: a name and its guid.
 */
package com.syvilia.bridges.ea.uml.eaquery;

public interface EANameSegment {

	String getName();

	String getGuid();
}
