/*
 * Id, label and description shared by the database and model quick fix interfaces.
 */
package com.syvilia.bridges.ea.uml.ui.internal.quickfixes;

public interface IEAQuickFix {

	public abstract String getId();

	public abstract String getLabel();

	public abstract String getDescription();
	
}
