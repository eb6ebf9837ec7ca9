/*
 * Builds an EMF UML resource holding a single Model of Enterprise Architect data types, but only
 * for URIs that pass both the primitive-type URI check and the EA URI check. The resource starts
 * with an empty model and a one-shot adapter. When the resource is added to a resource set, the
 * adapter finds the EA resource in that set whose URI matches after trimming extensions. It then
 * reads t_datatypes through that resource's database access and fills the model: one nested
 * ModelLibrary package per Type and ProductName pair, each holding primitive types with resource
 * IDs. Finally the adapter installs a delegating URI converter and removes itself.
 */
package com.syvilia.bridges.ea.uml.internal.factories;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.internal.resource.DelegatingUriConverter;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.jdbc.IDatabaseAccess;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.internal.rows.IDatatypesRow;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;

/**
 * Creates a {@link UMLResource} wrapping DataTypes-config from Enterprise
 * Architect.
 */
public class EADatatypesResourceFactory extends ResourceFactoryImpl implements IDatatypesRow {
	public static final String EA_DATATYPES_MODEL_NAME = "EADataTypes";
	/**
	 * The first two columns choose a row's package and the third names its primitive type.
	 */
	private static final String[] PRIMARY_COLUMNS = { "Type", "ProductName", "DataType" };
	/**
	 * Each of these becomes a TaggedValue annotation on the type only when isValueSet accepts it,
	 * so zero integers and empty strings are left out.
	 */
	private static final String[] ADDITIONAL_COLUMNS = { "Size", "MaxLen", "MaxPrec", "MaxScale", "DefaultLen",
			"DefaultPrec", "DefaultScale", "GenericType" };

	@Override
	public Resource createResource(URI uri) {
		// For any URI failing either check no resource is created and null is returned.
		if (EAPrimitiveTypes.isExternalPrimitiveTypeUri(uri) && EAResourceUtils.isEaUri(uri)) {
			return newEADatatypesResource(uri);
		}
		return null;
	}

	private Resource newEADatatypesResource(URI uri) {
		Resource.Factory umlResourceFactory = getUmlResourceFactory();
		// The cast relies on the factory registered for the UML extension producing a UMLResource.
		UMLResource datatypesResource = (UMLResource) umlResourceFactory.createResource(uri);
		datatypesResource.getContents().add(createRootModel());
		// Contents are filled later by the adapter, because the EA resource is found through the
		// resource set that this resource has not joined yet.
		datatypesResource.eAdapters().add(new AddedToResourceSetAdapter(datatypesResource));

		return datatypesResource;
	}

	/** resolves the UML resource factory through the factory registry */
	public static Resource.Factory getUmlResourceFactory() {
		// The registry entry may be a factory or a descriptor, which is resolved on each call;
		// null or any other object ends in the exception below.
		Object factory = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().get(UMLResource.FILE_EXTENSION);
		if (factory instanceof Resource.Factory)
			return (Resource.Factory) factory;
		else if (factory instanceof Resource.Factory.Descriptor)
			return ((Resource.Factory.Descriptor) factory).createFactory();
		throw new UnsupportedOperationException("Unknown factory: " + factory);
	}

	public static Package createRootModel() {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName(EA_DATATYPES_MODEL_NAME);
		return model;
	}

	/**
	 * When {@link UMLResource} is added to a {@link ResourceSet}, this adapter
	 * initializes its contents by reading the data from the EA database.
	 */
	private static class AddedToResourceSetAdapter extends AdapterImpl {
		private final UMLResource datatypesResource;

		public AddedToResourceSetAdapter(UMLResource datatypesResource) {
			this.datatypesResource = datatypesResource;
		}

		@Override
		public void notifyChanged(Notification msg) {
			// Only the notification whose new value is a ResourceSet, meaning this resource joined
			// a set, triggers the fill; any other notification leaves the adapter in place.
			if (msg.getNotifier() instanceof UMLResource && (UMLResource) msg.getNotifier() == datatypesResource
					&& msg.getNewValue() instanceof ResourceSet) {
				ResourceSet set = (ResourceSet) msg.getNewValue();
				Resource eaResource = getEAResource(set, datatypesResource.getURI());
				if (eaResource != null)
					fillDatatypesContents(eaResource);
				// These run even when no EA resource was found, so filling is tried at most once
				// per resource.
				DelegatingUriConverter.setDelegatingUriConverter(set, datatypesResource.getURI());
				datatypesResource.eAdapters().remove(this);
			}
		}

