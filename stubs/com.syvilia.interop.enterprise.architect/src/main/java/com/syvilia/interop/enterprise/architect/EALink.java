/*
 * Stand-in for the modelling tool maker's interop library: the link to the running desktop
 * modelling tool. That tool is a Windows program which cannot run here, so this stand-in always
 * reports that it is not running: actions only print a note, queries answer null or false.
 */
package com.syvilia.interop.enterprise.architect;

import java.util.Collection;

public final class EALink {

	/** Kinds of model items the tool can show; names equal the bridge's own object types. */
	public enum EAObjectType {
		PACKAGE, ELEMENT, ATTRIBUTE, OPERATION, CONNECTOR, DIAGRAM
	}

	private EALink() {
	}

	public static void showEA(String file) {
		notRunning("showEA", file);
	}

	public static void closeEA(String file) {
		notRunning("closeEA", file);
	}

	public static void syncStereotypes(String file, String profileName, Collection<String> stereotypeNames) {
		notRunning("syncStereotypes", file);
	}

	/** Always null: the tool is not running with this model, so there is no selection to report. */
	public static Collection<String> getSelectedElementGuidInProjectView(String file) {
		notRunning("getSelectedElementGuidInProjectView", file);
		return null;
	}

	/** Always false: the tool is not running, so nothing can be shown. */
	public static boolean showElementInEAProjectView(String file, String guid, EAObjectType type) {
		notRunning("showElementInEAProjectView", file);
		return false;
	}

	private static void notRunning(String action, String file) {
		System.out.println("EALink." + action + "(" + file + "): the modelling tool is not running on this platform; nothing done.");
	}
}
