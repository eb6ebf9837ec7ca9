package com.syvilia.bridges.ea.uml.utils;

import com.syvilia.bridges.ea.core.EAResource;
import com.syvilia.bridges.ea.core.factories.EAResourceFactory;
import com.syvilia.bridges.ea.core.internal.adapters.IDs;
import com.syvilia.bridges.ea.core.internal.jdbc.HXTTAccess;
import com.syvilia.bridges.ea.core.internal.jdbc.IDBDriver;
import com.syvilia.bridges.ea.core.internal.jdbc.SQLiteAccess;
import com.syvilia.bridges.ea.core.internal.resource.EAResourceImpl;
import com.syvilia.bridges.ea.core.internal.utils.EAFactoryContext;
import com.syvilia.bridges.ea.core.internal.utils.EAObjectType;
import com.syvilia.bridges.ea.core.utils.EAResourceUtils;
import com.syvilia.bridges.ea.uml.IEAUMLSupportedTypes;
import com.syvilia.bridges.ea.uml.internal.adapters.AbstractEAElementAdapter;
import com.syvilia.bridges.ea.uml.internal.factories.EAUMLContentFactory;
import com.syvilia.bridges.ea.uml.internal.utils.EAFactoryHelper;
import com.syvilia.bridges.ea.uml.internal.utils.EAPrimitiveTypes;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Utility methods for managing EA resources.
 */
public final class EAResourceUMLUtils extends EAResourceUtils {

    public static Map<String, String> getEATaggedValues(Element element) {
        // Tagged values are read from the details of this annotation source.
        EAnnotation taggedValues = element.getEAnnotation("http://com.syvilia.bridges.ea.uml/TaggedValue");
        if (taggedValues != null && !taggedValues.getDetails().isEmpty()) {
            // The returned map is a read-only wrapper, so callers cannot change the annotation
            // through it.
            return Collections.unmodifiableMap(taggedValues.getDetails().map());
        }
        // This is a shared immutable empty map, and callers must not try to modify it.
        return Collections.emptyMap(); // on purpose no new instance
    }

    public static boolean isEASupportedElement(EObject object) {
        // Membership is tested on the exact eClass. A subclass of a supported metaclass is
        // accepted only if it is listed itself.
        if (object == null || !IEAUMLSupportedTypes.SUPPORTED_UML_META_CLASSES.contains(object.eClass())) {
            return false;
        }
        return true;
    }

    private static EAFactoryContext getContextForElement(EObject element) {
        Resource resource = element.eResource();
        // A detached element (eResource null) or one in any other resource type gives a null
        // context.
        if (!(resource instanceof EAResourceImpl)) {
            return null;
        }
        return (EAFactoryContext) ((EAResourceImpl) resource).adapt(EAFactoryContext.class, element);
    }

    /**
     * @see MoveElementHelper#moveUMLContentsToEAResource(Resource, Resource)
     */
    public static void moveUMLContentsToEAResource(Resource sourceResource, Resource targetResource) {
        MoveElementHelper.moveUMLContentsToEAResource(sourceResource, targetResource);
    }

    /**
     * @see MoveElementHelper#redirectSourceExternalCrossReferencesToTargetResourceSet(Resource,
     *      Resource)
     */
    public static Map<EObject, EObject> redirectSourceExternalCrossReferencesToTargetResourceSet(
            Resource sourceResource, Resource targetResource) {
        return MoveElementHelper.redirectSourceExternalCrossReferencesToTargetResourceSet(sourceResource,
                targetResource);
    }

    /**
     * @deprecated Pass {@link Resource resource they belong to} as parameter for target.
     */
    @Deprecated
    public static Map<EObject, EObject> redirectSourceExternalCrossReferencesToTargetResourceSet(
            Resource sourceResource, ResourceSet targetResourceSet) {
        // This deprecated overload always throws, whatever the arguments.
        throw new UnsupportedOperationException("Pass target resource instead of target resource set as parameter!");
    }

    /**
     * @see MoveElementHelper#moveUMLPackageInEAResource(Collection, Package, boolean)
     */
    public static String moveUMLPackageInEAResource(Collection<Package> sourcePackages, Package targetPackage,
            boolean onlyPackageContents) {
        return MoveElementHelper.moveUMLPackageInEAResource(sourcePackages, targetPackage, onlyPackageContents);
    }

