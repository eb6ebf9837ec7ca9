/*
 * Writes Eclipse UML2 elements as new rows of the t_object table, with one static method per
 * element kind. Each kind-specific method fills an InsertionMap with Object_Type and its own
 * columns. It then hands the map down through insertClassifier, insertNamedElement and
 * insertElement, which add the name, the package and parent IDs, the timestamps and adapter values
 * before performInsert runs. Values without a column, such as stereotypes and custom properties,
 * are added afterwards through performXrefInsert, keyed on the new row's GUID, so the row insert
 * comes first. Parts and ports take their own path, and the getOrInsert methods reuse or copy rows
 * that sit under a part.
 */
package com.syvilia.bridges.ea.uml.internal.factories.create;

import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.adapters.IEAExposedInterfaceAdapter;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAExtendedPortAdapter;
import com.syvilia.bridges.ea.uml.internal.adapters.EAPartAdapter;
import com.syvilia.bridges.ea.uml.internal.changers.AttributeChanger;
import com.syvilia.bridges.ea.uml.internal.changers.CommentChanger;
import com.syvilia.bridges.ea.uml.internal.extensions.EAUMLExtensionManager;
import com.syvilia.bridges.ea.uml.internal.profiles.UMLProfileHelper;
import com.syvilia.bridges.ea.uml.internal.rows.IObjectRow;
import com.syvilia.bridges.ea.uml.internal.utils.EABounds;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.UMLCommentHelper;
import com.syvilia.bridges.ea.uml.internal.utils.save.InsertionMap;
import com.syvilia.bridges.ea.uml.internal.utils.save.SaveErrorHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Device;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.ExecutionEnvironment;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Node;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Signal;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuredClassifier;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Holder of static insert methods with no fields. All methods but the SQL builder take the
 * EAFactoryContext, which carries the database, the ID and GUID lookups, and shared data such as
 * the extension manager.
 */
@SuppressWarnings("nls")
public class ElementCreator extends AbstractCreator implements IObjectRow {

