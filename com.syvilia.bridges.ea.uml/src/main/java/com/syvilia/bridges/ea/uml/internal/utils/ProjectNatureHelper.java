/*
 * Reads, adds and removes nature IDs on an Eclipse project by fetching its description, editing
 * the nature array and writing the description back. The private helpers turn the checked
 * CoreException into an unchecked RuntimeException, so callers need not declare it.
 */
package com.syvilia.bridges.ea.uml.internal.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public class ProjectNatureHelper {

	public static boolean hasNature(final IProject project, final String natureId) {
		if (natureId == null || natureId.trim().isEmpty()) {
			return false;
		}
        IProjectDescription description = getProjectDescription(project);
		String[] natures = description.getNatureIds();
		for (String nature : natures) {
			if (natureId.equals(nature)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false without saving when the nature is already present; otherwise appends it at the
	 * end and saves the description.
	 */
	public static boolean addNature(final IProject project, final String natureId) {
        IProjectDescription description = getProjectDescription(project);
		String[] natures = description.getNatureIds();
		for (String nature : natures) {
			if (natureId.equals(nature)) {
				return false;
			}
		}
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = natureId;
		description.setNatureIds(newNatures);
		
		updateProjectDescription(project, description);
		return true;
	}

	public static boolean removeNature(final IProject project, final String natureId) {
		if (natureId == null || natureId.trim().isEmpty()) {
			return false;
		}
		IProjectDescription description = getProjectDescription(project);
		String[] natures = description.getNatureIds();
		
		// Needed because an empty array would make the length-minus-one allocation below throw
		// NegativeArraySizeException.
		if (natures.length == 0) {
			return false;
		}
		
		boolean found = false;
		String[] newNatures = new String[natures.length - 1];
		// After a match j falls one behind i, e.g. removing b from [a, b, c] copies a to 0, skips
		// b, then copies c to 1, giving [a, c].
		for (int i = 0, j = 0; i < natures.length; i++, j++) {
			if (natureId.equals(natures[i])) {
				j--;
				found = true;
			} else {
				// When nothing matches, the last entry would land one past the end; this guard
				// drops it, and the found check then returns false before anything is saved.
				if (j < newNatures.length) {
					newNatures[j] = natures[i];
				}
			}
		}
		if (!found) {
			return false;
		}
		description.setNatureIds(newNatures);
		updateProjectDescription(project, description);
		return true;
	}

	private static IProjectDescription getProjectDescription(IProject project) {
        try {
            return project.getDescription();
        } catch (CoreException e) {
            throw new RuntimeException("Could not retrieve description for project " + project.getName(), e); 
        }
	}
	
    private static void updateProjectDescription(IProject project, IProjectDescription description) {
        try {
            // A null progress monitor means no progress is reported.
            project.setDescription(description, null);
        } catch (CoreException e) {
            throw new RuntimeException("Could not update description for project " + project.getName() + ": " + e.getMessage(), e); 
        }
    }
	
}
