/*
 * Reads EA requirement rows from table t_object for chosen packages and turns each into a UML
 * class stereotyped as Requirement, placed inside its owning package. load gathers package ids
 * through the context, runs runQuery, creates one class per row, applies the requirements profile
 * to the package and fills the stereotype values, mapping enumeration-typed values through
 * getLiteral. computeDataHash runs the same query, so its hash follows the requirement rows. The
 * save hooks return null, so nothing is written back.
 */
package com.syvilia.bridges.ea.uml.extensions.requirements;

import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.JoinStr;
import com.syvilia.bridges.ea.uml.contributors.IContext;
import com.syvilia.bridges.ea.uml.contributors.IElementContributor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;

public class RequirementsContributor implements IElementContributor {
	private static final String EA_REQ_PROFILE_URI = "http://com.syvilia.bridges.ea.uml.extensions.requirements/earequirements/1.0.0";
	
	/**
	 * The aliases are the keys load reads from each row, so renaming an alias means changing the
	 * matching row.get call; PDATA1, PDATA2, PDATA3 and PDATA5 carry Status, Priority, Difficulty
	 * and Keywords.
	 */
	private static final String[] REQUIREMENT_COLUMNS = {
		"o.Name as Name",
		"o.Note as Notes",
		"o.Stereotype as Type",
		"o.PDATA1 as Status",
		"o.PDATA3 as Difficulty",
		"o.Phase as Phase",
		"o.CreatedDate as Created",
		"o.ModifiedDate as LastUpdated",
		"o.PDATA2 as Priority",
		"o.PDATA5 as Keywords",
		"o.ea_guid as ea_guid",
		"o.Object_ID as id",
		"o.Alias as Alias",
		"o.Version as Version",
		"o.Author as Author",
		"o.Package_ID as Package_ID",
	};

	@Override
	public String getCategoryLabel() {
		return "Loading EA Requirements (readonly)";
	}

	@Override
	public String getLabel() {
		return "EA Requirements as stereotyped UML classes";
	}

	@Override
	public String getDescription() {
		return "Load EA Requirements as stereotyped UML classes, currently without information\n"
				+ "about related elements. Access is read-only.";
	}

	@Override
	public boolean isDefaultEnabled() {
		return false;
	}

	@Override
	public ElementContribution registerForType() {
		return new ElementContribution(UMLPackage.Literals.PACKAGE, 0);
	}

