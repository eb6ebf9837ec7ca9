/*
 * Hides or un-hides UML packages by writing the detail EABridge-hidePackage into each package's
 * EAnnotation under the tagged-value source. execute records whether the detail already existed
 * and then applies the change through doRedo. redo and undo reapply or reverse the change using
 * that recorded flag and the hide flag. Hiding writes "true"; un-hiding writes an empty value if
 * the detail existed and otherwise removes it, dropping the annotation once it has no details
 * left.
 */
package com.syvilia.bridges.ea.uml.ui.internal.commands;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Package;

/**
 * Command for hiding/unhiding packages in EA by setting an EAnnotation of package "EABridge-hidePackage".
 * 
 * @see EAnnotation
 */
public class HidePackagesByAnnotationCommand extends AbstractCommand {

	private static final String SOURCE = "http://com.syvilia.bridges.ea.uml/TaggedValue";
	
	private static final String HIDE_TAG = "EABridge-hidePackage";

	private final List<Package> packages;

	private final boolean hide;
	
	/**
	 * Overwritten by doExecute for each package in turn. After execute it holds the value for the
	 * last package in the list, and redo and undo apply that one value to every package.
	 */
	private boolean tagExists = false;

	public HidePackagesByAnnotationCommand(Package pack, boolean hide) {
		this(Collections.singletonList(pack), hide);
	}
	
	public HidePackagesByAnnotationCommand(List<Package> packages, boolean hide) {
		// The label is built before any field is set, so an empty list fails here with
		// IllegalArgumentException.
		super(getCommandLabel(packages, hide), getCommandDescription(hide));
		this.packages = packages;
		this.hide = hide;
	}
	
	private static String getCommandDescription(boolean hide) {
		String hideStr = hide ? "Hide" : "Un-hide";
		return hideStr + " EA packages by setting tagged value '" + HIDE_TAG + "' = " + String.valueOf(hide) + ".";
	}
	

	private static String getCommandLabel(List<Package> packages, boolean hide) {
		String hideStr = hide ? "Hide" : "Un-hide";
		if (packages.size() == 1) {
			return hideStr + " package '" + packages.get(0).getName() + "'";		
		} else if (packages.size() > 1) {
			return hideStr + " " + packages.size() +" packages";						
		}
		throw new IllegalArgumentException("At least one package is required for this command.");
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
		for (Package pack : packages) {
			doExecute(pack);
		}
	}

	private void doExecute(Package pack) {
		EAnnotation annotation = pack.getEAnnotation(SOURCE);
		tagExists = annotation != null && annotation.getDetails().containsKey(HIDE_TAG);
		doRedo(pack);
	}

	
	@Override
	public void redo() {
		for (Package pack : packages) {
			doRedo(pack);
		}
	}

	private void doRedo(Package pack) {
		if (tagExists || hide) {
			EcoreUtil.setAnnotation(pack, SOURCE, HIDE_TAG, hide ? "true" : "");			
		} else {
			EAnnotation annotation = pack.getEAnnotation(SOURCE);
			if (annotation != null) {
				annotation.getDetails().remove(HIDE_TAG);
				if (annotation.getDetails().isEmpty()) {
					EcoreUtil.remove(annotation);
				}
			}
		}
	}

	@Override
	public void undo() {
		for (Package pack : packages) {
			doUndo(pack);
		}
	}

	/**
	 * Writes the opposite of what doRedo wrote. For example, hiding a package that had no detail
	 * sets "true", and undo removes the detail, plus the annotation if it becomes empty.
	 */
	private void doUndo(Package pack) {
		if (tagExists || !hide) {
			EcoreUtil.setAnnotation(pack, SOURCE, HIDE_TAG, hide ? "" : "true");			
		} else {
			EAnnotation annotation = pack.getEAnnotation(SOURCE);
			if (annotation != null) {
				annotation.getDetails().remove(HIDE_TAG);
				if (annotation.getDetails().isEmpty()) {
					EcoreUtil.remove(annotation);
				}
			}
		}
	}

}