		private void fillDatatypesContents(Resource eaResource) {
			// The cast assumes the matched EA resource is an EAResourceImpl; if no database access
			// is available, the model stays empty.
			IDatabaseAccess db = (IDatabaseAccess) ((EAResourceImpl) eaResource).adapt(IDatabaseAccess.class, null);
			if (db != null) {
				try {
					List<Map<String, Object>> rows = db.selectDistinctOrdered("t_datatypes", null, PRIMARY_COLUMNS,
							TABLE_COLUMNS);
					// Index 0 is the Model added by createRootModel.
					Model model = (Model) datatypesResource.getContents().get(0);
					Profile libProfile = loadModelLibraryProfile();
					// The profile must be applied to the model before getOrCreateTypesPackage can
					// apply the ModelLibrary stereotype to nested packages.
					model.applyProfile(libProfile);
					for (Map<String, Object> row : rows) {
						Package typesPackage = getOrCreateTypesPackage(model, libProfile, row);
						PackageableElement type = createType(row);
						typesPackage.getPackagedElements().add(type);
						// The type ID combines product name and type name; package IDs use the
						// same helper with a null type name.
						String id = EAPrimitiveTypes.getEAPrimitiveTypeResourceId((String) row.get("ProductName"),
								type.getName());
						datatypesResource.setID(type, id);
					}
				} catch (SQLException e) {
					// On failure the model keeps whatever packages and types were created before
					// the error, and the error is recorded on the resource.
					e.printStackTrace();
					datatypesResource.getErrors().add(new XMIException(e, String.valueOf(datatypesResource.getURI()), 0, 0));
				}
			}
		}

		/** loads the "Standard" profile to apply the "ModelLibrary"
		 * stereotype onto the {@link Package}s */
		private Profile loadModelLibraryProfile() {
			// Demand-loads the profile through the resource set the resource has just joined.
			Resource standardProfileResource = datatypesResource.getResourceSet()
					.getResource(URI.createURI("pathmap://UML_PROFILES/Standard.profile.uml"), true);
			Profile standardProfile = (Profile) standardProfileResource.getContents().get(0);
			return standardProfile;
		}

		private PackageableElement createType(Map<String, Object> row) {
			PrimitiveType type = UMLFactory.eINSTANCE.createPrimitiveType();
			type.setName((String) row.get("DataType"));
			for (String column : ADDITIONAL_COLUMNS) {
				Object value = row.get(column);
				if (isValueSet(value))
					EcoreUtil.setAnnotation(type, "http://com.syvilia.bridges.ea.uml/TaggedValue", column,
							String.valueOf(value));
			}
			return type;
		}

		/**
		 * Unknown value types are logged by class name and still count as set, so they are
		 * annotated through String.valueOf.
		 */
		private boolean isValueSet(Object value) {
			if (value == null)
				return false;
			if (value instanceof Integer)
				return ((int) value) != 0;
			else if (value instanceof String)
				return !((String) value).isEmpty();
			else
				System.out.println("EADatatypesResourceFactory.AddedToResourceSetAdapter.isValueSet() add empty-check for: "
						+ value.getClass().getSimpleName());
			return true;
		}

		private Package getOrCreateTypesPackage(Model model, Profile libProfile, Map<String, Object> row) {
			String kind = (String) row.get("Type");
			String name = (String) row.get("ProductName");
			// For example, ProductName "Oracle" and Type "DDL" give "Oracle Types (DDL)"; later
			// rows with the same pair find this package by name and reuse it.
			String label = name + " Types (" + kind + ")";
			Package existingPackage = model.getNestedPackage(label);
			if (existingPackage != null)
				return existingPackage;
			Package pack = UMLFactory.eINSTANCE.createPackage();
			model.getNestedPackages().add(pack);
			pack.setName(label);
			pack.applyStereotype(libProfile.getOwnedStereotype("ModelLibrary"));
			EcoreUtil.setAnnotation(pack, "http://com.syvilia.bridges.ea.uml/TaggedValue", "name", name);
			EcoreUtil.setAnnotation(pack, "http://com.syvilia.bridges.ea.uml/TaggedValue", "kind", kind);
			String libId = EAPrimitiveTypes.getEAPrimitiveTypeResourceId(name, null);
			datatypesResource.setID(pack, libId);
			return pack;
		}

		private Resource getEAResource(ResourceSet set, URI uri) {
			// Two extensions are stripped from this URI but only one from each EA URI, so
			// "a/b.x.y" matches an EA resource at "a/b.z"; the first match in set order wins.
			URI uriBase = uri.trimFileExtension().trimFileExtension();
			for (Resource resource : set.getResources()) {
				if (resource instanceof EAResource) {
					URI eaUri = resource.getURI().trimFileExtension();
					if (uriBase.equals(eaUri))
						return resource;
				}
			}
			System.out.println("EAUMLResourceFactory.AddedToResourceSetAdapter.getEAResource() corresponding EA resource not found: "
					+ uri);
			return null;
		}
	}
}