	@Override
	public int computeDataHash(Set<Integer> excludedPackageIds, Set<String> guids, List<Integer> packageIds,
			List<Integer> elementIds, List<Integer> attributeIds, List<Integer> operationIds, List<Integer> connectorIds, IDatabaseAccess db) {
		// The hash is computed only when elementIds is non-null, although the query filters on
		// packageIds; a null elementIds or an SQLException yields 0.
		if (elementIds != null) {
			try {
				return runQuery(db, packageIds).hashCode();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public List<EAElement> load(List<EObject> elements, IContext context) {
		List<EAElement> requirements = new ArrayList<>();
		List<Integer> packageIDs = new ArrayList<>(elements.size());
		for (EObject element : elements) {
			// Packages the context has no EA id for are skipped; if none remain, no query runs and
			// an empty list is returned.
			Integer packageId = context.getIdForPackage((org.eclipse.uml2.uml.Element) element);
			if (packageId != null)
				packageIDs.add(packageId);
		}

		if (!packageIDs.isEmpty()) {
			try {
				List<Map<String, Object>> rows = runQuery(context, packageIDs);
				for (Map<String, Object> row : rows) {
					// The owning package is found again from the row's Package_ID and cast to a
					// UML Package.
					org.eclipse.uml2.uml.Package element = (org.eclipse.uml2.uml.Package) context.getPackageForId((Integer) row.get("Package_ID"));
					String guid = (String) row.get("ea_guid");
					Integer id  = (Integer) row.get("id");
					
					org.eclipse.uml2.uml.Class req = UMLFactory.eINSTANCE.createClass();
					req.setName((String)row.get("Name"));
					
					// The class joins the package before the profile and stereotype are applied,
					// because UML2 applies a stereotype only to an element whose enclosing package
					// has the profile applied.
					element.getPackagedElements().add(req);
					requirements.add(new EAElement(req, guid, id));
					
					// Called once per row, but applyRequirementsProfile applies the profile to a
					// package only if it is not applied yet.
					Profile profile = this.applyRequirementsProfile(element);
					this.applyRequirementStereotype(req, profile,
							getStringValue(row.get("Alias")),
							getStringValue(row.get("Status")),
							getStringValue(row.get("Difficulty")),
							getStringValue(row.get("Priority")),
							getStringValue(row.get("Keywords")),
							getStringValue(row.get("Type")),
							getStringValue(row.get("Phase")),
							getStringValue(row.get("Version")),
							getStringValue(row.get("LastUpdated")),
							getStringValue(row.get("Created")),
							getStringValue(row.get("Author")),
							getStringValue(row.get("Notes")));
				}
			} catch (SQLException e) {
				throw new RuntimeException("Failed to extract requirement information from database", e);
			}
		}
		return requirements;
	}

	private List<Map<String, Object>> runQuery(IDatabaseAccess db, List<Integer> packageIDs) throws SQLException {
		// The package ids are joined into the IN list of the filter; load calls this only with a
		// non-empty list.
		return db.select("t_object o", 
						 "o.Object_Type = 'Requirement' AND o.Package_ID IN (" 
		                   + JoinStr.join(packageIDs)
		                   + ")",
		                 REQUIREMENT_COLUMNS
		);
	}
	
	private String getStringValue(Object value) {
		// Null columns become empty strings, so every stereotype value is a string; an empty
		// enumeration value then matches no literal and falls to the default in getLiteral.
		return value == null ? "" : String.valueOf(value);
	}

	@Override
	public Set<EObject> preSave(EObject element, IContext context) {
		return null;
	}

	@Override
	public EAElement postSave(EObject element, IContext context) {
		return null;
	}

	@Override
	public IPostProcessor getPostProcessor() {
		return null;
	}

	private void applyRequirementStereotype(Element req, Profile profile, String alias, String status, String difficulty, 
			String priority, String keywords, String type, String phase, String version, String lastUpdated, String created,
			String author, String notes) {
		// The profile must own a stereotype named Requirement, which applyStereotype then
		// attaches.
		Stereotype stereotype = profile.getOwnedStereotype("Requirement");
		try {
			req.applyStereotype(stereotype);
			req.setValue(stereotype, "alias", alias);
			req.setValue(stereotype, "notes", notes);
			req.setValue(stereotype, "keywords", keywords);
			// Enumeration-typed properties get an EnumerationLiteral from getLiteral, while the
			// others take the raw string.
			req.setValue(stereotype, "status", this.getLiteral(stereotype, "status", status));
			req.setValue(stereotype, "difficulty", this.getLiteral(stereotype, "difficulty", difficulty));
			req.setValue(stereotype, "priority", this.getLiteral(stereotype, "priority", priority));
			req.setValue(stereotype, "created", created);
			req.setValue(stereotype, "lastUpdated", lastUpdated);
			req.setValue(stereotype, "type", this.getLiteral(stereotype, "type", type));
			req.setValue(stereotype, "phase", phase);
			req.setValue(stereotype, "version", version);
			req.setValue(stereotype, "author", author);
		} catch (Exception e) {
			// Any failure while applying or setting values is rethrown unchecked, with the
			// element's text in the message.
			throw new RuntimeException("Could not set stereotype with properties to element: " + req, e);
		}
	}

	/**
	 * Finds the named attribute and, if its type is an Enumeration, returns the literal of that
	 * name. For example, status "X" with no literal X and default "Y" retries once with "Y"; if Y
	 * is also missing, the retry's default equals its name, so it returns null and the recursion
	 * stops.
	 */
	private EnumerationLiteral getLiteral(Stereotype stereotype, String attribute, String literalName) {
		for (Property attr : stereotype.getOwnedAttributes()) {
			if (attribute.equals(attr.getName())) {
				if (attr.getType() instanceof Enumeration) {
					Enumeration enumeration = (Enumeration) attr.getType();
					for (EnumerationLiteral literal : enumeration.getOwnedLiterals()) {
						if (literal.getName().equals(literalName)) {
							return literal;
						}
					}
					// fall back to stereotype default if possible and requested property not defined
					if (attr.getDefault() != null && !attr.getDefault().equals(literalName)) {
						// The default's string form is used as the new literal name.
						return this.getLiteral(stereotype, attribute, attr.getDefault());
					}
					else {
						return null;
					}
				}
			}
		}
		// Reached when no owned attribute has the name, or the one that has it is not typed by an
		// Enumeration.
		throw new IllegalArgumentException("Unknown stereotype property: " + stereotype.getName() + "." + attribute);
	}
	
	private Profile applyRequirementsProfile(org.eclipse.uml2.uml.Package pack) {
		// UMLPlugin's registry maps the profile's namespace URI to the resource location of the
		// profile.
		Map<String, URI> map = UMLPlugin.getEPackageNsURIToProfileLocationMap();
		URI uri = map.get(EA_REQ_PROFILE_URI);
		// The profile is loaded into the package's own resource set, with the fragment dropped, so
		// packages of that set share one profile instance, whose root is taken as the first
		// content.
		Resource profileResource = pack.eResource().getResourceSet().getResource(uri.trimFragment(), true);
		Profile profile = (Profile) profileResource.getContents().get(0);
		if (!pack.isProfileApplied(profile)) {
			pack.applyProfile(profile);
		}
		return profile;
	}
}