	/**
	 * A UML class becomes a Class row; IsActive is its only column beyond those that
	 * insertClassifier adds.
	 */
	public static IDs insertClass(EAFactoryContext context, org.eclipse.uml2.uml.Class clazz, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, clazz, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Class.name());
		insertion.putBoolean("IsActive", clazz.isActive());
		return insertClassifier(context, clazz, parent, insertion);
	}

	/**
	 * Stereotypes are stored as Class rows whose Stereotype column reads 'stereotype'. The
	 * profile's 'stereotype' stereotype is then applied through a Stereotypes xref row that points
	 * at the new row's GUID.
	 */
	public static IDs insertStereotype(EAFactoryContext context, Stereotype stereotype, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, stereotype, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Class.name());
		insertion.putString("Stereotype", "stereotype"); //$NON-NLS-1$
		insertion.putBoolean("IsActive", stereotype.isActive());
		IDs ids = insertClassifier(context, stereotype, parent, insertion);

		// apply 'stereotype' stereotype to new stereotype
		try {
			String stereotypeGuid = UMLProfileHelper.getStereotypeStereotypeGuid(context);
			// The description has the form @STEREO;Name=stereotype;GUID=<guid>;@ENDSTEREO;, which
			// names the stereotype and carries its GUID from the profile helper.
			String desc = new StringBuilder("@STEREO;Name=stereotype;GUID=").append(stereotypeGuid) //$NON-NLS-1$
					.append(";@ENDSTEREO;").toString(); // $NON-NLS-1$
			performXrefInsert(context, "Stereotypes", "element property", desc, ids.guid,
					null, null);
		} catch (SQLException e) {
			// The Class row inserted above is not undone in this method, and if handleSqlException
			// returns, ids is still returned.
			handleSqlException(e, "Failed to apply 'stereotype' stereoytpe to stereotype");
		}
		
		return ids;
	}

	/**
	 * A metaclass import is saved as a Class row with Stereotype 'metaclass'. An ElementImport has
	 * no name of its own and goes straight to insertElement, so the Name column comes only from
	 * the branches below. The imported element's name is tried first and the alias second; when
	 * both are null or empty, no Name is put at all.
	 */
	public static IDs insertMetaclass(EAFactoryContext context, ElementImport elementImport,
			org.eclipse.uml2.uml.Package parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, elementImport, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Class.name());
		insertion.putString("Stereotype", "metaclass"); //$NON-NLS-1$

		PackageableElement importedElement = elementImport.getImportedElement();
		if(importedElement != null && !EAFactoryHelper.nullOrEmpty(importedElement.getName())) {
			// use imported name as element name 
			insertion.putString("Name", 
					validateName(context, importedElement.getName(), elementImport)
			);
		} else if(!EAFactoryHelper.nullOrEmpty(elementImport.getAlias())) {
			// if that doesn't work, use alias as element name
			insertion.putString("Name", 
					validateName(context, elementImport.getAlias(), elementImport)
			);
		}
		IDs ids = insertElement(context, elementImport, parent, insertion);

		// apply 'metaclass' stereoytpe to metaclass
		try {
			// Uses the same xref form as for stereotypes, but points at the GUID of the
			// 'metaclass' stereotype.
			String stereotypeGuid = UMLProfileHelper.getMetaclassStereotypeGuid(context);
			String desc = new StringBuilder("@STEREO;Name=metaclass;GUID=").append(stereotypeGuid) //$NON-NLS-1$
					.append(";@ENDSTEREO;").toString(); // $NON-NLS-1$
			performXrefInsert(context, "Stereotypes", "element property", desc, ids.guid,
					null, null);
		} catch (SQLException e) {
			handleSqlException(e, "Failed to apply 'metaclass' stereoytpe to metaclass");
		}
		
		return ids;
	}

	/**
	 * Interfaces have their own Object_Type and also carry the text 'interface' in the Stereotype
	 * column.
	 */
	public static IDs insertInterface(EAFactoryContext context, Interface interfaze, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, interfaze, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Interface.name());
		insertion.putString("Stereotype", "interface"); //$NON-NLS-1$
		return insertClassifier(context, interfaze, parent, insertion);
	}

	/**
	 * Thin entry point that fixes the provided flag to true; insertRequiredInterface below does
	 * the same with false.
	 */
	public static IDs insertProvidedInterface(EAFactoryContext context, Interface interfaze, Integer parentId,
			Integer packageId) {
		return insertExposedInterface(context, interfaze, parentId, packageId, true);
	}

	public static IDs insertRequiredInterface(EAFactoryContext context, Interface interfaze, Integer parentId,
			Integer packageId) {
		return insertExposedInterface(context, interfaze, parentId, packageId, false);
	}

	/**
	 * Inserts the small row that shows an interface on its owner, not the interface itself. It
	 * bypasses insertElement, so the caller must supply both parentId (the owning row) and
	 * packageId. The interface must already have a row: checkElementIds runs on its ID, and that
	 * ID and GUID go into Classifier and Classifier_guid.
	 */
	public static IDs insertExposedInterface(EAFactoryContext context, Interface interfaze, Integer parentId,
			Integer packageId, boolean providedNotRequiredInterface) {

		Integer interfaceId = context.getIdForElement(interfaze);
		String interfaceGuid = context.getGuidForElement(interfaze);
		checkElementIds(interfaceId);

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, interfaze, context);
		insertion.putString("Object_Type", providedNotRequiredInterface ?
				IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ProvidedInterface.name()
				:
					IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.RequiredInterface.name());
		insertion.putString("NType", providedNotRequiredInterface ?
				"0" // 0 = PROVIDED // $NON-NLS-1
				:
					"1"); // 1 = REQUIRED // $NON-NLS-1
		insertion.putString("Phase", "1.0"); // $NON-NLS-1
		insertion.putString("Status", "Proposed"); // $NON-NLS-1
		insertion.putInteger("Classifier", interfaceId);
		insertion.putString("Classifier_guid", interfaceGuid);
		Date now = new Date();
		insertion.putString("CreatedDate", context.db.formatDate(now));
		insertion.putString("ModifiedDate", context.db.formatDate(now));
		insertion.putString("Name", validateName(context, interfaze.getName(), interfaze));
		insertion.putInteger("Package_ID", packageId);
		insertion.putInteger("ParentID", parentId);
		insertion.putString("Abstract", interfaze.isAbstract() ? "1" : "0"); // $NON-NLS-1
		// Scope here is the visibility's plain toString, while insertClassifier converts the
		// visibility with EAFactoryHelper.toEAString.
		insertion.putString("Scope", interfaze.getVisibility().toString());
		insertion.putBoolean("IsLeaf", interfaze.isLeaf());

		return performInsert(context, insertion);
	}

	/**
	 * Component rows add IsActive and, for a component that is not indirectly instantiated, a
	 * custom-property xref.
	 */
	public static IDs insertComponent(EAFactoryContext context, Component component, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, component, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Component.name());
		insertion.putBoolean("IsActive", component.isActive());
		IDs ids = insertClassifier(context, component, parent, insertion);

		// Only false, the opposite of the UML default of true, is stored, so the ternary below
		// always yields "0". A component with isIndirectlyInstantiated true gets no xref row. The
		// ids null check skips the xref when the row insert returned nothing.
		if(ids != null && !component.isIndirectlyInstantiated()) {
			String indInst = buildXrefProperty("isIndirectlyInstantiated", "Boolean",
					component.isIndirectlyInstantiated() ? "1" : "0");
			performXrefInsert(context, "CustomProperties", "element property", indInst,
					ids.guid, null, null);
		}

		return ids;
	}

	/**
	 * Instance specifications become Object rows unless their first classifier is a component, a
	 * class or an interface. Only that first classifier is looked at; any further ones are
	 * ignored.
	 */
	public static IDs insertInstanceSpecification(EAFactoryContext context, InstanceSpecification instance, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, instance, context);

		// default object type
		String objectType = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Object.name();
		
		// classifier type
		if(!instance.getClassifiers().isEmpty()) {
			Classifier classifier = instance.getClassifiers().get(0);
			// Component is tested before Class because every UML Component is also a Class;
			// testing Class first would turn component instances into Class rows. Interface is a
			// separate if that can still overwrite the result.
			if(classifier instanceof Component) objectType = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Component.name();
			else if(classifier instanceof org.eclipse.uml2.uml.Class) objectType = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Class.name();
			if(classifier instanceof Interface) objectType = IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Interface.name();
			if (classifier != null) {
				Integer id = context.getIdForElement(classifier);
				// The Classifier columns are written only when the classifier already has a valid
				// row ID. A classifier without one leaves them empty but still decides the
				// Object_Type.
				if (IDs.isValidId(id)) {
					insertion.putInteger("Classifier", id);
					insertion.putString("Classifier_guid", context.getGuidForElement(classifier));
				}
			}
		}
		
		insertion.putString("Object_Type", objectType);
		insertion.putString("Scope", instance.getVisibility().toString());

		// Skips insertClassifier because an instance specification is not a classifier; the name
		// and the rest come from insertNamedElement.
		return insertNamedElement(context, instance, parent, insertion);
	}

	public static IDs insertSignal(EAFactoryContext context, Signal signal, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, signal, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Signal.name());
		return insertClassifier(context, signal, parent, insertion);
	}

	public static IDs insertArtifact(EAFactoryContext context, Artifact artifact, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, artifact, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Artifact.name());
		IDs ids = insertClassifier(context, artifact, parent, insertion);
		
		// The fileName custom property is written only when getFileName is non-null; an empty file
		// name is still written.
		if(ids != null && artifact.getFileName() != null) {
			String fileNameProp = buildXrefProperty("fileName", "String", artifact.getFileName());
			performXrefInsert(context, "CustomProperties", "element property", fileNameProp,
					ids.guid, null, null);
		}
		
		return ids;
	}

	/**
	 * Node, Device, ExecutionEnvironment, DataType, PrimitiveType and Enumeration differ only in
	 * Object_Type and all share the classifier path.
	 */
	public static IDs insertNode(EAFactoryContext context, Node device, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, device, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Node.name());
		return insertClassifier(context, device, parent, insertion);
	}

	public static IDs insertDevice(EAFactoryContext context, Device device, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, device, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Device.name());
		return insertClassifier(context, device, parent, insertion);
	}

	public static IDs insertExecutionEnvironment(EAFactoryContext context, ExecutionEnvironment device, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, device, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.ExecutionEnvironment.name());
		return insertClassifier(context, device, parent, insertion);
	}

	public static IDs insertDataType(EAFactoryContext context, DataType dataType, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, dataType, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.DataType.name());
		return insertClassifier(context, dataType, parent, insertion);
	}

	public static IDs insertPrimitiveType(EAFactoryContext context, PrimitiveType primitiveType, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, primitiveType, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.PrimitiveType.name());
		return insertClassifier(context, primitiveType, parent, insertion);
	}

	public static IDs insertEnumeration(EAFactoryContext context, Enumeration enumeration, EObject parent) {
		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, enumeration, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Enumeration.name());
		return insertClassifier(context, enumeration, parent, insertion);
	}

	/**
	 * Adds the columns every classifier shares: Abstract as "1" or "0", Scope converted by
	 * EAFactoryHelper.toEAString, and IsLeaf. It then continues with the name.
	 */
	static IDs insertClassifier(EAFactoryContext context, Classifier classifier, EObject parent,
			InsertionMap insertion) {

		insertion.putString("Abstract", classifier.isAbstract() ? "1" : "0"); // $NON-NLS-1
		insertion.putString("Scope", EAFactoryHelper.toEAString(classifier.getVisibility()));
		insertion.putBoolean("IsLeaf", classifier.isLeaf());

		return insertNamedElement(context, classifier, parent, insertion);
	}

	/**
	 * Adds Name from validateName and hands on to insertElement. Metaclass and constraint inserts
	 * call insertElement directly, while parts, ports and exposed interfaces set Name themselves.
	 */
	static IDs insertNamedElement(EAFactoryContext context, NamedElement element, EObject parent,
			InsertionMap insertion) {
		insertion.putString("Name",
				validateName(context, element.getName(), element));
		return insertElement(context, element, parent, insertion);
	}

	/**
	 * Last common step before performInsert. getParentIDs turns the parent into a pair: index 0 is
	 * the Package_ID and index 1 the ParentID. The map must already hold Object_Type, or an
	 * IllegalArgumentException is thrown before anything is written.
	 */
	static IDs insertElement(EAFactoryContext context, Element element, EObject parent, InsertionMap insertion) {
		int[] parentIDs = getParentIDs(context, parent);
		checkElementAndParent(element, parent, parentIDs);
		if (!insertion.containsKey("Object_Type")) {
			throw new IllegalArgumentException("Insertion key 'Object_Type' is missing!");
		}

		insertion.putInteger("Package_ID", parentIDs[0]);
		insertion.putInteger("ParentID", parentIDs[1]);

		// A single Date is used, so CreatedDate and ModifiedDate are identical on a new row.
		Date now = new Date();
		insertion.putString("CreatedDate", context.db.formatDate(now));
		insertion.putString("ModifiedDate", context.db.formatDate(now));

		AbstractEAElementAdapter adapter = AbstractEAElementAdapter.adapt(element);
		// GenType and TPos from the element's adapter are only defaults. A value the caller
		// already put in the map wins, and a null adapter value leaves the column unset.
		if (adapter != null && !insertion.containsKey("GenType") && adapter.getEALang() != null) {
			insertion.putString("GenType", adapter.getEALang());
		}
		if (adapter != null && !insertion.containsKey("TPos") && adapter.getTPos() != null) {
			insertion.putInteger("TPos", adapter.getTPos());
		}
		
		return performInsert(context, insertion);
	}

	/**
	 * Convenience overload that starts from a fresh element InsertionMap; the public overload lets
	 * the caller pre-fill the map.
	 */
	static IDs insertPart(EAFactoryContext context, org.eclipse.uml2.uml.Property part, org.eclipse.uml2.uml.StructuredClassifier parent,
			Integer parentId) {

		return insertPart(context, part, parent, parentId, new InsertionMap(EAObjectType.ELEMENT, part, context));
	}

	/**
	 * Parts become Part rows. Package_ID is the row of the parent classifier's nearest package,
	 * and the caller supplies ParentID. After the row insert, the redefined and subsetted
	 * properties are set against the new GUID, and the UML attribute flags go into one
	 * CustomProperties xref.
	 */
	public static IDs insertPart(EAFactoryContext context, org.eclipse.uml2.uml.Property part, 
			org.eclipse.uml2.uml.StructuredClassifier parent, Integer parentId, InsertionMap insertion) {

		Integer packageId = context.getIdForPackage(parent.getNearestPackage());

		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Part.name());
		insertion.putString("Abstract", "0");
		IDs ids = insertPartOrPort(context, insertion, part, packageId, parentId);
		// update if part is redefining another part
		setRedefinedProperty(context, part, ids.guid, true);
		
		AttributeChanger.setSubsettedProperty(context, part, ids.guid, true);

		// isReference is always written as "0" for a part.
		String reference = buildXrefProperty("isReference", "boolean", 
				"0"); // $NON-NLS-1
		
		// A null default contributes an empty string, so the default entry is simply missing from
		// the joined description.
		String defaultValue = part.getDefault() == null ?
				"" : // $NON-NLS-1
				buildXrefProperty("default", "String", part.getDefault()); // $NON-NLS-1
		// isDerived and isStatic encode true as "-1", while isReadOnly, isOrdered and isUnique use
		// "1". For example, a derived, non-static, unique part gives isDerived -1, isStatic 0 and
		// isUnique 1.
		String derived = buildXrefProperty("isDerived", "Boolean", 
				part.isDerived() ? "-1" : "0"); // $NON-NLS-1
		String readonly = buildXrefProperty("isReadOnly", "Boolean", 
				part.isReadOnly() ? "1" : "0"); // $NON-NLS-1
		String ordered = buildXrefProperty("isOrdered", "Boolean",
				part.isOrdered() ? "1" : "0"); // $NON-NLS-1
		String unique = buildXrefProperty("isUnique", "Boolean",
				part.isUnique() ? "1" : "0"); // $NON-NLS-1
		String isStatic = buildXrefProperty("isStatic", "Boolean", 
				part.isStatic() ? "-1" : "0"); // $NON-NLS-1
		// All flags share one xref row; the order here only decides their order inside the
		// description string.
		String props = new StringBuilder()
				.append(reference)
				.append(ordered)
				.append(derived)
				.append(readonly)
				.append(defaultValue)
				.append(isStatic)
				.append(unique)
				.toString();

		performXrefInsert(context, "CustomProperties", "element property", props, insertion.guid,
				null, null);

		return ids;
	}

	/**
	 * Fills the columns that parts and ports share and inserts the row: the validated name, the
	 * given package and parent IDs, the multiplicity from EABounds, and TPos as the feature's
	 * position in its container.
	 */
	private static IDs insertPartOrPort(EAFactoryContext context, InsertionMap insertion,
			Property partOrPort, int packageId, int parentId) {

		insertion.putString("Name",
				validateName(context, partOrPort.getName(), partOrPort));
		insertion.putInteger("Package_ID", packageId);
		insertion.putInteger("ParentID", parentId);
		insertion.putString("Scope", partOrPort.getVisibility().toString());
		insertion.putString("Multiplicity", EABounds.prepareBoundsForEA(partOrPort));
		Date now = new Date();
		insertion.putString("CreatedDate", context.db.formatDate(now));
		insertion.putString("ModifiedDate", context.db.formatDate(now));
		int position = EAFactoryHelper.getPositionInContainer(partOrPort);
		insertion.putInteger("TPos", position);
		// PDATA1 holds the type's GUID; when the context knows no GUID for the type, PDATA1 stays
		// unset.
		String typeGuid = context.getGuidForElement(partOrPort.getType());
		if (typeGuid != null) {
			insertion.putString("PDATA1", typeGuid);
		}
		// Registers the feature with UpdateFeaturePositions for the TPos column of t_object, keyed
		// by Object_ID, before the row itself is inserted.
		UpdateFeaturePositions.add(partOrPort, "t_object", "Object_ID", "TPos", context);

		return performInsert(context, insertion);
	}

	/**
	 * Ports work out their package and parent from the parent object the same way insertElement
	 * does, but fill their columns through insertPartOrPort. A null result from the row insert
	 * ends the method before any xref or exposed-interface work.
	 */
	public static IDs insertPort(EAFactoryContext context, org.eclipse.uml2.uml.Port port, EObject parent) {
		int[] parentIDs = getParentIDs(context, parent);
		checkElementAndParent(port, parent, parentIDs);

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, port, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name());

		int packageId = parentIDs[0];
		int parentId = parentIDs[1];

		IDs ids = insertPartOrPort(context, insertion, port, packageId, parentId);
		if (ids == null) {
			return null;
		}

		// Uses the same flag encoding as for parts: isDerived, isService, isStatic, isBehavior,
		// isConjugated and isID use "-1" for true, while isUnique, isOrdered and isReadOnly use
		// "1".
		String unique = buildXrefProperty("isUnique", "Boolean",
				port.isUnique() ? "1" : "0"); // $NON-NLS-1
		String ordered = buildXrefProperty("isOrdered", "Boolean",
				port.isOrdered() ? "1" : "0"); // $NON-NLS-1
		String derived = buildXrefProperty("isDerived", "Boolean",
				port.isDerived() ? "-1" : "0"); // $NON-NLS-1
		String readonly = buildXrefProperty("isReadOnly", "Boolean",
				port.isReadOnly() ? "1" : "0"); // $NON-NLS-1
		String isService = buildXrefProperty("isService", "Boolean",
				port.isService() ? "-1" : "0"); // $NON-NLS-1
		String isStatic = buildXrefProperty("isStatic", "Boolean",
				port.isStatic() ? "-1" : "0"); // $NON-NLS-1
		String isBehavior = buildXrefProperty("isBehavior", "Boolean",
				port.isBehavior() ? "-1" : "0"); // $NON-NLS-1
		String defaultValue = port.getDefault() == null ?
				"" : // $NON-NLS-1
				buildXrefProperty("default", "String", port.getDefault()); // $NON-NLS-1
		String isConjugated = buildXrefProperty("isConjugated", "Boolean",
				port.isConjugated() ? "-1" : "0"); // $NON-NLS-1
		String isId = buildXrefProperty("isID", "Boolean",
				port.isID() ? "-1" : "0"); // $NON-NLS-1
		String props = new StringBuilder()
				.append(unique)
				.append(ordered)
				.append(derived)
				.append(readonly)
				.append(defaultValue)
				.append(isService)
				.append(isStatic)
				.append(isBehavior)
				.append(isConjugated)
				.append(isId)
				.toString();

		performXrefInsert(context, "CustomProperties", "element property", props, insertion.guid,
				null, null);
		
		// if port is declared a redefining port
		setRedefinedProperty(context, port, ids.guid, true);
		AttributeChanger.setSubsettedProperty(context, port, ids.guid, true);

		// Exposed-interface rows are made only when the extension manager asks for them. The
		// manager must be stored in the context under DATA_KEY, because it is used here without a
		// check.
		EAUMLExtensionManager extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
		if(!extensionManager.isPortAddExposedInterfaces()) {
			return ids;
		}
		// The plain IDs are wrapped so callers can read the exposed interfaces created under this
		// port; the wrapper is returned even when the port has none.
		IDs.IDsWithExposedInterfaces exposedIds = new IDs.IDsWithExposedInterfaces(ids);
		List<IEAExposedInterfaceAdapter.ExposedInterface> exposedInterfaces =
				createExposedInterfaces(context, port, ids.id, packageId);
		if(exposedInterfaces != null && !exposedInterfaces.isEmpty()){
			exposedInterfaces.forEach(exposedIds::addExposedInterface); // add them to ids
		}

		return exposedIds;
	}

	/**
	 * Inserts one exposed-interface row for each required and each provided interface of the port,
	 * with the port row as ParentID and parentId as Package_ID. Required ones come first; for
	 * example, one required and two provided interfaces give a list of three in the order
	 * required, provided, provided. Returns null, not an empty list, when the port has neither.
	 */
	public static List<IEAExposedInterfaceAdapter.ExposedInterface> createExposedInterfaces(EAFactoryContext context,
			Port port, int portId, int parentId) {
		List<Interface> requireds = port.getRequireds();
		List<Interface> provideds = port.getProvideds();
		if(requireds.isEmpty() && provideds.isEmpty()) {
			return null; // early out
		}
		List<IEAExposedInterfaceAdapter.ExposedInterface> exposedInterfaces = new ArrayList<>(requireds.size() + provideds.size());
		for(Interface interfaze : requireds) {
			IDs reqExpInterfIDs = insertRequiredInterface(context, interfaze, portId, parentId);
			String interfaceGuid = context.getGuidForElement(interfaze);
			Integer interfaceId = context.getIdForElement(interfaze);
			exposedInterfaces.add(new IEAExposedInterfaceAdapter.RequiredInterface(reqExpInterfIDs.id, interfaze.getName(),
					interfaceGuid, interfaceId));
		}
		for(Interface interfaze : provideds) {
			IDs provExpInterfIDs = insertProvidedInterface(context, interfaze, portId, parentId);
			String interfaceGuid = context.getGuidForElement(interfaze);
			Integer interfaceId = context.getIdForElement(interfaze);
			exposedInterfaces.add(new IEAExposedInterfaceAdapter.ProvidedInterface(provExpInterfIDs.id, interfaze.getName(),
					interfaceGuid, interfaceId));
		}
		return exposedInterfaces;
	}

	/**
	 * A port of a part's type is shown under that part by a separate Port row whose ParentID is
	 * the part and whose PDATA3 holds the original port's GUID. This method looks for that row and
	 * returns it. When none exists, it copies the port's row under the part, records the copy on
	 * the port's adapter and, if enabled, creates exposed interfaces for the copy. An SQLException
	 * goes to handleSqlException and null is returned.
	 */
	public static IDs getOrInsertPartPort(EAFactoryContext context, Integer partId, Integer portId, Port port) {
		String portGuid = context.getGuidForElement(port);

		// the HXTT JET driver compares guids with '=', all others with ' LIKE '
		String guidCompareOperator = "HXTT JET database driver".equals(context.db.getCurrentDriver()) ? "=" : " LIKE ";
		// In the LIKE form the filter reads Object_Type='Port' AND ParentID=<partId> AND PDATA3
		// LIKE '<port guid>'. Without wildcards, LIKE matches the whole GUID text.
		String where = String.format("%s='%s' AND %s=%d AND %s%s'%s'",
				"Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Port.name(), "ParentID", partId, "PDATA3", guidCompareOperator, portGuid);
		String[] columns = {"Object_ID", "ea_guid"};
		try {
			List<Map<String, Object>> rows = context.db.select("t_object", where, columns);
			if (rows.size() == 0) {
				// if not found -> an anonymous part port: duplicate the port
				// and attach the duplicate to the part
				int packageId = (Integer) context.db.selectSingle("t_object",
						new StringBuilder().append("Object_ID").append("=").append(partId).toString(), "Package_ID");
				String guid = InsertionMap.createNewGuid(null, context);
				String[] sql = getCreateDuplicateElementSql(partId, portId, portGuid, packageId, guid,
						context.db.isReplication());
				// Runs the INSERT and then the SELECT of the pair, and reads Object_ID from the
				// result; that is the ID of the new copy, found by its fresh GUID.
				Map<String, Object> row = context.db.executeSql(sql, new String[] { "Object_ID" });
				Integer partPortId = (Integer) row.get("Object_ID");

				EAExtendedPortAdapter adapter = EAExtendedPortAdapter.adapt(port);
				// The adapter records the copy's ID and GUID against the part ID.
				adapter.addDerivedPortIdToParentId(partPortId, guid, partId);

				EAUMLExtensionManager extensionManager = (EAUMLExtensionManager) context.getData(EAUMLExtensionManager.DATA_KEY);
				if(extensionManager.isPortAddExposedInterfaces()) {
					List<IEAExposedInterfaceAdapter.ExposedInterface> exposedInterfaces = 
							createExposedInterfaces(context, port, partPortId, packageId);
					if (exposedInterfaces != null) {
						adapter.getExposedInterfaces(partPortId).addAll(exposedInterfaces);
					}
				}
				return new IDs(guid, partPortId, EAObjectType.ELEMENT);

			} else {
				Map<String, Object> row = rows.get(0);
				Integer id = (Integer) row.get("Object_ID");

				// Duplicates under one part are not resolved: the first row returned is used and a
				// save issue is reported.
				if (rows.size() > 1) {
					String msg = "There are multiple ports with the same name for one part, using the first we find (with ID = "
							+ id + ")! PartID = " + partId; // $NON-NLS-1
					SaveErrorHandler.reportSaveIssue(null, port, portGuid, EAObjectType.ELEMENT, portId, null, false, msg,
							context);
				}

				// Returns the existing row's GUID and ID; nothing is written in this branch.
				return new IDs((String) row.get("ea_guid"), id, EAObjectType.ELEMENT);
			}
		} catch (SQLException e) {
			handleSqlException(e, "get or insert part port failed");
		}
		return null;
	}

	/**
	 * Uses the same lookup-or-copy scheme for a part nested in a part's type. An existing Part row
	 * under parentPartId whose PDATA3 matches the nested part's GUID is reused. Otherwise, the
	 * nested part's own row is copied under the parent part and the copy is recorded on the nested
	 * part's adapter. This comparison always uses LIKE, with no driver check.
	 */
	public static IDs getOrInsertPartPart(EAFactoryContext context, Integer parentPartId, Property nestedPart) {
		String nestedPartGuid = context.getGuidForElement(nestedPart);
		String where = String.format("%s='%s' AND %s=%d AND %s LIKE '%s'",
				"Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Part.name(), "ParentID", parentPartId, "PDATA3", nestedPartGuid);
		String[] columns = {"Object_ID", "ea_guid"};
		try {
			List<Map<String, Object>> rows = context.db.select("t_object", where, columns);
			if (rows.size() == 0) {
				// if not found -> an anonymous part: insert new part in model
				
				int packageId = (Integer) context.db.selectSingle("t_object",
						new StringBuilder().append("Object_ID").append("=").append(parentPartId).toString(), "Package_ID");
				Integer nestedPartId = context.getIdForElement(nestedPart);
				String guid = InsertionMap.createNewGuid(null, context);
				String[] sql = getCreateDuplicateElementSql(parentPartId, nestedPartId, nestedPartGuid, packageId, guid,
						context.db.isReplication());
				Map<String, Object> row = context.db.executeSql(sql, new String[] { "Object_ID" }); // insert new part in model
				Integer partPartId = (Integer) row.get("Object_ID");

				EAPartAdapter adapter = EAPartAdapter.adapt(nestedPart);
				adapter.addDerivedPartIdToParentId(partPartId, parentPartId);

				return new IDs(guid, partPartId, EAObjectType.ELEMENT);
			} else {
				Map<String, Object> row = rows.get(0);
				Integer id = (Integer) row.get("Object_ID");

				if (rows.size() > 1) {
					String msg = "There are multiple nested parts with the same name, using the first we find (with ID = "
							+ id + ")! Parent part ID = " + parentPartId;
					SaveErrorHandler.reportSaveIssue(null, nestedPart, null, false, msg, context);
				}

				return new IDs((String) row.get("ea_guid"), id, EAObjectType.ELEMENT);
			}
		} catch (SQLException e) {
			handleSqlException(e, "get or insert part part failed");
		}
		return null;
	}

	/**
	 * Builds two statements for context.db.executeSql. The first copies the row whose Object_ID is
	 * elementId through INSERT ... SELECT, keeping most columns but replacing Package_ID, PDATA3
	 * (set to the given source GUID), ea_guid (the new GUID) and ParentID. The second selects the
	 * new row's Object_ID by that new GUID. The IDs and GUIDs are joined straight into the SQL
	 * text.
	 */
	private static String[] getCreateDuplicateElementSql(Integer parentId, Integer elementId, String elementTypeGuid, int packageId,
			String newGuid, boolean replication) {
		String[] sql = new String[2];
		// With replication on, s_Generation is added to the column list and filled with 0 in the
		// SELECT, so both lists keep the same length.
		sql[0] = new StringBuilder()
			.append("INSERT INTO t_object (")
				.append("Object_Type").append(",")
				.append("Name").append(",")
				.append("Author").append(",")
				.append("Package_ID").append(",")
				.append("Stereotype").append(",")
				.append("Abstract").append(",")
				.append("PDATA1").append(",")
				.append("PDATA3").append(",")
				.append("Scope").append(",")
				.append("Classifier").append(",")
				.append("ea_guid").append(",")
				.append("ParentID").append(",")
				.append("IsRoot").append(",")
				.append("IsLeaf").append(",")
				.append("IsSpec").append(",")
				.append("IsActive").append(",")
				.append("Multiplicity").append(",")
				.append("StyleEx")
				.append(replication ? ",s_Generation) " : ") ")
			.append("SELECT ")
				.append("Object_Type").append(",")
				.append("Name").append(",")
				.append("Author").append(",")
				.append(packageId).append(",")
				.append("Stereotype").append(",")
				.append("Abstract").append(",")
				.append("PDATA1").append(",") // type of the element
				.append("'").append(elementTypeGuid).append("',")
				.append("Scope").append(",")
				.append("Classifier").append(",")
				.append("'").append(newGuid).append("',")
				.append(parentId).append(",")
				.append("IsRoot").append(",")
				.append("IsLeaf").append(",")
				.append("IsSpec").append(",")
				.append("IsActive").append(",")
				.append("Multiplicity").append(",")
				.append("StyleEx")
				.append(replication ? ",0" : "") // 0 because this is a new insert into t_object
			.append(" FROM t_object ")
			.append("WHERE Object_ID=" + elementId)
		.toString();
		sql[1] = new StringBuilder()
				.append("SELECT ").append("Object_ID")
				.append(" FROM t_object ")
				.append("WHERE ").append("ea_guid").append("='").append(newGuid).append("'")
				.toString();
		return sql;
	}

	/**
	 * Constraints become Constraint rows: Note holds the specification text, and Stereotype holds
	 * the first language of an opaque expression. Like metaclasses, they go straight to
	 * insertElement, so no Name column is set here.
	 */
	public static IDs insertConstraint(EAFactoryContext context, Constraint constraint, EObject parent) {

		InsertionMap insertion = new InsertionMap(EAObjectType.ELEMENT, constraint, context);
		insertion.putString("Object_Type", IEAUMLSupportedTypes.SUPPORTED_EA_ELEMENT_TYPES.Constraint.name());

		// Create Note linking connectors
		CommentCreator.addNoteLinkConnectors(constraint, constraint.getConstrainedElements(), insertion, context);

		// Add constraint text to 'note' attribute
		ValueSpecification specification = constraint.getSpecification();
		if (specification != null) {
			// The text is converted by UMLCommentHelper before it is stored; a null specification
			// leaves Note unset.
			insertion.putString("Note", UMLCommentHelper.umlCommentToEANoteText(specification.stringValue(), true));
		}

		// If specification is an OpaqueExpression with language -> put
		// i.e. 'JavaScript' in stereotype column
		if (specification instanceof OpaqueExpression) {
			List<String> languages = ((OpaqueExpression) specification).getLanguages();
			// Only the first language is used: any further languages are dropped, and with none
			// the Stereotype column stays unset.
			if (languages.size() > 0)  {
				insertion.putString("Stereotype", languages.get(0));
			}
		}

		IDs ids = insertElement(context, constraint, parent, insertion);

		// Note links need ids.id, so this loop must run after insertElement.
		for (Element element : constraint.getConstrainedElements()) {
			// add note links only for constrained elements that are not connectors
			if (EAFactoryHelper.getEAElementType(element) != EAObjectType.CONNECTOR) {
				CommentChanger.addNoteLink(context, constraint, ids.id, element);
			}
		}

		return ids;
	}
}
