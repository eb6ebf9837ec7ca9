/*
 * Clears the hide tagged value from the child packages of the selected UML packages. createCommand
 * queries the EA database once per selected package for children whose tagged value is true, lists
 * them and asks the user to confirm. createUnhidePackagesCommand then splits the hits into
 * packages already present in the loaded model, handled by an annotation command, and the rest,
 * handled by a database command. null is returned when nothing hidden is found or the user
 * declines.
 */
package com.syvilia.bridges.ea.uml.ui.internal.handlers;

import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.ui.internal.commands.HidePackagesByAnnotationCommand;
import com.syvilia.bridges.ea.uml.ui.internal.commands.UnhidePackagesInDBCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UnhidePackagesHandler
		extends AbstractEditingDomainAwareHandler<org.eclipse.uml2.uml.Package> {

	private static final String UNHIDE_MESSAGE = "The SYVILIA EA-Bridge ignores all packages that contain the following tagged value:\n\n"
			+ "     EABridge-hidePackage = true\n\n"
			+ "Do you want to un-hide all child packages (unset these tagged values for the listed packages)?\n\n     ";

	public UnhidePackagesHandler() {
		super(org.eclipse.uml2.uml.Package.class);
	}

	@Override
	protected Command createCommand(Shell shell,
			List<org.eclipse.uml2.uml.Package> packages) {
		// All selected packages are taken to share the first package's resource and EA context,
		// and the cast requires that resource to be an EAResourceImpl.
		EAResourceImpl resource = (EAResourceImpl) packages.get(0).eResource();
		EAFactoryContext context = (EAFactoryContext) resource
				.adapt(EAFactoryContext.class, packages.get(0));
		if (context == null)
			throw new IllegalStateException(
					"Could not find EA context for selected package");

		List<String> hiddenPackageNames = new ArrayList<>();
		// Keyed by the tagged object's Object_ID with the Package_ID as value, so a package found
		// through several selections is stored once.
		Map<Integer, Integer> hiddenPackageIds = new HashMap<>();

		for (org.eclipse.uml2.uml.Package pack : packages) {
			List<HiddenPackage> list = getHiddenPackages(pack, context);
			// Selected packages without hidden children add neither a name nor an id.
			if (list == null || list.isEmpty())
				continue;
			hiddenPackageNames.add(pack.getName() + " [" + JoinStr.join(list) + "]");
			for (HiddenPackage hiddenPackage : list) {
				hiddenPackageIds.put(hiddenPackage.objId, hiddenPackage.packId);
			}
		}
		if (hiddenPackageNames.isEmpty()) {
			MessageDialog.openInformation(shell, "No hidden packages found",
					"There are no hidden packages in the current selection.");
			return null;
		}

		// The title counts the selected packages, not the hidden ones: selecting 2 packages gives
		// "Un-hide 2 packages?".
		String title = "Un-hide " + packages.size() + " package"
				+ (packages.size() == 1 ? "" : "s") + "?";
		String msg = UNHIDE_MESSAGE + "'" + JoinStr.join(hiddenPackageNames) + "'";
		if (!MessageDialog.openQuestion(shell, title, msg))
			return null;

		return createUnhidePackagesCommand(hiddenPackageIds, hiddenPackageNames,
				context);
	}

	private Command createUnhidePackagesCommand(
			Map<Integer, Integer> hiddenPackageIds, List<String> hiddenPackageNames,
			EAFactoryContext context) {

		// packages already loaded in the model are un-hidden via annotation, the rest directly in the database
		List<org.eclipse.uml2.uml.Package> hiddenPackages = new ArrayList<>();
		// Entries resolved to loaded packages are removed through the iterator, so the keys that
		// remain are exactly those left for the database command. The lookup uses the Package_ID
		// value, while the database command receives the Object_ID keys.
		for (Iterator<Integer> iter = hiddenPackageIds.keySet().iterator(); iter
				.hasNext();) {
			EObject pack = context.getPackageForId(hiddenPackageIds.get(iter.next()));
			if (pack instanceof org.eclipse.uml2.uml.Package) {
				hiddenPackages.add((org.eclipse.uml2.uml.Package) pack);
				iter.remove();
			}
		}

		List<Command> commands = new ArrayList<>();
		// At least one list is non-empty here, because every name added in createCommand came with
		// at least one id.
		if (!hiddenPackageIds.isEmpty())
			commands.add(new UnhidePackagesInDBCommand(hiddenPackageIds.keySet(),
					hiddenPackageNames, context.db));
		if (!hiddenPackages.isEmpty())
			commands.add(new HidePackagesByAnnotationCommand(hiddenPackages, false));

		// A single command is returned directly; with both, the compound's label sums the two
		// counts, e.g. 1 loaded plus 2 in the database gives "Un-hide 3 packages".
		return commands.size() == 1 ? commands.get(0)
				: new CompoundCommand(
						"Un-hide " + (hiddenPackages.size() + hiddenPackageIds.size())
								+ " packages",
						commands);
	}

	/**
	 * The query joins packages to their objects by ea_guid and objects to their tagged values by
	 * Object_ID.
	 */
	private static final String TABLE = "t_package p, t_object o, t_objectproperties t";
	private static final String[] COLUMNS = { "t.Value as Val", "p.Name as Name",
	"o.Object_ID as id", "p.Package_ID as pId" };

	private List<HiddenPackage> getHiddenPackages(org.eclipse.uml2.uml.Package pack,
			EAFactoryContext context) {
		List<HiddenPackage> hiddenPackages = new ArrayList<>();

		Integer parentId = context.getIdForPackage(pack);
		// Only direct children, whose Parent_ID equals the selected package's id, are found;
		// deeper descendants are not.
		String where = "p.ea_guid = o.ea_guid AND o.Object_ID = t.Object_ID AND "
				+ "t.Property = 'EABridge-hidePackage' AND " + "p.Parent_ID = "
				+ parentId;
		try {
			List<Map<String, Object>> rows = context.db.select(TABLE, where, COLUMNS);
			for (Map<String, Object> row : rows) {
				Object value = row.get("Val");
				// The value is matched case-insensitively after trimming, so " TRUE " counts;
				// non-string values are ignored.
				if (value instanceof String
						&& "true".equalsIgnoreCase(((String) value).trim())) {
					String name = (String) row.get("Name");
					Integer id = (Integer) row.get("id");
					Integer packId = (Integer) row.get("pId");
					hiddenPackages.add(new HiddenPackage(name, id, packId));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// SQL failures are rethrown unchecked, which aborts command creation.
			throw new RuntimeException(
					"An error occurred while querying the database for hidden packages",
					e);
		}
		return hiddenPackages;
	}

	/**
	 * One row of the hidden-package query: the tagged object's id, the package name and the
	 * package id; toString gives only the name.
	 */
	private static class HiddenPackage {
		final Integer objId;
		final String name;
		final Integer packId;

		HiddenPackage(String name, Integer objId, Integer packId) {
			this.name = name;
			this.objId = objId;
			this.packId = packId;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