    /**
     * Moves the given source package to the given target package.<br />
     * If the target package does not yet contain any elements and has no name or the default name
     * "Model", its name is set to the name of the source package.
     * 
     * @param sourcePackage
     *            the package to move elements from
     * @param targetPackage
     *            the package to move elements into
     * @param onlyPackageContents
     *            whether only its contents (packagedElements) shall be moved
     * @return the result of {@link #moveUMLPackageInEAResource(Collection, Package, boolean)}
     */
    public static String moveUMLPackageInEAResource(Package sourcePackage, Package targetPackage,
            boolean onlyPackageContents) {
        // init default name (first element assigned to empty default model)
        if (nullOrEmpty(targetPackage.getName(), "Model") && !nullOrEmpty(sourcePackage.getName())
                && targetPackage.getPackagedElements().isEmpty()) {
            // The target takes the source name only when three things hold: the target name is
            // blank or "Model", the source name is not blank, and the target has no packaged
            // elements. This runs before the move, while the target is still empty.
            targetPackage.setName(sourcePackage.getName());
        }
        return moveUMLPackageInEAResource(Collections.singleton(sourcePackage), targetPackage, onlyPackageContents);
    }

    private static boolean nullOrEmpty(String string, String... exceptions) {
        // Whitespace-only strings count as empty. Exceptions are exact, case-sensitive matches:
        // "Model" matches the exception "Model", but "model" does not.
        if (string == null || string.trim().isEmpty()) {
            return true;
        }
        // Exceptions is null only if a caller passes an explicit null array; then only the blank
        // check applies.
        if (exceptions != null) {
            for (String exception : exceptions) {
                if (string.equals(exception)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sets the EA code engineering language property of the specified classifier to the language
     * of the specified primitive type.<br />
     * The code engineering language is stored in the 'GenType' column of related t_object table in
     * the EA database. Its (supported) values for example are: 'C++', 'Java', 'C#' and 'XML Schema'
     * 
     * @param classifier
     *            for whose language property is set
     * @param primitiveType
     *            whose language is set for the specified classifier
     * @return the previous value
     */
    public static String setEACodeEngineeringLanguage(Classifier classifier, PrimitiveType primitiveType) {
        // An explicit check gives a specific message here before the language lookup needs the
        // context.
        EAFactoryContext context = getContextForElement(classifier);
        if (context == null) {
            throw new IllegalArgumentException("Classifier is not EA connected");
        }
        String language = EAPrimitiveTypes.getLanguageForPrimitiveType(context, primitiveType);
        // Primitive types with no known EA language are rejected rather than stored as null.
        if (language == null) {
            throw new IllegalArgumentException("Could not determine EA code engineering language of type: "
                    + primitiveType);
        }
        return setEACodeEngineeringLanguage(classifier, language);
    }

    /**
     * Sets the EA code engineering language property of the specified classifier to the specified
     * language.<br />
     * The code engineering language is stored in the 'GenType' column of related t_object table in
     * the EA database. Its (supported) values for example are: 'C++', 'Java', 'C#' and 'XML Schema'
     * 
     * @param classifier
     *            for whose language property is set
     * @param newLanguage
     *            to set for the specified classifier
     * @return the previous value
     */
    public static String setEACodeEngineeringLanguage(Classifier classifier, String newLanguage) {
        // A null language is rejected before any database access.
        if (newLanguage == null) {
            throw new IllegalArgumentException("New language must not be null");
        }
        EAFactoryContext context = getContextForElement(classifier);
        Integer elementId = getElementId(context, classifier);
        try {
            String genType = (String) context.db.selectSingle("t_object",
                    "Object_ID=" + elementId, "GenType");
            // A null or empty stored value always leads to a write. Otherwise the row is written
            // only when the stored value differs from newLanguage.
            if (genType == null || genType.isEmpty() || !genType.equals(newLanguage)) {
                Map<String, Object> update = Collections.singletonMap("GenType", newLanguage);
                context.db.update("t_object", "Object_ID=" + elementId,
                        update);
            }
            // The in-memory adapter is kept in line with the database. This runs after the update,
            // so a SQLException leaves the adapter unchanged. The adapter may be null when the
            // classifier has none.
            AbstractEAElementAdapter adapter = AbstractEAElementAdapter.adapt(classifier);
            if (adapter != null && !Objects.equals(newLanguage, adapter.getEALang())) {
                adapter.setEALang(newLanguage);
            }
            // Returns the stored value from before the call, even when nothing was written; this
            // may be null.
            return genType;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update EA code engineering language to '" + newLanguage
                    + "' for element with ID " + elementId + " (SQL update t_object"
                    + " 'GenType' = '" + newLanguage + "' failed)", e);
        }
    }

    /**
     * Retrieves the value of the EA code engineering language property for the specified
     * classifier.<br />
     * The code engineering language is stored in the 'GenType' column of related t_object table in
     * the EA database. Its (supported) values for example are: 'C++', 'Java', 'C#' and 'XML Schema'
     * 
     * @param classifier
     *            for which language property is retrieved
     * @return value of language property
     */
    public static String getEACodeEngineeringLanguage(Classifier classifier) {
        EAFactoryContext context = getContextForElement(classifier);
        Integer elementId = getElementId(context, classifier);
        try {
            String genType = (String) context.db.selectSingle("t_object",
                    "Object_ID=" + elementId, "GenType");
            return genType;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to retrieve EA code engineering language of element with ID "
                    + elementId, e);
        }
    }

    /**
     * Sets the value of EA's GenFile property for the specified classifier.<br />
     * <br/>
     * The GenFile property stores the path to the EA project source (if it exists), e.g. for
     * .java-files in Eclipse it is the part of the path from the project relative path to Java file
     * including package declaration AND file extension, but <b>without</b> the Java source folder
     * (e.g. 'src', default package root) path part.
     * 
     * @param classifier
     *            for whose GenFile property is set
     * @param newGenFile
     *            new value of local GenFile property
     * @return <code>true</code> if a related modification had been made, else <code>false</code>
     *         (e.g. if set value is equal to old value)
     */
    public static boolean setGenFile(Classifier classifier, String newGenFile) {
        EAFactoryContext context = getContextForElement(classifier);
        Integer elementId = getElementId(context, classifier);
        try {
            String genFile = (String) context.db.selectSingle("t_object",
                    "Object_ID=" + elementId, "GenFile");
            boolean genFileSet = !EAFactoryHelper.nullOrEmpty(genFile);
            boolean newGenFileSet = !EAFactoryHelper.nullOrEmpty(newGenFile);
            // Nothing is written when both values are unset. For example, stored null and new ""
            // returns false, while stored "a/B.java" and new null writes null and returns true.
            if ((genFileSet || newGenFileSet) && !Objects.equals(genFile, newGenFile)) {
                Map<String, Object> update = Collections.singletonMap("GenFile", newGenFile);
                context.db.update("t_object", "Object_ID=" + elementId,
                        update);
                // The adapter is updated only inside this branch. If the database already holds
                // newGenFile, the adapter is left as it is.
                AbstractEAElementAdapter adapter = AbstractEAElementAdapter.adapt(classifier);
                if (adapter != null && !Objects.equals(newGenFile, adapter.getGenFile())) {
                    adapter.setGenFile(newGenFile);
                }
                return true;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update element's GenFile to '" + newGenFile
                    + "' for element with ID " + elementId + " (SQL update t_object"
                    + " 'GenFile' = '" + newGenFile + "' failed)", e);
        }
        return false;
    }

    /**
     * Retrieves the value of EA's GenFile property for the specified classifier.<br />
     * <br/>
     * The GenFile property stores the path to the EA project source (if it exists) for example for
     * .java-files in Eclipse it is the part of the path from the project relative path to Java file
     * including package declaration AND file extension, but without the Java source folder (e.g.
     * 'src', default package root) path part.
     * 
     * @param classifier
     *            for which the GenFile property is retrieved
     * @return value of local GenFile property
     */
    public static String getGenFile(Classifier classifier) {
        EAFactoryContext context = getContextForElement(classifier);
        Integer elementId = getElementId(context, classifier);
        try {
            String genFile = (String) context.db.selectSingle("t_object",
                    "Object_ID=" + elementId, "GenFile");
            return genFile;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to retrieve GenFile of element with ID " + elementId, e);
        }
    }

    private static Integer getElementId(EAFactoryContext context, Classifier classifier) {
        // A classifier outside an EAResourceImpl has no context, so a null id is what isValidId
        // gets to check.
        Integer elementId = context == null ? null : context.getIdForElement(classifier);
        if (!IDs.isValidId(elementId)) {
            throw new IllegalArgumentException("Classifier ist not EA connected: " + classifier);
        }
        // Only EA 'element' types have a t_object row. All callers query t_object by Object_ID, so
        // any other type is rejected here.
        if (!EAObjectType.ELEMENT.equals(EAFactoryHelper.getEAElementType(classifier))) {
            throw new IllegalArgumentException(
                    "Classifier is not an EA 'element' (stored in table t_object): " + classifier);
        }
        return elementId;
    }

    public static Resource getEADatatypesResource(EAResource eaResource) {
        URI uri = EAPrimitiveTypes.getEADatatypesResourceUri(eaResource.getURI());
        ResourceSet set = eaResource.getResourceSet();
        // Without a resource set, null is returned. Otherwise the datatypes resource is loaded on
        // demand.
        return set == null ? null : set.getResource(uri, true);
    }

    /**
     * Repairs potentially broken cross-references to/from primitive types.
     * 
     * @see TypeReferenceRepairHelper#repairMissingTypeReferences(EAResource, boolean)
     */
    public static Map<String, Integer> repairMissingTypeReferences(EAResource resource, boolean dryRun)
            throws RuntimeException {
        return TypeReferenceRepairHelper.repairMissingTypeReferences(resource, dryRun);
    }

    /**
     * Exports the specified EAP file content into a new UML resource.<br />
     * The EA resource is unloaded afterwards.
     * 
     * @param eaResourceUri
     *            EAP file to open and export into the new <code>umlResourceUri</code>
     * @param umlResourceUri
     *            URI of the UML resource to copy elements to
     * @return newly UML resource <code>umlResourceUri</code>
     */
    public static UMLResource exportEapToUmlResource(URI eaResourceUri, URI umlResourceUri, IProgressMonitor monitor)
            throws FileNotFoundException {
        if (umlResourceUri == null) {
            throw new IllegalArgumentException("URI for UML resource must not be null");
        }
        // The URI is checked before loading, so a null umlResourceUri never loads the EAP file.
        EAResource eaResource = EAResourceUtils.loadEAResourceSilent(eaResourceUri, true, monitor);
        try {
            return exportEapToUmlResource(eaResource, umlResourceUri, monitor);
        } finally {
            // The EA resource is unloaded after the export, also when the export throws.
            eaResource.unload();
        }
    }

    /**
     * Copies the contents of the specified EAResource into a new UML resource.<br />
     * The source EA resource can then be unloaded without touching the UML resource.
     * 
     * @return newly UML resource <code>umlResourceUri</code>
     */
    public static UMLResource exportEapToUmlResource(EAResource eaResource, URI umlResourceUri,
            IProgressMonitor monitor) {
        // A fresh copier is used per call, so no source-to-copy mapping is carried over between
        // exports.
        return exportEapToUmlResource(eaResource, umlResourceUri, monitor, new EcoreUtil.Copier());
    }

    /**
     * Copies the contents of the specified EAResource into a new UML resource.<br />
     * The source EA resource can then be unloaded without touching the UML resource.
     * 
     * @param eaResource
     *            the EA resource to copy contents from
     * @param umlResourceUri
     *            the URI of target UML resource to write contents to
     * @param monitor
     *            a progress monitor
     * @param copier
     *            to store references between source-elements and copied-elements during execution
     * @return newly UML resource <code>umlResourceUri</code>
     */
    public static UMLResource exportEapToUmlResource(EAResource eaResource, URI umlResourceUri,
            IProgressMonitor monitor, EcoreUtil.Copier copier) {
        return EAResourceUMLExporter.exportEapToUmlResource(eaResource, umlResourceUri, monitor, copier);
    }

    public static EAResourceUMLExporter.DanglingReferences checkForDanglingReferences(EObject input) {
        // A single object is wrapped so that both overloads share one check.
        return EAResourceUMLExporter.checkForDanglingReferences(Collections.singleton(input));
    }

    public static EAResourceUMLExporter.DanglingReferences checkForDanglingReferences(
            Collection<? extends EObject> input) {
        return EAResourceUMLExporter.checkForDanglingReferences(input);
    }

    public static void initStandaloneResourceSet(ResourceSet resourceSet) {
        // Global registries are initialised first, then the local registries of this resource set.
        UMLResourcesUtil.initGlobalRegistries();
        UMLResourcesUtil.initLocalRegistries(resourceSet);

        // register custom EAResource-factory for EAP resources
        EAResourceFactory eaResourceFactory = new EAResourceFactory();
        Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
        for (String fileExtension : EAResource.FILE_EXTENSIONS) {
            extensionToFactoryMap.put(fileExtension, eaResourceFactory);
            // Extension map lookups are case-sensitive, so both lower- and upper-case forms are
            // registered. Mixed case such as "Eap" still maps to no factory.
            extensionToFactoryMap.put(fileExtension.toUpperCase(), eaResourceFactory);
        }

        // set UML content factory for EAResources to initialize new created EAResources
        EAResourceImpl.initializeContentFactory(new EAUMLContentFactory());

        // register available EA database drivers
        Map<Object, Object> options = resourceSet.getLoadOptions();
        // Every load in this resource set gets the driver map built fresh by getDrivers().
        options.put("DB_DRIVER", getDrivers());

        // deactivate UML profile lookup
        options.put("UML_PROFILE_LOOKUP_IN_CUSTOM_PATHLIST", false);
        // All four profile lookup options are turned off, not just the custom path list.
        options.put("UML_PROFILE_LOOKUP_IN_APPDATA", false);
        options.put("UML_PROFILE_LOOKUP_IN_INSTALLPATH", false);
        options.put("UML_PROFILE_LOOKUP_IN_REGISTERED_PROFILES", false);
    }

    private static Map<String, List<IDBDriver>> getDrivers() {
        Map<String, List<IDBDriver>> drivers = new HashMap<String, List<IDBDriver>>();

        SQLiteAccess sqLiteAccess = new SQLiteAccess();
        // The "" entry is the default driver list, with HXTT first and SQLite second. The same
        // SQLiteAccess instance is shared with the "sqlite" entry, so both keys refer to one
        // driver object.
        drivers.put("", Arrays.asList(new IDBDriver[] { new HXTTAccess(), sqLiteAccess }));
        drivers.put("sqlite", Arrays.asList(new IDBDriver[] { sqLiteAccess }));
        try {
            // Optional drivers are looked up by class name, so nothing here depends on them at
            // compile time. Any failure leaves the "mariadb" key out of the map, whether the class
            // is missing, cannot be instantiated or is not an IDBDriver.
            Class<?> driver = Class.forName("com.syvilia.bridges.ea.core.internal.jdbc.MariaDBAccess");
            drivers.put("mariadb",
                    Arrays.asList(new IDBDriver[] { (IDBDriver) driver.getDeclaredConstructor().newInstance() }));
        } catch (Exception e) {
            // driver not available
        }
        try {
            // Same pattern as above: the "mssql" key is present only if this class loads and
            // instantiates.
            Class<?> driver = Class.forName("com.syvilia.bridges.ea.core.internal.jdbc.MSSQLAccess");
            drivers.put("mssql",
                    Arrays.asList(new IDBDriver[] { (IDBDriver) driver.getDeclaredConstructor().newInstance() }));
        } catch (Exception e) {
            // driver not available
        }
        try {
            // Same pattern as above: the "cloud" key is present only if this class loads and
            // instantiates.
            Class<?> driver = Class.forName("com.syvilia.bridges.ea.core.internal.jdbc.CloudAccess");
            drivers.put("cloud",
                    Arrays.asList(new IDBDriver[] { (IDBDriver) driver.getDeclaredConstructor().newInstance() }));
        } catch (Exception e) {
            // driver not available
        }

        return drivers;
    }

}
